/*
 * Response wrapper pairing an id and name with a list of report files.
 */
package mobi.calrono.appsv2.generatedReports.models

data class GenereratedReportFilesResponse(
    val _id: String,
) {
    lateinit var name: String
    lateinit var result: ArrayList<GeneratedReportFilesData>
}
