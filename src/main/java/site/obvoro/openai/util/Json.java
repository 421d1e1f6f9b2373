/*
 * Reads and writes JSON for requests and answers through one shared ObjectMapper, so every caller
 * gets the same settings. Jackson's checked JsonProcessingException is turned into
 * UncheckedIOException, which callers' catch (IOException) blocks do not catch.
 */
package site.obvoro.openai.util;

import java.io.UncheckedIOException;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Jackson 读写 JSON; 未知字段忽略, null 字段不写出
 */
public class Json {
    /**
     * Configured once here and only used afterwards, which is what lets one ObjectMapper be shared
     * across threads. Unknown answer fields are skipped instead of failing the read. Null fields
     * are left out, e.g. a request built without callbackUrl has no callback_url key, while
     * primitive fields such as an int 0 are still written.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    public static <T> T fromJson(String json, Class<T> type) {
        return read(json, MAPPER.constructType(type));
    }

    /**
     * A TypeReference keeps generic arguments, e.g. OpenResp<OpenResp.CreateData>, so data becomes
     * CreateData instead of a LinkedHashMap.
     */
    public static <T> T fromJson(String json, TypeReference<T> type) {
        return read(json, MAPPER.constructType(type));
    }

    private static <T> T read(String json, JavaType type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String toJson(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }
}
