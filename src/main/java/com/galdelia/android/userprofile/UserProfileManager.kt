/*
 * Owns one shared UserProfileData, loads it from the datasource when created, and turns activity
 * lifecycle events into session starts and pauses. Every change runs on a single background thread
 * and is followed by writing the whole profile back as JSON, so updates apply in the order they
 * were submitted. Whether the app is in the foreground comes from counting started minus stopped
 * activities. getInstance creates the object once, and clearInstance destroys it.
 */
package com.galdelia.android.userprofile

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.galdelia.android.config.GaldeliaConsts
import com.galdelia.android.store.GaldeliaDatasource
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * 유저 프로파일 매니저
 * Application 생명주기 콜백으로 세션 추적
 * 단일 스레드 ExecutorService로 동시성 제어
 */
class UserProfileManager private constructor(
    context: Context,
    private val datasource: GaldeliaDatasource
) : Application.ActivityLifecycleCallbacks {

    /**
     * If the context's application context is not an Application, this holds null and no callbacks
     * are registered.
     */
    private val applicationReference: WeakReference<Application> =
        WeakReference(context.applicationContext as? Application)
    private val executorService: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Started minus stopped activities; only the 0→1 and 1→0 transitions act.
     */
    private val activeActivityCount = AtomicInteger(0)
    /**
     * Loaded synchronously on the constructing thread, before the init block runs.
     */
    @Volatile var profileData: UserProfileData = loadFromStorage()
        private set

    init {
        setupLifecycleCallbacks()
        // The opening session is queued so its disk write stays off the caller's thread.
        executorService.execute {
            profileData.resumeOrStartSession(sessionTimeoutMs)
            saveToStorage()
        }
    }

    private fun loadFromStorage(): UserProfileData =
        UserProfileData.fromJson(datasource.getUserProfileData())

    private fun saveToStorage() {
        datasource.setUserProfileData(profileData.toJson())
    }

    private fun setupLifecycleCallbacks() {
        // A registration failure is ignored, leaving sessions untracked by lifecycle.
        try {
            applicationReference.get()?.registerActivityLifecycleCallbacks(this)
        } catch (_: Exception) {
        }
    }

    fun destroy() {
        try {
            applicationReference.get()?.unregisterActivityLifecycleCallbacks(this)
        } catch (_: Exception) {
        }
        // Queued tasks still finish, but any later call that queues work throws
        // RejectedExecutionException.
        executorService.shutdown()
    }

    fun endSession() {
        executorService.execute {
            profileData.endSession()
            saveToStorage()
        }
    }

    override fun onActivityStarted(activity: Activity) {
        if (activeActivityCount.incrementAndGet() == 1) {
            executorService.execute {
                profileData.resumeOrStartSession(sessionTimeoutMs)
                saveToStorage()
            }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        if (activeActivityCount.decrementAndGet() == 0) {
            executorService.execute {
                profileData.pauseSession()
                saveToStorage()
            }
        }
    }

    fun recordIAPTransaction(productID: String?, currency: String?, price: Double) {
        executorService.execute {
            profileData.recordIAPTransaction(productID, currency, price)
            saveToStorage()
        }
    }

    fun recordILRDRevenue(network: String?, revenue: Double) {
        executorService.execute {
            profileData.recordILRDRevenue(network, revenue)
            saveToStorage()
        }
    }

    /**
     * Reads on the caller's thread without queuing, so tasks still waiting are not reflected.
     */
    val profileDictionary: Map<String, Any>
        get() = profileData.toDictionary()

    val scalarProfileMap: Map<String, String>
        get() = profileData.toScalarMap()

    fun resetProfile() {
        executorService.execute {
            // Swapped on the executor thread, so tasks queued earlier update and save the old
            // profile first.
            profileData = UserProfileData()
            profileData.resumeOrStartSession(sessionTimeoutMs)
            saveToStorage()
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        /** 세션 타임아웃 (ms). 기본값: GaldeliaConsts.SESSION_TIMEOUT_MS */
        @JvmStatic
        var sessionTimeoutMs: Long = GaldeliaConsts.SESSION_TIMEOUT_MS

        @Volatile
        private var instance: UserProfileManager? = null

        @JvmStatic
        fun getInstance(context: Context, datasource: GaldeliaDatasource): UserProfileManager {
            // Once an instance exists, the arguments of later calls are ignored.
            return instance ?: synchronized(this) {
                instance ?: UserProfileManager(context, datasource).also { instance = it }
            }
        }

        @JvmStatic
        internal fun clearInstance() {
            // The next getInstance builds a new manager that reloads from storage.
            instance?.destroy()
            instance = null
        }
    }
}
