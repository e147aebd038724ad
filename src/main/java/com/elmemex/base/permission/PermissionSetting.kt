/*
 * Explains that the listed permissions were refused permanently. The positive button opens the
 * app's system settings through the permission library, passing requestCode. The negative button
 * only closes the dialog.
 */
package com.elmemex.base.permission

import android.content.Context
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.runtime.Permission

class PermissionSetting(private val context: Context) {

    fun showSetting(permissions: List<String>, requestCode: Int) {
        val names = Permission.transformText(context, permissions)
        // Not cancelable, so the user must choose one of the two buttons.
        AlertDialog.Builder(context)
            .setCancelable(false)
            .setTitle("权限被拒绝")
            .setMessage("以下权限已被永久拒绝，请在设置中手动开启：\n" + TextUtils.join("\n", names))
            .setPositiveButton("去设置") { _, _ ->
                AndPermission.with(context).runtime().setting().start(requestCode)
            }
            .setNegativeButton("取消") { dialog, _ -> dialog.dismiss() }
            .show()
    }
}
