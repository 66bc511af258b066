/*
 * Lists the values of ResponseModel's result_type, matched by constant name.
 */
package mobi.calrono.app.myday.data.pojo;

public enum ResultTypeEnum {
    local,
    api,
    response
}
