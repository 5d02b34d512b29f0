/*
 * Opens a file for reading and writing, creating it if needed, and wraps its descriptor in a
 * buffered stream. Both share one descriptor, so seeking the RandomAccessFile moves where the
 * stream writes once its buffer is flushed.
 */
package com.vallania.sdk.base.common.download.internal.stream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class DownloadFileWriter {
    public final RandomAccessFile randomAccessFile;
    public final FileDescriptor fileDescriptor;
    public final BufferedOutputStream outputStream;

    public DownloadFileWriter(File file) throws IOException {
        this.randomAccessFile = new RandomAccessFile(file, "rw");
        this.fileDescriptor = this.randomAccessFile.getFD();
        this.outputStream = new BufferedOutputStream(new FileOutputStream(this.randomAccessFile.getFD()));
    }
}
