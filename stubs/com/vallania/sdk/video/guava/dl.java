package com.vallania.sdk.video.guava;

import java.util.AbstractList;

/**
 * Stand-in for Guava's ImmutableList as shaded into the SDK (dl): {@code e} is the empty list.
 */
public final class dl<E> extends AbstractList<E> {
    public static final dl e = new dl();

    @Override
    public E get(int index) {
        throw new IndexOutOfBoundsException("Index: " + index);
    }

    @Override
    public int size() {
        return 0;
    }
}
