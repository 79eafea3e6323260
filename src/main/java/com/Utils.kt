/*
 * Provides shared helpers: a suspend HTTP call that runs an OkHttp request on the IO dispatcher
 * and turns the status code into a Moshi-parsed result or one of several app exceptions, and a
 * re-login routine built on it. refillModels reads saved credentials from private shared
 * preferences and posts them through getNetworkData. On success it stores the base URL and new
 * token in package-level properties, then reports to its callback. The other functions are small
 * Android helpers for toasts, hiding the keyboard in LoginActivity and looking up drawables by
 * name with a fallback icon.
 */
package com

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.concurrent.TimeUnit
import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

/**
 * Returns the body parsed as successResponseType, or throws one of the app's exceptions, whose
 * message callers such as refillModels pass on.
 */
suspend fun <T : Any> getNetworkData(
    url: String,
    requestBody: RequestBody?,
    successResponseType: KClass<T>,
    errorJsonInException: Boolean = false,
    requestMethod: String = "post"
): T {

    // The blocking execute call runs on an IO thread while the caller suspends on await, so this
    // can be called from the main dispatcher.
    return GlobalScope.async(Dispatchers.IO) {
        // Each call builds a new client with 30-second connect and read timeouts; a timeout
        // surfaces as an exception that the outer catch turns into ServerNotAvailableException.
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
        // With a body the request is a POST; with a null body the builder's default method, GET,
        // is kept.
        var request = Request.Builder().url(url)
            .apply { if (requestBody != null) post(requestBody) }
            .build()

        // Only the exact string "get" switches the method; the request is rebuilt from the URL
        // alone, so any body is dropped and it is sent as GET.
        if (requestMethod == "get") {
            request = Request.Builder().url(url)
                .apply { if (requestBody != null) get() }
                .build()
        }
        Log.i("request", request.toString())

        try {
            client.newCall(request).execute().use { response ->
                Log.i("response", response.toString())
                // For example 200 is parsed, 401 depends on the expected type, and 404 or 500 both
                // throw InternalServerErrorException.
                val responseData = when (response.code) {
                    200 -> {
                        var jsonResponse: String? = null
                        // Any failure while reading or parsing here, including a body that parses
                        // to null, lands in the catch below and becomes
                        // ResponseDataErrorException.
                        try {
                            Log.i("response body", response.body.toString())
                            jsonResponse = response.body?.string()?.trim()
                            // EmptyResponse acts as a marker type: the body is read but not
                            // parsed, and EmptyResponse(null) is returned.
                            if (successResponseType == EmptyResponse::class)
                                EmptyResponse(null) as T
                            else
                                moshi.adapter(successResponseType.java).fromJson(jsonResponse)
                                    ?: throw UnKnownErrorException()

                        } catch (exception: Exception) {
                            exception.printStackTrace()

                            // With errorJsonInException the trimmed raw body travels in the
                            // exception so the caller can read a server error payload; it is still
                            // null if reading the body itself failed.
                            if (errorJsonInException)
                                throw ResponseDataErrorException(jsonResponse)
                            else
                                throw ResponseDataErrorException(null)
                        }

                    }
                    401 -> {
                        // A 401 on a login call means bad credentials; on any other call it is
                        // reported as an unknown error.
                        if (successResponseType == LoginResponse::class)
                            throw WrongCredentials()
                        else
                            throw UnKnownErrorException()
                    }
                    else -> throw InternalServerErrorException()
                }
                responseData

            }
        } catch (exception: Exception) {
            // The app's own exceptions thrown above pass through unchanged; anything else, such as
            // an IOException from a refused connection or timeout, is logged and replaced by
            // ServerNotAvailableException.
            when (exception) {
                is ResponseDataErrorException -> throw exception
                is InternalServerErrorException -> throw exception
                is UnKnownErrorException -> throw exception
                is WrongCredentials -> throw exception
                is UseOldLoginException -> throw exception
            }
            exception.printStackTrace()
            throw ServerNotAvailableException()
        }
    }.await()

}

/**
 * Shared Moshi instance; KotlinJsonAdapterFactory lets it build adapters by reflection for Kotlin
 * classes, honouring constructor defaults and nullability.
 */
val moshi = Moshi.Builder()
    .add(KotlinJsonAdapterFactory())
    .build()

fun Context.toast(message: CharSequence) =
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

/**
 * Uses the window token of the activity's root content view, so it works whichever child view
 * holds focus.
 */
fun LoginActivity.hideKeyboard() {
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(findViewById<View>(android.R.id.content).windowToken, 0)
}

/**
 * getIdentifier returns 0 when no drawable has that name, and getDrawable(0) then throws, so an
 * unknown name falls back to the custom_module icon. For example "Calendar" becomes "calendar" and
 * resolves to R.drawable.calendar.
 */
fun getDrawable(context: Context, imageName: String): Drawable {
    val resourceName : String = imageName.lowercase()
    return try {
        context.resources.getDrawable(
            context.resources.getIdentifier(
                resourceName, "drawable",
                context.packageName
            ), null
        )
    } catch (exception: Exception) {
        context.getDrawable(R.drawable.custom_module)!!
    }
}

/**
 * Logs in again with the saved credentials and reports through onResult: null on success,
 * otherwise an error message. The preferences file is named after the package plus ".credentials".
 */
fun refillModels(context: Context, onResult: (String?) -> Unit) {
    val sharedPreferences = context.getSharedPreferences(
        context.packageName + ".credentials",
        Context.MODE_PRIVATE
    )
    val username = sharedPreferences.getString("username", "") ?: ""
    val url = sharedPreferences.getString("url", "") ?: ""
    val password = sharedPreferences.getString("password", "") ?: ""
    val token = sharedPreferences.getString("token", "") ?: ""


    // All four values must be non-blank, though only username and password are sent; if any is
    // missing or blank, "Not logged in" is reported without a network call.
    if (username.isNotBlank() && url.isNotBlank() && password.isNotBlank() && token.isNotBlank()) {
        
        // Launched on Main so onResult runs on the main thread; getNetworkData moves the
        // network work to IO itself.
        GlobalScope.launch(Dispatchers.Main) {
            try {

                // The stored url is the base, and the login_endpoint string resource is appended
                // to it as is.
                val endpoint = url + context.getString(R.string.login_endpoint)

                val requestBody = FormBody.Builder()
                    .add("username", username)
                    .add("password", password)
                    .build()
                // Passing LoginResponse::class makes a 401 throw WrongCredentials, whose message
                // then goes to onResult.
                val loginResponse =
                    getNetworkData(endpoint, requestBody, LoginResponse::class)
                // The package-level URL and token are replaced only after a successful parse, so a
                // failure leaves the previous values in place.
                com.userURL = url
                com.token = loginResponse.token

                onResult(null)

            } catch (exception: Exception) {
                onResult(exception.message)
            }

        }
    } else {
        onResult("Not logged in")
    }

}
