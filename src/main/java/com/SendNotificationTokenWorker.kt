/*
 * Logs in with credentials stored in private shared preferences, then registers with the server
 * the device's notification token, which comes from the work input. Both calls run in order on the
 * IO dispatcher while the worker thread blocks, so the session token from login is ready for
 * registration. Any exception yields failure; otherwise the work succeeds.
 */
package com

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody

class SendNotificationTokenWorker(context: Context, workerParams: WorkerParameters): Worker(context, workerParams) {
    override fun doWork(): Result {
        try {
            val deviceToken = inputData.getString("notificationToken")
            val sharedPreferences = applicationContext.getSharedPreferences(applicationContext.packageName+".credentials", Context.MODE_PRIVATE)
            val username = sharedPreferences.getString("username","") ?: ""
            val url =  sharedPreferences.getString("url","") ?: ""
            val password = sharedPreferences.getString("password","")?:""
            // The login endpoint is appended to the stored server url, so an empty url leaves only
            // the endpoint.
            val urlString = url + applicationContext.getString(R.string.login_endpoint)
            val requestBody = FormBody.Builder()
                .add("username",username)
                .add("password",password)
                .build()
            // Log in first, then register the device token with the session token
            runBlocking (context = Dispatchers.IO, block = {
                val loginResponse = getNetworkData(url = urlString,requestBody, LoginResponse::class)
                val token = loginResponse.token
                getNetworkData(url = "${url}/index.php?api=notification&token=$token&action=Register&devicetype=Android&notifytoken=$deviceToken&entryPoint=suiteapi", null, EmptyResponse::class)
            })
        } catch (e: Exception) {
            // The work above is waited for, so a failed login or registration ends here too.
            e.printStackTrace()
            // Failure is final: WorkManager does not rerun this work, unlike with Result.retry().
            return Result.failure()
        }
        return Result.success()

    }

}
