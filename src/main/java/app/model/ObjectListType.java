package app.model;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Json deserialize helper.
 */
public final class ObjectListType extends TypeToken<List<Object>> {
}
