/*
 * Holds one download's id, URL and status text, where equality and hashing use only the download
 * id, so two states with the same id match whatever their URL or status.
 */
package mobi.calrono.appsv2.files

class FileDownloadState(val downloadId: Long) {
    /**
     * Both lateinit fields must be set before they are read, as putStatus does.
     */
    lateinit var url: String
    lateinit var status: String
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FileDownloadState) return false

        if (downloadId != other.downloadId) return false

        return true
    }

    override fun hashCode(): Int {
        // Folds the 64-bit id into an Int, so id 5 gives 5.
        return (downloadId xor (downloadId ushr 32)).toInt()
    }

    override fun toString(): String {
        return "FileDownloadSate(id=$downloadId)"
    }
}
