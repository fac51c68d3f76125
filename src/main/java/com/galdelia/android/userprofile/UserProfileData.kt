/*
 * Tracks one user's session counts and durations, in-app purchase totals and ad revenue totals,
 * and turns them into maps or JSON for storage and reporting. A session opens in
 * resumeOrStartSession and is marked as backgrounded by pauseSession. On the next resume it either
 * continues or is closed, depending on how long the background lasted; endSession closes it
 * directly. Every read and write locks the instance, so the counters, the private collections and
 * the session clock fields stay consistent with each other. The current session's length is not
 * stored; it is computed on demand from its start time, background time and paused time.
 */
package com.galdelia.android.userprofile

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * User profile data management for Galdelia SDK
 * Thread-safe user profile data collection and persistence
 */

/**
 * 유저 프로파일 데이터
 * 세션·수익·결제 통계 관리 및 JSON 직렬화
 */
class UserProfileData {

    @SerializedName("session_count") @Volatile var sessionCount: Int = 0
        private set
    @SerializedName("total_session_time") @Volatile var totalSessionTime: Long = 0L
        private set
    @SerializedName("last_session_length") @Volatile var lastSessionLength: Long = 0L
        private set
    @SerializedName("first_session_date") @Volatile var firstSessionDate: Long? = null
        private set
    @SerializedName("last_session_date") @Volatile var lastSessionDate: Long? = null
        private set
    @SerializedName("iap_transaction_count") @Volatile var iapTransactionCount: Int = 0
        private set
    @SerializedName("total_ilrd_revenue_usd") @Volatile var totalILRDRevenueUSD: Double = 0.0
        private set

    /**
     * Session clock: the start time is null when no session is open, the background time is set
     * only while backgrounded, and the paused time sums background gaps that were resumed within
     * the timeout.
     */
    @SerializedName("current_session_start_time") @Volatile private var currentSessionStartTime: Long? = null
    @SerializedName("last_background_time") @Volatile private var lastBackgroundTime: Long? = null
    @SerializedName("current_session_paused_time") @Volatile private var currentSessionPausedTime: Long = 0L

    /**
     * These are private and reached only through getters that copy them under the lock, so callers
     * cannot change them unguarded; they are still serialized under these keys.
     */
    @SerializedName("iap_revenue_by_currency") private val _iapRevenueByCurrency = mutableMapOf<String, Double>()
    @SerializedName("ilrd_revenue_by_network") private val _ilrdRevenueByNetwork = mutableMapOf<String, Double>()
    @SerializedName("purchased_product_ids") private val _purchasedProductIDs = mutableSetOf<String>()

    val totalSessionTimeIncludingCurrent: Long
        get() = synchronized(this) {
            totalSessionTime + currentSessionDuration
        }

    val currentSessionDuration: Long
        get() = synchronized(this) {
            // With no open session the duration is 0, which is why endSession reads it before
            // clearing the start time.
            val startTime = currentSessionStartTime ?: return 0L
            val now = System.currentTimeMillis()
            val backgroundTime = lastBackgroundTime
            // While backgrounded the duration is frozen at the background moment. For example,
            // start 1000, paused 200 and background at 5000 give 3800, whatever the current time
            // is.
            if (backgroundTime != null) {
                return maxOf(0L, backgroundTime - startTime - currentSessionPausedTime)
            } else {
                return maxOf(0L, now - startTime - currentSessionPausedTime)
            }
        }

    val iapRevenueByCurrency: Map<String, Double>
        get() = synchronized(this) { _iapRevenueByCurrency.toMap() }

    val ilrdRevenueByNetwork: Map<String, Double>
        get() = synchronized(this) { _ilrdRevenueByNetwork.toMap() }

    val purchasedProductIDs: List<String>
        get() = synchronized(this) { _purchasedProductIDs.toList() }

    val averageSessionLength: Long
        get() = synchronized(this) {
            // This uses integer division and includes the open session's running time. For
            // example, 9000 ms closed plus 1000 ms current over 3 sessions gives 3333.
            if (sessionCount == 0) 0L else totalSessionTimeIncludingCurrent / sessionCount
        }

    /**
     * Returns null and changes nothing when no session is open; otherwise it returns Unit. If
     * called while backgrounded, the length stops at the background time but lastSessionDate is
     * the current time.
     */
    fun endSession(): Unit? = synchronized(this) {
        currentSessionStartTime ?: return null
        val duration = currentSessionDuration
        totalSessionTime += duration
        lastSessionLength = duration
        lastSessionDate = System.currentTimeMillis()
        currentSessionStartTime = null
        lastBackgroundTime = null
        currentSessionPausedTime = 0L
        Unit
    }

    fun recordIAPTransaction(productID: String?, currency: String?, price: Double): Boolean? =
        synchronized(this) {
            // The count rises even when the currency and product ID are both missing.
            iapTransactionCount++
            val normalizedCurrency = currency?.takeIf { it.isNotEmpty() }?.uppercase(Locale.US)
            if (normalizedCurrency != null) {
                _iapRevenueByCurrency[normalizedCurrency] =
                    (_iapRevenueByCurrency[normalizedCurrency] ?: 0.0) + price
            }
            // The result is Set.add's outcome: true for a new ID, false for a repeat, and null
            // when the ID is null or empty.
            val normalizedID = productID?.takeIf { it.isNotEmpty() }
            if (normalizedID != null) {
                _purchasedProductIDs.add(normalizedID)
            } else {
                null
            }
        }

    fun recordILRDRevenue(network: String?, revenue: Double): Unit? = synchronized(this) {
        // The USD total grows even without a network; only the per-network entry is skipped, and
        // the method returns null.
        totalILRDRevenueUSD += revenue
        val normalizedNetwork = network?.takeIf { it.isNotEmpty() } ?: return null
        _ilrdRevenueByNetwork[normalizedNetwork] =
            (_ilrdRevenueByNetwork[normalizedNetwork] ?: 0.0) + revenue
        Unit
    }

    fun pauseSession() {
        synchronized(this) {
            // A second pause without a resume in between moves the background time later.
            lastBackgroundTime = System.currentTimeMillis()
        }
    }

    /**
     * The timeout decides the outcome. With a 30000 ms timeout, a 20000 ms background adds 20000
     * to the paused time and keeps the session. A 40000 ms background closes the old session at
     * its background time and opens a new one.
     */
    fun resumeOrStartSession(timeoutMs: Long) {
        synchronized(this) {
            val now = System.currentTimeMillis()
            val backgroundTime = lastBackgroundTime
            // A session already open in the foreground (the one the manager's construction started)
            // goes on when the first activity starts.
            if (backgroundTime == null && currentSessionStartTime != null) return
            // A background with no open session (ended in the foreground) starts a new one below.
            if (backgroundTime != null && currentSessionStartTime != null) {
                // This is negative if the clock moved back, which falls below the timeout and so
                // counts as a resume.
                val backgroundDuration = now - backgroundTime
                if (backgroundDuration < timeoutMs) {
                    currentSessionPausedTime += backgroundDuration
                    lastBackgroundTime = null
                    return
                } else {
                    endBackgroundedSession()
                }
            }
            // Each new session bumps the counter; firstSessionDate is set only once.
            currentSessionStartTime = now
            sessionCount++
            lastBackgroundTime = null
            currentSessionPausedTime = 0L
            if (firstSessionDate == null) {
                firstSessionDate = now
            }
        }
    }

    private fun endBackgroundedSession() {
        synchronized(this) {
            // Does nothing unless both a start time and a background time exist.
            val startTime = currentSessionStartTime ?: return
            val backgroundTime = lastBackgroundTime ?: return
            val duration = maxOf(0L, backgroundTime - startTime - currentSessionPausedTime)
            totalSessionTime += duration
            lastSessionLength = duration
            // The closed session is dated at the moment it went to the background, not at the
            // moment of the resume.
            lastSessionDate = backgroundTime
            currentSessionStartTime = null
            lastBackgroundTime = null
            currentSessionPausedTime = 0L
        }
    }

    /**
     * Numbers keep their types, optional keys are left out rather than set empty, and collections
     * are copied.
     */
    fun toDictionary(): Map<String, Any> = synchronized(this) {
        val dict = mutableMapOf<String, Any>(
            "session_count" to sessionCount,
            "total_session_time" to totalSessionTimeIncludingCurrent,
            "average_session_length" to averageSessionLength,
            "last_session_length" to lastSessionLength,
            "iap_transaction_count" to iapTransactionCount,
            "total_ilrd_revenue_usd" to totalILRDRevenueUSD
        )
        firstSessionDate?.let { dict["first_session_date"] = formatISO8601(it) }
        lastSessionDate?.let { dict["last_session_date"] = formatISO8601(it) }
        if (currentSessionStartTime != null) {
            dict["current_session_length"] = currentSessionDuration
        }
        if (_iapRevenueByCurrency.isNotEmpty()) {
            dict["iap_revenue_by_currency"] = _iapRevenueByCurrency.toMap()
        }
        if (_ilrdRevenueByNetwork.isNotEmpty()) {
            dict["ilrd_revenue_by_network"] = _ilrdRevenueByNetwork.toMap()
        }
        if (_purchasedProductIDs.isNotEmpty()) {
            dict["purchased_product_ids"] = _purchasedProductIDs.toList()
        }
        dict
    }

    /**
     * Holds only the scalar values as strings; the per-currency, per-network and product
     * collections are left out.
     */
    fun toScalarMap(): Map<String, String> = synchronized(this) {
        val map = mutableMapOf<String, String>()
        map["session_count"] = sessionCount.toString()
        map["total_session_time"] = totalSessionTimeIncludingCurrent.toString()
        map["average_session_length"] = averageSessionLength.toString()
        map["last_session_length"] = lastSessionLength.toString()
        map["iap_transaction_count"] = iapTransactionCount.toString()
        map["total_ilrd_revenue_usd"] = totalILRDRevenueUSD.toString()
        firstSessionDate?.let { map["first_session_date"] = formatISO8601(it) }
        lastSessionDate?.let { map["last_session_date"] = formatISO8601(it) }
        if (currentSessionStartTime != null) {
            map["current_session_length"] = currentSessionDuration.toString()
        }
        map
    }

    /**
     * Includes the private session clock fields, so a restored profile can resume or close the
     * session it was saved in.
     */
    fun toJson(): String = synchronized(this) {
        Gson().toJson(this)
    }

    private fun formatISO8601(timeMillis: Long): String {
        // A new formatter is made per call, since SimpleDateFormat is not thread-safe. Output has
        // second precision in UTC with a literal Z.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date(timeMillis))
    }

    companion object {
        @JvmStatic
        fun fromJson(json: String?): UserProfileData {
            // Null, empty or unparseable input yields a fresh empty profile, and the error is
            // swallowed.
            if (json.isNullOrEmpty()) return UserProfileData()
            return try {
                Gson().fromJson(json, UserProfileData::class.java)
            } catch (_: Exception) {
                UserProfileData()
            }
        }
    }
}
