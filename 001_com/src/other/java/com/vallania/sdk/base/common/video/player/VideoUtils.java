/*
 * Decides whether a cached file can be played as video. canPlayVideo first requires the cached
 * entry's MIME type, lowercased, to equal video/mp4. It then hands the cache file to hasMoovAtom,
 * which walks the file's top-level MP4 boxes looking for one of type moov. Any exception or failed
 * check yields false.
 */
package com.vallania.sdk.base.common.video.player;

import android.text.TextUtils;

import com.dravivan.sdk.ad.video.ErrorFormatter;
import com.vallania.sdk.base.common.download.FileCache;
import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.io.File;

public abstract class VideoUtils {
    public static boolean canPlayVideo(String path) {
        try {
            String mimeType = FileCache.getMimeType(path);
            if (TextUtils.isEmpty(mimeType)) {
                return false;
            }

            if (!TextUtils.equals(mimeType.toLowerCase(), "video/mp4")) {
                return false;
            }
            return hasMoovAtom(FileCache.getCacheFile(path));

        } catch (Exception e) {
            // Errors from the cache lookups or file access are logged, and the method falls
            // through to false.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [VideoUtils]  canPlayVideo Failed: ", e));
        }

        return false;
    }

    /**
     * MP4 box layout:
     * | [size(4B, big-endian)] [type(4B)] [data(...)] |
     */
    public static boolean hasMoovAtom(File file) {
        try (java.io.FileInputStream fis = new java.io.FileInputStream(file)) {
            byte[] header = new byte[8]; // size (4B) + type (4B)
            // move to next if not moov
            while (fis.read(header) == 8) {
                // The size is read as big-endian 32 bits: bytes 00 00 00 20 give 32, so 24 data
                // bytes are skipped to reach the next header. Sizes of 2^31 or more come out
                // negative.
                int size = (header[0] & 0xFF) << 24 |
                        (header[1] & 0xFF) << 16 |
                        (header[2] & 0xFF) << 8 |
                        (header[3] & 0xFF);

                String type = new String(header, 4, 4, "UTF-8");
                if ("moov".equals(type)) {
                    return true;
                }

                // Any size below 8, including those negative values, ends the scan with false.
                if (size < 8) {
                    break;  // illegal data，prevent endless circulation
                }

                long skipped = fis.skip(size - 8);
                if (skipped != size - 8) {
                    break;  // skip fail（file corrupt）
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }
}
