package air.stellio.player.Datas.colors

import android.graphics.drawable.Drawable

/**
 * One entry of the colour palette: the colour itself, with an optional icon and an optional text
 * colour to draw over it.
 */
class ColorSwatch(val icon: Drawable?, val color: Int, val textColor: Int?)
