/*
 * Runs the sign-in screen. onStart reloads the saved URL, username and password from private
 * preferences and logs in at once when none is blank; otherwise it reveals the form. The login
 * button feeds the same path from the form fields, and the demo button only fills those fields.
 * The private login posts the credentials to the URL plus the login endpoint, then saves them with
 * the returned token and sets package-level session values. It then starts an unawaited profile
 * request that fills more of those values, opens HomeActivity and closes itself. progress switches
 * between the loader and the form, binding both views on first use.
 */
package com

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.FormBody

class LoginActivity : AppCompatActivity() {

    /**
     * Assigned in onStart; the login coroutine writes to it, so it relies on onStart having run.
     */
    lateinit var sharedPref: SharedPreferences

    /**
     * Set from preferences in onStart or from the form in login(View); the coroutine reads these
     * properties when it runs.
     */
    lateinit var username: String
    lateinit var url: String
    lateinit var password: String

    /**
     * Bound lazily by progress; LoaderPropertyReference also reads and writes this field.
     */
    lateinit var loader: View
    lateinit var loginForm: View

    /**
     * Extras from the launching intent, passed on to HomeActivity only when notificationId is
     * non-null.
     */
    private var notificationId: String? = null

    private var moduleName: String? = null

    private var recordId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val btn = findViewById<Button>(R.id.btn_mybutton)

        // The demo button is shown only in the free edition
        if ("suitefree" == "suitefree") {
            btn.visibility = View.VISIBLE
        } else {
            btn.visibility = View.GONE
        }

        var version = findViewById<TextView>(R.id.appVersion)
        version.setText("Powered by Examplesoft v1.0")

        notificationId = intent.getStringExtra("notificationId")
        moduleName = intent.getStringExtra("moduleName")
        recordId = intent.getStringExtra("recordId")

        buttonActionMethods()
    }

    // Fills the login form with the demo server credentials
    private fun buttonActionMethods() {
        val demoBtn = findViewById<Button>(R.id.btn_mybutton)
        val userURL = findViewById<EditText>(R.id.url)
        val userUsername = findViewById<EditText>(R.id.username)
        val userPassword=findViewById<EditText>(R.id.password)
        // The listener only fills the fields; the user still has to press login.
        demoBtn.setOnClickListener {
            userURL.setText("https://services.examplesoft.example/graphql/suitecrm")
            userUsername.setText("admin")
            userPassword.setText("admin")
        }

    }

    override fun onStart() {
        super.onStart()

        // The file name is the package name with ".credentials" appended, and MODE_PRIVATE limits
        // it to this app.
        sharedPref = getSharedPreferences("$packageName.credentials", Context.MODE_PRIVATE)

        // Missing keys fall back to empty strings, which the check below treats as no saved login.
        username = sharedPref.getString("username", "") ?: ""
        url = sharedPref.getString("url", "") ?: ""
        password = sharedPref.getString("password", "") ?: ""

        // Auto-login needs all three values non-blank. Otherwise the form is shown, and this
        // progress(false) is also what first binds loader and loginForm.
        if (!(username.isBlank() || url.isBlank() || password.isBlank())) {
            login("${url}${getString(R.string.login_endpoint)}")
        } else {
            progress(false)
        }
    }

    /**
     * The View parameter is unused; any exception from startActivity, such as
     * ActivityNotFoundException when no app can open the link, is only printed.
     */
    fun contactSupport(btn: View) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.examplesoft.example/contact-us.html")))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only loader is checked because the else branch binds both views together. show=true displays
     * the loader and hides the form, and false does the reverse.
     */
    internal fun progress(show: Boolean) {
        if (::loader.isInitialized) {
            loader.visibility = if (show) View.VISIBLE else View.GONE
            loginForm.visibility = if (show) View.GONE else View.VISIBLE
        } else {
            loader = findViewById(R.id.loader)
            loader.visibility = if (show) View.VISIBLE else View.GONE

            loginForm = findViewById(R.id.login_form)
            loginForm.visibility = if (show) View.GONE else View.VISIBLE

        }
        hideKeyboard()
    }

    /**
     * Overload taking a View. It replaces the three properties with the form values before the
     * request, so values loaded in onStart are overwritten.
     */
    fun login(loginBtn: View) {
        url = findViewById<EditText>(R.id.url).text.toString()
        username = findViewById<EditText>(R.id.username).text.toString()
        password = findViewById<EditText>(R.id.password).text.toString()
        if (!(username.isBlank() || url.isBlank() || password.isBlank())) {
            login("${url}${getString(R.string.login_endpoint)}")
        } else {
            toast("Check your credentials")
        }
    }

    /**
     * progress(true) runs before launch so the loader appears at once. The main dispatcher keeps
     * the view and activity calls inside on the UI thread.
     */
    private fun login(loginUrl: String, requestMethod: String = "post") {
        progress(true)
        GlobalScope.launch(Dispatchers.Main) {

            try {
                val formBody = FormBody.Builder()
                formBody.add("username", username)
                formBody.add("password", password)
                val requestBody = formBody.build()

                // An exception here skips all storing and navigation and goes to the final catch.
                val result =
                        getNetworkData(loginUrl, requestBody, LoginResponse::class, requestMethod = requestMethod)
                // These saved values are what onStart reads for the next auto-login.
                val editor = sharedPref.edit()
                editor.putString("url", url)
                editor.putString("username", username)
                editor.putString("password", password)
                editor.putString("token", result.token)
                editor.apply()

                userURL = url
                token = result.token

                // Only the exact string "1" gives true; any other value, including null, gives
                // false.
                notificationStatusBool = result.notificationStatus == "1"

                // Get profile details
                GlobalScope.launch {
                    try {
                        val profileEndpoint = "${url}${getString(R.string.get_profile)}"
                        val formBody = FormBody.Builder()
                        formBody.add("token", token)
                        val requestBody = formBody.build()

                        val profileDetails = getNetworkData(profileEndpoint, requestBody, ProfileResponse::class, requestMethod = "post")
                        com.userId = profileDetails.userId
                        fullName = profileDetails.fullname ?: ""
                        profileURL = "$url/index.php?entryPoint=suiteapi&api=downloadimage&token=$token"
                        crmTimezone = profileDetails.crmTimezone
                        timeFormat = profileDetails.timeFormat
                        // Every "i" becomes "mm", so "H:i" turns into "H:mm".
                        timeFormat = timeFormat.replace("i", "mm")
                        // True only when the text before the first colon is exactly "H": "H:mm"
                        // gives true and "h:mm" false.
                        is24Format = timeFormat.split(':')[0] == "H"
                        // No replacement introduces another target letter, so "Y-m-d" becomes
                        // "yyyy-MM-dd" and "d/m/Y" becomes "dd/MM/yyyy".
                        dateFormat = profileDetails.dateFormat.replace("m", "MM").replace("d", "dd").replace("Y", "yyyy")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                if ("suitefree" == "suitepaid") {
                    // get firebase notification token
                    FirebaseMessaging.getInstance().token
                            .addOnCompleteListener(OnCompleteListener { task ->
                                if (task.exception != null) {
                                    task.exception!!.printStackTrace()
                                    return@OnCompleteListener
                                }
                                val notifyToken = task.result

                                val notifyURL = "${userURL}/index.php?" +
                                        "api=notification&" +
                                        "token=$token&" +
                                        "action=Register&" +
                                        "devicetype=Android&" +
                                        "notifytoken=$notifyToken&" +
                                        "entryPoint=suiteapi"

                                GlobalScope.launch(Dispatchers.Main) {
                                    try {
                                        getNetworkData(notifyURL, null, EmptyResponse::class)
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                            })
                }

                val intent = Intent(this@LoginActivity, HomeActivity::class.java)
                // moduleName and recordId go along with notificationId even if they are null.
                if (notificationId != null) {
                    intent.putExtra("notificationId", notificationId)
                    intent.putExtra("moduleName", moduleName)
                    intent.putExtra("recordId", recordId)
                }
                startActivity(intent)
                // finish removes this screen, so Back from HomeActivity does not return to it.
                finish()
            } catch (e: Exception) {
                // A null message gives an empty toast, and progress(false) brings the form back
                // for another try.
                this@LoginActivity.toast(e.message ?: "")
                progress(false)
            }
        }
    }

}
