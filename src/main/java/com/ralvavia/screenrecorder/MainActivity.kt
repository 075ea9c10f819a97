/*
 * Gates a screen-recorder setup flow behind an agreement checkbox and a TOTP code, then lets the
 * user turn the floating button service on or off, pick a save folder and grant microphone access.
 * Progress is kept in AppPreferences as a password-verified flag, a setup-completed flag and a
 * save-folder URI, so later launches can skip steps. Once setup is completed and overlay
 * permission is held, onCreate starts FloatingButtonService and finishes without binding any
 * views. The update helpers therefore check whether their lateinit views were assigned before
 * touching them. All result launchers are created as fields, so they are registered before the
 * activity starts, as AndroidX requires.
 */
package com.ralvavia.screenrecorder

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/**
 * エントリーアクティビティ。
 *
 *  - 設定完了済みかつ「他のアプリの上に表示」が許可済みの場合: フローティングボタンを表示してすぐに終了
 *  - 未認証の場合: 内容への同意チェック＋TOTP認証コード入力
 *  - 認証済みで設定未完了の場合: 設定画面を表示
 */
class MainActivity : AppCompatActivity() {

    // ---- パスワードゲート ----
    private lateinit var passwordGateGroup: View
    /**
     * Password gate widgets; they are assigned only on the non-fast path of onCreate.
     */
    private lateinit var agreeCheckBox: CheckBox
    private lateinit var passwordEditText: EditText
    private lateinit var passwordSubmitButton: Button
    private lateinit var passwordErrorText: TextView

    // ---- 初回設定 ----
    private lateinit var setupGroup: View
    /**
     * Setup screen widgets; they are read by the update helpers only after the isInitialized
     * guards pass.
     */
    private lateinit var floatingButtonToggle: Button
    private lateinit var saveFolderButton: Button
    private lateinit var saveFolderText: TextView
    private lateinit var audioPermissionButton: Button
    private lateinit var audioPermissionText: TextView
    private lateinit var finishSetupButton: Button

    // ---- 権限リクエスト ----
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /**
     * The microphone result refreshes the status text whether it is granted or denied; a denial
     * only adds a toast, because recording can continue with video only.
     */
    private val audioPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (!granted) {
                Toast.makeText(
                    this,
                    "音声の録音は許可されませんでした（映像のみ録画されます）",
                    Toast.LENGTH_LONG
                ).show()
            }
            updateAudioPermissionText()
        }

    /** "Display over other apps" の設定画面から戻ってきた時にここで結果を受け取る */
    private val overlayPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // The activity result carries no grant flag, so the overlay permission is read again
            // after returning from system settings.
            if (Settings.canDrawOverlays(this)) {
                startFloatingButton()
            } else {
                Toast.makeText(this, "「他のアプリの上に表示」を許可してください", Toast.LENGTH_LONG).show()
            }
            updateUi()
        }

    /**
     * A null URI means the picker was cancelled; the stored folder is then left unchanged and only
     * the label is refreshed.
     */
    private val saveFolderLauncher =
        registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
            if (uri != null) {
                // Persisting read and write access keeps the chosen tree usable after a restart,
                // so only the URI string needs to be stored.
                contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
                AppPreferences.setSaveFolderUri(this, uri.toString())
                Toast.makeText(this, "保存先フォルダを設定しました", Toast.LENGTH_SHORT).show()
            }
            updateSaveFolderText()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // 設定が完了済みかつ他アプリの上に表示が許可されている場合は即座に開始して終了する。
        if (AppPreferences.isSetupCompleted(this) && Settings.canDrawOverlays(this)) {
            startFloatingButton()
            Toast.makeText(this, "フローティングボタンを表示しました", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // 未設定・未認証の場合のメイン画面を構築する。

        passwordGateGroup = findViewById(R.id.passwordGateGroup)
        agreeCheckBox = findViewById(R.id.agreeCheckBox)
        passwordEditText = findViewById(R.id.passwordEditText)
        passwordSubmitButton = findViewById(R.id.passwordSubmitButton)
        passwordErrorText = findViewById(R.id.passwordErrorText)

        setupGroup = findViewById(R.id.setupGroup)
        floatingButtonToggle = findViewById(R.id.floatingButtonToggle)
        saveFolderButton = findViewById(R.id.saveFolderButton)
        saveFolderText = findViewById(R.id.saveFolderText)
        audioPermissionButton = findViewById(R.id.audioPermissionButton)
        audioPermissionText = findViewById(R.id.audioPermissionText)
        finishSetupButton = findViewById(R.id.finishSetupButton)

        passwordSubmitButton.setOnClickListener { checkPassword() }

        floatingButtonToggle.setOnClickListener {
            // The button toggles on the service's shared isShowing flag and does not track state
            // of its own.
            if (FloatingButtonService.isShowing) {
                stopService(Intent(this, FloatingButtonService::class.java))
                updateUi()
            } else {
                requestOverlayPermissionThenStart()
            }
        }

        saveFolderButton.setOnClickListener {
            Toast.makeText(this, "動画の保存先フォルダを選んでください", Toast.LENGTH_SHORT).show()
            // A null start location lets the system picker open at its default.
            saveFolderLauncher.launch(null)
        }

        audioPermissionButton.setOnClickListener { requestAudioPermission() }

        // Setup is marked complete even without overlay permission, so the next launch still shows
        // the setup screen until the permission is granted.
        finishSetupButton.setOnClickListener {
            requestNotificationPermissionIfNeeded()
            AppPreferences.setSetupCompleted(this, true)
            Toast.makeText(
                this,
                "設定が完了しました。次回からはフローティングボタンで操作できます",
                Toast.LENGTH_LONG
            ).show()
            if (Settings.canDrawOverlays(this)) {
                startFloatingButton()
            }
            finish()
        }

        // 以前のセッションからパスワード確認済みかどうかに応じて初期表示を切り替える。
        // 確認済みの場合はパスワード入力画面を完全にスキップして設定画面を開く。
        if (AppPreferences.isPasswordVerified(this)) {
            showSetupScreen()
        } else {
            showPasswordGate()
        }
    }

    override fun onResume() {
        super.onResume()
        // 設定画面の表示中は、現在の権限状態を画面に反映する。
        if (::setupGroup.isInitialized && setupGroup.visibility == View.VISIBLE) {
            updateUi()
            updateAudioPermissionText()
        }
    }

    /**
     * パスワードゲートの画面を表示する。
     */
    private fun showPasswordGate() {
        passwordGateGroup.visibility = View.VISIBLE
        setupGroup.visibility = View.GONE
    }

    /**
     * パスワードゲートを隠して設定画面を表示する。
     */
    private fun showSetupScreen() {
        passwordGateGroup.visibility = View.GONE
        setupGroup.visibility = View.VISIBLE
        updateSaveFolderText()
        updateAudioPermissionText()
        updateUi()
    }

    /**
     * 入力されたチェックボックスの状態とTOTPコードを照合し、OKなら設定画面へ遷移する。
     */
    private fun checkPassword() {
        val agreed = agreeCheckBox.isChecked
        val input = passwordEditText.text.toString().trim()
        // The verify result is combined with the checkbox below; both must pass before the
        // verified flag is saved.
        val totpValid = TotpUtil.verify(TOTP_SECRET, input, 1)

        if (agreed && totpValid) {
            AppPreferences.setPasswordVerified(this, true)
            passwordErrorText.visibility = View.GONE
            showSetupScreen()
        } else {
            // For example, a checked box with a wrong code falls to the last branch, and an
            // unchecked box with a valid code gets the agreement-only message.
            passwordErrorText.text = when {
                !agreed && !totpValid -> "内容への同意にチェックを入れ、正しいコードを入力してください"
                !agreed -> "内容への同意にチェックを入れてください"
                else -> "コードが正しくないか、期限切れです。最新のコードをDMで再度お尋ねください"
            }
            passwordErrorText.visibility = View.VISIBLE
            // The field is cleared only for a bad code, so a user who just forgot the checkbox
            // keeps the code they typed.
            if (!totpValid) {
                // 期限切れ・不正なコードは入力欄をクリアして入れ直しを促す
                passwordEditText.text.clear()
            }
        }
    }

    /**
     * 別のアプリの上にUIを重ねて表示する権限を取得し、フローティングボタンを開始するフロー。
     */
    private fun requestOverlayPermissionThenStart() {
        if (Settings.canDrawOverlays(this)) {
            startFloatingButton()
            updateUi()
        } else {
            Toast.makeText(
                this,
                "「他のアプリの上に表示」を許可してください",
                Toast.LENGTH_LONG
            ).show()
            val intent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName")
            )
            overlayPermissionLauncher.launch(intent)
        }
    }

    private fun requestAudioPermission() {
        // Below Android 10 the request is never made, and the user only sees a notice.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Toast.makeText(
                this,
                "この端末のAndroidバージョンでは音声の同時録音に対応していません",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        val granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
        // When the permission is already held, the request is skipped and the label is refreshed
        // instead.
        if (granted) {
            Toast.makeText(this, "すでに許可されています", Toast.LENGTH_SHORT).show()
            updateAudioPermissionText()
        } else {
            audioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    private fun startFloatingButton() {
        startService(Intent(this, FloatingButtonService::class.java))
    }

    private fun requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13, so older devices need
        // no request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    private fun updateSaveFolderText() {
        if (!::saveFolderText.isInitialized) return
        val uriString = AppPreferences.getSaveFolderUri(this)
        // For a folder-picker URI the last path segment is a short, readable label; if it is null,
        // the whole stored string is shown.
        saveFolderText.text = if (uriString != null) {
            val uri = Uri.parse(uriString)
            "保存先：${uri.lastPathSegment ?: uriString}"
        } else {
            "保存先：未設定（既定のムービーフォルダに保存されます）"
        }
    }

    private fun updateAudioPermissionText() {
        if (!::audioPermissionText.isInitialized) return
        // Audio counts as granted only on Android 10 or later, even if RECORD_AUDIO is somehow
        // held on an older device, which matches the gate in requestAudioPermission.
        val granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
        audioPermissionText.text = when {
            granted -> "音声：許可済み（端末の再生音も録音されます）"
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q -> "音声：この端末のバージョンでは非対応（映像のみ録画）"
            else -> "音声：未許可（映像のみ録画されます）"
        }
    }

    private fun updateUi() {
        if (!::floatingButtonToggle.isInitialized) return
        // The label mirrors what the next tap will do: hide while the service reports it is
        // showing, show otherwise.
        floatingButtonToggle.text = if (FloatingButtonService.isShowing) {
            "フローティングボタンを非表示"
        } else {
            "フローティングボタンを表示"
        }
    }

    /**
     * Holds the shared secret that checkPassword passes to TotpUtil.verify.
     */
    companion object {
        /** TOTPコードの検証に使う共有シークレット。 */
        private const val TOTP_SECRET = "YOUR_TOTP_SECRET"
    }
}
