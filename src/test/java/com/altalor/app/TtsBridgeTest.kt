/*
 * Checks TtsBridge through MainActivity against an in-process HTTP server on a free port. The
 * pending endpoint counts polls and hands out one queued answer per poll, or an empty object when
 * none is queued. The done endpoint records the digits of each posted body as an id. Each test
 * fires the shadow engine's init callback itself, then waits for speech, reports or polls while
 * idling the main looper.
 */
package com.altalor.app

import android.content.Intent
import android.net.Uri
import android.os.Looper.getMainLooper
import android.speech.tts.TextToSpeech.*
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class TtsBridgeTest {
  private val answers = ConcurrentLinkedQueue<String>()
  private val done = ConcurrentLinkedQueue<Int>()
  @Volatile private var polls = 0
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/api/tts/pending") { polls++; reply(it, answers.poll() ?: "{}") }
    createContext("/api/tts/done") { done.add(it.requestBody.reader().readText().filter(Char::isDigit).toInt()); reply(it, "{}") }
    start()
  }
  private val app = Robolectric.buildActivity(MainActivity::class.java,
    Intent(Intent.ACTION_MAIN, Uri.parse("http://127.0.0.1:${server.address.port}"))).setup()
  private val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

  private fun reply(ex: HttpExchange, body: String) {
    ex.sendResponseHeaders(200, 0); ex.responseBody.use { it.write(body.toByteArray()) }
  }

  private fun await(cond: () -> Boolean) {
    // Tries for up to 250 rounds of 20 ms, about five seconds, before failing.
    repeat(250) { if (cond()) return; shadowOf(getMainLooper()).idle(); Thread.sleep(20) }
    fail()
  }

  @Test fun speaksBlocksInTheirLanguageReportsThemAndStopsOnClose() {
    assertEquals("Altalor", app.get().getString(R.string.app_name))
    tts.onInitListener.onInit(SUCCESS)
    // Each answer must produce new speech in the given locale, and an unknown lang expects
    // Locale.US. The blank item 7 must be neither spoken nor reported, since exactly five ids come
    // back.
    listOf("""{"id":1,"text":"Olá","lang":"pt"}""" to Locale("pt", "BR"),
      """{"id":2,"text":"Hi","lang":"xx"}""" to Locale.US,
      """{"id":7,"text":" "},{"id":3,"text":"Hola","lang":"es"}""" to Locale("es", "ES"),
      """{"id":4,"text":"Ciao","lang":"it"}""" to Locale.ITALIAN,
      """{"id":5,"text":"Hello"}""" to Locale.US).forEach { (items, locale) ->
      val said = tts.spokenTextList.size
      answers.add("""{"items":[$items]}""")
      await { tts.spokenTextList.size > said }
      assertEquals(locale, tts.currentLanguage)
    }
    await { done.size == 5 }
    assertEquals(listOf("Olá", "Hi", "Hola", "Ciao", "Hello"), tts.spokenTextList)
    assertEquals(setOf(1, 2, 3, 4, 5), done.toSet())
    app.pause().stop().destroy()
    assertTrue(tts.isShutdown)
    // After 400 ms for any poll in flight to finish, the count must stay unchanged for 700 ms
    // more.
    Thread.sleep(400)
    val seen = polls
    Thread.sleep(700)
    assertEquals(seen, polls)
  }

  @Test fun pollsOnlyOnceReadyGoesOnAfterABadAnswerAndStopsSpeechOnANewFlush() {
    ShadowTextToSpeech.getLastTextToSpeechInstance().speak("Olá", QUEUE_ADD, null, null)
    // With init ERROR no poll may happen within 700 ms; the earlier speak call gives the engine
    // something to stop later.
    tts.onInitListener.onInit(ERROR)
    Thread.sleep(700)
    assertEquals(0, polls)
    answers.add("not json")
    tts.onInitListener.onInit(SUCCESS)
    // More than two polls show the bad answer was passed over and polling went on.
    await { polls > 2 }
    assertFalse(tts.isStopped) // the first read only records the flush counter
    answers.add("""{"flush":1}""")
    await { tts.isStopped }
  }
}
