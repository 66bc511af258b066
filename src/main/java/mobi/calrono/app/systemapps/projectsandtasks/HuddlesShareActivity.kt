/*
 * Builds one task from images shared into the app with ACTION_SEND or ACTION_SEND_MULTIPLE,
 * letting the user set a name, a due date, assignees and an optional project. onCreate checks
 * login, asks for storage permission, sets the due date to today at 23:59:59, makes the current
 * user the only assignee, wires the click handlers and only then loads the shared image URIs into
 * the photo adapter. The methods share four pieces of state: the calendar (a cleared DATE field
 * means no due date), the selectedUsers and assigneeIds lists (kept in step by position), and the
 * chosen project. A project picked in SelectProjectsFragment comes back through onProjectSelected,
 * and a user selection comes back through onActivityResult. submitTask checks the name and builds
 * a Tasks object; saveTask then writes the task and an activity record to Firestore, queues one
 * upload job per photo and closes the screen.
 */
package mobi.calrono.app.systemapps.projectsandtasks

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Calendar
import java.util.concurrent.TimeUnit
import mobi.calrono.app.BaseActivity
import mobi.calrono.app.R
import mobi.calrono.app.databinding.CreateTaskBinding
import mobi.calrono.app.helpers.CacheStore
import mobi.calrono.app.helpers.CalronoHelper
import mobi.calrono.app.systemapps.projectsandtasks.models.Creator
import mobi.calrono.app.systemapps.projectsandtasks.models.LastUpdatedBy
import mobi.calrono.app.systemapps.projectsandtasks.models.Projects
import mobi.calrono.app.systemapps.projectsandtasks.models.TaskStatus
import mobi.calrono.app.systemapps.projectsandtasks.models.Tasks
import mobi.calrono.app.systemapps.projectsandtasks.models.UsersDetail
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.Project
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.Task
import mobi.calrono.app.util.ImageLoader
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The [HuddlesShareActivity] class creates a task from images shared to the app.
 */
class HuddlesShareActivity : BaseActivity(), SelectProjectsFragment.OnProjectSelectedListener {

    /**
     * Holds the due date. After clear() the DATE field reads as unset, which submitTask takes as
     * "no end date" and showDatePicker takes as "open on today".
     */
    private val calendar: Calendar = Calendar.getInstance()
    /**
     * Ids of the entries in selectedUsers, in the same order. Every method that refills one list
     * clears and refills the other in the same pass.
     */
    private val assigneeIds: MutableList<String> = mutableListOf()
    /**
     * Null means no project. When set, it supplies the task's project fields and member lists, the
     * date picker's bounds and the member list passed to user selection.
     */
    private var project: Projects? = null
    private val selectedUsers: MutableList<UsersDetail> = mutableListOf()
    /**
     * Both lateinit fields are set in setupAttachmentRecycler, which onCreate calls before the
     * shared images are added, so addPhotos can use photoAdapter.
     */
    private lateinit var layoutManager: RecyclerView.LayoutManager
    private lateinit var photoAdapter: PhotosAdapter
    lateinit var binding: CreateTaskBinding

    /**
     * Appends the cached current user to selectedUsers and assigneeIds without clearing them
     * first, so callers clear the lists beforehand or call it while they are still empty. The full
     * name always joins first and last name with a space.
     */
    private fun loadCurrentUser() {
        val cacheKey = "userDetails_${getAccountId()}"
        val userData = CacheStore.getJsonObject(this, cacheKey)
        val fullName = userData.optString("firstName") + " " + userData.optString("lastName")

        // Designations are stored as a JSON string. If it does not parse, the exception is printed
        // and the empty array stays, so the user gets an empty designation list.
        var designations = userData.optString("designations")
        var jsonArrayDesignation= JSONArray()
        try {
            jsonArrayDesignation = JSONArray(designations)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val arrayList = mutableListOf<String>()

        // An empty array yields an empty list. Names are collected when the array holds one or
        // more entries.
        if (jsonArrayDesignation.length() > 0) {
            for (i in 0 until jsonArrayDesignation.length()) {
                val obj: JSONObject = jsonArrayDesignation.optJSONObject(i)
                // Only each entry's "name" is kept; optString gives "" when it is missing. For
                // example, [{"name":"Design"}] becomes ["Design"].
                val groupName = obj.optString("name")
                arrayList.add(groupName)
            }
        }
        userData?.let {
            selectedUsers.add(
                UsersDetail(
                    userData.optString("userid"),
                    fullName,
                    userData.optString("mobileno"),
                    userData.optString("profilePicThumbnailUrl"),
                    userData.optString("pic_color", "#bdbdbd"), null, arrayList
                )
            )
            // Added right after the matching user, which keeps the two lists aligned by index.
            assigneeIds.add(userData.optString("userid"))
        } ?: run {
            binding.userNameTxtView.text = "Add.."
        }
    }

    /**
     * Clearing the calendar unsets DATE, so a task submitted after this has no endDate. The
     * clear-date control is hidden because there is nothing left to clear.
     */
    private fun resetDateView() {
        calendar.clear()
        binding.dateTxtView.text = "Select"
        binding.dateTxtView.alpha = 0.4f
        binding.noDate.visibility = View.GONE
    }

    /**
     * A name that is empty after trimming shows a toast and saves nothing. Otherwise the task is
     * filled from the screen state and the cache, then passed to saveTask.
     */
    private fun submitTask() {
        val taskName = binding.taskName.text.toString().trim()
        if (taskName == "") {
            Toast.makeText(this, "Task must have a name", Toast.LENGTH_SHORT).show()
            return
        }

        binding.apply {
            val newTask = Tasks()

            // Set the task name
            newTask.name = taskName

            // Set the task end date if it's set
            if (calendar.isSet(Calendar.DATE)) {
                newTask.endDate = Timestamp(calendar.time)
            }

            // Fetch the current user details from CacheStore using the stored account ID
            val accountId = CacheStore.getString(this@HuddlesShareActivity, "currentAccountId")
            val userData = CacheStore.getJsonObject(this@HuddlesShareActivity, "userDetails_${accountId}")
            val firstName = userData.optString("firstName")
            val lastName = userData.optString("lastName")
            // Skips the space when there is no last name: "Ann" and "" give "Ann", while "Ann" and
            // "Lee" give "Ann Lee".
            val fullName = "$firstName${if (lastName != "") " $lastName" else ""}"
            val creatorUserId = getUserId()
            val profileUrl = userData.optString("profilePicThumbnailUrl")
            // Set creator and last updated by details
            newTask.creator = Creator(creatorUserId, fullName, profileUrl)
            newTask.lastUpdatedBy = LastUpdatedBy(creatorUserId, fullName, profileUrl)
            // Set the task status map
            val taskStatusMap = TaskStatus()
            // Every new task starts with this fixed default status; none of these values comes
            // from user input.
            taskStatusMap.id = "201"
            taskStatusMap.value = "created"
            taskStatusMap.primaryStatus = "created"
            taskStatusMap.type = "default"
            newTask.statusMap = taskStatusMap
            newTask.deleted = false
            newTask.closed = false
            newTask.assignees = assigneeIds
            // Built from selectedUsers in order, so each detail entry sits at the same position as
            // its id in assigneeIds.
            val assigneesDetails = selectedUsers.map { user ->
                Tasks.AssigneesDetail(
                    user.id,
                    user.name,
                    user.phoneNumber,
                    user.photoUrl,
                    user.picColor,
                    user.designations
                )
            }
            newTask.assigneesDetails = assigneesDetails
            // With no project selected, the project and member fields keep whatever Tasks sets by
            // default.
            project?.let {
                newTask.projectMembersDetails = it.usersDetails
                newTask.projectMembers = it.users
                newTask.project = Tasks.Project(
                    it.documentId,
                    it.name,
                    it.status
                )
            }
            // Save the task to the database
            saveTask(newTask)
        }
    }

    /**
     * Upload folder for one task's files, for example account "acc1" and task "t9" give
     * "acc1/t9/".
     */
    private fun buildStoragePath(taskId: String): String {
        return "${getAccountId()}/${taskId}/"
    }

    private fun setDate(year: Int, month: Int, date: Int) {
        // set time as last moment of day, so that task will be overdue only at the end of EOD
        calendar.set(year, month, date, 23, 59, 59)
        // The month passed in is zero-based, as DatePickerDialog delivers it, and Calendar.set
        // expects the same.
        binding.dateTxtView.text = CalronoHelper.formatCalendar(calendar, "dd MMM yy")
        binding.dateTxtView.alpha = 1f
        binding.noDate.visibility = View.VISIBLE
    }

    /**
     * Opens the picker on the chosen due date if one is set, or on today otherwise. When the
     * project has start or end dates, the picker is limited to that range.
     */
    private fun showDatePicker(callBack: DatePickerDialog.OnDateSetListener) {
        val cal = Calendar.getInstance()
        if (calendar.isSet(Calendar.DATE)) {
            // Only year, month and day are read back for the dialog; the time values have no
            // effect on it.
            cal.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 23, 59, 59)
        }

        val datePickerDialog = DatePickerDialog(
            this,
            callBack,
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH),
            cal.get(Calendar.DATE)
        )

        project?.startDate?.let {
            // The picker limits take epoch milliseconds, so the Firestore Timestamp is turned into
            // a Date first.
            datePickerDialog.datePicker.minDate = it.toDate().time
        }
        project?.endDate?.let {
            datePickerDialog.datePicker.maxDate = it.toDate().time
        }
        datePickerDialog.show()
    }

    // Function to add all photos to the adapter
    private fun addPhotos(photos: ArrayList<Uri>) {
        // The whole adapter is refreshed because a batch of any size may be appended at once.
        photoAdapter.photos.addAll(photos)
        photoAdapter.notifyDataSetChanged()
    }

    // Handle the incoming single image intent
    private fun handleSingleImage(intent: Intent) {
        (intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri)?.let { imageUri ->
            addPhotos(arrayListOf(imageUri))
        }
    }

    // Handle the incoming multiple image intent
    private fun handleMultipleImages(intent: Intent) {
        intent.getParcelableArrayListExtra<Parcelable>(Intent.EXTRA_STREAM)?.let { imageUris ->
            val photos = ArrayList<Uri>()
            imageUris.forEach { parcelable ->
                photos.add(parcelable as Uri)
            }
            addPhotos(photos)
        }
    }

    /**
     * Shows the first word of the first user's name plus a count of the others, for example ["Ann
     * Lee", "Bo", "Cy"] gives "Ann + 2", and loads that user's photo. An empty list leaves the
     * label and image as they are. A null name throws.
     */
    private fun updateUserNames(userList: List<UsersDetail>) {
        if (userList.isNotEmpty()) {
            var updatedName = userList[0].name!!.split(" ")[0]
            if (userList.size > 1) {
                updatedName = "$updatedName + ${userList.size - 1}"
            }
            binding.userNameTxtView.text = updatedName

            val photoUrl = userList[0].photoUrl
            ImageLoader.loadMedium(photoUrl, binding.assignedUserImage)
        }
    }

    /**
     * Request code 101 is the one onActivityResult checks. Project members are passed only when
     * usersDetails is null or an ArrayList; any other list type leaves the extra out.
     */
    private fun openUserSelection() {
        val intent = Intent(this, UserSelectionActivity::class.java)
        intent.putExtra("create", true)

        project?.let { updatedProject ->
            intent.putExtra("from_project", true)

            val usersDetailsList = updatedProject.usersDetails
            if (usersDetailsList == null || usersDetailsList is ArrayList<*>) {
                @Suppress("UNCHECKED_CAST")
                intent.putParcelableArrayListExtra("projectMembers", usersDetailsList as ArrayList<UsersDetail>?)
            }
        }

        intent.putExtra("isTask", true)
        // mutableListOf is backed by ArrayList on the JVM, so this cast holds.
        intent.putExtra("selectedUsersList", selectedUsers as ArrayList)
        startActivityForResult(intent, 101)
    }

    /**
     * Null shows a dimmed placeholder; any name is shown at full opacity.
     */
    private fun setProjectName(name: String?) {
        if (name == null) {
            binding.projectName.text = "Select Project"
            binding.projectName.alpha = 0.4f
        } else {
            binding.projectName.text = name
            binding.projectName.alpha = 1f
        }
    }

    /**
     * Runs whenever the project changes. It drops any earlier assignee choice and goes back to the
     * current user alone. With a project the due date is cleared; without one it goes back to
     * today at 23:59:59.
     */
    private fun refreshSelection() {
        selectedUsers.clear()
        assigneeIds.clear()
        loadCurrentUser()
        updateUserNames(selectedUsers)

        project?.let {
            calendar.clear()
            binding.dateTxtView.text = "Select"
            binding.dateTxtView.alpha = 0.4f
            binding.noDate.visibility = View.GONE
        } ?: run {
            binding.dateTxtView.text = CalronoHelper.formatNow("dd MMM yy")
            binding.dateTxtView.alpha = 1f
            // the calendar may have been cleared, so take today's date from a fresh instance
            val today = Calendar.getInstance()
            calendar.set(
                today.get(Calendar.YEAR),
                today.get(Calendar.MONTH),
                today.get(Calendar.DATE),
                23, 59, 59
            )
            binding.noDate.visibility = View.VISIBLE
        }
    }

    /**
     * The toast appears before any write, and neither set() call is awaited. document() creates
     * the id locally, so taskDocumentRef.id can be used right away for the activity payload and
     * for the upload jobs.
     */
    private fun saveTask(task: Tasks) {
        Toast.makeText(this, "Task created", Toast.LENGTH_SHORT).show()
        val db = FirebaseFirestore.getInstance()
        val taskDocumentRef = db.collection("${TaskDisplayUtils.buildActivityPath(getAccountId())}tasks/").document()
        taskDocumentRef.set(task)

        val payload = TaskDisplayUtils.buildActivityPayload(
            this,
            "task",
            "created",
            null,
            "task",
            project?.let {
                Project(
                    it.documentId,
                    it.name
                )
            },
            Task(
                taskDocumentRef.id,
                task.name
            ),
            getUserId()
        )

        val activityDocRef = db.collection("${TaskDisplayUtils.buildActivityPath(getAccountId())}activities/").document()
        activityDocRef.set(payload)
        // Schedule photo uploads
        for (imageUri in photoAdapter.photos) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(false)
                .setRequiresStorageNotLow(false)
                .build()
            val filePath: String? = ImageFileSaver.saveToCacheFile(this@HuddlesShareActivity, imageUri)

            val inputData = Data.Builder()
            inputData.putString("image_uri", filePath)
            inputData.putString("taskId", taskDocumentRef.id)
            inputData.putString("userIdWorker", getUserId())
            inputData.putString("taskName", task.name)
            inputData.putString("keyStoragePath", buildStoragePath(taskDocumentRef.id))
            inputData.putString("accountId", getAccountId())
            val workRequestOneTime = OneTimeWorkRequest.Builder(TaskUploadWorker::class.java)
                .setInputData(inputData.build())
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10000L, TimeUnit.MILLISECONDS)
                .addTag(taskDocumentRef.id)
                .build()

            if (filePath != null) {
                // Using the task id as the unique work name with APPEND chains all of one task's
                // uploads, so each job starts after the previous one ends.
                WorkManager.getInstance(this).enqueueUniqueWork(taskDocumentRef.id,
                    ExistingWorkPolicy.APPEND,
                    workRequestOneTime
                )
            }
        }
        // Finishes right after queuing the work, without waiting for the Firestore writes or the
        // uploads.
        finish()

    }

    private fun setupAttachmentRecycler() {
        layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        // The callback does nothing, so removing every photo does not change the screen.
        photoAdapter = PhotosAdapter(object : PhotosAdapter.AllPhotosRemovedListener {
            override fun onAllPhotosRemoved() {
                //Do nothing
            }
        })
        val margin = resources.getDimension(R.dimen.default_margin).toInt()
        val spacingBetweenViews =
            resources.getDimension(R.dimen.default_spacing_bw_views).toInt()
        val itemDecoration = SpacingItemDecoration(margin, spacingBetweenViews)

        with(binding.photoRecyclerView) {
            setHasFixedSize(true)
            addItemDecoration(itemDecoration)
            // Qualified with the activity because inside with() the bare name refers to the
            // RecyclerView's own layoutManager property.
            layoutManager = this@HuddlesShareActivity.layoutManager
            adapter = photoAdapter
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_huddles_share)
        setSupportActionBar(binding.toolbar)
        binding.toolbar.setNavigationOnClickListener { onBackPressed() }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // A logged-out user gets a toast and the screen closes before any view setup or intent
        // handling.
        if (!CalronoHelper.isLoggedIn(this)) {
            Toast.makeText(
                applicationContext,
                getString(R.string.logged_out_while_share_msg),
                Toast.LENGTH_LONG
            )
                .show()
            finish()
            return
        }
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Asks for permission only when it is not granted and no rationale is due. The
            // activity carries on without waiting for the answer; the request code is 123.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            ) {
                ActivityCompat.requestPermissions(
                    this, arrayOf<String?>(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ),
                    123
                )
            }
        }

        binding.dateTxtView.text = CalronoHelper.formatNow("dd MMM yy")
        // The calendar still holds the current moment, so this keeps today's date and moves the
        // time to 23:59:59.
        calendar.set(
            calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DATE), 23, 59, 59
        )

        // selectedUsers is empty at this point, so the current user becomes the only assignee.
        loadCurrentUser()
        updateUserNames(selectedUsers)

        // Set click listeners
        binding.dateSection.setOnClickListener {
            showDatePicker { view, year, month, dayOfMonth ->
                setDate(year, month, dayOfMonth)
            }
        }
        binding.createButton.setOnClickListener {
            submitTask()
        }
        binding.userSection.setOnClickListener {
            openUserSelection()
        }

        binding.projectSection.setOnClickListener {
            SelectProjectsFragment.newInstance(
                getUserId(), getAccountId(), project?.documentId
            ).show(supportFragmentManager, "select_project")
        }

        // The screen starts with no project, so the clear-project control is hidden.
        binding.noProject.visibility = View.GONE
        setProjectName(null)
        binding.noProject.setOnClickListener {
            project = null
            binding.noProject.visibility = View.GONE
            binding.projectDropdown.visibility = View.VISIBLE
            setProjectName(null)
            refreshSelection()
        }

        binding.noDate.setOnClickListener {
            resetDateView()
        }
        // Setup Attachment RecyclerView
        setupAttachmentRecycler()

        // Get the intent that was used to start this activity
        val intent = intent
        val action = intent?.action

        // Only image MIME types are taken; any other action or type leaves the photo list empty.
        if (Intent.ACTION_SEND == action) {
            // Check if the intent is for sharing an image
            val type = intent.type
            if (type != null && type.startsWith("image/")) {
                handleSingleImage(intent)
            }
        } else if (Intent.ACTION_SEND_MULTIPLE == action) {
            // Handle multiple images
            val type = intent.type
            if (type != null && type.startsWith("image/")) {
                handleMultipleImages(intent)
            }
        }
    }

    override fun getScreenName(): String {
        return ""
    }

    /**
     * Called by SelectProjectsFragment. It swaps the dropdown for the clear-project control and
     * resets assignees and the due date for the new project.
     */
    override fun onProjectSelected(project: Projects) {
        this.project = project
        setProjectName(project.name)
        binding.noProject.visibility = View.VISIBLE
        binding.projectDropdown.visibility = View.GONE
        refreshSelection()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Handles only a successful result for request 101. A null or empty list keeps the current
        // selection; otherwise both lists are replaced in the order received, and a null id
        // throws.
        if (resultCode == Activity.RESULT_OK && requestCode == 101) {
            val receivedSelectedUsers = data?.getParcelableArrayListExtra<UsersDetail>("selectedUsersList")
            Log.i("HERE1234", " ${receivedSelectedUsers?.size}")

            if(!receivedSelectedUsers.isNullOrEmpty()) {
                selectedUsers.clear()
                assigneeIds.clear()
                for (user in receivedSelectedUsers) {
                    assigneeIds.add(user.id!!)
                    selectedUsers.add(user)
                }
                updateUserNames(selectedUsers)
            }
        }
    }
}
