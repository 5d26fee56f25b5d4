package com.norvomex.talk

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * FCM 수신 서비스.
 * - 토큰 발급/갱신 → 폰에 저장 + MainActivity로 웹앱에 전달
 * - 앱이 보이는 중이면 알림 생략
 * - 백그라운드면 data.title/data.content 로 알림 표시 + 방별 카운트 +1
 */
class CreTalkFcm : FirebaseMessagingService() {

  override fun onNewToken(token: String) {
    // 토큰을 폰에 저장
    getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_TOKEN, token).apply()
    // 웹앱에 토큰 전달
    MainActivity.injectPushToken(token)
  }

  override fun onMessageReceived(msg: RemoteMessage) {
    val kind = msg.data["what"] ?: "msg"
    // Any "what" value other than "msg" is treated as a read signal from another device, and a
    // missing "what" counts as a message.
    if (kind != "msg") { clearRoomNotifs(msg.data); return }
    // This check runs first so that a visible app never does the network round trips below.
    if (NotifService.appVisible) return   // 포그라운드면 생략
    val topic = msg.data["topic"] ?: ""
    val xfrom = msg.data["xfrom"] ?: ""
    // 자기 메시지(다른 기기에서 보냄)면 알림 안 함
    if (xfrom.isNotEmpty() && xfrom == lookupMe()) return
    // p2p 대화는 보낸 사람(xfrom)을 방 키로 씀
    val roomKey = if (topic.startsWith("p2p") && xfrom.isNotEmpty()) xfrom else topic
    val body = msg.notification?.body ?: msg.data["content"] ?: ""
    if (body.isEmpty()) return
    if (isMuted(roomKey)) return   // 음소거 방 = 알림 안 함
    // seq 기준 디듀프 — 이미 알린 건이면 생략
    if (alreadyNotified(roomKey, msg.data["seq"] ?: "")) return
    // 서버가 허용하지 않으면 생략
    if (!askPushAllowed(roomKey)) return
    val title = lookupName(roomKey) ?: msg.notification?.title ?: msg.data["title"] ?: "크레톡"
    show(roomKey, title, body, topic)
  }

  /** 서버에 이 방의 푸시 알림 허용 여부를 물음(웹 쿠키 사용). 쿠키 없음·실패 = 허용. */
  private fun askPushAllowed(topic: String): Boolean {
    return try {
      val cookie = android.webkit.CookieManager.getInstance().getCookie("https://chat.example") ?: ""
      if (cookie.isEmpty()) return true
      // The topic is URL-encoded because room keys may hold characters that are not valid in a
      // query string.
      val url = java.net.URL("https://chat.example/api/push-allowed?device=android&topic=" + java.net.URLEncoder.encode(topic, "UTF-8"))
      val conn = url.openConnection() as java.net.HttpURLConnection
      conn.connectTimeout = 2500; conn.readTimeout = 2500
      conn.setRequestProperty("Cookie", cookie)
      val txt = conn.inputStream.bufferedReader().use { it.readText() }
      conn.disconnect()
      val j = org.json.JSONObject(txt)
      val allow = j.optBoolean("allowed", true)
      if (!allow) android.util.Log.i("CreTalk", "push/skip:" + topic + "|" + j.optString("why"))
      allow
    } catch (e: Exception) { true }   // 통신오류 = 허용
  }

  /** 같은 topic#seq 알림 중복 생성 방지 — SharedPrefs에 최근 200개까지 기록. 이미 있으면 true. */
  private fun alreadyNotified(topic: String, seq: String): Boolean {
    // Without both parts there is no reliable key, so deduplication is skipped and the message is
    // shown.
    if (topic.isEmpty() || seq.isEmpty()) return false
    return try {
      val sp = getSharedPreferences(PREFS, MODE_PRIVATE)
      val key = "$topic#$seq"
      val raw = sp.getString("notified", "") ?: ""
      val list = if (raw.isEmpty()) mutableListOf() else raw.split(",").toMutableList()
      if (list.contains(key)) true
      else {
        // Keys are kept oldest first and the oldest is dropped first. The 201st distinct key
        // evicts the first, so a very old seq could notify again.
        list.add(key); while (list.size > 200) list.removeAt(0)
        sp.edit().putString("notified", list.joinToString(",")).apply(); false
      }
    } catch (_: Exception) { false }
  }

  /** 유저 토픽 맵의 '내 uid'(__myuid__, 다른 기기 자기메시지 거름용). */
  private fun lookupMe(): String {
    return try {
      val sp = getSharedPreferences(PREFS, MODE_PRIVATE)
      val raw = sp.getString(KEY_NAMES, "") ?: ""
      if (raw.isEmpty()) "" else org.json.JSONObject(raw).optString("__myuid__", "")
    } catch (_: Exception) { "" }
  }

  /** 유저 토픽 맵(토픽 → 이름) 조회. SharedPreference 'topic_names'에 JSON으로 저장돼 있음. */
  private fun lookupName(topic: String): String? {
    if (topic.isEmpty()) return null
    return try {
      val sp = getSharedPreferences(PREFS, MODE_PRIVATE)
      val raw = sp.getString(KEY_NAMES, "") ?: ""
      if (raw.isEmpty()) null
      else org.json.JSONObject(raw).optString(topic, "").ifEmpty { null }
    } catch (_: Exception) { null }
  }

  /** 음소거 방 여부(유저 토픽 맵의 "__muted__" 배열). */
  private fun isMuted(topic: String): Boolean {
    if (topic.isEmpty()) return false
    return try {
      val sp = getSharedPreferences(PREFS, MODE_PRIVATE)
      val raw = sp.getString(KEY_NAMES, "") ?: ""
      if (raw.isEmpty()) false
      else {
        val arr = org.json.JSONObject(raw).optJSONArray("__muted__") ?: return false
        var found = false
        for (i in 0 until arr.length()) if (arr.optString(i) == topic) { found = true; break }
        found
      }
    } catch (_: Exception) { false }
  }

  /** 같은 방 알림 카운트 +1. */
  private fun bumpCount(topic: String): Int {
    val sp = getSharedPreferences(PREFS, MODE_PRIVATE)
    val k = "cnt_$topic"
    // This keeps growing until clearRoomNotifs removes the cnt_ entry. For example, a stored 2
    // becomes 3 and the text reads "body  외 2건".
    val n = sp.getInt(k, 0) + 1
    sp.edit().putInt(k, n).apply()
    return n
  }

  private fun show(topic: String, title: String, body: String, origTopic: String = "") {
    val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "메시지", NotificationManager.IMPORTANCE_HIGH))
    }
    // Using topic.hashCode() as the request code gives each room its own PendingIntent.
    // FLAG_UPDATE_CURRENT refreshes its nav_topic extra.
    val pi = Intent(this, MainActivity::class.java).apply {
      flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
      putExtra("nav_topic", topic)
    }.let { PendingIntent.getActivity(this, topic.hashCode(), it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT) }
    // 큰 아이콘에 앱 아이콘
    val bmp: android.graphics.Bitmap? = try { android.graphics.BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher) } catch (_: Exception) { null }
    val cnt = bumpCount(topic)
    val show = if (cnt > 1) "$body  외 ${cnt - 1}건" else body
    val b = NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_notify).setColor(0xFFF78429.toInt())
      .setContentTitle(title).setContentText(show)
      .setStyle(NotificationCompat.BigTextStyle().bigText(show))
      .setAutoCancel(true).setContentIntent(pi).setPriority(NotificationCompat.PRIORITY_HIGH)
    if (bmp != null) b.setLargeIcon(bmp)
    // Reusing the same id per room replaces the previous notification instead of adding a new one.
    nm.notify(topic.hashCode(), b.build())
    if (origTopic.isNotEmpty()) try {
      // This records which notification id a server topic ended up under, since a p2p roomKey
      // differs from its topic.
      getSharedPreferences(PREFS, MODE_PRIVATE).edit().putInt("ntf_$origTopic", topic.hashCode()).apply()
    } catch (_: Exception) {}
  }

  /** 다른 기기에서 읽은 방 — 그 방들의 알림을 **각 방 개별 cancel** + 카운트 삭제.
   *  cancelAll은 안 읽은 다른 방 알림까지 지우므로 쓰지 않음. */
  private fun clearRoomNotifs(data: Map<String, String>) {
    // This runs on a separate thread because it makes two network calls.
    Thread {
      try {
        val topics = askRecentReads()
        var cleared = 0
        // An empty reply cannot be told apart from a failure, so both are reported the same way
        // and nothing is cancelled.
        if (topics.isEmpty()) { note("read/clear:물음실패|0건"); return@Thread }
        val sp = getSharedPreferences(PREFS, MODE_PRIVATE)
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val ed = sp.edit()
        // The id saved under ntf_ by show is cancelled (a p2p room is shown under the sender),
        // together with the cnt_ key of the room key that id came from.
        for (t in topics) {
          val id = sp.getInt("ntf_$t", t.hashCode())
          nm.cancel(id); ed.remove("ntf_$t").remove("cnt_$t"); cleared++
          sp.all.keys.filter { it.startsWith("cnt_") && it.substring(4).hashCode() == id }.forEach { ed.remove(it) }
        }
        ed.apply()
        note("read/clear:" + topics.joinToString(",") + "|" + cleared + "건")   // 서버에 진단 기록
      } catch (_: Exception) {}
    }.start()
  }

  /** 최근 60초 안에 읽은 방들. 실패면 빈 목록. */
  private fun askRecentReads(): List<String> {
    return try {
      val cookie = android.webkit.CookieManager.getInstance().getCookie("https://chat.example") ?: ""
      if (cookie.isEmpty()) return emptyList()
      val conn = java.net.URL("https://chat.example/api/recent-reads?within=60").openConnection() as java.net.HttpURLConnection
      conn.connectTimeout = 2500; conn.readTimeout = 2500
      conn.setRequestProperty("Cookie", cookie)
      val txt = conn.inputStream.bufferedReader().use { it.readText() }
      conn.disconnect()
      val arr = org.json.JSONObject(txt).optJSONArray("rooms") ?: return emptyList()
      (0 until arr.length()).map { arr.getString(it) }
    } catch (_: Exception) { emptyList() }
  }

  /** 진단 한 줄을 서버에 남김(client-diag). */
  private fun note(line: String) {
    Thread {
      try {
        val cookie = android.webkit.CookieManager.getInstance().getCookie("https://chat.example") ?: ""
        if (cookie.isEmpty()) return@Thread
        val conn = java.net.URL("https://chat.example/api/client-diag").openConnection() as java.net.HttpURLConnection
        conn.requestMethod = "POST"; conn.connectTimeout = 2500; conn.readTimeout = 2500; conn.doOutput = true
        conn.setRequestProperty("Cookie", cookie); conn.setRequestProperty("Content-Type", "application/json")
        val body = org.json.JSONObject().put("tag", "push.state").put("vis", "hidden")
          .put("info", org.json.JSONObject().put("state", line).put("dev", "android")).toString()
        conn.outputStream.use { it.write(body.toByteArray()) }
        conn.inputStream.use { it.readBytes() }; conn.disconnect()
      } catch (_: Exception) {}
    }.start()
  }

  companion object {
    const val CHANNEL_ID = "cretalk_messages"
    const val PREFS = "cretalk_push"
    const val KEY_TOKEN = "fcm_token"
    const val KEY_NAMES = "topic_names"
    /**
     * Returns "" when no token has been stored yet.
     */
    fun savedToken(ctx: Context): String =
      ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TOKEN, "") ?: ""
  }
}
