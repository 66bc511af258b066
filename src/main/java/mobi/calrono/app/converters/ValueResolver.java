/*
 * Turns one entered field value into the form it is stored in.
 */
package mobi.calrono.app.converters;

public interface ValueResolver {

    Object resolve(Object value);
}
