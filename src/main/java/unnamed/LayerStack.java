/*
 * Groups form items into successive OrderingManager layers and lays them all out at release, in
 * the order the layers were created.
 */
package unnamed;

import java.util.Vector;

public final class LayerStack {
    private Vector items = new Vector(6);
    private OrderingManager current;

    public final void reset() {
        // Each reset starts a new layer; later adds go only to it.
        current = new OrderingManager();
        items.addElement(current);
    }

    /**
     * Items added before the first reset are dropped.
     */
    public final void add(FormItem item) {
        if (current != null) {
            current.add(item);
        }
    }

    public final void release() {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            ((OrderingManager) items.elementAt(i)).layout();
        }
    }
}
