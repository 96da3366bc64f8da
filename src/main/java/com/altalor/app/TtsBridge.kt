/*
 * Polls the server at `base` for pending speech items and speaks each one in order on Android's
 * TextToSpeech engine. After each utterance finishes, errors or is stopped, it posts that item's
 * id back to the server. `start` runs the polling loop on an IO coroutine, pausing 300 ms between
 * polls, and `stop` cancels the loop and shuts the engine down. Polls do nothing until `onInit`
 * reports success.
 */
package com.altalor.app

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Consulta o servidor em `base` e fala os blocos pendentes na voz do Android. */
class TtsBridge(ctx: Context, private val base: String) : TextToSpeech.OnInitListener {
  /**
   * Passing `this` makes the engine call `onInit` once it has finished initialising.
   */
  private val tts = TextToSpeech(ctx.applicationContext, this)
  @Volatile private var ready = false
  private var lang: String? = null
  /**
   * -1 means no flush value has been seen yet, so the first poll only records it and stops
   * nothing.
   */
  private var lastFlush = -1
  private val scope = CoroutineScope(Dispatchers.IO)
  private var job: Job? = null

  override fun onInit(status: Int) {
    ready = status == TextToSpeech.SUCCESS
    if (!ready) return
    // Avisa o servidor quando cada bloco termina, falha ou é interrompido.
    tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
      override fun onStart(utteranceId: String?) {}
      override fun onDone(utteranceId: String?) { avisarFim(utteranceId) }
      override fun onError(utteranceId: String?) { avisarFim(utteranceId) }
      override fun onError(utteranceId: String?, errorCode: Int) { avisarFim(utteranceId) }
      override fun onStop(utteranceId: String?, interrupted: Boolean) { avisarFim(utteranceId) }
    })
  }

  private fun avisarFim(id: String?) {
    // Utterance ids have the form "pdx-" plus the item id, so "pdx-7" reports 7; an id that does
    // not parse is ignored.
    val n = id?.removePrefix("pdx-")?.toIntOrNull() ?: return
    scope.launch { runCatching { httpPost("$base/api/tts/done", """{"id":$n}""") } }
  }

  fun start() {
    job = scope.launch {
      while (isActive) {
        // Network and JSON errors are swallowed so that polling continues.
        try { drain() } catch (e: Exception) {}
        delay(300)
      }
    }
  }

  private fun drain() {
    if (!ready) return
    val o = JSONObject(httpGet("$base/api/tts/pending"))
    val fl = o.optInt("flush", 0)
    // Um novo valor de flush interrompe a fala em curso (exceto na primeira leitura).
    if (fl != lastFlush) {
      // `stop` also drops utterances queued by earlier polls, not just the one currently being
      // spoken.
      if (lastFlush >= 0) runCatching { tts.stop() }
      lastFlush = fl
    }
    val arr = o.optJSONArray("items") ?: return
    for (i in 0 until arr.length()) {
      val item = arr.getJSONObject(i)
      speak(item.optString("text"), item.optString("lang", "en"), item.optInt("id", 0))
    }
  }

  private fun speak(text: String, lang: String, id: Int) {
    if (text.isBlank()) return
    // The locale is changed only when the language differs from the previous item's, and unknown
    // codes fall back to US English.
    if (lang != this.lang) {
      tts.language = when (lang) { "pt" -> Locale("pt", "BR"); "es" -> Locale("es", "ES"); "it" -> Locale.ITALIAN; else -> Locale.US }
      this.lang = lang
    }
    val r = tts.speak(text, TextToSpeech.QUEUE_ADD, null, "pdx-$id")
    // A rejected item is reported finished at once, so the server never waits for an utterance
    // that will not play.
    if (r != TextToSpeech.SUCCESS) avisarFim("pdx-$id")
  }

  fun stop() {
    job?.cancel()
    runCatching { tts.stop(); tts.shutdown() }
  }

  private fun httpGet(url: String): String {
    val c = URL(url).openConnection() as HttpURLConnection
    c.connectTimeout = 1000; c.readTimeout = 1000
    return c.inputStream.bufferedReader().use { it.readText() }
  }
  private fun httpPost(url: String, body: String): String {
    val c = URL(url).openConnection() as HttpURLConnection
    c.requestMethod = "POST"; c.doOutput = true
    c.connectTimeout = 1000; c.readTimeout = 1000
    c.setRequestProperty("Content-Type", "application/json")
    c.outputStream.use { it.write(body.toByteArray()) }
    return c.inputStream.bufferedReader().use { it.readText() }
  }
}
