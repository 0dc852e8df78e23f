package air.stellio.player.host

import org.robolectric.annotation.Implements

/** Robolectric's own TabHost shadow keeps tabs out of the TabWidget; this lets the real TabHost run (the equalizer's tabs). */
@Implements(android.widget.TabHost::class)
class RealTabHost : org.robolectric.shadows.ShadowViewGroup()

@Implements(android.widget.TabHost.TabSpec::class)
class RealTabSpec
