package mobi.calrono.app.converters;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class ResolverFactory {

    /**
     * Resolvers are cached by type alone. The field passed with the first request for a type
     * decides which resolver is stored for it.
     */
    private static Map<String, ValueResolver> resolvers = new HashMap<>();

    private static ValueResolver createResolver(String type, JSONObject field) {
        ValueResolver resolver;
        if(("dd".equals(type) && !"api".equals(field.optString("source")))
            || "app".equals(type)) {
            resolver = new IdResolver();
        } else if("multiSelect".equals(type) && !"api".equals(field.optString("source"))) {
            resolver = new IdListConverter();
        } else if("supplyChain".equals(type)) {
            resolver = new OrderJsonConverter();
        } else {
            resolver = new IdentityResolver();
        }
        resolvers.put(type, resolver);
        return resolver;
    }

    public static ValueResolver getResolver(String type, JSONObject field) {
        ValueResolver resolver = resolvers.get(type);
        if(resolver == null) {
            resolver = createResolver(type, field);
        }
        return resolver;
    }
}
