package unnamed;

/**
 * Callbacks for pausing, focus gain and a priority value.
 */
public abstract interface Lifecycle
{
  public abstract void pause();

  public abstract void onFocusGained();

  public abstract int getPriority2();
}
