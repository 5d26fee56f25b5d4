package com.norvomex.talk

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

/**
 * 알림 폴링 서비스(포그라운드).
 * - 웹앱이 startNotifService로 넘긴 token/apikey로 chat 서버의 안 읽은 메시지를 주기적으로 조회
 * - 앱이 보이는 중이면 알림 생략, 내 메시지·음소거 방·이미 알린 topic#seq 생략
 * - 방마다 알림 하나(같은 방은 교체) + 방별 카운트를 배지 숫자로
 */
class NotifService : android.app.Service() {

  @Volatile private var poller: Thread? = null
  // 이 서비스가 이미 알린 topic#seq, 방 키별 카운트. 폴링 스레드에서만 씀.
  private val shown = HashSet<String>()
  private val counts = HashMap<String, Int>()

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // startForegroundService 직후 바로 포그라운드로.
    startForeground(ONGOING_ID, ongoing())
    // poller를 먼저 넣고 시작해야 새 스레드가 자신을 poller로 본다.
    if (poller?.isAlive != true) Thread { pollLoop() }.also { poller = it }.start()
    return Service.START_STICKY
  }

  override fun onDestroy() {
    poller?.interrupt()
    poller = null
    super.onDestroy()
  }

  private fun ongoing(): android.app.Notification {
    val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      nm.createNotificationChannel(NotificationChannel(POLL_CHANNEL_ID, "알림 폴링", NotificationManager.IMPORTANCE_LOW))
    }
    return NotificationCompat.Builder(this, POLL_CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_notify).setContentTitle("크레톡").setContentText("새 메시지 확인 중")
      .setOngoing(true).setPriority(NotificationCompat.PRIORITY_LOW).build()
  }

  /** 알림 폴링: 바로 한 번, 이후 POLL_INTERVAL_MS마다. token이 비거나 서비스가 끝나면 멈춤. */
  private fun pollLoop() {
    val me = Thread.currentThread()
    while (poller === me && token.isNotEmpty()) {
      try { checkUnread() } catch (_: Exception) {}   // 통신/JSON 오류는 무시하고 계속
      try { Thread.sleep(POLL_INTERVAL_MS) } catch (_: InterruptedException) { return }
    }
  }

  private fun checkUnread() {
    // 앱이 다시 보였으면 배지 카운트부터 리셋
    if (resetBadge) { counts.clear(); resetBadge = false }
    val url = java.net.URL("https://chat.example/api/unread?apikey=" + java.net.URLEncoder.encode(apikey, "UTF-8"))
    val conn = url.openConnection() as java.net.HttpURLConnection
    conn.connectTimeout = 2500; conn.readTimeout = 2500
    conn.setRequestProperty("Authorization", "Token $token")
    val txt = conn.inputStream.bufferedReader().use { it.readText() }
    conn.disconnect()
    val msgs = org.json.JSONObject(txt).optJSONArray("msgs") ?: return
    for (i in 0 until msgs.length()) {
      val m = msgs.optJSONObject(i) ?: continue
      if (appVisible) return   // 포그라운드면 생략
      val topic = m.optString("topic", "")
      val from = m.optString("from", "")
      // 자기 메시지(다른 기기에서 보냄)면 알림 안 함
      if (from.isNotEmpty() && from == myUid) continue
      // p2p 대화는 보낸 사람(from)을 방 키로 씀 (CreTalkFcm과 같음)
      val roomKey = if (topic.startsWith("p2p") && from.isNotEmpty()) from else topic
      if (roomKey in mutedTopics) continue   // 음소거 방
      if (!shown.add(topic + "#" + m.optString("seq", ""))) continue   // 이미 알린 건
      val n = (counts[roomKey] ?: 0) + 1
      counts[roomKey] = n
      show(roomKey, topicNames[roomKey] ?: "크레톡", m.optString("content", ""), n)
    }
  }

  private fun show(roomKey: String, title: String, body: String, count: Int) {
    val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      nm.createNotificationChannel(NotificationChannel(CreTalkFcm.CHANNEL_ID, "메시지", NotificationManager.IMPORTANCE_HIGH))
    }
    val pi = Intent(this, MainActivity::class.java).apply {
      flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
      putExtra("nav_topic", roomKey)
    }.let { PendingIntent.getActivity(this, roomKey.hashCode(), it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT) }
    val n = NotificationCompat.Builder(this, CreTalkFcm.CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_notify).setColor(0xFFF78429.toInt())
      .setContentTitle(title).setContentText(body).setNumber(count)
      .setAutoCancel(true).setContentIntent(pi).setPriority(NotificationCompat.PRIORITY_HIGH)
      .build()
    // 같은 방은 같은 id → 이전 알림을 교체
    nm.notify(roomKey.hashCode(), n)
  }

  companion object {
    const val POLL_CHANNEL_ID = "cretalk_poll"
    const val ONGOING_ID = 7001
    const val POLL_INTERVAL_MS = 15_000L
    @Volatile var appVisible = false
    @Volatile var resetBadge = false
    @Volatile var token = ""
    @Volatile var apikey = ""
    @Volatile var myUid = ""
    @Volatile var mutedTopics: MutableSet<String> = java.util.Collections.newSetFromMap(java.util.concurrent.ConcurrentHashMap())
    @Volatile var topicNames: Map<String, String> = emptyMap()
  }
}
