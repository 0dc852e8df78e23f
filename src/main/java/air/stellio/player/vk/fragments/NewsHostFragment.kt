/*
 * Builds the three-tab news host; unlike MyMusicHostFragment, its tab keys 21, 22 and 23 depend
 * only on the position, not on the fragment type.
 */
package air.stellio.player.vk.fragments

import air.stellio.player.R

class NewsHostFragment : AbsHostFragment() {
    override fun getTabCount(): Int = 3

    override fun getTabKey(position: Int, fragmentType: Int) = when (position) {
        0 -> 21
        1 -> 22
        2 -> 23
        else -> null
    }

    override fun getDefaultTab(key: Int): Int {
        // Inverse of getTabKey; e.g. key 23 selects position 2, and any other key opens the first
        // tab.
        val defaultPos = when (key) {
            22 -> 1
            23 -> 2
            else -> 0
        }
        addTab(
            R.attr.tab_icon_wall,
            getString(R.string.news),
            0,
            defaultPos,
            R.attr.tab_constant_bg_left
        )
        addTab(
            R.attr.tab_icon_audio,
            getString(R.string.favourite),
            1,
            defaultPos,
            R.attr.tab_constant_bg_middle
        )
        addTab(
            R.attr.tab_icon_saved,
            getString(R.string.saved),
            2,
            defaultPos,
            R.attr.tab_constant_bg_right
        )
        return defaultPos
    }

    override fun getListFragment(position: Int): TracksVkFragment? {
        return when (position) {
            // The first two tabs both use NewsVkFragment; positions past 2 yield null.
            0, 1 -> NewsVkFragment()
            2 -> TracksVkFragment()
            else -> null
        }
    }
}
