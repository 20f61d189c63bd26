/*
 * A tree node keeps its children in a singly linked list with head and tail pointers and a parent
 * back link. It also holds an attribute record in data, read and written through AttributeBuffer
 * by short key. descendFrom and nextNode walk a tree in pre-order: first child, then next sibling,
 * then an ancestor's next sibling.
 */
package unnamed;

public class Node{
	public byte value;
	public byte[] data;
    public Node head, tail, next, parent;
    

	public Node()
	{
	}

	public Node(byte initialValue)
	{
		value = initialValue;
	}
	
	/**
	 * Appends at the tail without detaching child from an earlier parent or clearing its next
	 * link.
	 */
	public final void addChild(Node child)
	{
		if(null != child)
		{
			child.parent = this;

			if (head == null && tail == null)
			{
				tail = child;
				head = child;
			} else 
			{
				tail.next = child;
				tail = child;
			}
		}
	}
	
	/**
	 * Unlinks child if present, leaving its parent and next fields untouched.
	 */
	public final void removeChild(Node child)
	{
		Node previous = null;
		
		Node current = head;
		while (current != child && current != null)
		{
			previous = current;
			current = current.next;
		}
		
		if (current != null)
		{
			if (previous == null)
			{
				if(tail == child)
				{
					tail = null;
					head = null;
				} else 
				{
					head = head.next;
				}
			} else 
			{
				previous.next = child.next;
				if(tail == child)
				{
					tail = previous;
				}
			}
		}
	}	

	
 	public void replaceChild(Node oldChild, Node newChild)
	{
		
		// newChild leaves its old list first, so one node never sits in two lists.
		if (newChild.parent != null)
		{
			newChild.parent.removeChild(newChild);
		}
		
		Node previous = null;
		
		Node current = head;
		while(current != oldChild && current != null)
		{
			previous = current;
			current = current.next;
		}
		
		if(null == previous)
		{
			head = newChild;
		} 
		else
		{
			previous.next = newChild;
		}
		
		if (tail == oldChild)
		{
			tail = newChild;
		}
		
		// Also when oldChild is the tail, so newChild drops a next link from its old list.
		newChild.next = oldChild.next;
		
		newChild.parent = this;
    }
    
	
    public void swapChildren(Node first, Node second)
	{
		if(first == null || second == null) return;
		
		Node current = head;
		Node other = null;
		
		Node beforeFirst = null;
		Node beforeSecond = null;
		
		while (current != first && current != null)
		{
			beforeFirst = current;
			current = current.next;
		}
		
		other = head;
		while (other != second && other != null)
		{
			beforeSecond = other;
			other = other.next;
		}
		
		
		// When the two nodes are adjacent, one node's predecessor is the other node. Skipping that
		// case keeps a node from pointing at itself, and the branches below relink the pair.
		if (beforeFirst != null && beforeFirst != second)
		{
			beforeFirst.next = second;
		}
		if (beforeSecond != null && beforeSecond != first)
		{
			beforeSecond.next = first;
		}

		
		if (first.next == second)
		{
			Node afterSecond = second.next;
			second.next = first;
			first.next = afterSecond;
		}
		else if (second.next == first)
		{
			Node afterFirst = first.next;
			first.next = second;
			second.next = afterFirst;
		}
		else
		{
			Node afterFirst = first.next;
			first.next = second.next;
			second.next = afterFirst;
		}
		
		
		// Head and tail are tested against saved values, so the first update cannot affect the
		// second test. Swapping A and C in A, B, C sets B.next = A, A.next = null, C.next = B,
		// head = C and tail = A, giving C, B, A.
		Node oldHead = head;
		Node oldTail = tail;
		if (first == oldHead)
		{
			head = second;
		}
		else if (first == oldTail)
		{
			tail = second;
		}
		
		if (second == oldHead)
		{
			head = first;
		}
		else if (second == oldTail)
		{
			tail = first;
		}
	}
    
	public final void setHead(AttributeBuffer buffer)
	{
		data = buffer.takeBytes();
	}
	
	/**
	 * A missing key is appended through the pool loaded with the current bytes, and the grown
	 * bytes are stored back. An existing key is overwritten in place.
	 */
	public final void putLong(short key, long number)
	{
		int index = indexOfKey(key);
		if (index == -1)
		{
			AttributeBuffer buffer = acquirePool();
			buffer.putNumber(key, number);
			
			setHead(buffer);
		}else
		{
			updateLong(key, number);
		}
	}
	
	public final void updateLong(short key, long number)
	{
		if (data != null)
		{
			AttributeBuffer.writeNumber(key, number, data);
		}
	}
	
	/**
	 * One buffer is shared by every node, so what acquirePool returns must be used before another
	 * node acquires it.
	 */
	private static final AttributeBuffer pool = new AttributeBuffer(100);
	public final AttributeBuffer acquirePool()
	{
		pool.setBytes(data);
		
		return pool;
	}
	
	public final int indexOfKey(short key)
	{
		if (data != null)
		{
			return AttributeBuffer.findAttribute(key, data, data.length);

		}
		
		return -1;
	}
	
	
	public final String getString(short key, String defaultValue)
	{
		if (data != null)
		{
			return AttributeBuffer.readStringOrDefault(key, data, defaultValue);
		}
		
		return defaultValue;
	}	

	
	public final int findInt(short key, int number)
	{
		if (data != null)
		{
			return AttributeBuffer.readInt(key, number, data);
		}
		
		// Unlike the other getters, missing data gives -1 rather than the passed number.
		return -1;
	}	
	
	
	public final int getInt(short key, int defaultValue)
	{
		if (data != null)
		{
			return AttributeBuffer.readIntOrDefault(key, data, defaultValue);
		}
		
		return defaultValue;
	}
	
	public final long getLong(short key, long defaultValue)
	{
		if (data != null)
		{
			return AttributeBuffer.readLongOrDefault(key, data, defaultValue);
		}
		
		return defaultValue;
	}	

	
	public final Node descendFrom(Node node)
	{
		return node.head != null?node.head:nextNode(node);
	}
	
	/**
	 * With no next sibling, climbs to the first ancestor that has one; null means the walk has
	 * ended.
	 */
	public final Node nextNode(Node node)
	{
		if(node.next != null) return node.next;
		
		Node ancestor = node.parent;
		while (ancestor != null)
        {
			if(ancestor.next != null) return ancestor.next;
			ancestor = ancestor.parent;
		}
		
		return null;
	}
	
	public final void clearChildren()
	{
		head = null;
		tail = null;
	}
	
	public final Node getFirst()
	{
		if (head != null)
            return head.getFirst();
        else
            return this;
    }	
	
	public final void release()
	{
		if (parent instanceof HtmlPage)
		{
			((HtmlPage)parent).shutdown();
		}
		
		parent = null;
	}
}
