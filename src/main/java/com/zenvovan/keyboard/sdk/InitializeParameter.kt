package com.zenvovan.keyboard.sdk

/** What the host app gives KeyboardSDK.initialize; keys are the AES key and iv. */
class InitializeParameter(
    val symbol: String?,
    val token: String?,
    val keys: List<String?>?,
    val hash: String?,
    val mediaId: String? = null,
    val zoneId: String? = null,
    val sdkKey: String? = null,
    val unitId: String? = null,
    val yUnitId: String? = null,
    val termOfUseURL: String? = null,
    val privacyPolicyURL: String? = null,
    val isStampSendEnabled: Boolean = false,
    val isStampSaveEnabled: Boolean = false,
    val isServerPresetCustomThemeUsed: Boolean = false,
    val isDebug: Boolean = false
)
