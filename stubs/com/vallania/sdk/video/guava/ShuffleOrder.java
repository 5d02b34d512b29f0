package com.vallania.sdk.video.guava;

import java.util.Random;

/**
 * Stand-in for ExoPlayer's ShuffleOrder, here only for its DefaultShuffleOrder.
 */
public interface ShuffleOrder {
    /**
     * Stand-in for ShuffleOrder.DefaultShuffleOrder: {@code shuffled} the shuffled indices,
     * {@code random} the random source. cloneAndInsert(count) appends count new indices.
     */
    final class DefaultShuffleOrder {
        public final Random random;
        public final int[] shuffled;

        public DefaultShuffleOrder(int[] shuffled, Random random) {
            this.shuffled = shuffled;
            this.random = random;
        }

        public DefaultShuffleOrder cloneAndInsert(int insertionCount) {
            int[] inserted = new int[shuffled.length + insertionCount];
            System.arraycopy(shuffled, 0, inserted, 0, shuffled.length);
            for (int i = 0; i < insertionCount; i++) {
                inserted[shuffled.length + i] = shuffled.length + i;
            }
            return new DefaultShuffleOrder(inserted, new Random(random.nextLong()));
        }
    }
}
