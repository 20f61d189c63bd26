package javax.microedition.location;

/**
 * Stands in for the phone's Location API (JSR-179) class javax.microedition.location.LocationProvider,
 * which MicroEmulator does not have. The browser uses it as a type only.
 */
public abstract class LocationProvider {
	protected LocationProvider() {
	}
}
