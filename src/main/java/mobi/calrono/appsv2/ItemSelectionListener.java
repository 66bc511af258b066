/*
 * Callback that reports which list position the user picked.
 */
package mobi.calrono.appsv2;

public interface ItemSelectionListener {
    public void onItemPicked(int position);
}
