import javax.microedition.lcdui.Graphics;

/** Missile sprite that locks on to the nearest detected unit and, after a
 *  delay, either destroys it or shows an impact effect next to it. */
public final class Missile extends Sprite2 {
	
	/******************************** CONSTANTS ***********************************/
	
	/** max number of simultaneous impact effects */
	private static final int MAX_SMOKE_EFFECTS = 3;
	
	/***************************** STATIC VARIABLES *******************************/
	
	/** initial number of pooled missiles */
	private static int poolInitial = 40;
	/** pool growth step (not used by the pool) */
	private static int poolStep = 1;
	
	/**
	 * The template instance becomes the first pool node, so the pool starts with 41 missiles: the
	 * template plus 40 new ones.
	 */
	private static NodePool missilePool = new NodePool (new Missile(), poolInitial, poolStep);
	
	/******************************** NON-STATIC FIELDS ***************************/
	
	/** sway the aim back and forth while no target is being tracked */
	public boolean autoAim;
	/** set once a bomb has hit it */
	public boolean bombed;
	/** chance in percent that the tracked unit is destroyed */
	public int hitChance;
	/** unit this missile holds a lock on */
	public Unit target;
	/** whether the missile fires on its own after fuseDelay */
	public boolean tracked;
	public short originY;
	public short originX;
	
	/** tracers are drawn on the next paint */
	private boolean showTracers;
	/** a unit was detected during the current frame */
	private boolean targetAcquired;
	/** a candidate unit has been recorded in trackedUnit */
	private boolean hasTrackedUnit;
	
	private Unit trackedUnit;
	
	private long waitTimer;
	private long fuseTimer;
	/** time before a tracked missile fires */
	public long fuseDelay;
	
	private boolean swayingUp;
	private int swayMsAccum;
	private short swayAngle;
	
	/** impact effect slots: used flag, x, y */
	private static int[][] FRONT_BURST_EFFECT_DATA = new int[MAX_SMOKE_EFFECTS][3];
	/** impact effect animations */
	public static Sprite[] frontBurstEffect = new Sprite[MAX_SMOKE_EFFECTS];
	/** how many impact effects are active */
	private static int activeFrontBurstMissileCount;
	
	/** colour replacements used in mode 2 */
	private static short[][] effectPaletteMap = {{256, 512}, {257, 513}};
	
	/******************************* USEFUL STUFF *********************************/
	
    public final ListNode newInstance()
    {
        return new Missile();
    }
    
	public final void recycle (boolean remove)
	{
		// Passing false keeps the base class from removing the node from spriteList; removal is
		// done once below, only when asked.
		super.recycle (false);
		// Phase 8 marks the missile as finished, so paint skips it until obtain sets phase back to
		// 0.
		phase = 8;
		/* insert object in free list */
		if (remove)
			spriteList.remove (this);
		// The node is returned to the pool before its fields are reset. That is fine only while
		// nothing acquires from the pool between here and the end of this method.
		missilePool.release (this);
		releaseModel();
		
		target = null;
		trackedUnit = null;
		
		tracked = showTracers = targetAcquired = hasTrackedUnit = false;
		waitTimer = fuseTimer = 0L;
		fuseDelay = 0L;
		
		swayingUp = false;
		swayMsAccum = 0;
		swayAngle = 0;
		
		alive = false;
		bombed = false;
		delay = 0;
		// Clearing stats[0][0] undoes the flag that setAsMissile sets.
		stats[0][0] = 0;
		movesOffScreen = false;
	}
	
	public final void release()
	{
		recycle (true);
	}
	
	/* dummy instance for creating template */
	private Missile()
	{
		
	}
	
	/****************************************************************************/
	
	/** frees all impact effects */
	public static final void clearSlots()
	{
		for (int i=0;	i<MAX_SMOKE_EFFECTS;		++i)
		{
			FRONT_BURST_EFFECT_DATA[i][0] = 0;
			if (frontBurstEffect[i] != null)
			{
				frontBurstEffect[i].free();
				frontBurstEffect[i] = null;
			}
		}
		
		activeFrontBurstMissileCount = 0;
	}
	
	/****************************************************************************/

	public static final Missile obtain (int entry)
	{
		int format;
		boolean flag = false;
		short[][] replaceTable = null;
		
		// acquire returns null once the pool is empty, and so does obtain.
		Missile m = (Missile) missilePool.acquire();
		if (m == null)
			return null;
		spriteList.add (m);
		
		if (entry != -1)
		{
			m.typeId = (byte) entry;
			m.kind = 1;

			/* obtain the correct data */
			short[] segment = Camera.types[m.kind][m.typeId];
			
			// The flag is read from a position that depends on segment[0], so it relies on the
			// layout of the type table.
			flag = (segment[segment[0] + 2 + 6] == 1);
			format = -1;
			// Camera.nextSequence is reset before and after loading, so a value set for mode 2
			// never carries over to the next sprite.
			Camera.nextSequence = -1;
			
			if (Camera.mode == 2)
			{
				if (!flag && entry != 9)
				{
					format = 13;
					replaceTable = effectPaletteMap;
					Camera.nextSequence = 7;
				}
				else
					format = 8;
			}
			
			// Only the low byte of segment[2] is used, so ids run from 0 to 255. Ids 200 and up
			// map to meshes 0 to 55.
			if ((segment[2] & 0xFF) >= 200)
			{
				// ids from 200 on are mesh sprites
				Camera.setViewIndex (0);
				m.model = MeshSprite.obtain ((segment[2] & 0xFF) - 200);
			}
			else
			{
				// When no mode 2 case applies, format stays -1.
				m.loadScriptRemapped (Sprite2.scripts, 0, (byte) format, replaceTable);
			}
			
			Camera.nextSequence = -1;
		}
		
		m.phase = 0;
		m.engaged = true;
		m.alive = true;
		return m;
	}
	
	public final void setState (int id)
	{
		super.setState (id);
	}
	
	public final void deactivate()
	{
		engaged = false;
		altStyle = false;
		state = -1;
		alive = false;
	}

	/** manages a state machine for the missile */
	public final boolean advance (long t)
	{	
		switch (phase)
		{
		// Phase 1 is set by destroy. It lasts for exactly one advance and then moves to phase 8.
		case 1:
			phase = 8;
			return true;
		// Phase 8 tears the missile down, so it must be the last thing done with this instance in
		// the frame. release puts the node back into the pool.
		case 8:
			if (Unit.aiMode == 2) {
				if (target == null)
					Unit.reserveList.remove (this);
				else {
					target.findNewTarget();
					target = null;
				}
			}
			Camera.guns.remove (this);		
			Camera.enemyGuns.remove (this);
			
			// The tier counters only change for missiles that were engaged and whose state differs
			// from the focus state.
			if (Camera.focus.state != state && engaged)
			{
				if (tier == 0)
					Camera.tierZeroCount++;	
				else
					Camera.tierOneCount++;
			}
			
			if (groupIndex != -1)
				destroyed[groupIndex]++;
			
			release();
			
			return true;
		// Phase 9 means far off screen. Only missiles with movesOffScreen set keep moving there.
		case 9:
			// off screen
			if (movesOffScreen)
			{
				super.advance (t);
				
				if (speed > 0 && clamp())
					speed = 0;
				anchorX = posX;
				anchorY = posY;
			}
			
			// phase is reset to 0 so that checkOnscreen either saves 0 and returns to 9, or
			// restores the phase saved earlier.
			phase = 0;
			
			checkOnscreen();
			
			if (phase == 9 && target != null)
			{
				waitTimer += t;
				// A target that stays off screen with the missile for 5000 ms or more is fired on
				// directly, and the timer starts over.
				if (waitTimer >= 5000L) {
					waitTimer = 0L;
					trackedUnit = target;
					fire();
				}
			}
			return true;
			
		default:
			super.advance (t);
			
			if (speed > 0)
			{
				// stop when it leaves the battlefield
				if (clamp()) {
					speed = 0;
					
					if (groupIndex == Camera.focusGroup && target != null) {
						target.findNewTarget();
						target = null;
					}
				}
				
				anchorX = posX;
				anchorY = posY;
			}
			
			/* firing animation finished */
			if (phase == 2 && !model.isActive())
			{
				phase = 0;
				model.setSequence (0);
			}
			
			boolean onscreen = isOnScreen();
			
			// Time spent on screen does not count toward the off-screen timer.
			if (waitTimer != 0L)
				waitTimer = 0L;
			
			if (onscreen)
			{
				aimAngle = heading;
				
				if (targetAcquired)
				{
					swayingUp = true;
					swayAngle = 0;
					swayMsAccum = 0;
					// The y difference is reversed (own y minus target y) because screen y grows
					// downward, while the angle grows counter-clockwise.
					aimAngle = (short) Camera.angleTo (trackedUnit.posX - posX,
																			posY - trackedUnit.posY);
					if (tracked) {
						fuseTimer += t;
						// A tracked missile fires once every fuseDelay ms while a target is still
						// detected. The counter is reset only after firing.
						if (fuseTimer >= fuseDelay) {
							fire();
							fuseTimer = 0L;
						}
					}
				}
				else
				{
					hasTrackedUnit = false;
				}
				
				/* sway the aim between 0 and 180 degrees at 60 steps per second */
				if (autoAim && !hasTrackedUnit)
				{
					if (fuseTimer != 0L)
						fuseTimer = 0L;
					
					// This turns elapsed ms into whole steps at 60 per second and keeps the
					// remainder. For example, 40 ms gives 2 steps, 40 - 33 leaves 7 ms, which
					// carries over.
					swayMsAccum += t;
					int steps = ((60 * swayMsAccum) / 1000);
					swayMsAccum -= ((short) (((steps * 1000)) / 60));
					
					if (swayingUp)
					{
						swayAngle += steps;
						if (swayAngle >= 180)
						{
							swayingUp = false;
							swayAngle = 180;
						}
					}
					else
					{
						swayAngle -= steps;
						if (swayAngle <= 0)
						{
							swayingUp = true;
							swayAngle = 0;
						}
					}
					// aimAngle always ends up between 0 and 180 after the clamps above.
					aimAngle = swayAngle;
				}
				
				// With the default 16 sectors, the pitch is 22 degrees, and 16/16 makes one frame
				// per sector. Angles above 341 pass the last sector and come back to sector 0.
				int sectorPitch = (360 / sectorCount);
				/* go through list until you find the first sector bound that
				 * gives a less than value */
				for (int i = 0;			i <= sectorCount;		++i)
				{
					if (aimAngle <= i * sectorPitch + sectorPitch / 2)
					{
						setFrame ((byte) (i % sectorCount * (sectorSize / sectorCount)));
						break;
					}
				}
			} // end onscreen
			else
			{
				model.setSequence (0);
				if (fuseTimer != 0L)
					fuseTimer = 0L;
				
				// While the firing animation runs (phase 2), the screen check is skipped so that
				// phase 2 is not lost.
				if (phase != 2)
					checkOnscreen();
				
				if (phase == 9)
					return true;
				
				phase = 0;
			}
			
			// targetAcquired is set again by onDetect each frame. Clearing it here makes a lock
			// last only while detection continues.
			if (targetAcquired)
				targetAcquired = false;
			
			return true;
		}	// end switch
	}

	public final void paint (Graphics g)
	{
		// Tracers are drawn for exactly one paint after firing, because the flag is cleared here.
		if (showTracers)
		{
			super.paint (g);
			paintTracers (g);
			showTracers = false;
			return;
		}
		
		if (phase != 8)
			super.paint (g);
	}
	
	/** makes this missile fire on its own after fuseDelay ms */
	public final void setAsMissile (long tickRate, short tickVarA, short tickVarB,
			short tickVarC, short tickVarD)
	{
		tracked = true;
		fuseDelay = tickRate;
		
		stats[0][0] = 1;
		stats[0][2] = tickVarA;
		stats[0][3] = tickVarB;
		stats[0][4] = tickVarC;
		stats[0][5] = tickVarD;
		
		switch (state)
		{
		case 0:
			// State 0 returns straight away. The other states fall through to the end of the
			// method, which has the same effect.
			stats[0][1] = 3;
			return;
		case 1:
			stats[0][1] = 2;
			break;
		default:
			break;
		}
	}
	
	/** keeps the closest detected unit as the tracked unit */
	public final void onDetect (Sprite2 another)
	{
		targetAcquired = true;
		if (!hasTrackedUnit)
		{
			hasTrackedUnit = true;
			trackedUnit = (Unit) another;
			return;
		}
		
		// Squared distances are compared, so no square root is needed. Short coordinates keep the
		// sums well inside int range.
		if (trackedUnit != another)
		{
			int xSpace = another.posX - posX;
			int ySpace = another.posY - posY;
			int distNew = xSpace * xSpace + ySpace * ySpace;
			
			xSpace = (trackedUnit.posX - posX);
			ySpace = (trackedUnit.posY - posY);
			
			if (distNew < xSpace * xSpace + ySpace * ySpace)
				trackedUnit = (Unit) another;
		}
	}
	
	private void fire()
	{
		homingTarget = trackedUnit;
		model.setSequence (1);
		model.playLoop();
		showTracers = true;
		
		phase = 2;
		
		// The roll is uniform over 0 to 100, and the test uses <=. So hitChance 0 still hits 1
		// time in 101, and 100 or more always hits.
		if ((Sprite2.random.nextInt() & 0x7FFFFFFF) % 101 <= hitChance)
		{
			trackedUnit.takeDamage (true, tier);
			return;
		}
		
		// missed: show an impact effect near the unit
		spawnSmoke (trackedUnit);
	}
	
	public final void destroy()
	{
		alive = false;
		phase = 1;
		speed = 0;
		bombed = true;
	}
	
	public final void spawnSmoke (Unit rel)
	{
		if (phase == 8)
			return;
		
		/* find a free slot and start an impact animation there */
		int slot = -1;
		for (int i=0;			i<MAX_SMOKE_EFFECTS;		++i)
		{
			if (FRONT_BURST_EFFECT_DATA[i][0] == 0)
			{
				slot = i;
				break;
			}
		}
		if (slot != -1)
		{
			++activeFrontBurstMissileCount;
			
			// This expects that frontBurstEffect[slot] has already been filled in elsewhere.
			// clearSlots sets these entries to null.
			frontBurstEffect[slot].playLoop();
			
			/* three quarters of the way towards the unit */
			int modHP = (3 * rel.posX + posX) / 4;
			int modHY = (3 * rel.posY + posY) / 4;
			
			FRONT_BURST_EFFECT_DATA[slot][1] = modHP;
			FRONT_BURST_EFFECT_DATA[slot][2] = modHY;
			
			/* mark it as used */
			FRONT_BURST_EFFECT_DATA[slot][0] = 1;
		}	// end good slot found
	}
	
	/** advances the impact effects and frees finished ones */
	public static final void updateSlots (long t)
	{
		if (activeFrontBurstMissileCount > 0)
		{
			int queueAnimUpdateCount = 0;
			for (int i=0;			i<MAX_SMOKE_EFFECTS;		++i)
			{
				if (FRONT_BURST_EFFECT_DATA[i][0] != 0)
				{
					frontBurstEffect[i].advance (t);
					if (!frontBurstEffect[i].isActive())
					{
						FRONT_BURST_EFFECT_DATA[i][0] = 0;
						--activeFrontBurstMissileCount;
						// These paired updates leave the count unchanged for a freed slot. The
						// early return then stops once the visited live slots reach the remaining
						// active count.
						--queueAnimUpdateCount;
					}
					queueAnimUpdateCount++;
					if (queueAnimUpdateCount >= activeFrontBurstMissileCount)
						return;
				}	// end used slot
			}
		}	// if using impact effects at all
	}
	
	/** paints the impact effects */
	public static final void paintSlots (Graphics g)
	{
		if (activeFrontBurstMissileCount > 0)
		{
			int queueAnimDrawCount = 0;
			for (int i=0;			i<MAX_SMOKE_EFFECTS;		++i)
			{
				if (FRONT_BURST_EFFECT_DATA[i][0] != 0)
				{
					int modHP = Camera.baseX + FRONT_BURST_EFFECT_DATA[i][1] + Camera.scrollX;
					int modHY = Camera.baseY + FRONT_BURST_EFFECT_DATA[i][2] + Camera.scrollY;
					frontBurstEffect[i].draw (g, modHP, modHY);
					queueAnimDrawCount++;
					// The loop stops as soon as every active effect has been drawn, so unused
					// trailing slots are not scanned.
					if (queueAnimDrawCount >= activeFrontBurstMissileCount)
						return;
				}	// end used slot
			}
		}	// if using impact effects at all
	}
}
// end class
