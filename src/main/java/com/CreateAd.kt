package com

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.app.AppCompatActivity

class CreateAd : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_ad)
        val close =  findViewById<ImageView>(R.id.close)
        close.setOnClickListener{
            // The close icon behaves exactly like the system Back action.
            onBackPressed()
        }

        val adListText: TextView =  findViewById(R.id.adLister)

        // Check if the app is in dark mode
        val isDarkMode = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES

        // Set the text color to white if in dark mode
        if (isDarkMode) {
            // Same dark-mode rule as the fragment; light mode keeps the layout's color.
            adListText.setTextColor(Color.WHITE)
        }
        // The lookup fails at runtime if R.id.adFliper is not a ViewFlipper in activity_create_ad.
        val adFlipper = findViewById<ViewFlipper>(R.id.adFliper)
        val layout_notification: LinearLayout = findViewById(R.id.notification_layout)

        layout_notification.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(getString(R.string.pro_app_link))
            }
            startActivity(intent)
        }

        // Flipping starts on create and cycles the layout's children.
        adFlipper.startFlipping()
    }
}
