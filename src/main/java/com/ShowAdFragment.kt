package com

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.fragment.app.DialogFragment

/**
 * The ad dialog HomeActivity shows after its delay; its close button dismisses it.
 */
class ShowAdFragment : DialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment

        val view = inflater.inflate(R.layout.fragment_advertisement, container, false)

        // Fails at runtime if this ID is missing from the layout or is not a ViewFlipper.
        val adFlipper = view.findViewById<ViewFlipper>(R.id.adFliper)
        val layout_notification: LinearLayout = view.findViewById(R.id.notification_layout)
        val adListText: TextView = view.findViewById(R.id.adList)

        // Check if the app is in dark mode
        val isDarkMode = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
        // Set the text color to white if in dark mode
        if (isDarkMode) {
            // Only dark mode overrides the color; light mode keeps the color set in the layout.
            adListText.setTextColor(Color.WHITE)
        }

        layout_notification.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(getString(R.string.pro_app_link))
            }
            startActivity(intent)
        }
        // Flipping begins as soon as the view is built, using the interval and children from the
        // layout.
        adFlipper.startFlipping()
        view.findViewById<View>(R.id.close).setOnClickListener { dismiss() }
        return view
    }
}
