/*
 * Shows an image loaded by Glide and two buttons. Each button opens the home activity from
 * ActivityList and closes this screen. Only the first button also sets a static flag on
 * AbstractHomeActivity that asks for the text size setting.
 */
package com.elmemex.weather.ui.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.elmemex.base.ActivityList
import com.elmemex.weather.R
import com.elmemex.weather.ui.AbstractHomeActivity
import kotlinx.android.synthetic.main.activity_boot_page_weather.*

class BootPageActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_boot_page_weather)
        Glide.with(this).load(R.drawable.font_size).into(image)

        val intent = Intent(this, ActivityList.HomeActivity.cls)
        button1.setOnClickListener {
            // The static flag is set before startActivity, so it is already true when the home
            // activity starts.
            AbstractHomeActivity.showTextSizeSet = true
            startActivity(intent)
            // Finishing here removes this page from the back stack, so pressing back on the home
            // screen does not return to it.
            finish()
        }

        button2.setOnClickListener {
            startActivity(intent)
            finish()
        }
    }
}
