/*
 * Abstract BaseAdapter base that keeps no state, so subclasses must supply every adapter method.
 */
package mobi.calrono.appsv2;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;

abstract class BaseItemAdapter extends BaseAdapter {

    BaseItemAdapter() {
        new ArrayList<>();
        new HashMap<>();
    }
}
