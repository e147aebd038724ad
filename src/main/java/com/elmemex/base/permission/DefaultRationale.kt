/*
 * Rationale for the permission library. It lists the readable names of the requested permissions
 * in a dialog the user must answer. The positive button resumes the request and the negative
 * button cancels it.
 */
package com.elmemex.base.permission

import android.content.Context
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import com.yanzhenjie.permission.Rationale
import com.yanzhenjie.permission.RequestExecutor
import com.yanzhenjie.permission.runtime.Permission

class DefaultRationale : Rationale<List<String>> {

    override fun showRationale(context: Context, permissions: List<String>, executor: RequestExecutor) {
        val names = Permission.transformText(context, permissions)
        // Not cancelable, so back or outside taps cannot skip the dialog and leave the executor
        // unanswered.
        AlertDialog.Builder(context)
            .setCancelable(false)
            .setTitle("权限申请")
            .setMessage("需要以下权限才能继续使用：\n" + TextUtils.join("\n", names))
            .setPositiveButton("继续") { _, _ -> executor.execute() }
            .setNegativeButton("取消") { _, _ -> executor.cancel() }
            .show()
    }
}
