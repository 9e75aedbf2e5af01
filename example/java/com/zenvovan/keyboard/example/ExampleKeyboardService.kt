package com.zenvovan.keyboard.example

import com.zenvovan.keyboard.sdk.KeyboardBaseService

/** The host app's keyboard: the SDK's input method service as it is. */
class ExampleKeyboardService : KeyboardBaseService()
