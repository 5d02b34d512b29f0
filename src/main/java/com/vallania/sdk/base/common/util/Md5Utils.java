package com.vallania.sdk.base.common.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;

 public abstract class Md5Utils {
    public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
      /**
      * 将输入的字符串计算为其 MD5 哈希值，并以十六进制字符串形式返回。
      *
      * @param input 要计算哈希的字符串，不能为 null
      * @return MD5 哈希值的十六进制字符串，32 位小写
      * @throws NullPointerException 如果 {@code input} 为 null
      * @throws RuntimeException 如果当前运行环境不支持 MD5 算法
      */
      public static String md5Hex(String input) {
        String alg = "MD5";
        byte[] digest;
        byte[] bytes = input.getBytes(UTF8_CHARSET);

        try {
          MessageDigest messageDigest = MessageDigest.getInstance(alg);
          digest = messageDigest.digest(bytes);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }


        // Each byte gives two hex characters, so 16 digest bytes give 32 characters.
        StringBuilder buf = new StringBuilder(digest.length * 2);

        for (int i=0 ; i<digest.length ; i++) {
          // Masking keeps b in 0..255, otherwise negative bytes would print as ffffffxx.
          int b = digest[i] & 0xFF;
          String s = Integer.toHexString(b);
          // This pads single digits, so 0x0a becomes "0a" rather than "a".
          if(s.length() == 1) buf.append("0");
          buf.append(s);
        }
        return buf.toString();
      }
}
