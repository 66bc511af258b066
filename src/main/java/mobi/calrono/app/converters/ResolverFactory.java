/*
 * Chooses the ValueResolver for a field type and keeps one instance per cache key in a static map
 * shared by all callers. Drop-down fields whose source is not "api", and app fields, get
 * IdResolver. Non-api multiSelect gets IdListConverter, supplyChain gets OrderJsonConverter, and
 * every other type gets IdentityResolver.
 */
package mobi.calrono.app.converters;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class ResolverFactory {

    /**
     * Resolvers are cached by type and, for dd and multiSelect, by whether the field's source
     * is api.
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
        resolvers.put(cacheKey(type, field), resolver);
        return resolver;
    }

    /**
     * Separate keys are needed because dd and multiSelect get different resolvers depending on
     * source. A dd field with source "api" keys as "dd:api" and resolves to identity, while other
     * dd fields key as "dd" and get IdResolver. All other types ignore source.
     */
    private static String cacheKey(String type, JSONObject field) {
        if(("dd".equals(type) || "multiSelect".equals(type)) && "api".equals(field.optString("source"))) {
            return type + ":api";
        }
        return type;
    }

    /**
     * On a miss, createResolver builds the resolver and stores it, so later fields with the same
     * key reuse that one instance.
     */
    public static ValueResolver getResolver(String type, JSONObject field) {
        ValueResolver resolver = resolvers.get(cacheKey(type, field));
        if(resolver == null) {
            resolver = createResolver(type, field);
        }
        return resolver;
    }
}
