/*
 * Wraps an input stream and echoes each byte that a read returns to System.out. mark, reset, skip
 * and available go straight to the source, so skipped bytes are never echoed. Bytes read again
 * after reset are echoed a second time.
 */
package com.welviro.sdk.util;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;

public class TeeInputStream extends InputStream {
    private final InputStream source;

    public TeeInputStream(InputStream source) {
        this.source = source;
    }

    @Override
    public int available() throws IOException {
        return source.available();
    }

    @Override
    public void close() throws IOException {
        source.close();
        // Closing also ends the echoed output with a line break.
        System.out.println();
    }

    @Override
    public void mark(int readlimit) {
        source.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return source.markSupported();
    }

    @Override
    public int read() throws IOException {
        int ch = source.read();
        // The -1 end-of-stream value is not echoed.
        if(ch >= 0) {
            System.out.write(ch);
        }
        return ch;
    }

    @Override
    public int read(@NonNull byte[] buffer) throws IOException {
        int read = source.read(buffer);
        // Only a positive count echoes anything, so -1 and 0 print nothing.
        if(read > 0) {
            System.out.write(buffer, 0, read);
        }
        return read;
    }

    @Override
    public int read(@NonNull byte[] buffer, int byteOffset, int byteCount) throws IOException {
        int read = source.read(buffer, byteOffset, byteCount);
        if(read > 0) {
            // Echoes exactly the range the source filled, starting at byteOffset.
            System.out.write(buffer, byteOffset, read);
        }
        return read;
    }

    @Override
    public synchronized void reset() throws IOException {
        source.reset();
    }

    @Override
    public long skip(long byteCount) throws IOException {
        return source.skip(byteCount);
    }

}
