package mobi.calrono.app.util;

/**
 * The push notifier's name for DeviceInfo2.
 */
public class DeviceInfoUtil extends DeviceInfo2 {
}
