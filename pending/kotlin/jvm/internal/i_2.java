package kotlin.jvm.internal;

public final class i_2 implements c {
    private final Class<?> a;

    /**
     * moduleName is checked but not stored, so equality and hashing depend only on the class.
     */
    public i_2(Class<?> jClass, String moduleName) {
        h_2.f(jClass, "jClass");
        h_2.f(moduleName, "moduleName");
        a = jClass;
    }

    @Override
    public Class<?> a() {
        return a;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof i_2 && h_2.b(a(), ((i_2) other).a());
    }

    @Override
    public int hashCode() {
        return a().hashCode();
    }

    @Override
    public String toString() {
        // e.g. "class java.lang.String (Kotlin reflection is not available)".
        return a().toString() + " (Kotlin reflection is not available)";
    }
}
