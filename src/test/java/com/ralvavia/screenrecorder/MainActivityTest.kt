package com.ralvavia.screenrecorder

import android.app.Activity
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service = FloatingButtonService::class.java.name

    private fun <T : Activity> launch(type: Class<T>) = Robolectric.buildActivity(type).setup().get()

    private fun launchMain(verified: Boolean): Activity {
        AppPreferences.setPasswordVerified(app, verified)
        return launch(MainActivity::class.java)
    }

    private fun startedService() = shadowOf(app).nextStartedService?.component?.className

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun gateRefusesBadCodeAndMissingConsent() {
        val activity = launchMain(false)
        activity.findViewById<TextView>(R.id.passwordEditText).text = "123456"
        activity.click(R.id.passwordSubmitButton)
        assertTrue(activity.text(R.id.passwordErrorText).endsWith("正しいコードを入力してください"))
        assertEquals("", activity.text(R.id.passwordEditText))

        activity.findViewById<CheckBox>(R.id.agreeCheckBox).isChecked = true
        activity.click(R.id.passwordSubmitButton)
        assertTrue(activity.text(R.id.passwordErrorText).startsWith("コードが正しくないか"))
    }

    @Test
    fun totpMatchesRfc6238VectorsWithinWindow() {
        val secret = "GEZDGNBVGY3TQOJQ gezdgnbvgy3tqojq="
        assertTrue(TotpUtil.verify(secret, "005924", 0, 1_234_567_890_000))
        assertTrue(TotpUtil.verify(secret, "081804", 1, 1_111_111_111_000))
        assertFalse(TotpUtil.verify(secret, "081804", 0, 1_111_111_111_000))
    }

    @Test
    fun toggleAsksForOverlayPermissionThenStartsService() {
        val activity = launchMain(true)
        activity.click(R.id.floatingButtonToggle)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivity.action)
        ShadowSettings.setCanDrawOverlays(true)
        activity.click(R.id.floatingButtonToggle)
        assertEquals(service, startedService())
    }

    @Test
    fun pickedFolderIsStoredAndShown() {
        val activity = launchMain(true)
        activity.click(R.id.saveFolderButton)
        val uri = Uri.parse("content://docs/tree/primary%3AMovies")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(uri.toString(), AppPreferences.getSaveFolderUri(app))
        assertEquals("保存先：primary:Movies", activity.text(R.id.saveFolderText))
    }

    @Test
    fun finishedSetupIsStoredAndNextLaunchShowsButtonAtOnce() {
        val activity = launchMain(true)
        activity.click(R.id.finishSetupButton)
        assertTrue(AppPreferences.isSetupCompleted(app) && activity.isFinishing)
        ShadowSettings.setCanDrawOverlays(true)
        assertTrue(launchMain(true).isFinishing)
        assertEquals(service, startedService())
    }

    @Test
    fun serviceOverlaysButtonThatAsksForConsent() {
        val controller = Robolectric.buildService(FloatingButtonService::class.java).create()
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        assertTrue(FloatingButtonService.isShowing)
        windows.views.single().performClick()
        assertEquals(ScreenCaptureActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        controller.destroy()
        assertTrue(windows.views.isEmpty() && !FloatingButtonService.isShowing)
    }

    @Test
    fun consentStartsServiceOnlyWhenGranted() {
        val activity = launch(ScreenCaptureActivity::class.java)
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertTrue(request.filterEquals(app.getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent()))
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, request)
        assertEquals(null, startedService())
        assertTrue(activity.isFinishing)

        shadowOf(launch(ScreenCaptureActivity::class.java)).receiveResult(request, Activity.RESULT_OK, request)
        val start = shadowOf(app).nextStartedService
        assertEquals(service, start.component?.className)
        assertEquals(Activity.RESULT_OK, start.getIntExtra(FloatingButtonService.EXTRA_RESULT_CODE, 0))
        assertEquals(request, start.getParcelableExtra<Intent>(FloatingButtonService.EXTRA_DATA))
    }
}
