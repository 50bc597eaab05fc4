/*
 * Replacement for the maker's bralabex.data.jackson.JacksonUtils (the data module cannot be had),
 * written from its callers.
 */
package bralabex.data.jackson;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

public abstract class JacksonUtils {

	private static final ObjectMapper mapper = new ObjectMapper().registerModule(new JavaTimeModule());

	public static String toJson(Object o) {
		try {
			return mapper.writeValueAsString(o);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static <T> T toObject(String json, Class<T> cls) {
		try {
			return mapper.readValue(json, cls);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> toMap(String json) {
		return toObject(json, Map.class);
	}
}
