package unnamed;

import java.util.Vector;

public final class LayerStack {
    private Vector items = new Vector(6);
    private OrderingManager current;

    public final void beginLayer() {
        current = new OrderingManager();
        items.addElement(current);
    }

    /**
     * Items added before the first beginLayer are dropped.
     */
    public final void addToCurrent(FormItem item) {
        if (current != null) {
            current.add(item);
        }
    }

    /**
     * Layouts run in the order the layers were begun.
     */
    public final void executeAll() {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            ((OrderingManager) items.elementAt(i)).layout();
        }
    }
}
