/*
 * Reads typed values out of one wrapped JSON object by key, turning any type mismatch into a
 * WebApplicationException that carries a 400 response whose body names the key and the JSON value
 * type found. Every getter treats a missing key and an explicit JSON null alike and returns Java
 * null, so callers cannot tell the two apart and must null-check the result. The getters share no
 * state beyond the wrapped object and can be called in any order or repeatedly.
 */
package com.lanvebex.i3dxws.rest.service;

import java.util.ArrayList;
import java.util.List;

import javax.json.JsonArray;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class JsonObjectUtil {
    /**
     * Set once by the constructor without a null check; with a null object every getter fails on
     * its first lookup with a NullPointerException instead of a 400.
     */
    private final JsonObject _obj;
    public JsonObjectUtil(final JsonObject obj) {
        _obj = obj;
    }

    public String getString(final String key) throws WebApplicationException {
        final JsonValue jsonValue = _obj.get(key);
        if (jsonValue == null || jsonValue.getValueType().equals(JsonValue.ValueType.NULL)) {
            return null;
        } else if (jsonValue.getValueType().equals(JsonValue.ValueType.STRING)) {
            return ((JsonString)jsonValue).getString();
        } else {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("For key " + key + ": expected string value, got " + jsonValue.getValueType()).build());
        }
    }
    public Integer getInt(final String key) throws WebApplicationException {
        final JsonValue jsonValue = _obj.get(key);
        if (jsonValue == null || jsonValue.getValueType().equals(JsonValue.ValueType.NULL)) {
            return null;
        } else if (jsonValue.getValueType().equals(JsonValue.ValueType.NUMBER)) {
            final JsonNumber jsonNumber = (JsonNumber)jsonValue;
            // A fractional number such as 2.5 gets the non-integer message, while an integral
            // number beyond int range, such as 3000000000, makes intValueExact throw
            // ArithmeticException, which becomes the out-of-range 400.
            if (jsonNumber.isIntegral()) {
                try {
                    return jsonNumber.intValueExact();
                } catch (ArithmeticException e) {
                    throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("For key " + key + ": got out of int range value: " + jsonNumber.toString()).build());
                }
            } else {
                throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("For key " + key + ": got non integer value: " + jsonNumber.toString()).build());
            }
        } else {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("For key " + key + ": expected number value, got " + jsonValue.getValueType()).build());
        }
    }
    public Boolean getBool(final String key) throws WebApplicationException {
        final JsonValue jsonValue = _obj.get(key);
        if (jsonValue == null || jsonValue.getValueType().equals(JsonValue.ValueType.NULL)) {
            return null;
        } else if (jsonValue.getValueType().equals(JsonValue.ValueType.TRUE)) {
            return true;
        } else if (jsonValue.getValueType().equals(JsonValue.ValueType.FALSE)) {
            return false;
        } else {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("For key " + key + ": expected boolean value, got " + jsonValue.getValueType()).build());
        }
    }
    public List<String> getList(final String key) throws WebApplicationException {
        final JsonValue jsonValue = _obj.get(key);
        if (jsonValue == null || jsonValue.getValueType().equals(JsonValue.ValueType.NULL)) {
            return null;
        } else if (jsonValue.getValueType().equals(JsonValue.ValueType.ARRAY)) {
            final JsonArray array = (JsonArray)jsonValue;
            final List<String> result = new ArrayList<String>(array.size());
            // Every element must be a string: the first non-string element aborts the whole call,
            // so no partial list is returned, and an empty array yields an empty list rather than
            // null.
            for (final JsonValue item : array) {
                if (item.getValueType() == JsonValue.ValueType.STRING) {
                    result.add(((JsonString)item).getString());
                } else {
                    throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("In arrays for key " + key + ": expected string value, got " + item.getValueType()).build());
                }
            }
            return result;
        } else {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("For key " + key + ": expected array or string value, got " + jsonValue.getValueType()).build());
        }
    }
}
