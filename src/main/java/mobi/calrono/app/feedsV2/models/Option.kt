/*
 * Holds a choice's text, its vote count and a voted flag, with equals and hashCode comparing all
 * three.
 */
package mobi.calrono.app.feedsV2.models

data class Option(
    var text: String?,
    var votes: Int = 0,
    var voted: Boolean = false
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Option

        if (text != other.text) return false
        if (votes != other.votes) return false
        return voted == other.voted
    }

    override fun hashCode(): Int {
        var result = text?.hashCode() ?: 0
        // The count is added as a raw Int; for example, null text and 2 votes give 31*0+2 = 2
        // before the flag is mixed in.
        result = 31 * result + votes
        result = 31 * result + voted.hashCode()
        return result
    }
}
