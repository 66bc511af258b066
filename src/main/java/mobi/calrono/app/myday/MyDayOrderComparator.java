/*
 * Sorts JSON card objects through the fragment's order comparison, using the config captured at
 * construction; elements that are not JSONObject throw ClassCastException.
 */
package mobi.calrono.app.myday;

import java.util.Comparator;

import mobi.calrono.app.myday.data.pojo.MyDayOrderResponse;

import org.json.JSONObject;

public final class MyDayOrderComparator implements Comparator {
    public final CalronoMyDayFragment fragment;
    public final MyDayOrderResponse orderResponse;

    public MyDayOrderComparator(CalronoMyDayFragment fragment, MyDayOrderResponse orderResponse) {
        this.fragment = fragment;
        this.orderResponse = orderResponse;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        return this.fragment.compareOrder(this.orderResponse, (JSONObject) obj, (JSONObject) obj2);
    }
}
