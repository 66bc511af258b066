/*
 * Lazily creates and caches one PartHandler per field type name; only "media" maps to a handler,
 * and every other type yields null.
 */
package mobi.calrono.app.multipart;

import java.util.HashMap;
import java.util.Map;

public class PartHandlers {

    private static Map<String, PartHandler> handlers = new HashMap<>();


    private static PartHandler createHandler(String type){

        PartHandler ph = null;
        if ("media".equals(type)){
            ph = new MediaPartHandler();
        }
        // A null is stored for unknown types too, but getHandler treats a cached null as a miss,
        // so such types go through createHandler on every lookup.
        handlers.put(type, ph);
        return ph;
    }

    public static PartHandler getHandler(String type){
        PartHandler ph = handlers.get(type);
        // The first lookup of media creates a MediaPartHandler, and later lookups reuse that same
        // instance.
        if (ph == null){
            ph = createHandler(type);
        }

        return ph;
    }
}
