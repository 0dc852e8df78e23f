/*
 * Stand-in for ActionBar-PullToRefresh's Options (chrisbanes), because the library is not served
 * by any package registry.
 */
package uk.co.senab.actionbarpulltorefresh.library

class Options private constructor(
    val headerTransformer: HeaderTransformer?,
    val headerLayout: Int,
    val refreshOnUp: Boolean
) {
    class Builder {
        private var headerTransformer: HeaderTransformer? = null
        private var headerLayout = 0
        private var refreshOnUp = false

        fun headerTransformer(transformer: HeaderTransformer) = apply { headerTransformer = transformer }

        fun headerLayout(layoutId: Int) = apply { headerLayout = layoutId }

        /** True: the refresh starts when the pulled finger is lifted, not as soon as it is pulled far enough. */
        fun refreshOnUp(enabled: Boolean) = apply { refreshOnUp = enabled }

        fun build() = Options(headerTransformer, headerLayout, refreshOnUp)
    }
}
