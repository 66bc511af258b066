/*
 * Supplies the tag filter tabs: with a project id only the task filter page exists, otherwise page
 * 0 is tasks and page 1 is projects, titled from a fixed list in that order.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tagfilter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

internal class TagsPagerAdapter(fm: FragmentManager, private val projectId:String?) : FragmentStatePagerAdapter(fm) {
    override fun getPageTitle(position: Int): CharSequence = listOf("Tasks", "Projects")[position]


    override fun getCount() = if (projectId == null) {
        2
    } else {
        1
    }

    override fun getItem(position: Int): Fragment = when {
        projectId != null -> {
            TaskTagFilterFragment.Factory.create()
        }
        position == 0 -> TaskTagFilterFragment.Factory.create()
        position == 1 -> ProjectTagFilterFragment.Factory.create()
        else -> TaskTagFilterFragment.Factory.create()
    }

}
