package registry

import expo.modules.fakegpsengine.nativemap.NativeMapView

/**
 * The map view that the map functions act on: the one attached last, until it is detached.
 */
class MapViewRegistry {
    @Volatile private var view: NativeMapView? = null

    fun attach(view: NativeMapView) {
        this.view = view
    }

    @Synchronized
    fun detach(view: NativeMapView) {
        if (this.view === view) this.view = null
    }

    fun current(): NativeMapView? = view

    companion object {
        val instance = MapViewRegistry()
    }
}
