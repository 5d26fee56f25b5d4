/*
 * Lambda formatting each byte as two lowercase hex digits; 10 becomes "0a".
 */
package com.norvomex.talk

internal val CacheKeyByteFormatter: (Byte) -> CharSequence = { b -> "%02x".format(b) }
