/*
 * Shows a page that arrives as a binary stream of sections, in either a main view or a zoomed
 * view. readStream parses the global section (page size, jump position, item counts, title,
 * background colour and zoom flags) and then walks the later sections. skipCommands registers each
 * paint, focusable-area and control command in the lists that the global section sized, and
 * readString reads strings relative to the last string section's start. Painting and hit tests
 * read those lists, and loadStream passes frame data to the renderer while batching repaints of
 * the areas that listen to each frame. The active view is whichever of mainPage or zoomPage
 * super.scroller points at, and setInputLock swaps in snapshot lists that are used while the lock
 * is 2.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class BinaryPageView
    extends DocumentView {

/**
 * Read only in readStream: when false, a page with zoomMode 1 opens in the main view even if it
 * asks for zoom.
 */
public static boolean zoomAllowed = true;

private CommandList paintCommands;
public final int getMemoryUsage() {
  // The estimate is a fixed 41 bytes, plus every list, stream and renderer that exists, plus four
  // bytes per states entry, plus 8, plus super.storageSize; with only the two-entry states set
  // this is 41 + 8 + 8 + storageSize.
  int total = 41;
  if (paintCommands != null) total = 41 + paintCommands.sizeInBytes();
  if (focusableAreas != null) total += focusableAreas.sizeInBytes();
  if (controls != null) total += controls.byteSize();
  if (super.renderer != null) total += super.renderer.getMemoryUsage();
  if (sectionStream != null) total += sectionStream.sizeInBytes();
  if (states != null) total += (states.length << 2);
  total += 8;
  if (zoomCommands != null) total += zoomCommands.sizeInBytes();
  if (zoomControls != null) total += zoomControls.byteSize();
  return total + super.storageSize;
}
public FocusAreas focusableAreas;
public ControlList controls;
public SectionStream sectionStream;
public int bgColor = 0x00FFFFFF;

private CommandList zoomCommands = null;
public ControlList zoomControls = null;

private DownloadHistory mainPage;
private DownloadHistory zoomPage;

/**
 * Byte offset in sectionStream of the id of the last string section seen by readStream; readString
 * counts its offsets from here.
 */
private int sectionStart = 0;

/**
 * Two slots written by readStream and the switch methods; hasPendingDraw reads states[0].
 */
private int[] states;
/**
 * -1 until a stream is read, then 0 when the zoom view is chosen and 1 for the main view.
 */
private int displayMode;

/**
 * Stays 1 unless subsection 12 of the stream sets another value; readStream and isZoomMode test
 * only for 1.
 */
private byte zoomMode = 1;

/**
 * Union of listener areas waiting for a repaint, with dirtyCount holding how many were added;
 * loadStream repaints once the count passes 20.
 */
private Rect dirtyRect;
private int dirtyCount = 0;

/**
 * The cast assumes mainPage's content is a PageState.
 */
public final PageState getPageState() { return (PageState) mainPage.pageContent; }
public final void onAttach() { super.scroller.repaint(); }
public final void dispose() {
    super.dispose();
    // The paint commands are kept: the page transition disposes the page it leaves, which the
    // history still holds for going back (shutdown lets them go when the history drops the page).
    dirtyRect = null;
}
public final void onTick(int tick) {
// With no page at all, or no renderer, a tick does nothing. Otherwise the renderer gets a
// zero-size call and a viewport call; the viewport call's flag is true exactly when the zoom view
// is active, and the zero-size call gets the opposite flag.
if ((zoomPage == null) && (mainPage == null))
return;
if (super.renderer == null)
return;
Rect bounds = new Rect();
super.scroller.fillViewport(bounds);
	if (getActiveMode() == 2) {
	    super.renderer.updateRegion(0, 0, 0, 0, tick, false);
        super.renderer.updateRegion(bounds.x, bounds.y, bounds.width, bounds.height, tick, true);
    } else {
        super.renderer.updateRegion(0, 0, 0, 0, tick, true);
        super.renderer.updateRegion(bounds.x, bounds.y, bounds.width, bounds.height, tick, false);
    }
}
public final void shutdown() {
    super.shutdown();
    // Unlike dispose, this lets both command lists go.
    if (paintCommands != null) {paintCommands = null;};
    if (zoomCommands != null) {zoomCommands = null;};
}
public final void onReset() { }

public final void readStream(InputStream stream, int length, ResponseSnapshot snapshot, Hashtable properties) throws Exception {
    // This local ends up holding the previous stream's size minus 16. The new length is added to
    // super.loadCount first and this amount is taken off in the finally block, so the counter
    // trades the old stream for the new one even when parsing fails.
    int loadCount = 0;
    try {
        if (super.scroller != null)  super.scroller.clearFocus();
        // The size check runs before anything is added or read, so a stream that is too large
        // leaves the counters untouched.
        checkSizeLimit(length);
        super.loadCount += length;
        if (sectionStream != null) loadCount  = sectionStream.sizeInBytes() - 16;
        sectionStream = new SectionStream(stream, length);
        int cursorPage = 0;
        int cursorIdx = 0;
        int idx = 0;
        byte show = 0; 
        
        short sectionIdx = 0;
        // The stream must open with section id 1 and a 4-byte body length; idx is the running byte
        // offset into the stream.
        if ((sectionIdx = sectionStream.readShort(0)) != 1)
            throw new IOException("SectionIdPageGlobal expected");
        idx = idx + 2;
        int sectionLeft = sectionStream.readInt(2);
        idx = idx + 4;
        // Each subsection is a 2-byte id, a 2-byte length and a body, and all three are taken off
        // sectionLeft. For example, a body of 8 holding only subsection 1 costs 2 + 2 + 4 and ends
        // the loop.
        while (sectionLeft > 0) {      
            int subSectionIdx =  sectionStream.readShort(idx);
            idx = idx + 2;
            sectionLeft = sectionLeft - 2;
            short subSectionLeft = sectionStream.readShort(idx);
            idx = idx + 2;
            sectionLeft = sectionLeft - 2;
            switch (subSectionIdx) {
                case 1 : {
                    if (subSectionLeft != 4) throw new IOException("PageGlobalPageDimentionsId length expected 4");
                    super.scrollX = sectionStream.readShort(idx);
                    idx = idx + 2;
                    sectionLeft = sectionLeft - 2;
                    super.scrollY = sectionStream.readShort(idx);
                    idx = idx + 2;
                    sectionLeft = sectionLeft - 2;
                    // The page size, kept in scrollX and scrollY, goes to the main page at once.
                    mainPage.onSizeChanged(super.scrollX, super.scrollY);
                    break;
                }
                case 2 : {
                    if (subSectionLeft != 4) throw new IOException("PageGlobalJumpToPositionId length expected 4");
                    cursorPage = sectionStream.readShort(idx);
                    idx = idx + 2;
                    sectionLeft = sectionLeft - 2;
                    cursorIdx = sectionStream.readShort(idx);
                    idx = idx + 2;
                    sectionLeft = sectionLeft - 2;
                    break;
                }
                case 3 : {
                    if (subSectionLeft != 2) throw new IOException("PageGlobalNumPaintingCommandsId length expected 2");
                    short commandsNumber = sectionStream.readShort(idx);
                    idx = idx + 2;
                    sectionLeft = sectionLeft - 2;
                    // The counted lists must exist before any command section, since skipCommands
                    // adds to them.
                    paintCommands = new CommandList(commandsNumber, this);                    
                    break;
                }
                case 4 : {
                    if (subSectionLeft !=2) throw new IOException("PageGlobalNumFocusableAreasId length expected 2");
                    short focusableAreasNumber = sectionStream.readShort(idx);
                    idx = idx + 2;
                    sectionLeft = sectionLeft - 2;
                    focusableAreas = new FocusAreas(focusableAreasNumber, this);
                    break;
                }
                case 5 : {
                    if (subSectionLeft != 2) throw new IOException("PageGlobalNumControlsId length expected 2");
                    short controlsNumber = sectionStream.readShort(idx);
                    idx = idx + 2;
                    sectionLeft = sectionLeft - 2;
                    controls = new ControlList(controlsNumber, this);
                    // The page state shares this control list.
                    getPageState().controls = this.controls;
                    break;
                }
                case 6 : {
                    if (subSectionLeft != 2) throw new IOException("PageGlobalNumImagesId length expected 2");
                    // The image count is read and dropped; only the offset moves.
                    sectionStream.readShort(idx);
                    idx = idx + 2;
                    sectionLeft = sectionLeft - 2;
                    break;
                }
                case 7 : {
                    // The title's length comes from the subsection length, not from a prefix.
                    this.setPageTitle(sectionStream.readString(idx, subSectionLeft));
                    idx = idx + subSectionLeft;
                    sectionLeft = sectionLeft - subSectionLeft;
                    break;
                }
                case 8 : {
                    if (subSectionLeft != 4) throw new IOException("PageGlobalBgColorId length expected 4");
                    bgColor = sectionStream.readInt(idx);
                    idx = idx + subSectionLeft;
                    sectionLeft = sectionLeft - subSectionLeft;
                    break;
                }
                 case 13: {
                    if (subSectionLeft != 1) throw new IOException("PageGlobalShowInZoomInId length expected 1");
                    show = sectionStream.readByte(idx);
                    idx = idx + subSectionLeft;
                    sectionLeft = sectionLeft - subSectionLeft;
                    break;
                }
                 case 12: {
                    if (subSectionLeft != 1) throw new IOException("PageGlobalShowInZoomInId length expected 1");
                    zoomMode = sectionStream.readByte(idx);
                    idx = idx + subSectionLeft;
                    sectionLeft = sectionLeft - subSectionLeft;
                    break;
                }
                default: {
                    // An unknown subsection is skipped whole, so the next id is read in step.
                    idx = idx + subSectionLeft;
                    sectionLeft = sectionLeft - subSectionLeft;
                }

            }
        }

        // When inputLock is 2, the view, cursor and states are left as they were.
        if (super.inputLock != 2) {
            if (zoomMode == 1) {
                if (zoomAllowed && (show == 0)) {
                    switchToZoom();
                    displayMode = 0;
                } else {
                    // When attached and both jump values are 0xFFFF in their low 16 bits, the jump
                    // is cleared. Otherwise the cursor first goes to 0,0, and a non-zero jump is
                    // then applied below.
                    if (super.attached && (cursorPage  &0x0000FFFF)==0x0000FFFF && (cursorIdx &0x0000FFFF) == 0x0000FFFF) {
                        cursorPage = 0;
                        cursorIdx = 0;
                    }
                    else super.scroller.setCursor(0, 0);
                    displayMode = 1;
                }
                states[0] = 2;
                states[1] = 1;
            } else {
                states[0] = 1;
                states[1] = 0;
                displayMode = 0;
            }
            if (cursorPage !=0 || cursorIdx !=0) {
                super.scroller.setCursor(cursorPage, cursorIdx);
            }
        } 

        // This walks the sections after the global one by their 2-byte id, stopping when fewer
        // than two bytes remain or at an unknown id. For example, a string section at 40 with
        // length 10 sets sectionStart to 40, and the next id is read at 56.
        while(true) {
            if (idx + 1 >= length) break;
            int opcode = (int)sectionStream.readShort(idx);
            if (opcode == 5) { 
                idx = skipCommands(length, idx); //control
                continue;
            } else if (opcode == 3) {
                    idx = skipCommands(length, idx); //paint
                    continue;
            } else if (opcode == 2) {
                sectionStart = idx;
                idx = idx + 2;
                int len = sectionStream.readInt(idx);
                idx = idx + 4;
                idx = idx + len;
                continue;
            } else break;        
        }       
        if (super.controller != null) super.controller.onPageLoaded(this);
        // An active view finishes loading at once; otherwise only a repaint is asked for.
        if (super.active) this.finishLoad();
        else if (super.scroller != null) super.scroller.repaint();
        
        return;

        
    } finally {
        super.loadCount -= loadCount;
        // Runs on failure too, so the stream is closed either way.
        if (sectionStream != null) sectionStream.close();

    }

}
public final void finishLoad() {
        // Large reads are enabled before closeView, and serviceRepaints makes the pending paint
        // happen before this returns.
        sectionStream.enableLargeReads();
        this.closeView();
        ((Canvas) BrowserCanvas.getInstance()).serviceRepaints();
}

private int skipCommands(int length, int start)
    throws IOException {
    int opcode;
    boolean done;
    int commandLength;
    int sectionLeft;
    int position;
    
    position = start + 2;
    sectionLeft = sectionStream.readInt(position);
    position += 4;
    // An empty section, or one that starts at the end of the data, registers nothing.
    done = (position >= length) || (sectionLeft <= 0);
    while (done == false) {
        opcode = sectionStream.readByte(position) &0xFF;
        // Opcode 12 ends the section before the range checks below, even though it falls in the
        // paint range.
        if (opcode == 12) {
            done = true;
            continue;
        }
        // Opcodes 0-100 are paint commands, 101-150 are focusable areas and 151-200 are controls;
        // anything else throws.
        if (opcode >= 0 && opcode <= 100) {
            //paint command
            commandLength = paintCommands.addItem(opcode, position);
        } else if (opcode > 100 && opcode <= 150) {
            //focusable area command
            commandLength = focusableAreas.addEntry(opcode, position);
        } else {
            if (opcode <= 150 || opcode > 200) throw new IOException("Invalid opcode command");
            //control command
            commandLength = controls.insert(opcode, position);
        }
        // A negative length from a list stops the walk at the current position.
        if (commandLength < 0) break;
        position = position + commandLength;
        sectionLeft = sectionLeft - commandLength;
        if ((position >= length) || (sectionLeft <= 0)) done = true;
    }
    return position;
}
public final void loadStream(HttpRequest request, boolean finished) throws IOException {

    int frameId = (int) request.timestamp;
    int size = request.bufferSize;
    this.checkSizeLimit(size);
    if (request.redirected && (frameId > 0))
        super.renderer.setFrameUrl(frameId, request.pathSuffix);
    
    if (finished == true) {
        if (request.pending == true) {
            super.renderer.markPinned(frameId);
            return;
        } else {
            super.renderer.markFailed(frameId);
            return;
        }
    } else {
        String error = request.lastError;
        if (error != null) {
            // The error text is parsed as a decimal int (a non-numeric text throws
            // NumberFormatException) and stored under status 1.
            byte[] errorData = new byte[4];
            ByteUtils.writeInt(Integer.parseInt(error), errorData, 0);
            if (request.pending) {
                super.renderer.putRawBlock(frameId, 1, errorData);
            } else {
                super.renderer.storeFrame(frameId, 1, errorData);
            }
        } else {
            if (size != 0) {               
                byte[] data = new byte[size];
                ByteUtils.readFully(request.inputStream, data, 0, size);
                if (request.pending) {
                    super.renderer.putRawBlock(frameId, request.statusCode, data);
                } else {
                	 // Frame 1 forces the repaint below straight away.
                	 if (request.timestamp == 1)  dirtyCount = 21;
                    super.renderer.storeFrame(frameId, request.statusCode, data);
                }
                if (frameId == 0) this.setImageData(data, request.statusCode);
            } else return;
        }
    }
    if (dirtyRect == null) dirtyRect = new Rect();
    // Listener areas count only when a pending frame meets the zoom view, or a stored frame meets
    // the main view.
    if ((request.pending == true) == (getActiveMode() == 2)) {
        Vector listeners = super.renderer.getListeners(frameId);
        if (listeners != null) {
            for (int i=0; i<listeners.size(); i++) {
                Rect rect = (Rect) listeners.elementAt(i);
                if (this.intersectsRegion(rect)) {
                    // An empty rect is overwritten rather than unioned, so its 0,0 origin is not
                    // pulled into the area.
                    if ((dirtyRect.width ==0) || (dirtyRect.height == 0)) dirtyRect.copyFrom(rect);
                    else dirtyRect.union(rect.x, rect.y, rect.width, rect.height);
                    dirtyCount++;
                }
            }
        }
    }
    if (request.persistent == false) {
         // The first time the renderer reports completion, the request is made persistent and a
         // repaint is forced.
         if (super.renderer.isComplete(getActiveMode() == 2)) {
        	 request.setPersistent();
             dirtyCount = 21;
         }
    }
    if (dirtyCount > 20) {
         this.repaintRegion(dirtyRect.x, dirtyRect.y, dirtyRect.width, dirtyRect.height);
         dirtyRect.clear(); dirtyCount = 0;
         }
    }

public final void setNeedsRepaint(boolean needsRepaint) {
    // Both pages drop their caches and the active one repaints before the menu is rebuilt.
    super.setNeedsRepaint(needsRepaint);
    if (super.scroller != null) {
        if (super.scroller instanceof DownloadHistory) {
            super.scroller.invalidate();
        }
    }
    if (zoomPage != null)
        zoomPage.clearCache();
    if (mainPage != null)
        mainPage.clearCache();
    if (super.scroller != null)
        super.scroller.repaint();
    BrowserCanvas.getInstance().updateMenu(this, false);
    BrowserScreen.getInstance().onMenuShown();
}

public final int getIndexAt(int x, int y) {
    return super.scrollX;
}

public final void onResize(int width, int height) {
    super.onResize(width, height);
    super.scroller.onSizeChanged(super.scrollX, super.scrollY);
}

/**
 * Width and height are the page dimensions from subsection 1, held in scrollX and scrollY.
 */
public final int getViewWidth() {
    return super.scrollX;
}

public final int getViewHeight() {
    return super.scrollY;
}

public BinaryPageView() {
this(0, true);
}
public BinaryPageView(int cacheOption, boolean createRenderer) {
    // The superclass's scroller becomes the main page, so getActiveMode reads 1 until
    // switchToZoom.
    mainPage = super.scroller;

    super.viewMode = 2;
    states = new int[2];
    for (int i = 0;i < states.length; i++) states[i] = 0;
    // With -1, hasPendingDraw stays false until a stream is read.
    displayMode = -1;  
    if (createRenderer == true)
        super.renderer = new ImageCache(this, cacheOption);
    int i;
    // A setting that is not numeric makes parseInt throw here.
    if ((i = Integer.parseInt(BrowserSettings.get(114))) == 0) super.visible = true;
}

public final void switchToZoom() {
    // The zoom page is created the first time it is needed, and buffers are cleared before the
    // scroller changes.
    if (getActiveMode() == 2) return;
            if (zoomPage == null) zoomPage = new DownloadHistory(this, true);
            states[0] = 2;
            displayMode = 0;
            clearBuffers(false);
            setActivePage(2);            
}

public final void switchToMain() {
    if (getActiveMode() == 1) return;
                    states[1] = 1;
                    displayMode = 1;
                    clearBuffers(false);
                    setActivePage(1);                    
}

public final boolean handleNavigation(long code) {
    // Code 512 switches to zoom only while hasPendingDraw holds, and carries the view position
    // over from the page that was shown.
    DownloadHistory previous = super.scroller;

    if (code == 512) {
        if (hasPendingDraw()) {
            switchToZoom();
            if ((previous != super.scroller) && (previous != null) && (super.scroller != null))
                super.scroller.copyViewFrom(previous);
            return true;
        }
    }
    return false;
}

public final boolean hasPendingDraw() {
    // False before any load (-1), in the zoom view (0), and in the main view while states[0] is 0.
    if (displayMode<=0) return false;
    if (displayMode == 1 && 
            states[0] ==  0) return false;
    return true;
}

public final void paintContent(Graphics g, int mode) {
// While input is locked at 2, the snapshot commands are painted. Any exception ends this paint
// without propagating.
try {
    CommandList commands = paintCommands;
        if ((super.inputLock == 2) && (this.zoomCommands != null)) 
            commands = this.zoomCommands;
        if (commands != null)
            commands.paintItems(g, mode, false, null);
    } catch (Exception ex) {
        
    }
}

public final void paintRegions(Graphics g, int mode, Vector regions) {
    try {
    if (paintCommands != null) {
        paintCommands.paintItems(g, mode, false, regions);
    }
    } catch (Exception ex) {}

}

public final void paint(Graphics g) {
    // Only the main view paints here.
    if (getActiveMode() != 1) return;
    try {
    if (paintCommands != null) {
        paintCommands.paint(g);
    }
    } catch (Throwable ex) {}
}

public final void setCursor(int x, int y, boolean animate) {
    // The cursor always goes to the main page, and animate is ignored.
    mainPage.setCursor(x, y);
}

public final void copyStateFrom(DocumentView source, boolean deep) {
    super.copyStateFrom(source, deep);
    if (source instanceof BinaryPageView) {
        BinaryPageView other = (BinaryPageView) source;
        bgColor = other.bgColor;
        super.scroller.copyViewFrom(source.scroller);
    }
}

public final void attachChild(DocumentView child) {
}

/**
 * The offset counts from the string section's id: 2 bytes of length come first, then the text.
 */
public final String readString(int offset) throws IOException {
        short stringLength = sectionStream.readShort(sectionStart + offset);
        return sectionStream.readString(sectionStart + offset + 2, stringLength);    
}

public final boolean onKey(int keyCode, int gameAction) {
    return false;
}

public final boolean onPointerPress(int code, int param) {
    if (getActiveMode() == 2) {
        if (code == 1029) {
            return true;
        } else return false;
    }
    return false;
}

public final void setFocus(boolean focused) {
}

public final HtmlNode getActiveField() {
    // A field entry is built from the page state's focus index and position.
    return controls.createEntry(getPageState().getFocusIndex(), getPageState().focusPosition);
}

public final int getActiveMode() {
    if (super.scroller == this.mainPage) return 1;
    return 2;
}

public final Rect getRegionAt(int x, int y) {
    // Controls are tried before paint commands, and the zoom snapshots are used only when both
    // exist under lock 2.
    ControlList regionControls = controls;
    CommandList regionCommands = paintCommands;
    if ((super.inputLock == 2) && (zoomCommands != null) && (this.zoomControls != null)) {
        regionCommands = zoomCommands;
        regionControls = zoomControls;
    }
    Rect region;
    if ((region = regionControls.findBounds(x, y)) == null)
        region = regionCommands.findItemAt(x, y);
    return region;
}

public final void setActivePage(int page) {
    // Any page other than 1 selects the zoom page. The main page's parent is then rebound to this
    // view.
    if (1 == page) 
    { super.scroller = mainPage;
        }
    else { 
        super.scroller = zoomPage;
       }
    ((ItemWrapper) ((Component) mainPage).parent).bind(this, true);
}

public final boolean isZoomMode() {
        if (zoomMode==1) return true;
        return false;
}

public final void setInputLock(int lock) {
    // Lock 2 snapshots the current lists, lock 0 drops the snapshots, and other values leave them
    // as they are.
    if (lock == 2) { 
        zoomControls = controls;
        zoomCommands = paintCommands;
    } else if (lock == 0) {
        if (this.zoomCommands != null) zoomCommands = null;
        zoomControls = null;
    }
    super.setInputLock(lock);
}
}
