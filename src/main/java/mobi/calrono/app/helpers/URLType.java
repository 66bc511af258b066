/*
 * Lists request kinds as enum constants. Names mix camelCase and upper-case styles, and every
 * constant is distinct even where two look alike, such as SomeOtherURL and SOME_OTHER_URL.
 */
package mobi.calrono.app.helpers;

/**
 * Enum to hold URL parameters
 */

public enum URLType {
    fetchForSyncOfDb,
    SYNC_APPS,
    sendAppdataToServer,
    SEND_APP_DATA,
    SEND_LOC_DATA,
    GET_ORIGINAL_MEDIA_CONTENT,
    fetchDataOfApp,
    FETCH_APP_DATA,
    deleteRecordsOfApp,
    DELETE_APP_RECORDS,
    sendAllOfflineRecords,
    SEND_OFFLINE_RECORDS,
    fetchingDropDownOptions,
    FETCH_DROP_DOWN_OPTIONS,
    REGISTER_DEVICE_FOR_GCM,
    CREATE_RIGHTS,
    SomeOtherURL, SOME_OTHER_URL, GET_USER_IMAGE, GET_ASSIGN_LIST, UNREGISTER_USER, READ_UNREAD, GET_CALRONO_VERSION, GET_MONITORS


}
