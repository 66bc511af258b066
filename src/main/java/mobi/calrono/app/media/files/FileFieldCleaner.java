package mobi.calrono.app.media.files;

import mobi.calrono.app.converters.ResolvedFieldMerger;

import org.json.JSONObject;

/**
 * Turns a report's picked values into what the server stores (dropdown and app picks to their
 * ids), once the files have been added to the request.
 */
public class FileFieldCleaner {

    public static void clean(JSONObject payload, JSONObject fieldsById) {
        ResolvedFieldMerger.applyResolvers(payload, fieldsById);
    }
}
