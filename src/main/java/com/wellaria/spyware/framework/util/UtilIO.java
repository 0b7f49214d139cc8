/*
 * Reads a whole input stream into one UTF-8 string.
 */
package com.wellaria.spyware.framework.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public class UtilIO {

    /**
     * The whole text of the stream (UTF-8); the stream is closed.
     */
    public static String in2Str(InputStream in) {
        // Try-with-resources closes the caller's stream whether reading ends or fails.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Chunks of up to 8192 bytes are appended until read returns -1. Decoding waits until
            // all bytes are in, so a multi-byte character split between two chunks stays whole.
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // The IOException is rethrown unchecked, so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
    }
}
