/*
 * Lets the user pick tags for filtering. It loads every tag document of the account from
 * Firestore, shows them as selectable chips in a flex layout, and narrows the list as the user
 * types. The caller's extras decide what Done does: when preselected tags arrived, the selection
 * is returned as a result and the screen closes; otherwise the filter screen is started with the
 * selection, the project id and the project flag. allTags holds the unfiltered tags, and
 * filterTags derives the adapter's list from it and the search text.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tagfilter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.firebase.firestore.FirebaseFirestore
import mobi.calrono.app.R
import mobi.calrono.app.systemapps.projectsandtasks.TaskDisplayUtils
import mobi.calrono.app.systemapps.projectsandtasks.models.Tags
import mobi.calrono.app.systemapps.projectsandtasks.models.TagsDetail
import java.util.Locale

class TagSelectActivity : AppCompatActivity() {
    private lateinit var searchTagEdit: EditText
    lateinit var tagList: RecyclerView
    private lateinit var tagAdapter: SelectedTagsAdapter
    /**
     * Seeded with any preselected tags in onCreate and handed to SelectedTagsAdapter in
     * setupViews, so it must be filled before setupViews runs.
     */
    private var selectedTagDetails = mutableListOf<TagsDetail>()

    lateinit var toolbar: Toolbar

    private lateinit var accountId: String
    private var projectId: String? = null
    private var fromProject = false
    /**
     * Set when the intent carried selectedTags; it switches the Done action from starting the
     * filter screen to returning a result.
     */
    private var hasPreselectedTags = false

    /**
     * Filled only by loadTags, which runs once from setupViews and never clears it; searching
     * never removes entries from it.
     */
    val allTags = mutableListOf<Tags>() // Store all loaded tags

    /**
     * Each factory sets accountId, which onCreate requires; they differ only in whether they add
     * projectId, from_project or a preselected tag list.
     */
    companion object Launcher {
        @JvmStatic
        fun createIntentWithProject(context: Context, accountId: String, projectId: String): Intent {
            val intent = Intent(context, TagSelectActivity::class.java)

            val bundle = Bundle()
            bundle.putString("accountId", accountId)
            bundle.putString("projectId", projectId)
            intent.putExtras(bundle)
            return intent

        }

        @JvmStatic
        fun createIntentFromProject(
            context: Context,
            accountId: String,
            fromProject: Boolean
        ): Intent {
            val intent = Intent(context, TagSelectActivity::class.java)

            val bundle = Bundle()
            bundle.putString("accountId", accountId)
            bundle.putBoolean("from_project", fromProject)
            intent.putExtras(bundle)
            return intent
        }


        // Passing selectedTags puts the screen in result mode, so Done calls setResult and finish
        // instead of opening the filter screen.
        fun createIntentWithSelection(
            context: Context,
            selectedTags: ArrayList<TagsDetail>,
            accountId: String
        ): Intent {
            val intent = Intent(context, TagSelectActivity::class.java)
            val bundle = Bundle()
            bundle.putParcelableArrayList("selectedTags", selectedTags)
            bundle.putString("accountId", accountId)
            intent.putExtras(bundle)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tag_select)

        // ---- READ INTENT EXTRAS ----
        intent.extras?.apply {
            // Asserted non-null, so a launch without accountId fails here rather than later when
            // the tag path is built.
            accountId = getString("accountId")!!

            if (containsKey("selectedTags")) {
                val preselectedTags =
                    getParcelableArrayList<TagsDetail>("selectedTags")!!

                selectedTagDetails.addAll(preselectedTags)
                hasPreselectedTags = true
            }

            fromProject = getBoolean("from_project", false)

            if (containsKey("projectId")) {
                projectId = getString("projectId")
            }
        }
        // Runs after the extras are read because the adapter and the Firestore path depend on
        // selectedTagDetails and accountId.
        setupViews()
    }

    private fun setupViews() {
        tagList = findViewById(R.id.tagList)
        toolbar = findViewById(R.id.tool_bar)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        toolbar.inflateMenu(R.menu.huddles_tag_done_menu)
        toolbar.setOnMenuItemClickListener { menuItem ->
            if (menuItem.itemId == R.id.done) {
                val openIntent = Intent(this@TagSelectActivity, HuddlesTagFilterActivity::class.java)
                openIntent.putParcelableArrayListExtra("selectedTags", tagAdapter.selectedTags)
                projectId?.let {
                    openIntent.putExtra("projectId", projectId)
                }
                if (fromProject) {
                    openIntent.putExtra("from_project", true)
                }
                // An empty selection only shows a toast; the screen stays open and nothing is
                // started or returned.
                if (tagAdapter.selectedTags.isEmpty()) {
                    Toast.makeText(
                        this@TagSelectActivity,
                        "Please select atleast one tag",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    if (hasPreselectedTags) {
                        val resultIntent =
                            Intent().putParcelableArrayListExtra("selectedTags", tagAdapter.selectedTags)
                        setResult(Activity.RESULT_OK, openIntent)
                        finish()
                    } else {
                        startActivity(openIntent)
                    }
                }
            }
            // Every menu item click is reported as handled, including items other than done.
            true
        }
        searchTagEdit = findViewById(R.id.tagSearchEditText)

        tagAdapter = SelectedTagsAdapter(selectedTagDetails)
        tagList.layoutManager = createLayoutManager()
        tagList.adapter = tagAdapter
        loadTags()

        // Add TextWatcher to search as user types
        searchTagEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // Each edit re-filters from allTags; before loadTags completes allTags is empty, and
            // loadTags reapplies the current text once tags arrive.
            override fun afterTextChanged(s: Editable?) {
                val query = s.toString().trim()
                filterTags(query)
            }
        })
    }

    private fun createLayoutManager(): FlexboxLayoutManager {
        return FlexboxLayoutManager(this).apply {
            setFlexDirection(0)
            setJustifyContent(2)
            setAlignItems(2)
            setAutoMeasureEnabled(false)
        }
    }

    /**
     * Reads every document under the account's tag collection once; a failed query is ignored
     * silently and leaves the list empty.
     */
    private fun loadTags() {
        FirebaseFirestore
        .getInstance()
            .collection("${TaskDisplayUtils.buildActivityPath(accountId)}tags/")
            .get()
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) return@addOnCompleteListener
                val querySnapshot = task.result!!
                for (documentChange in querySnapshot) {
                    // Each document is parsed on its own, so one that cannot map to Tags is logged
                    // and skipped without dropping the rest.
                    try {
                        val tag = documentChange.toObject(Tags::class.java)
                        allTags.add(tag)
                    } catch (e: Exception) {
                        Log.d("HUDDLESPARSING", (e.message + " " + e.localizedMessage))
                    }
                }

                // Show the tags matching the current search text (all tags when it is empty)
                if (allTags.size > 0) {
                    filterTags(searchTagEdit.text.toString().trim())
                }
            }
    }

    /**
     * Rebuilds the adapter list as TagsDetail from allTags; a non-empty query keeps tags whose
     * name contains it, ignoring case in the default locale, so "des" matches "Design" and "Code
     * design", and tags with a null name are dropped.
     */
    private fun filterTags(query: String) {
        if (query.isEmpty()) {
            // Show all tags when query is empty
            tagAdapter.setTagList(allTags.map { TagsDetail(id = it.documentId, it.name) })
        } else {
            // Filter tags by name (case-insensitive)
            val filteredTags = allTags.filter { tag ->
                tag.name?.lowercase(Locale.getDefault())?.contains(query.lowercase(Locale.getDefault())) == true
            }.map { TagsDetail(id = it.documentId, it.name) }
            tagAdapter.setTagList(filteredTags)
        }
    }
}
