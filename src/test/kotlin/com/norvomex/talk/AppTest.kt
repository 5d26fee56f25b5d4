/*
 * Runs MainActivity under Robolectric with a WebView shadow that records every script the activity
 * evaluates, so subclasses can check the page-facing calls in the order they were made. Subclasses
 * call launch() to set up the activity and fire onPageStarted. They then reach the WebView, the
 * CreTalkNative bridge and the cretalk_push preferences through getters that look them up again
 * from the current controller on each access. Before each test the server's state folder is
 * emptied and NotifService.token is cleared. A poll loop from an earlier test runs only while the
 * token is non-empty, so clearing it stops that loop.
 */
package com.norvomex.talk

import android.app.Application
import android.os.Looper
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.io.File

/** Keeps every script the app sends to the page, not only the last one. */
@Implements(WebView::class)
class PageShadow : ShadowWebView() {
  @Implementation
  override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
    // The script is recorded before the base shadow handles it, so the list keeps every script in
    // the order it was sent.
    sent.add(script)
    super.evaluateJavascript(script, callback)
  }

  /**
   * One list is shared by every WebView and thread; a copy-on-write list lets test threads read it
   * while scripts are still being added, and launch() empties it.
   */
  companion object { val sent = java.util.concurrent.CopyOnWriteArrayList<String>() }
}

/** MainActivity started as the launcher starts it; the test plays the page's part. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageShadow::class])
abstract class AppTest {
  val app: Application = RuntimeEnvironment.getApplication()
  lateinit var controller: ActivityController<MainActivity>
  val activity: MainActivity get() = controller.get()
  val webView get() = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
  val bridge get() = shadowOf(webView).getJavascriptInterface("CreTalkNative") as MainActivity.CreTalkBridge
  val prefs get() = app.getSharedPreferences("cretalk_push", 0)
  val sent: List<String> get() = PageShadow.sent
  /** The server stand-in's state folder (stubs/server/AppServer.java). */
  val state = File(System.getProperty("stubs.dir"), "state")

  @Before fun clearServer() {
    state.listFiles()?.forEach { it.deleteRecursively() }
    NotifService.token = ""
  }

  fun launch(): MainActivity {
    PageShadow.sent.clear()
    shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
    controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    // the start page begins to load, as the WebView reports it
    shadowOf(webView).webViewClient.onPageStarted(webView, webView.url, null)
    return activity
  }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /**
   * Each round drains the main looper before sleeping, so posted UI callbacks can run while
   * background threads work. The deadline is checked only when the condition is false, so a
   * condition that already holds returns at once.
   */
  fun waitFor(what: String, seconds: Int = 10, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!cond()) {
      check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
      idle(); Thread.sleep(50)
    }
  }

  fun serverFile(name: String, text: String) = File(state, name).apply { parentFile.mkdirs(); writeText(text) }

  /** The "state" lines the app reported to the server's client-diag. */
  fun diag(): List<String> = File(state, "diag.log").takeIf { it.exists() }?.readLines()
    ?.map { org.json.JSONObject(it).getJSONObject("info").getString("state") } ?: emptyList()
}
