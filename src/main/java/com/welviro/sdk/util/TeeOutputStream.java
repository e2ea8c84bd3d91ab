/*
 * Writes every byte to the target stream and then copies the same bytes to System.out. flush and
 * close reach only the target.
 */
package com.welviro.sdk.util;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.OutputStream;

public class TeeOutputStream extends OutputStream {

    private final OutputStream target;

    public TeeOutputStream(OutputStream target) {
        this.target = target;
    }

    @Override
    public void close() throws IOException {
        target.close();
    }

    @Override
    public void flush() throws IOException {
        target.flush();
    }

    @Override
    public void write(@NonNull byte[] buffer) throws IOException {
        target.write(buffer);
        // The echo comes after the target write, so if the target throws, nothing is echoed.
        System.out.write(buffer);
    }

    @Override
    public void write(@NonNull byte[] buffer, int offset, int count) throws IOException {
        target.write(buffer, offset, count);
        System.out.write(buffer, offset, count);
    }

    @Override
    public void write(int oneByte) throws IOException {
        target.write(oneByte);
        System.out.write(oneByte);
    }
}
