package dev.briteren.protocol;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import java.lang.reflect.Type;
import java.util.Map;

/**
 * One JSON object a line, shared by the client and the worker; whole numbers read back as Long.
 */
public final class JsonProtocol {
  private static final Gson GSON =
      new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
  private static final Type OBJECT = new TypeToken<Map<String, Object>>() {}.getType();

  private JsonProtocol() {}

  public static String stringify(Map<String, Object> value) {
    return GSON.toJson(value);
  }

  /**
   * Throws IllegalArgumentException for a line that is not a JSON object.
   */
  public static Map<String, Object> object(String line) {
    try {
      Map<String, Object> value = GSON.fromJson(line, OBJECT);
      if (value == null) {
        throw new IllegalArgumentException("Not a JSON object: " + line);
      }
      return value;
    } catch (JsonParseException e) {
      throw new IllegalArgumentException("Not a JSON object: " + line, e);
    }
  }
}
