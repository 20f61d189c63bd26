/*
 * Indexes the drawing records of one page inside a byte table and then paints them or hit-tests
 * them. Each record starts with a type byte, and drawable records then hold x, y, w and h as
 * big-endian 16-bit values at bytes 1 to 8. addItem is called as records arrive: it loads each
 * record's bytes, stores its offset, registers image owners and periodically flushes a pending
 * repaint region to the host. paintItems then walks the stored offsets in order, applying setting
 * records (color, style, size, stroke) and drawing the rest clipped to the Graphics clip or to
 * each given dirty rectangle. findItemAt reads the same offsets to find a text or image record
 * under a point, and release empties the index.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CommandList implements Theme {
   /**
    * The view that supplies the current section stream, the control lists and the page state; most
    * calls cast it to DocumentView.
    */
   private BinaryPageView host;
   /**
    * Start offset in table of each added record, in insertion order; its length is the fixed
    * capacity given to the constructor.
    */
   private int[] itemOffsets;
   private int itemCount;
   /**
    * Reused per item to hold the visible part of its bounds, which also becomes the clip when
    * drawing.
    */
   private Rect scratchRect;
   /**
    * Union of the bounds of items added since the last flush; null until the first such item and
    * after clearPending or release.
    */
   private Rect lastRect;
   /**
    * Items counted toward the next flush in addItem; reset to 0 only after a flush.
    */
   private int pendingCount;
   /**
    * Captured from host.sectionStream at construction; later comparisons with the host's current
    * stream choose the control list and whether the table counts in sizeInBytes.
    */
   private SectionStream table;
   /**
    * Shared by every instance, created at 256 chars on first text item and doubled whenever
    * decoding may not have fit.
    */
   private static char[] textBuffer = null;
   /**
    * The eight control images are loaded once at class load and shared by all lists.
    */
   private static final Image radioImage = ImageUtil.loadImage("radioDV.png");
   private static final Image radioCheckedImage = ImageUtil.loadImage("radioCheckedDV.png");
   private static final Image radioDisabledImage = ImageUtil.loadImage("radioDisabledDV.png");
   private static final Image radioDisabledCheckedImage = ImageUtil.loadImage("radioDisabledCheckedDV.png");
   private static final Image checkboxImage = ImageUtil.loadImage("checkboxDV.png");
   private static final Image checkboxCheckedImage = ImageUtil.loadImage("checkboxCheckedDV.png");
   private static final Image checkboxDisabledImage = ImageUtil.loadImage("checkboxDisabledDV.png");
   private static final Image checkboxDisabledCheckedImage = ImageUtil.loadImage("checkboxDisabledCheckedDV.png");
   /**
    * Union of all dirty rectangles of the current paintItems call, used to skip items outside all
    * of them in one test.
    */
   private Rect unionRect;
   /**
    * Memory estimate: 36 base, 4 per offset slot plus 12, and 24 per image item added.
    */
   private int byteSize;

   /**
    * The table is added only when it is no longer the host's current stream, so a stream still
    * owned by the host is not counted twice; capacity 10 alone gives 36 + 40 + 12 = 88.
    */
   public final int sizeInBytes() {
      return this.table != this.host.sectionStream?this.byteSize + this.table.sizeInBytes():this.byteSize;
   }

   /**
    * capacity fixes how many records can ever be indexed; addItem returns -1 once it is reached.
    */
   public CommandList(int capacity, BinaryPageView host) {
      this.unionRect = new Rect();
      this.byteSize = 36;
      this.scratchRect = new Rect();
      this.pendingCount = 0;
      this.table = null;
      this.itemOffsets = new int[capacity];
      this.host = host;
      // Four bytes per int slot plus array overhead, so capacity 10 adds 52.
      this.byteSize += (capacity << 2) + 12;
      this.table = this.host.sectionStream;
   }

   /**
    * Forgets the pending union so the next qualifying item starts a fresh one; pendingCount is
    * left as it is.
    */
   public final void clearPending() {
      this.lastRect = null;
   }

   // On dispose: the item index goes, so nothing is painted or hit-tested from it again.
   public final void release() {
      this.itemOffsets = new int[0];
      this.itemCount = 0;
      this.lastRect = null;
   }

   /**
    * Indexes one record and returns its length so the caller can step to the next record; when the
    * index is full it returns -1 without loading or storing anything.
    */
   public final int addItem(int type, int offset) throws IOException {
      if(this.itemCount >= this.itemOffsets.length) {
         return -1;
      } else {
         // The length is looked up first so ensureLoaded makes the whole record readable before
         // the bounds and ids below are read.
         int length = LengthTable.lengthOf(type, offset, this.table);
         this.table.ensureLoaded(offset, length);
         this.itemOffsets[this.itemCount] = offset;
         ++this.itemCount;
         // Only these drawable types carry bounds at bytes 1 to 8; setting records are just
         // stored.
         if(type == 1 || type == 2 || type == 3 || type == 6 || type == 7 || type == 8 || type == 13 || type == 16 || type == 17 || type == 18 || type == 19) {
            Rect bounds = new Rect();
            this.table.readRect(offset + 1, bounds);
            if(type != 6 && type != 7 && type != 8) {
               // Items outside the host's region are indexed but neither counted nor added to the
               // pending union.
               if(((DocumentView)this.host).intersectsRegion(bounds)) {
                  ++this.pendingCount;
                  if(this.lastRect == null) {
                     this.lastRect = new Rect();
                  }

                  // A union with zero width or height, as when new or just cleared, is overwritten
                  // with the bounds instead of being widened from it.
                  if(this.lastRect.width != 0 && this.lastRect.height != 0) {
                     this.lastRect.union(bounds.x, bounds.y, bounds.width, bounds.height);
                  } else {
                     this.lastRect.x = bounds.x;
                     this.lastRect.y = bounds.y;
                     this.lastRect.width = bounds.width;
                     this.lastRect.height = bounds.height;
                  }

                  // Precedence makes this (active and exactly 15 pending) or every 50th pending
                  // item, whatever the active flag. An active host finishes loading; otherwise the
                  // union gathered so far is repainted, and then the union and count
                  // restart.
                  if(((DocumentView)this.host).active && this.pendingCount == 15 || this.pendingCount % 50 == 0) {
                     if(((DocumentView)this.host).active) {
                        this.host.finishLoad();
                     } else {
                        ((DocumentView)this.host).repaintRegion(this.lastRect.x, this.lastRect.y, this.lastRect.width, this.lastRect.height);
                     }

                     this.lastRect.clear();
                     this.pendingCount = 0;
                  }
               }
            } else {
               // Image items 6, 7 and 8 keep their image id at bytes 9, 10 and 14. Each one adds
               // 24 to byteSize.
               short imageId = 0;
               if(type == 6) {
                  imageId = this.table.readShort(offset + 9);
               } else if(type == 7) {
                  imageId = this.table.readShort(offset + 10);
               } else if(type == 8) {
                  imageId = this.table.readShort(offset + 14);
               }

               this.byteSize += 24;
               ((DocumentView)this.host).renderer.addOwner(imageId, bounds);
            }
         }

         // Types 18 and 19 also passed the bounds branch above; here the short at byte 9 is a name
         // length and the name follows at byte 11, read the same way paintItems reads it.
         if(type == 18 || type == 19) {
            short nameLength = this.table.readShort(offset + 9);
            String name = this.table.readString(offset + 11, nameLength);
            ((DocumentView)this.host).renderer.loadMng(name);
         }

         return length;
      }
   }

   /**
    * Full-scale paint limited by the Graphics clip, with control names shown only by the
    * active-mode rule.
    */
   public final void paint(Graphics g) throws Exception {
      this.paintItems(g, 10000, false, (Vector)null);
   }

   // scale is fixed-point, 10000 meaning unscaled
   public final void paintItems(Graphics g, int scale, boolean showNames, Vector dirtyRects) throws Exception {
      // The host's normal controls go with its current stream; any other table is painted with
      // zoomControls.
      ControlList controls;
      if(this.table == this.host.sectionStream) {
         controls = this.host.controls;
      } else {
         controls = this.host.zoomControls;
      }

      ImageCache renderer = ((DocumentView)this.host).renderer;
      int rectIndex = 0;
      boolean clipped = false;
      int rectCount = 0;
      PageState pageState = null;
      boolean trackFocus = false;
      // In mode 2 the page state is never fetched, so image rects are not recorded; otherwise they
      // are recorded only while focusId is -1.
      int activeMode = this.host.getActiveMode();
      if(activeMode != 2) {
         pageState = this.host.getPageState();
         if(pageState != null && pageState.focusId == -1L) {
            trackFocus = true;
         }
      }

      // Color and stroke are saved so the finally block can restore them whatever the records
      // changed.
      int savedColor = g.getColor();
      int savedStroke = g.getStrokeStyle();
      int fontStyle = 0;
      int fontSize = 16;
      int count = this.itemCount;
      Rect clip;
      // clipRight and clipBottom are exclusive edges; with dirty rectangles they are replaced by
      // the edges of their union.
      int clipRight = (clip = new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight())).x + clip.width;
      int clipBottom = clip.y + clip.height;
      // Drawing starts white until a color record is met.
      int red = 255;
      int green = 255;
      int blue = 255;
      // These remember the latest pending color, style or size record; it is applied at the next
      // item that reaches drawing and then reset to -1, so of several records in a row only the
      // last counts.
      int colorIndex = -1;
      int styleIndex = -1;
      int sizeIndex = -1;

      try {
         // Each dirty rectangle is cleared to the background before items are redrawn over it, and
         // the loop also builds their union.
         g.setColor(this.host.bgColor);
         int index;
         if(dirtyRects != null) {
            // rectCount is set in the loop test and stays 0 when no dirty rectangles are given.
            for(index = 0; index < (rectCount = dirtyRects.size()); ++index) {
               Rect dirty = (Rect)dirtyRects.elementAt(index);
               g.fillRect(dirty.x, dirty.y, dirty.width, dirty.height);
               if(index == 0) {
                  this.unionRect.copyFrom(dirty);
               } else {
                  this.unionRect.union(dirty.x, dirty.y, dirty.width, dirty.height);
               }
            }

            clipRight = this.unionRect.x + this.unionRect.width;
            clipBottom = this.unionRect.y + this.unionRect.height;
         }

         for(index = 0; index < count; ++index) {
            int x = 0;
            int y = 0;
            int w = 0;
            int h = 0;
            byte type;
            // types 0, 4 and 5 set the color, font style and font size for the items that follow
            if((type = this.table.data[this.itemOffsets[index]]) == 0) {
               colorIndex = index;
            } else if(type == 4) {
               styleIndex = index;
            } else if(type == 5) {
               sizeIndex = index;
            } else {
               if(type == 1 || type == 2 || type == 3 || type == 6 || type == 7 || type == 8 || type == 13 || type == 14 || type == 16 || type == 17 || type == 18 || type == 19) {
                  int offset = this.itemOffsets[index];
                  // The high byte keeps its sign and the low byte is masked, giving a signed
                  // 16-bit value; bytes 0x01 and 0x2C give 300.
                  x = this.table.data[offset + 1] << 8 | this.table.data[offset + 2] & 255;
                  y = this.table.data[offset + 3] << 8 | this.table.data[offset + 4] & 255;
                  w = this.table.data[offset + 5] << 8 | this.table.data[offset + 6] & 255;
                  h = this.table.data[offset + 7] << 8 | this.table.data[offset + 8] & 255;
                  // This is v * scale / 10000 rounded to nearest: x = 300 at scale 5000 gives
                  // 3,010,000 / 20000 = 150; w and h are kept at least 1.
                  if(scale != 10000) {
                     x = ((x * scale << 1) + 10000) / 20000;
                     y = ((y * scale << 1) + 10000) / 20000;
                     w = ((w * scale << 1) + 10000) / 20000;
                     if(w < 1) {
                        w = 1;
                     }

                     h = ((h * scale << 1) + 10000) / 20000;
                     if(h < 1) {
                        h = 1;
                     }
                  }

                  if(dirtyRects != null) {
                     int boundsW = w;
                     int boundsH = h;
                     // At full scale outlines (type 2) and text (type 13) get one extra pixel, as
                     // MIDP drawRect covers w + 1 by h + 1 pixels.
                     if(scale == 10000 && (type == 13 || type == 2)) {
                        boundsW = w + 1;
                        boundsH = h + 1;
                     }

                     // Bounds are first tested against the union of dirty rectangles; union x
                     // 0..100 and item x 90, w 20 give x 90, width 10. An empty result skips the
                     // item, leaving any pending setting records pending.
                     this.scratchRect.x = this.unionRect.x >= x?this.unionRect.x:x;
                     this.scratchRect.y = this.unionRect.y >= y?this.unionRect.y:y;
                     this.scratchRect.width = (clipRight <= x + boundsW?clipRight:x + boundsW) - this.scratchRect.x;
                     this.scratchRect.height = (clipBottom <= y + boundsH?clipBottom:y + boundsH) - this.scratchRect.y;
                     if(this.scratchRect.width <= 0 || this.scratchRect.height <= 0) {
                        continue;
                     }

                     clipped = true;
                  } else {
                     int boundsW = w;
                     int boundsH = h;
                     if(scale == 10000 && (type == 13 || type == 2)) {
                        boundsW = w + 1;
                        boundsH = h + 1;
                     }

                     // Without dirty rectangles the same test uses the Graphics clip, and the
                     // result is the only clip the item is drawn with.
                     this.scratchRect.x = clip.x >= x?clip.x:x;
                     this.scratchRect.y = clip.y >= y?clip.y:y;
                     this.scratchRect.width = (clipRight <= x + boundsW?clipRight:x + boundsW) - this.scratchRect.x;
                     this.scratchRect.height = (clipBottom <= y + boundsH?clipBottom:y + boundsH) - this.scratchRect.y;
                     if(this.scratchRect.width <= 0 || this.scratchRect.height <= 0) {
                        continue;
                     }

                     clipped = true;
                  }
               }

               // Color records hold red, green and blue at bytes 2, 3 and 4 as signed bytes,
               // masked to 0..255 when set.
               if(colorIndex != -1) {
                  red = this.table.data[this.itemOffsets[colorIndex] + 2];
                  green = this.table.data[this.itemOffsets[colorIndex] + 3];
                  blue = this.table.data[this.itemOffsets[colorIndex] + 4];
                  colorIndex = -1;
               }

               byte value;
               // Style 0 gives 0, 1 gives 1, 2 gives 2 and 3 gives 3 at full scale; scaled, the 2
               // bit is dropped, so 2 gives 0 and 3 gives 1. Other values keep the previous style.
               if(styleIndex != -1) {
                  if((value = this.table.data[this.itemOffsets[styleIndex] + 1]) == 0) {
                     fontStyle = 0;
                  } else if(value == 1) {
                     fontStyle = 1;
                  } else if(value == 2) {
                     if(scale != 10000) {
                        fontStyle = 0;
                     } else {
                        fontStyle = 2;
                     }
                  } else if(value == 3) {
                     int scaledBit;
                     if(scale != 10000) {
                        scaledBit = 0;
                     } else {
                        scaledBit = 2;
                     }

                     fontStyle = scaledBit | 1;
                  }

                  styleIndex = -1;
               }

               // Size values 0, 1 and 2 map to 16, 10 and 20; any other value keeps the previous
               // size.
               if(sizeIndex != -1) {
                  if((value = this.table.data[this.itemOffsets[sizeIndex] + 1]) == 0) {
                     fontSize = 16;
                  } else if(value == 1) {
                     fontSize = 10;
                  } else if(value == 2) {
                     fontSize = 20;
                  }

                  sizeIndex = -1;
               }

               if(g != null) {
                  g.setColor(red & 255, green & 255, blue & 255);
               }

               // with dirty rectangles the item is drawn once for each rectangle it overlaps
               do {
                  // Without dirty rectangles the body runs once; with them it runs once per
                  // rectangle, clipped to its overlap with the item.
                  if(clipped) {
                     if(dirtyRects != null) {
                        int boundsW = w;
                        int boundsH = h;
                        if(scale == 10000 && (type == 13 || type == 2)) {
                           boundsW = w + 1;
                           boundsH = h + 1;
                        }

                        // clip now refers to the current dirty rectangle, so later clip restores
                        // inside this pass return to it; a rectangle missing the item advances
                        // rectIndex, and continue jumps to the loop test.
                        clip = (Rect)dirtyRects.elementAt(rectIndex);
                        this.scratchRect.x = clip.x >= x?clip.x:x;
                        this.scratchRect.y = clip.y >= y?clip.y:y;
                        this.scratchRect.width = (clip.x + clip.width <= x + boundsW?clip.x + clip.width:x + boundsW) - this.scratchRect.x;
                        this.scratchRect.height = (clip.y + clip.height <= y + boundsH?clip.y + clip.height:y + boundsH) - this.scratchRect.y;
                        if(this.scratchRect.width <= 0 || this.scratchRect.height <= 0) {
                           ++rectIndex;
                           continue;
                        }

                        g.setClip(this.scratchRect.x, this.scratchRect.y, this.scratchRect.width, this.scratchRect.height);
                     } else {
                        g.setClip(this.scratchRect.x, this.scratchRect.y, this.scratchRect.width, this.scratchRect.height);
                     }
                  }

                  if(type == 13) {
                     // Text records hold a character count at byte 9 and encoded text from byte
                     // 11.
                     short textLength = this.table.peekShort(this.itemOffsets[index] + 9);
                     if(textBuffer == null) {
                        textBuffer = new char[256];
                     }

                     int charCount;
                     // A result that fills the buffer is treated as possibly cut short: the buffer
                     // doubles and decoding repeats, so 300 chars go 256 then 512.
                     while((charCount = this.table.decodeChars(this.itemOffsets[index] + 11, textLength, textBuffer)) >= textBuffer.length) {
                        textBuffer = new char[textBuffer.length * 2];
                     }

                     this.drawText(g, scale, index, textBuffer, charCount, x, y, w, h, fontSize, fontStyle, false);
                  } else if(type == 1) {
                     // Filled rectangles paint only their visible part.
                     g.fillRect(this.scratchRect.x, this.scratchRect.y, this.scratchRect.width, this.scratchRect.height);
                  } else if(type == 2) {
                     g.drawRect(x, y, w, h);
                  } else if(type == 3) {
                     // For lines the last two values are the end point, not a size.
                     g.drawLine(x, y, w, h);
                  } else if(type == 14) {
                     // A control record holds its id at byte 9, and the control's type chooses how
                     // it is drawn.
                     short controlId = this.table.peekShort(this.itemOffsets[index] + 9);
                     int controlType = controls.getType(controlId);
                     int lineHeight = 10;
                     if(controlType == 153) {
                        if(g != null) {
                           g.setColor(0);
                        }

                        Vector lines;
                        if(controls.isVisible(controlId)) {
                           lines = controls.getLines(controlId);
                           if(!controls.hasStyle(controlId)) {
                              controls.putStyle(controlId, DeviceInfo.getDefaultFontBySize(fontSize, fontStyle));
                           }

                           DeviceInfo style;
                           if((style = controls.getStyle(controlId)) != null) {
                              lineHeight = style.getHeight();
                           }
                        } else {
                           lines = new Vector(1);
                           lines.addElement(controls.getText(controlId).toCharArray());
                        }

                        int lineCount;
                        if(lines != null && (lineCount = lines.size()) > 0) {
                           int textX = x;
                           int textY = y;
                           // Without dirty rectangles the clip is set here and put back to the
                           // Graphics clip after the lines.
                           if(dirtyRects == null) {
                              g.setClip(this.scratchRect.x, this.scratchRect.y, this.scratchRect.width, this.scratchRect.height);
                           }

                           for(int line = 0; line < lineCount; ++line) {
                              if(line > 0) {
                                 textY += lineHeight;
                              }

                              String text = new String((char[])lines.elementAt(line));
                              // the text is replaced by '*' when flag byte 10 of the control is 1
                              if(controls.readByte(controlId, 10) == 1) {
                                 int textLength = text.length();
                                 StringBuffer masked = new StringBuffer();

                                 for(int k = 0; k < textLength; ++k) {
                                    masked.append('*');
                                 }

                                 text = masked.toString();
                              }

                              int inset = 3;
                              if(scale != 10000) {
                                 // The 3-pixel text inset is scaled with the same rounding, so
                                 // scale 5000 gives 40000 / 20000 = 2.
                                 inset = ((3 * scale << 1) + 10000) / 20000;
                              }

                              // Once a line starts below the visible part, the rest are not drawn.
                              if(textY + inset > this.scratchRect.y + this.scratchRect.height) {
                                 break;
                              }

                              // A selected control draws its text right-aligned inside the box.
                              boolean alignRight = controls.isSelected(controlId);
                              this.drawText(g, scale, index, text.toCharArray(), text.length(), textX + inset, textY + inset, w - inset, h - inset, fontSize, fontStyle, alignRight);
                           }

                           if(dirtyRects == null) {
                              g.setClip(clip.x, clip.y, clip.width, clip.height);
                           }
                        }
                     } else if(controlType == 154) {
                        // On the zoomed page the radio is drawn with arcs at its scaled size;
                        // otherwise one of four images is chosen from the locked and linked flags.
                        // Anchor 20 is TOP | LEFT.
                        if(((DocumentView)this.host).scroller.zoomEnabled) {
                           if(!controls.isLocked(controlId)) {
                              g.setColor(0);
                           } else {
                              g.setColor(6710886);
                           }

                           g.drawArc(x, y, w, w, 0, 360);
                           if(controls.isLinked(controlId)) {
                              g.fillArc(x + 1, y + 1, w - 2, w - 2, 0, 360);
                           } else {
                              g.drawArc(x, y, w - 1, w - 1, 0, 360);
                           }
                        } else if(!controls.isLocked(controlId)) {
                           if(controls.isLinked(controlId)) {
                              g.drawImage(radioCheckedImage, x, y, 20);
                           } else {
                              g.drawImage(radioImage, x, y, 20);
                           }
                        } else if(controls.isLinked(controlId)) {
                           g.drawImage(radioDisabledCheckedImage, x, y, 20);
                        } else {
                           g.drawImage(radioDisabledImage, x, y, 20);
                        }
                     } else if(controlType == 155) {
                        // Zoomed, the checkbox is a square of side w: a light fill, a border drawn darker
                        // unless locked, and an inner square inset by 3 that is black when linked
                        // and white otherwise.
                        if(((DocumentView)this.host).scroller.zoomEnabled) {
                           g.setColor(15263976);
                           g.fillRect(x + 1, y + 1, w - 2, w - 2);
                           if(!controls.isLocked(controlId)) {
                              g.setColor(8158332);
                           }

                           g.drawLine(x, y, x + w - 1, y);
                           g.drawLine(x, y, x, y + w - 1);
                           g.drawLine(x + w - 1, y, x + w - 1, y + w - 1);
                           g.drawLine(x, y + w - 1, x + w - 1, y + w - 1);
                           if(controls.isLinked(controlId)) {
                              g.setColor(0);
                           } else {
                              g.setColor(16777215);
                           }

                           g.fillRect(x + 3, y + 3, w - 6, w - 6);
                        } else if(!controls.isLocked(controlId)) {
                           if(controls.isLinked(controlId)) {
                              g.drawImage(checkboxCheckedImage, x, y, 20);
                           } else {
                              g.drawImage(checkboxImage, x, y, 20);
                           }
                        } else if(controls.isLinked(controlId)) {
                           g.drawImage(checkboxDisabledCheckedImage, x, y, 20);
                        } else {
                           g.drawImage(checkboxDisabledImage, x, y, 20);
                        }
                     } else if(controlType == 157 && (activeMode != 2 || showNames)) {
                        String name;
                        if((name = controls.getName(controlId)) != null) {
                           name = name.trim();
                        }

                        if(name != null && name.length() > 0) {
                           x += 3;
                           g.setColor(0);
                           if(DeviceInfo.smallFontSet.stringWidth(name) >= w) {
                              name = StringUtil.truncate(w, name, DeviceInfo.smallFontSet);
                           }

                           if(controls.isSelected(controlId)) {
                              x += w - 6 - DeviceInfo.smallFontSet.charsWidth(name.toCharArray(), 0, name.length());
                           }

                           DeviceInfo.smallFontSet.drawString2(g, name, x, y + 3, 20);
                        }
                     }
                  } else if(type == 16) {
                     // Types 16 and 17 outline and fill the ellipse bounded by the item.
                     g.drawArc(x, y, w, h, 0, 360);
                  } else if(type == 17) {
                     g.fillArc(x, y, w, h, 0, 360);
                  } else if(type == 10) {
                     x = this.table.data[this.itemOffsets[index] + 1];
                  } else if(type == 9) {
                     if((x = this.table.data[this.itemOffsets[index] + 1]) == 0) {
                        g.setStrokeStyle(0);
                     } else {
                        g.setStrokeStyle(1);
                     }
                  } else if(type == 6 || type == 7 || type == 8 || type == 18 || type == 19) {
                     // The image id is at byte 10 for type 7, byte 14 for type 8 and byte 9
                     // otherwise; for types 18 and 19 that short is the name length.
                     short imageId;
                     if(type == 7) {
                        imageId = this.table.peekShort(this.itemOffsets[index] + 10);
                     } else if(type == 8) {
                        imageId = this.table.peekShort(this.itemOffsets[index] + 14);
                     } else {
                        imageId = this.table.peekShort(this.itemOffsets[index] + 9);
                     }

                     // While focus tracking is on, every image item's rect is recorded in the page
                     // state if it has a slot above -1.
                     if(trackFocus) {
                        if(pageState == null) {
                           pageState = this.host.getPageState();
                        }

                        if(pageState != null && pageState.slot > -1) {
                           pageState.recordRect(x, y, w, h);
                        }
                     }

                     // fillColor stays -1 unless types 6 to 8 get no images, in which case the
                     // renderer's value is used and the visible part is filled with it.
                     int fillColor = -1;
                     Image[] images;
                     if(type != 18 && type != 19) {
                        if(scale != 10000) {
                           images = renderer.getRawFrames(imageId, scale);
                        } else {
                           images = renderer.getImages(imageId);
                        }

                        if(images == null) {
                           if(scale != 10000) {
                              fillColor = renderer.getRawWidth(imageId);
                           } else {
                              fillColor = renderer.getImageWidth(imageId);
                           }
                        }
                     } else {
                        String imageName = this.table.readString(this.itemOffsets[index] + 11, imageId);
                        if(scale != 10000) {
                           images = renderer.getImagesByKey(imageName, scale);
                        } else {
                           images = renderer.loadImages(imageName);
                        }
                     }

                     // With nothing to draw, break leaves the per-rectangle loop, so the item is
                     // skipped for the remaining dirty rectangles.
                     if((images == null || images.length == 0) && fillColor == -1) {
                        break;
                     }

                     // Tiling mode defaults to 3, which types 19 use; type 7 reads it at byte 9,
                     // type 8 at byte 13 after shifting its origin by the shorts at bytes 9 and
                     // 11.
                     byte tileMode = 3;
                     if(fillColor > -1) {
                        g.setColor(fillColor);
                        g.fillRect(this.scratchRect.x, this.scratchRect.y, this.scratchRect.width, this.scratchRect.height);
                     } else if(type == 7 || type == 8 || type == 19) {
                        if(type == 8) {
                           x += this.table.peekShort(this.itemOffsets[index] + 9);
                           y += this.table.peekShort(this.itemOffsets[index] + 11);
                        }

                        if(type == 7) {
                           tileMode = this.table.data[this.itemOffsets[index] + 9];
                        } else if(type == 8) {
                           tileMode = this.table.data[this.itemOffsets[index] + 13];
                        }

                        ImageUtil.tileImages(g, this.scratchRect, images, x, y, w, h, tileMode);
                        // Tiling may change the clip, so it is reset to the current rectangle
                        // before the next draw.
                        g.setClip(clip.x, clip.y, clip.width, clip.height);
                     } else {
                        // Types 6 and 18 stack their frames downward from the top-left, skipping
                        // null frames.
                        int frameCount = images.length;
                        int frameY = y;

                        for(int frame = 0; frame < frameCount; ++frame) {
                           if(images[frame] != null) {
                              g.drawImage(images[frame], x, frameY, 20);
                              frameY += images[frame].getHeight();
                           }
                        }
                     }
                  }

                  // Advancing rectIndex moves the next pass to the next dirty rectangle.
                  if(clipped) {
                     ++rectIndex;
                  }
               } while(clipped && dirtyRects != null && rectIndex < rectCount);

               // Both are reset so the next item again starts from the first dirty rectangle.
               if(dirtyRects != null && clipped) {
                  rectIndex = 0;
                  clipped = false;
               }
            }
         }
      } catch (Exception e) {
         // Errors reach the caller, but the finally block still restores color and stroke.
         throw e;
      } finally {
         if(g != null) {
            g.setColor(savedColor);
            g.setStrokeStyle(savedStroke);
         }
      }
   }

   /**
    * Scaled text uses rainbowFont clipped to the text box, with the previous clip put back even if
    * drawing throws; full-scale text uses the default font for the size and style with no extra
    * clip. Right alignment moves x so the text ends at x + width. Both paths return false.
    */
   public final boolean drawText(Graphics g, int scale, int itemIndex, char[] chars, int length, int x, int y, int width, int height, int fontSize, int fontStyle, boolean alignRight) {
      if(scale != 10000) {
         int clipX = g.getClipX();
         int clipY = g.getClipY();
         int clipWidth = g.getClipWidth();
         int clipHeight = g.getClipHeight();

         try {
            Rect.clipGraphics(x, y, width, height, g);
            if(alignRight) {
               x += width - DeviceInfo.rainbowFont.charsWidth(chars, 0, length);
            }

            DeviceInfo.rainbowFont.drawCharsAtBaseline(g, chars, 0, length, x, y);
         } finally {
            g.setClip(clipX, clipY, clipWidth, clipHeight);
         }

         return false;
      }

      DeviceInfo font = DeviceInfo.getDefaultFontBySize(fontSize, fontStyle);
      if(alignRight) {
         x += width - font.charsWidth(chars, 0, length);
      }

      font.drawCharsAtBaseline(g, chars, 0, length, x, y);
      return false;
   }

   /**
    * Returns the bounds of the first text or image record, in insertion order, that contains the
    * point; other drawable types match the bounds test but are passed over. Null comes back when
    * nothing matches or a read throws.
    */
   public final Rect findItemAt(int px, int py) {
      Rect found = null;
      // The canvas width limits which images can be hit, so an image of type 6 or 7 wider than the
      // screen is passed over.
      int maxWidth = ((Displayable)BrowserCanvas.getInstance()).getWidth();

      try {
         for(int index = 0; index < this.itemCount; ++index) {
            short x = this.table.peekShort(this.itemOffsets[index] + 1);
            short y = this.table.peekShort(this.itemOffsets[index] + 3);
            short w = this.table.peekShort(this.itemOffsets[index] + 5);
            short h = this.table.peekShort(this.itemOffsets[index] + 7);
            byte type = this.table.readByte(this.itemOffsets[index]);
            if((type == 1 || type == 2 || type == 3 || type == 6 || type == 7 || type == 8 || type == 13 || type == 14 || type == 16 || type == 17 || type == 18 || type == 19) && Rect.intersects(px, py, x, y, w, h)) {
               type = this.table.peekByte(this.itemOffsets[index]);
               if(type == 13 || type == 6 || type == 7) {
                  // images wider than the maximum width are skipped
                  if(type == 7 || type == 6) {
                     if(w > maxWidth) {
                        continue;
                     }
                  }

                  return new Rect(x, y, w, h);
               }
            }
         }
      } catch (Exception e) {
      }

      return found;
   }
}
