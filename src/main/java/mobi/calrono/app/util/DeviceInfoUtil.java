package mobi.calrono.app.util;

/**
 * The push notifier's name for DeviceInfo.
 */
public class DeviceInfoUtil extends DeviceInfo {
}
