package com.vallania.sdk.video.guava;

import java.util.AbstractList;

/**
 * Stand-in for Guava's ImmutableList as shaded into the SDK: EMPTY is the empty list.
 */
public final class ImmutableList<E> extends AbstractList<E> {
    public static final ImmutableList EMPTY = new ImmutableList();

    @Override
    public E get(int index) {
        throw new IndexOutOfBoundsException("Index: " + index);
    }

    @Override
    public int size() {
        return 0;
    }
}
