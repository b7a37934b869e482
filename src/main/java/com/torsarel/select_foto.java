package com.torsarel;

/** A module of the app that this screen only holds a field of. */
public class select_foto {
}
