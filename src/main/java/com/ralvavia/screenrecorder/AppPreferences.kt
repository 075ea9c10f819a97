package com.ralvavia.screenrecorder

import android.content.Context

/** 設定完了・認証済み・保存先フォルダを1つの SharedPreferences に保存する。 */
object AppPreferences {
    private fun prefs(context: Context) =
        context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)

    fun isSetupCompleted(context: Context) = prefs(context).getBoolean("setup_completed", false)

    fun setSetupCompleted(context: Context, completed: Boolean) =
        prefs(context).edit().putBoolean("setup_completed", completed).apply()

    fun isPasswordVerified(context: Context) = prefs(context).getBoolean("password_verified", false)

    fun setPasswordVerified(context: Context, verified: Boolean) =
        prefs(context).edit().putBoolean("password_verified", verified).apply()

    /** 保存先フォルダのツリーURI。未設定なら null。 */
    fun getSaveFolderUri(context: Context): String? = prefs(context).getString("save_folder_uri", null)

    fun setSaveFolderUri(context: Context, uri: String) =
        prefs(context).edit().putString("save_folder_uri", uri).apply()
}
