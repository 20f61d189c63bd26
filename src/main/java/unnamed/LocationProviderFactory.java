package unnamed;

import javax.microedition.location.LocationProvider;

public abstract class LocationProviderFactory {

  /**
   * Returns null when the Nokia location API class is missing or the implementation
   * (NokiaLocationProviderFactory) cannot be created.
   */
  public static final LocationProviderFactory create() {
    try {
      Class.forName("com.nokia.mid.location.LocationUtil");
      return (LocationProviderFactory) NokiaLocationProviderFactory.class.newInstance();
    } catch (Exception e) {
      return null;
    }
  }

  public abstract LocationProvider getProvider(int[] criteria, String name);
}
