package mobi.calrono.app.resourcemanagement.ui

import java.util.function.Predicate

import org.json.JSONObject

/** Basic predicate matching a List<JSONObject> that's not null. */
class NonNullListFilter<T> : Predicate<List<JSONObject>?> {
    /**
     * True for any non-null list, empty ones included. The type parameter plays no part in the
     * test.
     */
    override fun test(t: List<JSONObject>?) = t != null

    companion object {
        val NON_NULL = NonNullListFilter<Any>()
    }
}
