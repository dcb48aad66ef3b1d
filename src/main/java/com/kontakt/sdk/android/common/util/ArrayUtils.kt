/*
 * Formats bytes as space-separated uppercase hex, e.g. [10, -70] gives "0A BA".
 */
package com.kontakt.sdk.android.common.util

object ArrayUtils {
    fun bytesToString(bytes: ByteArray) = bytes.joinToString(" ") { "%02X".format(it) }
}
