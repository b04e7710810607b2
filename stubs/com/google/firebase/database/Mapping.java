// Part of the stand-in for the Firebase Realtime Database library, which is not served: turns
// values into the tree's form (maps of children in key order, lists, String, Long, Double,
// Boolean) and tree values back into the caller's types, handing beans to Jackson.
package com.google.firebase.database;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.cfg.CoercionAction;
import com.fasterxml.jackson.databind.cfg.CoercionInputShape;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.type.LogicalType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Mapping {

    // Beans go through their getters (getX and boolean isX give key "x") and come back through
    // their setters; unknown keys are skipped; a value of the wrong kind (a number or boolean for
    // a String, a text for a number or boolean) is refused, as the real service refuses it.
    private static final ObjectMapper MAPPER = JsonMapper.builder()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .disable(MapperFeature.INFER_PROPERTY_MUTATORS, MapperFeature.USE_GETTERS_AS_SETTERS,
                    MapperFeature.ALLOW_COERCION_OF_SCALARS)
            .withCoercionConfig(LogicalType.Textual, c -> c
                    .setCoercion(CoercionInputShape.Integer, CoercionAction.Fail)
                    .setCoercion(CoercionInputShape.Float, CoercionAction.Fail)
                    .setCoercion(CoercionInputShape.Boolean, CoercionAction.Fail))
            .build();

    // Keys that are 32-bit integers come first in numeric order, then the others as text.
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        boolean indexA = a.matches("0|-?[1-9][0-9]{0,8}"), indexB = b.matches("0|-?[1-9][0-9]{0,8}");
        if (indexA && indexB) return Long.compare(Long.parseLong(a), Long.parseLong(b));
        return indexA ? -1 : indexB ? 1 : a.compareTo(b);
    };

    private Mapping() {
    }

    /** The tree form of value; null for null or for a map with nothing in it. */
    static Object toTree(Object value) {
        try {
            return normalize(MAPPER.convertValue(value, Object.class));
        } catch (IllegalArgumentException e) {
            throw new DatabaseException(e.getMessage());
        }
    }

    static <T> T toValue(Object tree, Class<T> valueType) {
        try {
            return MAPPER.convertValue(tree, valueType);
        } catch (IllegalArgumentException e) {
            throw new DatabaseException(e.getMessage());
        }
    }

    private static Object normalize(Object plain) {
        if (plain instanceof Map) {
            TreeMap<String, Object> children = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) plain).entrySet()) {
                Object child = normalize(entry.getValue());
                if (child != null) children.put(String.valueOf(entry.getKey()), child);
            }
            return children.isEmpty() ? null : children;
        }
        if (plain instanceof List) {
            List<Object> items = new ArrayList<>();
            for (Object item : (List<?>) plain) items.add(normalize(item));
            return items;
        }
        if (plain instanceof Integer || plain instanceof Short || plain instanceof Byte) return ((Number) plain).longValue();
        if (plain instanceof Float) return ((Float) plain).doubleValue();
        return plain;
    }
}
