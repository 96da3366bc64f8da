package com.altalor.app

import android.app.Activity
import android.os.Bundle

/** Fala os blocos do servidor dado em `-d http://HOST:PORT`, ou do `adb reverse tcp:8765`. */
class MainActivity : Activity() {
  private var bridge: TtsBridge? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // With no data URI, the bridge falls back to the port that `adb reverse tcp:8765` forwards.
    bridge = TtsBridge(this, intent.dataString ?: "http://127.0.0.1:8765").also { it.start() }
  }

  override fun onDestroy() {
    bridge?.stop()
    super.onDestroy()
  }
}
