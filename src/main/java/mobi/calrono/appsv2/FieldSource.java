/*
 * Declares four queries a field provider answers: its field array and three yes-or-no checks.
 */
package mobi.calrono.appsv2;

import org.json.JSONArray;

public interface FieldSource {

    JSONArray getFieldList();

    boolean containsField(String fieldId);

    boolean hasMoreFields();

    boolean isEmptyForm();
}
