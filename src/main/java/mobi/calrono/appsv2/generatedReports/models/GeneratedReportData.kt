/*
 * Model for one generated report: an id fixed at construction and a name assigned later.
 */
package mobi.calrono.appsv2.generatedReports.models

data class GeneratedReportData(
    val _id: String,
) {
    lateinit var name: String
}
