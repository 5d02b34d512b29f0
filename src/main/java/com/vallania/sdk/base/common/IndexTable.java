package com.vallania.sdk.base.common;

/**
 * 索引表工具类，提供序列转索引等功能。
 */
public abstract class IndexTable {

  /** 基础序列：从 1 到 27 的整数数组 */
  public static final int[] sequence = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27 };

  /**
   * 将序列值转换为索引值
   * @param value 输入值
   * @return 对应的索引值（减 1）
   * @throws NullPointerException 当输入为 0 时抛出
   */
  public static int toIndex(int value) {
    if (value == 0) {
      throw null;
    }
    // Only 0 is rejected; 1 gives 0, 27 gives 26, and negatives pass through.
    return value - 1;
  }

  /**
   * 复制基础序列的前 endExclusive 个元素。
   */
  public static int[] copyOfSequence(int endExclusive) {
    // Valid range is 0 to 27; 3 yields {1, 2, 3}.
    int[] temp = new int[endExclusive];
    System.arraycopy(sequence, 0, temp, 0, endExclusive);
    return temp;
  }
}
