/*
 * Plain holder of a nullable string and an int.
 */
package io.marketing.dialogs

class StringIntPair(val first: String?, val second: Int)
