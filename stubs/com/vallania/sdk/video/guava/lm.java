package com.vallania.sdk.video.guava;

import java.util.Random;

/**
 * Stand-in for ExoPlayer's ShuffleOrder.DefaultShuffleOrder (lm): {@code b} the shuffled
 * indices, {@code a} the random source. a(count) appends count new indices.
 */
public final class lm {
    public final Random a;
    public final int[] b;

    public lm(int[] shuffled, Random random) {
        this.b = shuffled;
        this.a = random;
    }

    public lm a(int insertionCount) {
        int[] inserted = new int[b.length + insertionCount];
        System.arraycopy(b, 0, inserted, 0, b.length);
        for (int i = 0; i < insertionCount; i++) {
            inserted[b.length + i] = b.length + i;
        }
        return new lm(inserted, new Random(a.nextLong()));
    }
}
