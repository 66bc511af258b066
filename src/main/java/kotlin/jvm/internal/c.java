/*
 * A declaration container that also exposes its backing Java class through a().
 */
package kotlin.jvm.internal;

public interface c extends kotlin.reflect.KDeclarationContainer {
    Class<?> a();
}
