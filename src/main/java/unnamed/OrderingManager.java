package unnamed;

import java.util.Vector;

public final class OrderingManager {

    private Vector items = new Vector(5);

    public final void add(FormItem item) {
        items.addElement(item);
    }

    /**
     * Reorders items left to right by level, starting from the first item's x. When any item
     * moves, text segments whose text box allows mirroring get flag 8.
     */
    public final void layout() {
        int count = items.size();
        if (count <= 1) {
            return;
        }
        int[] anchors = new int[count];
        int[] perm = new int[count];
        boolean needsNewPass = false;
        for (int i = 0; i < count; i++) {
            FormItem item = (FormItem) items.elementAt(i);
            anchors[i] = item.isTextSegment()
                    ? ((FormItem) item.parent).mode
                    : item.mode;
        }
        if (!computeOrder(anchors, perm)) {
            return;
        }
        int x = ((FormItem) items.elementAt(0)).posX;
        for (int i = 0; i < count; i++) {
            if (i != perm[i]) {
                needsNewPass = true;
            }
        }
        for (int i = 0; i < count; i++) {
            FormItem item = (FormItem) items.elementAt(perm[i]);
            item.setPosition(x, item.posY);
            x += item.width;
            if (item.isReplaced()) {
                x += item.getLayoutInfo().gapLeft + item.getLayoutInfo().gapRight;
            } else if (needsNewPass) {
                // Items other than replaced boxes are text segments, whose parent is their text box.
                FormItem cell = (FormItem) item.parent;
                if (cell != null && cell.isTableCell()
                        && cell.element.isFlagSet(ConnectionNode.MIRRORED)) {
                    item.setLayoutFlag(8, true);
                }
            }
        }
    }

    // Reverses each run of entries at or above a level, from the highest level down to the lowest odd one.
    private boolean computeOrder(int[] anchors, int[] order) {
        int maxVal = 0;
        int minVal = ScreenLayout.sentinelValue + 1;
        for (int i = anchors.length - 1; i >= 0; i--) {
            // A level above maxLevel + 1 stops the reordering and leaves the items untouched.
            if (anchors[i] > ScreenLayout.sentinelValue + 1) {
                return false;
            }
            if (anchors[i] < minVal) {
                minVal = anchors[i];
            }
            if (anchors[i] > maxVal) {
                maxVal = anchors[i];
            }
        }
        for (int i = anchors.length - 1; i >= 0; i--) {
            order[i] = i;
        }
        // When all levels are equal and even, the order stays the identity.
        if (minVal == maxVal && (minVal & 1) == 0) {
            return true;
        }
        // Rounding the minimum up to odd means even base-level runs are not reversed on their own.
        // For example, levels 0,1,1 give the order 0,2,1.
        minVal |= 1;
        for (int v = maxVal; v >= minVal; v--) {
            int i = 0;
            while (true) {
                if ((i < anchors.length) && (anchors[i] < v)) {
                    i++;
                    continue;
                }
                if (i < anchors.length) {
                    int j = i;
                    // Extend j while anchors[j] >= v.
                    while ((++j < anchors.length) && (anchors[j] >= v)) {
                    }
                    // Reverse order[i..j-1] in place.
                    int lo = i;
                    int hi = j - 1;
                    while (lo < hi) {
                        int tmp = order[lo];
                        order[lo] = order[hi];
                        order[hi] = tmp;
                        lo++;
                        hi--;
                    }
                    if (j == anchors.length) {
                        break;
                    }
                    // Skips j, which is below v, and continues scanning after it.
                    i = j + 1;
                    continue;
                }
                break;
            }
        }
        return true;
    }
}
