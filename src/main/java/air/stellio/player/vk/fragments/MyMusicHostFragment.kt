/*
 * Builds the four-tab host (audio, wall, playlists, saved) shown for a profile, mapping tab
 * positions to per-tab keys and back.
 */
package air.stellio.player.vk.fragments

import air.stellio.player.Fragments.AbsListFragment
import air.stellio.player.R

open class MyMusicHostFragment : AbsHostFragment() {

    override fun getTabCount(): Int = 4


    override fun getTabKey(position: Int, fragmentType: Int): Int? {
        return when (fragmentType) {
            // Each group of fragment types has its own four keys, one per position; e.g. type 20
            // at position 2 gives 13, and any position past 3 gives null.
            2, 10, 11, 9, 19 -> when (position) {
                0 -> 2
                1 -> 9
                2 -> 10
                3 -> 11
                else -> null
            }
            3, 12, 13, 14, 20 -> when (position) {
                0 -> 3
                1 -> 12
                2 -> 13
                3 -> 14
                else -> null
            }
            else -> when (position) {
                0 -> 0
                1 -> 7
                2 -> 1
                3 -> 8
                else -> null
            }

        }
    }

    override fun getDefaultTab(key: Int): Int {
        // Inverts getTabKey: key 11 maps back to position 3, matching getTabKey(3, 2), and unknown
        // keys fall to the first tab.
        val defaultPos = when (key) {
            1 -> 2
            7, 9, 12 -> 1
            10, 13 -> 2
            8, 11, 14 -> 3
            else -> 0
        }
        // Adding the tabs is a side effect of this call; each tab receives defaultPos along with
        // its own index.
        addTab(
            R.attr.tab_icon_audio,
            getString(R.string.audio),
            0,
            defaultPos,
            R.attr.tab_constant_bg_left
        )
        addTab(
            R.attr.tab_icon_wall,
            getString(R.string.wall),
            1,
            defaultPos,
            R.attr.tab_constant_bg_middle
        )
        addTab(
            R.attr.tab_icon_playlist,
            getString(R.string.Playlists),
            2,
            defaultPos,
            R.attr.tab_constant_bg_middle
        )
        addTab(
            R.attr.tab_icon_saved,
            getString(R.string.saved),
            3,
            defaultPos,
            R.attr.tab_constant_bg_right
        )
        return defaultPos
    }

    override fun getListFragment(position: Int): AbsListFragment<*, *, *> {
        return when (position) {
            // Positions 0 and 3 both get a TracksVkFragment, as does any out-of-range position.
            0 -> TracksVkFragment()
            1 -> NewsVkFragment()
            2 -> PlaylistsVkFragment()
            3 -> TracksVkFragment()
            else -> TracksVkFragment()
        }
    }
}
