/*
 * Tears down a map view by casting it to NativeMapView, detaching it from the shared registry,
 * then destroying it.
 */
package expo.modules.fakegpsengine

import android.view.View
import expo.modules.fakegpsengine.nativemap.NativeMapView
import registry.MapViewRegistry

class MapViewDestroyer : Function1<View, Unit> {
  override fun invoke(view: View) {
    // Any view that is not a NativeMapView makes this cast throw before the detach runs.
    val mapView = view as NativeMapView
    MapViewRegistry.instance.detach(mapView)
    mapView.destroy()
  }
}
