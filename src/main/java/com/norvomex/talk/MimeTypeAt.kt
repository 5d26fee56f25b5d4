package com.norvomex.talk

import android.content.ClipDescription

/** Reads the MIME type at index [i], or "" if [desc] or the type is null. For joinToString transform. */
internal class MimeTypeAt(private val desc: ClipDescription?) : (Int) -> CharSequence {
    /**
     * The fallback covers only null values, so indices must stay below mimeTypeCount.
     */
    override fun invoke(i: Int) = desc?.getMimeType(i) ?: ""
}
