/*
 * Reads a stream to its end in 4 KB chunks and decodes the bytes as ISO-8859-1, which maps each
 * byte to one char. The stream is left open.
 */
package com.welviro.sdk.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {

    public static String readToString(InputStream stream) throws IOException {
        byte[] buffer = new byte[4096];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        for(;;) {
            int count = stream.read(buffer);
            if(count == -1) {
                break;
            }
            baos.write(buffer, 0, count);
        }
        return baos.toString("ISO-8859-1");
    }
}
