// Stand-in for the device's media store, which Robolectric lacks: a content provider for the
// authority "media" that serves the images in [images] as MediaStore.Images.Media rows
// (_id, date_added, _display_name, mime_type), their type and their bytes. A test starts it with
// Robolectric.setupContentProvider, as the device does.
package com.norvomex.talk

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.Images.Media
import java.io.File
import java.io.FileNotFoundException

class StubMediaStore : ContentProvider() {
  class Image(val id: Long, val name: String, val mime: String, val addedSec: Long, val bytes: ByteArray)

  companion object { val images = java.util.concurrent.CopyOnWriteArrayList<Image>() }

  override fun onCreate() = true

  /** The image a content://media/…/ID address names, or null for a table address. */
  private fun one(uri: Uri): Image? = uri.lastPathSegment?.toLongOrNull()?.let { id -> images.firstOrNull { it.id == id } }

  private fun rows(uri: Uri): List<Image> =
    if (uri.lastPathSegment?.toLongOrNull() == null) images.toList() else listOfNotNull(one(uri))

  override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
    val cols = projection ?: arrayOf(Media._ID, Media.DATE_ADDED, Media.DISPLAY_NAME, Media.MIME_TYPE)
    val cursor = MatrixCursor(cols)
    var found = rows(uri).sortedBy { it.addedSec }
    if (sortOrder?.trim()?.endsWith("DESC", ignoreCase = true) == true) found = found.reversed()
    for (im in found) cursor.addRow(cols.map {
      when (it) { Media._ID -> im.id; Media.DATE_ADDED -> im.addedSec; Media.DISPLAY_NAME -> im.name; Media.MIME_TYPE -> im.mime; else -> null }
    })
    return cursor
  }

  override fun getType(uri: Uri): String? = one(uri)?.mime

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
    val im = one(uri) ?: throw FileNotFoundException(uri.toString())
    val f = File(context!!.cacheDir, "media-" + im.id).apply { writeBytes(im.bytes) }
    return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
  }

  override fun insert(uri: Uri, values: ContentValues?): Uri? = null
  override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
