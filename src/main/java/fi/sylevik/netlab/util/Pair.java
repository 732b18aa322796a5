/*
 * Holds two values of possibly different types, set once at construction and read back through
 * left() and right().
 */
package fi.sylevik.netlab.util;

/**
 * An immutable pair of values.
 */
public final class Pair<L, R> {
    private final L left;
    private final R right;

    public Pair(L left, R right) {
        this.left = left;
        this.right = right;
    }

    public L left() {
        return left;
    }

    public R right() {
        return right;
    }
}
