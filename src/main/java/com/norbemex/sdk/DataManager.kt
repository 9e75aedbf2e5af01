/*
 * Keeps one lazily created DataManager per process that bundles the data manipulators, so callers
 * reach ad user info, keywords, suggestions, animations and poikey info through a single object.
 */
package com.norbemex.sdk

import android.content.Context
import com.norbemex.sdk.manipulator.AdUserInfoManipulator
import com.norbemex.sdk.manipulator.AnimationManipulator
import com.norbemex.sdk.manipulator.KeywordManipulator
import com.norbemex.sdk.manipulator.PoikeyInfoManipulator
import com.norbemex.sdk.manipulator.StockKeywordsManipulator
import com.norbemex.sdk.manipulator.SuggestKeywordManipulator

/**
 * Every manipulator is built once from the same context when the manager is created; the stock
 * keywords are the shared store.
 */
class DataManager(context: Context) {

    var adUserInfo: AdUserInfoManipulator = AdUserInfoManipulator(context)
    var keywords: KeywordManipulator = KeywordManipulator(context)
    /**
     * This manipulator comes from StockKeywordsManipulator.getInstance, unlike the others, which
     * are built here; the !! throws NullPointerException and fails construction if that returns
     * null.
     */
    var stockKeywords: StockKeywordsManipulator = StockKeywordsManipulator.getInstance(context)!!
    var suggestKeywords: SuggestKeywordManipulator = SuggestKeywordManipulator(context)

    var animations: AnimationManipulator = AnimationManipulator(context)
    var poikeyInfo: PoikeyInfoManipulator = PoikeyInfoManipulator(context)

    companion object {

        private var sharedInstance: DataManager? = null

        // Only the first call's context builds the manager; later calls return the same instance
        // and ignore their context.
        fun getInstance(context: Context): DataManager {
            if (sharedInstance == null) {
                sharedInstance = DataManager(context)
            }

            return sharedInstance!!
        }
    }
}
