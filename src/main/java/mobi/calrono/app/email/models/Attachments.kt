/*
 * Holds one attachment's metadata and flattens it into an Android Parcel; the Parcel constructor
 * must read fields in exactly the order writeToParcel writes them, and CREATOR rebuilds instances
 * through it.
 */
package mobi.calrono.app.email.models

import android.os.Parcel
import android.os.Parcelable

data class Attachments(
  var file_url: String?,
  var mime_type: String?,
  var filename: String?,
  var file_extension: String?,
  var file_size: Long?,
  var is_forwarded: Boolean = false
) : Parcelable {
  constructor(parcel: Parcel) : this(
      parcel.readString(),
      parcel.readString(),
      parcel.readString(),
      parcel.readString(),
      parcel.readInt().let { if (it == 0) null else parcel.readLong() },
      parcel.readInt() != 0
  )

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(file_url)
    parcel.writeString(mime_type)
    parcel.writeString(filename)
    parcel.writeString(file_extension)
    // A 1 or 0 flag precedes the size so that a null size writes no long; the reader checks this
    // flag before it reads one.
    parcel.writeInt(if (file_size != null) 1 else 0)
    file_size?.let { parcel.writeLong(it) }
    parcel.writeInt(if (is_forwarded) 1 else 0)
  }

  override fun describeContents(): Int {
    return 0
  }

  companion object {
    @JvmField val CREATOR = object : Parcelable.Creator<Attachments> {
      override fun createFromParcel(parcel: Parcel) = Attachments(parcel)
      override fun newArray(size: Int): Array<Attachments?> = arrayOfNulls(size)
    }
  }
}
