/*
 * Wraps a quote response as a ResponseModel of type "quote". Only the first array element is
 * parsed into Quote by Gson.
 */
package mobi.calrono.app.myday.data.pojo

import com.google.gson.Gson
import com.google.gson.JsonArray

class QuoteModel(jsonArray: JsonArray, private val quoteName: String) : ResponseModel() {
    var quote: Quote? = null
        private set

    /**
     * Gson fills text and by through reflection despite private setters.
     */
    inner class Quote {
        var text: String? = null
            private set
        var by: String? = null
            private set
    }

    init {
        // An empty array leaves quote null.
        if (jsonArray.size() != 0)
            quote = Gson().fromJson(jsonArray.get(0),Quote::class.java)
    }

    /**
     * Reports 1 even when quote is null.
     */
    override fun getCount(): Int = 1
    override fun getType(): String = "quote"
    override fun getName(): String = quoteName
}
