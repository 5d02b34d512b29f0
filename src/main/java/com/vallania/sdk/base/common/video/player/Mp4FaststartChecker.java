/*
 * Walks an MP4 file's top-level boxes, each led by an 8-byte header of a 4-byte big-endian size
 * and a 4-byte type, and returns true only if a moov box is reached before the walk stops.
 */
package com.vallania.sdk.base.common.video.player;

import java.io.File;
import java.io.FileInputStream;

public abstract class Mp4FaststartChecker {
    public static boolean hasMoovAtom(File file) {
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] buffer = new byte[8];
            while (fis.read(buffer) == 8) {
                // 读取 box 的大小（前 4 字节）
                int boxSize = ((buffer[0] & 0xFF) << 24) | ((buffer[1] & 0xFF) << 16) |
                        ((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF);
                // 读取 box 类型（后 4 字节）
                String boxType = new String(buffer, 4, 4, "UTF-8");
                if ("moov".equals(boxType)) {
                    return true; // moov 在前面
                }
                // 跳过当前 box
                if (boxSize < 8) break; // 无效 box
                long skipped = fis.skip(boxSize - 8);
                // A short skip means the file ended inside the box. For example, header size 32
                // needs 24 bytes skipped to reach the next header.
                if (skipped != boxSize - 8) break;
            }
        } catch (Exception e) {
        }
        // Reached at end of file, on an invalid or truncated box, or after any exception,
        // including a file that cannot be opened.
        return false;
    }
}
