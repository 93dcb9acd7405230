/*
 * Reads a lazily supplied InputStream into a byte array with a rough size cap, and makes
 * unmodifiable map copies. readBytes closes both the output buffer and the input stream through
 * Kotlin's closeFinally, which keeps the body's exception as the primary one. Every failure is
 * swallowed and returns an empty array, including one thrown by the provider itself.
 */
package io.appmetrica.analytics.network.impl;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.functions.Function0;

public abstract class StreamUtils {
    // Reads the provided stream until its end or until more than maxBytes were read;
    // a missing stream or any failure yields an empty array.
    public static byte[] readBytes(int maxBytes, Function0<? extends InputStream> streamProvider) {
        try {
            InputStream inputStream = streamProvider.invoke();
            if (inputStream != null) {
                Throwable inputError = null;
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    Throwable outputError = null;
                    try {
                        byte[] data = new byte[8192];
                        int total = 0;
                        while (true) {
                            int read = inputStream.read(data);
                            // The cap is tested only after a read, so up to one extra buffer can
                            // be kept. With maxBytes 10000, two reads of 8192 are both written for
                            // a total of 16384, and only the third read breaks the loop,
                            // discarding its bytes.
                            if (-1 == read || total > maxBytes) {
                                break;
                            }
                            // A zero-length read writes nothing and the loop simply reads again.
                            if (read > 0) {
                                baos.write(data, 0, read);
                                total += read;
                            }
                        }
                        return baos.toByteArray();
                    } catch (Throwable th) {
                        outputError = th;
                        throw th;
                    } finally {
                        kotlin.io.CloseableKt.closeFinally(baos, outputError);
                    }
                } catch (Throwable th) {
                    inputError = th;
                    throw th;
                } finally {
                    kotlin.io.CloseableKt.closeFinally(inputStream, inputError);
                }
            }
        } catch (Throwable th) {
            // failures are reported as an empty result
        }
        return new byte[0];
    }

    public static final <K, V> Map<K, V> unmodifiableCopy(Map<K, ? extends V> map) {
        // Copying into a HashMap first means later changes to the source map do not show through
        // the returned read-only view.
        return Collections.unmodifiableMap(new HashMap<K, V>(map));
    }
}
