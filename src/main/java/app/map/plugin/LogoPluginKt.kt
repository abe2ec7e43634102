package app.map.plugin

import Y5.h_2
import app.map.plugin.e_2

fun createLogoPlugin(): LogoPlugin = e_2()

val h_2.logoPlugin: LogoPlugin
    get() = getPlugin("MAPBOX_LOGO_PLUGIN_ID")!!
