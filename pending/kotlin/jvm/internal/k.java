package kotlin.jvm.internal;

public class k {
    public kotlin.s.b b(Class jClass) {
        return new d_2(jClass);
    }

    public kotlin.s.c c(Class jClass, String moduleName) {
        return new i_2(jClass, moduleName);
    }

    public String d(g_2 lambda) {
        // Uses the first generic interface; a lambda class with none throws
        // ArrayIndexOutOfBoundsException.
        String str = lambda.getClass().getGenericInterfaces()[0].toString();
        // drop the "kotlin.jvm.functions." prefix
        return str.startsWith("kotlin.jvm.functions.")
                ? str.substring(21) : str;
    }

    public String e(Lambda lambda) {
        return d(lambda);
    }

    public kotlin.s.d_2 a(FunctionReference reference) {
        return reference;
    }
}
