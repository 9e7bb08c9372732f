/*
 * Recursively converts React Native readable arrays and maps into org.json values. convertArray
 * and convertMap call each other for nested containers, so a single call converts any depth of
 * nesting. Each method builds and returns a new JSON container and only reads its input.
 */
package com.fennofen.digital.evdedex.support;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonConverter {

    /**
     * A JSONException thrown at any depth propagates out of the top-level call, for example when a
     * non-finite number is put, and the caller then gets no partial array.
     */
    public static JSONArray convertArray(ReadableArray readableArray) throws JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0; i < readableArray.size(); i++) {
            switch (readableArray.getType(i)) {
                case Boolean:
                    array.put(readableArray.getBoolean(i));
                    break;
                case Number:
                    // Every number is stored as a double, so an integer 5 from JavaScript is held
                    // as 5.0, and large integers keep only double precision.
                    array.put(readableArray.getDouble(i));
                    break;
                case String:
                    array.put(readableArray.getString(i));
                    break;
                case Map:
                    array.put(convertMap(readableArray.getMap(i)));
                    break;
                case Array:
                    array.put(convertArray(readableArray.getArray(i)));
                    break;
                // Null elements are kept as JSONObject.NULL, so later indices do not shift.
                case Null:
                    array.put(JSONObject.NULL);
                    break;
                // Unlike Null, a type that matches no case adds nothing, so the later elements
                // would each move down one index.
                default:
                    break;
            }
        }
        return array;
    }

    public static JSONObject convertMap(ReadableMap readableMap) throws JSONException {
        JSONObject object = new JSONObject();
        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            switch (readableMap.getType(key)) {
                // Maps, like arrays, keep nulls as JSONObject.NULL, so the key survives
                // conversion.
                case Null:
                    object.put(key, JSONObject.NULL);
                    break;
                case Boolean:
                    object.put(key, readableMap.getBoolean(key));
                    break;
                case Number:
                    object.put(key, readableMap.getDouble(key));
                    break;
                case String:
                    object.put(key, readableMap.getString(key));
                    break;
                case Map:
                    object.put(key, convertMap(readableMap.getMap(key)));
                    break;
                case Array:
                    object.put(key, convertArray(readableMap.getArray(key)));
                    break;

                // A key whose type matches no case is left out of the object.
                default:
                    break;
            }
        }
        return object;
    }
}
