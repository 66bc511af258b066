/*
 * A declaration container backed only by a Java class, used by the fallback factory k. The module
 * name is checked for null but not stored. Equality, hash code and string form all come from the
 * wrapped class.
 */
package kotlin.jvm.internal;

public final class i_2 implements c {
    private final Class<?> a;

    public i_2(Class<?> jClass, String moduleName) {
        Intrinsics.checkNotNullParameter(jClass, "jClass");
        Intrinsics.checkNotNullParameter(moduleName, "moduleName");
        a = jClass;
    }

    @Override
    public Class<?> a() {
        return a;
    }

    /**
     * Members can't be listed without Kotlin reflection.
     */
    @Override
    public java.util.Collection<kotlin.reflect.KCallable<?>> getMembers() {
        throw new kotlin.jvm.KotlinReflectionNotSupportedError();
    }

    @Override
    public boolean equals(Object other) {
        // Two instances are equal exactly when they wrap equal Class objects, whatever module name
        // each was given.
        return other instanceof i_2 && Intrinsics.areEqual(a(), ((i_2) other).a());
    }

    @Override
    public int hashCode() {
        return a().hashCode();
    }

    @Override
    public String toString() {
        return a().toString() + " (Kotlin reflection is not available)";
    }
}
