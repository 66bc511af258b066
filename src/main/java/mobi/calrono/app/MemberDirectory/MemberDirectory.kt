/*
 * Loads the member directory landing data over the network and shows it as a vertical list of
 * sections. onCreate sets the layout, then the toolbar, then the RecyclerView and its adapter, and
 * only then starts the request, so memberAdapter is set by the time a response comes back. The
 * Retrofit callback hides the progress bar in every outcome. It then either shows a toast or hands
 * the JSON body to parseResponse, which turns each entry of the "result" array into a NewUsers or
 * MemberCards section and passes the list to the adapter.
 */
package mobi.calrono.app.MemberDirectory

import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import mobi.calrono.app.BaseActivity
import mobi.calrono.app.MemberDirectory.MemberModels.BaseMember
import mobi.calrono.app.MemberDirectory.MemberModels.MemberCard
import mobi.calrono.app.MemberDirectory.MemberModels.MemberCards
import mobi.calrono.app.MemberDirectory.MemberModels.MemberProfileObj
import mobi.calrono.app.MemberDirectory.MemberModels.NewUsers
import mobi.calrono.app.MemberDirectory.MemberModels.ResponseResultObj
import mobi.calrono.app.MemberDirectory.api.MemberDirectoryApi
import mobi.calrono.app.R
import mobi.calrono.app.network.RetrofitFactory
import mobi.calrono.appsv2.ToolbarStyler
import mobi.calrono.appsv2.theme.BaseTheme
import mobi.calrono.appsv2.theme.DefaultTheme
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MemberDirectory:BaseActivity() {

    /**
     * Stays null until setupRecyclerView runs; parseResponse reaches it through a safe call.
     */
    private var memberAdapter: MemberDirectoryAdapter? = null

    /**
     * Parses in two passes: first the "result" array into ResponseResultObj entries, then each
     * entry's results field is turned back into a JSON string and parsed again into the type that
     * matches its id.
     */
    private fun parseResponse(response:JsonElement?): Unit {
        val memberList = ArrayList<BaseMember>()
        val resultArray = response?.asJsonObject?.get("result")?.asJsonArray
        val results = Gson().fromJson<ArrayList<ResponseResultObj>>(resultArray.toString(), object : TypeToken<List<ResponseResultObj>>() {}.type)
        for(x in results) {
            // An entry whose id is neither "new_user" nor "members_grid" adds nothing, so the
            // section list holds only these two kinds, in the order the server sent them.
            when(x.id){
                "new_user" -> {
                    val users = Gson().fromJson<ArrayList<MemberProfileObj>>(x.results.toString(), object : TypeToken<List<MemberProfileObj>>() {}.type)
                    memberList.add(
                        NewUsers(
                            name = x.name,
                            id = x.id,
                            newUsers = users
                        )) }
                "members_grid" ->
                {
                    val cards = Gson().fromJson<ArrayList<MemberCard>>(x.results.toString(), object : TypeToken<List<MemberCard>>() {}.type)
                    memberList.add(
                        MemberCards(
                            name = x.name,
                            id = x.id,
                            memberCards = cards
                        )) }
            }
        }
        // The adapter gets the whole list at once, after every entry is parsed.
        memberAdapter?.setMemberList(memberList)
    }

    private fun loadMembers(){
        // Each call builds a new Retrofit instance and service.
        val service = RetrofitFactory.createRetrofit(applicationContext).create(MemberDirectoryApi::class.java)
        service.fetchLanding().enqueue(object : Callback<JsonElement?> {
            override fun onFailure(call: Call<JsonElement?>, t: Throwable) {
                findViewById<ProgressBar>(R.id.progressBar)!!.visibility = View.GONE
                Toast.makeText(applicationContext, getString(R.string.errorToast), Toast.LENGTH_SHORT).show()
            }

            override fun onResponse(call: Call<JsonElement?>, response: Response<JsonElement?>) {
                // Retrofit counts 2xx codes as successful, so any other status lands in the else
                // branch, while transport failures go to onFailure instead.
                if (response.isSuccessful) {
                    findViewById<ProgressBar>(R.id.progressBar)!!.visibility = View.GONE
                    parseResponse(response.body())
                } else {
                    findViewById<ProgressBar>(R.id.progressBar)!!.visibility = View.GONE
                    val statusCode = response.code()
                    // Status 500 shows a server message; other error codes show the generic error.
                    if(statusCode == 500){
                        Toast.makeText(applicationContext, "Server Error, Please Try after some time", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(applicationContext, getString(R.string.errorToast), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }

    /**
     * Sets up the RecyclerView with no data
     */
    private fun setupRecyclerView() {
        findViewById<RecyclerView?>(R.id.rv_main)!!.layoutManager = LinearLayoutManager(applicationContext)
        memberAdapter = MemberDirectoryAdapter(this)
        findViewById<RecyclerView?>(R.id.rv_main)!!.adapter = memberAdapter
    }


    override fun getScreenName(): String? {
        return null
    }

    /**
     * Assigns contentHelper, which onCreateOptionsMenu reads later, so this must run in onCreate
     * before the menu is built.
     */
    fun setupToolbar(){
        val theme: BaseTheme = DefaultTheme(applicationContext)
        contentHelper = ToolbarStyler( findViewById<Toolbar>(R.id.toolbar), theme)
        setSupportActionBar(findViewById(R.id.toolbar))
        applyStatusBarStyle(theme.surfaceColor)
        contentHelper.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_white))
        contentHelper.setNavigationClickListener{
            // The back action is posted 50 ms later rather than called directly inside the click.
            it.postDelayed({
                this.onBackPressed()
            }, 50)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The title comes from the "app_name" intent extra.
        contentHelper.setStyledTitle(intent.getStringExtra("app_name"))
        return super.onCreateOptionsMenu(menu)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_member_directory)
        setupToolbar()
        setupRecyclerView()
        loadMembers()
    }
}
