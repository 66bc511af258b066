/*
 * Static entry point to one reflection factory, chosen once when this class loads. It uses the
 * full Kotlin reflection implementation when that class can be loaded, created and cast to k, and
 * otherwise the plain k fallback. Every static method forwards to that one shared factory.
 */
package kotlin.jvm.internal;

public class j_2 {
    private static final k a;

    private static final kotlin.reflect.KClass[] b;

    static {
        k factory = null;
        try {
            factory = (k) Class.forName("kotlin.reflect.jvm.internal.ReflectionFactoryImpl")
                    .newInstance();
        } catch (ClassCastException | ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            // fall back to the default factory below
        }
        // Any of the caught failures leaves factory null, which selects the fallback.
        a = factory == null ? new k() : factory;

        b = new kotlin.reflect.KClass[0];
    }

    public static kotlin.reflect.KFunction a(FunctionReference reference) {
        // Hands the reference to the factory and returns the factory's result.
        return a.a(reference);
    }

    public static kotlin.reflect.KClass b(Class jClass) {
        return a.b(jClass);
    }

    public static kotlin.reflect.KDeclarationContainer c(Class jClass) {
        return a.c(jClass, "");
    }

    public static String d(Lambda lambda) {
        // Goes through the factory's e, which in k delegates to d to build the lambda's name.
        return a.e(lambda);
    }
}
