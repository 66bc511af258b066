/*
 * Turns a Places SDK Place into a JSON object whose keys come from the "import_conf" section of a
 * config object. The constructor reads those keys once. toJson then fills a website block, a phone
 * block, the formatted address and a structured address block built from the place's address
 * components. Dotted config values such as "info.name" are split: the part before the dot names
 * the outer key and the part after it names the field inside.
 */
package mobi.calrono.appsv2;

import com.google.android.libraries.places.api.model.AddressComponent;
import com.google.android.libraries.places.api.model.AddressComponents;
import com.google.android.libraries.places.api.model.Place;

import java.util.List;

import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.appsv2.validation.PhoneNumberParser;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaceJsonMapper {
    JSONObject sourceJson;
    private String nameKey    = "";
    private String phoneKey   = "";
    private String websiteKey = "";
    private String addressKey = "";
    /**
     * Outer key for the name and website block, taken from the part of the "name" value before the
     * first dot; it stays null when not set.
     */
    private String infoKey;

    public PlaceJsonMapper(JSONObject config) {
        this.sourceJson = config;
        // With a null config every key keeps its default.
        if(sourceJson != null) {
            loadKeys();
        }
    }

    /**
     * Writes nothing unless at least one recognised component type was found. Otherwise it stores
     * {"data":[address]} under addressKey, with the place name, formatted address and coordinates
     * added beside the parsed parts.
     */
    private void addAddressComponents(JSONObject result, Place place) {
        AddressComponents components = place.getAddressComponents();

        if(components != null && components.asList().size() > 0 ) {
            List<AddressComponent> componentList = components.asList();
            if(componentList.size() > 0) {
                JSONObject addressJson = new JSONObject();
                addAddressParts(addressJson, componentList);
                if(addressJson.length() > 0) {
                    // Add Meta info
                    CalronoHelper.putSafe(addressJson, "name", place.getName());
                    CalronoHelper.putSafe(addressJson, "address", place.getAddress());
                    if(place.getLatLng() != null) {
                        CalronoHelper.putSafe(addressJson, "lat", place.getLatLng().latitude);
                        CalronoHelper.putSafe(addressJson, "lon", place.getLatLng().longitude);
                    }
                    JSONArray addressArray = new JSONArray();
                    addressArray.put(addressJson);
                    JSONObject wrapper = new JSONObject();
                    CalronoHelper.putSafe(wrapper, "data", addressArray);
                    CalronoHelper.putSafe(result, addressKey, wrapper);
                }
            }
        }
    }

    /**
     * Maps component types to city, postal_code, country, state and street; for the first four, a
     * later component overwrites an earlier one. A component with several types is checked against
     * each of them.
     */
    private void addAddressParts(JSONObject addressJson, List<AddressComponent> componentList) {
        String prevLevel = null;
        for(AddressComponent component: componentList) {
            for (String type : component.getTypes()) {
                switch (type) {
                    case "locality":
                        CalronoHelper.putSafe(addressJson, "city", component.getName());
                        break;

                    case "postal_code":
                        CalronoHelper.putSafe(addressJson, "postal_code", component.getName());
                        break;

                    case "country":
                        CalronoHelper.putSafe(addressJson, "country", component.getName());
                        break;

                    case "administrative_area_level_1":
                        CalronoHelper.putSafe(addressJson, "state", component.getName());
                        break;

                    // Route names go in front of the street and sublocalities after it, so route
                    // "Main St" and sublocality_level_1 "Old Town" give "Main St, Old Town" in
                    // either order. A name equal to the whole trimmed street is not added again.
                    case "route":
                        if (addressJson.optString("street").trim().equals("")) {
                            CalronoHelper.putSafe(addressJson, "street", component.getName());
                        } else if (!addressJson.optString("street").trim().equals(component.getName())) {
                            CalronoHelper.putSafe(addressJson, "street", component.getName() + ", " + addressJson.optString("street"));
                        }
                        break;

                    case "sublocality_level_1":
                        // Remembered so that a sublocality_level_2 with the same name, coming
                        // after it, is skipped.
                        prevLevel = component.getName();
                        if (addressJson.optString("street").trim().equals("")) {
                            CalronoHelper.putSafe(addressJson, "street", component.getName());
                        } else if (!addressJson.optString("street").trim().equals(component.getName())) {
                            CalronoHelper.putSafe(addressJson, "street", (addressJson.optString("street") + ", " + component.getName()));
                        }
                        break;

                    case "sublocality_level_2":
                        if (prevLevel != null && prevLevel.equals(component.getName())) {
                            break;
                        }

                        if (addressJson.optString("street").trim().equals("")) {
                            CalronoHelper.putSafe(addressJson, "street", component.getName());
                        } else if (!addressJson.optString("street").trim().equals(component.getName())) {
                            CalronoHelper.putSafe(addressJson, "street", (addressJson.optString("street") + ", " + component.getName()));
                        }
                        break;
                }
            }
        }
    }

    /**
     * The place name is stored under nameKey and the website under websiteKey; null is returned
     * only when neither ended up in the object.
     */
    private JSONObject buildWebsiteInfo(Place place) {
        JSONObject websiteInfo = new JSONObject();
        CalronoHelper.putSafe(websiteInfo, nameKey, place.getName());
        if(place.getWebsiteUri() != null) {
            CalronoHelper.putSafe(websiteInfo, websiteKey, place.getWebsiteUri().toString());
        }
        if(websiteInfo.length() > 0 ) {
            return websiteInfo;
        } else {
            return null;
        }
    }

    /**
     * Blank or missing numbers give null; otherwise the number passes through
     * PhoneNumberParser.normalizePhone and is wrapped as {"data":[number]}.
     */
    private JSONObject buildPhoneInfo(Place place) {
        JSONObject phoneInfo = new JSONObject();
        String phoneNumber = place.getPhoneNumber();

        if(phoneNumber != null && phoneNumber.trim().equals("") == false) {
            JSONArray valuesJson = new JSONArray();
            valuesJson.put(PhoneNumberParser.normalizePhone(phoneNumber));
            CalronoHelper.putSafe(phoneInfo, "data",  valuesJson);
            return phoneInfo;
        } else {
            return null;
        }
    }

    private void loadKeys() {
        try {
            JSONObject importConf = sourceJson.optJSONObject("import_conf");
            if(importConf != null) {
                // Phone and address keys are assigned before the split calls below. A name or
                // website value with no "." makes [1] throw, which skips every later assignment but
                // keeps these two. The image value, unused here, may have no ".".
                phoneKey    = importConf.optString("phone");
                String emailKey  = importConf.optString("email");
                addressKey  = importConf.optString("address");
                // For a value "a.b" this keeps "b", and the infoKey assignment below keeps "a".
                nameKey     = importConf.optString("name").split("\\.")[1];
                String[] picPath = importConf.optString("image").split("\\.");
                String picKey = picPath.length > 1 ? picPath[1] : "";
                infoKey = importConf.optString("name").split("\\.")[0];
                websiteKey = importConf.optString("website").split("\\.")[1];
            }
        } catch (Exception ex){
            // A failure is only printed, so the mapper still runs with whatever keys were set
            // before it.
            ex.printStackTrace();
        }
    }

    /**
     * The formatted address is written under "address" before addAddressComponents runs, so when
     * addressKey is also "address" the structured block replaces the plain string.
     */
    public JSONObject toJson(Place place) {
        JSONObject result = new JSONObject();
        CalronoHelper.putSafe(result, infoKey, buildWebsiteInfo(place));
        CalronoHelper.putSafe(result, phoneKey, buildPhoneInfo(place));
        CalronoHelper.putSafe(result, "address", place.getAddress());
        addAddressComponents(result, place);
        return result;
    }
}
