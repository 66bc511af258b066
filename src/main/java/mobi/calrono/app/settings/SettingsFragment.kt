/*
 * Shows the settings screen: a toolbar whose back arrow acts like Back, an app info row that opens
 * SyncInfoActivity, and a My Day order row that swaps OrderFragment into the activity's container.
 * userId and accountId arrive through newInstance's arguments and are passed on to OrderFragment.
 */
package mobi.calrono.app.settings

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import mobi.calrono.app.R
import mobi.calrono.app.databinding.MyDayBaseBinding
import mobi.calrono.app.settings.reOrderMyDay.OrderFragment
import mobi.calrono.app.sync.info.SyncInfoActivity

class SettingsFragment : Fragment() {
    private lateinit var binding:MyDayBaseBinding
    private lateinit var userId: String
    private lateinit var accountId: String
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // newInstance sets both keys; a missing key reads as an empty string.
        arguments?.let {
            userId = it.getString(KEY_USER_ID,"")
            accountId = it.getString(KEY_ACCOUNT_ID,"")
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment returns the root view and the framework
        // attaches it.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_settings, container, false)
        binding.toolbar.title = "Settings"
        context?.let {
            binding.toolbar.navigationIcon = ContextCompat.getDrawable(it, R.drawable.ic_back)
            binding.toolbar.setNavigationOnClickListener{
                activity?.onBackPressed()
            }
        }

        binding.appInfoLayout.setOnClickListener {
            val intent = Intent(context, SyncInfoActivity::class.java)
            startActivity(intent)
        }

        binding.myDayOrderLayout.setOnClickListener {
            activity?.let {
                val transaction = it.supportFragmentManager.beginTransaction()
                transaction.replace(R.id.container, OrderFragment.newInstance(userId,accountId))
                // The back stack entry lets Back, or the toolbar arrow, bring the settings screen
                // back in place of OrderFragment.
                transaction.addToBackStack(null)
                transaction.commit()
            }

        }
        return binding.root
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private const val KEY_USER_ID = "userId"
        private const val KEY_ACCOUNT_ID = "accountId"
        /**
         * The ids are stored in arguments so that they are restored with the fragment after
         * recreation.
         */
        fun newInstance(userId :String , accountId: String) =
            SettingsFragment().apply {
                arguments = Bundle().apply {
                    putString(KEY_USER_ID, userId)
                    putString(KEY_ACCOUNT_ID, accountId)
                }
            }
    }

}
