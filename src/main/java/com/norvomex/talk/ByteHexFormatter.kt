/*
 * Formats one byte as two lowercase hex digits; -1 becomes "ff".
 */
package com.norvomex.talk

internal object ByteHexFormatter : (Byte) -> CharSequence {
    override fun invoke(b: Byte) = "%02x".format(b)
}
