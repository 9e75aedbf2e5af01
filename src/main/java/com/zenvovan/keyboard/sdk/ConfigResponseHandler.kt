/*
 * Handles the response to a config request. It decodes a MessagePack body, an array of maps with
 * "k" and "v" string entries, and picks out the ad rates, the notice links and date, and the stamp
 * links. It then stores them through the SDK's database manager and calls onSuccess. A null or
 * failed response only calls onFailure. The two ad rates are stored as whole percents of their
 * sum, not as the raw values.
 */
package com.zenvovan.keyboard.sdk

import com.zenvovan.keyboard.sdk.callback.GetConfigCallback
import com.zenvovan.keyboard.sdk.http.HttpResponse
import com.zenvovan.keyboard.sdk.util.DateUtil
import org.msgpack.core.MessagePack
import org.msgpack.core.MessagePackException
import java.io.IOException
import java.util.Date
import kotlin.math.roundToInt

internal class ConfigResponseHandler(
    private val callback: GetConfigCallback?, private val sdk: KeyboardSDK) : (HttpResponse?) -> Unit {

    override fun invoke(response: HttpResponse?) {
        if (response != null && !response.isFailure) {
            // A key missing from the body leaves its default of 0 or null, and that default is
            // what gets stored.
            var maioRate = 0
            var applovinRate = 0
            var noticeUrl: String? = null
            var noticeListUrl: String? = null
            var noticeDate: Date? = null
            var stampListUrl: String? = null
            var stampRecommendsUrl: String? = null
            var stampGetUrl: String? = null
            // A NullPointerException, IOException or MessagePackException (a truncated or malformed
            // body) stops parsing and only calls onFailure, so the stored config is kept.
            try{
                val unpacker = MessagePack.newDefaultUnpacker(response.data)
                val configEntries = unpacker.unpackValue().asArrayValue()
                for (entry in configEntries) {
                    val paramsMap = entry.asMapValue().map()
                    // These are reset for each entry. An entry without "k" is skipped, entries
                    // other than "k" and "v" are ignored, and a repeated "k" or "v" keeps the last
                    // one.
                    var key: String? = null
                    var value: String? = null
                    for ((k, v) in paramsMap) {
                        when (k.asStringValue().asString()) {
                            "k" -> key = v.asStringValue().toString()
                            "v" -> value = v.asStringValue().toString()
                        }
                    }
                    if (key == null) continue
                    // A rate key with no "v" throws NullPointerException from value!!, which is
                    // caught below. Unknown keys are ignored, and a key seen twice keeps its later
                    // value.
                    when (key) {
                        "maio_rate" -> maioRate = value!!.toInt()
                        "applovin_rate" -> applovinRate = value!!.toInt()
                        "notice_url" -> noticeUrl = value
                        "notice_list_url" -> noticeListUrl = value
                        "notice_date" -> {
                            val format = "yyyy/MM/dd kk:mm:ss"
                            noticeDate = DateUtil.parse(value, format)
                        }
                        "StampListURL" -> stampListUrl = value
                        "StampRecommendsURL" -> stampRecommendsUrl = value
                        "StampGetURL" -> stampGetUrl = value
                    }
                }
                unpacker.close()
            }catch (e: NullPointerException) {
                callback?.onFailure()
                return
            } catch (e: IOException) {
                callback?.onFailure()
                return
            } catch (e: MessagePackException) {
                callback?.onFailure()
                return
            }

            // For example, rates 3 and 1 give total 4, so 75 and 25. Rates 1 and 7 give 12.5 and
            // 87.5, which round to 13 and 88, a sum of 101. Both zero give 0 and 0.
            val sum = maioRate + applovinRate
            // avoid dividing by zero
            val total = if (sum == 0) 1f else sum.toFloat()

            // calculate percents
            val percentMaio = (maioRate / total * 100f).roundToInt()
            val percentApplovin = (applovinRate / total * 100f).roundToInt()

            // Stored, and onSuccess called, only when parsing finished.
            sdk.databaseManager?.setAdRate(percentMaio, percentApplovin)
            // Null links or a null date are stored as they are. If databaseManager is null nothing
            // is stored, but onSuccess is still called.
            sdk.databaseManager?.setNoticeInfo(noticeListUrl, noticeDate, noticeUrl)
            sdk.databaseManager?.setStampInfo(stampListUrl, stampRecommendsUrl, stampGetUrl)

            callback?.onSuccess()
        } else {
            callback?.onFailure()
        }
    }
}
