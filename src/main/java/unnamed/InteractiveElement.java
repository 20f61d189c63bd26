/*
 * Provides the base for on-page interactive elements: it tracks press timing for long-press
 * detection, keeps a list of rectangular screen regions and draws their outlines and the mouse
 * cursor. Subclasses supply input handling and state queries through the abstract methods.
 * addRegion builds the region list, paintOutlines draws it, and paint calls both drawing paths.
 * The shared cursor images are static, and the per-side mask arrays are reused from one paint to
 * the next. The owner DocumentView gives layout mode, renderer lookups and page context for
 * postEvent.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class InteractiveElement {
   /**
    * The cursor images are loaded once when the class loads; getCursorWidth, getCursorHeight and
    * paintCursor each handle a null image.
    */
   public static Image pointerImage = ImageUtil.loadImage("mouse_pointer.png");
   public static Image handImage = ImageUtil.loadImage("mouse_hand.png");
   public static Image editImage = ImageUtil.loadImage("mouse_edit.png");
   public DocumentView owner;
   /**
    * Bit set where bit n marks region index n, set by setFlag; it starts as -1L.
    */
   public long flags;
   /**
    * Start time in milliseconds of the press being tracked, or -1L when no press is being tracked.
    */
   public long pressStart;
   /**
    * One colour entry per pixel along a side, filled and partly cleared by paintOutlines; the
    * array only grows and is kept between paints.
    */
   private int[] topMask;
   private int[] bottomMask;
   private int[] leftMask;
   private int[] rightMask;
   /**
    * Holds Rect objects, kept by addRegion so that no two of them overlap once splitting and
    * merging finish.
    */
   public Vector regions;
   public Object tag;

   public InteractiveElement(DocumentView owner) {
      this.flags = -1L;
      this.pressStart = -1L;
      this.topMask = null;
      this.bottomMask = null;
      this.leftMask = null;
      this.rightMask = null;
      this.regions = new Vector();
      this.owner = owner;
   }

   /**
    * Always passes release as true.
    */
   public final boolean handle(int pointer, int event) {
      return this.handleInput(pointer, event, true);
   }

   public abstract boolean handleInput(int pointer, int event, boolean release);

   public abstract boolean isKeyDown(int key);

   public abstract boolean isHidden();

   public abstract boolean isEditing();

   public abstract boolean isHovered();

   public boolean onPress(int pointer, int event) {
      // Only pointer code 1029 starts the long-press timer.
      if(pointer == 1029) {
         this.markPressTime();
      }

      return false;
   }

   public final void markPressTime() {
      this.pressStart = System.currentTimeMillis();
   }

   public abstract boolean onPressed(int pointer, int event);

   public abstract boolean onReleased(int pointer, int event);

   /**
    * Returns true at most once per press: after 500 ms it clears pressStart, so later calls return
    * false until markPressTime runs again. Example: a press at 1000 checked at 1600 gives true and
    * resets the timer.
    */
   public final boolean consumeLongPress(int pointer, int event) {
      if(pointer == 1029 && this.pressStart != -1L && System.currentTimeMillis() - this.pressStart >= 500L) {
         this.pressStart = -1L;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Same test as consumeLongPress but leaves pressStart unchanged, so it can be polled
    * repeatedly.
    */
   public final boolean isLongPressed(int pointer, int event) {
      return pointer == 1029 && this.pressStart != -1L && System.currentTimeMillis() - this.pressStart >= 500L;
   }

   /**
    * Returns false only for pointer 1029 with no recorded press; every other pointer code counts
    * as tracking.
    */
   public final boolean isTrackingPress(int pointer, int event) {
      if(pointer == 1029 && this.pressStart == -1L) {
         return false;
      } else {
         return true;
      }
   }

   public int getCursorWidth() {
      // Falls back to an 8 by 8 pixel cursor when the pointer image failed to load.
      return pointerImage != null?pointerImage.getWidth():8;
   }

   public int getCursorHeight() {
      return pointerImage != null?pointerImage.getHeight():8;
   }

   // Adds a rectangle to the region list, splitting, trimming or merging it against overlapping regions.
   public final void addRegion(Rect newRegion, boolean trackChange) {
      Vector pending;
      (pending = new Vector()).addElement(newRegion);
      Rect overlap = new Rect();

      // Pieces created by a split, trim or merge are queued again and then checked against the
      // whole list.
      while(pending.size() != 0) {
         Rect rect2 = (Rect)pending.elementAt(0);
         pending.removeElementAt(0);

         for(int i = 0; i < this.regions.size(); ++i) {
            Rect rect = (Rect)this.regions.elementAt(i);
            // overlap receives the shared area of the pending rectangle and the stored one.
            if(rect2.intersectWith(rect, overlap)) {
               // The new rectangle lies entirely inside an existing one, so it adds nothing and is
               // dropped.
               if(rect2.x == overlap.x && rect2.y == overlap.y && rect2.width == overlap.width && rect2.height == overlap.height) {
                  rect2 = null;
                  break;
               }

               // The existing rectangle lies entirely inside the new one; it is removed, and i is
               // stepped back so the next element is not skipped.
               if(rect.x == overlap.x && rect.y == overlap.y && rect.width == overlap.width && rect.height == overlap.height) {
                  this.regions.removeElementAt(i);
                  --i;
               } else {
                  // Same width with a full-width overlap, or same height with a full-height
                  // overlap: the two are joined with unionWithCopy and the result is queued again.
                  if(rect2.width == rect.width && rect2.width == overlap.width || rect2.height == rect.height && rect2.height == overlap.height) {
                     rect2 = rect2.unionWithCopy(rect);
                     this.regions.removeElementAt(i);
                     pending.addElement(rect2);
                     rect2 = null;
                     break;
                  }

                  if(overlap.width != rect.width && overlap.height != rect.height) {
                     // The overlap covers a whole side of the new rectangle, so the new one is cut
                     // short. Example: existing (0,0,10,20), new (5,5,10,5), overlap (5,5,5,5):
                     // the heights match, so new becomes (10,5,5,5) and is queued again.
                     if(overlap.width == rect2.width || overlap.height == rect2.height) {
                        if(overlap.width == rect2.width) {
                           if(overlap.y == rect2.y) {
                              rect2.y = overlap.y + overlap.height;
                           }

                           rect2.height -= overlap.height;
                        }

                        if(overlap.height == rect2.height) {
                           if(overlap.x == rect2.x) {
                              rect2.x = overlap.x + overlap.width;
                           }

                           rect2.width -= overlap.width;
                        }

                        pending.addElement(rect2);
                        rect2 = null;
                        break;
                     }

                     // Corner overlap: a band across both x-ranges at the overlap rows is created,
                     // the upper rectangle loses the overlap height, and the lower one starts
                     // below the overlap. All three pieces are queued again.
                     if(overlap.width < rect2.width && overlap.height < rect2.height && overlap.width < rect.width && overlap.height < rect.height) {
                        overlap.x = rect2.x <= rect.x?rect2.x:rect.x;
                        int rightx1 = rect2.x + rect2.width;
                        int rightx2 = rect.x + rect.width;
                        overlap.width = (rightx1 >= rightx2?rightx1:rightx2) - overlap.x;
                        Rect topLeft = rect2.y < rect.y?rect2:rect;
                        Rect bottomRight = topLeft == rect2?rect:rect2;
                        topLeft.height -= overlap.height;
                        bottomRight.y = overlap.y + overlap.height;
                        bottomRight.height -= overlap.height;
                        pending.addElement(rect2);
                        pending.addElement(rect);
                        pending.addElement(new Rect(overlap.x, overlap.y, overlap.width, overlap.height));
                        rect2 = null;
                        this.regions.removeElementAt(i);
                        break;
                     }
                  } else {
                     // The overlap covers the full width or height of the stored rectangle, so the
                     // stored one is trimmed and queued again while the new one keeps scanning.
                     if(overlap.width == rect.width) {
                        if(overlap.y == rect.y) {
                           rect.y = overlap.y + overlap.height;
                        }

                        rect.height -= overlap.height;
                     }

                     if(overlap.height == rect.height) {
                        if(overlap.x == rect.x) {
                           rect.x = overlap.x + overlap.width;
                        }

                        rect.width -= overlap.width;
                     }

                     this.regions.removeElementAt(i);
                     --i;
                     pending.addElement(rect);
                  }
               }
            }
         }

         // Pieces 2 pixels or smaller in either dimension are discarded.
         if(rect2 != null && rect2.width > 2 && rect2.height > 2) {
            this.regions.addElement(rect2);
            if(trackChange) {
               // Marks the index the rectangle now has in regions.
               this.setFlag(this.regions.size() - 1);
            }
         }
      }

   }

   public void paint(Graphics g, int cursorX, int cursorY) {
      // Outlines are skipped for hidden or unpaintable elements, but the cursor is still drawn.
      if(!this.isHidden() && this.isPaintable()) {
         this.paintOutlines(g);
      }

      this.paintCursor(g, cursorX, cursorY);
   }

   public final void paintCursor(Graphics g, int cursorX, int cursorY) {
      // The cursor is drawn only while the owner's layoutMode is 0.
      if(this.isEnabled()) {
         Image cursorImage;
         // Editing takes priority over hover, and hover over the plain pointer.
         if(this.isEditing()) {
            cursorImage = editImage;
         } else if(this.isHovered()) {
            cursorImage = handImage;
         } else {
            cursorImage = pointerImage;
         }

         if(cursorImage != null) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the image's top-left corner sits at
            // the cursor point.
            g.drawImage(cursorImage, cursorX, cursorY, 20);
         } else {
            // Without an image, a small arrow is drawn from lines at the cursor point.
            g.drawLine(cursorX, cursorY, cursorX + 4, cursorY);
            g.drawLine(cursorX, cursorY, cursorX, cursorY + 4);
            g.drawLine(cursorX, cursorY, cursorX + 4, cursorY + 4);
            g.drawLine(cursorX + 1, cursorY, cursorX + 5, cursorY + 4);
            g.drawLine(cursorX, cursorY + 1, cursorX + 4, cursorY + 5);
         }
      }

   }

   // Draws a two pixel outline around each region, leaving gaps where regions border each other.
   public final void paintOutlines(Graphics g) {
      if(!this.isHidden()) {
         int oldClipX = g.getClipX();
         int oldClipY = g.getClipY();
         int oldClipW = g.getClipWidth();
         int oldClipH = g.getClipHeight();
         int oldTransX = g.getTranslateX();
         int oldTransY = g.getTranslateY();
         // The translation is reset to zero so that later code can work in absolute coordinates;
         // the clip read by drawClipped is then in the same coordinates.
         g.translate(-oldTransX, -oldTransY);

         try {
            // updRectX holds the region count and updRectY is a scratch rectangle for neighbour
            // overlaps, despite their names.
            int updRectX = this.regions.size();
            Rect updRectY = new Rect();

            for(int updRectW = 0; updRectW < updRectX; ++updRectW) {
               Rect updRectH = (Rect)this.regions.elementAt(updRectW);
               int i = updRectH.x;
               int maskX = updRectH.y;
               int farRightX = updRectH.width;
               int farBottomY = updRectH.height;
               // Each mask is 4 entries longer than the side it covers.
               int clipMaskWidth = farRightX + 4;
               int clipMaskHeight = farBottomY + 4;
               // The top and bottom masks are reallocated together, as are the left and right
               // masks, and only when too short.
               if(this.topMask == null || this.topMask.length < clipMaskWidth) {
                  this.topMask = new int[clipMaskWidth];
                  this.bottomMask = new int[clipMaskWidth];
               }

               if(this.rightMask == null || this.rightMask.length < clipMaskHeight) {
                  this.rightMask = new int[clipMaskHeight];
                  this.leftMask = new int[clipMaskHeight];
               }

               // Each region starts with every side fully coloured, and gaps are cleared below.
               for(int maskFillColor = 0; maskFillColor < clipMaskWidth; ++maskFillColor) {
                  this.bottomMask[maskFillColor] = 0xFF04A8F5;
                  this.topMask[maskFillColor] = 0xFF04A8F5;
               }

               for(int maskFillColor = 0; maskFillColor < clipMaskHeight; ++maskFillColor) {
                  this.leftMask[maskFillColor] = 0xFF04A8F5;
                  this.rightMask[maskFillColor] = 0xFF04A8F5;
               }

               // Every other region is checked for adjacency to the current one.
               for(int maskFillColor = 0; maskFillColor < updRectX; ++maskFillColor) {
                  if(updRectW != maskFillColor) {
                     Rect maskX2 = (Rect)this.regions.elementAt(maskFillColor);
                     // intersectIntoWithMargin is called with a margin of 4 and fills updRectY
                     // when it returns true.
                     if(updRectH.intersectIntoWithMargin(maskX2.x, maskX2.y, maskX2.width, maskX2.height, updRectY, 4)) {
                        // A zero or negative overlap width shifts the region's left edge or
                        // shortens its width, and the overlap is given a width of 1 so the mask
                        // loops below still run.
                        if(updRectY.width <= 0) {
                           if(updRectY.x == i) {
                              i += updRectY.width;
                              updRectY.x = i;
                           } else {
                              farRightX -= updRectY.width;
                              updRectY.x = i + farRightX;
                           }

                           updRectY.width = 1;
                        }

                        if(updRectY.height <= 0) {
                           if(updRectY.y == maskX) {
                              maskX += updRectY.height;
                              updRectY.y = maskX;
                           } else {
                              farBottomY -= updRectY.height;
                              updRectY.y = maskX + farBottomY;
                           }

                           updRectY.height = 1;
                        }

                        int regionRight = i + farRightX;
                        int regionBottom = maskX + farBottomY;
                        int farRightX2 = updRectY.x + updRectY.width;
                        int farBottomY2 = updRectY.y + updRectY.height;
                        // When the overlap spans the top edge row, the top mask is cleared across
                        // it, keeping 2 pixels at each end so corners stay drawn; maskFillC - i
                        // converts an absolute x into a mask index.
                        if(updRectY.y <= maskX && maskX <= farBottomY2) {
                           for(int maskFillC = updRectY.x + 2; maskFillC < farRightX2 - 2; ++maskFillC) {
                              this.topMask[maskFillC - i] = 0;
                           }
                        }

                        if(updRectY.y <= regionBottom && regionBottom <= farBottomY2) {
                           for(int maskFillC = updRectY.x + 2; maskFillC < farRightX2 - 2; ++maskFillC) {
                              this.bottomMask[maskFillC - i] = 0;
                           }
                        }

                        // The left side is left whole when the neighbour starts at the same x.
                        if(updRectY.x <= i && i <= farRightX2 && i != maskX2.x) {
                           for(int maskFillC = updRectY.y + 1; maskFillC < farBottomY2 - 2; ++maskFillC) {
                              this.leftMask[maskFillC - maskX] = 0;
                           }
                        }

                        if(updRectY.x <= regionRight && regionRight <= farRightX2 && regionRight != i + maskX2.width) {
                           for(int maskFillC = updRectY.y + 1; maskFillC < farBottomY2 - 2; ++maskFillC) {
                              this.rightMask[maskFillC - maskX] = 0;
                           }
                        }
                     }
                  }
               }

               // Region coordinates are moved into the untranslated space that drawing uses after
               // the reset above.
               i += oldTransX;
               maskX += oldTransY;
               // Each side is two pixels thick, drawn as two 1-pixel rows or columns from the same
               // mask with alpha on, cut to the clip (drawRGB itself does not clip everywhere).
               drawClipped(g, this.topMask, farRightX, i, maskX, farRightX, 1);
               drawClipped(g, this.topMask, farRightX, i, maskX + 1, farRightX, 1);
               // The bottom side uses the last row of the region and the row above it.
               int bottomY = maskX + farBottomY - 1;
               drawClipped(g, this.bottomMask, farRightX, i, bottomY, farRightX, 1);
               drawClipped(g, this.bottomMask, farRightX, i, bottomY - 1, farRightX, 1);
               drawClipped(g, this.leftMask, 1, i, maskX, 1, farBottomY);
               drawClipped(g, this.leftMask, 1, i + 1, maskX, 1, farBottomY);
               // The right side uses the last column and the one before it.
               int rightX = i + farRightX - 1;
               drawClipped(g, this.rightMask, 1, rightX, maskX, 1, farBottomY);
               drawClipped(g, this.rightMask, 1, rightX - 1, maskX, 1, farBottomY);
            }
         } catch (Throwable e) {
            e.printStackTrace();
         } finally {
            g.translate(oldTransX, oldTransY);
            g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
         }
      }

   }

   /**
    * Cuts the rectangle to the current clip and offsets into the mask to match. Example: x 10,
    * width 20, clip from 15: x0 is 15, so drawing starts at mask index 5.
    */
   private static void drawClipped(Graphics g, int[] mask, int scan, int x, int y, int w, int h) {
      int x0 = Math.max(x, g.getClipX());
      int y0 = Math.max(y, g.getClipY());
      int x1 = Math.min(x + w, g.getClipX() + g.getClipWidth());
      int y1 = Math.min(y + h, g.getClipY() + g.getClipHeight());
      if(x1 > x0 && y1 > y0) {
         g.drawRGB(mask, x0 - x + (y0 - y) * scan, scan, x0, y0, x1 - x0, y1 - y0, true);
      }
   }

   public final void setFlag(int flag) {
      // Java uses only the low 6 bits of a long shift count, so flag 64 sets bit 0 again.
      this.flags |= 1L << flag;
   }

   public ConnectionNode getTarget() {
      return null;
   }

   public void reset() {
   }

   public void onLayout() {
   }

   public boolean isSelectable() {
      return false;
   }

   public boolean isPaintable() {
      return true;
   }

   public final boolean isEnabled() {
      // Only layoutMode 0 counts as enabled; this gates cursor drawing.
      return this.owner.layoutMode == 0;
   }

   public void onEvent(HtmlNode node, int x, int y) {
   }

   public final Object lookupValue(int renderer, int id) {
      // Delegates to the owner's renderer with the same two keys.
      return this.owner.renderer.findOwner(renderer, id);
   }

   public final void postEvent(HtmlNode node) {
      // An event is posted only when the node is multiple, has an href, or this element has a tag,
      // and only outside script URLs and frames; it carries the node and the tag.
      boolean isScript = UrlUtil.isScriptUrl(this.owner.getEffectiveUrl());
      boolean ready = node != null && (node.isMultiple() || node.getHref() != null);
      Object payload = this.tag;
      if((ready || payload != null) && !isScript && !this.owner.inFrame) {
         ComponentBase.INSTANCE.createAndShow(206, null, this.owner.pageListener, new Object[]{node, payload});
      }

   }
}
