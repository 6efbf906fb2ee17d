/*
 * Runs a web game full-screen inside one WebView and keeps the screen awake while it is open.
 * onCreate configures the WebView and installs a client that handles two cases: a failed main-page
 * load is replaced by a built-in retry page, and links to other hosts are sent to outside apps. It
 * then restores saved history or loads the site root. Saved state, focus, pause/resume and the
 * back key are all passed on to that same WebView. Each onCreate also starts a background check of
 * the site's update manifest, which can end in a download dialog.
 */
package com.galbenix.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject
import java.net.URL

/**
 * Casca do jogo: abre o jogo da web numa WebView e, quando a página
 * principal não carrega, mostra um aviso para tentar de novo.
 */
class Jogo : Activity() {
    /**
     * Set in onCreate; every later callback assumes it already exists.
     */
    private lateinit var tela: WebView

    override fun onCreate(salvo: Bundle?) {
        super.onCreate(salvo)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        tela = WebView(this).apply {
            setBackgroundColor(0xFF121A2C.toInt())
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Lets the game start sound without waiting for a tap.
            settings.mediaPlaybackRequiresUserGesture = false
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = false
            settings.setSupportZoom(false)
            webViewClient = object : WebViewClient() {
                override fun onReceivedError(v: WebView, pedido: WebResourceRequest, erro: WebResourceError) {
                    // Failed images or scripts are ignored; only a failed page load swaps in the
                    // retry page.
                    if (pedido.isForMainFrame) {
                        // With no base URL, the page's button still works because SITE is
                        // interpolated into its href.
                        v.loadDataWithBaseURL(null, SEM_INTERNET, "text/html", "utf-8", null)
                    }
                }
                // Só o jogo no app; link de fora abre no navegador.
                override fun shouldOverrideUrlLoading(v: WebView, pedido: WebResourceRequest): Boolean {
                    val destino = pedido.url
                    // Only an exact host match stays inside the app. A subdomain or any other host
                    // returns true below and leaves the WebView.
                    if (destino.host == Uri.parse(SITE).host) return false
                    // If no app can open the link, the exception is swallowed and the link is
                    // still consumed.
                    runCatching { startActivity(Intent(Intent.ACTION_VIEW, destino)) }
                    return true
                }
            }
        }
        setContentView(tela)
        telaCheia()
        if (salvo != null) tela.restoreState(salvo) else tela.loadUrl("$SITE/")
        procurarCascaNova()
    }

    override fun onSaveInstanceState(estado: Bundle) {
        super.onSaveInstanceState(estado)
        tela.saveState(estado)
    }

    override fun onWindowFocusChanged(temFoco: Boolean) {
        super.onWindowFocusChanged(temFoco)
        // Bars shown by a swipe or hidden behind a dialog are hidden again once focus returns.
        if (temFoco) telaCheia()
    }

    override fun onPause() { super.onPause(); tela.onPause() }
    override fun onResume() { super.onResume(); tela.onResume() }

    @Deprecated("O voltar do sistema: dentro do jogo, volta a página; no começo, sai.")
    override fun onBackPressed() {
        // Voltar na página em vez de fechar o jogo no meio da partida.
        if (tela.canGoBack()) tela.goBack() else super.onBackPressed()
    }

    private fun telaCheia() {
        // O celular mostra o próprio jogo até o fim da tela de ponta a ponta
        // (inclusive a barra de cima).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Content draws under the bar areas, so hiding them leaves no gap.
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.apply {
                hide(WindowInsets.Type.systemBars())
                // A swipe shows the bars only for a moment.
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            // Older devices use the flag form; IMMERSIVE_STICKY likewise re-hides the bars after a
            // swipe.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }
    }

    /**
     * Procura no site uma casca nova e, se houver, oferece baixá-la
     * pelo navegador.
     */
    private fun procurarCascaNova() {
        // Network access is not allowed on the main thread. runCatching absorbs a timeout, an HTTP
        // failure or bad JSON.
        Thread {
            runCatching {
                val conexão = URL("$SITE/app.json").openConnection()
                conexão.connectTimeout = 5000
                conexão.readTimeout = 5000
                conexão.useCaches = false
                val texto = conexão.inputStream.bufferedReader().use { it.readText() }
                val dados = JSONObject(texto)
                val versãoNova = dados.optInt("versionCode", 0)
                val endereço = dados.optString("apk", "")
                if (versãoNova <= BuildConfig.VERSION_CODE || !endereço.startsWith("https://")) return@runCatching
                // The dialog has to be built on the UI thread, and it is skipped if the activity
                // is already closing.
                runOnUiThread {
                    if (isFinishing) return@runOnUiThread
                    AlertDialog.Builder(this)
                        .setTitle("Aplicativo novo")
                        .setMessage(dados.optString("novidade", "Tem uma versão nova do aplicativo."))
                        .setPositiveButton("Baixar") { _, _ ->
                            runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(endereço))) }
                        }
                        .setNegativeButton("Depois", null)
                        .show()
                }
            }
            // Sem internet ou aviso quebrado: nada piora; o jogo segue igual.
        }.start()
    }

    companion object {
        /**
         * Used for the start page, the host check, the manifest URL and the retry button.
         */
        private const val SITE = "https://jogo.example"
        private const val SEM_INTERNET = """
            <html><body style="margin:0;height:100vh;display:flex;align-items:center;justify-content:center;
              background:#121a2c;color:#f7f4ee;font:800 18px sans-serif;text-align:center">
              <div><div style="font-size:42px;color:#ffd23f">ARRANCA PONTOS</div>
              <p>Sem internet na primeira vez.<br>Conecte e toque para tentar de novo.</p>
              <button onclick="location.href='$SITE/'"
                style="font:inherit;padding:12px 24px;border:0;border-radius:12px;background:#f46b2a;color:#fff">
                TENTAR DE NOVO</button></div></body></html>"""
    }
}
