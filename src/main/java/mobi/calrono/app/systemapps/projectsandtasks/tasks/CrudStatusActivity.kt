/*
 * Lets the user add a custom task status to a project's status list in Firestore. onCreate reads
 * the project id and name from the launching intent, wires up the toolbar and input field, and
 * installs the done-menu handler. That handler validates the text, checks the network, then runs a
 * transaction that reads the project, rejects duplicates and inserts the new status. The
 * transaction sets the `duplicate` and `newStatus` fields, and the success listener reads them to
 * decide whether to record an "added" activity and finish or to restore the form.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tasks

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Transaction

import java.io.IOException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

import mobi.calrono.app.R
import mobi.calrono.app.BaseActivity
import mobi.calrono.app.helpers.CacheStore
import mobi.calrono.app.helpers.NetworkUtils
import mobi.calrono.app.systemapps.projectsandtasks.Constants
import mobi.calrono.app.systemapps.projectsandtasks.TaskDisplayUtils
import mobi.calrono.app.systemapps.projectsandtasks.models.Projects
import mobi.calrono.app.systemapps.projectsandtasks.models.TaskStatus
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.LastUpdatedBy
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.Project
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.StatusData
import mobi.calrono.appsv2.ToolbarStyler
import mobi.calrono.appsv2.theme.LightTheme

class CrudStatusActivity : BaseActivity() {

    private lateinit var toolbar: Toolbar
    private lateinit var handler: Handler
    /**
     * Created inside the transaction function and read by the success listener to tell a rejected
     * duplicate from a real write.
     */
    private lateinit var duplicate: AtomicBoolean
    private lateinit var projectId: String
    /**
     * Assigned only on the non-duplicate branch of the transaction, so the success listener reads
     * it only when `duplicate` is false.
     */
    private lateinit var newStatus: TaskStatus
    private lateinit var projectName: String
    private lateinit var progressBarHolder: FrameLayout
    private lateinit var submitMenuItem: MenuItem
    private lateinit var textInputLayout: TextInputLayout

    /**
     * toggleSoftInput toggles the keyboard rather than forcing it to show, so the result depends
     * on whether the keyboard is already visible.
     */
    private fun showKeyboard() {
        val imm = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager?
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
        }
    }

    /**
     * Undoes showProgress: it fades the overlay out over 200 ms, re-enables the submit item and
     * field, and refocuses the field. Every path that leaves the screen open calls it: blank
     * input, duplicate, failed transaction and no network.
     */
    private fun hideProgress() {
        val animation = AlphaAnimation(1.0f, 0.0f)
        animation.duration = 200
        progressBarHolder.animation = animation
        progressBarHolder.visibility = View.GONE
        submitMenuItem.isEnabled = true
        textInputLayout.editText?.isEnabled = true
        textInputLayout.editText?.requestFocus()
        hideKeyboard()
    }

    private fun hideKeyboard() {
        val imm = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager?
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, InputMethodManager.HIDE_IMPLICIT_ONLY)
        }
    }

    /**
     * Disables the submit item and the field while the overlay is visible, so done can't start a
     * second transaction while one is in flight.
     */
    private fun showProgress() {
        val animation = AlphaAnimation(0.0f, 1.0f)
        animation.duration = 200
        progressBarHolder.animation = animation
        progressBarHolder.visibility = View.VISIBLE
        submitMenuItem.isEnabled = false
        showKeyboard()
        textInputLayout.editText?.isEnabled = false
    }

    override fun getScreenName(): String {
        return ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crud_status)

        val bundle = intent
        // Both extras are required; `!!` throws if the launcher leaves either one out.
        projectId = bundle.getStringExtra("projectId")!!
        projectName = bundle.getStringExtra("project_name")!!

        toolbar = findViewById(R.id.toolbar)
        textInputLayout = findViewById(R.id.inputTxt)
        progressBarHolder = findViewById(R.id.progressBarHolder)
        val parentLayout = findViewById<ConstraintLayout>(R.id.parentLayout)
        // Bound to the main looper so the transaction function can hand its error message to the
        // UI thread through post.
        handler = Handler(Looper.getMainLooper())

        contentHelper = ToolbarStyler(toolbar, LightTheme(this))

        // Clears any blank or duplicate error as soon as the user edits the text.
        textInputLayout.editText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                textInputLayout.error = null
            }
        })
        toolbar.setNavigationOnClickListener { onBackPressed() }
        toolbar.inflateMenu(R.menu.submit_menu)
        contentHelper.tintMenuIcons(toolbar.menu)
        contentHelper.setStyledTitle("Add new status")
        submitMenuItem = toolbar.menu.findItem(R.id.done)
        // this user object is to save the last updated by field
        val userDetails = CacheStore.getJsonObject(applicationContext,
            "userDetails_" + CacheStore.getString(applicationContext, "currentAccountId"))
        // With first name "X" and last name "Y" this gives "X Y"; with an empty last name it gives
        // just "X", with no trailing space.
        val fullName =
            userDetails.optString("firstName") + if (userDetails.optString("lastName") != "") " " + userDetails.optString(
                "lastName"
            ) else ""
        // Written to the project's lastUpdatedBy field by the transaction below.
        val user = LastUpdatedBy(userId, fullName, userDetails.optString("profilePicThumbnailUrl"))
        toolbar.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.done) {
                // Progress is shown before validation, so the blank-input branch hides it again at
                // once.
                showProgress()
                val rawStatus = textInputLayout.editText?.text?.trim().toString()
                // Input is trimmed and lowercased in the default locale, so "  Review " is stored
                // and compared as "review".
                val statusName = rawStatus.lowercase(Locale.getDefault())
                if (statusName.isEmpty()) {
                    textInputLayout.error = "Status can't be blank"
                    hideProgress()
                } else {
                    if (NetworkUtils.isNetworkAvailable(this@CrudStatusActivity)) {
                        val firestore = FirebaseFirestore.getInstance()
                        val activityPath = TaskDisplayUtils.buildActivityPath(accountId)
                        // The project document sits under the account's activity path prefix,
                        // followed by projects/<projectId>.
                        val reference = firestore.document("${activityPath}projects/$projectId")
                        firestore.runTransaction(
                            object : Transaction.Function<Any?> {
                            override fun apply(input: Transaction): Any? {
                                val projects = input.get(reference).toObject(
                                    Projects::class.java
                                )
                                // Reset at the start of each run of the function, so a retried
                                // transaction doesn't carry over an earlier result.
                                duplicate = AtomicBoolean(false)
                                // A name equal to the started string is always rejected, whatever
                                // the stored list holds.
                                if (statusName != resources.getString(R.string.started).lowercase(Locale.getDefault())) {
                                    // If the document or its taskStatuses field is missing, `!!`
                                    // throws, and the transaction fails into the failure listener
                                    // with the generic error toast.
                                    for (taskStatus in projects!!.taskStatuses!!) {
                                        val custom = taskStatus.value.lowercase(Locale.getDefault())
                                        if (custom == statusName) {
                                            // A name that matches the default opened-projects
                                            // status is skipped rather than rejected: typing
                                            // "opened" when that entry's type is "default" stays
                                            // allowed, unless another entry also matches.
                                            if (statusName == resources.getString(R.string.opened_projects)
                                                    .lowercase(Locale.getDefault()) && taskStatus.type == "default"
                                            ) continue
                                            duplicate.set(true)
                                            break
                                        }
                                    }
                                } else duplicate.set(true)
                                // A duplicate returns the Boolean from post without writing
                                // anything, so the transaction commits no change. The error text
                                // is set on the main thread.
                                return if (duplicate.get()) handler.post(object : Runnable {
                                    override fun run() {
                                        textInputLayout.error = "Status already exists..."
                                    }
                                })
                                else {
                                    // A new entry gets a random UUID id, the opened primary status
                                    // and the type "custom".
                                    newStatus = TaskStatus()
                                    newStatus.value = statusName
                                    val id = UUID.randomUUID().toString()
                                    newStatus.id = id
                                    newStatus.primaryStatus = Constants.TaskStatuses.OPENED.`val`
                                    newStatus.type = "custom"
                                    val taskStatuses = projects!!.taskStatuses!!
                                    val statuses: MutableList<TaskStatus> = ArrayList()
                                    statuses.addAll(taskStatuses)
                                    // Inserting at size - 1 keeps the existing last status at the
                                    // end: [A, B, C] becomes [A, B, new, C]. An empty list gives
                                    // index -1, which throws and fails the transaction.
                                    statuses.add(taskStatuses.size - 1, newStatus)
                                    // The whole list is written back in one update, together with
                                    // the version, a server timestamp and the updating user.
                                    input.update(
                                        reference,
                                        "taskStatuses",
                                        statuses,
                                        "version",
                                        "3.0",
                                        "lastUpdated",
                                        FieldValue.serverTimestamp(),
                                        "lastUpdatedBy",
                                        user
                                    )
                                }
                            }
                        }).addOnSuccessListener(object : OnSuccessListener<Any?> {
                            // Also runs after a duplicate, because that branch completes the
                            // transaction normally; `duplicate` decides which case this is.
                            override fun onSuccess(result: Any?) {
                                if (!duplicate.get()) {
                                    // Records an activity of kind "status", action "added", that
                                    // links to this project and holds the new status as its new
                                    // value.
                                    val statusData = StatusData()
                                    statusData.newValue = newStatus
                                    val activityMap: Map<String, Any?> =
                                        TaskDisplayUtils.buildActivityPayload(
                                            this@CrudStatusActivity,
                                            "status",
                                            "added",
                                            statusData,
                                            "project",
                                            Project(
                                                projectId,
                                                projectName
                                            ),
                                            null,
                                            userId
                                        )
                                    TaskDisplayUtils.saveActivityWithToast(
                                        null,
                                        "activities/",
                                        activityMap,
                                        this@CrudStatusActivity,
                                        accountId
                                    )
                                    // The screen closes right after the activity save is called,
                                    // without waiting on its result.
                                    finish()
                                } else hideProgress()
                            }
                        }).addOnFailureListener(object : OnFailureListener {
                            // An IOException gets the connectivity toast and any other failure
                            // gets the generic error toast; both restore the form first.
                            override fun onFailure(e: Exception) {
                                hideProgress()
                                if (e is IOException) Toast.makeText(
                                    this@CrudStatusActivity,
                                    R.string.check_internet_conn,
                                    Toast.LENGTH_SHORT
                                )
                                    .show() else Toast.makeText(
                                    this@CrudStatusActivity,
                                    R.string.some_error,
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        })
                    } else {
                        // Without a network no transaction is attempted; the form is restored and
                        // the connectivity toast is shown.
                        hideProgress()
                        Toast.makeText(
                            this@CrudStatusActivity,
                            R.string.check_internet_conn,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
            // The listener reports false for every item, including done, after handling it.
            false
        }
    }
}
