package mobi.calrono.app.helpers;

/**
 * An enum for the type of action we want to perform offline
 */

public enum OfflineAction {
    /**
     * These names equal the "INSERT", "UPDATE" and "DELETE" literals used elsewhere, so name()
     * gives the same text.
     */
    INSERT, DELETE, UPDATE
}
