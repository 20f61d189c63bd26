package unnamed;

/**
 * Callbacks for pausing, focus gain and the window's kind.
 */
public abstract interface Lifecycle
{
  public abstract void pause();

  public abstract void onFocusGained();

  public abstract int getKind();
}
