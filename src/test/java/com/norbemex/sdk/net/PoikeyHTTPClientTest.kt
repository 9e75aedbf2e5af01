/*
 * Tests the points server client against the example's server. The `client` helper starts the ad
 * SDK with a key and a device id and waits until the points info has been stored. It then builds a
 * PoikeyHTTPClient over that same DataManager. One test checks the parsed answer of every call for
 * the registered device. The other uses a second device id, for which the calls that carry it
 * return null.
 */
package com.norbemex.sdk.net

import android.content.Context
import com.norbemex.sdk.AdManager
import com.norbemex.sdk.DataManager
import com.norbemex.sdk.InitializePoikeyParameter
import com.zenvovan.keyboard.example.ExampleApplication
import com.zenvovan.keyboard.example.ExampleStart.Companion.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The points server's calls, with the points info AdManager.initPoikey stores. */
@RunWith(RobolectricTestRunner::class)
class PoikeyHTTPClientTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the example server's base URL is read each time a test uses it, not when the
     * test object is built.
     */
    private val images get() = ExampleApplication.baseUrl + "/poikey/images/"

    private fun client(key: String, deviceId: String): PoikeyHTTPClient {
        AdManager.initPoikey(app, InitializePoikeyParameter.newBuilder().setParams(key, deviceId, false).build())
        // The client reads the stored points info, so it must not be built before initPoikey has
        // written it.
        waitFor { DataManager.getInstance(app).poikeyInfo.load() != null }
        return PoikeyHTTPClient(DataManager.getInstance(app), app)
    }

    @Test
    fun eachCallReturnsTheServersAnswer() {
        val client = client("poikey_key", "device_1")

        // Only the maintenance and startup calls are suspending, hence runBlocking; the other
        // calls are made directly.
        assertFalse(runBlocking { client.getForceUpdateMaintenanceInfo() }!!.android_maintenance_flg)
        assertEquals(images + "gacha_anim.png", client.getGachaModal("7")!!.gacha_image_url)
        assertEquals("Spring gacha", client.getModal("7")!!.title)
        assertEquals("Any point", client.postGetAnyPoint("8")!!.modals_title)
        val result = client.postGetGachaPoint("7")!!.result_image_urls
        // The draw returns one of two images. The URL is passed as the failure message, so an
        // unexpected answer shows what came back.
        assertTrue(result, result in listOf(images + "gacha_gold.png", images + "gacha_silver.png"))
        assertEquals(KeyboardStartupRes("7", images + "event_modal.png"), runBlocking { client.postKeyboardStartup() })
    }

    @Test
    fun tokenOfAnotherDeviceGetsNothing() {
        // The same key with a device id the server does not accept.
        val client = client("poikey_key", "device_2")

        assertNull(client.getGachaModal("7"))
        assertNull(client.postGetAnyPoint("8"))
        assertNull(runBlocking { client.postKeyboardStartup() })
    }
}
