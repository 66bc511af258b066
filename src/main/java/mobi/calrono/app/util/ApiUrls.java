package mobi.calrono.app.util;

import mobi.calrono.app.helpers.AppConstants;

/**
 * The sign-in endpoints, on AppConstants.baseUrl.
 */
public class ApiUrls {

    /**
     * Asks for an OTP for a mobile number.
     */
    public static String getLoginUrl() {
        return AppConstants.baseUrl + "calrono/login/";
    }

    /**
     * Checks an OTP (or a sign-up or SSO token) and answers the user's accounts.
     */
    public static String getAppUrl() {
        return AppConstants.baseUrlNoSlash + AppConstants.verifyOtpPath;
    }

    /**
     * The services the login screen offers (sign-up).
     */
    public static String getServiceUrl() {
        return AppConstants.baseUrl + "calrono/services/";
    }
}
