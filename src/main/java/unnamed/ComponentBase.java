/*
 * Keeps one shared UI factory, built when the class loads, and defines the calls that build
 * components, set their text, title and formatted text, and run commands on them. Subclasses
 * supply these calls, and createAndShow builds a component and then pauses it.
 */
package unnamed;

public abstract class ComponentBase {
    /**
     * Null when neither factory class could be created, so callers of INSTANCE get no factory.
     */
    public static final ComponentBase INSTANCE = createFactory();

    /**
     * The project's own factory; when it cannot be made, the Nokia factory class is tried.
     */
    private static ComponentBase createFactory() {
        // The project's factory is created by reflection first. Only if that throws is a platform
        // factory class loaded by name, and if that also fails the method returns null.
        ComponentBase factory = null;
        try {
            factory = (ComponentBase) UiComponentFactory.class.newInstance();
        }
        catch (Exception ex) {
            try {
                Class type;
                factory = (ComponentBase) (type = Class.forName("com.nokia.j2me.ng.gui.UIComponentFactoryNG")).newInstance();
                return factory;
            }
            catch (Exception ex2) {
            }
        }
        return factory;
    }

    public final void createAndShow(final int n, final Lifecycle lifecycle, final PageListener context, final Object[] array) {
        Lifecycle component;
        // A null result from createComponent is skipped; any component that was built has pause()
        // called on it at once.
        if ((component = this.createComponent(n, lifecycle, context, array)) != null) {
            component.pause();
        }
    }

    public abstract Lifecycle createComponent(final int p0, final Lifecycle p1, final PageListener p2, final Object[] p3);

    public abstract void setTextAttributes(final int p0, final Lifecycle p1, final String p2, final String p3, final String p4);

    public abstract void setFormattedText(final int p0, final Lifecycle p1, final String p2, final String p3, final int p4, final Object[] p5);

    public abstract void setTitle(final Lifecycle p0, final String p1);

    public abstract void invokeCommand(final int p0, final Lifecycle p1, final Object[] p2);
}
