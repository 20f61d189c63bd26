/*
 * Keeps the byte offsets of hit-test entries held in a SectionStream buffer and finds which entry
 * a point falls in. addEntry forces each entry's bytes into the buffer before recording its
 * offset, so the unchecked peek readers used later see filled data. resolveHit walks the entries
 * in order, trying rectangle lists, polygons and diamond shapes, and records the winner in a
 * PageState. Each entry starts with a type byte and a short at offset plus 1, and its shape data
 * begins at offset plus 3.
 */
package unnamed;

import java.io.IOException;

public final class FocusAreas implements Task {
    /**
     * Start offsets of the entries within the stream buffer, used from index 0 up to count; the
     * capacity is fixed at construction.
     */
    private int[] offsets;
    private int count;
    private BinaryPageView context;
    /**
     * Squared centre distance left by the most recent findNearbyEntry call; resolveHit resets it
     * to -1 and reads it after each such call.
     */
    private int lastDistance;

    public final int sizeInBytes() {
        // Counts 12 bytes of fixed overhead plus 4 per offset slot, used or not; a capacity of 10
        // gives 52.
        int size = 12;
        if (offsets != null) {
            size = 12 + (offsets.length << 2);
        }
        return size;
    }

    public FocusAreas(int capacity, BinaryPageView context) {
        offsets = new int[capacity];
        this.context = context;
        count = 0;
    }

    /**
     * Adding beyond the capacity given to the constructor throws ArrayIndexOutOfBoundsException.
     * The entry length comes from the state and offset, and those bytes are loaded before the
     * offset is stored.
     */
    public final int addEntry(int state, int offset) throws IOException {
        SectionStream stream = context.sectionStream;
        int entrySize = LengthTable.lengthOf(state, offset, stream);
        stream.ensureLoaded(offset, entrySize);
        offsets[count] = offset;
        // The controls get the new entry's index before count grows, so it equals the slot just
        // written.
        context.controls.buildLines(count);
        count++;
        return entrySize;
    }

    /**
     * contextId and tableIndex are passed on as the x and y of the test point. Returns false only
     * when an entry other than state.current is selected; selecting the same index returns true,
     * and finding nothing, or any exception, clears the selection and returns true.
     */
    public final boolean resolveHit(int contextId, int tableIndex, PageState state) {
        int oldIndex = state.current;
        int bestOffset = -1;
        int bestId = -1;
        int closestId = -1;
        int closestOffset = -1;
        int closestDistance = Integer.MAX_VALUE;
        lastDistance = -1;
        try {
            for (int i = 0; i < count; i++) {
                int type = getType(i);
                // For rectangle lists, the smallest-area containing rectangle across all such
                // entries wins; only while none contains the point is the nearest overlapping
                // rectangle tracked as a fallback.
                if (type == 101) {
                    int candidate = findInsideEntry(contextId, tableIndex, i);
                    if (candidate >= 0) {
                        if (bestId == -1 || isCloser(candidate, bestOffset)) {
                            bestId = i;
                            bestOffset = candidate;
                        }
                    } else if (bestId == -1) {
                        int nearby = findNearbyEntry(contextId, tableIndex, i);
                        if (nearby >= 0 && lastDistance < closestDistance) {
                            closestDistance = lastDistance;
                            closestId = i;
                            closestOffset = nearby;
                        }
                    }
                } else if (type == 102) {
                    if (hitPolygon(contextId, tableIndex, i)) {
                        bestId = i;
                        bestOffset = -1;
                        break;
                    }
                } else if (type == 103 && hitRect(contextId, tableIndex, i)) {
                    bestId = i;
                    bestOffset = -1;
                    break;
                }
            }
            if (bestId >= 0) {
                state.select(bestId, bestOffset);
                if (bestId == oldIndex) {
                    return true;
                }
                return false;
            } else if (closestId >= 0) {
                state.select(closestId, closestOffset);
                if (closestId == oldIndex) {
                    return true;
                }
                return false;
            }
        } catch (Exception e) {
        }
        state.clearSelection();
        return true;
    }

    public final int getOffset(int index) {
        return offsets[index];
    }

    public final int getIndexValue(int i) {
        if (i < 0) {
            return -1;
        }
        return context.sectionStream.peekShort(offsets[i] + 1);
    }

    public final int getType(int i) {
        return context.sectionStream.peekByte(offsets[i]);
    }

    public final boolean containsPoint(int x, int y, int offset) throws IOException {
        SectionStream stream = context.sectionStream;
        Rect rect = new Rect();
        stream.peekRect(offset, rect);
        // Edges count as inside: with x 10 and width 5, any x from 10 to 15 passes.
        if (x < rect.x || y < rect.y || x > rect.x + rect.width || y > rect.y + rect.height) {
            return false;
        }
        return true;
    }

    // Even-odd ray casting in fixed point (scaled by 100).
    private boolean pointInPolygon(int[] polyX, int[] polyY, int x, int y) {
        boolean inside = false;
        int j = polyX.length - 1;
        for (int i = 0; i < polyX.length; i++) {
            if ((polyY[i] < y && polyY[j] >= y) || (polyY[j] < y && polyY[i] >= y)) {
                if (polyY[j] - polyY[i] == 0) {
                    return false;
                }
                // For the edge from (0,0) to (10,10) and y 5 the crossing is 0*100 + 5*100/10*10 =
                // 500, so the parity flips for any x above 5; dividing before multiplying keeps
                // the fraction only to hundredths.
                if (polyX[i] * 100 + (y - polyY[i]) * 100 / (polyY[j] - polyY[i]) * (polyX[j] - polyX[i]) < x * 100) {
                    inside = !inside;
                }
            }
            j = i;
        }
        return inside;
    }

    private boolean hitPolygon(int x, int y, int index) throws IOException {
        SectionStream stream = context.sectionStream;
        // The byte at offset plus 3 is the vertex count and each vertex is two signed shorts, x
        // then y; fewer than 3 vertices never hit.
        int ptr = offsets[index] + 3;
        int ptCount = stream.peekByte(ptr);
        if (ptCount < 3) {
            return false;
        }
        int ptr2 = ptr + 1;
        int[] aX = new int[ptCount];
        int[] aY = new int[ptCount];
        for (int j = 0; j < ptCount; j++) {
            aX[j] = stream.peekShort(ptr2);
            ptr2 += 2;
            aY[j] = stream.peekShort(ptr2);
            ptr2 += 2;
        }
        return pointInPolygon(aX, aY, x, y);
    }

    private boolean hitRect(int ex, int ey, int index) throws IOException {
        SectionStream stream = context.sectionStream;
        int ptr = offsets[index] + 3;
        Rect rect = new Rect();
        stream.peekRect(ptr, rect);
        int[] xs = new int[4];
        int[] ys = new int[4];
        // The four edge midpoints of the stored rectangle form a diamond; for x 0, y 0, width 10,
        // height 20 its corners are (5,0), (10,10), (5,20) and (0,10).
        xs[0] = rect.x + (rect.width / 2);
        ys[0] = rect.y;
        xs[1] = rect.x + rect.width;
        ys[1] = rect.y + (rect.height / 2);
        xs[2] = rect.x + (rect.width / 2);
        ys[2] = rect.y + rect.height;
        xs[3] = rect.x;
        ys[3] = rect.y + (rect.height / 2);
        return pointInPolygon(xs, ys, ex, ey);
    }

    private int findInsideEntry(int x, int y, int index) throws IOException {
        SectionStream stream = context.sectionStream;
        int ptr = offsets[index] + 3;
        // A count byte is followed by that many 8-byte rectangles; the first one containing the
        // point is returned as its stream offset.
        int rectCount = stream.peekByte(ptr);
        int ptr2 = ptr + 1;
        for (int j = 0; j < rectCount; j++) {
            if (containsPoint(x, y, ptr2)) {
                return ptr2;
            }
            ptr2 += 8;
        }
        return -1;
    }

    private boolean isCloser(int a, int b) throws IOException {
        if (a < 0 || b < 0) {
            return false;
        }
        SectionStream stream = context.sectionStream;
        // Compares areas taken from the width and height shorts at plus 4 and plus 6; only a
        // strictly smaller area wins, so on a tie the earlier rectangle stays.
        if (stream.peekShort(a + 4) * stream.peekShort(a + 6) < stream.peekShort(b + 4) * stream.peekShort(b + 6)) {
            return true;
        }
        return false;
    }

    public final int findNearbyEntry(int x, int y, int index) {
        SectionStream stream = context.sectionStream;
        int ptr = offsets[index] + 3;
        int rectCount = stream.peekByte(ptr);
        int ptr2 = ptr + 1;
        for (int j = 0; j < rectCount; j++) {
            // Uses a 30 by 30 box centred on the point; a distance of exactly zero is treated like
            // no overlap and the scan moves on.
            this.lastDistance = centerDistanceSquared(x, y, 30, 30, ptr2);
            if (this.lastDistance > 0) {
                return ptr2;
            }
            ptr2 += 8;
        }
        return -1;
    }

    public final int centerDistanceSquared(int targetX, int targetY, int boxW, int boxH, int ptr) {
        SectionStream stream = context.sectionStream;
        Rect rect = new Rect();
        stream.peekRect(ptr, rect);
        if (!Rect.overlaps(targetX - (boxW / 2), targetY - (boxH / 2), boxW, boxH, rect.x, rect.y, rect.width, rect.height)) {
            return -1;
        }
        // The result is the squared distance from the point to the rectangle's centre, so for
        // centre (20,20) and point (17,24) it is 9 + 16 = 25.
        int cx = rect.x + (rect.width / 2);
        int cy = rect.y + (rect.height / 2);
        return ((cx - targetX) * (cx - targetX)) + ((cy - targetY) * (cy - targetY));
    }
}
