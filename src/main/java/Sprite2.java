import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite2 extends ListNode {
	
	/** animation scripts shared by all sprites */
	public static short[][][] scripts;

	/** per group counters */
	public static int[] airKills = new int[12];
	/**
	 * Both counter arrays have 12 entries, so groupIndex must be -1 or between 0 and 11.
	 */
	public static int[] groundKills = new int[12];
	
	public static Random random = new Random();
	
	public byte typeId;
	public byte kind;
	/** world position */
	public short posX;
	public short posY;
	public byte layer;
	public short speed;
	/** travel direction in degrees */
	public short heading;
	public short velX;
	public short velY;
	public Sprite model;
	/**
	 * stats[0] has six entries. Missile.setAsMissile fills indexes 0 to 5.
	 */
	public short[][] stats = new short[1][6];
	public boolean alive;
	public short delay;
	/** keep moving while off screen */
	public boolean stunned;
	
	/** wrap around instead of leaving the field */
	public boolean wrapX;
	public boolean wrapY;
	public int sectorSize = 16;
	public int sectorCount = 16;

	/****************************** RENDERING *************************************/
	
	/** master list of all sprite nodes */
	public static SlotList spriteList = new SlotList ((150));
	
	/** milliseconds not yet turned into movement */
	private int moveTimerX;
	private int moveTimerY;

	public int state;
	/** draw the line style tracers */
	public boolean altStyle;
	public boolean engaged;
	
	public int phase;
	/** position used for drawing */
	public short anchorX;
	public short anchorY;
	public int extra;
	public Unit homingTarget;
	/** direction of the tracers when altStyle is off */
	public short aimAngle;
	public int tier;
	
	/**
	 * -1 means the sprite belongs to no group, and the per-group counters are then skipped.
	 */
	public int groupIndex = -1;
	
	/** phase to restore when coming back on screen */
	public int savedPhase;
	
	public Sprite2()
	{
		
	}
	
	public void setState (int id)
	{
		state = id;
	}
	
	/** units can implement to receive local thunk */
	public void onHit (Sprite2 another) {
		;	// override
	}
	
	/** units can implement to receive local thunk */
	public void onDetect (Sprite2 another) {
		;	// override
	}
	
	/** generic reset back to initial values for recycled sprite */
	public void recycle (boolean remove)
	{
		if (remove)
			spriteList.remove (this);
		
		wrapX = wrapY = false;
		state = -1;
		engaged = altStyle = false;
		phase = 0;
		homingTarget = null;
		extra = 0;
	}
    
    public static final SlotList getPool()
    {
        return spriteList;
    }
	
	/****************************************************************************/
	
	/** frees the model */
	public final void releaseModel()
	{
		if (model != null)
		{
			model.free();
			model = null;
		}
	}
	
	/****************************************************************************/
	
	/** moves the sprite by speed and heading over t ms; true if anything changed */
	public boolean advance (long t)
	{
		boolean changed = false;
		
		if (model != null)
        {
			changed = model.advance (t);
        }
		
		// velocity in thousandths of a pixel per second
		int mostBig = speed * Camera.cos(heading);
		int otherBig = -speed * Camera.sin(heading);
		velX = (short) (mostBig / 1000);
		velY = (short) (otherBig / 1000);
		moveTimerX += t;
		moveTimerY += t;
		
        int seqHigh = mostBig / 1000;
        int seqLow = otherBig / 1000;
        // Movement comes from the elapsed time accumulated so far. For example, speed 100 at
        // heading 0 gives 100000 thousandths. After 25 ms, moveX = 100000*25/1000/1000 = 2 pixels.
        int moveX = (mostBig * moveTimerX / 1000) / 1000;
        int moveY = (otherBig * moveTimerY / 1000) / 1000;
        
        // keep the time that did not add up to a whole pixel
		if (seqHigh != 0)
			moveTimerX -= (short) (moveX * 1000 / seqHigh);
		else
			moveTimerX = 0;
		if (seqLow != 0)
			moveTimerY -= (short) (moveY * 1000 / seqLow);
		else
			moveTimerY = 0;
        
        translate (moveX, moveY);
        if (moveX != 0 || moveY != 0) {
			changed = true;
        }
        
        return changed;
	}
	
	public void paint (Graphics g)
	{
		int seqLow = 0;
		int seqHigh = 0;
		
		seqLow = (Camera.baseX + this.anchorX + Camera.scrollX);
		seqHigh = (Camera.baseY + this.anchorY + Camera.scrollY);
		
		paintAt (g, seqLow, seqHigh);
	}
	
	public final void paintAt (Graphics g, int x, int y)
	{
		if (model != null)
		model.draw (g, x, y);
	}
	
	/****************************************************************************/
	
	/** reads the script tables; null if reading fails */
	public static final short[][][] readScripts (DataInputStream in)
	{
		short[][][] result = null;
		int numAnims;
		
		try {
			// in.read returns -1 at end of stream. The array creation then throws, and the catch
			// below turns that into a null result.
			numAnims = in.read();

			// first element is number of anims
			result = new short[numAnims][][];

			// for each anim
			for (int pattern = 0;			pattern < numAnims;			++pattern)
			{
				int length;
				length = in.read();

				result[pattern] = new short[length][];

				for (int frame = 0;			frame < length;				++frame)
				{
					// Each frame record holds the two counts, then numHops bytes, then numVertices
					// shorts.
					short numHops = in.readShort();
					short numVertices = in.readShort();
					// both counts are stored in front of the data
					result[pattern][frame] = new short[numHops + numVertices
							+ 2];
					int ii = 0;
					result[pattern][frame][ii++] = numHops;
					result[pattern][frame][ii++] = numVertices;

					// now read in that many bytes
					for (int hops = 0;			hops < numHops;				++hops)
					{
						result[pattern][frame][ii++] = in.readByte();
					}
					// and then the shorts
					for (int vertices = 0;			vertices < numVertices;	++vertices)
					{
						result[pattern][frame][ii] = in.readShort();
						++ii;
					}	// end reading
				}	// end for each frame
			}	// end for each animation pattern
		} catch (Exception e) {
			return null;
		}
		return result;
	}
	
	public final void setPosition (int x, int y)
	{
		posX = (short)x;
		posY = (short)y;
	}
	
	public final void translate (int x, int y)
	{
		if (x != 0 || y != 0)
		{
			posX += x;
			posY += y;
		}
	}
	
	public final void setFrame (byte frame)
	{
		if (model != null)
		{
			model.setDirection (frame);
		}
	}
	
	public final void setVariant (int off)
	{
		if (model != null)
			model.setColumns (off);
	}
	
	public final void loadScript (short[][][] sCripT, int trailIndex)
	{
		loadScriptRemapped (sCripT, trailIndex, (byte) -1, null);
	}
	
	/** builds the model for this sprite's script entry; remap replaces colours */
	public final void loadScriptRemapped (short[][][] sCripT, int trailIndex,
											byte direction, short[][] remap)
	{
		short[] sticks = sCripT[kind][typeId];
		
		// walk the frame records to find how many ids are needed in total
		short totalIDsNeeded = 0;
		// The record holds a frame count at index 1. Each frame has a count at its start plus that
		// many entries, and runIndex ends on the last entry.
		short runIndex = 1;
		
		for (int i = 0; i < sticks[1]; i++)
		{
			short countIndex = (short) (runIndex + 1);
			totalIDsNeeded += sticks[countIndex];
			runIndex = (short) (countIndex + sticks[countIndex]);
		}
		
		// the colour table follows the frame records
		short colorTablePtr = (short) (runIndex + 1);
		
		byte[] ids = new byte[totalIDsNeeded];
		short numIDs = 0;
		
		// The id list for trailIndex starts with its count at trailIndex + 2.
		short hop = (short) (trailIndex + 2);
		short kasser = sticks[hop];
		
		for (int n = 0;	n < kasser;	++n)
		{
			hop++;
			
			// check that an id is not already added
			boolean exists = false;
			// Duplicate ids are kept only once. The array is sized to the total, which is always
			// enough.
			for (int presence = 0; presence < numIDs; presence++)
			{
				if (sticks[hop] == ids[presence])
				{
					exists = true;
					break;
				}
			}	// for each already added id
			
			if (!exists)
			{
				ids[numIDs] = (byte)(sticks[hop]);
				numIDs++;
			}
		}	// for hop
		
		// now copy over non-empty array values, sized
		byte[] finalIDArray = new byte[numIDs];
		
		System.arraycopy (ids, 0, finalIDArray, 0, numIDs);
		
		// each colour is stored as a high and a low byte
		short[] colors = new short[sticks[colorTablePtr]];
		for (int i = 0; i < sticks[colorTablePtr]; i++)
		{
			// For example, a high byte of 1 and a low byte of 0 give 256. A remap entry {256, 512}
			// would then change it to 512.
			colors[i] = (short) (sticks[colorTablePtr + 1 + 2 * i] << 8 & 0xFF00
					| sticks[colorTablePtr + 2 * i + 2] & 0xFF);
			if (remap != null)
			{
				for (int r = 0; r < remap.length; r++)
				{
					// Remap entries are checked in order, so one colour can be changed more than
					// once when the tables chain.
					if (colors[i] == remap[r][0])
						colors[i] = remap[r][1];
				}
			}
		}
		
		if (model != null)
			model.free();
		model = Sprite.createSprite (sticks[0], finalIDArray, direction, colors);
	}

	public final boolean isReady() {
		if (model != null)
			return model.visible;
		
		return false;
	}
	
	public final void setMirror (boolean mirrorX) {
		if (model != null && model.visible)
			((MeshSprite) model).visible2 = mirrorX;
	}
	
	public final void setPaletteSlot (int rx, int ry, int rz)
	{
		if (model != null && model.visible)
			((MeshSprite) model).setOrientationEuler (rx, ry, rz);
	}
	
	public final void setEffectLevel (int scaleX)
	{
		if (model != null && model.visible)
			((MeshSprite) model).setUniformScale (scaleX);
	}
	
	public final void setFrameIndex (int frameIndex)
	{
		if (model != null)
			model.rotation = frameIndex;
	}
	
	public final int getFrameIndex()
	{
		if (model != null)
			return model.rotation;
		
		return 0;
	}
	
	public final void setTint (byte tint) {
		if (model != null && model.visible)
			((MeshSprite) model).projectionMode = tint;
	}
	
	public void updateDrawable()
	{
		if (model != null && model.visible)
			((MeshSprite) model).hide();
	}
	
	public void paintOverlay (Graphics g)
	{
		;	//subclasses may optionally override
	}
	
	public void paintBack (Graphics g)
	{
		;	//subclasses may optionally override
	}
	
	/** wraps the position or counts the sprite as gone; true if it left the field */
	public final boolean clamp()
	{
		boolean dieFast = false;
		
		// Only the left and top edges are checked, so leaving by the right or bottom never wraps
		// and is never counted.
		if (posX < -model.bounds[2])
		{	// check lateral wrap
			if (wrapX)
				posX = (short) (Camera.wrapMinX);
			else if (groupIndex != -1) {
				groundKills[groupIndex]++;
				dieFast = true;
			}
		}
		if (posY < -model.bounds[3])
		{	// check vertical wrap
			if (wrapY)
				posY = (short) (Camera.wrapMinY);
			else if (groupIndex != -1) {
				groundKills[groupIndex]++;
				dieFast = true;
			}
		}
		
		return dieFast;
	}
	
	/** switches to phase 9 when far off screen and back when in range again */
	public final void checkOnscreen()
	{
		if (Camera.focus != this)
		{
			// The visible area is 240 by 300 with a 200 pixel margin on every side. The focus
			// sprite never switches phase.
			if (posX <= -Camera.scrollX - 200 || posX >= -Camera.scrollX + 240 + 200
				|| posY <= -Camera.scrollY - 200 || posY >= -Camera.scrollY + 300 + 200)
			{
				// Phase 9 can be saved as savedPhase if the check runs twice in a row. Missile
				// resets phase to 0 before checking, which avoids this.
				savedPhase = phase;
				phase = 9;
				return;
			}
			phase = savedPhase;
		}
	}
	
	/****************************************************************************/
	
	public final boolean isHorizontal()
	{
		int l1 = (Camera.baseX + this.anchorX + Camera.scrollX);
		int l2 = (Camera.baseY + this.anchorY + Camera.scrollY);
		
		if (model == null)
			return false;
		
		// check this sprite x,y location against screen
		return model.moveIfOnScreen (l1, l2);
	}

    /** draws three tracer marks from the sprite towards its target */
	public final void paintTracers (Graphics g)
	{
		g.setClip (0, 0, 240, 300);
		
		short angle = heading;
		if (!altStyle)
			angle = aimAngle;
		
		int endX;
		int endY;
		if (homingTarget != null)
		{
			endX = homingTarget.anchorX;
			endY = homingTarget.anchorY;
		}
		else
		{
			// no target: aim 150 px ahead
			endX = 150 * Camera.cos (angle) / 1000 + this.anchorX;
			// The minus sign flips y for screen coordinates, where y grows downward.
			endY = -150 * Camera.sin (angle) / 1000 + this.anchorY;
		}
		
		int traveled = 0;
		int xTargetReduce2 = endX - posX;
		int yTargetReduce2 = endY - posY;
		// The distance is measured from posX and posY, while the end point is based on the anchor.
		// The two differ when the anchor lags behind the position.
		int locmd_reduce = (int) Math.sqrt (xTargetReduce2 * xTargetReduce2
										+ yTargetReduce2 * yTargetReduce2);
		int cardStep;
		int cardStepB;
		int minRemaining;
		if (altStyle)
		{
			cardStep = 13;
			cardStepB = 16;
			minRemaining = 23;
		}
		else
		{
			cardStep = 15;
			cardStepB = 8;
			minRemaining = 15;
		}
		
		for (int i = 0;		i < 3;		++i)
		{
			if (i == 0)
				traveled += cardStep;
			else
				traveled += cardStepB;
			
			final int xmd2 = posX + (traveled * Camera.cos (angle)) / 1000;
			final int ymd2 = posY - (traveled * Camera.sin (angle)) / 1000;
			
			final int x2 = Camera.baseX + xmd2 + Camera.scrollX;
			final int y2 = Camera.baseY + ymd2 + Camera.scrollY;
			
			// stop before reaching the target
			if (locmd_reduce - traveled <= minRemaining)
				break;
			
			if (altStyle)
			{
				g.setColor (255, 125, 0);
				g.drawLine(
						x2,
						y2,
						x2 + (10 * Camera.cos (angle)) / 1000,
						y2 - (10 * Camera.sin (angle)) / 1000);
				
				int x2mod = x2 + (2 * Camera.cos (angle)) / 1000;
				int y2mod = y2 - (2 * Camera.sin (angle)) / 1000;
				
				g.setColor (255, 255, 0);
				g.drawLine(
						x2mod,
						y2mod,
						x2mod + (6 * Camera.cos (angle)) / 1000,
						y2mod - (6 * Camera.sin (angle)) / 1000);
			}
			else
			{
				g.setColor (255, 125, 0);
				g.fillRect(x2 - 1, y2 - 2, 2, 4);
				g.fillRect(x2 - 2, y2 - 1, 4, 2);
				
				g.setColor (255, 255, 0);
				g.fillRect(x2 - 1, y2 - 1, 2, 2);
			}
		}
		
		g.setStrokeStyle (Graphics.SOLID);
    }
    
    /** reset the static data counters */
	public static final void resetCounters()
	{
        for (int i = 0;		i < airKills.length;		++i)
		{
			airKills[i] = 0;
        }
        for (int i = 0;		i < groundKills.length;		++i)
		{
			groundKills[i] = 0;
        }
	}
}
