package com.satline.util;

/**
 * Stand-in for the Pair class of an outside utility library that no registry serves: two values
 * held side by side, as IrMCConnection.splitPair uses them.
 */
public class Pair<L, R> {
    public final L left;
    public final R right;

    public Pair(L left, R right) {
        this.left = left;
        this.right = right;
    }
}
