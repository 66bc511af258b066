/*
 * Response wrapper holding an id, a name and a list of generated reports.
 */
package mobi.calrono.appsv2.generatedReports.models

data class GenereratedReportResponse(
    val _id: String,
) {
    lateinit var name: String

    lateinit var result: ArrayList<GeneratedReportData>
}
