/*
 * Calls MainActivity's CreTalkBridge methods directly, as the page calls them through the
 * JavaScript interface. It checks their device effects through Robolectric shadows: notifications,
 * started activities, insets, audio routing, vibration, window flags, the clipboard, downloads and
 * the media store. Each test starts with launch() from AppTest, and the photo and clipboard tests
 * also call media() to register StubMediaStore under the media store authority. Answers to the
 * page are checked either as bridge return values or as scripts recorded by PageShadow, and
 * sent.last() is used where only the newest script counts.
 */
package com.norvomex.talk

import android.Manifest
import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.os.Vibrator
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.view.WindowManager
import androidx.core.graphics.Insets
import androidx.core.view.ContentInfoCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/** The page bridge's device jobs, called as the page calls window.CreTalkNative. */
class BridgeTest : AppTest() {
  /** A 1×1 PNG. */
  private val png = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", 0)
  private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
  private fun started() = shadowOf(app).nextStartedActivity
  private fun photo(id: Long): Uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "$id")

  /** Starts the media store as the device has it, with three PNG images, the newest id 3. */
  private fun media() {
    Robolectric.setupContentProvider(StubMediaStore::class.java, MediaStore.AUTHORITY)
    StubMediaStore.images.clear()
    // Each run starts from the same three rows, ids 1 to 3, with added times 1001 to 1003;
    // photosNeedPermissionAndComeNewestFirst reads 1003 back as addedSec for id 3.
    for (id in 1L..3L) StubMediaStore.images.add(StubMediaStore.Image(id, "p$id.png", "image/png", 1000 + id, png))
  }

  @Test fun backAsksThePageFirst() {
    launch()
    activity.onBackPressedDispatcher.onBackPressed()
    // The first back press is answered with the JSON string true, meaning the page handled it, so
    // the task stays. The second is answered with null, so the activity moves its task to the
    // back.
    shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("\"true\"")
    assertFalse(shadowOf(activity).isTaskMovedToBack)
    activity.onBackPressedDispatcher.onBackPressed()
    shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue(null)
    assertTrue(shadowOf(activity).isTaskMovedToBack)
  }

  @Test fun visibilityFollowsTheLifecycleAndResumeClearsNotifications() {
    launch()
    bridge.notifyMsg("grp1", "개발팀", "안녕", 1, "[]")
    // A per-room counter and the FCM token are both stored, so the checks after resume can show
    // that only the cnt_ key is removed.
    prefs.edit().putInt("cnt_grp1", 3).putString("fcm_token", "t").commit()
    controller.pause().stop()
    assertFalse(NotifService.appVisible)
    assertEquals("window._nativeAppVisible=false", sent.last())
    // The flag is cleared by hand, so the check after resume proves that resuming sets it again.
    NotifService.resetBadge = false
    controller.start().resume()
    assertTrue(NotifService.appVisible)
    assertTrue(NotifService.resetBadge)
    assertEquals("window._nativeAppVisible=true", sent.last())
    // Resuming is expected to cancel every notification, including the one notifyMsg posted above.
    assertEquals(0, nm.allNotifications.size)
    assertFalse(prefs.contains("cnt_grp1"))
    assertTrue(prefs.contains("fcm_token"))
  }

  @Test fun notificationTapOpensItsTopicAfter400ms() {
    launch()
    val open = "window._openTopicFromNotif && window._openTopicFromNotif(\"grp1\")"
    controller.newIntent(Intent(app, MainActivity::class.java).putExtra("nav_topic", "grp1"))
    // The open call is delayed, so right after the new intent nothing has been sent yet.
    assertFalse(open in sent)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    // A pause and resume after the delay must not replay the topic; the script is counted exactly
    // once after another second.
    controller.pause().resume()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    assertEquals(1, sent.count { it == open })
    PageShadow.sent.clear()
    // An empty nav_topic must send no open call at all.
    controller.newIntent(Intent(app, MainActivity::class.java).putExtra("nav_topic", ""))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    assertFalse(sent.any { "_openTopicFromNotif" in it })
  }

  @Test fun contentRootIsPaddedByTheLargerOfBarsAndKeyboard() {
    launch()
    val root = activity.findViewById<View>(android.R.id.content)
    // For each side the padding takes the larger of the two insets: at the bottom the keyboard's
    // 800 beats the bars' 48, and at the top the bars' 60 beats the keyboard's 0.
    ViewCompat.dispatchApplyWindowInsets(root, WindowInsetsCompat.Builder()
      .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 60, 0, 48))
      .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 800)).build())
    assertEquals(listOf(0, 60, 0, 800), listOf(root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom))
  }

  @Test fun pastedImageGoesToThePageAndTextIsHandedBack() {
    launch(); media()
    // The clip holds an image URI item followed by a text item. The image is consumed and sent to
    // the page as base64 plus its MIME type, and the text item is returned for the WebView's
    // normal paste.
    val clip = ClipData("paste", arrayOf("image/png", "text/plain"), ClipData.Item(photo(1)))
    clip.addItem(ClipData.Item("hello"))
    val rest = ViewCompat.performReceiveContent(webView,
      ContentInfoCompat.Builder(clip, ContentInfoCompat.SOURCE_CLIPBOARD).build())
    val b64 = Base64.encodeToString(png, Base64.NO_WRAP)
    // The image script arrives asynchronously, so the test waits for it instead of checking at
    // once.
    waitFor("the pasted image") { sent.any { it.startsWith("window._onNativeImagePaste") } }
    assertEquals("window._onNativeImagePaste && window._onNativeImagePaste(${JSONObject.quote(b64)},${JSONObject.quote("image/png")})", sent.last())
    assertEquals("hello", rest!!.clip.getItemAt(0).text)
  }

  @Test fun deviceIdIsAndroidIdAndVersionCodeIsBuiltIn() {
    launch()
    // ANDROID_ID is written after launch, so the bridge is expected to read it at call time.
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
    assertEquals("a1b2c3", bridge.getDeviceId())
    assertEquals(202023, bridge.getVersionCode())
  }

  @Test fun callAudioRoutesToSpeakerOrEarpieceAndRestores() {
    launch()
    val am = app.getSystemService(AudioManager::class.java)
    // The earpiece is listed first, so routing to the speaker shows that the device is chosen by
    // type and not by its place in the list.
    val speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()
    val earpiece = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build()
    shadowOf(am).setAvailableCommunicationDevices(listOf(earpiece, speaker))
    am.mode = AudioManager.MODE_NORMAL
    bridge.startCallAudio(true)
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.mode)
    assertEquals(AudioAttributes.USAGE_VOICE_COMMUNICATION,
      shadowOf(am).lastAudioFocusRequest.audioFocusRequest.audioAttributes.usage)
    assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, am.communicationDevice!!.type)
    // mode=3 is AudioManager.MODE_IN_COMMUNICATION; 1 and 2 are the platform type codes for the
    // built-in earpiece and speaker, so the speaker is both wanted and current.
    assertEquals("mode=3 want=SPK(2) cur=2 avail=[1,2] active=true", bridge.getAudioRoute())
    bridge.startCallAudio(false)
    assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, am.communicationDevice!!.type)
    // recommitAudioRoute clears the communication device at once and sets the wanted one again
    // after a delay; 250 ms of looper time is enough for the earpiece to return.
    bridge.recommitAudioRoute()
    assertNull(am.communicationDevice)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
    assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, am.communicationDevice!!.type)
    bridge.stopCallAudio()
    assertEquals(AudioManager.MODE_NORMAL, am.mode)
    assertNull(am.communicationDevice)
    // Stopping must abandon the same focus request that starting made.
    assertEquals(shadowOf(am).lastAudioFocusRequest.audioFocusRequest, shadowOf(am).lastAbandonedAudioFocusRequest)
  }

  @Test fun dialKeepsDigitsAndPlusOnly() {
    launch()
    // Everything except digits and plus is dropped, so this number becomes +15550100000; input
    // that leaves nothing, such as abc, starts no activity.
    bridge.dial("+1 (555) 010-0000")
    val i = started()
    assertEquals(Intent.ACTION_DIAL, i.action)
    assertEquals("tel:+15550100000", i.dataString)
    bridge.dial("abc")
    assertNull(started())
  }

  @Test fun callVibrationRepeatsItsWaveformUntilStopped() {
    launch()
    val v = shadowOf(app.getSystemService(Vibrator::class.java))
    bridge.startCallVibrate()
    assertTrue(v.isVibrating)
    // The pattern waits 0 ms, vibrates 700 ms and then pauses 900 ms. Repeat index 0 loops the
    // whole waveform until stopCallVibrate cancels it.
    assertArrayEquals(longArrayOf(0, 700, 900), v.pattern)
    assertEquals(0, v.repeat)
    bridge.stopCallVibrate()
    assertFalse(v.isVibrating)
  }

  @Test fun cacheKeyIs64HexFromTheKeystoreAndStable() {
    launch()
    // Without an AndroidKeyStore provider the bridge returns an empty key. With
    // StubAndroidKeyStore registered, the key is 64 lowercase hex characters, which is 32 bytes,
    // and it is the same on every call; the finally block removes the provider so later tests see
    // no keystore again.
    assertEquals("", bridge.getCacheKey())   // no keystore: empty key
    java.security.Security.addProvider(StubAndroidKeyStore())
    try {
      val key = bridge.getCacheKey()
      assertTrue(key, key.matches(Regex("[0-9a-f]{64}")))
      assertEquals(key, bridge.getCacheKey())
    } finally { java.security.Security.removeProvider("AndroidKeyStore") }
  }

  @Test fun downloadReportsProgressThenDoneAndOpensTheFile() {
    launch()
    val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
    val dlPrefs = app.getSharedPreferences("cretalk_downloads", 0)
    // The slash and colon in the name become underscores, and the relative path is resolved
    // against the app's own origin.
    bridge.downloadFile("/files/9", "a/b:c.txt", "t1")
    waitFor("the download request") { dlPrefs.contains("t1") }
    val req = shadowOf(dm.getRequest(dlPrefs.getLong("t1", -1)))
    assertEquals("a_b_c.txt", req.title)
    assertEquals("https://app.example/files/9", req.uri.toString())
    // the device's download service reports its bytes
    req.totalSize = 2_048_000
    // 512,000 of 2,048,000 bytes is 25 percent, which is reported as a progress event with an
    // empty file name.
    req.bytesSoFar = 512_000
    waitFor("progress") { sent.any { it.contains("(\"t1\",\"progress\",25,\"\")") } }
    req.status = DownloadManager.STATUS_SUCCESSFUL
    // Success reports 100 together with the cleaned file name.
    waitFor("done") { sent.any { it.contains("(\"t1\",\"done\",100,\"a_b_c.txt\")") } }
    // The key gone points at id 999, which matches no request, so getDownloadedKeys leaves it out
    // of the answer and also removes it from the preferences.
    dlPrefs.edit().putLong("gone", 999).commit()
    assertEquals("[\"t1\"]", bridge.getDownloadedKeys("[\"t1\",\"gone\"]"))
    assertFalse(dlPrefs.contains("gone"))
    bridge.openDownloadedFile("t1")
    assertEquals(Intent.ACTION_VIEW, started().action)
    // An unknown key starts no intent; the page instead gets a message that the file cannot be
    // found.
    bridge.openDownloadedFile("unknown")
    assertTrue(sent.last().contains("받은 파일을 찾을 수 없습니다"))
  }

  @Test fun openUrlViewsTheLink() {
    launch()
    bridge.openUrl("https://example.org/doc")
    val i = started()
    assertEquals(Intent.ACTION_VIEW, i.action)
    assertEquals("https://example.org/doc", i.dataString)
  }

  @Test fun secureFlagIsSetAndCleared() {
    launch()
    bridge.setSecureFlag(true)
    assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
    bridge.setSecureFlag(false)
    assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
  }

  @Test fun notifyMsgShowsInboxLinesAndSkipsARepeatedSeq() {
    launch()
    // The notification is posted under the topic's hashCode as its id, with inbox lines parsed
    // from the JSON array.
    bridge.notifyMsgSeq("grp1", "개발팀", "b: 2", 2, """["a: 1","b: 2"]""", "7")
    val n = nm.getNotification("grp1".hashCode())
    assertEquals("개발팀", n.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("b: 2", n.extras.getString(Notification.EXTRA_TEXT))
    assertEquals(2, n.number)
    assertEquals(listOf("a: 1", "b: 2"), n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!!.map { it.toString() })
    // After cancelAll, a second call with the same seq 7 posts nothing, because that seq has
    // already been notified.
    app.getSystemService(NotificationManager::class.java).cancelAll()
    bridge.notifyMsgSeq("grp1", "개발팀", "b: 2", 2, """["a: 1","b: 2"]""", "7")
    assertEquals(0, nm.allNotifications.size)
  }

  @Test fun clipboardGivesTheImageOrSaysWhatItHolds() {
    launch(); media()
    // An empty clipboard gives an err JSON. A media-store image URI gives mime plus base64 bytes
    // equal to the stored PNG. A text-only clip gives an err that starts with the item count.
    assertEquals("{\"err\":\"클립보드 비어있음\"}", bridge.getClipboardImage())
    val cm = app.getSystemService(ClipboardManager::class.java)
    cm.setPrimaryClip(ClipData.newUri(app.contentResolver, "img", photo(2)))
    val img = JSONObject(bridge.getClipboardImage())
    assertEquals("image/png", img.getString("mime"))
    assertArrayEquals(png, Base64.decode(img.getString("b64"), 0))
    cm.setPrimaryClip(ClipData.newPlainText("t", "hello"))
    assertTrue(JSONObject(bridge.getClipboardImage()).getString("err").startsWith("항목 1개, "))
  }

  @GraphicsMode(GraphicsMode.Mode.NATIVE)   // thumbnails are decoded by ImageDecoder
  @Test fun photosNeedPermissionAndComeNewestFirst() {
    launch(); media()
    assertFalse(bridge.hasPhotoPermission())
    bridge.requestPhotoPermission()
    // The permission is asked with request code 4001; the grant below is made through the shadow
    // because no dialog runs here.
    assertEquals(4001, shadowOf(activity).lastRequestedPermission.requestCode)
    shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
    assertTrue(bridge.hasPhotoPermission())
    val recent = JSONArray(bridge.getRecentPhotos(2))
    // getRecentPhotos(2) returns the two newest rows, id 3 then id 2, each with a non-empty
    // thumbnail.
    assertEquals(listOf(3L, 2L), (0 until recent.length()).map { recent.getJSONObject(it).getLong("id") })
    assertTrue(recent.getJSONObject(1).getString("thumb").isNotEmpty())
    val latest = JSONObject(bridge.getLatestPhoto())
    assertEquals(listOf(3L, 1003L), listOf(latest.getLong("id"), latest.getLong("addedSec")))
    assertTrue(latest.getString("thumb").isNotEmpty())
    val data = JSONObject(bridge.getPhotoData(2))
    assertEquals(listOf("p2.png", "image/png"), listOf(data.getString("name"), data.getString("mime")))
    assertArrayEquals(png, Base64.decode(data.getString("b64"), 0))
  }

  @Test fun bridgeAnswersOnlyTheAppsOwnPages() {
    launch()
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
    shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
    webView.loadUrl("https://app.example.org/")
    // Once the WebView is on another host, every bridge call answers empty or does nothing;
    // loading a localhost page below makes the bridge answer again.
    assertEquals("", bridge.getDeviceId())
    assertFalse(bridge.hasPhotoPermission())
    assertEquals("", bridge.getClipboardImage())
    bridge.dial("123")
    assertNull(started())
    // called from the page's own thread while the UI thread is busy (here: this test waiting)
    assertEquals("", java.util.concurrent.Executors.newSingleThreadExecutor().submit<String> { bridge.getDeviceId() }.get())
    webView.loadUrl("http://localhost:1420/")
    assertEquals("a1b2c3", bridge.getDeviceId())
  }

  @Test fun ipcMessagesReachRustWithTheWebViewAndItsUrl() {
    launch()
    val ipc = shadowOf(webView).getJavascriptInterface("ipc") as Ipc
    // postMessage sends each message to native code, which logs it under the Rust tag with the
    // WebView id and its current URL. The null message adds no log line, as the one-element list
    // shows.
    ipc.postMessage("""{"cmd":"ping"}""")
    ipc.postMessage(null)
    assertEquals(listOf("ipc webview=${webView.id} url=https://app.example/ message={\"cmd\":\"ping\"}"),
      ShadowLog.getLogsForTag("Rust").map { it.msg })
  }
}
