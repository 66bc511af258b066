/*
 * Shows a searchable, filterable product list that pages in from the server, with a cart badge and
 * themed toolbar. onCreateView builds the view once, wires the pull-to-refresh and scroll
 * listeners, puts a new ProductListAdapter on the host activity and fetches the first page.
 * fetchInventory posts the account, user, mode, paging sequence, filters and search text. The
 * server's reply either replaces the adapter's products or appends to them. The products array
 * lives on the host activity and is shared by the scroll listener, the callbacks and the cart
 * click, while the `loading` flag stops a second page request from starting while one is pending.
 */
package mobi.calrono.app.inventory

import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.view.MenuItemCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.IOException
import mobi.calrono.app.R
import mobi.calrono.app.feeds.FeedViewUtils
import mobi.calrono.app.helpers.LibHelper
import mobi.calrono.app.network.Callback
import mobi.calrono.app.network.RetrofitFactory
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject

class InventoryListFragment : Fragment() {
    /**
     * Kept across onCreateView calls, so inflation, listener setup and the first fetch happen once
     * per fragment instance.
     */
    private var rootView: View? = null
    var inventoryActivity: InventoryActivity2? = null
    var recyclerView: RecyclerView? = null
    var swipeRefresh: SwipeRefreshLayout? = null
    var layoutManager: LinearLayoutManager? = null
    /**
     * Set to true only by the scroll listener before a next-page request, and cleared by every
     * network callback.
     */
    var loading = false
    private var cartView: View? = null
    private var cartMenuItem: MenuItem? = null
    private val requestCode = 1
    /**
     * Sent to the server only when non-empty; replaced by the filter screen's result and reset to
     * an empty array on pull-to-refresh.
     */
    var filters: JSONArray? = null
    private var filterMenuItem: MenuItem? = null
    /**
     * Assigned in setupSearchView; once set, its current text is sent as searchKey on every fetch,
     * including page loads.
     */
    private var searchEditText: EditText? = null

    /**
     * Asks before leaving only when the adapter reports at least one product; the `!!` throws if
     * the activity or adapter is missing.
     */
    fun confirmDiscard() {
        val productCount = inventoryActivity?.adapter?.productCount!!
        if (productCount > 0) {
            FeedViewUtils.showDialogSafely(
                inventoryActivity,
                resources.getString(R.string.discard_confirmation_text),
                R.drawable.icon_discard_header,
                resources.getColor(R.color.logout_header),
                View.OnClickListener { // Handle yes action
                    // Closes the dialog held by FeedViewUtils before navigating away.
                    FeedViewUtils.currentDialog.dismiss()
                    popBackStack()
                },
                null, // No action handler
                resources.getString(R.string.yes)
            )
        } else {
            popBackStack()
        }
    }

    /**
     * Created in onCreateView and used only to delay searchRunnable.
     */
    private var handler: Handler? = null

    /**
     * Applies theme colors to icons, title, toolbar and status bar, and hands the cart badge views
     * to the activity. It also sets up search and routes the back arrow through confirmDiscard.
     * Each `!!` on a theme color throws if the activity or its theme is null.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.inventory_list, menu)
        inventoryActivity?.getContentHelper()?.tintMenuIconsWithColor(
            menu,
            inventoryActivity?.inventoryTheme?.secondaryTextColor!!
        )
        inventoryActivity?.getContentHelper()?.setStyledTitleWithColor(
            inventoryActivity?.getString(R.string.inventory_products_title),
            inventoryActivity?.inventoryTheme?.primaryTextColor!!
        )
        inventoryActivity?.getContentHelper()?.setToolbarBackgroundColor(inventoryActivity?.inventoryTheme?.backgroundColor!!)
        inventoryActivity?.applyStatusBarStyle(inventoryActivity?.inventoryTheme?.surfaceColor!!)
        cartMenuItem = menu.findItem(R.id.menu_item_cart)
        filterMenuItem = menu.findItem(R.id.menu_item_filter)
        val searchItem = menu.findItem(R.id.action_search)
        inventoryActivity?.contentHelper?.styleSearchView(searchItem)
        setupSearchView(searchItem)
        cartView = cartMenuItem?.actionView
        if (cartView != null) {
            inventoryActivity?.badgeView = cartView?.findViewById(R.id.lbl)
            inventoryActivity?.badgeLayout = cartView?.findViewById(R.id.countHolder)
            val iconView = cartView?.findViewById<ImageView>(R.id.icon)
            iconView?.setColorFilter(inventoryActivity?.inventoryTheme?.secondaryTextColor!!)
        }
        // Runs after the badge views are assigned, so the count shown matches the current cart.
        inventoryActivity?.updateBadge()
        cartView?.setOnClickListener {
            // The cart opens only when at least one product is in the map; otherwise a
            // toast explains that the cart is empty.
            if (inventoryActivity?.adapter?.productMap != null && inventoryActivity?.adapter?.productCount!! > 0) {
                inventoryActivity?.showCart(Bundle(), true)
            } else {
                Toast.makeText(
                    inventoryActivity?.applicationContext,
                    inventoryActivity?.getString(R.string.product_not_added_in_cart),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
        inventoryActivity?.getContentHelper()?.setNavigationIconWithColor(
            ContextCompat.getDrawable(inventoryActivity?.applicationContext!!, R.drawable.ic_back),
            inventoryActivity?.inventoryTheme?.secondaryTextColor!!
        )
        inventoryActivity?.getContentHelper()?.setNavigationClickListener {
            confirmDiscard()
        }
    }

    /**
     * Runs as a fresh first-page fetch and reads the search text at the moment it runs, not when
     * it was posted.
     */
    var searchRunnable = Runnable { fetchInventory(false, false) }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setHasOptionsMenu(true)

        // On a later onCreateView, for example when returning from the back stack, the existing
        // view is returned without refetching.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.product_list_fragment, container, false)
            handler = Handler()
            findViews()
            setupListeners()
            setupRecyclerView()
            fetchInventory(false, false)
        }

        return rootView
    }

    private fun findViews() {
        // The host activity must be a InventoryActivity2, or this cast throws.
        inventoryActivity = activity as InventoryActivity2
        recyclerView = rootView!!.findViewById(R.id.recyclerView)
        swipeRefresh = rootView!!.findViewById(R.id.swipeRefresh)
    }

    /**
     * animate=true (passed only by pull-to-refresh) skips the layout animation on replace.
     * loadMore=true leaves the refresh spinner off and adds the sequence derived from the current
     * list.
     */
    private fun fetchInventory(animate: Boolean, loadMore: Boolean) {
        if (!loadMore) {
            swipeRefresh?.isRefreshing = true
        }

        val bulkData = JSONObject()
        LibHelper.putSafe(bulkData, "accountId", inventoryActivity?.accountId)
        LibHelper.putSafe(bulkData, "userId", inventoryActivity?.userId)
        // optString does not return null, so this check only fails when productData itself is
        // null.
        if (inventoryActivity?.productData?.optString("inventoryType") != null) {
            LibHelper.putSafe(bulkData, "mode", inventoryActivity?.productData?.optString("inventoryType"))
        }

        if (loadMore) {
            val sequence = inventoryActivity?.getLastSequence(inventoryActivity?.productListAdapter?.products)
            LibHelper.putSafe(bulkData, "sequence", sequence)
        }

        if (filters != null && filters!!.length() > 0) {
            LibHelper.putSafe(bulkData, "filters", filters)
        }
        if (searchEditText != null) {
            LibHelper.putSafe(bulkData, "searchKey", searchEditText?.text.toString())
        }

        // The request is a multipart form with one part, "bulkData", holding the JSON text.
        val formBuilder = MultipartBody.Builder()
        formBuilder.setType(MultipartBody.FORM)
        formBuilder.addFormDataPart("bulkData", bulkData.toString())
        val body = formBuilder.build()

        val call = RetrofitFactory.createRetrofit(inventoryActivity).create(InventoryApi::class.java).mobileProducts(body)
        // For a page load, the last element is the loading item the scroll listener has just
        // appended. It is captured here so a failure can remove exactly that object. For a fresh
        // load both values are null and nothing is removed.
        val pageProducts = if (loadMore) inventoryActivity?.productListAdapter?.products else null
        val placeholder = pageProducts?.opt(pageProducts.length() - 1)

        // Each failure path removes the placeholder, clears `loading` and stops the spinner, so
        // another scroll can retry.
        call?.enqueue(object : Callback<ResponseBody> {
            override fun onNetworkError(e: IOException) {
                removeLoadOnScrollItem(pageProducts, placeholder)
                loading = false
                swipeRefresh?.isRefreshing = false
            }

            override fun onFailure(t: Throwable) {
                removeLoadOnScrollItem(pageProducts, placeholder)
                loading = false
                swipeRefresh?.isRefreshing = false
            }

            override fun onError(errorMessage: String) {
                removeLoadOnScrollItem(pageProducts, placeholder)
                loading = false
                swipeRefresh?.isRefreshing = false
            }

            override fun onSuccess(response: ResponseBody) {
                loading = false

                swipeRefresh?.isRefreshing = false
                // A body that fails to parse becomes an empty object, so `success` reads false and
                // the list is left unchanged.
                val json: JSONObject = try {
                    LibHelper.prepareJsonObject(response.string())
                } catch (e: Exception) {
                    JSONObject()
                }

                if (json.optBoolean("success")) {
                    val result = json.optJSONArray("result")
                    // The server's loadOnScroll flag, not the loadMore argument, decides between
                    // appending and replacing.
                    if (json.optBoolean("loadOnScroll")) {
                        inventoryActivity?.productListAdapter?.products = inventoryActivity?.appendPage(inventoryActivity?.productListAdapter?.products, result)
                        // An empty page after more than ten items means the list has ended
                        if (result != null && result.length() == 0 && inventoryActivity?.productListAdapter?.products?.length()!! > 10) {
                            inventoryActivity?.markEndOfList(inventoryActivity?.productListAdapter?.products)
                        }
                    } else {
                        inventoryActivity?.productListAdapter?.products = result
                        // Only a non-animated fetch (first load, search, filter result) schedules
                        // the layout animation.
                        if (!animate) {
                            recyclerView?.scheduleLayoutAnimation()
                        }
                    }
                    // Applied after either branch once products have been assigned.
                    inventoryActivity?.productListAdapter?.suppressAnimations(recyclerView)
                }
            }
        })
    }

    /**
     * Compares by identity (===) with the captured placeholder. If the list was replaced while the
     * request was pending, its last element differs and nothing is removed.
     */
    private fun removeLoadOnScrollItem(products: JSONArray?, placeholder: Any?) {
        if (products != null && placeholder != null && products.length() > 0 &&
            products.opt(products.length() - 1) === placeholder) {
            products.remove(products.length() - 1)
            inventoryActivity?.productListAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * The current filters are passed as a string only when non-empty. The result comes back
     * through onActivityResult under requestCode.
     */
    private fun openFilter() {
        val intent = Intent(inventoryActivity, InventoryFilterActivity::class.java)
        if (filters != null && filters!!.length() > 0) {
            intent.putExtra("filters", filters.toString())
        }
        startActivityForResult(intent, requestCode)
    }

    /**
     * The adapter is stored on the activity, so the activity and this fragment work on the same
     * products array.
     */
    private fun setupRecyclerView() {
        layoutManager = LinearLayoutManager(inventoryActivity?.applicationContext)
        recyclerView?.layoutManager = layoutManager
        inventoryActivity?.let { it.productListAdapter = ProductListAdapter(it, this) }
        recyclerView?.adapter = inventoryActivity?.productListAdapter
        (recyclerView?.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
    }

    /**
     * Uses the active icon variant when at least one filter is set, then re-tints it through the
     * content helper.
     */
    private fun updateFilterIcon() {
        val hasFilters = filters != null && filters!!.length() > 0
        filterMenuItem?.setIcon(if (hasFilters) R.drawable.ic_filter_active else R.drawable.ic_filter)
        inventoryActivity?.contentHelper?.tintDrawable(filterMenuItem?.icon)
    }

    private fun setupListeners() {
        // Pull-to-refresh drops all filters and updates the icon before refetching the first page.
        swipeRefresh?.setOnRefreshListener {
            filters = JSONArray()
            updateFilterIcon()
            fetchInventory(true, false)
        }

        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }

            // Fires when the last visible position reaches the end. For example, with 20 items and
            // last visible position 19, 20 <= 20 triggers a load, unless one is pending or the
            // last product's action is "ended". The placeholder is appended before fetchInventory
            // so that call captures it as the last item.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val totalItemCount = layoutManager?.itemCount
                val lastVisibleItem = layoutManager?.findLastVisibleItemPosition()
                val productArray = inventoryActivity?.productListAdapter?.products
                val lastItem = productArray?.optJSONObject(productArray.length() - 1)

                // Load the next page once the end of the list is reached
                if (!loading && totalItemCount!! <= lastVisibleItem!! + 1 &&
                    lastItem?.optString("action") != "ended") {
                    loading = true
                    productArray?.put(inventoryActivity?.createLoadOnScrollItem())
                    inventoryActivity?.productListAdapter?.notifyDataSetChanged()
                    fetchInventory(false, true)
                }
            }
        })
    }

    /**
     * Pops this fragment when the back stack has entries; otherwise closes the whole activity.
     */
    private fun popBackStack() {
        val fragmentManager = inventoryActivity?.supportFragmentManager
        if (fragmentManager?.backStackEntryCount != 0) {
            inventoryActivity?.supportFragmentManager?.popBackStack()
        } else {
            inventoryActivity?.finish()
        }
    }

    /**
     * `item` must be non-null and its action view a SearchView, or the casts throw.
     */
    fun setupSearchView(item: MenuItem?) {
        val searchManager = inventoryActivity?.getSystemService(Context.SEARCH_SERVICE) as SearchManager?
        val searchView = MenuItemCompat.getActionView(item!!) as SearchView
        val editText = searchView.findViewById<View>(R.id.search_src_text) as EditText
        searchEditText = editText
        if (searchView != null && searchEditText != null) {
            searchEditText?.hint = "Search"
            try {
                // Only makes the cursor drawable field accessible
                val textViewClass = TextView::class.java
                val mCursorDrawableRes = textViewClass.getDeclaredField("mCursorDrawableRes")
                mCursorDrawableRes.isAccessible = true
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        val menuSearchView = item.actionView as SearchView
        // Ties the search view to the host activity's searchable configuration; the `!!` throws if
        // the search service is unavailable.
        menuSearchView.setSearchableInfo(searchManager!!.getSearchableInfo(inventoryActivity?.componentName))
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Submitting does not fetch; only text changes trigger a search.
            override fun onQueryTextSubmit(query: String) = true
            override fun onQueryTextChange(newText: String): Boolean {
                try {
                    // Each change clears everything pending on the handler and reposts the
                    // runnable, so the fetch runs 700 ms after the last keystroke. Typing "abc"
                    // quickly yields one request.
                    handler?.removeCallbacksAndMessages(null)
                    handler?.postDelayed(searchRunnable, 700)
                } catch (e: Exception) {
                    Log.e("IOException", "" + e.message)
                }
                return true
            }
        })

        try {
            // Swaps the magnifier icon; if the view is missing or not an ImageView, the exception
            // is only printed.
            val searchIcon = searchView.findViewById<View>(R.id.search_mag_icon) as ImageView
            searchIcon.setImageResource(R.drawable.search_vector)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only an OK result for this fragment's request code applies. The "filter" extra becomes the
     * new filters, the first page is fetched again and the icon is updated.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
            filters = LibHelper.parseJsonArray(data?.getStringExtra("filter"))
            fetchInventory(false, false)
            updateFilterIcon()
        }
    }

    /**
     * Opens the filter screen for the filter item and still returns the superclass result for
     * every item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_item_filter) {
            openFilter()
        }
        return super.onOptionsItemSelected(item)
    }
}
