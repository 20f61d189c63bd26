/*
 * Declares a callback that tells listeners when the zoom scale changes.
 */
package unnamed;

public abstract interface ZoomListener {

  public abstract void onZoomChanged(float oldScale, boolean bRefresh);
}
