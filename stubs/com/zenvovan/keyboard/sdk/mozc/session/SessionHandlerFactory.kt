// Stand-in for Mozc's session.SessionHandlerFactory: the context the session engine works in.
package com.zenvovan.keyboard.sdk.mozc.session

import android.content.Context

class SessionHandlerFactory(val context: Context?)
