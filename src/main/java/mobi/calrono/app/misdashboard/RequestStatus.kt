/*
 * Pairs an error message with whether a request is loading, loaded or failed.
 */
package mobi.calrono.app.misdashboard

data class RequestStatus(val errorMsg: String, val networkState: NetworkStates) {
    enum class NetworkStates {
        LOADED,
        LOADING,
        FAILED
    }
}
