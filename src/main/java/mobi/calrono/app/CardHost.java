/*
 * Empty marker interface, declaring no methods.
 */
package mobi.calrono.app;

public interface CardHost {
}
