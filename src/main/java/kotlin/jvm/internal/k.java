/*
 * Fallback reflection factory that builds ClassReference and i_2 objects and returns function
 * references unchanged. It names a lambda from the first generic interface of its class.
 */
package kotlin.jvm.internal;

public class k {
    public kotlin.reflect.KClass b(Class jClass) {
        return new ClassReference(jClass);
    }

    public kotlin.reflect.KDeclarationContainer c(Class jClass, String moduleName) {
        return new i_2(jClass, moduleName);
    }

    public String d(FunctionBase lambda) {
        // Reads index 0 with no check. For example, kotlin.jvm.functions.Function1<...> becomes
        // Function1<...> once the 21-character prefix is cut.
        String str = lambda.getClass().getGenericInterfaces()[0].toString();
        // drop the "kotlin.jvm.functions." prefix
        return str.startsWith("kotlin.jvm.functions.")
                ? str.substring(21) : str;
    }

    public String e(Lambda lambda) {
        return d(lambda);
    }

    public kotlin.reflect.KFunction a(FunctionReference reference) {
        return reference;
    }
}
