/*
 * Decides whether a cached ad video can be played: the cached file's type must be MP4, matched
 * after lowercasing, and the file must contain a "moov" box, which hasMoovAtom finds by walking
 * top-level box headers. Any exception counts as not playable.
 */
package com.vallania.sdk.base.common.video.player;

import android.text.TextUtils;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.download.FileCache;
import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.io.File;
import java.io.FileInputStream;

public abstract class VideoUtils {

    public static boolean canPlayVideo(String playUrl) {
        try {
            String type = FileCache.getCacheFileType(playUrl);
            if (TextUtils.isEmpty(type)) {
                return false;
            }
            if (!TextUtils.equals(type.toLowerCase(), "video/mp4")) {
                return false;
            }
            File videoFile = FileCache.getCacheFile(playUrl);
            return hasMoovAtom(videoFile);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [VideoUtils]  canPlayVideo Failed: ", e));
        }
        return false;
    }

    // Walks the MP4 box headers (4-byte size + 4-byte type) looking for a "moov" box.
    public static boolean hasMoovAtom(File file) {
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] header = new byte[8];
            while (fis.read(header) == 8) {
                // The size is big-endian and includes the header itself: bytes 00 00 00 20 give
                // 32, so 24 bytes are skipped to reach the next header.
                int size = ((header[0] & 0xff) << 24) | ((header[1] & 0xff) << 16) | ((header[2] & 0xff) << 8) | (header[3] & 0xff);
                String type = new String(header, 4, 4, "UTF-8");
                if ("moov".equals(type)) {
                    return true;
                }
                // A size under 8 cannot hold its own header, and a size with the top bit set reads
                // as negative, so both stop the walk.
                if (size < 8) {
                    break;
                }
                long skipped = fis.skip(size - 8);
                // A short skip means the file ends inside this box, so the search returns false.
                if (skipped != size - 8) {
                    break;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

}
