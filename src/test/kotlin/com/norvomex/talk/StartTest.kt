/*
 * Launches the activity with a push token already cached, checks its start page, ipc bridge,
 * injected token and version name, and prints what the page received.
 */
package com.norvomex.talk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The README's start command runs this: it prints what the page received. */
class StartTest : AppTest() {
  @Test fun appStartsWithItsPageBridgesAndTheCachedPushToken() {
    prefs.edit().putString("fcm_token", "cached\"token").commit()
    launch()
    assertEquals(TauriActivity.START_URL, webView.url)
    assertNotNull(shadowOf(webView).getJavascriptInterface("ipc"))
    // The quote in the cached token must arrive backslash-escaped inside a JavaScript string
    // literal.
    assertTrue(sent.contains("window.__CRETALK_PUSH_TOKEN=\"cached\\\"token\";"))
    assertEquals("2.2.23", bridge.getVersionName())
    println("page loaded: ${webView.url}")
    sent.forEach { println("page received: $it") }
  }
}
