package air.stellio.player.menu

// Create new array list only if param is not array list
fun <W> List<W>.toArrayList(): ArrayList<W> =
    if (this is ArrayList<W>) this else ArrayList(this)
