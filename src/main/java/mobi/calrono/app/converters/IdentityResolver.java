/*
 * Default resolver that returns every value unchanged.
 */
package mobi.calrono.app.converters;

public class IdentityResolver implements ValueResolver {
    @Override
    public Object resolve(Object value) {
        return value;
    }
}
