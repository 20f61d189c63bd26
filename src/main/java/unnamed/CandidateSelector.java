/*
 * Tracks one focused node, target, picked from the owner view's node tree by pointer position, and
 * forwards press and release events to it. findBest walks the tree under the owner's lock,
 * choosing the smallest unclipped element under the point or, failing that, the nearest one.
 * handleInput and onEvent then switch target: they detach the old node, attach the new one and
 * have its layout collect regions into this object. Region and flag state is cleared whenever the
 * target is dropped, reset or chosen again, and the classification checks treat a null target as
 * hidden.
 */
package unnamed;

public final class CandidateSelector extends InteractiveElement {
  
  /**
   * Hidden means no target is held; the other checks and the press handlers test this before
   * touching target.
   */
  public final boolean isHidden() {
    if (target == null) {
      return true;
    }
    return false;
  }
  
  public final boolean isEditing() {
    boolean keyDown = false;
    // For an input node the id decides; the other listed tags qualify on tag alone, whatever their
    // id.
    if (!isHidden() && target.tagId == ConnectionNode.TAG_INPUT) {
      keyDown = target.getId() == 1 || target.getId() == 2;
    }
    if (!isHidden() && (keyDown || target.tagId == ConnectionNode.TAG_TEXTAREA || target.tagId == 268435456)) {
      return true;
    }
    return false;
  }
  
  public final boolean isHovered() {
    boolean hovered = false;
    // Same pattern as isEditing: input nodes qualify by id 9 or 5, the other two tags by tag
    // alone.
    if (!isHidden() && target.tagId == ConnectionNode.TAG_INPUT) {
      hovered = target.getId() == 9 || target.getId() == 5;
    }
    if (!isHidden() && (hovered || target.tagId == ConnectionNode.TAG_LINK || target.tagId == 11163)) {
      return true;
    }
    return false;
  }
  
  /**
   * Picks the node under (x, y) and makes it the new target through onEvent only when it differs
   * from the current one and consumed is set; tag is refreshed from lookupValue on every call.
   * Returns true when the picked node already was the target, so a second call on the same node
   * returns true without reattaching it.
   */
  public final boolean handleInput(int x, int y, boolean consumed) {
    boolean base;
    synchronized (owner) {
      ConnectionNode candidate;
      if ((base = (candidate = findBest(x, y)) == target) == false && consumed) {
        onEvent(candidate, x, y);
      }
      
      tag = lookupValue(x, y);
    }
    
    if (base == true) {
      return true;
    }
    return false;
  }
  
  // prefers the smallest element containing the point, else the nearest one
  public final ConnectionNode findBest(int x, int y) {
    synchronized (owner) {
      ConnectionNode child = (ConnectionNode)((Node)owner).head;
      ConnectionNode best = null;
      Rect bestRect = null;
      int minDistance = Integer.MAX_VALUE;
      Rect candidateRect = null;
      boolean foundHit = false;
      // Each branch advances with descendFrom where the node's contents may hold the point and
      // with nextNode otherwise; the loop ends when the owner returns null.
      while (child != null) {
        int childKind = child.tagId;
        boolean restart = childKind == 13258;
        FormItem item = child.layoutInfo;
        
        if (child.isActive() && child.isLinked()) {
          candidateRect = item.getBounds();
          if (candidateRect != null && candidateRect.contains(x, y)) {
            // The first unclipped hit replaces any nearest-distance pick whatever its area; later
            // hits replace it only when isBetter finds their area no larger, so of two equal areas
            // the one visited later wins.
            if ((isBetter(candidateRect, bestRect) || !foundHit) && !conflictsWith(child, candidateRect)) {
              if (candidateRect.contains(x, y)) {
                bestRect = candidateRect;
                best = child;
              }
              foundHit = true;
            }
            
            child = (ConnectionNode)((Node)owner).descendFrom(child);
            continue;
          }
          
          // Distance is tracked only until a hit exists, and a result of -1 from distanceSquared
          // skips the node. Example: distances 40 then 25 leave the second node as best.
          if (!foundHit) {
            int distance;
            if ((distance = item.distanceSquared(x, y)) != -1 && distance < minDistance && !conflictsWith(child, candidateRect)) {
              minDistance = distance;
              best = child;
              bestRect = candidateRect;
            }
          }
          
          child = (ConnectionNode)((Node)owner).nextNode(child);
          continue;
        }
        
        // Passive nodes are never candidates; their contents are entered when layout flag 16 is
        // set, the node holds the point, its kind is 13258, or it holds the point built from
        // toAbsoluteX(width - 1) and y.
        if (child.isPassive() && child.isLinked()) {
          if (item.hasLayoutFlag(16) || item.containsPoint(x, y) || restart || item.containsPoint(item.toAbsoluteX(item.width - 1), y)) {
            child = (ConnectionNode)((Node)owner).descendFrom(child);
            continue;
          }
          child = (ConnectionNode)((Node)owner).nextNode(child);
          continue;
        }
        
        // Nodes that are not linked, or neither active nor passive, are passed over with nextNode.
        child = (ConnectionNode)((Node)owner).nextNode(child);
      }
      return best;
    }
  }
  
  // true if a clipping ancestor does not contain the element's bounds
  private boolean conflictsWith(ConnectionNode node, Rect excludeRect) {
    FormItem item = node.layoutInfo;
    Rect itemRect;
    // An element without bounds is never treated as clipped.
    if ((itemRect = item.getBounds()) == null) {
      return false;
    }
    int posX = itemRect.x;
    int posY = itemRect.y;
    int contextX = itemRect.width;
    int contextY = itemRect.height;
    ConnectionNode parent = (ConnectionNode)node.parent;
    // excludeRect is passed as the last argument of computeIntersection, so a null one is replaced
    // with a fresh Rect before the walk.
    if (excludeRect == null) {
      excludeRect = new Rect();
    }
    // Every ancestor up to the root is examined; only those whose lookupInt(9218, 3154, false)
    // yields 426 or 2765 are compared, and the first one computeIntersection reports false for
    // decides the result.
    while (parent != null) {
      int overflow = parent.lookupInt(9218, 3154, false);
      if (overflow == 426 || overflow == 2765) {
        Rect parentRect = parent.layoutInfo.getBounds();
        if (!Rect.computeIntersection(posX, posY, contextX, contextY, parentRect.x, parentRect.y, parentRect.width, parentRect.height, excludeRect)) {
          return true;
        }
      }
      parent = (ConnectionNode)parent.parent;
    }
    return false;
  }
  
  public final boolean isKeyDown(int key) {
    if (target != null) {
      return target.isKeyPressed(key);
    }
    return false;
  }
  
  public final boolean onPress(int x, int y) {
    boolean result = false;
    // super.onPress runs when a target exists or tag is set, but only a target's handlePress can
    // make the result true.
    if (!isHidden()) {
      super.onPress(x, y);
      result = target.handlePress(x, y);
    } else if (tag != null) {
      super.onPress(x, y);
    }
    return result;
  }
  
  public final boolean onReleased(int x, int y) {
    boolean result = false;
    // The long-press check and postEvent run even when no target is held.
    if (isLongPressed(x, y)) {
      postEvent(target);
    }
    if (!isHidden()) {
      // A consumed long press queues the target's key 13 string as a request on its page, together
      // with its key 18 string and 600; the result is true even when no such string is present.
      if (consumeLongPress(x, y)) {
        String href;
        if ((href = target.getString((short)13, (String)null)) != null) {
          ((HtmlPage) target.getPage()).queueRequest(href, target.getString((short)18, (String)null), 600);
        }
        result = true;
      } else if (isTrackingPress(x, y)) {
        result = target.dispatchRelease(x, y);
      }
    }
    return result;
  }
  
  public final boolean onPressed(int x, int y) {
    boolean result = false;
    if (!isHidden() && isTrackingPress(x, y)) {
      result = target.dispatchPress(x, y);
    }
    return result;
  }
  
  public final ConnectionNode getTarget() {
    return target;
  }
  
  /**
   * Clears regions and flags, then lets the target's layout rebuild them at offset 0, 0; with no
   * target the state just stays empty.
   */
  public final void reset() {
    onLayout();
    if (target != null) {
      target.layoutInfo.collectRegions(this, 0, 0);
    }
  }
  
  public final void onLayout() {
    regions.removeAllElements();
    flags = 0L;
  }
  
  /**
   * Drops the current target: clears regions and flags, nulls target before calling
   * setDetached(true) on the old node, and returns whether there was one to drop.
   */
  public final boolean isSelectable() {
    boolean result = false;
    if (target != null) {
      result = true;
      regions.removeAllElements();
      flags = 0L;
      ConnectionNode previous = target;
      target = null;
      previous.setDetached(true);
    }
    return result;
  }
  
  /**
   * Switching to a different node first drops the old one through isSelectable, which leaves
   * target null, so previous is null and onAttach always runs for the new node. Choosing the same
   * node again skips onAttach and only clears regions and flags. A null source drops the old
   * target and leaves none.
   */
  public final void onEvent(HtmlNode source, int x, int y) {
    if (target != null && target != source) {
      isSelectable();
    }
    ConnectionNode previous = target;
    target = (ConnectionNode)source;
    if (target != null) {
      if (target != previous) {
        target.onAttach();
      } else {
        regions.removeAllElements();
        flags = 0L;
      }
      target.layoutInfo.collectRegions(this, x, y);
    }
  }
  
  public final boolean isPaintable() {
    return true;
  }
  
  /**
   * Compares areas width times height: a 10 by 10 rect (100) beats a 5 by 30 best (150), and an
   * equal area also counts as better. A null best always loses to the current rect, and a null
   * current never wins.
   */
  private boolean isBetter(Rect currentRect, Rect bestRect) {
    if (bestRect == null) {
      return true;
    }
    if (currentRect == null) {
      return false;
    }
    if (currentRect.width * currentRect.height <= bestRect.width * bestRect.height) {
      return true;
    }
    return false;
  }
  
  /**
   * The focused node, or null when nothing is selected; written by onEvent and isSelectable and
   * read by every check above.
   */
  public ConnectionNode target = null;
  
  public CandidateSelector(DocumentView owner) {
    super(owner);
  }
}
