/** pool of reusable list nodes kept in a circular linked list */
public final class NodePool {
	
	/** head of the circular list of free nodes, null when empty */
	private ListNode head;
	
	private NodePool()
	{
		
	}
	
	/** fills the pool with <var>initial</var> new instances made by
	 *  <var>proto</var>; <var>step</var> is not used */
	public NodePool (ListNode proto, int initial, int step)
	{
		// make empty circular linked list
		head = proto;
		// The template node becomes the head of the pool, so it is handed out like any other node.
		head.next = head;
		head.prev = head;
		
		// prepopulate it with new instances
		for (int hop = 0;		hop < initial;		++hop)
		{
			ListNode node = proto.newInstance();
			node.insertAfter (proto);
		}
	}

	/**
	 * Takes a node out of the pool. Returns null when the pool is empty.
	 */
	public final ListNode acquire()
	{
		if (head != null)
		{
			ListNode n;
			// ListNode does not override equals, so this is an identity check: one node is left
			// when the head's prev is the head itself.
			if (head.equals (head.prev))
			{
				// last node
				n = head;
				head = null;
			}
			else
			{
				// Nodes are taken from the tail, right before head. The head is handed out only
				// when it is the last node left.
				n = head.prev;
				n.unlink();
			}
			return n;
		}
		return null;
	}

	/**
	 * Returns a node to the pool for later use.
	 */
	public final void release (final ListNode n)
	{
		if (head != null)
		{
			// Nodes are not checked for duplicates. Releasing the same node twice would corrupt
			// the links.
			n.insertAfter (head);
		}
		else
		{
			head = n;
			head.prev = head;
			head.next = head;
		}
	}
	
}
