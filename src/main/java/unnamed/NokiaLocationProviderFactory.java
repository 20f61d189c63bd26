/*
 * Supplies no location provider: getProvider ignores both arguments and returns null for every
 * request.
 */
package unnamed;

import javax.microedition.location.LocationProvider;

public final class NokiaLocationProviderFactory extends LocationProviderFactory {

    public final LocationProvider getProvider(int[] aProvider, String aUrl) {
        return null;
    }
}
