/*
 * Resolves a scan through a dropdown repository: loadItems sends the view's request params, and
 * the observers set up in init route the results back to the view.
 */
package mobi.calrono.appsv2.qrScanner.types

import androidx.lifecycle.Observer
import mobi.calrono.appsv2.dropdown.models.DropdownPageInputs
import mobi.calrono.appsv2.dropdowncallbacks.DropdownRepository
import mobi.calrono.appsv2.qrScanner.ScannerView

class QrDropdownType(val callback: ScannerView, private val inputs: DropdownPageInputs) {
    private var repository = DropdownRepository(inputs)

    init {
        repository.reports.observe(callback.lifecycleOwner, Observer {
            // Only the first returned item is used; an empty list becomes a scan error.
            if(it.size>0){
                callback.onItemScanned(it[0])
            }else{
                callback.onScanError("No report matched")
            }
        })

        repository.messages.observe(callback.lifecycleOwner, Observer {
            if(it != null) {
                callback.onScanError(it)
            }
        })
    }

    fun searchByQrCode(qrCode:String){
        repository.loadItems(callback.requestParams)
    }
}
