/*
 * Wraps a page's scroller component so it can be placed as an item. bind adopts the scroller and
 * gives it this wrapper's owner, size, parent link and a white background. Every later paint,
 * pointer, focus, layout and visibility call is forwarded to that scroller. Before bind, each
 * forwarded call does nothing, and the ones that return a value give false or 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemWrapper extends Component implements Theme {

   private Component delegate;


   public ItemWrapper() {
      this.backgroundColor = -2;
   }

   public final void bind(DocumentView page, boolean repaint) {
      // Calling bind again replaces the delegate with the new page's scroller.
      this.delegate = page.scroller;
      this.delegate.setOwner(this.owner);
      this.delegate.setPosition(0, 0);
      // The delegate starts at the wrapper's size, and setSize keeps the two in step afterwards.
      this.delegate.setSize(this.width, this.height);
      this.delegate.parent = this;
      this.delegate.backgroundColor = 16777215;
      if(repaint) {
         this.delegate.repaint();
      }

   }

   public final DocumentView getLayout() {
      // Returns null before bind, or when the bound scroller is not a PageComponent.
      return this.delegate != null && this.delegate instanceof PageComponent?((PageComponent)this.delegate).page:null;
   }

   public final void paintContent(Graphics graphics) {
      if(this.delegate == null) {
         return;
      }

      this.delegate.paint(graphics);
   }

   public final void setSize(int width, int height) {
      super.setSize(width, height);
      if(this.delegate != null) {
         this.delegate.setSize(width, height);
      }

   }

   public final int getContentWidth() {
      return this.delegate != null?this.delegate.getContentWidth():0;
   }

   public final boolean onPointerPressed(int x, int y) {
      // Returns false before bind, so the event is reported as unhandled.
      return this.delegate != null && this.delegate.onPointerPressed(x, y);
   }

   public final boolean onPointerDragged(int x, int y) {
      return this.delegate != null && this.delegate.onPointerDragged(x, y);
   }

   public final boolean onPointerReleased(int x, int y) {
      return this.delegate != null && this.delegate.onPointerReleased(x, y);
   }

   public final void onShow() {
      if(this.delegate != null) {
         this.delegate.onShow();
      }

   }

   public final void onHide() {
      if(this.delegate != null) {
         this.delegate.onHide();
      }

   }

   public final int getWidth() {
      // The full width is returned, with nothing subtracted.
      return this.width - 0;
   }

   public final int getViewHeight() {
      return this.height;
   }

   public final void onFocusGained() {
      if(this.delegate != null) {
         this.delegate.onFocusGained();
      }

   }

   public final void onLayout() {
      if(this.delegate != null) {
         this.delegate.onLayout();
      }

   }

   public final void onFocusLost() {
      if(this.delegate != null) {
         this.delegate.onFocusLost();
      }

   }
}
