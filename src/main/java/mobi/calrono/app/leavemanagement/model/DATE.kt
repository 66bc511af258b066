/*
 * Holds a date string together with its half-day marker.
 */
package mobi.calrono.app.leavemanagement.model

data class DATE(var half: String, var date: String)
