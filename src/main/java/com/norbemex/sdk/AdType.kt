package com.norbemex.sdk

enum class AdType {
    JAVA_SCRIPT, SDK, BANNER, TEXT, ICON_TEXT
}
