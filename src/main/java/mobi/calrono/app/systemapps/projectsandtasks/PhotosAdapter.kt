/*
 * Shows a list of photo Uris as cropped thumbnails, each with a delete button that removes that
 * photo from the adapter's own list. When a removal leaves the list empty, the adapter calls
 * AllPhotosRemovedListener so the owner can react.
 */
package mobi.calrono.app.systemapps.projectsandtasks

import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import mobi.calrono.app.R

class PhotosAdapter(private val listener: AllPhotosRemovedListener) :
    RecyclerView.Adapter<PhotosAdapter.PhotoViewHolder>() {

    // This list will hold the Uri of the photos
    val photos: MutableList<Uri> = ArrayList()

    override fun getItemCount(): Int = photos.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.photo_holder_list, parent, false)
        return PhotoViewHolder(view)
    }

    override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
        val uri = photos[position]

        // Function to load image into ImageView
        holder.loadImage(uri)

        holder.deleteButton.setOnClickListener {
            Log.i("GHSJ", "SI ${photos.size} ${holder.adapterPosition}")
            // The position is read at click time rather than at bind time, because earlier
            // removals shift rows without rebinding them: with three photos, deleting row 0 moves
            // the third photo to adapter position 1.
            val removedPosition = holder.adapterPosition
            // NO_POSITION means the row is already leaving the list, so a repeated tap is ignored.
            if (removedPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            photos.removeAt(removedPosition)
            notifyItemRemoved(removedPosition)
            // This is checked only after a removal, so an adapter that starts out empty never
            // fires the listener.
            if (photos.isEmpty()) {
                listener.onAllPhotosRemoved()
            }

        }

    }

    // ViewHolder class
    class PhotoViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        private val imageView: ImageView = itemView.findViewById(R.id.image)
        val deleteButton: ImageView = itemView.findViewById(R.id.delete_picture)

        fun loadImage(url: Uri) {
            Picasso.get().load(url).fit().centerCrop().into(imageView)
        }
    }

    interface AllPhotosRemovedListener {
        fun onAllPhotosRemoved()
    }
}
