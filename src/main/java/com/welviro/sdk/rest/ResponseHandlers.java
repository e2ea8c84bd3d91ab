package com.welviro.sdk.rest;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;

/**
 * Turns a successful, non-empty response body into the value a {@link Request} asks for.
 */
public class ResponseHandlers {

    public interface Handler<T> {
        T handle(ObjectMapper mapper, InputStream body) throws IOException;
    }

    /**
     * Binds the body to the class; Void gives null.
     */
    public static <T> Handler<T> forClass(final Class<T> type) {
        return new Handler<T>() {
            @Override
            public T handle(ObjectMapper mapper, InputStream body) throws IOException {
                return type == Void.class ? null : mapper.readValue(body, type);
            }
        };
    }

    public static <X> Handler<List<X>> forListOf(final Class<X> itemType) {
        return new Handler<List<X>>() {
            @Override
            public List<X> handle(ObjectMapper mapper, InputStream body) throws IOException {
                return mapper.readValue(body, TypeFactory.defaultInstance().constructCollectionType(List.class, itemType));
            }
        };
    }

    public static Handler<JsonNode> forJsonTree() {
        return new Handler<JsonNode>() {
            @Override
            public JsonNode handle(ObjectMapper mapper, InputStream body) throws IOException {
                return mapper.readTree(body);
            }
        };
    }
}
