// Stand-in for Firestore's DocumentSnapshot (the library is not served here): a copy of one document as it stood when read.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.Date;
import java.util.Map;

public class DocumentSnapshot {
    private final FirebaseFirestore firestore;
    private final String path;
    private final Map<String, Object> data;

    DocumentSnapshot(FirebaseFirestore firestore, String path, Map<String, Object> data) {
        this.firestore = firestore;
        this.path = path;
        this.data = data;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public DocumentReference getReference() {
        return new DocumentReference(firestore, path);
    }

    public boolean exists() {
        return data != null;
    }

    public SnapshotMetadata getMetadata() {
        // Always the same metadata; Firestore reports hasPendingWrites for local writes the server
        // has not yet acknowledged, and isFromCache for cached reads.
        return SnapshotMetadata.SERVER;
    }

    /** A fresh copy of the fields, or null when the document does not exist. */
    public Map<String, Object> getData() {
        return Database.copy(data);
    }

    public boolean contains(String field) {
        return data != null && has(data, field);
    }

    public Object get(String field) {
        return data == null ? null : Database.copy(lookup(data, field));
    }

    public String getString(String field) {
        return (String) get(field);
    }

    public Boolean getBoolean(String field) {
        return (Boolean) get(field);
    }

    public Long getLong(String field) {
        Number n = (Number) get(field);
        return n == null ? null : n.longValue();
    }

    public Date getDate(String field) {
        Timestamp t = (Timestamp) get(field);
        return t == null ? null : t.toDate();
    }

    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : ClassMapper.toObject(Database.copy(data), valueType, getId());
    }

    @SuppressWarnings("unchecked")
    static Object lookup(Map<String, Object> data, String field) {
        Object value = data;
        for (String key : field.split("\\.")) {
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map<String, Object>) value).get(key);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    static boolean has(Map<String, Object> data, String field) {
        Object value = data;
        for (String key : field.split("\\.")) {
            if (!(value instanceof Map) || !((Map<String, Object>) value).containsKey(key)) {
                return false;
            }
            value = ((Map<String, Object>) value).get(key);
        }
        return true;
    }
}
