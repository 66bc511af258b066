// Stand-in for Firestore's FieldValue (the library is not served here): sentinels that the in-memory store resolves when a write is committed.
package com.google.firebase.firestore;

import java.util.Arrays;
import java.util.List;

public class FieldValue {
    enum Kind { SERVER_TIMESTAMP, DELETE, ARRAY_UNION, ARRAY_REMOVE, INCREMENT }

    final Kind kind;
    final List<Object> elements;
    final Number operand;

    private FieldValue(Kind kind, List<Object> elements, Number operand) {
        this.kind = kind;
        this.elements = elements;
        this.operand = operand;
    }

    public static FieldValue serverTimestamp() {
        return new FieldValue(Kind.SERVER_TIMESTAMP, null, null);
    }

    public static FieldValue delete() {
        // A set() without merge takes this and just removes the key in this stub; Firestore throws
        // IllegalArgumentException there.
        return new FieldValue(Kind.DELETE, null, null);
    }

    public static FieldValue arrayUnion(Object... elements) {
        return new FieldValue(Kind.ARRAY_UNION, Arrays.asList(elements), null);
    }

    public static FieldValue arrayRemove(Object... elements) {
        return new FieldValue(Kind.ARRAY_REMOVE, Arrays.asList(elements), null);
    }

    public static FieldValue increment(long l) {
        return new FieldValue(Kind.INCREMENT, null, l);
    }

    public static FieldValue increment(double d) {
        return new FieldValue(Kind.INCREMENT, null, d);
    }
}
