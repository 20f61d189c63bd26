/*
 * Lays out and paints inline content: a text item is cut into line items that are added as
 * children, and any other item flows its children one after another inside the parent's line
 * layout. layout picks layoutText or layoutBlock, and both read the parent flow position (the
 * Bounds x and y) and write back where the next sibling continues. Along the way the widget
 * records where its first line starts, how tall that line is and where its last line ends.
 * paintBackground shapes its highlight from these values, and addLeft and addRight shift them
 * through the first and last children. wrapText can also run without a parent flow, collecting
 * copies of the lines into a Vector instead of adding children. Hit testing and bounds queries go
 * to the children that layout builds.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Acts either as a text node, whose wrapped lines become plain FormItem children, or as an inline
 * container whose children are other items; isText decides which at layout time.
 */
public final class TextBlock extends FormItem
{
    /**
     * The x at which the first line starts, taken from the parent flow's x; paintBackground starts
     * the first-line highlight here, and addLeft shifts it.
     */
    private short iWidthMin;
    /**
     * Height of the first line; getHeight reports this rather than the full height, and
     * layoutBlock uses it to find the tallest item on its top row.
     */
    private short iFirstLineHeight;
    /**
     * The x at which the last line ends, set from wrapText's rightWidth or from the block's flow
     * x; layout hands it to the parent flow as the next x, and a single-line highlight ends here.
     */
    private short iLongestLine;

    public TextBlock(ConnectionNode protonode)
    {
        super(protonode);
    }

    public TextBlock()
    {

    }

    // Resets the bounds of this widget before it is laid out
    public final void resetBounds()
    {
        super.resetBounds();
        // Cleared so that a relayout does not start from, or paint with, the edges of the previous
        // pass.
        iFirstLineHeight = (short)0;
        iWidthMin = (short)0;
        iLongestLine = (short)0;
    }

    public final short getHeight()
    {
        return iFirstLineHeight;
    }

    // Returns the vertical position of the last line
    public final int getLeadingHeight()
    {
        // Adds up posY down the chain of last children, so the result is the top of the final line
        // relative to this block. For example, a last child TextBlock at posY 20 whose own last
        // line sits at posY 14 gives 34. With no children the result is 0.
        if (tail != null)
        {
            FormItem last_child = (FormItem)tail;
            if (last_child instanceof TextBlock)
            {
                TextBlock block = (TextBlock)last_child;
                return last_child.posY + block.getLeadingHeight();
            }
            else
            {
                return last_child.posY;
            }
        }
        else
        {
            return 0;
        }
    }

    // Returns the right edge of the last line
    public final int getTrailingHeight()
    {
        // Adds up posX down the chain of last children and ends with the last line's width. For
        // example, a last child TextBlock at posX 5 whose last line is at posX 10 with width 40
        // gives 55. With no children the result is 0.
        if (tail != null)
        {
            FormItem last_child = (FormItem)tail;
            if (last_child instanceof TextBlock)
            {
                TextBlock block = (TextBlock)last_child;
                return last_child.posX + block.getTrailingHeight();
            }
            else
            {
                return last_child.posX + last_child.width;
            }
        }
        else
        {
            return 0;
        }
    }

    // Adjusts the left edge of the highlight background edged around this widget
    public final void addLeft(int horz)
    {
        // Only a first child passes the shift up, because its first line is also its parent's
        // first line.
        iWidthMin = (short)(iWidthMin + horz);
        FormItem pFormItem = (FormItem)parent;
        if (pFormItem != null && pFormItem instanceof TextBlock && pFormItem.head == this)
        {
            ((TextBlock)pFormItem).addLeft(horz);
        }
    }

    // Adjusts the right edge of the highlight background edged around this widget
    public final void addRight(int horz)
    {
        // Only a last child (next is null) passes the shift up, because its last line also ends
        // its parent's last line.
        iLongestLine = (short)(iLongestLine + horz);
        FormItem pFormItem = (FormItem)parent;
        if (pFormItem != null && pFormItem instanceof TextBlock)
        {
            TextBlock block = (TextBlock)pFormItem;
            if (next == null)
            {
                block.addRight(horz);
            }
        }
    }

    // Returns whether this widget can contain children widgets. Callers test instanceof TextBlock,
    // since FormItem.isBlock() is the display:block test.
    public final boolean isTextBlock()
    {
        return true;
    }

    // Returns the bounds of the first child that has any
    public final Rect getBounds()
    {
        // Returns null when there are no children or when none of them reports bounds.
        FormItem pFormItem = (FormItem)head;
        Rect pBounds = null;
        while (pFormItem != null && pBounds == null)
        {
            pBounds = pFormItem.getBounds();
            pFormItem = (FormItem)pFormItem.next;
        }
        return pBounds;
    }

    // Returns the first result other than -1 from the children
    public final int distanceSquared(int horz, int vert)
    {
        // -1 means no distance; the scan stops at the first child that gives any other value, so
        // later children are not asked.
        FormItem pFormItem = (FormItem)head;
        int lrv = -1;
        while (pFormItem != null && lrv == -1)
        {
            lrv = pFormItem.distanceSquared(horz, vert);
            pFormItem = (FormItem)pFormItem.next;
        }
        return lrv;
    }

    // Returns whether any child is hit at the x,y coordinate
    public final boolean containsPoint(int horz, int vert)
    {
        // Stops at the first hit, and gives false when there are no children.
        FormItem pFormItem = (FormItem)head;
        boolean lrv = false;
        while (pFormItem != null && !lrv)
        {
            lrv = pFormItem.containsPoint(horz, vert);
            pFormItem = (FormItem)pFormItem.next;
        }
        return lrv;
    }

    // Forwards to every child
    public final void collectRegions(CandidateSelector pView, int horz, int vert)
    {
        FormItem pFormItem = (FormItem)head;
        while (pFormItem != null)
        {
            pFormItem.collectRegions(pView, horz, vert);
            pFormItem = (FormItem)pFormItem.next;
        }
    }

    // Paints the highlighted background
    public final void paintBackground(Graphics iDeviceContext)
    {
        // Nothing is painted for an item without an element.
        if (element != null)
        {
            // -2 is the default returned when no colour is found, and in that case nothing is
            // painted.
            int bg_color = element.lookupInt(16868, -2, true);
            if (bg_color != -2)
            {
                iDeviceContext.setColor(bg_color);

                // Shift applied to a leading space, measured with the Graphics object's current
                // font.
                int xAdj = iDeviceContext.getFont().charWidth(' ');
                boolean startsNow = false;

                char[] pChars = null;
                Node pChild = (ConnectionNode)element.head;
                // Only a first child node whose value is 3 is read as a Container for its
                // characters; otherwise pChars stays null and no shift applies.
                if (pChild != null && pChild.value == 3)
                {
                    Container text = (Container)pChild;
                    pChars = text.getChars();
                }
                // An empty text has no leading space; a leading space shifts the first row
                // right by one space width so the highlight starts after it.
                if (pChars != null && pChars.length > 0 && pChars[0] == ' ')
                {
                    startsNow = true;
                }

                // A height greater than the first line means the text spans several lines. These
                // are painted as up to three rectangles: the first line from iWidthMin to the
                // right edge, a full-width band for the middle lines, and the last line from 0 to
                // its right end. For example, width 100, iWidthMin 30, a first line of 12, height
                // 36 and a last line at y 24 ending at x 40 give (30,0,70,12), (0,12,100,12) and
                // (0,24,40,12).
                int iHeight = height;
                if (iHeight > iFirstLineHeight)
                {
                    if (width > iWidthMin && iFirstLineHeight > 0)
                    {
                        if (startsNow)
                        {
                            iDeviceContext.fillRect((iWidthMin + xAdj), 0, (width - iWidthMin - xAdj), iFirstLineHeight);
                        }
                        else
                        {
                            iDeviceContext.fillRect(iWidthMin, 0, (width - iWidthMin), iFirstLineHeight);
                        }
                    }
                    int lineHeight = getLeadingHeight();
                    // There is no middle band when the last line directly follows the first.
                    if (width > 0 && lineHeight > iFirstLineHeight)
                    {
                        iDeviceContext.fillRect(0, iFirstLineHeight,
                                width, lineHeight - iFirstLineHeight);
                    }
                    int col2Width = getTrailingHeight();
                    // The last line's band runs from its top down to the bottom of this widget.
                    int col2Height = (iHeight - lineHeight);
                    if (col2Width > 0 && col2Height > 0)
                    {
                        iDeviceContext.fillRect(0, lineHeight, col2Width, col2Height);
                    }
                }
                else
                {
                    // On a single line, only the span between the line's start and its end is
                    // filled.
                    if (iLongestLine > iWidthMin && iFirstLineHeight > 0)
                    {
                        if (startsNow)
                        {
                            iDeviceContext.fillRect((iWidthMin + xAdj), 0, (iLongestLine - iWidthMin - xAdj), iFirstLineHeight);
                        }
                        else
                        {
                            iDeviceContext.fillRect(iWidthMin, 0, (iLongestLine - iWidthMin), iFirstLineHeight);
                        }
                    }
                }
            }
        }
    }


    // Performs layout for this widget, as text or as a block of children
    public final void layout(boolean fForce, boolean fScroll, boolean dontSetDim)
    {
        // A deferred element is not laid out now, nor a hidden one (display none, which takes no
        // room in the line, as FormItem.layout does for its boxes); clearing flag 1 still marks
        // the layout as done.
        if (element != null && (element.isPending() || element.isHidden()))
        {
            setLayoutFlag(1, false);
            return;
        }

        // Flag bit 1 requests a fresh layout, so the recorded edges are cleared before the content
        // is flowed again.
        if ((flags & 1) != 0)
        {
            resetBounds();
        }

        // isText chooses between wrapping this item's own characters and flowing its children.
        if (isText())
        {
            layoutText(fForce, fScroll);
        }
        else
        {
            layoutBlock(fForce, fScroll);
        }

        setLayoutFlag(1, false);
    }


    //fForce - wraps the text again, otherwise only repositions the existing lines
    public final void layoutText(boolean fForce, boolean fScroll)
    {
        // Without parent flow info there is nowhere to place the lines, so nothing is done.
        Bounds pParentLayout = getParentLayoutInfo();
        if (pParentLayout == null)
        {
            return;
        }
        getLayoutInfo();
        layoutInfo.pending = pParentLayout.pending;
        resolveOwner(pParentLayout);
        Bounds pTrailingDims = getOwnerLayoutInfo();

        // Already laid out: only flush the trailing bounds once
        if (width >= 0 && !fForce)
        {
            // A non-negative width means this text was laid out before; layoutInfo.aligned keeps
            // the line break of a BREAKS_LINE element from being applied twice when layout is
            // called again without force.
            if (!layoutInfo.aligned && element.isFlagSet(ConnectionNode.BREAKS_LINE))
            {
                FormItem.newLine(pParentLayout, pTrailingDims);
                FormItem.alignLine(pTrailingDims);
                FormItem.startLine(pTrailingDims, null, 0, 0);
                layoutInfo.aligned = true;
            }
            return;
        }

        // The font and the wrap attributes come from the parent item's element, not from this text
        // node.
        ConnectionNode pWidgetAttrs = ((FormItem)parent).element;
        DeviceInfo pLayoutInfo = fontFor(pWidgetAttrs);
        int iLineHeightWithoutMargins = pLayoutInfo.getHeight();

        // The line is as tall as the larger of the current line extent and the font height, and
        // top is the extra space above the font. For example, extent 16 with a 12-high font gives
        // a line of 16 with top 4. wrapText adds top only to the first line's advance.
        int iLineHeight = pTrailingDims.extent > iLineHeightWithoutMargins ? pTrailingDims.extent : iLineHeightWithoutMargins;
        int top = iLineHeight - iLineHeightWithoutMargins;
        int yPos = 0;
        // The first line continues from the parent's current x, later lines start at iXStart
        // inside the border and padding, and no line may end past iXLim.
        iWidthMin = (short)pParentLayout.x;
        int lineX = pParentLayout.x;
        int startX = lineX;
        int iXStart = pTrailingDims.borderLeft + pTrailingDims.paddingLeft;
        int iXLim = iXStart + pParentLayout.contentWidth;

        // Find the nearest ancestor whose item is editable
        ConnectionNode ancestor = pWidgetAttrs;
        // Stops at the root when no ancestor matches, so the root's values are used in that case.
        while (ancestor.parent != null && !ancestor.layoutInfo.isInlineBlock())
        {
            ancestor = (ConnectionNode)ancestor.parent;
        }

        // Both lookups read from that ancestor. textIsPre goes to wrapText as preserveWhitespace,
        // where it selects ellipsis clipping for unwrapped text and cutting after the first split
        // for broken words.
        int iWordWrapStyle = ancestor.lookupInt(9218, 3154, false);
        boolean textIsPre = ancestor.lookupInt(11246, 2896, false) == 209 && (iWordWrapStyle == 426 || iWordWrapStyle == 2765);

        boolean bNoWrap = pWidgetAttrs.lookupInt(9762, 231, false) == 2443;

        // Start on a new line when the current one is already full
        if (lineX >= iXLim && !bNoWrap)
        {
            // yPos moves down by the current line's extent, so the text begins on the next line at
            // the content's left edge.
            startX = iXStart;
            yPos = pTrailingDims.extent;
            FormItem.startLine(pTrailingDims, null, 0, 0);
            lineX = startX;
        }

        int marginV = 0;
        int listStyle = pWidgetAttrs.lookupInt(10702, 1605, false);
        if (listStyle == 1605)
        {
            // For baseline alignment, marginV holds the font baseline and is handed to each line.
            // If alignBaseline returned 13 for a baseline of 10, the text moves down 3, the space
            // above the font shrinks by 3, and the line grows by 3 unless the line extent already
            // exceeds the font height.
            marginV = pLayoutInfo.getBaseline();

            // Offset the line for a marker poking out of the top of the text line
            int iLineHeightDelta = pTrailingDims.alignBaseline(marginV) - marginV;
            yPos += iLineHeightDelta;
            top -= iLineHeightDelta;
            if (pTrailingDims.extent <= iLineHeightWithoutMargins)
            {
                iLineHeight += iLineHeightDelta;
            }
        }
        else if (listStyle == 3477 || listStyle == 3627)
        {
            // These two values only set verticalAlign on the owner's line info.
            pTrailingDims.verticalAlign = true;
        }

        // Textarea text keeps its own position and does not move the parent flow below.
        boolean keepPosition = pWidgetAttrs.tagId == ConnectionNode.TAG_TEXTAREA;

        // Taken only when fForce is set and flag bits 1 and 2 are both clear; in that case the
        // existing line children are moved rather than rebuilt.
        if (fForce && (flags & 1) == 0 && (!fForce || (flags & 2) == 0))
        {
            // Only reposition the existing lines
            FormItem pFormItem = (FormItem)head;
            if (pFormItem != null)
            {
                // If the first line now lies left of where the flow starts, it moves to x 0, one
                // font height lower.
                if (pFormItem.posX < iWidthMin)
                {
                    startX = 0;
                    yPos += iLineHeightWithoutMargins;
                }

                // Each later line sits at x 0, one font height below the previous one, and every
                // line is also passed to the owner's line info together with marginV.
                do
                {
                    pFormItem.setPosition(startX, yPos);
                    pFormItem.placeInLine(pTrailingDims, marginV);
                    pFormItem = (FormItem)pFormItem.next;
                    startX = 0;
                    yPos += iLineHeightWithoutMargins;
                }
                while (pFormItem != null);
            }
        }
        else
        {
            // The old line children are dropped and wrapText adds new ones through addLine. The
            // content width is copied first because wrapText sizes this widget with it.
            layoutInfo.contentWidth = pParentLayout.contentWidth;
            head = null;
            tail = null;

            wrapText(bNoWrap, ((Container)element).getChars(),
                    startX, yPos, iXStart, iXLim, lineX, iLineHeightWithoutMargins, top, marginV, pLayoutInfo, pParentLayout, textIsPre, null);

            // Only a rebuild updates the first-line height; repositioning keeps the old value.
            iFirstLineHeight = (short)iLineHeight;
        }

        // Set the inline flow to the parent layout
        if (!keepPosition)
        {
            // This widget sits at x 0 on the parent's y. The parent's x continues after the last
            // line, and its y moves down by however much the text is taller than the current line;
            // for example, height 36 on an extent of 12 adds 24.
            setPosition(0, pParentLayout.y);
            pParentLayout.x = iLongestLine;
            if (height > pTrailingDims.extent)
            {
                pParentLayout.y += height - pTrailingDims.extent;
            }
        }

        // Unlike the early-return path, this line break is applied on every rebuild or reposition.
        if (element.isFlagSet(ConnectionNode.BREAKS_LINE))
        {
            FormItem.newLine(pParentLayout, pTrailingDims);

            FormItem.alignLine(pTrailingDims);

            FormItem.startLine(pTrailingDims, null, 0, 0);
        }
    }

    /**
     * Lays out an inline container: its children flow one after another within the parent's line
     * info, then this widget is sized from where the flow ended, and the parent flow continues
     * from there.
     */
    public final void layoutBlock(boolean forceSelf, boolean fScroll)
    {
        Bounds trailingDims = null;
        Bounds leadingDims = getParentLayoutInfo();
        if (leadingDims == null)
        {
            return;
        }

        // Ensure that this widget has layout.
        if (forceSelf)
        {
            this.layoutInfo = null;
        }
        getLayoutInfo();
        this.layoutInfo.pending = leadingDims.pending;

        if (width >= 0 && !forceSelf)
        {
            // Already placed and not forced: the position and flow x are kept, and only the
            // owner's line info is fetched.
            trailingDims = getOwnerLayoutInfo();
        }
        else
        {
            // On a first or forced layout, the child flow starts at the parent's x and content
            // width, and this widget sits at x 0 on the parent's current y.
            resolveOwner(leadingDims);
            trailingDims = getOwnerLayoutInfo();

            layoutInfo.contentWidth = leadingDims.contentWidth;
            layoutInfo.x = leadingDims.x;
            setPosition(0, leadingDims.y);

            iWidthMin = (short)leadingDims.x;
        }

        if (head != null)
        {
            // Continue with the last child laid out, if any
            FormItem pFormItem;
            if (layoutInfo.currentChild == null)
            {
                pFormItem = (FormItem)head;
            }
            else
            {
                pFormItem = layoutInfo.currentChild;
            }

            while (pFormItem != null)
            {
                // Children are laid out from the last child recorded in layoutInfo.currentChild, so a
                // partial layout resumes where it stopped; forceSelf clears layoutInfo first so
                // every child is redone from head.
                pFormItem.layout(forceSelf, fScroll, false);

                layoutInfo.currentChild = pFormItem;

                pFormItem = (FormItem)pFormItem.next;
            }
        }

        // Tallest first line among the children on the top row
        FormItem pFormItemTop = (FormItem)head;
        // Children at posY 0 share the first line, and the scan stops at the first child below it.
        // If none of them reports a height, the owner's line extent is used instead.
        short height2 = 0;
        while (pFormItemTop != null && pFormItemTop.posY == 0)
        {
            short partsHeight = pFormItemTop.getHeight();
            if (partsHeight > height2)
            {
                height2 = partsHeight;
            }
            pFormItemTop = (FormItem)pFormItemTop.next;
        }
        if (height2 == 0)
        {
            height2 = (short)trailingDims.extent;
        }

        iFirstLineHeight = height2;

        // layoutInfo.x is where the last child left the flow, so it marks the end of the last
        // line; the content height is the last line's y plus its extent.
        iLongestLine = (short)layoutInfo.x;
        layoutInfo.contentHeight = layoutInfo.y + trailingDims.extent;

        if (((FormItem)parent).isInlineBlock())
        {
            // Inside an inline-block parent, the width also counts the parent flow's borders and
            // padding on both sides.
            int iWidth = leadingDims.borderLeft + leadingDims.paddingLeft + layoutInfo.contentWidth + leadingDims.borderRight + leadingDims.paddingRight;
            setSize(iWidth, layoutInfo.contentHeight);
        }
        else
        {
            setSize(layoutInfo.contentWidth, layoutInfo.contentHeight);
        }

        // Set the flow of the parent layout
        leadingDims.x = iLongestLine;
        // The parent's y becomes this widget's y plus its own flow y, which is the top of the last
        // line in parent coordinates.
        leadingDims.y = posY + layoutInfo.y;

        // aligned stops a second layout pass from ending the line again.
        if (element.isFlagSet(ConnectionNode.BREAKS_LINE) && !layoutInfo.aligned)
        {
            FormItem.newLine(leadingDims, trailingDims);

            FormItem.alignLine(trailingDims);

            FormItem.startLine(trailingDims, null, 0, 0);

            layoutInfo.aligned = true;
        }
    }

    // Breaks the text into lines; adds them as children, or collects them in lines when pLeadingDims is null
    public final void wrapText(boolean bNoWrap, char[] wordArr, int left,
                               int top, int startX, int iXLim, int remainWidth,
                               int iLineHeight, int top2, int marginV, DeviceInfo pLayoutInfo, Bounds pLeadingDims,
                               boolean preserveWhitespace, Vector lines)
    {
        // right is the measured x of the text so far, rightWidth is the end of the last emitted
        // line, lineStart is the first index of the pending line, and iSplitPos is the index after
        // the last break that fitted, or -1. top2 is added only to the first line's advance and
        // then zeroed.
        int lineLeft = left;
        int right = left;
        int rightWidth = left;
        int lineStart = 0;
        int iSplitPos = -1;
        int lineCount = 0;
        boolean fForceBreak = false;
        // With styleBits 2, every width is measured again from lineStart instead of adding one
        // word at a time.
        boolean fWrapAnywhere = pLayoutInfo.styleBits == 2;
        int length = wordArr.length;

        if (bNoWrap)
        {
            // A single line, optionally cut off with an ellipsis
            boolean lastLine = false;
            // Without clipping, the line holds every character.
            int lineEnd = length - 1;
            if (preserveWhitespace)
            {
                int cdots = pLayoutInfo.charWidth('\u2026');
                // The ellipsis needs room before iXLim. The first character whose end passes clip
                // ends the visible text at the character before it, and wrapPos is where the
                // ellipsis would end. For example, with iXLim 100, an ellipsis of 6 and ten-wide
                // characters from 0, the tenth reaches 100, past 94, so lineEnd is 8 and wrapPos
                // 96; the eleventh passes 100, so the line is cut and right becomes 96.
                int clip = iXLim - cdots;
                boolean clipped = false;
                int wrapPos = 0;
                for (int i = 0; i < length; i++)
                {
                    right = lineLeft + measure(pLayoutInfo, wordArr, 0, i + 1);
                    if (!clipped && right > clip)
                    {
                        lineEnd = i > 0 ? i - 1 : 0;
                        wrapPos = right - pLayoutInfo.charWidth(wordArr[i]) + cdots;
                        clipped = true;
                    }
                    if (clipped && right > iXLim)
                    {
                        lastLine = true;
                        right = wrapPos;
                        break;
                    }
                }

                if (clipped && !lastLine)
                {
                    // Keep the ellipsis when another text block follows
                    Node pNextNode = nextNode(this);
                    if (pNextNode instanceof TextBlock)
                    {
                        lastLine = true;
                        right = wrapPos;
                    }
                    else
                    {
                        // The text passed clip but still fits within iXLim, so every character is
                        // shown.
                        lineEnd = length - 1;
                    }
                }
            }
            else
            {
                right = lineLeft + measure(pLayoutInfo, wordArr, 0, length);
            }
            // lastLine reaches the line item as its lastLineOfParagraph flag.
            addLine(pLeadingDims, null, null, 0, lineEnd, lineLeft,
                    top, right - lineLeft, iLineHeight, marginV, lastLine);
            rightWidth = right;
            top += iLineHeight + top2;
        }
        else
        {
            // Used to remove a trailing break character's width when checking whether a line fits.
            int spaceWidth = pLayoutInfo.charWidth(' ');
            for (int i = 0; i < length; i++)
            {
                // Wrap whenever a whitespace, linebreak, soft hyphen or end of text is found
                char curChar = wordArr[i];
                int iAccumWidthOld = right;
                if (curChar == ' ' || curChar == '\n' || i == length - 1 || curChar == '\u00ad')
                {
                    // pos is where measuring starts: from the line start when wrapping anywhere
                    // (with right reset to lineLeft) or when no break has fitted yet, and
                    // otherwise from the last break. The break character itself is counted. For
                    // example, "ab cd" at ten per character from 0 gives right 30 and iSplitPos 3
                    // at the space; at the last character two more are measured, reaching 50, and
                    // indices 0 to 4 are emitted.
                    int pos;
                    if (fWrapAnywhere)
                    {
                        pos = lineStart;
                        right = lineLeft;
                    }
                    else if (iSplitPos == -1)
                    {
                        pos = lineStart;
                    }
                    else
                    {
                        pos = iSplitPos;
                    }

                    int numChars = i - pos + 1;

                    right += measure(pLayoutInfo, wordArr, pos, numChars);

                    if (right <= iXLim)
                    {
                        if (curChar == '\n')
                        {
                            // A newline that is the only character left produces no segment; only
                            // top advances.
                            if (i == length - 1 && i - lineStart <= 0)
                            {
                                top += iLineHeight + top2;
                                top2 = 0;
                            }
                            else
                            {
                                addLine(pLeadingDims, lines, wordArr, lineStart, i, lineLeft, top,
                                        right - lineLeft, iLineHeight, marginV, false);
                                top += iLineHeight + top2;
                                top2 = 0;
                                lineCount++;
                                rightWidth = right;
                                lineLeft = startX;
                                right = startX;
                                iSplitPos = -1;
                                lineStart = i + 1;
                            }
                        }
                        else if (lineCount > 0 && (curChar == ' ' || curChar == '\u00ad') && lineStart == i)
                        {
                            // Skip a break character at the start of a wrapped line
                            if (i != length - 1)
                            {
                                lineLeft = startX;
                                right = startX;
                                iSplitPos = -1;
                                lineStart = i + 1;
                            }
                        }
                        else
                        {
                            // Keep track of the most recent break position
                            iSplitPos = i + 1;
                            // The final character ends the text, so the pending line is emitted.
                            if (i == length - 1)
                            {
                                addLine(pLeadingDims, lines, wordArr, lineStart, i, lineLeft, top,
                                        right - lineLeft, iLineHeight, marginV, false);
                                lineCount++;
                                rightWidth = right;
                                top += iLineHeight + top2;
                                top2 = 0;
                            }
                        }
                    }
                    else
                    {
                        boolean broken = false;
                        if (curChar == ' ' || curChar == '\u00ad')
                        {
                            // The line may still fit without its trailing break character
                            int trimmedRight;
                            // trimmedRight is the line's width without its break character; if
                            // that fits, the line is emitted up to the character before the break.
                            if (!fWrapAnywhere)
                            {
                                trimmedRight = right - spaceWidth;
                            }
                            else
                            {
                                trimmedRight = lineLeft + measure(pLayoutInfo, wordArr, lineStart, i - lineStart);
                            }
                            if (trimmedRight <= iXLim && i - 1 >= lineStart)
                            {
                                rightWidth = trimmedRight;
                                addLine(pLeadingDims, lines, wordArr, lineStart, i - 1, lineLeft, top,
                                        right - lineLeft, iLineHeight, marginV, false);
                                top += iLineHeight + top2;
                                top2 = 0;
                                lineCount++;
                                lineLeft = startX;
                                right = startX;
                                iSplitPos = -1;
                                int nextPos = i + 1;
                                char nextChar;
                                // Break characters after the cut are skipped so that the next line
                                // does not start with them.
                                while (nextPos < length && ((nextChar = wordArr[nextPos]) == ' ' || nextChar == '\u00ad'))
                                {
                                    i = nextPos++;
                                }
                                lineStart = i + 1;
                                broken = true;
                            }
                        }
                        if (!broken)
                        {
                            if (iSplitPos != -1)
                            {
                                // Break at the last break position
                                addLine(pLeadingDims, lines, wordArr, lineStart, iSplitPos - 1, lineLeft, top,
                                        iAccumWidthOld - lineLeft, iLineHeight, marginV, false);
                                top += iLineHeight + top2;
                                top2 = 0;
                                lineCount++;
                                // The line ends before the word that overflowed, and its width is
                                // iAccumWidthOld, the x reached before that word was measured.
                                rightWidth = iAccumWidthOld;
                                lineLeft = startX;
                                lineStart = iSplitPos;
                                iSplitPos = -1;
                                if (!fWrapAnywhere)
                                {
                                    // The overflowing word moves to the new line and keeps its
                                    // measured width; for example, iAccumWidthOld 90 and right 110
                                    // leave right at startX + 20.
                                    right = startX + right - iAccumWidthOld;
                                }
                                else
                                {
                                    right = lineLeft + measure(pLayoutInfo, wordArr, lineStart, i - lineStart + 1);
                                }
                                // If the moved word fits, it stays pending, or it is emitted at
                                // once when it ends in a newline or ends the text; otherwise it is
                                // broken between characters.
                                if (right <= iXLim)
                                {
                                    if (curChar != '\n' && i != length - 1)
                                    {
                                        iSplitPos = i + 1;
                                    }
                                    else
                                    {
                                        addLine(pLeadingDims, lines, wordArr, lineStart, i, lineLeft, top,
                                                right - lineLeft, iLineHeight, marginV, false);
                                        top += iLineHeight;
                                        top2 = 0;
                                        lineCount++;
                                        rightWidth = right;
                                        if (i != length - 1)
                                        {
                                            right = startX;
                                            lineStart = i + 1;
                                        }
                                    }
                                }
                                else
                                {
                                    fForceBreak = true;
                                }
                            }
                            else
                            {
                                // The word is split unless moving it to a fresh line makes it fit.
                                fForceBreak = true;
                                // Try moving the word to the start of the next line
                                if (lineLeft != startX && (right -= lineLeft - startX) <= iXLim)
                                {
                                    // A line that began mid-flow at lineLeft is retried from
                                    // startX. For example, lineLeft 60, startX 0, right 130 and
                                    // iXLim 100 shift right to 70, which fits, so top moves down
                                    // one line.
                                    top += iLineHeight + top2;
                                    top2 = 0;
                                    lineLeft = startX;
                                    fForceBreak = false;
                                    if (curChar != '\n' && i != length - 1)
                                    {
                                        iSplitPos = i + 1;
                                    }
                                    else
                                    {
                                        addLine(pLeadingDims, lines, wordArr, lineStart, i, lineLeft, top,
                                                right - lineLeft, iLineHeight, marginV, false);
                                        top += iLineHeight;
                                        top2 = 0;
                                        lineCount++;
                                        rightWidth = right;
                                        if (i != length - 1)
                                        {
                                            right = startX;
                                            lineStart = i + 1;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                if (fForceBreak)
                {
                    // The word does not fit on a line: break it between characters
                    fForceBreak = false;
                    // Measuring restarts at lineLeft, and with preserveWhitespace the ellipsis
                    // width is reserved first.
                    right = lineLeft;
                    if (preserveWhitespace)
                    {
                        right += pLayoutInfo.charWidth('\u2026');
                    }
                    int charWidth = 0;
                    int charCount = lineStart;
                    while (true)
                    {
                        if (charCount <= i)
                        {
                            if (fWrapAnywhere)
                            {
                                right = lineLeft + measure(pLayoutInfo, wordArr, lineStart, charCount - lineStart + 1);
                            }
                            else
                            {
                                charWidth = pLayoutInfo.charWidth(wordArr[charCount]);
                                right += charWidth;
                            }
                            // Characters are added while they fit; the first one that does not fit
                            // starts the next line.
                            if (right <= iXLim)
                            {
                                charCount++;
                                continue;
                            }
                            addLine(pLeadingDims, lines, wordArr, lineStart, charCount - 1, lineLeft, top,
                                    right - lineLeft, iLineHeight, marginV, preserveWhitespace);
                            if (fWrapAnywhere)
                            {
                                rightWidth = lineLeft + measure(pLayoutInfo, wordArr, lineStart, charCount - lineStart);
                            }
                            else
                            {
                                // rightWidth is the end of the emitted part and excludes the
                                // overflowing character.
                                rightWidth = right - charWidth;
                            }
                            top += iLineHeight + top2;
                            top2 = 0;
                            lineCount++;
                            lineLeft = startX;
                            if (!fWrapAnywhere)
                            {
                                // The new line already holds the overflowing character.
                                right = startX + charWidth;
                            }
                            // Without preserveWhitespace, the rest of the word keeps being split.
                            // With it, everything up to i is dropped after the first cut, leaving
                            // the ellipsis.
                            if (!preserveWhitespace)
                            {
                                lineStart = charCount;
                                charCount++;
                                continue;
                            }
                            lineStart = i + 1;
                        }
                        // Reached once the rest fits or has been dropped: the rest stays pending
                        // unless a newline or the end of the text ends it here, and with
                        // preserveWhitespace it always stays pending.
                        if (curChar != '\n' && i != length - 1 || preserveWhitespace)
                        {
                            lineLeft = startX;
                            iSplitPos = i + 1;
                            break;
                        }
                        addLine(pLeadingDims, lines, wordArr, lineStart, i, lineLeft, top,
                                right - lineLeft, iLineHeight, marginV, false);
                        top += iLineHeight + top2;
                        top2 = 0;
                        lineCount++;
                        rightWidth = right;
                        if (i != length - 1)
                        {
                            lineLeft = startX;
                            right = startX;
                            iSplitPos = -1;
                            lineStart = i + 1;
                        }
                        break;
                    }
                }
            }
        }

        // Set the width and height of the wrapped lines
        if (pLeadingDims != null)
        {
            // Only when adding children: iLongestLine takes the end of the last line, and the
            // height is the y reached after the last line; for example, two lines of 12 from 0
            // with no extra top give 24.
            iLongestLine = (short)rightWidth;
            setSize(layoutInfo.contentWidth, top);
        }
    }

    /**
     * Returns the width of cch characters from index i in the given font.
     */
    private int measure(DeviceInfo fontInfo, char[] rg, int i, int cch)
    {
        return fontInfo.charsWidth(rg, i, cch);
    }

    /**
     * Emits one line: in layout mode as a new FormItem child placed on its text range, and
     * otherwise as a copy of its characters into lines when a vector is given.
     */
    private void addLine(Bounds pLeadingDims, Vector lines, char[] pszText, int pos, int iLineEnd, int startX, int top, int lineWidth,
                          int height, int height2, boolean lastLineOfParagraph)
    {
        if (pLeadingDims != null)
        {
            ConnectionNode pWidgetAttrs = ((FormItem)parent).element;
            // Lines below the clip height are dropped
            if (pWidgetAttrs.tagId == ConnectionNode.TAG_TEXTAREA && (top + height) > pWidgetAttrs.getHeight())
            {
                return;
            }
            FormItem pLastLine = new FormItem();
            addChild(pLastLine);
            // currentChild records the newest line child.
            layoutInfo.currentChild = pLastLine;

            pLastLine.placeTextSegment(pos, iLineEnd, startX, top, lineWidth, height, height2, lastLineOfParagraph);
            return;
        }

        if (lines != null)
        {
            // Collect a copy of the line's characters
            char[] copied = new char[iLineEnd - pos + 1];
            // pos and iLineEnd are both inclusive.
            System.arraycopy(pszText, pos, copied, 0, iLineEnd - pos + 1);
            lines.addElement(copied);
        }
    }

    // Returns the width of the widest word
    public final int getMinWidth(int iElemWidth_2)
    {
        // Containers use FormItem's rule. Text measures each run between spaces, newlines and soft
        // hyphens; for example, "ab cde" at ten per character gives 30. Text that is empty or
        // holds only break characters gives -1.
        if (!isText())
        {
            return super.getMinWidth(iElemWidth_2);
        }

        int iElemMaxWidth = -1;
        Container tn = (Container)element;
        DeviceInfo pLayoutInfo = fontFor(element);

        char[] pszText = tn.getChars();
        int iStartPos = 0;

        for (int i = 0; i < pszText.length; i++)
        {
            char charAtFinger = pszText[i];
            if (charAtFinger == ' ' || charAtFinger == '\n' || charAtFinger == '\u00ad')
            {
                if (i > iStartPos)
                {
                    int regionWidth = measure(pLayoutInfo, pszText, iStartPos, i - iStartPos);
                    iElemMaxWidth = regionWidth >= iElemMaxWidth ? regionWidth : iElemMaxWidth;
                }
                iStartPos = i + 1;
            }
        }
        // The last run has no break after it, so it is measured here.
        if (iStartPos < pszText.length)
        {
            int regionWidth = measure(pLayoutInfo, pszText, iStartPos, pszText.length - iStartPos);
            iElemMaxWidth = regionWidth >= iElemMaxWidth ? regionWidth : iElemMaxWidth;
        }

        return iElemMaxWidth;
    }

    // Returns the width of the whole text on one line
    public final int getMaxWidth(int iElemWidth_2)
    {
        if (!isText())
        {
            return super.getMaxWidth(iElemWidth_2);
        }

        // Break characters are measured along with the rest, so the result is the unwrapped width.
        Container tn = (Container)element;
        char[] pszText = tn.getChars();
        // getMaxWidth measures with getItemFont, not with fontFor as getMinWidth does.
        return measure(getItemFont(), pszText, 0, pszText.length);
    }
}
