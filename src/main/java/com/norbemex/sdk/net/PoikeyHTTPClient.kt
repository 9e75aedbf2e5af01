/*
 * Calls a points-service HTTP API with Fuel and turns each JSON reply into a response object with
 * Gson. Every request URL starts from getPoiKeyBaseURL. All requests except the force-update check
 * send a bearer token from KeyboardToken, and some also need the stored PoikeyInfo; if either is
 * missing, the method returns null without sending anything. Two methods are suspend functions on
 * Dispatchers.IO, and the others block their caller with runBlocking. A request failure is logged
 * and returned as null.
 */
package com.norbemex.sdk.net

import android.content.Context
import android.os.Build
import android.util.Log
import com.github.kittinunf.fuel.coroutines.awaitStringResponseResult
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.google.gson.Gson
import com.norbemex.sdk.DataManager
import com.norbemex.sdk.model.PoikeyInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import java.util.Locale

class PoikeyHTTPClient(var dataManager: DataManager?, var context: Context) {
    /**
     * Built from the same dataManager as this client; whenever getKeyboardToken gives null, each
     * token-using method below returns null at once.
     */
    val KeyboardToken: KeyboardToken = KeyboardToken(dataManager)

    /**
     * This is the only request sent without a bearer token, so it works before any token or
     * PoikeyInfo is stored.
     */
    suspend fun getForceUpdateMaintenanceInfo(): GetForceUpdateMaintenanceRes?  = withContext(Dispatchers.IO) {
        val url = "${getPoiKeyBaseURL(context)}/force_update_maintenance"
        // The third element of Fuel's response triple is the Result; fold turns success into the
        // body string and failure into a logged null.
        val body = url.httpGet().authentication().awaitStringResponseResult().third.fold(
                {data ->
                    data
                },
                {error ->
                    Log.e("PoiKey getForceUpdate", "An error of type ${error.exception} happened: ${error.message}")
                    null
                }
        )
        var result: GetForceUpdateMaintenanceRes? = null
        // A null body skips parsing, so the result stays null.
        if (body != null) result = Gson().fromJson(body, GetForceUpdateMaintenanceRes::class.java)
        result
    }

    /**
     * Blocks the calling thread until the reply arrives. It checks the token first and PoikeyInfo
     * second; if either is missing it returns null before building a request.
     */
    fun getGachaModal(eventId: String): GetGachaModalRes? {
        val url = "${getPoiKeyBaseURL(context)}/gacha_details/${eventId}/modals"
        Log.d("PoiKey getGachaModal", url)
        val keyboardToken: String = KeyboardToken.getKeyboardToken() ?: return null
        val poikeyInfo: PoikeyInfo = dataManager?.poikeyInfo?.load() ?: return null
        // runBlocking yields the folded body or null, and a null body ends the method with null.
        val body = runBlocking {
            // Device-Id comes from the stored PoikeyInfo, so the server gets both the token and
            // the device.
            url.httpGet().authentication().bearer(keyboardToken).header(mapOf("Device-Id" to poikeyInfo.deviceId))
                    .awaitStringResponseResult().let { (req, _, res) ->
                        Log.d("PoiKey getGachaModal", "${req.method} ${req.url}")
                        res.fold(
                                success = { data ->
                                    data
                                }, failure = { err ->
                            Log.e("PoiKey getGachaModal", "An error of type ${err.exception} happened: ${err.message}")
                            null
                        }
                        )
                    }
        } ?: return null
        Log.d("PoiKey getGachaModal", body)
        return Gson().fromJson(body, GetGachaModalRes::class.java)
    }

    /**
     * Uses the same URL and token as getGachaModal but sends no Device-Id header and does not read
     * PoikeyInfo. The same body is parsed as GetModalRes instead.
     */
    fun getModal(eventId: String): GetModalRes? {
        val url = "${getPoiKeyBaseURL(context)}/gacha_details/${eventId}/modals"
        Log.d("PoiKey getModal", url)
        val keyboardToken: String = KeyboardToken.getKeyboardToken() ?: return null
        val body = runBlocking {
            url.httpGet().authentication().bearer(keyboardToken)
                    .awaitStringResponseResult().let { (req, _, res) ->
                        Log.d("PoiKey getModal", "${req.method} ${req.url}")
                        res.fold(
                            success = { data ->
                                data
                            }, failure = { err ->
                                Log.e("PoiKey getModal", "An error of type ${err.exception} happened: ${err.message}")
                                null
                            }
                        )
                    }
        } ?: return null
        Log.d("PoiKey getModal", body)
        return Gson().fromJson(body, GetModalRes::class.java)
    }

    // The staging server is used unless the stored user info is present and not in debug mode.
    fun getPoiKeyBaseURL(context: Context): String {
        // Reads the user info through DataManager.getInstance(context), not the nullable
        // dataManager property, so the host choice does not depend on that property.
        val adUserInfo = DataManager.getInstance(context).adUserInfo.load()
        var result: String = "https://stg.points-service.example/api"
        // Cases: no stored info gives the staging host; stored info with isDebug true also gives
        // staging; only stored info with isDebug false switches to the other host.
        if (adUserInfo != null && !adUserInfo.isDebug) {
            result = "https://a.points-service.example/api"
        }
        // A non-null companion baseURL wins in every case, whatever the stored info says.
        return baseURL ?: result
    }

    /**
     * Sends a POST with no body. The event id is a path segment, and the token and Device-Id
     * header authorize the request.
     */
    fun postGetAnyPoint(eventId: String): EventGetAnypointRes? {
        val keyboardToken: String = KeyboardToken.getKeyboardToken() ?: return null
        val poikeyInfo: PoikeyInfo = dataManager?.poikeyInfo?.load() ?: return null
        val url = "${getPoiKeyBaseURL(context)}/events/${eventId}/get/anypoint"
        Log.d("PoiKey Get AnyPoint", url)
        val body = runBlocking {
            url.httpPost().header(mapOf("Device-Id" to poikeyInfo.deviceId)).authentication().bearer(keyboardToken)
                    .awaitStringResponseResult().let { (req, _, res) ->
                        Log.d("PoiKey Get AnyPoint", "${req.method} ${req.url}")
                        res.fold(
                            success = { data ->
                                data
                            }, failure = { err ->
                                Log.e("PoiKey Get AnyPoint", "An error of type ${err.exception} happened: ${err.message}")
                                null
                            }
                        )
                    }
        } ?: return null
        Log.d("PoiKey Get AnyPoint", body)
        return Gson().fromJson(body, EventGetAnypointRes::class.java)
    }

    /**
     * Follows the same path as postGetAnyPoint, with the gachapoint URL and EventGetGachaPointRes
     * parsing.
     */
    fun postGetGachaPoint(eventId: String): EventGetGachaPointRes? {
        val keyboardToken: String = KeyboardToken.getKeyboardToken() ?: return null
        val poikeyInfo: PoikeyInfo = dataManager?.poikeyInfo?.load() ?: return null
        val url = "${getPoiKeyBaseURL(context)}/events/${eventId}/gachapoint"
        Log.d("PoiKey Get GachaPoint", url)
        val body = runBlocking {
            url.httpPost().header(mapOf("Device-Id" to poikeyInfo.deviceId)).authentication().bearer(keyboardToken)
                    .awaitStringResponseResult().let { (req, _, res) ->
                        Log.d("PoiKey Get GachaPoint", "${req.method} ${req.url}")
                        res.fold(
                                success = { data ->
                                    data
                                }, failure = { err ->
                            Log.e("PoiKey Get GachaPoint", "An error of type ${err.exception} happened: ${err.message}")
                            null
                        }
                        )
                    }
        } ?: return null
        Log.d("PoiKey Get GachaPoint", body)
        return Gson().fromJson(body, EventGetGachaPointRes::class.java)
    }

    /**
     * The device details go in a JSON request body rather than in headers, and the token is sent
     * as bearer auth.
     */
    suspend fun postKeyboardStartup() : KeyboardStartupRes? = withContext(Dispatchers.IO) {
        val keyboardToken: String = KeyboardToken.getKeyboardToken() ?: return@withContext null
        val poikeyInfo: PoikeyInfo = dataManager?.poikeyInfo?.load() ?: return@withContext null
        // System.getProperty returns null when http.agent is unset; Gson's default settings then
        // leave user_agent out of the JSON.
        val userAgent = System.getProperty("http.agent")
        val locale: Locale = Locale.getDefault()

        // For example, locale gives a string such as "en_US", and os_version is the API level as
        // text, such as "34".
        val reqBody = Gson().toJson(
                KeyboardStartupReqBody(
                        device_id = poikeyInfo.deviceId,
                        locale = locale.toString(),
                        os = "Android",
                        os_version = Build.VERSION.SDK_INT.toString(),
                        user_agent = userAgent
                )
        )
        val res = "${getPoiKeyBaseURL(context)}/keyboard_startup".httpPost()
                .body(reqBody).authentication().bearer(keyboardToken).awaitStringResponseResult()
        val body = res.third.fold(
                { data ->
                    data
                },
                { error ->
                    Log.e(
                            "PoiKey keyboardStartup",
                            "An error of type ${error.exception} happened: ${error.message}"
                    )
                    null
                }
        )
        // result stays null when the request failed, so callers see null in that case.
        var result: KeyboardStartupRes? = null
        if (body != null) result = Gson().fromJson(body, KeyboardStartupRes::class.java)
        result
    }

    companion object {
        /** When set, used instead of both hosts above (e.g. a local test server). */
        @JvmStatic
        var baseURL: String? = null
    }
}
