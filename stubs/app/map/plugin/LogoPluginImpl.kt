// Stand-in: the map renderer's logo plugin implementation.
package app.map.plugin

class e_2 : LogoPlugin {
    var enabled = true
}
