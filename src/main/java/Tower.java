import javax.microedition.lcdui.Graphics;

public final class Tower extends Sprite2 {
	
	/** initial number of pooled towers */
	private static int poolInitial = 100;
	/** pool growth step (not used by the pool) */
	private static int poolStep = 1;
	
	/** shared pool */
	private static NodePool pool = new NodePool (new Tower(),
			poolInitial, poolStep);
	
	public final ListNode newInstance()
	{
		return new Tower();
	}
	
	public final void recycle (boolean remove)
	{
		super.recycle (false);

		/* insert object in free list */
		if (remove)
			spriteList.remove (this);
		pool.release (this);
		releaseModel();
	}
	
	public final void release()
	{
		recycle (true);
	}
	
	/* dummy instance for creating template */
	private Tower()
	{
		
	}
	
	/** takes a tower from the pool; only mesh ids (200 and up) are accepted,
	 *  otherwise the tower is released again and null is returned */
	public static final Tower obtain (int masterID, final short texId,
			final byte color)
	{
		// A null result from an empty pool would fail on spriteList.add.
		Tower t = (Tower)pool.acquire();
		spriteList.add (t);
		
		if (masterID != -1)
		{
			t.typeId = -1;
			t.kind = -1;
			
			// Ids below 200 are not meshes. The tower goes back to the pool and is removed from
			// spriteList, and the caller receives null.
			if ((masterID & 0xFF) < 200)
			{
				t.release();
				return null;
			}

			Camera.setViewIndex (0);
			// Only the low byte counts, so mesh indexes run from 0 to 55.
			t.model = MeshSprite.obtainWithTexture ((masterID & 0xFF) - 200, texId, color);
		}
		
		return t;
	}
	
	public final void paint (Graphics g)
	{
		super.paintAt (g, (Camera.baseX + this.anchorX + Camera.scrollX),
					(Camera.baseY + this.anchorY + Camera.scrollY));
	}
}
