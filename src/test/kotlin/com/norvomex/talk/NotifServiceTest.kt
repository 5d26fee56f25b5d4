/*
 * Starts NotifService as the page does, through the bridge, and then runs it with Robolectric so
 * its poll thread reads the unread messages from the server state. The first test hides the app
 * and expects one notification out of three messages. The second keeps the app visible and expects
 * no notification, and then a __fcm_only__ call must stop the service.
 */
package com.norvomex.talk

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class NotifServiceTest : AppTest() {
  /**
   * Room titles, the muted list and the caller's own uid, in the keys the bridge reads.
   */
  private val names = """{"grp1":"개발팀","__muted__":["grp2"],"__myuid__":"me"}"""
  private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
  private fun messageNotifs() = nm.allNotifications.filter { it.channelId == CreTalkFcm.CHANNEL_ID }

  /** The page starts the service through the bridge; the device then runs it. */
  private fun startService(): Intent {
    bridge.startNotifService("tok1", "key 1", names)
    val intent = shadowOf(app).nextStartedService
    // A built service only runs when its lifecycle calls are made, so create and startCommand are
    // called here to start polling.
    Robolectric.buildService(NotifService::class.java, intent).create().startCommand(0, 1)
    return intent
  }

  @Test fun pollNotifiesOnlyTheNamedRoomWhileTheAppIsHidden() {
    serverFile("unread", """
      {"topic":"grp1","from":"u2","seq":"1","content":"안녕하세요"}
      {"topic":"grp2","from":"u3","seq":"2","content":"음소거 방"}
      {"topic":"grp3","from":"me","seq":"3","content":"내 메시지"}
    """.trimIndent())
    launch()
    controller.pause().stop()
    startService()
    waitFor("a message notification") { messageNotifs().isNotEmpty() }
    // Waits a little past the first notification, so that any further one would have time to
    // appear.
    Thread.sleep(500)
    val posted = messageNotifs()
    assertEquals(1, posted.size)
    assertEquals("개발팀", posted[0].extras.getString(Notification.EXTRA_TITLE))
    assertEquals("안녕하세요", posted[0].extras.getString(Notification.EXTRA_TEXT))
  }

  @Test fun visibleAppGetsNoNotificationAndFcmOnlyStopsTheService() {
    serverFile("unread", """{"topic":"grp1","from":"u2","seq":"1","content":"안녕하세요"}""")
    launch()
    val intent = startService()
    Thread.sleep(2000)
    assertEquals(0, messageNotifs().size)
    bridge.startNotifService("tok1", "key 1", """{"__fcm_only__":true}""")
    assertEquals(intent.component, shadowOf(app).nextStoppedService.component)
  }
}
