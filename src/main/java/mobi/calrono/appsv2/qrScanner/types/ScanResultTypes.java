/*
 * Two kinds of scan result: DIRECT and DROPDOWN_API.
 */
package mobi.calrono.appsv2.qrScanner.types;

public enum ScanResultTypes {
    DIRECT, DROPDOWN_API
}
