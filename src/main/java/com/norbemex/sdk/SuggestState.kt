package com.norbemex.sdk

enum class SuggestState {
    NONE, OPEN, CLOSE
}
