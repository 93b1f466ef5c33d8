public abstract class ListNode {

	/** next node in the circular list */
	public ListNode next;
	/** previous node in the circular list */
	public ListNode prev;
	
	/** total number of list nodes created */
	private static int instanceCount;
	
	/****************************************************************************/
	
	public ListNode()
	{
		++instanceCount;
	}
	
	/** new subclasses need to implement this to provide instances of itself */
    public abstract ListNode newInstance();
	
	/**
	 * Links <code>this</code> in front of node <code>n</code>, between
	 * <code>n.prev</code> and <code>n</code>.
	 * This routine makes no checks to see if <code>n</code> actually is
	 * part of the list.
	 *
	 * @param n is the node in the list before which this is added.
	 */
	public final void insertAfter (ListNode n)
	{
		next = n;
		prev = n.prev;
		n.prev.next = this;
		n.prev = this;
	}

	/**
	 * Removes <code>this</code> from the list it is part of. This
	 * routine makes no checks to see if <code>this</code> actually is
	 * part of a list.
	 */
	public final void unlink()
	{
		ListNode ts = prev;
		ListNode tn = next;
		next.prev = ts;
		prev.next = tn;
		prev = null;
		next = null;
	}
}
