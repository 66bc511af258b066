/*
 * Routes a scanned QR code using the field's first inputConfig entry. A dropdownApi fetch type
 * sends the code to a dropdown search built from the field. Any other fetch type sends it to
 * direct dispatch. Both paths report back through the ScannerView passed in.
 */
package mobi.calrono.appsv2.qrScanner

import mobi.calrono.appsv2.dropdown.models.DropdownPageInputs
import mobi.calrono.appsv2.qrScanner.types.ScanResultTypes
import mobi.calrono.appsv2.qrScanner.types.QrCodeDispatcher
import mobi.calrono.appsv2.qrScanner.types.QrDropdownType

import org.json.JSONObject

class QrResultHandler (private val callback : ScannerView){

    fun handleQrCode(qrCode: String, field: JSONObject) {
        // Only the first config entry is read; a field with no inputConfig array, or an empty one,
        // throws here instead of routing.
        val config = field.optJSONArray("inputConfig").optJSONObject(0)
        val dispatchType = resolveScanResultType(config)
        // Any scan result type other than these two is ignored.
        when (dispatchType) {
            ScanResultTypes.DIRECT -> {

                QrCodeDispatcher(callback).handleQrCode(qrCode)
            }
            ScanResultTypes.DROPDOWN_API -> {
                QrDropdownType(callback, createDropdownPageInputs(field)).searchByQrCode(qrCode)
            }
            else -> {

            }
        }



    }

    fun createDropdownPageInputs(field: JSONObject): DropdownPageInputs {
       return  DropdownPageInputs(field)
    }

    //decide whether it should be dispatched as the dropdown search key/value OR handled directly
    fun resolveScanResultType(config: JSONObject): ScanResultTypes {
        // Example: a conf of {"fetchType":"dropdownApi"} gives DROPDOWN_API, while any other
        // value, or no fetchType, gives DIRECT.
        return if (config.optJSONObject("conf").optString("fetchType") == "dropdownApi") {
            ScanResultTypes.DROPDOWN_API
        } else ScanResultTypes.DIRECT
    }
}
