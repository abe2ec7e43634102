package expo.modules.fakegpsengine

import android.view.View
import expo.modules.fakegpsengine.nativemap.NativeMapView

/** Only casts the view to [NativeMapView]; nothing else is done with it. */
class MapViewValidator : Function1<View, Unit> {
  override fun invoke(view: View) {
    // Throws ClassCastException for any View that is not a NativeMapView.
    view as NativeMapView
  }
}
