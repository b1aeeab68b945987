/*
 * Shows a full-screen splash layout for one second, then starts MainActivity with a fade animation
 * and finishes itself.
 */
package com.renrovan.mobile

import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

class SplashScreen : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        // Handler() with no arguments uses the current thread's looper, so the block runs on the
        // main thread after 1000 ms.
        Handler().postDelayed({

            val intent = Intent(this, MainActivity::class.java)
// below line is to start main activity.
            val options = ActivityOptions.makeCustomAnimation(this, android.R.anim.fade_in, android.R.anim.fade_out)
            startActivity(intent,options.toBundle())

            // Finishing removes the splash from the back stack, so pressing back in MainActivity
            // does not return to it.
            finish()
        }, 1000)
    }
}
