/*
 * Declares the logo plugin, its factory and its lookup by id.
 */
package app.map.plugin

import Q5.v_2
import Y5.h_2
import k6.d_2

interface LogoPlugin : v_2, d_2

fun createLogoPlugin(): LogoPlugin = e_2()

val h_2.logoPlugin: LogoPlugin
    get() = getPlugin("MAPBOX_LOGO_PLUGIN_ID")!!
