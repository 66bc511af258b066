/*
 * Walks a JSON form value together with a schema of field types and adds multipart body parts to
 * the builder. Nested values (arrays of objects for repeating and travelReimbursement, single
 * objects for composite and header) are walked recursively against the same top-level schema, so
 * nested field keys have to appear in it directly. Leaf fields are handed to the PartHandler
 * registered for their type. With the shown PartHandlers, only media fields return a handler, so
 * both entry points add parts only for media fields.
 */
package mobi.calrono.app.multipart;

import android.content.Context;

import java.util.Iterator;

import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class FormPartsWriter {

    public static void addFormParts(JSONObject jo,
                             JSONObject schema, MultipartEntityBuilder builder, Context context)
             {
        // Delegates at once; this public method only exposes the recursive walk.
        addFormPartsRecursive(jo, schema, builder, context);
    }
	
	public static void addMediaParts(JSONObject jo,
									 JSONObject schema, MultipartEntityBuilder builder, Context context)
	{
		 // The media-only variant: leaf fields whose type is not media are ignored before any
		 // handler lookup.
		 addMediaPartsRecursive(jo, schema, builder, context);
	}

    private static void addFormPartsRecursive(JSONObject jo,
                                       JSONObject schema, MultipartEntityBuilder builder, Context context)
               {

        Iterator<String> keys = jo.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            JSONObject fieldSchema = schema.optJSONObject(key);
            
            // Keys with no schema entry are skipped, so data the schema does not describe is never
            // sent.
            if (fieldSchema == null){
            	continue;
            }
            
            Object value = jo.opt(key);
            // A schema entry without a type gives an empty string, which is not a container type
            // and has no handler, so the field adds nothing.
            String type = fieldSchema.optString("type");
            if ("repeating".equals(type) || "travelReimbursement".equals(type)){
                // The value is cast, so a repeating field has to hold a JSONArray of objects; each
                // object is walked as a separate set of fields.
                JSONArray array = (JSONArray) value;
                for (int i = 0, count = array.length(); i < count; i++) {
                   JSONObject subObj =  array.optJSONObject(i);
                    addFormPartsRecursive(subObj, schema, builder, context);
                }
            } else if ("composite".equals(type) || "header".equals(type)){
            	 JSONObject subObj =  (JSONObject)value;
            	 addFormPartsRecursive(subObj, schema, builder, context);
            } else {
                // For a type with no handler, getHandler returns null and the field is skipped
                // without error.
                PartHandler partHandler = PartHandlers.getHandler(type);
                if (partHandler != null){
                    partHandler.addParts(builder, value, context);
                }
            }
        }
    }
	
	private static void addMediaPartsRecursive(JSONObject jo,
											   JSONObject schema, MultipartEntityBuilder builder, Context context)
	{
		
        Iterator<String> keys = jo.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            JSONObject fieldSchema = schema.optJSONObject(key);
            
            if (fieldSchema == null){
            	continue;
            }
            
            Object value = jo.opt(key);
            String type = fieldSchema.optString("type");
            if ("repeating".equals(type) || "travelReimbursement".equals(type)){
                JSONArray array = (JSONArray) value;
                for (int i = 0, count = array.length(); i < count; i++) {
                   JSONObject subObj =  array.optJSONObject(i);
                    addMediaPartsRecursive(subObj, schema, builder, context);
                }
            } else if ("composite".equals(type) || "header".equals(type)){
            	 JSONObject subObj =  (JSONObject)value;
            	 addMediaPartsRecursive(subObj, schema, builder, context);
            } else if (fieldSchema.optString("type").equals("media")) {
                 PartHandler partHandler = PartHandlers.getHandler(type);
                 if (partHandler != null){
                     partHandler.addParts(builder, value, context);
                 }
             }

        }
    }
	

}
