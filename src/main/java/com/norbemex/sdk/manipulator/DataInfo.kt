package com.norbemex.sdk.manipulator

/**
 * The files kept by the manipulators, under filesDir.
 */
enum class DataInfo(val fileName: String) {
    AD_USER_INFO("norbemex_ad_user_info"),
    KEYWORDS("norbemex_keywords"),
    STOCK_KEYWORDS("norbemex_stock_keywords"),
    POIKEY_INFO("norbemex_poikey_info")
}
