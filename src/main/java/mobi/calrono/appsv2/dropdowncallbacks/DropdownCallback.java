/*
 * Receives the results of a dropdown load: the loading state, the option list, messages and
 * errors.
 */
package mobi.calrono.appsv2.dropdowncallbacks;

import java.util.ArrayList;

import mobi.calrono.appsv2.dropdown.models.DropdownListItem;

public interface DropdownCallback {
    void setLoading(boolean isLoading);
    void onOptions(ArrayList<DropdownListItem> options);
    void onMessage(String message);
    void onError(String error);
}
