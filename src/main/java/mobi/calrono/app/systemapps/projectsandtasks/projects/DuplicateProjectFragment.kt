/*
 * Shows a bottom sheet that asks for a name for a copy of a project, with options to copy its
 * users and to notify them, and passes the choice to the host activity. newInstance packs the
 * source name and user list into arguments. onCreate reads them back and adds the "Copy of "
 * prefix. onCreateView prefills the name field, wires the checkboxes and buttons, and shows up to
 * three user avatars. submit sends the trimmed name and both checkbox states to the
 * DuplicateListener captured in onAttach; once onDetach clears it, that call is skipped.
 */
package mobi.calrono.app.systemapps.projectsandtasks.projects

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.databinding.DataBindingUtil

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import mobi.calrono.app.R
import mobi.calrono.app.databinding.ProjectShareBaseBinding
import mobi.calrono.app.feeds.FeedViewUtils
import mobi.calrono.app.systemapps.projectsandtasks.models.UsersDetail

/**
 * A simple [Fragment] subclass.
 */
class DuplicateProjectFragment : BottomSheetDialogFragment() {
    /**
     * Holds the name to prefill, already prefixed by onCreate; for an argument "Roadmap" it holds
     * "Copy of Roadmap".
     */
    private var projectName: String? = null
    /**
     * Users of the source project, taken from the arguments; only the first three get an avatar
     * slot and the rest are counted in the "more users" text.
     */
    private var userDetails: java.util.ArrayList<UsersDetail>? = null
    /**
     * The host activity, set in onAttach and set back to null in onDetach.
     */
    private var listener: DuplicateListener? = null

    /**
     * These views are assigned in onCreateView, so submit must only run after the view exists.
     */
    private lateinit var nameEditText: EditText
    private lateinit var copyUserCheckbox: CheckBox
    private lateinit var submitButton: TextView

    lateinit var binding: ProjectShareBaseBinding

    /**
     * Trimming happens before the empty check, so a name of only spaces such as "   " is rejected
     * like an empty one.
     */
    private fun submit() {
        var newProjectName = nameEditText.text.toString()
        newProjectName = newProjectName.trim()
        val copyUsers = copyUserCheckbox.isChecked
        // This box is read even while it is hidden because copyUsers is unchecked, so its last
        // checked state is still passed on.
        val notifyUsers: Boolean =
            requireView().findViewById<CheckBox>(R.id.notifyUsers).isChecked
        // On an empty name a toast is shown and we return early. The listener is not called and
        // dismiss() is not reached.
        if (newProjectName.isEmpty()) {
            Toast.makeText(context, "Name can not be empty", Toast.LENGTH_SHORT).show()
            return
        }
        // When the listener has been cleared this call is skipped, but the sheet is still
        // dismissed.
        listener?.onDuplicateRequested(newProjectName, copyUsers, notifyUsers)
        dismiss()
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement DuplicateListener; any other context makes attaching throw, so a
        // result can never be lost to a host that cannot take it.
        if (context is DuplicateListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null) {
            projectName = args.getString(ARG_PARAM1)
            // The prefix is added here rather than in newInstance, so the arguments keep the plain
            // source name.
            projectName = "Copy of $projectName"
            userDetails = args.getParcelableArrayList(ARG_PARAM2)
        }
        // setStyle takes effect only before the dialog is created, which is why it runs in
        // onCreate and not in onCreateView.
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_duplicate, container, false)
        // Resizing for the soft keyboard keeps the focused name field and the buttons above the
        // keyboard.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        val v = binding.root
        nameEditText = v.findViewById(R.id.projectName)
        nameEditText.setText(projectName)
        // Selecting the whole prefilled text before focusing it means the first keystroke replaces
        // the entire "Copy of …" name.
        nameEditText.selectAll()
        nameEditText.requestFocus()

        copyUserCheckbox = v.findViewById(R.id.copyUsers)
        // The notify option is shown only while users are being copied; its visibility before the
        // first toggle comes from the layout.
        copyUserCheckbox.setOnCheckedChangeListener { _, isChecked ->
            binding.notifyUsers.visibility = if (isChecked) View.VISIBLE else View.GONE
        }
        submitButton = v.findViewById(R.id.submitButton)

        // binding has to be assigned before this call, because bindUserAvatars reads the avatar
        // slots from it.
        bindUserAvatars(userDetails)

        submitButton.setOnClickListener { _: View? -> submit() }
        binding.cancelButton.setOnClickListener { _ -> dismiss() }

        return v
    }

    /**
     * Picasso reports a failed photo load through onError. This puts back the circle placeholder
     * and the initials, which bindAvatar cleared before it started the load.
     */
    private class ProfilePicCallback internal constructor(
        private val profilePic: ImageView,
        private val defaultProfileText: TextView,
        private val assignee: UsersDetail
    ) : Callback {
        override fun onSuccess() {}
        override fun onError(e: Exception) {
            profilePic.setImageResource(R.drawable.circle_vector)
            defaultProfileText.text = FeedViewUtils.getInitials(
                assignee.name
            )
        }


    }

    /**
     * Fills up to three avatar slots from the list, treating null as empty. With 5 users, slots
     * one to three are bound and moreText reads "+2 more users" (5 - 3). With exactly 3 users,
     * moreText is hidden.
     */
    private fun bindUserAvatars(list: java.util.ArrayList<UsersDetail>?) {
        val count = list?.size ?: 0
        if (count == 0) {
            binding.one.parent.visibility = View.GONE
            binding.two.parent.visibility = View.GONE
            binding.three.parent.visibility = View.GONE
            binding.moreText.visibility = View.GONE
        } else if (count == 1) {
            bindAvatar(
                list!![0],
                binding.one.profilePic,
                binding.one.defText
            )
            binding.one.parent.visibility = View.VISIBLE
            binding.two.parent.visibility = View.GONE
            binding.three.parent.visibility = View.GONE
            binding.moreText.visibility = View.GONE
        } else if (count == 2) {
            bindAvatar(
                list!![0],
                binding.one.profilePic,
                binding.one.defText
            )
            bindAvatar(
                list[1],
                binding.two.profilePic,
                binding.two.defText
            )
            binding.one.parent.visibility = View.VISIBLE
            binding.two.parent.visibility = View.VISIBLE
            binding.three.parent.visibility = View.GONE
            binding.moreText.visibility = View.GONE
        } else {
            bindAvatar(
                list!![0],
                binding.one.profilePic,
                binding.one.defText
            )
            bindAvatar(
                list[1],
                binding.two.profilePic,
                binding.two.defText
            )
            bindAvatar(list[2], binding.three.profilePic, binding.three.defText)

            binding.one.parent.visibility = View.VISIBLE
            binding.two.parent.visibility = View.VISIBLE
            binding.three.parent.visibility = View.VISIBLE

            if (list.size > 3) {
                binding.moreText.text = "+${list.size - 3} more users"
            } else {
                binding.moreText.visibility = View.GONE
            }
        }
    }

    /**
     * Sets the placeholder and initials first, so the slot shows something even without a photo.
     * When a non-empty photoUrl exists, it clears the initials and loads the photo, and
     * ProfilePicCallback restores them if the load fails. Any exception is printed and swallowed,
     * so one bad entry does not stop the other slots from binding.
     */
    fun bindAvatar(assignee: UsersDetail, profilePic: ImageView, defaultProfileText: TextView) {
        try {
            defaultProfileText.text = assignee.name
            profilePic.setImageResource(R.drawable.circle_vector)
            defaultProfileText.text = FeedViewUtils.getInitials(assignee.name)
            val url = assignee.photoUrl
            if (url != null && url != "") {
                profilePic.setColorFilter(Color.TRANSPARENT)
                defaultProfileText.text = ""
                // resize(0, 100) scales to a height of 100 pixels with a width of 0, which keeps
                // the aspect ratio. onlyScaleDown leaves smaller images at their own size.
                Picasso.get().load(url)
                    .resize(0, 100)
                    .onlyScaleDown()
                    .into(profilePic,
                        ProfilePicCallback(
                            profilePic,
                            defaultProfileText,
                            assignee
                        )
                    )
            } else {
                profilePic.setImageResource(R.drawable.circle_vector)
                defaultProfileText.text = FeedViewUtils.getInitials(assignee.name)
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    interface DuplicateListener {
        /**
         * The name received here is always trimmed and never empty, because submit returns early
         * before calling this otherwise.
         */
        fun onDuplicateRequested(projectName: String, copyUsers: Boolean, notifyUsers: Boolean)
    }

    companion object {
        private const val ARG_PARAM1 = "param1"
        private const val ARG_PARAM2 = "param2"

        @JvmStatic
        fun newInstance(projectName: String, userDetails: java.util.ArrayList<UsersDetail>):
                DuplicateProjectFragment {
            val fragment = DuplicateProjectFragment()
            val args = Bundle()
            args.putString(ARG_PARAM1, projectName)
            args.putParcelableArrayList(ARG_PARAM2, userDetails)
            fragment.arguments = args
            return fragment
        }
    }
}
