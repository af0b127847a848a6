/*
 * Static wrappers send all JSON conversion through one ObjectMapper built at class load with
 * Jackson's default settings. Jackson lets a configured ObjectMapper be shared across threads, so
 * every call reuses it. Jackson's JsonProcessingException extends IOException, so parse and write
 * errors surface through the declared IOException.
 */
package cn.garvanor.rpc.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Reads and writes JSON with one shared ObjectMapper; empty input reads as null.
 */
public final class JsonMapper {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonMapper() {
    }

    public static String writeValueAsString(Object value) throws IOException {
        return MAPPER.writeValueAsString(value);
    }

    public static byte[] writeValueAsBytes(Object value) throws IOException {
        return MAPPER.writeValueAsBytes(value);
    }

    public static <T> T readValue(byte[] json, Class<T> clazz) throws IOException {
        return ArrayUtil.isNotEmpty(json) ? MAPPER.readValue(json, clazz) : null;
    }

    public static <T> T readValue(String json, Class<T> clazz) throws IOException {
        return StringUtil.isNotBlank(json) ? MAPPER.readValue(json, clazz) : null;
    }
}
