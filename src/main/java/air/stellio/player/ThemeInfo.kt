/*
 * Immutable pair of a theme's package name and path.
 */
package air.stellio.player

class ThemeInfo(val themePackage: String, val themePath: String)
