/*
 * Renders an AudioDeviceInfo as its numeric type constant, in decimal text.
 */
package com.norvomex.talk

import android.media.AudioDeviceInfo

internal object AudioDeviceTypeText : (AudioDeviceInfo) -> CharSequence {
    override fun invoke(info: AudioDeviceInfo) = info.type.toString()
}
