/*
 * Converts org.json trees into Gson trees recursively. convertElement dispatches on the runtime
 * type. convertObject and convertArray create Gson containers and call convertElement for each
 * child, so nesting of any depth is copied.
 */
package com.elbedor.android.lib.common.helpers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonToGsonHelper {

	/**
	 * Any value of a type not listed below is converted to JsonNull rather than rejected.
	 */
	public static JsonElement convertElement(final Object json) throws JSONException {
		// Null is tested first so equals is never called on null. JSONObject.NULL also maps to
		// JsonNull.
		if (json == null || json.equals(JSONObject.NULL))
			return JsonNull.INSTANCE;

		else if (json instanceof JSONArray)
			return convertArray((JSONArray) json);

		else if (json instanceof JSONObject)
			return convertObject((JSONObject) json);

		else if (json instanceof Boolean)
			return new JsonPrimitive((Boolean) json);

		else if (json instanceof Number)
			return new JsonPrimitive((Number) json);

		else if (json instanceof String)
			return new JsonPrimitive((String) json);

		else if (json instanceof Character)
			return new JsonPrimitive((Character) json);

		else
			return JsonNull.INSTANCE;
	}

	public static JsonObject convertObject(final JSONObject object) throws JSONException {
		// Unlike convertElement, this method rejects null and JSONObject.NULL with an exception
		// instead of returning JsonNull.
		if (object == null)
			throw new IllegalArgumentException(
					"the 'object' parameter must not be null");
		if (object.equals(JSONObject.NULL))
			throw new IllegalArgumentException(
					"the 'object' parameter must not be equal to JSONObject.NULL");

		final JsonObject gsonObject = new JsonObject();

		for (@SuppressWarnings("unchecked")
		final Iterator<String> keys = object.keys(); keys.hasNext();) {
			final String key = keys.next();
			// Each key comes from the object's own key iterator, so every lookup refers to an
			// existing entry.
			gsonObject.add(key, convertElement(object.get(key)));
		}

		return gsonObject;
	}

	public static JsonArray convertArray(final JSONArray array) throws JSONException {

		if (array == null)
			throw new IllegalArgumentException(
					"the 'array' parameter must not be null");

		final JsonArray gsonArray = new JsonArray();

		// Elements are copied in index order, so positions match the source array.
		for (int i = 0; i < array.length(); i++) {
			gsonArray.add(convertElement(array.get(i)));
		}

		return gsonArray;
	}

}
