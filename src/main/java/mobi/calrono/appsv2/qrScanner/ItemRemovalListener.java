/*
 * Callback taking a removed dropdown item; QRScannerActivity implements it to drop that item from
 * its scan state.
 */
package mobi.calrono.appsv2.qrScanner;

import mobi.calrono.appsv2.dropdown.models.DropdownListItem;

public interface ItemRemovalListener {
    public void onItemRemoved(DropdownListItem item);
}
