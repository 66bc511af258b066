/*
 * Binds a form field whose value is a referenced record: it shows up to three of that record's
 * properties and lets the user pick another record or clear the current one. bindValue reads the
 * record from the field's own "data" when dataFetchSub is set. Otherwise it reads it from the host
 * activity's currentNode under the field's _id. attachContext must run before binding, because it
 * sets formHost, activity, the views and the click handlers. onSubmitAction and onCompleteAction
 * add the field to the ujs list marked read-only; for the "dataFetchSub" type they also store the
 * referenced value in "data", so a later bind takes the first branch.
 */
package mobi.calrono.appsv2.fieldholders

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import mobi.calrono.app.R
import mobi.calrono.app.helpers.CalronoHelper
import mobi.calrono.appsv2.AppFieldDisplyActivity
import mobi.calrono.appsv2.FieldListBuilder
import mobi.calrono.appsv2.RecordDetailFragment
import mobi.calrono.appsv2.dropdown.ui.ApiDropdownList

import org.json.JSONObject

class ApiFieldViewHolder(view: View) : BaseFieldViewHolder(view) {
    private var valueView1: TextView? = null
    private var valueView2: TextView? = null
    private var valueView3: TextView? = null
    override fun bindValue(json: JSONObject?, position: Int) {
        bindField(json)

        // isFetchSub is null only when json is null, and the !! below then throws, so a null json
        // fails here.
        val isFetchSub = json?.optBoolean("dataFetchSub", false)
        val refData: JSONObject?
        if (isFetchSub!!) {
            refData = json?.optJSONObject("data")
        } else {
            // The cast requires the host fragment to sit in AppFieldDisplyActivity; any other
            // activity throws ClassCastException.
            val activity = formHost.activity as AppFieldDisplyActivity
            refData = activity.currentNode.optJSONObject(json?.optString("_id"))
        }
        // The values are cleared first so a recycled holder keeps no text from the row it showed
        // before.
        valueView1?.text = ""
        valueView2?.text = ""
        valueView3?.text = ""
        if (refData != null) {
            val displayFields = json?.optJSONArray("api_display")
            if (displayFields != null && displayFields!!.length() > 0) {
                clearButton.setVisibility(View.VISIBLE)
                var i = 0
                val count = displayFields!!.length()
                // Only the first three display keys with a value are shown
                while (i < count) {
                    // i counts display entries, not shown values, so a missing key leaves its slot
                    // blank. For example, with keys [a, b, c] and b missing, value1 and value3 are
                    // filled and value2 stays empty.
                    if (refData.opt(displayFields!!.optJSONObject(i).optString("key")) != null) {
                        if (i == 0) {
                            valueView1?.setText(
                                refData!!.optString(
                                    displayFields!!.optJSONObject(i).optString("key")
                                )
                            )
                        } else if (i == 1) {
                            valueView2?.setText(
                                refData!!.optString(
                                    displayFields!!.optJSONObject(i).optString("key")
                                )
                            )
                        } else if (i == 2) {
                            valueView3?.setText(
                                refData!!.optString(
                                    displayFields!!.optJSONObject(i).optString("key")
                                )
                            )
                        }
                        if (i == 2) {
                            break
                        }
                    }
                    i++
                }
            }
        }

        // The clear button's final visibility is decided only here. INVISIBLE keeps its space in
        // the layout.
        if (refData == null || json?.optBoolean("readOnly", false)!!) {
            clearButton.setVisibility(View.INVISIBLE)
        } else {
            clearButton.setVisibility(View.VISIBLE)
        }
    }

    override fun onAssignAction(
        builder: FieldListBuilder?, ujs: java.util.ArrayList<JSONObject>?,
        json: JSONObject?, type: String?, refData: JSONObject?
    ) {
    }


    override fun onSubmitAction(
        builder: FieldListBuilder?, ujs: java.util.ArrayList<JSONObject>?,
        json: JSONObject?, type: String?, refData: JSONObject?
    ) {
        // For "dataFetchSub", the field is added only when refData holds a value under its _id.
        // Other types are always added after re-parsing their JSON text.
        if ("dataFetchSub" == type) {
            // These flags are written into json itself, so the caller's field object changes even
            // when nothing is added.
            CalronoHelper.putSafe(json, "readOnly", true)
            CalronoHelper.putSafe(json, "dataFetchSub", true)
            if (refData?.opt(json?.optString("_id")) != null) {
                CalronoHelper.putSafe(json, "data", refData?.opt(json?.optString("_id")))
                ujs!!.add(CalronoHelper.parseJson(json.toString()))
            }
        } else
            ujs!!.add(CalronoHelper.parseJson(json.toString()))
    }

    override fun onCompleteAction(
        builder: FieldListBuilder?, ujs: java.util.ArrayList<JSONObject>?,
        json: JSONObject?, type: String?, refData: JSONObject?
    ) {

        // Adds the field as read-only when its reference value is not blank
        var value: Any? = ""
        // value starts as "", so a null refData adds nothing. A missing _id makes opt return null,
        // which the next check also skips.
        if (refData != null) {
            value =
                refData.opt(json?.optString("_id"))
        }

        if (value != null) {
            // Whitespace-only values count as blank; for example, "  " trims to "" and the field
            // is not added.
            if (!value.toString().trim { it <= ' ' }.equals("")) {
                val fieldValue = CalronoHelper.parseJson(json.toString())

                CalronoHelper.putSafe(fieldValue, "readOnly", true)
                if ("dataFetchSub" == type) {
                    CalronoHelper.putSafe(fieldValue, "data", value)
                    CalronoHelper.putSafe(fieldValue, "dataFetchSub", true)
                }

                if (ujs != null) {
                    ujs!!.add(fieldValue)
                }
            }
        }
    }

    override fun attachContext(fehost: RecordDetailFragment?) {
        formHost = fehost
        activity = fehost?.activity as AppFieldDisplyActivity?

        labelView = itemView.findViewById<TextView>(R.id.lbl)
        dividerView = itemView.findViewById<View>(R.id.line)
        errorView = itemView.findViewById<TextView>(R.id.errorMsg)
        valueView1 = itemView.findViewById<TextView>(R.id.value1)
        valueView2 = itemView.findViewById<TextView>(R.id.value2)
        valueView3 = itemView.findViewById<TextView>(R.id.value3)
        clearButton = itemView.findViewById<ImageView>(R.id.clearButton)

        // fieldJson is read at tap time, not when the handler is attached, and read-only fields
        // ignore taps.
        itemView.setOnClickListener {
            if (fieldJson != null && !fieldJson!!.optBoolean("readOnly")) {

                val intent = Intent(fehost?.context, ApiDropdownList::class.java)
                intent.putExtra("field", fieldJson.toString())
                // The pick result returns to RecordDetailFragment under PICTURE_TYPE; this
                // holder's onResult does nothing with it.
                fehost?.startActivityForResult(intent, RecordDetailFragment.PICTURE_TYPE)
            }
        }

        clearButton.setOnClickListener {
            // Removing the stored reference means the rebind from notifyItemChanged finds no
            // refData in currentNode and blanks the values.
            activity.currentNode.remove(fieldJson.optString("_id"))
            fehost?.adapter?.notifyItemChanged(adapterPosition)
            clearButton.setVisibility(View.INVISIBLE)
        }
        applyTheme()
    }

    override fun onResult() {
    }
}
