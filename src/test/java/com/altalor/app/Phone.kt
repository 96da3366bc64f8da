/*
 * Drives MainActivity under Robolectric against a live server and prints each new text the shadow
 * engine speaks, tagged with its current language, for a set number of seconds.
 */
package com.altalor.app

import android.content.Intent
import android.net.Uri
import android.os.Looper.getMainLooper
import android.speech.tts.TextToSpeech.SUCCESS
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** The phone for the start command: `mvn -q test -Dtest=Phone [-Dbase=URL] [-Dseconds=30]`. */
@RunWith(RobolectricTestRunner::class)
class Phone {
  @Test fun run() {
    // Without -Dbase the intent carries no data, so MainActivity falls back to its default local
    // address.
    val launch = Intent(Intent.ACTION_MAIN, System.getProperty("base")?.let(Uri::parse))
    val app = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
    val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    tts.onInitListener.onInit(SUCCESS)
    var said = 0
    // Each pass sleeps 50 ms, so 20 passes make a second; the default 30 gives 600 passes.
    repeat(20 * System.getProperty("seconds", "30").toInt()) {
      tts.spokenTextList.drop(said).forEach { println("${tts.currentLanguage.toLanguageTag()}: $it"); said++ }
      shadowOf(getMainLooper()).idle()
      Thread.sleep(50)
    }
    app.pause().stop().destroy()
  }
}
