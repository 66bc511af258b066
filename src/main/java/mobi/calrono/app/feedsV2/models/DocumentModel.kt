/*
 * Holds one document's file metadata, with a hash built from every field except status, while the
 * generated equals still compares status.
 */
package mobi.calrono.app.feedsV2.models

data class DocumentModel(var actualFilename: String?,
                         var filename: String?,
                         var filepath: String?,
                         var filesize: String?,
                         var status: String? = "",
                         var extension: String = ""
) {
    // status is not part of the hash
    override fun hashCode(): Int {
        // Null fields add 0, and each step multiplies the running total by 31 before adding the
        // next field's hash.
        var result = actualFilename?.hashCode() ?: 0
        result = result * 31 + (filename?.hashCode() ?: 0)
        result = result * 31 + (filepath?.hashCode() ?: 0)
        result = result * 31 + (filesize?.hashCode() ?: 0)
        return result * 31 + extension.hashCode()
    }
}
