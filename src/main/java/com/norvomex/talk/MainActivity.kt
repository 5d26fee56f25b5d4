/*
 * Hosts the app's WebView page and gives it native Android features through a JavaScript interface
 * object that onWebViewCreate registers. Page script calls a bridge method, which checks the
 * current page host, does its work on a background thread or the UI thread, and reports back by
 * evaluating window callbacks through wv. Lifecycle callbacks tell the page and NotifService
 * whether the app is visible, and they take two kinds of intent: self-update install results and
 * notification taps carrying a topic. Call audio state lives in activity fields shared by
 * startCallAudio, ensureCommDevice, recommitAudioRoute and stopCallAudio; recommit and stop do
 * nothing until a start has set callAudioActive. The APK self-update streams a download, checks
 * its SHA-256 against the server value, and commits a PackageInstaller session whose result comes
 * back to this activity as a new intent.
 */
package com.norvomex.talk

import androidx.activity.enableEdgeToEdge

class MainActivity : TauriActivity() {

    /**
     * Null until onWebViewCreate runs. Every push into the page goes through wv?, so calls made
     * before then are dropped without error, and handleNavIntent leaves its extra on the intent so
     * a later resume can retry it.
     */
    private var wv: android.webkit.WebView? = null

    // 통화 중 등록하는 오디오 장치 콜백(stopCallAudio에서 해제).
    private var audioDevCallback: android.media.AudioDeviceCallback? = null

    // 통화 중 네이티브 오디오(모드/스피커 라우팅) 관련 상태.
    private var callAudioActive = false
    /**
     * The last speaker choice passed to startCallAudio: true routes to the built-in speaker, false
     * to the earpiece. startCallAudio updates it even while a call is already active, so
     * ensureCommDevice and the delayed restore in recommitAudioRoute always use the latest choice.
     */
    private var desiredSpeaker = false
    /**
     * Captured only on the first startCallAudio of a call, while callAudioActive is false. A
     * second start therefore cannot overwrite the pre-call mode with the in-call one, and
     * stopCallAudio can restore the real previous value.
     */
    private var savedAudioMode = 0
    /**
     * Pre-call speakerphone state. stopCallAudio writes it back only on the pre-Android-12 path;
     * on newer versions clearCommunicationDevice is used instead.
     */
    private var savedSpeaker = false
    // Android 12+ 통신 장치 강제용: 포커스 요청 객체 + 장치/모드 변경 리스너.
    // 모드 전환/장치 변경 때마다 desiredSpeaker에 맞는 장치를 다시 적용한다.
    private var callFocusReq: android.media.AudioFocusRequest? = null
    /**
     * The exact listener instances are kept because removeOnCommunicationDeviceChangedListener and
     * removeOnModeChangedListener in stopCallAudio need the same objects that were added.
     */
    private var commDevListener: android.media.AudioManager.OnCommunicationDeviceChangedListener? = null
    private var modeListener: android.media.AudioManager.OnModeChangedListener? = null

    /**
     * Fetched on first use and reused by all the audio code, so every listener and retry talks to
     * the same AudioManager.
     */
    private val audioManager by lazy { getSystemService(AUDIO_SERVICE) as android.media.AudioManager }
    /**
     * Main-looper handler used for the delayed route retries, so retries run on the same thread as
     * the listener callbacks and the bridge's runOnUiThread blocks.
     */
    private val mainHandler by lazy { android.os.Handler(android.os.Looper.getMainLooper()) }

    /**
     * Back presses are handled by the OnBackPressedCallback added in onCreate, which asks the page
     * first.
     */
    override val handleBackNavigation: Boolean = false

    // 통신용(VoIP) 출력 장치를 desiredSpeaker에 맞춰 강제한다(Android 12+).
    // 적용 후 실제로 바뀌었는지 확인하고, 아니면 300ms 간격으로 최대 3번 재시도한다.
    internal fun ensureCommDevice(attempt: Int = 0) {
        // Exceptions are swallowed because this runs from audio listeners and posted retries,
        // where an exception has no caller to handle it.
        try {
            // The check also ends pending retry chains and late listener calls once stopCallAudio
            // has cleared the flag.
            if (!callAudioActive) return
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                val wantType = if (desiredSpeaker) android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                               else android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                val cur = audioManager.communicationDevice
                // Devices are compared by type, not by object identity, because AudioDeviceInfo
                // instances from separate queries can differ for the same physical device.
                if (cur != null && cur.type == wantType) return // 이미 원하는 장치 --> 끝
                var target: android.media.AudioDeviceInfo? = null
                // Takes the first available communication device of the wanted type. If none is
                // listed, target stays null and nothing is set, but the check below still runs and
                // schedules retries in case the device appears later.
                for (d in audioManager.availableCommunicationDevices) {
                    if (d.type == wantType) { target = d; break }
                }
                if (target != null) {
                    audioManager.setCommunicationDevice(target)
                }
                // set 후 검증: 원하는 장치로 실제 전환됐는지 확인하고, 무시됐으면 지연 후 재시도.
                val after = audioManager.communicationDevice
                // Some devices accept setCommunicationDevice but keep the old route, so the route
                // is read back instead of trusting the call.
                if (after != null && after.type == wantType) return
                // Worked chain: attempt 0 fails and posts attempt 1 at about 300 ms, then 2 at
                // about 600 ms and 3 at about 900 ms. Attempt 3 posts nothing more, so there are
                // at most four tries per chain. Every listener call starts a new chain at 0, so
                // chains can overlap.
                if (attempt < 3) {
                    mainHandler.postDelayed({ ensureCommDevice(attempt + 1) }, 300)
                }
            } else {
                // The pre-Android-12 path sets the deprecated speakerphone flag once and does no
                // read-back or retry.
                @Suppress("DEPRECATION")
                audioManager.isSpeakerphoneOn = desiredSpeaker
            }
        } catch (e: Exception) {}
    }

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        // EdgeToEdge는 super.onCreate 이전에 켠다.
        enableEdgeToEdge()
        // enableEdgeToEdge has to run before super.onCreate, as the existing comment says; the
        // base class creates the WebView later, and that later call sets wv through
        // onWebViewCreate.
        super.onCreate(savedInstanceState)

        // Passing this as the lifecycle owner ties the callback to the activity, and true enables
        // it from the start, so the system default back action never runs while the activity
        // exists.
        onBackPressedDispatcher.addCallback(this, object : androidx.activity.OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val w = wv
                // Without a WebView there is no page to ask, so the task goes to the background
                // instead of the activity finishing.
                if (w == null) { moveTaskToBack(true); return }
                // 웹이 뒤로가기를 처리하면(window._androidBack이 true 반환) 그대로 두고,
                // 아니면 앱을 백그라운드로.
                w.evaluateJavascript(
                    "(function(){try{return window._androidBack?String(!!window._androidBack()):'false'}catch(e){return 'false'}})()"
                ) { result ->
                    val consumed = result != null && result.contains("true")
                    // evaluateJavascript hands back the JSON encoding of the returned value, so
                    // the page's 'true' arrives as "true" inside quotes; contains catches that. A
                    // missing handler or a thrown error yields 'false', and the app moves to the
                    // background.
                    if (!consumed) moveTaskToBack(true)
                }
            }
        })
    }

    // 설치 결과 인텐트면 처리하고, 아니면 푸시 탭(nav_topic) 이동을 처리.
    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent matters because onResume, which follows onNewIntent, reads
        // getIntent(); without this it would reprocess the launch intent instead of the new one.
        setIntent(intent)
        // An install result is handled first, and a matching intent is never passed on to topic
        // navigation.
        if (handleInstallResult(intent)) return
        handleNavIntent(intent)
    }

    // [설치] 세션 설치 결과 인텐트 처리. 처리했으면 true.
    private fun handleInstallResult(intent: android.content.Intent?): Boolean {
        // A null intent also fails this check, because the safe call gives null, which differs
        // from the action string.
        if (intent?.action != "com.norvomex.talk.INSTALL_RESULT") return false
        // The action is cleared so the onResume after onNewIntent, and later resumes, don't
        // handle the same result again.
        intent.action = null
        // Logs which extras arrived, or the word for none, before anything is parsed, so a
        // malformed result still leaves a record.
        reportInstall("result/수신:extras=${intent.extras?.keySet()?.joinToString(",") ?: "없음"}")
        // A missing status defaults to STATUS_FAILURE, so an intent without extras ends in the
        // failure toast.
        val status = intent.getIntExtra(android.content.pm.PackageInstaller.EXTRA_STATUS, android.content.pm.PackageInstaller.STATUS_FAILURE)
        val msg = intent.getStringExtra(android.content.pm.PackageInstaller.EXTRA_STATUS_MESSAGE) ?: ""
        // The installer message is cut to 300 characters to keep the diagnostic record short.
        reportInstall("result/$status:${msg.take(300)}")
        when (status) {
            // STATUS_PENDING_USER_ACTION(-1): 시스템이 설치창(EXTRA_INTENT)을 넘겨줌 → 띄운다.
            android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // From Android 13 the typed getParcelableExtra is used; older versions use the
                // deprecated untyped call.
                val confirmIntent = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
                    intent.getParcelableExtra(android.content.Intent.EXTRA_INTENT, android.content.Intent::class.java)
                else @Suppress("DEPRECATION") intent.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT)
                // 다른 앱이 보낸 결과일 수 있으므로 이 앱 자신의 화면을 열거나 URI 권한을 넘기는 인텐트는 띄우지 않는다.
                val grants = android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION or android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                // Example: an intent that carries FLAG_GRANT_READ_URI_PERMISSION gives a non-zero
                // AND with grants and is refused. If nothing resolves, the package comparison is
                // null against packageName and passes, and the resulting startActivity exception
                // is caught and shown as a toast.
                if (confirmIntent != null && confirmIntent.resolveActivity(packageManager)?.packageName != packageName
                    && confirmIntent.flags and grants == 0) {
                    // NEW_TASK is added to the confirmation intent before it is launched.
                    confirmIntent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    try { startActivity(confirmIntent) } catch (e: Exception) {
                        _installToast("설치창 열기 실패: ${e.message ?: ""}")
                    }
                } else _installToast("설치창을 받지 못했습니다")
            }
            android.content.pm.PackageInstaller.STATUS_SUCCESS -> _installToast("설치 완료 (새 방식)")
            else -> _installToast("설치 실패($status): ${intent.getStringExtra(android.content.pm.PackageInstaller.EXTRA_STATUS_MESSAGE) ?: ""}")
        }
        // Returns true for success, failure and pending alike, so onNewIntent never treats an
        // install result as a navigation intent.
        return true
    }

    /**
     * Posts to the UI thread so it can be called from the install-result path on any thread; toast
     * errors are ignored.
     */
    private fun _installToast(msg: String) {
        runOnUiThread { try { android.widget.Toast.makeText(this, msg, android.widget.Toast.LENGTH_LONG).show() } catch (_: Exception) {} }
    }

    // 푸시 인텐트에서 nav_topic을 꺼내 400ms 뒤 웹의 _openTopicFromNotif로 전달한다.
    private fun handleNavIntent(intent: android.content.Intent?) {
        // Only intents created by notifyMsgSeq's PendingIntent carry this extra; any other intent
        // returns here.
        val topic = intent?.getStringExtra("nav_topic") ?: return
        // With an empty topic or no WebView the extra stays on the intent, so the next onResume
        // can try again once the page exists.
        if (topic.isEmpty() || wv == null) return
        // Removed before the delayed post, so a resume within the 400 ms cannot schedule the same
        // topic twice.
        intent.removeExtra("nav_topic")
        // The topic is taken off the intent so the onResume after onNewIntent, and later
        // resumes, don't open it again. While wv is null it stays for the next resume.
        // JSONObject.quote turns the topic into a quoted, escaped JavaScript string literal.
        wv?.postDelayed({
            // Runs on the UI thread because View.postDelayed delivers on the view's thread. The
            // 400 ms delay gives the resumed page time before the call; if the function is not
            // defined, the && guard makes the call a no-op.
            wv?.evaluateJavascript(
                "window._openTopicFromNotif && window._openTopicFromNotif(${org.json.JSONObject.quote(topic)})", null)
        }, 400)
    }

    override fun onStart() {
        super.onStart()
        // onStart, onResume, onStop and onPause all write the same static flag; the last one to
        // run decides what NotifService sees.
        NotifService.appVisible = true
        wv?.evaluateJavascript("window._nativeAppVisible=true", null)
    }

    override fun onStop() {
        super.onStop()
        // Going out of view always clears the flag, unlike onPause, which clears it only when the
        // screen is off.
        NotifService.appVisible = false
        wv?.evaluateJavascript("window._nativeAppVisible=false", null)
    }

    override fun onResume() {
        super.onResume()
        // Set again on every resume, because onPause may have cleared it while the screen was off.
        NotifService.appVisible = true
        // 앱이 다시 보이면 안 읽음 배지도 리셋
        NotifService.resetBadge = true
        wv?.evaluateJavascript("window._nativeAppVisible=true", null)
        // [설치] 현재 인텐트가 설치 결과면 처리.
        handleInstallResult(intent)
        // [설치] 설치 시작 후 앱이 다시 떴으면 경과 시간과 설치 출처를 서버에 기록.
        try {
            // Same preferences file that installViaSession writes with commit() just before the
            // session is committed.
            val sp = getSharedPreferences("cretalk_push", MODE_PRIVATE)
            val pending = sp.getString("pending_install_from", null)
            // The marker exists only when a previous run got as far as committing a session
            // install, so normal resumes skip this block.
            if (pending != null) {
                // Elapsed seconds since the commit. Example: saved at 1,000,000 ms and resumed at
                // 1,045,500 ms gives 45,500 / 1000 = 45. A missing timestamp counts from 0.
                val sec = (System.currentTimeMillis() - sp.getLong("pending_install_at", 0L)) / 1000
                // If the installer lookup throws, "?" is logged in place of the installer package.
                val installer = try { packageManager.getInstallSourceInfo(packageName).installingPackageName } catch (_: Exception) { "?" }
                // pending holds the version name that was running at commit, and VERSION_NAME is
                // the one running now, so a completed update logs two different names.
                reportInstall("result/재시작:${pending}→${BuildConfig.VERSION_NAME}|${sec}초|installer=${installer}")
                // Both keys are removed so the restart is reported only once.
                sp.edit().remove("pending_install_from").remove("pending_install_at").apply()
            }
        } catch (_: Exception) {}
        // 푸시 탭으로 떴다면 이동 토픽 처리.
        handleNavIntent(intent)
        // 재개 시 모든 알림 제거 + cnt_ 카운트 초기화
        try {
            val mgr = getSystemService(NOTIFICATION_SERVICE) as android.app.NotificationManager
            // Cancels every notification this app posted, including the per-topic ones from
            // notifyMsgSeq.
            mgr.cancelAll()
            val sp = getSharedPreferences("cretalk_push", MODE_PRIVATE)
            val edit = sp.edit()
            // Works on a snapshot of the key set and removes all keys with the cnt_ prefix in one
            // editor; apply writes asynchronously.
            sp.all.keys.filter { it.startsWith("cnt_") }.forEach { edit.remove(it) }
            edit.apply()
        } catch (e: Exception) {}
    }

    override fun onPause() {
        super.onPause()
        // 화면이 꺼진 경우에만 background로 전환
        try {
            val pm = getSystemService(android.content.Context.POWER_SERVICE) as android.os.PowerManager
            // Only an off screen counts as going to the background; a pause with the screen on,
            // such as a dialog or split screen, keeps the app marked visible.
            if (!pm.isInteractive) {
                NotifService.appVisible = false
                wv?.evaluateJavascript("window._nativeAppVisible=false", null)
            }
        } catch (e: Exception) {}
    }

    override fun onWebViewCreate(webView: android.webkit.WebView) {
        // Stored first, because the token injection and paste handling below all reach the page
        // through wv.
        wv = webView
        // [Edge-to-edge] 콘텐츠 루트(R.id.content)에 system bars + IME(키보드) 인셋을 패딩으로 적용.
        val contentRoot = findViewById<android.view.ViewGroup>(android.R.id.content)
        // With edge-to-edge on, the content would sit under the system bars and the keyboard;
        // padding the content root by both insets keeps the WebView inside the visible area.
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(contentRoot) { v, insets ->
            val bars = insets.getInsets(
                androidx.core.view.WindowInsetsCompat.Type.systemBars() or
                androidx.core.view.WindowInsetsCompat.Type.ime()
            )
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            // Returning CONSUMED stops child views, including the WebView, from applying the same
            // insets a second time.
            androidx.core.view.WindowInsetsCompat.CONSUMED
        }
        // Bridge methods become callable from page script under this interface name; each one
        // checks the page host itself through fromOurSite.
        webView.addJavascriptInterface(CreTalkBridge(), "CreTalkNative")
        // 저장된 FCM 토큰을 웹 전역 변수로 주입.
        live = this
        // live is set just before this, and it must be, because injectPushToken reads the
        // companion's live reference and returns early when it is null. Injecting the cached token
        // gives the page a value before the network fetch finishes.
        val cached = com.norvomex.talk.CreTalkFcm.savedToken(this)
        if (cached.isNotEmpty()) injectPushToken(cached)
        // 토큰을 새로 받아 저장하고 주입.
        try {
            // getToken completes asynchronously; the listener saves the new token under fcm_token
            // and injects it, overwriting the global set from the cache.
            com.google.firebase.messaging.FirebaseMessaging.getInstance().token
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        // A successful task with a null or empty result is ignored, so an empty
                        // token is never stored or injected.
                        val t = task.result ?: ""
                        if (t.isNotEmpty()) {
                            getSharedPreferences("cretalk_push", MODE_PRIVATE)
                                .edit().putString("fcm_token", t).apply()
                            injectPushToken(t)
                        }
                    }
                }
        } catch (_: Exception) {}
        // 알림 권한(Android 13+) 요청.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // Asked only on Android 13 and later and only while not granted, so later WebView
            // creations do not show the dialog again.
            if (checkSelfPermission(
                    android.Manifest.permission.POST_NOTIFICATIONS
                ) != android.content.pm.PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissions(
                    arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
                    9101
                )
            }
        }
        // 이미지 붙여넣기: URI가 있는 항목은 읽어서 base64로 웹에 넘기고, 나머지는 기본 처리로 돌려준다.
        androidx.core.view.ViewCompat.setOnReceiveContentListener(webView, arrayOf("image/*")) { _, payload ->
            val split = payload.partition { it.uri != null }
            // partition splits the payload into items with a content URI and the rest; either part
            // can be null when empty.
            val uriPart = split.first
            if (uriPart != null) {
                val uriClip = uriPart.clip
                // Reading the stream and encoding it to base64 can block, so this runs on a new
                // thread instead of inside the content callback.
                Thread {
                    try {
                        for (i in 0 until uriClip.itemCount) {
                            // Items without a URI are skipped; text-only items are left in
                            // split.second for the WebView.
                            val uri = uriClip.getItemAt(i).uri ?: continue
                            // A provider that reports no type is assumed to give JPEG, so such an
                            // item passes the image check below.
                            val mime = contentResolver.getType(uri) ?: "image/jpeg"
                            if (!mime.startsWith("image/")) continue
                            contentResolver.openInputStream(uri)?.use { ins ->
                                val bytes = ins.readBytes()
                                // Accepts 1 to 31,457,280 bytes (30 × 1024 × 1024); empty or
                                // larger images are skipped without telling the page.
                                if (bytes.size in 1..(30 * 1024 * 1024)) {
                                    // NO_WRAP keeps the base64 on one line, and JSONObject.quote
                                    // turns it into a valid JavaScript string literal.
                                    val b64 = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)
                                    // evaluateJavascript must run on the UI thread, so each image
                                    // is posted back there.
                                    runOnUiThread {
                                        wv?.evaluateJavascript(
                                            "window._onNativeImagePaste && window._onNativeImagePaste(${org.json.JSONObject.quote(b64)},${org.json.JSONObject.quote(mime)})", null)
                                    }
                                }
                            }
                        }
                    } catch (_: Exception) {}
                }.start()
            }
            // URI items count as handled even if reading them later fails; only the rest is
            // returned for the WebView's default handling, and a null remainder means everything
            // was handled.
            split.second
        }
    }

    // [설치 진단] 설치 과정의 각 단계를 서버에 기록(로그인 쿠키가 없으면 생략).
    private fun reportInstall(line: String) {
        // Fire-and-forget on its own thread, so install steps never wait on the network; every
        // error is dropped.
        Thread {
            try {
                // Uses the WebView's cookie for the app host, so records are sent only while the
                // user has a session there.
                val cookie = android.webkit.CookieManager.getInstance().getCookie("https://app.example") ?: ""
                if (cookie.isEmpty()) return@Thread
                val c = java.net.URL("https://app.example/api/client-diag").openConnection() as java.net.HttpURLConnection
                c.requestMethod = "POST"
                // Connect and read timeouts of 2.5 s each, so a diagnostic thread cannot hang for
                // long.
                c.connectTimeout = 2500; c.readTimeout = 2500
                c.doOutput = true
                c.setRequestProperty("Cookie", cookie)
                c.setRequestProperty("Content-Type", "application/json")
                // Body shape:
                // {"tag":"apk.install","vis":"hidden","info":{"state":line,"ver":VERSION_NAME}}.
                val body = org.json.JSONObject()
                    .put("tag", "apk.install").put("vis", "hidden")
                    .put("info", org.json.JSONObject().put("state", line).put("ver", BuildConfig.VERSION_NAME))
                    .toString()
                c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                // The response is read and thrown away so the request is completed before
                // disconnect.
                c.inputStream.use { it.readBytes() }
                c.disconnect()
            } catch (_: Exception) {}
        }.start()
    }

    companion object {
        /**
         * The activity whose WebView was created most recently; it lets the static injectPushToken
         * reach an instance, and it is never cleared here.
         */
        private var live: MainActivity? = null

        // 웹에 FCM 토큰을 전역 변수(window.__CRETALK_PUSH_TOKEN)로 주입.
        @JvmStatic
        fun injectPushToken(token: String) {
            if (token.isEmpty()) return
            // With no live activity the token is dropped here; onWebViewCreate later injects
            // whatever token was saved in preferences.
            val a = live ?: return
            a.runOnUiThread {
                // Backslashes are escaped before quotes; in the other order the backslashes added
                // for the quotes would be doubled. Example: a"b\c becomes a\"b\\c inside the
                // double-quoted literal.
                val escaped = token.replace("\\", "\\\\").replace("\"", "\\\"")
                a.wv?.evaluateJavascript("window.__CRETALK_PUSH_TOKEN=\"$escaped\";", null)
            }
        }
    }

    /**
     * Inner, so its methods can reach the activity's fields and context. JavascriptInterface
     * methods are called off the UI thread, which is why UI and audio work is posted with
     * runOnUiThread.
     */
    inner class CreTalkBridge {
        // 보안: 이 네이티브 브리지는 우리 도메인 / localhost 페이지에서만 동작한다.
        // 다른 페이지에서는 메서드가 아무것도 하지 않는다.
        private fun fromOurSite(): Boolean {
            // null comes from a missing WebView or a page that has not loaded yet; that case is
            // let through.
            val u = currentUrl() ?: return true // 아직 미로딩
            // An unparsable URL or one with no host is rejected.
            val h = try { android.net.Uri.parse(u).host } catch (_: Exception) { null } ?: return false
            // Accepts the exact app host, localhost, and any subdomain of localhost; every other
            // host makes the calling bridge method return early.
            return h == "app.example" || h == "localhost" || h.endsWith(".localhost")
        }

        // WebView URL은 UI 스레드에서만 읽을 수 있어, 다른 스레드에서는 UI 스레드에 맡기고 최대 500ms 기다린다.
        private fun currentUrl(): String? {
            // On the main thread the URL is read directly; posting and then waiting would block
            // the very thread that has to run the post, and the wait would always time out.
            if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
                return try { wv?.url } catch (_: Exception) { null }
            }
            var u: String? = null
            // The latch lets this bridge thread block until the UI thread has stored the URL in u.
            val latch = java.util.concurrent.CountDownLatch(1)
            runOnUiThread {
                u = try { wv?.url } catch (_: Exception) { null }
                latch.countDown()
            }
            // A timeout gives "", which has no host, so the check fails rather than passes.
            if (!latch.await(500, java.util.concurrent.TimeUnit.MILLISECONDS)) return ""
            // May still be null if wv is null, which fromOurSite treats as not loaded yet.
            return u
        }

        // 알림 폴링 서비스 시작. namesJson의 __fcm_only__가 true면 서비스를 멈춘다.
        // __myuid__ / __muted__ 외의 키는 토픽 이름 맵으로 넘긴다.
        @android.webkit.JavascriptInterface
        fun startNotifService(token: String, apikey: String, namesJson: String) {
            // The host check comes first; from any other host, token, apikey and preferences are
            // left untouched.
            if (!fromOurSite()) return
            try {
                // Token and key are written before namesJson is parsed, so invalid JSON, which
                // throws into the outer catch, still leaves them set.
                NotifService.token = token
                NotifService.apikey = apikey
                // The raw JSON is kept in preferences whether or not the service is then started.
                try {
                    getSharedPreferences("cretalk_push", android.content.Context.MODE_PRIVATE).edit()
                        .putString("topic_names", namesJson).apply()
                } catch (_: Exception) {}
                // Example: {"__fcm_only__":true} stops the service and skips all the map building
                // below.
                if (org.json.JSONObject(namesJson).optBoolean("__fcm_only__", false)) {
                    stopService(android.content.Intent(this@MainActivity, NotifService::class.java))
                } else {
                    val obj = org.json.JSONObject(namesJson)
                    NotifService.myUid = obj.optString("__myuid__", "")
                    // A set backed by ConcurrentHashMap, so adds and lookups on different threads
                    // need no extra locking.
                    val muted = java.util.Collections.newSetFromMap(java.util.concurrent.ConcurrentHashMap<String, Boolean>())
                    val mutedArr = obj.optJSONArray("__muted__")
                    if (mutedArr != null) {
                        // optString turns non-string entries into text and gives an empty string
                        // for nulls.
                        for (i in 0 until mutedArr.length()) muted.add(mutedArr.optString(i))
                    }
                    NotifService.mutedTopics = muted
                    // Example: {"__myuid__":"u1","__muted__":["t2"],"t1":"Room"} gives myUid u1,
                    // muted {t2} and names {t1: Room}.
                    val names = java.util.HashMap<String, String>()
                    val keys = obj.keys()
                    while (keys.hasNext()) {
                        val k = keys.next()
                        if (k != "__myuid__" && k != "__muted__") {
                            names[k] = obj.optString(k, "")
                        }
                    }
                    // A new map is built and then assigned in one step, so readers see the old map
                    // or the new one, never a partly filled one.
                    NotifService.topicNames = names
                    val intent = android.content.Intent(this@MainActivity, NotifService::class.java)
                    // Android 8 and later need startForegroundService to start a service from
                    // here; older versions use startService.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        startForegroundService(intent)
                    } else {
                        startService(intent)
                    }
                }
            } catch (_: Exception) {}
        }

        @android.webkit.JavascriptInterface
        fun stopNotifService() {
            if (!fromOurSite()) return
            try {
                // Stopping a service that is not running does nothing; errors are ignored.
                stopService(android.content.Intent(this@MainActivity, NotifService::class.java))
            } catch (_: Exception) {}
        }

        // 기기 고정 식별자(ANDROID_ID).
        @android.webkit.JavascriptInterface
        fun getDeviceId(): String {
            if (!fromOurSite()) return ""
            return try {
                // Returns an empty string on any failure or when the setting is null.
                android.provider.Settings.Secure.getString(
                    contentResolver,
                    android.provider.Settings.Secure.ANDROID_ID
                ) ?: ""
            } catch (_: Exception) { "" }
        }

        // ── 통화 오디오 라우팅 ──────────────────────────────────────────
        // MODE_IN_COMMUNICATION + USAGE_VOICE_COMMUNICATION 포커스 + (Android 12+) 통신 장치 강제.
        // 처음 호출 시 이전 모드/스피커 상태를 저장하고 리스너/콜백을 등록한다.
        @android.webkit.JavascriptInterface
        fun startCallAudio(speaker: Boolean) {
            // All call-audio state changes are posted to the UI thread, so they are ordered with
            // the listener callbacks and retries, which also run there.
            if (!fromOurSite()) return
            runOnUiThread {
                try {
                    val am = audioManager
                    // Updated on every call, so calling start again with a different value
                    // switches the route without registering listeners again.
                    desiredSpeaker = speaker
                    // Setup runs once per call: the saved state, focus request and listeners are
                    // created only on the first start.
                    if (!callAudioActive) {
                        savedAudioMode = am.mode
                        @Suppress("DEPRECATION")
                        savedSpeaker = am.isSpeakerphoneOn
                        // API 26 이상: 통화 시 오디오 포커스 명시 요청.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            val attrs = android.media.AudioAttributes.Builder()
                                .setUsage(android.media.AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build()
                            // Transient gain asks other audio to pause or duck for the call; the
                            // result of the request is not checked.
                            val req = android.media.AudioFocusRequest.Builder(
                                android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                            ).setAudioAttributes(attrs).build()
                            // Kept so stopCallAudio can abandon this exact request.
                            callFocusReq = req
                            am.requestAudioFocus(req)
                        }
                        // Android 12+: 장치 변경/모드 전환 시 통신 장치 재적용.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                            // mainExecutor delivers the callbacks on the main thread, where
                            // ensureCommDevice and its Handler retries also run.
                            commDevListener = android.media.AudioManager.OnCommunicationDeviceChangedListener { _ ->
                                ensureCommDevice()
                            }.also { am.addOnCommunicationDeviceChangedListener(mainExecutor, it) }
                            modeListener = object : android.media.AudioManager.OnModeChangedListener {
                                override fun onModeChanged(mode: Int) { ensureCommDevice() }
                            }.also { am.addOnModeChangedListener(mainExecutor, it) }
                        }
                        // 오디오 장치가 연결/해제되면 통신 장치 재적용.
                        val cb = object : android.media.AudioDeviceCallback() {
                            override fun onAudioDevicesAdded(addedDevices: Array<out android.media.AudioDeviceInfo>?) {
                                ensureCommDevice()
                            }

                            override fun onAudioDevicesRemoved(removedDevices: Array<out android.media.AudioDeviceInfo>?) {
                                ensureCommDevice()
                            }
                        }
                        // Stored before registering so stopCallAudio can unregister this same
                        // callback.
                        audioDevCallback = cb
                        am.registerAudioDeviceCallback(cb, null)
                        // Set only after every registration has succeeded; if one throws, the flag
                        // stays false and the next start repeats the setup.
                        callAudioActive = true
                    }
                    // Set on every start, not only the first, so a mode changed by another app is
                    // put back.
                    am.mode = android.media.AudioManager.MODE_IN_COMMUNICATION
                    // Applies desiredSpeaker now; the listeners reapply it on later device or mode
                    // changes.
                    ensureCommDevice()
                } catch (e: Exception) { /* 오디오 라우팅 실패는 통화 자체를 막지 않음 */ }
            }
        }

        // 모드/포커스는 그대로 두고 통신 장치만 다시 지정한다.
        // API 31+는 clearCommunicationDevice 후 250ms, 900ms에 재지정. API 30 이하는 스피커폰 토글.
        @android.webkit.JavascriptInterface
        fun recommitAudioRoute() {
            if (!fromOurSite()) return
            runOnUiThread {
                try {
                    // Before startCallAudio, or after stopCallAudio, this does nothing.
                    if (!callAudioActive) return@runOnUiThread
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                        // Clearing first forces a real device change, so the route is reapplied
                        // instead of matching the current type and returning early.
                        audioManager.clearCommunicationDevice()
                        // Two delayed passes, at 250 ms and 900 ms, each starting at attempt 0, so
                        // each can schedule up to three more 300 ms retries.
                        mainHandler.postDelayed({ if (callAudioActive) ensureCommDevice(0) }, 250)
                        mainHandler.postDelayed({ if (callAudioActive) ensureCommDevice(0) }, 900)
                    } else {
                        @Suppress("DEPRECATION")
                        audioManager.isSpeakerphoneOn = false
                        // The pre-Android-12 path turns the speaker off, then 250 ms later
                        // restores desiredSpeaker, if the call is still active.
                        mainHandler.postDelayed({ if (callAudioActive) audioManager.isSpeakerphoneOn = desiredSpeaker }, 250)
                    }
                } catch (e: Exception) {}
            }
        }

        // 통신 라우트 진단 문자열 반환. Android 12 미만은 mode/스피커만.
        @android.webkit.JavascriptInterface
        fun getAudioRoute(): String {
            // Returns "" when the page host fails the check, and "err:" plus the exception message
            // on failure.
            if (!fromOurSite()) return ""
            return try {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    // Format: "mode=<mode> want=SPK(2)|EAR(1) cur=<type or null> avail=[<types>]
                    // active=<flag>", where the numbers are AudioDeviceInfo type constants.
                    val cur = audioManager.communicationDevice
                    val avail = audioManager.availableCommunicationDevices
                        .joinToString(",") { it.type.toString() }
                    "mode=${audioManager.mode} want=${if (desiredSpeaker) "SPK(2)" else "EAR(1)"} " +
                        "cur=${cur?.type ?: "null"} avail=[$avail] active=$callAudioActive"
                } else {
                    @Suppress("DEPRECATION")
                    "mode=${audioManager.mode} spk=${audioManager.isSpeakerphoneOn}"
                }
            } catch (e: Exception) { "err:${e.message}" }
        }

        @android.webkit.JavascriptInterface
        fun stopCallAudio() {
            if (!fromOurSite()) return
            runOnUiThread {
                try {
                    // Without an active call there is nothing to restore, so saved values are
                    // never written back twice.
                    if (!callAudioActive) return@runOnUiThread
                    // 리스너/콜백 먼저 해제 → 통신 장치 해제 → 포커스 반납 → 모드 복원.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                        // Listeners are removed before clearCommunicationDevice; otherwise the
                        // clear would fire them and ensureCommDevice, with callAudioActive still
                        // true, would set the device again.
                        commDevListener?.let { audioManager.removeOnCommunicationDeviceChangedListener(it) }
                        modeListener?.let { audioManager.removeOnModeChangedListener(it) }
                    }
                    commDevListener = null
                    modeListener = null
                    audioDevCallback?.let { audioManager.unregisterAudioDeviceCallback(it) }
                    audioDevCallback = null
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                        // Android 12 and later release the forced device; older versions put back
                        // the saved speakerphone state instead.
                        audioManager.clearCommunicationDevice()
                    } else {
                        @Suppress("DEPRECATION")
                        audioManager.isSpeakerphoneOn = savedSpeaker
                    }
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        callFocusReq?.let { audioManager.abandonAudioFocusRequest(it) }
                    }
                    callFocusReq = null
                    // Restores the mode saved on the first start of this call.
                    audioManager.mode = savedAudioMode
                    // Cleared last, so any retry still queued on mainHandler sees false and
                    // returns without changing the route.
                    callAudioActive = false
                } catch (e: Exception) { /* ignore */ }
            }
        }

        // 기본 전화앱의 다이얼 화면으로 번호 연결. 숫자와 '+'만 남겨 정제.
        @android.webkit.JavascriptInterface
        fun dial(number: String) {
            if (!fromOurSite()) return
            try {
                // Example: "+12 (34) 56-78" becomes "+12345678". Letters and spaces are dropped,
                // and an input with no digits or '+' returns without opening anything.
                val clean = number.filter { it.isDigit() || it == '+' }
                if (clean.isEmpty()) return
                // ACTION_DIAL only opens the dialer with the number filled in; the user still has
                // to place the call.
                val i = android.content.Intent(android.content.Intent.ACTION_DIAL, android.net.Uri.parse("tel:$clean"))
                i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(i)
            } catch (_: Exception) {}
        }

        // ── 수신 통화 진동 ───────────────
        private fun vibrator(): android.os.Vibrator? = try {
            // Android 12 and later get the default vibrator from VibratorManager; failures give
            // null, and callers then do nothing.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
                (getSystemService(android.content.Context.VIBRATOR_MANAGER_SERVICE) as android.os.VibratorManager).defaultVibrator
            else @Suppress("DEPRECATION") getSystemService(android.content.Context.VIBRATOR_SERVICE) as android.os.Vibrator
        } catch (_: Exception) { null }

        // 반복 진동 패턴(0.7s 진동 → 0.9s 쉼, 무한 반복) 시작.
        @android.webkit.JavascriptInterface
        fun startCallVibrate() {
            if (!fromOurSite()) return
            try {
                val v = vibrator() ?: return
                // Pattern: wait 0 ms, vibrate 700 ms, pause 900 ms. Repeat index 0 loops from the
                // start until stopCallVibrate cancels it.
                val pattern = longArrayOf(0, 700, 900)
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                    v.vibrate(android.os.VibrationEffect.createWaveform(pattern, 0))
                else @Suppress("DEPRECATION") v.vibrate(pattern, 0)
            } catch (_: Exception) {}
        }

        @android.webkit.JavascriptInterface
        fun stopCallVibrate() {
            if (!fromOurSite()) return
            // cancel stops the looping pattern started above.
            try { vibrator()?.cancel() } catch (_: Exception) {}
        }

        // 앱에 내장된 버전 정보.
        @android.webkit.JavascriptInterface
        fun getVersionCode(): Int = BuildConfig.VERSION_CODE

        @android.webkit.JavascriptInterface
        fun getVersionName(): String = BuildConfig.VERSION_NAME

        // 캐시 암호화 키: EncryptedSharedPreferences(Keystore 마스터 키)에 보관. 최초 호출 시 새 키 생성.
        @android.webkit.JavascriptInterface
        fun getCacheKey(): String {
            // Returns an empty string for other hosts and on any Keystore or preferences failure;
            // the page has to treat "" as no key.
            if (!fromOurSite()) return ""
            return try {
                // The master key lives in the Android Keystore, and EncryptedSharedPreferences
                // uses it to encrypt both the preference names and their values.
                val masterKey = androidx.security.crypto.MasterKey.Builder(this@MainActivity)
                    .setKeyScheme(androidx.security.crypto.MasterKey.KeyScheme.AES256_GCM)
                    .build()
                val prefs = androidx.security.crypto.EncryptedSharedPreferences.create(
                    this@MainActivity,
                    "cretalk_secure",
                    masterKey,
                    androidx.security.crypto.EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    androidx.security.crypto.EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
                var key = prefs.getString("cache_key", "") ?: ""
                if (key.isEmpty()) {
                    // 32 random bytes, each formatted as two lowercase hex digits, give a
                    // 64-character key.
                    val bytes = ByteArray(32)
                    java.security.SecureRandom().nextBytes(bytes)
                    key = bytes.joinToString("") { "%02x".format(it) }
                    // Saved on first use, so later calls return the same key until the app data is
                    // cleared.
                    prefs.edit().putString("cache_key", key).apply()
                }
                // Returns the stored or freshly made key.
                key
            } catch (e: Exception) {
                // Keystore 사용 실패 시 빈 키.
                ""
            }
        }

        // APK 업데이트: 우리 서버의 releases 경로에서만 받고, 서버가 알려준 SHA-256과 일치할 때만 설치.
        // 설치는 PackageInstaller 세션, 실패 시 ACTION_VIEW 설치창으로 폴백.
        @android.webkit.JavascriptInterface
        fun downloadAndInstallApkV2(url: String) = downloadAndInstallApk(url)

        @android.webkit.JavascriptInterface
        fun downloadAndInstallApk(url: String) {
            // All network and file work happens on a new thread; the JavaScript call returns at
            // once, and progress is reported through toastJs and reportInstall.
            if (!fromOurSite()) return
            Thread {
                try {
                    // 0) 설치 권한 없으면 설정창으로 유도
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O &&
                        !packageManager.canRequestPackageInstalls()) {
                        toastJs("설치 권한이 필요합니다. '이 출처 허용'을 켜주세요")
                        val intent = android.content.Intent(
                            android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            android.net.Uri.parse("package:${packageName}")
                        )
                        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                        reportInstall("perm/없음")
                        return@Thread
                    }
                    // 1) URL 검증 -> 우리 서버의 releases 경로만
                    val target = if (url.startsWith("http")) url else "https://app.example" + (if (url.startsWith("/")) url else "/$url")
                    if (!target.startsWith("https://app.example/releases/")) {
                        toastJs("허용되지 않은 업데이트 주소입니다")
                        reportInstall("url/거부:" + target.take(80))
                        return@Thread
                    }
                    // Connect timeout 15 s and read timeout 120 s, so a large APK on a slow
                    // network can still finish.
                    val client = okhttp3.OkHttpClient.Builder()
                        .connectTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
                        .readTimeout(120, java.util.concurrent.TimeUnit.SECONDS)
                        .build()
                    // The session cookie is sent only with the version lookup; the APK request
                    // below goes without it.
                    val cookie = android.webkit.CookieManager.getInstance().getCookie("https://app.example") ?: ""
                    // 2) 서버에서 기대 해시 조회 (실패 시 빈 값)
                    val expectedSha256 = try {
                        val vResp = client.newCall(
                            okhttp3.Request.Builder()
                                .url("https://app.example/api/app-version")
                                .header("Cookie", cookie).build()
                        ).execute()
                        val vBody = vResp.body?.string() ?: ""
                        vResp.close()
                        // Expects a body like {"android":{"sha256":"<hex>"}}; a missing object or
                        // field gives an empty string.
                        org.json.JSONObject(vBody).optJSONObject("android")
                            ?.optString("sha256", "") ?: ""
                    } catch (e: Exception) {
                        reportInstall("hash/조회실패:${e.message ?: ""}")
                        ""
                    }
                    // An empty expected hash, from a lookup failure or a missing field, stops the
                    // update before anything is downloaded.
                    if (expectedSha256.isEmpty()) {
                        toastJs("업데이트 검증 정보를 받지 못했습니다")
                        reportInstall("hash/없음")
                        return@Thread
                    }
                    val req = okhttp3.Request.Builder().url(target).build()
                    val resp = client.newCall(req).execute()
                    // Any non-2xx response ends the update with its status code toasted and
                    // logged.
                    if (!resp.isSuccessful) {
                        resp.close()
                        toastJs("다운로드 실패 (서버 응답 ${resp.code})")
                        reportInstall("dl/${resp.code}"); return@Thread
                    }
                    val body = resp.body ?: run { toastJs("다운로드 실패 (빈 응답)"); reportInstall("dl/빈응답"); return@Thread }
                    // 3) 임시 APK로 스트리밍 저장 + 동시에 SHA-256 계산
                    val apk = java.io.File(cacheDir, "update.apk")
                    val digest = java.security.MessageDigest.getInstance("SHA-256")
                    apk.outputStream().use { out ->
                        body.byteStream().use { inp ->
                            val buf = ByteArray(65536)
                            var n: Int
                            // Every chunk is written to the file and fed to the digest in the same
                            // pass, so the file never has to be read a second time.
                            while (inp.read(buf).also { n = it } >= 0) {
                                out.write(buf, 0, n)
                                digest.update(buf, 0, n)
                            }
                        }
                    }
                    // Files under 1,000,000 bytes are rejected before the hash check and are not
                    // deleted here.
                    if (apk.length() < 1_000_000) { toastJs("다운로드 파일 이상 (${apk.length()} bytes)"); reportInstall("dl/작음:${apk.length()}"); return@Thread }
                    // 4) 해시 일치 검증 -> 다르면 설치하지 않고 삭제
                    val actualSha256 = digest.digest().joinToString("") { "%02x".format(it) }
                    // Compared without regard to case, so an uppercase hex value from the server
                    // still matches.
                    if (!actualSha256.equals(expectedSha256, ignoreCase = true)) {
                        toastJs("업데이트 파일 검증 실패 — 설치하지 않습니다")
                        reportInstall("hash/불일치:${actualSha256.take(12)}≠${expectedSha256.take(12)}")
                        // A file that fails the hash check is deleted, so installViaView can never
                        // open it later.
                        apk.delete()
                        return@Thread
                    }
                    reportInstall("dl/완료:${apk.length()}|hash/일치")
                    // 5) 설치: PackageInstaller 세션 -> 예외 시 ACTION_VIEW 폴백.
                    try {
                        installViaSession(apk)
                        // Shown once the session is committed; the real outcome arrives later as
                        // an INSTALL_RESULT intent and goes through handleInstallResult.
                        toastJs("설치를 시작했습니다")
                    } catch (e: Exception) {
                        reportInstall("session/예외:${e.javaClass.simpleName}:${(e.message ?: "").take(160)}")
                        // Any exception from the session path, including the rethrow after
                        // abandon, falls back to the system installer screen.
                        installViaView(apk)
                        toastJs("설치창을 엽니다")
                    }
                } catch (e: Exception) {
                    reportInstall("예외:${e.javaClass.simpleName}:${(e.message ?: "").take(160)}")
                    toastJs("업데이트 실패: ${e.message ?: "알 수 없음"}")
                }
            }.start()
        }

        // PackageInstaller 세션 설치. 결과는 INSTALL_RESULT 인텐트로 이 Activity에 돌아온다.
        private fun installViaSession(f: java.io.File) {
            val installer = packageManager.packageInstaller
            // A full install session for the same package; setAppPackageName makes the installer
            // reject an APK with any other package name.
            val params = android.content.pm.PackageInstaller.SessionParams(
                android.content.pm.PackageInstaller.SessionParams.MODE_FULL_INSTALL
            )
            params.setAppPackageName(packageName)
            // The declared size is the verified file's length, and the same length is given to
            // openWrite below.
            params.setSize(f.length())
            // 사용자가 요청한 설치임을 명시(Android 14+).
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                params.setInstallReason(android.content.pm.PackageManager.INSTALL_REASON_USER)
            }
            val sessionId = installer.createSession(params)
            val session = installer.openSession(sessionId)
            try {
                // The entry name is internal to the session. fsync flushes the written bytes to
                // storage before the session is committed.
                session.openWrite("cretalk.apk", 0, f.length()).use { out ->
                    f.inputStream().use { it.copyTo(out, 65536) }
                    session.fsync(out)
                }
            } catch (e: Exception) { session.abandon(); throw e }   // 폴백 전에 세션을 버린다
            // 결과를 받을 대상은 MainActivity 자신(SINGLE_TOP).
            val intent = android.content.Intent(this@MainActivity, MainActivity::class.java)
                .setAction("com.norvomex.talk.INSTALL_RESULT").addFlags(android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // Using sessionId as the request code gives each session its own PendingIntent.
            // FLAG_MUTABLE lets the installer add the status extras, and SINGLE_TOP sends the
            // result to onNewIntent when this activity is already on top.
            val pi = android.app.PendingIntent.getActivity(
                this@MainActivity, sessionId, intent,
                android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_MUTABLE
            )
            var srcInfo: String? = "?"
            try {
                srcInfo = packageManager.getInstallSourceInfo(packageName).installingPackageName
            } catch (_: Exception) {}
            reportInstall("session/commit:id=${sessionId}|installer=${srcInfo}")
            // 설치 시작 플래그를 동기(commit)로 저장 — 재시작 후 onResume에서 확인.
            try {
                // Written with commit() before session.commit so the marker is on disk even if the
                // process ends while the update replaces the app; onResume reads and removes it.
                getSharedPreferences("cretalk_push", android.content.Context.MODE_PRIVATE).edit()
                    .putString("pending_install_from", BuildConfig.VERSION_NAME)
                    .putLong("pending_install_at", System.currentTimeMillis()).commit()
            } catch (_: Exception) {}
            // Hands the session to the system; from here on the result comes only through the
            // PendingIntent's intent sender.
            session.commit(pi.intentSender)
            reportInstall("session/committed")
        }

        // 폴백: content:// FileProvider + ACTION_VIEW 설치창.
        private fun installViaView(f: java.io.File) {
            // The authority is the package name plus ".fileprovider"; getUriForFile throws if no
            // FileProvider is declared under it, and that exception leaves this method.
            val uri = androidx.core.content.FileProvider.getUriForFile(this@MainActivity, "${packageName}.fileprovider", f)
            val intent = android.content.Intent(android.content.Intent.ACTION_VIEW)
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer app open the content URI; NEW_TASK allows starting
            // from a non-UI thread.
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
            runOnUiThread {
                try { startActivity(intent) } catch (e: Exception) { toastJs("설치창 열기 실패: ${e.message ?: ""}") }
            }
            // Logged once the start has been posted, not once the screen has actually opened.
            reportInstall("view/열림")
        }

        // ─ 다운로드 상태 영속화: token -> downloadId 매핑을 SharedPreferences에 저장 ─
        private fun dlPrefs() = getSharedPreferences("cretalk_downloads", android.content.Context.MODE_PRIVATE)
        /**
         * Token to content URI, filled only when a download finishes in this process; it is lost
         * on restart, so openDownloadedFile falls back to the saved downloadId. The concurrent map
         * lets download threads write while bridge calls read.
         */
        private val dlUris = java.util.concurrent.ConcurrentHashMap<String, android.net.Uri>()
        // 웹에 다운로드 상태 push. state: progress|done|fail / pct: 0..100(-1=미상) / name: 표시명(완료 시).
        private fun dlEmit(token: String, state: String, pct: Int, name: String) {
            // Example call: _onNativeDownload("t1","progress",25,""). Every argument except the
            // number is passed through JSONObject.quote.
            runOnUiThread {
                wv?.evaluateJavascript(
                    "window._onNativeDownload && window._onNativeDownload(${org.json.JSONObject.quote(token)}," +
                    "${org.json.JSONObject.quote(state)},$pct,${org.json.JSONObject.quote(name)})", null)
            }
        }

        /**
         * Shows the message through the page's showToast with the 'error' type; if the page does
         * not define it, nothing is shown.
         */
        private fun toastJs(msg: String) {
            runOnUiThread {
                wv?.evaluateJavascript("window.showToast && showToast(${org.json.JSONObject.quote(msg)}, 'error')", null)
            }
        }

        // 파일을 DownloadManager로 받고, 300ms마다 진행률을 웹에 전달.
        @android.webkit.JavascriptInterface
        fun downloadFile(url: String, name: String, token: String) {
            if (!fromOurSite()) return
            Thread {
                try {
                    // A relative url gets the host prefixed with no separator added, so it has to
                    // start with '/'. Example file name: "a/b:c?.txt" becomes "a_b_c_.txt", and a
                    // blank name becomes "download".
                    val target = if (url.startsWith("http")) url else "https://app.example$url"
                    // 파일명에 쓸 수 없는 문자는 '_'로 치환.
                    val safeName = name.replace(Regex("[\\\\/:*?\"<>|]"), "_").ifBlank { "download" }

                    val dm = getSystemService(android.content.Context.DOWNLOAD_SERVICE) as android.app.DownloadManager
                    val req = android.app.DownloadManager.Request(android.net.Uri.parse(target)).apply {
                        setTitle(safeName)
                        setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        // 공용 다운로드 폴더에 저장, 실패 시 앱 전용 저장공간 폴백.
                        try {
                            // Saves to the public Downloads folder; if that throws, it falls back
                            // to the app's own external Downloads folder under the same name.
                            setDestinationInExternalPublicDir(android.os.Environment.DIRECTORY_DOWNLOADS, safeName)
                        } catch (e: Exception) {
                            setDestinationInExternalFilesDir(this@MainActivity, android.os.Environment.DIRECTORY_DOWNLOADS, safeName)
                        }
                    }
                    val downloadId = dm.enqueue(req)
                    // Saved under the page's token, so a reused token overwrites the earlier
                    // downloadId.
                    dlPrefs().edit().putLong(token, downloadId).apply() // 영속화(앱 재기동 후 열기용)

                    // 진행률 폴링 -> 웹에 push.
                    var lastReported = -1
                    // Polls every 300 ms until the download succeeds, fails or disappears; the
                    // thread ends only on one of those outcomes.
                    while (true) {
                        val q = dm.query(android.app.DownloadManager.Query().setFilterById(downloadId))
                        // An empty query means the download no longer exists, for example after it
                        // was removed, and it is reported as a failure.
                        if (q == null || !q.moveToFirst()) { q?.close(); dlEmit(token, "fail", 0, ""); return@Thread }
                        val status = q.getInt(q.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_STATUS))
                        val soFar = q.getLong(q.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                        val total = q.getLong(q.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                        q.close()
                        if (status == android.app.DownloadManager.STATUS_SUCCESSFUL) {
                            // The URI is cached only if DownloadManager returns one; "done" is
                            // sent either way.
                            dm.getUriForDownloadedFile(downloadId)?.let { dlUris[token] = it }
                            dlEmit(token, "done", 100, safeName); return@Thread
                        }
                        if (status == android.app.DownloadManager.STATUS_FAILED) {
                            dlEmit(token, "fail", 0, ""); return@Thread
                        }
                        // Example: 512,000 of 2,048,000 bytes gives 51,200,000 / 2,048,000 = 25.
                        // An unknown total, 0 or less, gives -1.
                        val pct = if (total > 0) ((soFar * 100) / total).toInt() else -1
                        // Only changed percentages are sent, so a stalled download does not flood
                        // the page every 300 ms.
                        if (pct != lastReported) { lastReported = pct; dlEmit(token, "progress", pct, "") }
                        Thread.sleep(300)
                    }
                } catch (e: Exception) {
                    dlEmit(token, "fail", 0, "")
                }
            }.start()
        }

        // 다운로드한 파일을 뷰어 앱으로 연다. 메모리에 URI가 없으면 저장된 downloadId로 재조회.
        @android.webkit.JavascriptInterface
        fun openDownloadedFile(token: String) {
            if (!fromOurSite()) return
            var uri = dlUris[token]
            if (uri == null) {
                // -1 means no download was ever saved for this token; any stored id of 0 or more
                // is looked up again.
                val savedId = dlPrefs().getLong(token, -1L)
                if (savedId >= 0) try {
                    uri = (getSystemService(android.content.Context.DOWNLOAD_SERVICE) as android.app.DownloadManager)
                        .getUriForDownloadedFile(savedId)
                } catch (_: Exception) {}
            }
            // Nothing is found when there is neither a cached nor a saved URI, or when the lookup
            // threw.
            val targetUri = uri ?: run { toastJs("받은 파일을 찾을 수 없습니다"); return }
            runOnUiThread {
                try {
                    val mime = contentResolver.getType(targetUri)
                        ?: android.webkit.MimeTypeMap.getSingleton()
                            .getMimeTypeFromExtension(targetUri.toString().substringAfterLast('.', ""))
                        ?: "*/*"
                    val intent = android.content.Intent(android.content.Intent.ACTION_VIEW)
                    intent.setDataAndType(targetUri, mime)
                    // The read grant lets the viewer app open the DownloadManager content URI.
                    intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    startActivity(intent)
                } catch (e: Exception) {
                    toastJs("파일을 열 앱이 없습니다")
                }
            }
        }

        // 링크를 외부 앱(기본 브라우저 등)으로 연다.
        @android.webkit.JavascriptInterface
        fun openUrl(url: String) {
            if (!fromOurSite()) return
            runOnUiThread {
                try {
                    // Uri.parse accepts any string, and the intent goes to whatever app handles
                    // it; when none does, the exception becomes a toast.
                    val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url))
                    intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                } catch (e: Exception) {
                    toastJs("링크를 열 앱이 없습니다")
                }
            }
        }

        // 주어진 토큰 중 다운로드가 완료되어 파일이 남아 있는 것만 반환. 없어진 항목은 저장 매핑에서 삭제.
        @android.webkit.JavascriptInterface
        fun getDownloadedKeys(keysJson: String): String {
            // Returns "" for other hosts, and otherwise a JSON array of tokens, "[]" if none
            // qualify.
            if (!fromOurSite()) return ""
            val result = org.json.JSONArray()
            try {
                val dm = getSystemService(android.content.Context.DOWNLOAD_SERVICE) as android.app.DownloadManager
                // Invalid keysJson throws into the outer catch, and the keys gathered so far are
                // returned.
                val keys = org.json.JSONArray(keysJson)
                val prefs = dlPrefs()
                for (i in 0 until keys.length()) {
                    val key = keys.optString(i)
                    if (key.isNullOrEmpty()) continue
                    val id = prefs.getLong(key, -1L)
                    // A token with no saved id is skipped and left as it is.
                    if (id < 0) continue
                    val ok = try {
                        val c = dm.query(android.app.DownloadManager.Query().setFilterById(id))
                        // A token counts as downloaded only if the row exists, its status is
                        // successful, and DownloadManager still has a URI for the file.
                        val done = c != null && c.moveToFirst() &&
                            c.getInt(c.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_STATUS)) == android.app.DownloadManager.STATUS_SUCCESSFUL &&
                            dm.getUriForDownloadedFile(id) != null
                        if (c != null) {
                            try { c.close() } catch (_: Exception) {}
                        }
                        done
                    } catch (_: Exception) { false }
                    // Example: input ["a","b"] where only a is complete returns ["a"], and b's
                    // saved id is removed. A query exception also counts as not done and removes
                    // the entry.
                    if (ok) result.put(key) else prefs.edit().remove(key).apply()
                }
            } catch (_: Exception) {}
            return result.toString()
        }

        // 화면 캡처/녹화 차단 토글(FLAG_SECURE).
        @android.webkit.JavascriptInterface
        fun setSecureFlag(on: Boolean) {
            if (!fromOurSite()) return
            runOnUiThread {
                // Window flags must be changed on the UI thread; FLAG_SECURE blocks screenshots
                // and keeps the window out of screen recordings.
                if (on) window.setFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE,
                    android.view.WindowManager.LayoutParams.FLAG_SECURE)
                else window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
            }
        }

        // 네이티브 메시지 알림 표시. 같은 topic의 알림은 교체된다.
        @android.webkit.JavascriptInterface
        fun notifyMsg(topic: String, title: String, preview: String, count: Int, linesJson: String) {
            if (!fromOurSite()) return
            // An empty seq skips the duplicate check, so every notifyMsg call shows its
            // notification.
            notifyMsgSeq(topic, title, preview, count, linesJson, "")
        }

        // notifyMsg + seq 기반 중복 방지: topic#seq를 최근 200개까지 SharedPreferences에 기록하고,
        // 이미 알린 항목이면 건너뛴다. seq가 비어 있으면 중복 검사 없음.
        @android.webkit.JavascriptInterface
        fun notifyMsgSeq(topic: String, title: String, preview: String, count: Int, linesJson: String, seq: String) {
            if (!fromOurSite()) return
            try {
                // The duplicate check needs both topic and seq; without either, the notification
                // is always shown.
                if (topic.isNotEmpty() && seq.isNotEmpty()) {
                    val sp = getSharedPreferences("cretalk_push", android.content.Context.MODE_PRIVATE)
                    val key = topic + "#" + seq
                    val stored = sp.getString("notified", "") ?: ""
                    // The list is stored as one comma-joined string; an empty stored value starts
                    // a new, empty list.
                    val list = if (stored.isEmpty()) mutableListOf() else stored.split(",").toMutableList()
                    if (list.contains(key)) return // 이미 알렸음 --> skip
                    list.add(key)
                    // Example: once a new key makes 201 entries, the oldest one is dropped,
                    // leaving the latest 200.
                    while (list.size > 200) list.removeAt(0) // FIFO 200
                    // The key is recorded before the notification is built, so if building fails
                    // the same key is still skipped next time.
                    sp.edit().putString("notified", list.joinToString(",")).apply()
                }
                val mgr = getSystemService(android.content.Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
                val ch = "cretalk_msg"
                // The channel is created only when missing, so changes the user makes to it are
                // kept.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && mgr.getNotificationChannel(ch) == null) {
                    val channelObj = android.app.NotificationChannel(ch, "새 메시지", android.app.NotificationManager.IMPORTANCE_HIGH)
                    channelObj.setShowBadge(true); channelObj.enableVibration(true)
                    mgr.createNotificationChannel(channelObj)
                }
                val intentObj = android.content.Intent(this@MainActivity, MainActivity::class.java)
                intentObj.addFlags(android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP or android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                // handleNavIntent reads this extra when the notification is tapped and opens the
                // topic in the page.
                intentObj.putExtra("nav_topic", topic)
                // topic.hashCode() is both the PendingIntent request code and the notification id,
                // so each topic has one notification whose intent FLAG_UPDATE_CURRENT keeps
                // current.
                val pi = android.app.PendingIntent.getActivity(this@MainActivity, topic.hashCode(), intentObj,
                    android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE)
                // An empty preview falls back to the generic new-message text.
                val body = if (preview.isNotEmpty()) preview else "새 메시지"
                val b = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                    android.app.Notification.Builder(this@MainActivity, ch)
                else @Suppress("DEPRECATION") android.app.Notification.Builder(this@MainActivity)
                b.setSmallIcon(com.norvomex.talk.R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                // A count of 0 or less sets no number on the notification.
                if (count > 0) b.setNumber(count)
                try {
                    val arr = org.json.JSONArray(linesJson)
                    // More than one line gives an inbox-style list with an unread summary; one
                    // line, none, or invalid JSON gives big text showing the body.
                    if (arr.length() > 1) {
                        val inbox = android.app.Notification.InboxStyle()
                        for (i in 0 until arr.length()) inbox.addLine(arr.optString(i))
                        if (count > 0) inbox.setSummaryText("안읽은 메시지 ${count}건")
                        b.setStyle(inbox)
                    } else {
                        b.setStyle(android.app.Notification.BigTextStyle().bigText(body))
                    }
                } catch (e: Exception) {
                    b.setStyle(android.app.Notification.BigTextStyle().bigText(body))
                }
                // The same id replaces the previous notification for this topic, as the existing
                // comment says.
                mgr.notify(topic.hashCode(), b.build())
            } catch (e: Exception) { /* ignore */ }
        }

        // 기기 클립보드에서 이미지를 읽어 {mime, b64}로 반환. 이미지가 없으면 진단 메시지를 {err}로 반환.
        @android.webkit.JavascriptInterface
        fun getClipboardImage(): String {
            if (!fromOurSite()) return ""
            try {
                val cm = getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                // An empty clipboard returns a fixed {"err":...} message.
                val clip = cm.primaryClip ?: return "{\"err\":\"클립보드 비어있음\"}"
                val desc = cm.primaryClipDescription
                val declaredTypes = (0 until (desc?.mimeTypeCount ?: 0)).joinToString(",") { desc!!.getMimeType(it) }
                for (i in 0 until clip.itemCount) {
                    val item = clip.getItemAt(i)
                    val uri = item.uri ?: continue
                    // Unlike the paste listener, an item whose type is null is skipped here, not
                    // assumed to be JPEG.
                    val mime = contentResolver.getType(uri)
                    if (mime != null && mime.startsWith("image/")) {
                        val ins = contentResolver.openInputStream(uri) ?: continue
                        ins.use {
                            val bytes = it.readBytes()
                            // Same 1 to 31,457,280 byte range as paste; the first image item
                            // inside it is returned, and the rest are ignored.
                            if (bytes.size in 1..(30 * 1024 * 1024)) {
                                val b64 = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)
                                return org.json.JSONObject().put("mime", mime).put("b64", b64).toString()
                            }
                        }
                    }
                }
                // 이미지 없음 --> 진단 메시지 반환(아이템 수, 선언된 mime types, 각 item의 uri/text 존재)
                val sb = StringBuilder("항목 ${clip.itemCount}개, 선언타입[${declaredTypes}]")
                // Lists, for each item, its URI and whether it has text, so the page can see why
                // no image was found.
                for (i in 0 until clip.itemCount) {
                    val item = clip.getItemAt(i)
                    sb.append(" | #${i} uri=${item.uri} text=${item.text != null}")
                }
                return org.json.JSONObject().put("err", sb.toString()).toString()
            } catch (e: Exception) {
                // The exception message is used, or the exception class name when there is no
                // message.
                return org.json.JSONObject().put("err", "예외: ${e.message ?: e.javaClass.simpleName}").toString()
            }
        }

        // ── 최근 사진 그리드(갤러리 썸네일) ──────────────────────────────
        @android.webkit.JavascriptInterface
        fun hasPhotoPermission(): Boolean {
            if (!fromOurSite()) return false
            // Android 13 and later check READ_MEDIA_IMAGES; older versions check
            // READ_EXTERNAL_STORAGE.
            val p = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) android.Manifest.permission.READ_MEDIA_IMAGES
                    else android.Manifest.permission.READ_EXTERNAL_STORAGE
            return androidx.core.content.ContextCompat.checkSelfPermission(
                this@MainActivity, p) == android.content.pm.PackageManager.PERMISSION_GRANTED
        }

        // 사진 읽기 권한 요청 다이얼로그만 띄운다(requestCode 4001).
        @android.webkit.JavascriptInterface
        fun requestPhotoPermission() {
            if (!fromOurSite()) return
            val p = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) android.Manifest.permission.READ_MEDIA_IMAGES
                    else android.Manifest.permission.READ_EXTERNAL_STORAGE
            runOnUiThread {
                // Only shows the dialog; the page has to call hasPhotoPermission again to learn
                // the outcome.
                androidx.core.app.ActivityCompat.requestPermissions(this@MainActivity, arrayOf(p), 4001)
            }
        }

        // 최근 사진 최대 count개의 [{ id, thumb }] (최신순).
        @android.webkit.JavascriptInterface
        fun getRecentPhotos(count: Int): String {
            // Returns "" for other hosts, and otherwise a JSON array, empty when there is no
            // permission or a count of 0 or less.
            if (!fromOurSite()) return ""
            val arr = org.json.JSONArray()
            try {
                val cr = contentResolver
                val cols = arrayOf(android.provider.MediaStore.Images.Media._ID)
                // Newest first by DATE_ADDED; the loop stops once count entries have thumbnails.
                cr.query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cols, null, null,
                    android.provider.MediaStore.Images.Media.DATE_ADDED + " DESC")?.use { c ->
                    while (c.moveToNext() && arr.length() < count) {
                        val id = c.getLong(0)
                        try {
                            val uri = android.content.ContentUris.withAppendedId(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
                            val bmp = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
                                // Android 10 and later ask for a 220×220 thumbnail; older versions
                                // use the deprecated MINI_KIND thumbnail.
                                cr.loadThumbnail(uri, android.util.Size(220, 220), null)
                            else @Suppress("DEPRECATION")
                                android.provider.MediaStore.Images.Thumbnails.getThumbnail(cr, id,
                                    android.provider.MediaStore.Images.Thumbnails.MINI_KIND, null)
                            if (bmp != null) {
                                val bos = java.io.ByteArrayOutputStream()
                                // JPEG at quality 68, base64-encoded without line breaks, keeps
                                // each entry small for the JSON payload.
                                bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 68, bos)
                                arr.put(org.json.JSONObject().put("id", id)
                                    .put("thumb", android.util.Base64.encodeToString(bos.toByteArray(), android.util.Base64.NO_WRAP)))
                            }
                        } catch (_: Exception) {}
                    }
                }
            } catch (_: Exception) {}
            return arr.toString()
        }

        // 가장 최근 사진의 { id, addedSec, thumb }. 없거나 썸네일을 못 만들면 "null".
        @android.webkit.JavascriptInterface
        fun getLatestPhoto(): String {
            // Returns "" for other hosts, unlike the "null" text returned when there is no photo
            // or no thumbnail.
            if (!fromOurSite()) return ""
            try {
                val cr = contentResolver
                val cols = arrayOf(
                    android.provider.MediaStore.Images.Media._ID,
                    android.provider.MediaStore.Images.Media.DATE_ADDED)
                cr.query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cols, null, null,
                    android.provider.MediaStore.Images.Media.DATE_ADDED + " DESC")?.use { c ->
                    if (c.moveToFirst()) {
                        val id = c.getLong(0)
                        // DATE_ADDED is in seconds since the epoch, not milliseconds.
                        val addedSec = c.getLong(1)
                        val uri = android.content.ContentUris.withAppendedId(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
                        val bmp = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
                            // Uses a 240×240 thumbnail at JPEG quality 70, slightly larger than
                            // the grid thumbnails.
                            cr.loadThumbnail(uri, android.util.Size(240, 240), null)
                        else @Suppress("DEPRECATION")
                            android.provider.MediaStore.Images.Thumbnails.getThumbnail(cr, id,
                                android.provider.MediaStore.Images.Thumbnails.MINI_KIND, null)
                        if (bmp != null) {
                            val bos = java.io.ByteArrayOutputStream()
                            bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 70, bos)
                            return org.json.JSONObject()
                                .put("id", id).put("addedSec", addedSec)
                                .put("thumb", android.util.Base64.encodeToString(bos.toByteArray(), android.util.Base64.NO_WRAP))
                                .toString()
                        }
                    }
                }
            } catch (_: Exception) {}
            return "null"
        }

        // 선택한 사진의 원본 바이트를 { name, mime, b64 }로 반환. 실패 시 "null".
        @android.webkit.JavascriptInterface
        fun getPhotoData(id: Long): String {
            if (!fromOurSite()) return ""
            val uri = android.content.ContentUris.withAppendedId(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
            // Fallbacks used when the metadata query returns no row or null columns.
            var name = "photo_$id.jpg"; var mime = "image/jpeg"
            try {
                contentResolver.query(uri, arrayOf(
                    android.provider.MediaStore.Images.Media.DISPLAY_NAME,
                    android.provider.MediaStore.Images.Media.MIME_TYPE), null, null, null)?.use { c ->
                    if (c.moveToFirst()) { c.getString(0)?.let { name = it }; c.getString(1)?.let { mime = it } }
                }
                // Reads the whole image into memory with no size limit; a missing stream returns
                // "null".
                val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return "null"
                // Returns {name, mime, b64}, with the base64 on one line because of NO_WRAP.
                return org.json.JSONObject().put("name", name).put("mime", mime)
                    .put("b64", android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)).toString()
            } catch (_: Exception) { return "null" }
        }

    }
}
