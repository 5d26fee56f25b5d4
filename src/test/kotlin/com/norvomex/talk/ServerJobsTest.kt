/*
 * Tests the jobs that reach the app's server: self-update through PackageInstaller, install
 * results, the restart report, FCM token delivery, and FCM pushes with read-clearing. Server
 * answers are set by writing files into AppTest's state folder, and what the app reported is read
 * back through diag(). login() sets a session cookie for both the app and chat hosts. update()
 * clears the recorded scripts and then waits for a showToast with the expected text, so each check
 * sees only its own outcome. RefusingInstaller makes createSession throw, which drives the
 * fallback to the system install screen.
 */
package com.norvomex.talk

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import android.webkit.CookieManager
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.IOException

/** A device whose installer refuses new sessions. */
@Implements(PackageInstaller::class)
class RefusingInstaller : ShadowPackageInstaller() {
  @Implementation
  override fun createSession(params: PackageInstaller.SessionParams): Int = throw IOException("installer busy")
}

/** The jobs that talk to the app's server (the stand-in in stubs/server). */
class ServerJobsTest : AppTest() {
  private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
  private val apk get() = File(app.cacheDir, "update.apk")

  private fun login() {
    CookieManager.getInstance().setCookie("https://app.example", "sid=s1")
    CookieManager.getInstance().setCookie("https://chat.example", "sid=s1")
  }

  /** The server holds [name] (a release of [size] bytes) and gives the sha256 of [current]. */
  private fun release(name: String, size: Int, current: String? = name) {
    // Each byte is index times 31 plus the name length, so releases with different names differ in
    // content and hash.
    serverFile("releases/$name", "").writeBytes(ByteArray(size) { (it * 31 + name.length).toByte() })
    // The release-name file picks the release whose hash the server gives; with null it keeps its
    // earlier value.
    if (current != null) serverFile("release-name", current)
  }

  private fun update(url: String, toast: String) {
    PageShadow.sent.clear()
    bridge.downloadAndInstallApkV2(url)
    waitFor("toast '$toast'") { sent.any { it.startsWith("window.showToast") && toast in it } }
  }

  @Test fun selfUpdateDownloadsChecksAndCommitsAnInstallSession() {
    login(); launch()
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    release("talk-2.2.24.apk", 1_000_000)
    update("/releases/talk-2.2.24.apk", "설치를 시작했습니다")
    assertEquals(1_000_000L, apk.length())
    assertEquals(1, app.packageManager.packageInstaller.mySessions.size)
    // The version running before the install is saved so that the next start can report the
    // restart.
    assertEquals("2.2.23", prefs.getString("pending_install_from", null))
    waitFor("the session reports") {
      // The log must hold the commit with its session id, the completed download of 1,000,000
      // bytes with a matching hash, and the committed state.
      diag().let { "session/committed" in it && "dl/완료:1000000|hash/일치" in it && it.any { l -> l.startsWith("session/commit:id=") } }
    }
  }

  @Test fun selfUpdateRefusesWhatItCannotTrust() {
    login(); launch()
    shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
    // Without permission to install, the app opens the unknown-sources settings for its own
    // package and reports perm/없음.
    update("/releases/a.apk", "설치 권한이 필요합니다")
    val settings = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
    assertEquals("package:com.norvomex.talk", settings.dataString)
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    // A full address outside the app's host is refused before anything is downloaded.
    update("https://evil.example/x.apk", "허용되지 않은 업데이트 주소입니다")
    update("/releases/a.apk", "업데이트 검증 정보를 받지 못했습니다")   // no hash on the server
    release("talk.apk", 1_000_000)
    // The hash served still belongs to talk.apk, and other.apk's bytes differ, so verification
    // fails and the downloaded file must be deleted.
    release("other.apk", 1_000_001, current = null)
    update("/releases/other.apk", "업데이트 파일 검증 실패 — 설치하지 않습니다")
    assertFalse(apk.exists())
    update("/releases/missing.apk", "다운로드 실패 (서버 응답 404)")
    release("small.apk", 100)
    // Here the served hash matches, so the file is refused for its size, and the toast quotes the
    // byte count.
    update("/releases/small.apk", "다운로드 파일 이상 (100 bytes)")
    // Each of the six failures adds one diag line in order; only the first three are checked word
    // for word.
    waitFor("the reports") { diag().size >= 6 }
    assertEquals(listOf("perm/없음", "url/거부:https://evil.example/x.apk", "hash/없음"), diag().take(3))
  }

  @Config(shadows = [PageShadow::class, RefusingInstaller::class])
  @Test fun refusedSessionFallsBackToTheInstallScreen() {
    login(); launch()
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    release("talk.apk", 1_000_000)
    update("/releases/talk.apk", "설치창을 엽니다")
    // When createSession throws, the app opens ACTION_VIEW on a FileProvider URI for the cached
    // APK, with the package-archive MIME type.
    waitFor("the install screen") { shadowOf(app).peekNextStartedActivity() != null }
    val view = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, view.action)
    assertEquals("content://com.norvomex.talk.fileprovider/cache/update.apk", view.dataString)
    assertEquals("application/vnd.android.package-archive", view.type)
  }

  @Test fun installResultsReachTheUser() {
    login(); launch()
    val result = Intent(app, MainActivity::class.java).setAction("com.norvomex.talk.INSTALL_RESULT")
    val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
    controller.newIntent(Intent(result).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
      .putExtra(Intent.EXTRA_INTENT, confirm))
    // PENDING_USER_ACTION starts the confirmation intent carried in EXTRA_INTENT; the resume that
    // follows must not start it again.
    assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)
    controller.pause().resume()
    assertNull("a result is handled once", shadowOf(app).nextStartedActivity)
    controller.newIntent(Intent(result).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
    assertEquals("설치 완료 (새 방식)", ShadowToast.getTextOfLatestToast())
    controller.newIntent(Intent(result).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE)
      .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no space"))
    // STATUS_FAILURE_STORAGE is status 6 and is shown with its message; both outcomes also reach
    // diag as result lines.
    assertEquals("설치 실패(6): no space", ShadowToast.getTextOfLatestToast())
    waitFor("the result reports") { "result/6:no space" in diag() && "result/0:" in diag() }
  }

  @Test fun restartAfterAnInstallIsReportedOnce() {
    login()
    prefs.edit().putString("pending_install_from", "2.2.23")
      .putLong("pending_install_at", System.currentTimeMillis() - 90_000).commit()
    launch()
    waitFor("the restart report") { diag().any { it.startsWith("result/재시작:") } }
    assertTrue(diag()[0], diag()[0].matches(Regex("result/재시작:2\\.2\\.23→2\\.2\\.23\\|9[01]초\\|installer=.*")))
    // Both keys are removed once the report is made, so the resume below must not add a second
    // restart line.
    assertFalse(prefs.contains("pending_install_from") || prefs.contains("pending_install_at"))
    controller.pause().resume()
    Thread.sleep(500)
    assertEquals(1, diag().count { it.startsWith("result/재시작:") })
  }

  @Test fun newFcmTokenIsStoredAndGivenToThePage() {
    // Registering FirebaseInitProvider under its authority sets up the default FirebaseApp from
    // the app's resources.
    Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.norvomex.talk.firebaseinitprovider")
    assertEquals(app.getString(R.string.google_app_id), FirebaseApp.getInstance().options.applicationId)
    launch()
    // onNewToken both saves the token and hands it to the page as a window global.
    Robolectric.buildService(CreTalkFcm::class.java).create().get().onNewToken("fcm-2")
    idle()
    assertEquals("fcm-2", CreTalkFcm.savedToken(app))
    assertEquals("window.__CRETALK_PUSH_TOKEN=\"fcm-2\";", sent.last())
  }

  private fun push(vararg data: Pair<String, String>) =
    fcm.onMessageReceived(RemoteMessage.Builder("talk@fcm.googleapis.com").setData(mapOf(*data)).build())
  private val fcm by lazy { Robolectric.buildService(CreTalkFcm::class.java).create().get() }
  private fun text(room: String) = nm.getNotification(room.hashCode())?.extras?.getString(Notification.EXTRA_TEXT)

  @Test fun pushMessagesNotifyPerRoomUnlessFiltered() {
    login()
    NotifService.appVisible = false
    prefs.edit().putString("topic_names", """{"grp1":"개발팀","__muted__":["grp2"],"__myuid__":"me"}""").commit()
    serverFile("blocked-topics", "grp4")
    // Pushes carry data only; xfrom is the sender, and the title comes from topic_names.
    push("topic" to "grp1", "xfrom" to "u2", "seq" to "1", "content" to "첫 글")
    val first = nm.getNotification("grp1".hashCode())
    assertEquals("개발팀", first.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("첫 글", text("grp1"))
    push("topic" to "grp1", "xfrom" to "u2", "seq" to "2", "content" to "둘째 글")
    // A second message in the same room replaces the notification and adds the number of other
    // messages to the text.
    assertEquals("둘째 글  외 1건", text("grp1"))
    push("topic" to "p2p_u2_me", "xfrom" to "u2", "seq" to "3", "content" to "안녕")
    // A p2p topic is filed under its sender, so this notification's id is the hash of u2.
    assertEquals("안녕", text("u2"))
    // Each of these must post nothing: the caller's own uid, a push with no content, a muted room,
    // a repeated seq, and a room the server lists in blocked-topics.
    push("topic" to "grp3", "xfrom" to "me", "seq" to "4", "content" to "내 글")
    push("topic" to "grp3", "xfrom" to "u2", "seq" to "5")
    push("topic" to "grp2", "xfrom" to "u2", "seq" to "6", "content" to "음소거")
    push("topic" to "grp1", "xfrom" to "u2", "seq" to "2", "content" to "둘째 글 다시")
    push("topic" to "grp4", "xfrom" to "u2", "seq" to "7", "content" to "서버 거부")
    assertEquals(listOf(null, null, null), listOf("grp3", "grp2", "grp4").map { text(it) })
    // The repeated seq 2 left grp1's text unchanged.
    assertEquals("둘째 글  외 1건", text("grp1"))
  }

  @Test fun readSignalClearsTheRoomsTheServerLists() {
    login()
    NotifService.appVisible = false
    push("topic" to "grp1", "xfrom" to "u2", "seq" to "1", "content" to "a")
    push("topic" to "grp2", "xfrom" to "u2", "seq" to "2", "content" to "b")
    push("topic" to "p2p_u2_me", "xfrom" to "u2", "seq" to "3", "content" to "c")   // shown under u2
    val now = System.currentTimeMillis() / 1000
    // Each line holds a topic and a read time in seconds; grp2's time is 300 seconds in the past,
    // and the expected report leaves it out, so two rooms are cleared.
    serverFile("reads", "grp1 $now\ngrp2 ${now - 300}\np2p_u2_me $now")
    push("what" to "read")
    waitFor("the read report") { "read/clear:grp1,p2p_u2_me|2건" in diag() }
    // The p2p room's notification, shown under u2, is cleared together with grp1's, and so are
    // their cnt_ and ntf_ keys; grp2 keeps its notification and its counter.
    assertEquals(listOf(null, null), listOf(text("grp1"), text("u2")))
    assertEquals("b", text("grp2"))
    assertFalse(prefs.all.keys.any { it in setOf("cnt_grp1", "ntf_grp1", "cnt_u2", "ntf_p2p_u2_me") })
    assertTrue(prefs.contains("cnt_grp2"))
  }
}
