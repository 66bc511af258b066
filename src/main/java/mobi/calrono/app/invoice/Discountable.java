/*
 * Declares an empty interface, so implementing it requires no methods.
 */
package mobi.calrono.app.invoice;

public interface Discountable {
}
