package air.stellio.player.Datas

/**
 * One equalizer preset: the twelve bands and the preamp (band0..band12), the limiter (btn13),
 * the damp switch (btn14), the balance (band15), the first effects page (band16..band19), tone
 * and speed (band20, band21), the second effects page (band22..band24), the flanger (btn25) and
 * the Pro preamp mode. The equalizer screens read band fields by name through reflection, so
 * the fields are plain public Java fields.
 */
class PresetData(
        @JvmField var name: String?,
        @JvmField var band0: Int, @JvmField var band1: Int, @JvmField var band2: Int, @JvmField var band3: Int,
        @JvmField var band4: Int, @JvmField var band5: Int, @JvmField var band6: Int, @JvmField var band7: Int,
        @JvmField var band8: Int, @JvmField var band9: Int, @JvmField var band10: Int, @JvmField var band11: Int,
        @JvmField var band12: Int,
        @JvmField var btn13: Boolean,
        @JvmField var btn14: Boolean,
        @JvmField var band15: Int,
        @JvmField var band16: Float, @JvmField var band17: Float, @JvmField var band18: Float, @JvmField var band19: Float,
        @JvmField var band20: Int,
        @JvmField var band21: Int,
        @JvmField var band22: Float, @JvmField var band23: Float, @JvmField var band24: Float,
        @JvmField var btn25: Boolean,
        @JvmField var btnPro: Boolean) {

    /** Built-in presets (the reset values) have no name, are not stored and can't be deleted. */
    val isStandart: Boolean
        get() = name == null

    /** The bands page only: band levels, preamp, limiter and Pro mode; the rest at their neutral values. */
    constructor(band0: Int, band1: Int, band2: Int, band3: Int, band4: Int, band5: Int, band6: Int, band7: Int,
                band8: Int, band9: Int, band10: Int, band11: Int, band12: Int, btn13: Boolean, btnPro: Boolean) :
            this(null, band0, band1, band2, band3, band4, band5, band6, band7, band8, band9, band10, band11, band12,
                    btn13, false, 100, 0f, 0f, 0f, 0f, 100, 100, 0f, 0f, 0f, false, btnPro)

    /** The first effects page only: damp, balance and the four effect levels. */
    constructor(btn14: Boolean, band15: Int, band16: Float, band17: Float, band18: Float, band19: Float) :
            this(null, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50,
                    false, btn14, band15, band16, band17, band18, band19, 100, 100, 0f, 0f, 0f, false, false)

    /** The second effects page only: tone, speed, the three effect levels and the flanger. */
    constructor(band20: Int, band21: Int, band22: Float, band23: Float, band24: Float, btn25: Boolean) :
            this(null, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50,
                    false, false, 100, 0f, 0f, 0f, 0f, band20, band21, band22, band23, band24, btn25, false)
}
