/*
 * Holds a DocumentView and forwards component events to it: painting, width changes, layout as
 * onAttach, focus loss as onDetach and focus gain as shutdown.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class PageComponent extends Component { 
    public DocumentView page;
    
    public PageComponent(){
    }
    public PageComponent(DocumentView page) {
        this.page = page;
    }
    
    public final DocumentView getLayout() {
        return page;
    }
    public void applySize(int width, int height) {
        boolean widthChanged;
        // Only a width change reaches the page; a height-only change does not call onResize.
        if (width != this.width) widthChanged = true;
        else widthChanged = false;
        super.applySize(width, height);
        if ((widthChanged) && (page != null)) page.onResize(width, height);
    }
    public void paintContent(Graphics g) {
        if (page == null) return;
        page.paint(g);
    }
    public final void fillBounds() {
        setBounds(0, 0, offsetX, offsetY);
    }

    /**
     * Does nothing here, so fillBounds has an effect only in a subclass that overrides it.
     */
    public void setBounds(int x, int y, int width, int height) {
    }
    
    public final void onFocusGained() {
      if (page != null) page.shutdown();       
    }
    public void onLayout() {
        if (page != null) page.onAttach();
    }
    public void onFocusLost() {
        if (page != null) page.onDetach();
    }
}
