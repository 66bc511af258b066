/*
 * Holds no fields or methods; it only serves as a type name.
 */
package mobi.calrono.app.leavemanagement.model;

public class BaseData {
}
