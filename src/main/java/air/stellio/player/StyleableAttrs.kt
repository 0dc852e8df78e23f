package air.stellio.player

/**
 * The attribute arrays the custom views read with obtainStyledAttributes, by the names the views
 * use. Each is the declare-styleable of the same name (res/values), so aapt keeps it sorted by id.
 */
object StyleableAttrs {
    @JvmField val SettingsItemAttrs: IntArray = R.styleable.SettingsItemAttrs
    @JvmField val SettingsMainAttrs: IntArray = R.styleable.SettingsMainAttrs
    @JvmField val MenuAttrs: IntArray = R.styleable.MenuAttrs
    @JvmField val CompoundEqualizerToggle: IntArray = R.styleable.CompoundEqualizerToggle
    @JvmField val CompoundCircleEqualizer: IntArray = R.styleable.CompoundCircleEqualizer
    @JvmField val ShadowView: IntArray = R.styleable.ShadowView
    @JvmField val StellioWave: IntArray = R.styleable.StellioWave
    @JvmField val SpectrumBandAttrs: IntArray = R.styleable.SpectrumBandAttrs
    @JvmField val MarqueeTextView: IntArray = R.styleable.MarqueeTextView
    @JvmField val MarqueeTextView_Layout: IntArray = R.styleable.MarqueeTextView_Layout
    @JvmField val AppCompatTheme: IntArray = androidx.appcompat.R.styleable.AppCompatTheme
}
