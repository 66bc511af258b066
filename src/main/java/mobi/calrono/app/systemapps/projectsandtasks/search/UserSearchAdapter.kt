/*
 * Shows people search results in a RecyclerView from the adapter's own list, which updateUsers
 * replaces wholesale before redrawing every row. Each row shows the name, the designations and
 * either the photo or a default avatar, and a tap opens ProjectsLandingActivity with the user's
 * uid and view type 2.
 */
package mobi.calrono.app.systemapps.projectsandtasks.search

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.ColorFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.R
import mobi.calrono.app.databinding.PeopleSearchListItemBinding
import mobi.calrono.app.systemapps.projectsandtasks.TaskDisplayUtils
import mobi.calrono.app.systemapps.projectsandtasks.models.UserNew
import mobi.calrono.app.systemapps.projectsandtasks.projects.ProjectsLandingActivity
import mobi.calrono.app.util.CircularImageView
import mobi.calrono.app.util.ImageLoader
import mobi.calrono.app.views.CalronoTextView
import mobi.calrono.appsv2.theme.tabs.CalronoFonts

class UserSearchAdapter : RecyclerView.Adapter<UserSearchAdapter.UserViewHolder>() {
    private val userList = ArrayList<UserNew>()
    /**
     * Exposes the backing list itself, not a copy; changes made through it are not followed by any
     * notify call in this class.
     */
    val users: MutableList<UserNew>
        get() = userList

    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
        holder.bind(userList[position])
    }

    override fun getItemCount(): Int {
        return userList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        val itemBinding = PeopleSearchListItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return UserViewHolder(itemBinding)
    }

    /**
     * Copies the given items into the adapter's list, so later changes to the caller's list do not
     * affect it; notifyDataSetChanged then rebinds every visible row.
     */
    fun updateUsers(listNew: List<UserNew>) {
        userList.clear()
        userList.addAll(listNew)
        notifyDataSetChanged()
    }

    inner class UserViewHolder(private val binding: PeopleSearchListItemBinding) : RecyclerView.ViewHolder(binding.root) {
        private val context: Context
        private val fonts: CalronoFonts
        /**
         * Captured from the freshly inflated row before any bind changes it, so rows recycled from
         * a user with a photo can get the default avatar text and tint back.
         */
        private val defaultText: CharSequence = binding.profileSection.findViewById<CalronoTextView>(R.id.defText).text
        private val defaultFilter: ColorFilter? = binding.profileSection.findViewById<CircularImageView>(R.id.profileImage).colorFilter

        init {
            context = binding.root.context
            fonts = CalronoFonts.getSingletonInstance(context)
            applyStyles()
        }

        private fun applyStyles() {
            binding.tvName.setTypeface(fonts.mediumFont)
            binding.tvName.setTextColor(Color.BLACK)
            binding.tvSecondName.setTextColor(Color.DKGRAY)
            binding.tvSecondName.setTypeface(fonts.mediumFont)
        }

        /**
         * Designations: exactly one is rendered as HTML; several are joined as plain text, so
         * ["Lead", "Dev"] becomes "Lead | Dev"; null or an empty list gives empty text.
         */
        fun bind(user: UserNew) {
            binding.tvName.setText(TaskDisplayUtils.fromHtmlCompat(user.name))
            if (user.designations != null && user.designations!!.size == 1) {
                binding.tvSecondName.text = TaskDisplayUtils.fromHtmlCompat(user.designations!![0])
            } else {
                val sb = StringBuilder()
                if (user.designations != null) {
                    for ((index, designation) in user.designations!!.withIndex()) {
                        sb.append(designation)
                        if (index != user.designations!!.size - 1) {
                            sb.append(" | ")
                        }
                    }
                }
                binding.tvSecondName.text = sb
            }
            // Both branches set the image or tint and the default text, so a recycled row never
            // keeps the previous user's avatar.
            if (user.photoUrl != null) {
                binding.profileSection.findViewById<CircularImageView>(R.id.profileImage).setColorFilter(Color.TRANSPARENT)
                binding.profileSection.findViewById<CalronoTextView>(R.id.defText).text = ""
                ImageLoader.loadThumbnail(user.photoUrl,
                    binding.profileSection.findViewById<CircularImageView>(R.id.profileImage))
            } else {
                binding.profileSection.findViewById<CircularImageView>(R.id.profileImage).setImageResource(R.drawable.circle_vector)
                binding.profileSection.findViewById<CircularImageView>(R.id.profileImage).colorFilter = defaultFilter
                binding.profileSection.findViewById<CalronoTextView>(R.id.defText).text = defaultText
            }
            // The listener is replaced on every bind, so a recycled row opens the user currently
            // bound to it.
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    val intent = Intent(itemView.context, ProjectsLandingActivity::class.java)
                    intent.putExtra("userId", user.uid)
                    intent.putExtra("viewType", 2)
                    itemView.context.startActivity(intent)
                }
            })
        }
    }
}
