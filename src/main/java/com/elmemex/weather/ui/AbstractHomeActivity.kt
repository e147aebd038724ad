/*
 * Shows a bottom-sheet dialog for adjusting text size relative to a saved offset, and broadcasts
 * each adjustment as a TextSizeChange delta over EventBus. The seek bar's midpoint stands for
 * offset zero, and the companion setter persists the saved offset through SPUtil. Setting
 * showTextSizeSet makes the next onResume open the dialog once. initView must run before that,
 * because it creates the dialog and seekBar. previousProgress holds the last reported position, so
 * each event carries only the change since then.
 */
package com.elmemex.weather.ui

import android.support.design.widget.BottomSheetDialog
import android.view.View
import android.widget.SeekBar
import android.widget.Toast
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.util.SPUtil
import com.elmemex.weather.R
import org.greenrobot.eventbus.EventBus

abstract class AbstractHomeActivity : BaseActivity() {

    private lateinit var bottomSheetDialog: BottomSheetDialog

    private var previousProgress = 0

    private lateinit var seekBar: SeekBar

    companion object {
        private val SAVE_TEXT_SIZE_KEY = "save_text_size"
        /**
         * Read from preferences when the companion is first used; every assignment writes the new
         * value back.
         */
        var saveTextSizeRelative: Int = SPUtil.getInstance().getInt(SAVE_TEXT_SIZE_KEY, 0)
            set(value) {
                field = value
                SPUtil.getInstance().putInt(SAVE_TEXT_SIZE_KEY, value)
            }
        var showTextSizeSet: Boolean = false
    }

    class TextSizeChange(val change: Int)

    override fun initView() {
        initBottomDialog()
        previousProgress = seekBar.progress
    }

    override fun onResume() {
        super.onResume()
        if (showTextSizeSet) {
            showBottomDialog()
            showTextSizeSet = false
        }
    }

    private fun initBottomDialog() {
        bottomSheetDialog = BottomSheetDialog(this)
        bottomSheetDialog.setCancelable(false)
        bottomSheetDialog.setContentView(R.layout.dialog_home_bottom)
        // Returns before wiring any button or listener if the layout has no seekBar.
        seekBar = bottomSheetDialog.findViewById<SeekBar>(R.id.seekBar) ?: return
        bottomSheetDialog.findViewById<View>(com.elmemex.quanguotq.R.id.button1)?.setOnClickListener {
            dismissBottomDialog()
        }
        bottomSheetDialog.findViewById<View>(com.elmemex.quanguotq.R.id.button2)?.setOnClickListener {
            // Stores the position as an offset from the midpoint: progress 12 with max 20 saves 2,
            // and the following dismiss then posts nothing.
            saveTextSizeRelative = seekBar.progress - seekBar.max / 2
            dismissBottomDialog()
        }
        bottomSheetDialog.findViewById<View>(R.id.text1)?.setOnClickListener {
            if (seekBar.progress > 0) {
                // A programmatic progress change reaches the listener with fromUser false, so only
                // the explicit -1 below is posted.
                seekBar.progress = seekBar.progress - 1
                EventBus.getDefault().post(TextSizeChange(-1))
                previousProgress = seekBar.progress
            } else {
                Toast.makeText(this@AbstractHomeActivity, "已经是最小的了", Toast.LENGTH_SHORT).show()
            }
        }
        bottomSheetDialog.findViewById<View>(com.elmemex.ad.R.id.text2)?.setOnClickListener {
            if (seekBar.progress < seekBar.max) {
                seekBar.progress = seekBar.progress + 1
                EventBus.getDefault().post(TextSizeChange(1))
                previousProgress = seekBar.progress
            } else {
                Toast.makeText(this@AbstractHomeActivity, "已经是最大的了", Toast.LENGTH_SHORT).show()
            }
        }
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    // Posts only the movement since the last reported position; dragging from 10
                    // to 13 posts +3.
                    EventBus.getDefault().post(TextSizeChange(this@AbstractHomeActivity.seekBar.progress - previousProgress))
                    previousProgress = this@AbstractHomeActivity.seekBar.progress
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })
    }

    private fun showBottomDialog() {
        // Restores the saved offset around the midpoint: max 20 with offset -3 gives progress 7.
        seekBar.progress = seekBar.max / 2 + saveTextSizeRelative
        previousProgress = seekBar.progress
        bottomSheetDialog.show()
    }

    // Posts the difference back to the saved size, so unsaved changes are reverted
    private fun dismissBottomDialog() {
        // With saved offset 0, max 20 and progress 14, this gives -4, cancelling the +4 already
        // posted.
        val finalChange = saveTextSizeRelative - (seekBar.progress - seekBar.max / 2)
        if (finalChange != 0) {
            EventBus.getDefault().post(TextSizeChange(finalChange))
        }
        bottomSheetDialog.dismiss()
    }
}
