// Stand-in for the Firebase Realtime Database library, which is not served: a node's value at
// the time of an event.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /** The value as valueType (a bean is filled through its setters); null where there is no data. */
    public <T> T getValue(Class<T> valueType) {
        return Mapping.toValue(value, valueType);
    }

    /** One snapshot a child, in key order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Object child : ((Map<?, ?>) value).values()) children.add(new DataSnapshot(child));
        }
        return children;
    }
}
