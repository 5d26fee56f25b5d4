/*
 * Whenever the system reports added audio devices, calls MainActivity.ensureCommDevice, ignoring
 * which devices arrived.
 */
package com.norvomex.talk

import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo

class DeviceAddedCallback(private val activity: MainActivity) : AudioDeviceCallback() {
    override fun onAudioDevicesAdded(added: Array<AudioDeviceInfo>) {
        activity.ensureCommDevice()
    }
}
