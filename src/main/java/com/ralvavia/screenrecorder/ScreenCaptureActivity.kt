package com.ralvavia.screenrecorder

import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts

/** 画面キャプチャの同意を求め、結果を [FloatingButtonService] へ渡す。 */
class ScreenCaptureActivity : ComponentActivity() {

    private val captureLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK && result.data != null) {
                startService(
                    Intent(this, FloatingButtonService::class.java)
                        .putExtra(FloatingButtonService.EXTRA_RESULT_CODE, result.resultCode)
                        .putExtra(FloatingButtonService.EXTRA_DATA, result.data)
                )
            } else {
                Toast.makeText(this, "録画は開始されませんでした", Toast.LENGTH_SHORT).show()
            }
            finish()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            captureLauncher.launch(getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent())
        }
    }
}
