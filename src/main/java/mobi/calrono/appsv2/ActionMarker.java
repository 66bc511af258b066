/*
 * Declares an empty interface with no methods, usable only as a type marker.
 */
package mobi.calrono.appsv2;

public interface ActionMarker {
}
