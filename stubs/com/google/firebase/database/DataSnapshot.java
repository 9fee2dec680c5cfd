// Stand-in for the realtime database's DataSnapshot: the value at a path when it was read.
package com.google.firebase.database;

public class DataSnapshot {
    private final DatabaseReference reference;
    private final Object value;

    DataSnapshot(DatabaseReference reference, Object value) {
        this.reference = reference;
        this.value = value;
    }

    /** Whether there is a value here. */
    public boolean a() {
        return this.value != null;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(this.reference.child(path), FirebaseDatabase.get(this.value, DatabaseReference.keys(path)));
    }

    public DatabaseReference getRef() {
        return this.reference;
    }

    /** Numbers read back as the class asks: a double written, a Long read. */
    public <T> T getValue(Class<T> valueType) {
        Object value = this.value;
        if (value instanceof Number && valueType == Long.class) {
            value = ((Number) value).longValue();
        } else if (value instanceof Number && valueType == Double.class) {
            value = ((Number) value).doubleValue();
        }
        // A mismatch throws ClassCastException here; Firebase throws DatabaseException.
        return valueType.cast(value);
    }
}
