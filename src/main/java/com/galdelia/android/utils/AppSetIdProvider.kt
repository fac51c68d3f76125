/*
 * Reads the Google Play Services App Set ID once, while the object is being built, and exposes the
 * ID and its scope as read-only properties. The constructor calls fetchAppSetId. That method gets
 * the client and the Task through reflection, attaches proxy listeners, and blocks the
 * constructing thread for up to two seconds on a latch. On success, parseAppSetIdInfo fills both
 * properties. On failure, timeout, a null context or any caught error, both properties stay null,
 * so callers must handle null.
 */
package com.galdelia.android.utils

import android.content.Context
import com.google.android.gms.appset.AppSet
import com.google.android.gms.appset.AppSetIdInfo
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import java.lang.reflect.Method

class AppSetIdProvider(context: Context?) {
    /**
     * Null until parseAppSetIdInfo gets a value; the getter is public, but only this class writes
     * it.
     */
    var appSetId: String?
        private set
    /**
     * Holds "app" or "developer" after a successful parse, and null otherwise.
     */
    var appSetIdScope: String?
        private set

    init {
        appSetId = null
        appSetIdScope = null

        if (context != null) {
            try {
                android.util.Log.d("GaldeliaSDK", "AppSetIdProvider: Initializing...")
                android.util.Log.d("GaldeliaSDK", "AppSetIdProvider: AppSet class found, fetching ID...")
                fetchAppSetId(context)
                android.util.Log.d("GaldeliaSDK", "AppSetIdProvider: Completed. ID=${appSetId}, Scope=${appSetIdScope}")
            } catch (e: ClassNotFoundException) {
                android.util.Log.d("GaldeliaSDK", "AppSetIdProvider: AppSet library not available (ClassNotFoundException)")
            } catch (e: NoClassDefFoundError) {
                android.util.Log.d("GaldeliaSDK", "AppSetIdProvider: AppSet classes not found at runtime (NoClassDefFoundError)")
            } catch (e: Exception) {
                android.util.Log.d("GaldeliaSDK", "AppSet ID not available: ${e.message}")
            }
        } else {
            android.util.Log.d("GaldeliaSDK", "AppSetIdProvider: Context is null, skipping initialization")
        }
    }

    private fun fetchAppSetId(context: Context) {
        try {
            // Use reflection to call Google Play Services AppSet API
            val appSetClass = AppSet::class.java
            
            // Get the client: AppSet.getClient(context)
            val getClientMethod = appSetClass.getMethod("getClient", Context::class.java)
            // A null client ends the fetch without logging, which leaves both properties null.
            val client = getClientMethod.invoke(null, context) ?: return

            // Get AppSetIdInfo: client.getAppSetIdInfo()
            // Note: getAppSetIdInfo() returns a Task in Google Play Services
            val getAppSetIdInfoMethod = client.javaClass.getMethod("getAppSetIdInfo")
            val task = getAppSetIdInfoMethod.invoke(client) ?: return

            // Wait for the Task result through proxied listeners
            val result = arrayOfNulls<Any>(1)
            // The count is 1, so whichever of onSuccess or onFailure runs first releases the wait.
            val latch = java.util.concurrent.CountDownLatch(1)
            
            // Create success listener
            val successListener = java.lang.reflect.Proxy.newProxyInstance(
                AppSetIdProvider::class.java.classLoader,
                arrayOf(OnSuccessListener::class.java)
            ) { _: Any?, method: Method, args: Array<out Any>? ->
                if (method.name == "onSuccess") {
                    result[0] = args?.get(0)
                    latch.countDown()
                }
                // The listener callbacks return void, so the handler returns null.
                null
            }

            // Create failure listener
            val failureListener = java.lang.reflect.Proxy.newProxyInstance(
                AppSetIdProvider::class.java.classLoader,
                arrayOf(OnFailureListener::class.java)
            ) { _: Any?, method: Method, args: Array<out Any>? ->
                if (method.name == "onFailure") {
                    android.util.Log.d("GaldeliaSDK", "AppSet ID fetch failed: ${args?.get(0)}")
                    // On failure, result[0] stays null, so after the wait the "result is null"
                    // branch runs and nothing is set.
                    latch.countDown()
                }
                null
            }

            // Add listeners; the failure listener goes on the Task returned by addOnSuccessListener
            val addOnSuccessListenerMethod = task.javaClass.getMethod(
                "addOnSuccessListener",
                OnSuccessListener::class.java
            )
            val successTask = addOnSuccessListenerMethod.invoke(task, successListener)

            val addOnFailureListenerMethod = successTask!!.javaClass.getMethod(
                "addOnFailureListener",
                OnFailureListener::class.java
            )
            addOnFailureListenerMethod.invoke(successTask, failureListener)

            // Wait for result with timeout
            val completed = latch.await(2, java.util.concurrent.TimeUnit.SECONDS)
            if (!completed) {
                android.util.Log.d("GaldeliaSDK", "AppSetIdProvider: Timeout waiting for AppSet ID callback (2 seconds)")
                return
            }

            // Parse the result
            if (result[0] != null) {
                android.util.Log.d("GaldeliaSDK", "AppSetIdProvider: Callback completed successfully")
                // The null check just above is what allows the !! here.
                parseAppSetIdInfo(result[0]!!)
            } else {
                android.util.Log.d("GaldeliaSDK", "AppSetIdProvider: Callback completed but result is null")
            }
        } catch (e: Exception) {
            android.util.Log.d("GaldeliaSDK", "Error fetching AppSet ID: ${e.javaClass.simpleName} - ${e.message}")
        }
    }

    private fun parseAppSetIdInfo(info: Any) {
        try {
            val infoClass = info.javaClass
            val getIdMethod = infoClass.getMethod("getId")
            val getScopeMethod = infoClass.getMethod("getScope")

            // If getScope or SCOPE_APP fails after this assignment, the catch below leaves
            // appSetId set while appSetIdScope stays null.
            appSetId = getIdMethod.invoke(info) as String?

            // Get scope constant
            val scopeValue = getScopeMethod.invoke(info) as Int
            val appSetIdInfoClass = AppSetIdInfo::class.java
            val scopeAppConstant =
                appSetIdInfoClass.getField("SCOPE_APP").getInt(null)

            // Only an exact match with SCOPE_APP gives "app"; every other scope value maps to
            // "developer".
            appSetIdScope = if (scopeValue == scopeAppConstant) "app" else "developer"
            android.util.Log.d("GaldeliaSDK", "AppSet ID retrieved successfully")
        } catch (e: Exception) {
            android.util.Log.d("GaldeliaSDK", "Error parsing AppSet ID: ${e.message}")
        }
    }
}
