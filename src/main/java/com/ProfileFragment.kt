/*
 * Shows the signed-in user's profile screen (name, picture, date format, version and edition
 * label) with links to support, branding and the paid app. onCreateView inflates the layout, wires
 * every click handler and keeps the toolbar that onViewCreated then installs as the activity's
 * action bar, so the framework's order of those two callbacks matters. Logout goes through a
 * confirmation dialog; a coroutine then posts to the server and, on a matching success reply,
 * clears saved credentials from the lazily opened preferences file and opens LoginActivity. The
 * notification switch cannot be turned on here: any toggle resets it and asks HomeActivity for a
 * pro-only alert.
 */
package com

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import okhttp3.FormBody

class ProfileFragment : Fragment() {

    /**
     * Assigned in onViewCreated; the cast there throws ClassCastException if the fragment is
     * hosted by any other activity.
     */
    private lateinit var homeActivity: HomeActivity
    /**
     * Set in onCreateView, which the fragment lifecycle runs before onViewCreated reads it, so the
     * lateinit is filled in time.
     */
    lateinit var toobar: androidx.appcompat.widget.Toolbar
    /**
     * Lazy so that requireActivity and requireContext are only called on first use, after
     * attachment; the file name is the package name plus ".credentials".
     */
    val sharedPref: SharedPreferences by lazy {
        requireActivity().getSharedPreferences(
            "${requireContext().packageName}.credentials", Context.MODE_PRIVATE
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        homeActivity = activity as HomeActivity
        homeActivity.supportActionBar?.title = "Profile"
        // Unlike the safe call above, this throws if the activity has no action bar. Both calls
        // act on the current bar; the fragment's toolbar replaces it on the next line.
        homeActivity.supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        (activity as? HomeActivity)?.setSupportActionBar(toobar)
    }

    /**
     * Filled in onCreateView before it is shown in the appType view.
     */
    var appType = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val fragmentView = inflater.inflate(R.layout.fragment_profile, container, false)

        // Free build flavor
        if ("suitefree".equals("suitefree")) {
            appType = "FREE"
            fragmentView.findViewById<View>(R.id.getPROApp).visibility = View.VISIBLE
        } else {
            fragmentView.findViewById<View>(R.id.getPROApp).visibility = View.GONE
            appType = "PRO"
        }

        fragmentView.findViewById<TextView>(R.id.appversion).text = "v1.0"

        val toolbar = fragmentView.findViewById<androidx.appcompat.widget.Toolbar>(R.id.profile_toolbar)
        toolbar.title = "Profile"
        // The two-argument getColor takes a theme; null resolves the color without one.
        toolbar.setTitleTextColor(toolbar.resources.getColor(R.color.white, null))
        toobar = toolbar


        fragmentView.findViewById<TextView>(R.id.date_format).text = dateFormat
        fragmentView.findViewById<TextView>(R.id.appType).text = appType

        // ACTION_VIEW lets a browser handle the link; with no handler startActivity throws, and
        // the exception is only printed.
        fragmentView.findViewById<View>(R.id.contact_support).setOnClickListener {
            try {
                val webpage =
                    Uri.parse("https://www.vendor.example/contact-us.html")
                val intent = Intent(Intent.ACTION_VIEW, webpage)
                startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fragmentView.findViewById<View>(R.id.get_whitelabel).setOnClickListener {
            try {
                val webpage =
                    Uri.parse("https://www.vendor.example/vtiger-mobile-branding.html")
                val intent = Intent(Intent.ACTION_VIEW, webpage)
                startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        val imageView: CircleImageView = fragmentView.findViewById(R.id.profile_image)
        try {
            // Only errors raised while building the request reach this catch; the image itself is
            // downloaded later and resized to 130 by 130 pixels.
            Picasso.with(imageView.context).load(profileURL).resize(130, 130).into(imageView)
        } catch (e: Exception) {
            println("exception :$e")
            imageView.context.toast("Unable to load your profile image")
        }


        val nSwitch: Switch = fragmentView.findViewById(R.id.notification_switch)

        // The switch starts in the stored state; a null value throws here and aborts view
        // creation.
        if (notificationStatusBool ?: throw NullPointerException()) {
            nSwitch.isChecked = true
        } else {
            nSwitch.isChecked = false
        }

        // Every change, on or off, forces the switch back to unchecked and shows the pro-version
        // alert instead of changing any setting.
        nSwitch.setOnCheckedChangeListener { _, _ ->
            nSwitch.isChecked = false
            homeActivity.getProAlert(
                "Need pro App for enabling Notifications. Available only in pro version"
            )

        }


        fragmentView.findViewById<TextView>(R.id.name).text = fullName

        fragmentView.findViewById<View>(R.id.logout).setOnClickListener {
            showAlertDialog()
        }

        fragmentView.findViewById<View>(R.id.getPROApp).setOnClickListener {
            try {
                // The market scheme opens the store listing; with no app able to handle it the
                // exception is caught and a toast is shown.
                val proAppUrl = Uri.parse("market://details?id=com.example.suitepro")
                startActivity(Intent(Intent.ACTION_VIEW, proAppUrl))
            } catch (anfe: java.lang.Exception) {
                Toast.makeText(context, "Play store not found", Toast.LENGTH_SHORT).show()
                anfe.printStackTrace()
            }
        }

        return fragmentView
    }

    fun showAlertDialog() {

        val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())
        builder.setTitle("")
            .setMessage("Are you sure want to logout?")
            .setPositiveButton(
                "Yes"
            ) { _, _ ->
                logout()
            }
            .setNegativeButton(
                "Cancel"
            ) { dialog, _ ->
                dialog.dismiss()
            }
        val dialog = builder.create()
        dialog.show()
        // Only outside touches are blocked; the back button can still cancel, since the dialog
        // stays cancelable.
        dialog.setCanceledOnTouchOutside(false)
    }

    fun logout() {
        // GlobalScope ties this coroutine to no lifecycle, so it can resume after the fragment is
        // detached; if requireContext then throws, the catch below skips the dialog.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val url = "${userURL}/index.php?api=logout&token=${token}" +
                        "&action=notifystatus&entryPoint=suiteapi"
                val formBody: okhttp3.RequestBody = FormBody.Builder()
                    .build()

                val response = getNetworkData(
                    url,
                    formBody,
                    logoutResponse::class, false, "post"
                )
                // Both the success flag and this exact message text are required; any other reply
                // shows the failure dialog and keeps the credentials.
                if (response.success.equals("true") && response.message.equals("Logout successfully")) {
                    val editor: SharedPreferences.Editor = sharedPref.edit()
                    editor.remove("url")
                    editor.remove("username")
                    editor.remove("password")
                    editor.remove("token")
                    // apply writes asynchronously; the four keys are gone from the in-memory
                    // preferences at once, before LoginActivity starts.
                    editor.apply()

                    startActivity(Intent(requireContext(), LoginActivity::class.java))
                    // Finishing the host removes the profile screen from the back stack, so back
                    // from the login screen does not return to it.
                    requireActivity().finish()
                } else {
                    val dialog = AlertDialog.Builder(requireContext())
                        .setTitle("Logout Failed")
                        .setMessage("Try again Later")
                        .setPositiveButton("OK") { _, _ ->
                        }
                        .create()
                    dialog.show()
                }
            } catch (e: Exception) {
                // No dialog once the fragment has left its activity while the request ran.
                context?.let {
                    val dialog = AlertDialog.Builder(it)
                        .setTitle("Logout Failed")
                        .setMessage("Try again Later")
                        .setPositiveButton(it.getString(R.string.yes)) { _, _ -> }
                        .create()
                    dialog.show()
                }
                e.printStackTrace()
            }
        }
    }


    private suspend fun notificationStatus(isChecked: Boolean) {
        // Maps the switch state to the server's flag: true gives 1, false gives 0.
        var enableType = 0
        if (isChecked) {
            enableType = 1
        } else {
            enableType = 0
        }

        val url = "${userURL}/index.php?api=notification&token=${token}" +
                "&action=notifystatus&&entryPoint=suiteapi&notificationenable=$enableType"
        // No form body is passed, and the response is read into EmptyResponse and not inspected.
        val response = getNetworkData(
            url,
            null,
            EmptyResponse::class
        )
    }
}
