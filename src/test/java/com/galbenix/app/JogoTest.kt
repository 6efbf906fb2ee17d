/*
 * Tests drive the Jogo activity under Robolectric and check its WebView, window and dialogs
 * through shadows. Small helpers build the activity, find the WebView, fake a two-page history and
 * make request objects. The update-offer tests write app.json into a temp folder served by
 * SiteDoJogo. They then start the activity and poll the main looper until a dialog shows up or the
 * wait runs out.
 */
package com.galbenix.app

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.SiteDoJogo
import java.io.File
import java.lang.reflect.Proxy
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class JogoTest {
    private fun abrir() = Robolectric.buildActivity(Jogo::class.java).setup()
    /**
     * Expects Jogo to put a WebView as the first child of the content view; if it puts anything
     * else there, the cast throws.
     */
    private fun tela(jogo: Jogo) = jogo.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    /**
     * Only the shadow's history changes and no page is loaded. Two entries make canGoBack true, so
     * the back key has one page to return to.
     */
    private fun naFase2(jogo: Jogo) = shadowOf(tela(jogo)).apply {
        pushEntryToHistory("https://jogo.example/")
        pushEntryToHistory("https://jogo.example/fase2")
    }
    /**
     * Each call on the proxy returns the parsed address for getUrl and the principal flag for
     * every other method. This makes isForMainFrame equal to principal, while any method that does
     * not return a Boolean would fail with a ClassCastException.
     */
    private fun pedido(endereço: String, principal: Boolean) = Proxy.newProxyInstance(javaClass.classLoader,
        arrayOf(WebResourceRequest::class.java)) { _, m, _ -> if (m.name == "getUrl") Uri.parse(endereço) else principal } as WebResourceRequest
    private val laçoPrincipal = Looper.getMainLooper()

    @Test
    fun oLauncherAbreOJogoEmTelaCheia() {
        val app = RuntimeEnvironment.getApplication()
        val pacote = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
        assertEquals(BuildConfig.VERSION_NAME to BuildConfig.VERSION_CODE.toLong(), pacote.versionName to pacote.longVersionCode)
        assertTrue(Manifest.permission.INTERNET in pacote.requestedPermissions!!)
        assertEquals(R.mipmap.ic_launcher, pacote.applicationInfo!!.icon)
        val jogo = Robolectric.buildActivity(Jogo::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        assertEquals("https://jogo.example/", shadowOf(tela(jogo)).lastLoadedUrl)
        assertTrue(shadowOf(jogo.window).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON))
        // ColorDrawable.color is a signed Int, so the Long literal is cut down with toInt to
        // compare the same bits.
        assertEquals(0xFF121A2C.toInt(), (jogo.window.decorView.background as ColorDrawable).color)
        val barras = jogo.window.insetsController!!
        // True while any of the system bar types is still requested as visible.
        val visíveis = { barras.requestedVisibleTypes and WindowInsets.Type.systemBars() != 0 }
        assertFalse(visíveis())
        barras.show(WindowInsets.Type.systemBars())
        assertTrue(visíveis())
        // After the bars were shown, getting window focus back must hide them again.
        jogo.onWindowFocusChanged(true)
        assertFalse(visíveis())
    }

    @Test
    fun sóAFalhaDaPáginaMostraOAvisoSemInternet() {
        val tela = tela(abrir().get())
        // The code and description are placeholders; the two calls below differ only in the
        // request's main-frame flag.
        val erro = object : WebResourceError() { override fun getErrorCode() = 0; override fun getDescription() = "" }
        // A failed subresource (principal false) must leave the page alone.
        shadowOf(tela).webViewClient.onReceivedError(tela, pedido("https://jogo.example/jogo.js", false), erro)
        assertNull(shadowOf(tela).lastLoadDataWithBaseURL)
        shadowOf(tela).webViewClient.onReceivedError(tela, pedido("https://jogo.example/", true), erro)
        // The warning page is loaded as data. It must hold the retry button and a link back to the
        // home address.
        val aviso = shadowOf(tela).lastLoadDataWithBaseURL.data
        assertTrue("ARRANCA PONTOS" in aviso && "TENTAR DE NOVO</button>" in aviso && "href='https://jogo.example/'" in aviso)
    }

    @Test
    fun sóOsLinksDoJogoFicamNoApp() {
        val jogo = abrir().get()
        val tela = tela(jogo)
        // Returns false when the WebView keeps the address and true when the app handles it
        // elsewhere.
        val abre = { endereço: String -> shadowOf(tela).webViewClient.shouldOverrideUrlLoading(tela, pedido(endereço, false)) }
        assertFalse(abre("https://jogo.example/fase2"))
        assertNull(shadowOf(jogo).nextStartedActivity)
        assertTrue(abre("https://fora.example/x"))
        val aberto = shadowOf(jogo).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://fora.example/x", aberto.action to aberto.dataString)
        shadowOf(jogo.application).checkActivities(true) // nenhum app abre o link: nada acontece
        // With activity checks on and nothing able to handle the link, it is still reported as
        // handled, but no activity is recorded.
        assertTrue(abre("https://fora.example/y"))
        assertNull(shadowOf(jogo).nextStartedActivity)
    }

    @Test
    fun voltarVoltaAPáginaEDepoisSai() {
        val jogo = abrir().get()
        val página = naFase2(jogo)
        // The first back goes back one page (counted by goBackInvocations) and the activity keeps
        // running.
        jogo.onBackPressed()
        assertEquals(1, página.goBackInvocations)
        assertFalse(jogo.isFinishing)
        // After that goBack the shadow history has no earlier page, so back now finishes the
        // activity.
        jogo.onBackPressed()
        assertTrue(jogo.isFinishing)
    }

    @Test
    fun recriadaRestauraOHistórico() {
        val controle = abrir()
        naFase2(controle.get())
        // Recreation must bring the WebView back on fase2 with its back history. Reloading the
        // home address would fail both checks.
        val tela = tela(controle.recreate().get())
        assertEquals("https://jogo.example/fase2", shadowOf(tela).lastLoadedUrl)
        assertTrue(tela.canGoBack())
    }

    @Test
    fun pausarPausaAPágina() {
        val controle = abrir()
        assertTrue(shadowOf(tela(controle.get())).wasOnResumeCalled())
        assertTrue(shadowOf(tela(controle.pause().get())).wasOnPauseCalled())
    }

    /**
     * Lazy, so the folder is made only when first used. JUnit builds a new instance for each test,
     * so each test gets its own folder.
     */
    private val site by lazy { Files.createTempDirectory("site").toFile() }
    /**
     * Returns the latest dialog, or null after 30 polls of 100 ms (about 3 s). Each call
     * overwrites app.json and opens a new activity.
     */
    private fun oferta(appJson: String): AlertDialog? {
        File(site, "app.json").writeText(appJson)
        abrir()
        repeat(30) { // a procura roda noutra thread
            Thread.sleep(100)
            shadowOf(laçoPrincipal).idle()
            ShadowAlertDialog.getLatestAlertDialog()?.let { return it }
        }
        return null
    }

    @Test
    fun ofereceOAplicativoNovo() {
        SiteDoJogo(site).use {
            val aviso = oferta("""{"versionCode":2,"apk":"https://jogo.example/novo.apk","novidade":"Fase nova!"}""")!!
            assertEquals("Aplicativo novo" to "Fase nova!", shadowOf(aviso).title to shadowOf(aviso).message)
            aviso.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // The click's work is posted to the main looper, so it must run before the started
            // activity is read.
            shadowOf(laçoPrincipal).idle()
            val aberto = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to "https://jogo.example/novo.apk", aberto.action to aberto.dataString)
        }
    }

    @Test
    fun sóOfereceVersãoMaiorComEndereçoHttps() {
        SiteDoJogo(site).use {
            // A versionCode of 1 is not offered, an http address is not offered, and cut-off JSON
            // gives no dialog either. Each case waits the full 3 s.
            assertNull(oferta("""{"versionCode":1,"apk":"https://jogo.example/novo.apk"}"""))
            assertNull(oferta("""{"versionCode":2,"apk":"http://jogo.example/novo.apk"}"""))
            assertNull(oferta("""{"versionCode":2,"apk":"""))
            val aviso = oferta("""{"versionCode":2,"apk":"https://jogo.example/novo.apk"}""")!!
            // When novidade is missing, this default message is shown instead.
            assertEquals("Tem uma versão nova do aplicativo.", shadowOf(aviso).message)
        }
    }
}
