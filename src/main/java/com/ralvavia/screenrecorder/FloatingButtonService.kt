package com.ralvavia.screenrecorder

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.PixelFormat
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.view.Gravity
import android.view.WindowManager
import android.view.WindowManager.LayoutParams
import android.widget.Button
import android.widget.Toast

/** 他のアプリの上に出す録画・停止ボタン。 */
class FloatingButtonService : Service() {

    private lateinit var windowManager: WindowManager
    private lateinit var button: Button
    private var recorder: ScreenRecorder? = null

    override fun onBind(intent: Intent?) = null

    override fun onCreate() {
        super.onCreate()
        windowManager = getSystemService(WindowManager::class.java)
        button = Button(this)
        button.text = "録画"
        button.setOnClickListener {
            if (recorder != null) {
                stopRecording()
            } else {
                startActivity(Intent(this, ScreenCaptureActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
        val params = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT,
            LayoutParams.TYPE_APPLICATION_OVERLAY,
            LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )
        params.gravity = Gravity.TOP or Gravity.START
        windowManager.addView(button, params)
        isShowing = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val data = intent?.getParcelableExtra<Intent>(EXTRA_DATA)
        if (data != null && recorder == null) startRecording(intent.getIntExtra(EXTRA_RESULT_CODE, 0), data)
        return START_NOT_STICKY
    }

    private fun startRecording(resultCode: Int, data: Intent) {
        // API 34 以降は getMediaProjection の前にフォアグラウンドにする。
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("recording", "録画", NotificationManager.IMPORTANCE_LOW)
        )
        val notification = Notification.Builder(this, "recording")
            .setSmallIcon(android.R.drawable.presence_video_online)
            .setContentTitle("画面を録画しています")
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(1, notification)
        }
        val projection = getSystemService(MediaProjectionManager::class.java).getMediaProjection(resultCode, data)
        if (projection == null) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            Toast.makeText(this, "録画を開始できませんでした", Toast.LENGTH_LONG).show()
            return
        }
        projection.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() = stopRecording()
        }, null)
        recorder = ScreenRecorder(this, projection).also { it.start() }
        button.text = "停止"
    }

    private fun stopRecording() {
        val current = recorder ?: return
        recorder = null
        current.stop()
        stopForeground(STOP_FOREGROUND_REMOVE)
        button.text = "録画"
        Toast.makeText(this, "動画を保存しました", Toast.LENGTH_LONG).show()
    }

    override fun onDestroy() {
        stopRecording()
        windowManager.removeView(button)
        isShowing = false
        super.onDestroy()
    }

    companion object {
        /** ボタンの表示中は true。 */
        var isShowing = false
            private set
        const val EXTRA_RESULT_CODE = "resultCode"
        const val EXTRA_DATA = "data"
    }
}
