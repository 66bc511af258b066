/*
 * Holds one value string together with the account ID it belongs to.
 */
package mobi.calrono.app.myday

data class MyDayItem(val accountID: String, val value: String)
