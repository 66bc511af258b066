/*
 * Lets the user drag the cached My Day tiles into a new order and post that order to the server.
 * onCreate loads the account's tiles from the local DAO and sets the shortcut tile aside.
 * onCreateView builds the toolbar and the list, whose adapter and drag callback share the one
 * myDayItems list. Dragging swaps entries in that list in place. Tapping done sends a copy, with
 * the shortcut put back first, through OrderViewModel, whose state string drives the progress bar,
 * the toolbar and the messages.
 */
package mobi.calrono.app.settings.reOrderMyDay

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import mobi.calrono.app.R
import mobi.calrono.app.databinding.ProjectsListBaseBinding
import mobi.calrono.app.helpers.CalronoHelper
import mobi.calrono.app.room.CalronoDBTools
import org.json.JSONObject
import java.util.Collections

class OrderFragment : Fragment() {
    private lateinit var binding: ProjectsListBaseBinding
    /**
     * Non-shortcut tiles in display order; the adapter holds this same list and onMove swaps
     * within it, so it is the order that submitOrder sends.
     */
    private lateinit var myDayItems: java.util.ArrayList<JSONObject>
    private var shortcutItem: JSONObject? = null //To post myDay shortcut item also to the server
    private lateinit var accountId: String
    private lateinit var viewModel: OrderViewModel

    companion object {

        /**
         * Puts both ids into the arguments bundle; onCreate reads accountId back from it before
         * any view exists.
         */
        fun newInstance(userId: String, accountId: String): OrderFragment {
            return OrderFragment().apply {
                arguments = Bundle().apply {
                    putString("userIdWorker", userId)
                    putString("accountId", accountId)
                }
            }
        }
    }

    /**
     * Built once on first use; dragging is allowed in every direction and the swipe flags are 0,
     * so no swipe gesture starts.
     */
    private val itemTouchHelper: ItemTouchHelper by lazy {
        val simpleItemTouchCallback =
                object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.START or ItemTouchHelper.END, 0) {
                    override fun onMove(recyclerView: RecyclerView,
                                        viewHolder: RecyclerView.ViewHolder,
                                        target: RecyclerView.ViewHolder): Boolean {
                        val adapter = recyclerView.adapter as MyItemRecyclerViewAdapter
                        // ItemTouchHelper calls onMove once for each step past a neighbour, so a
                        // long drag is a series of swaps: moving row 0 past row 1 swaps them, then
                        // the next step swaps indexes 1 and 2.
                        val from = viewHolder.adapterPosition
                        val to = target.adapterPosition
                        // Update the backing model.
                        Collections.swap(myDayItems, from, to)
                        // Tell adapter to render the model update.
                        adapter.notifyItemMoved(from, to)
                        // Both moved rows are rebound so their arrow icons match their new
                        // positions; for example, the row now at 0 gets the expand-more icon.
                        adapter.notifyItemChanged(from)
                        adapter.notifyItemChanged(to)
                        return true
                    }

                    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

                    }
                    // While a row is being dragged it is drawn half transparent with the neutral
                    // two-way icon; clearView restores the alpha.
                    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                        super.onSelectedChanged(viewHolder, actionState)
                        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                            viewHolder?.itemView?.alpha = 0.5f
                            val view=(viewHolder as MyItemRecyclerViewAdapter.ViewHolder).itemView
                            view.findViewById<ImageView>(R.id.icon_image).setImageDrawable(ContextCompat.getDrawable(requireContext(),R.drawable.ic_unfold_more_black_24dp))
                        }
                    }

                    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                        super.clearView(recyclerView, viewHolder)
                        viewHolder.itemView.alpha = 1.0f
                    }
                }
        ItemTouchHelper(simpleItemTouchCallback)
    }




    /**
     * Sends a copy so the shortcut, when present, can go first without entering the list the
     * adapter shows.
     */
    private fun submitOrder() {
        val orderItems = ArrayList(myDayItems)
        shortcutItem?.let { orderItems.add(0, it) }//To post myDay shortcut item also to the server
        viewModel.postOrder(orderItems, accountId)
        // Dropping earlier observers first keeps a repeated tap from adding a second observer that
        // would react twice to each state.
        viewModel.state.removeObservers(viewLifecycleOwner)
        viewModel.state.observe(viewLifecycleOwner, Observer {
            when (it) {
                "loading" -> {
                    binding.toolBar.menu.getItem(0).isVisible = false
                    binding.progressBar.visibility = View.VISIBLE
                }
                "loaded" -> {
                    binding.toolBar.menu.getItem(0).isVisible = true
                    // On success the progress bar is left visible because the screen is left at
                    // once.
                    activity?.onBackPressed()
                }
                "error" -> {
                    binding.toolBar.menu.getItem(0).isVisible = true
                    binding.progressBar.visibility = View.GONE
                    // The retry posts the same orderItems snapshot, and its outcome reaches this
                    // same observer through the shared state.
                    Snackbar.make(binding.root, R.string.check_internet_conn, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.retry) { viewModel.postOrder(orderItems, accountId) }.show()
                }
                "server_error" -> {
                    binding.toolBar.menu.getItem(0).isVisible = true
                    binding.progressBar.visibility = View.GONE
                    Toast.makeText(context, R.string.server_error_msg, Toast.LENGTH_SHORT).show()
                }
            }
        })
    }


    /**
     * Menu item 0 is the done action; it is hidden when there is nothing to order and toggled by
     * submitOrder while a request runs. This needs both binding and myDayItems, so it runs in
     * onCreateView, after onCreate.
     */
    private fun setupToolbar() {
        binding.toolBar.title = "Order My Day"
        binding.toolBar.inflateMenu(R.menu.done_menu)

        binding.toolBar.menu.getItem(0).actionView.findViewById<TextView>(R.id.done_tv).setOnClickListener {
            submitOrder()
        }
        if (myDayItems.isEmpty()) {
            binding.toolBar.menu.getItem(0).isVisible = false
        }
        binding.toolBar.setNavigationOnClickListener { activity?.onBackPressed() }
    }




    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
             // A missing key yields an empty account id, which is then used for both the DAO
             // lookup and the post.
             accountId = it.getString("accountId","")
        }
        myDayItems=ArrayList()
        val myDayDao = CalronoDBTools.getInstance(context).getMyDayDao()
        // Read on the calling thread; only the first stored value is parsed, as a JSON array of
        // tile objects.
        val myDayJson = myDayDao.getValues(accountId)
        if(myDayJson?.isNotEmpty() == true){
            val subTilesArray = CalronoHelper.parseJsonArray(myDayJson[0])
            if (subTilesArray != null && subTilesArray.length()>0) {
                val length = subTilesArray.length()
                for (i in 0 until length) {
                    val item = subTilesArray.optJSONObject(i)
                    // A tile typed shortcut is held apart and not listed; if several exist, the
                    // last one is kept. Other tiles keep their stored order.
                    if(item.optString("type") == "shortcut"){
                        shortcutItem = item
                    }else{
                       myDayItems.add(item)
                    }
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Scoped to this fragment rather than to its activity.
        viewModel = ViewModelProvider(this).get(OrderViewModel::class.java)
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_order_list, container, false)
        setupToolbar()
        with(binding.listView) {
            layoutManager = LinearLayoutManager(context)
            // Passes myDayItems itself, which onMove swaps, so the adapter and submitOrder see one
            // order.
            adapter = MyItemRecyclerViewAdapter(myDayItems)
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        }
        itemTouchHelper.attachToRecyclerView(binding.listView)
       return binding.root
    }

    /**
     * Only defers to the base class; no view state is released here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

}
