package air.stellio.player.menu

import air.stellio.player.Fragments.BaseFragment

class FragmentItem(val fragment: BaseFragment, val itemName: String)
