/*
 * Serializes any object to a JSON string through one shared Jackson ObjectMapper, and rethrows its
 * checked IOException as UncheckedIOException.
 */
package com.qualavo.trendmap.core.utils;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.codehaus.jackson.map.ObjectMapper;

public class JsonPrintUtils {
    private static final ObjectMapper mapper = new ObjectMapper();

    public static String toString(Object object) {
        try {
            return mapper.writeValueAsString(object);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
