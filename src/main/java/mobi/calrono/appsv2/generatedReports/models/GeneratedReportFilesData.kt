/*
 * Model for one downloadable report file; state and extension start as empty strings.
 */
package mobi.calrono.appsv2.generatedReports.models

data class GeneratedReportFilesData(
    val _id: String,
) {
    lateinit var name: String
    lateinit var export_link: String
    var state: String = ""
    var extension: String = ""
}
