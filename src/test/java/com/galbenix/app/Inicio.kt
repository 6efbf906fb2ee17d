package com.galbenix.app

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.SiteDoJogo
import java.io.File

/** O início do app aqui: o Robolectric abre o Jogo como o Android, contra o site de stubs/ servindo a pasta -Dsite. */
@RunWith(RobolectricTestRunner::class)
class Inicio {
    @Test
    fun abrir() = SiteDoJogo(File(System.getProperty("site"))).use {
        val jogo = Robolectric.buildActivity(Jogo::class.java).setup().get()
        println("Jogo aberto, tema ${jogo.resources.getResourceName(jogo.packageManager.getActivityInfo(jogo.componentName, 0).themeResource)}")
        repeat(50) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }
        println(ShadowAlertDialog.getLatestAlertDialog()?.let { "Aviso: ${shadowOf(it).message}" } ?: "Nenhum aviso.")
    }
}
