import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite2 extends ListNode {
	
	/** animation scripts shared by all sprites */
	public static short[][][] scripts;

	/** per group counters: sprites destroyed, and sprites that left the field */
	public static int[] destroyed = new int[12];
	/**
	 * Both counter arrays have 12 entries, so groupIndex must be -1 or between 0 and 11.
	 */
	public static int[] leftField = new int[12];
	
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
	public boolean movesOffScreen;
	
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
	public int nearestDistance;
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
	
	/** called when another sprite runs into this one; units override it */
	public void onHit (Sprite2 another) {
		;	// override
	}
	
	/** called when another sprite comes within range; guns and units override it */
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
		nearestDistance = 0;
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
		int milliVelX = speed * Camera.cos(heading);
		int milliVelY = -speed * Camera.sin(heading);
		velX = (short) (milliVelX / 1000);
		velY = (short) (milliVelY / 1000);
		moveTimerX += t;
		moveTimerY += t;
		
        // Movement comes from the elapsed time accumulated so far. For example, speed 100 at
        // heading 0 gives 100000 thousandths. After 25 ms, moveX = 100000*25/1000/1000 = 2 pixels.
        int moveX = (milliVelX * moveTimerX / 1000) / 1000;
        int moveY = (milliVelY * moveTimerY / 1000) / 1000;
        
        // keep the time that did not add up to a whole pixel
		if (velX != 0)
			moveTimerX -= (short) (moveX * 1000 / velX);
		else
			moveTimerX = 0;
		if (velY != 0)
			moveTimerY -= (short) (moveY * 1000 / velY);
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
		paintAt (g, Camera.baseX + anchorX + Camera.scrollX, Camera.baseY + anchorY + Camera.scrollY);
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
					// Each frame record holds the two counts, then byteCount bytes, then shortCount
					// shorts.
					short byteCount = in.readShort();
					short shortCount = in.readShort();
					// both counts are stored in front of the data
					result[pattern][frame] = new short[byteCount + shortCount
							+ 2];
					int ii = 0;
					result[pattern][frame][ii++] = byteCount;
					result[pattern][frame][ii++] = shortCount;

					// now read in that many bytes
					for (int b = 0;			b < byteCount;				++b)
					{
						result[pattern][frame][ii++] = in.readByte();
					}
					// and then the shorts
					for (int s = 0;			s < shortCount;	++s)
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
	
	public final void setColumns (int off)
	{
		if (model != null)
			model.setColumns (off);
	}
	
	public final void loadScript (short[][][] script, int trailIndex)
	{
		loadScriptRemapped (script, trailIndex, (byte) -1, null);
	}
	
	/** builds the model for this sprite's script entry; remap replaces colours */
	public final void loadScriptRemapped (short[][][] script, int trailIndex,
											byte format, short[][] remap)
	{
		short[] record = script[kind][typeId];
		
		// walk the frame records to find how many ids are needed in total
		short totalIDsNeeded = 0;
		// The record holds a frame count at index 1. Each frame has a count at its start plus that
		// many entries, and runIndex ends on the last entry.
		short runIndex = 1;
		
		for (int i = 0; i < record[1]; i++)
		{
			short countIndex = (short) (runIndex + 1);
			totalIDsNeeded += record[countIndex];
			runIndex = (short) (countIndex + record[countIndex]);
		}
		
		// the colour table follows the frame records
		short colorTablePtr = (short) (runIndex + 1);
		
		byte[] ids = new byte[totalIDsNeeded];
		short numIDs = 0;
		
		// The id list for trailIndex starts with its count at trailIndex + 2.
		short idIndex = (short) (trailIndex + 2);
		short idCount = record[idIndex];
		
		for (int n = 0;	n < idCount;	++n)
		{
			idIndex++;
			
			// check that an id is not already added
			boolean exists = false;
			// Duplicate ids are kept only once. The array is sized to the total, which is always
			// enough.
			for (int presence = 0; presence < numIDs; presence++)
			{
				if (record[idIndex] == ids[presence])
				{
					exists = true;
					break;
				}
			}	// for each already added id
			
			if (!exists)
			{
				ids[numIDs] = (byte)(record[idIndex]);
				numIDs++;
			}
		}	// for each id
		
		// now copy over non-empty array values, sized
		byte[] finalIDArray = new byte[numIDs];
		
		System.arraycopy (ids, 0, finalIDArray, 0, numIDs);
		
		// each colour is stored as a high and a low byte
		short[] colors = new short[record[colorTablePtr]];
		for (int i = 0; i < record[colorTablePtr]; i++)
		{
			// For example, a high byte of 1 and a low byte of 0 give 256. A remap entry {256, 512}
			// would then change it to 512.
			colors[i] = (short) (record[colorTablePtr + 1 + 2 * i] << 8 & 0xFF00
					| record[colorTablePtr + 2 * i + 2] & 0xFF);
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
		model = Sprite.createSprite (record[0], finalIDArray, format, colors);
	}

	public final boolean is3D() {
		if (model != null)
			return model.is3D;
		
		return false;
	}
	
	public final void setShown (boolean shown) {
		if (model != null && model.is3D)
			((MeshSprite) model).shown = shown;
	}
	
	public final void setOrientation (int rx, int ry, int rz)
	{
		if (model != null && model.is3D)
			((MeshSprite) model).setOrientationEuler (rx, ry, rz);
	}
	
	public final void setScale (int scale)
	{
		if (model != null && model.is3D)
			((MeshSprite) model).setUniformScale (scale);
	}
	
	public final void setAltitude (int altitude)
	{
		if (model != null)
			model.rotation = altitude;
	}
	
	public final int getAltitude()
	{
		if (model != null)
			return model.rotation;
		
		return 0;
	}
	
	public final void setProjectionMode (byte mode) {
		if (model != null && model.is3D)
			((MeshSprite) model).projectionMode = mode;
	}
	
	public void hide()
	{
		if (model != null && model.is3D)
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
		boolean left = false;
		
		// Only the left and top edges are checked, so leaving by the right or bottom never wraps
		// and is never counted.
		if (posX < -model.bounds[2])
		{	// check lateral wrap
			if (wrapX)
				posX = (short) (Camera.wrapMinX);
			else if (groupIndex != -1) {
				leftField[groupIndex]++;
				left = true;
			}
		}
		if (posY < -model.bounds[3])
		{	// check vertical wrap
			if (wrapY)
				posY = (short) (Camera.wrapMinY);
			else if (groupIndex != -1) {
				leftField[groupIndex]++;
				left = true;
			}
		}
		
		return left;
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
	
	public final boolean isOnScreen()
	{
		int x = (Camera.baseX + this.anchorX + Camera.scrollX);
		int y = (Camera.baseY + this.anchorY + Camera.scrollY);
		
		if (model == null)
			return false;
		
		// check this sprite x,y location against screen
		return model.moveIfOnScreen (x, y);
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
		int dx = endX - posX;
		int dy = endY - posY;
		// The distance is measured from posX and posY, while the end point is based on the anchor.
		// The two differ when the anchor lags behind the position.
		int distance = (int) Math.sqrt (dx * dx
										+ dy * dy);
		int firstStep;
		int nextStep;
		int minRemaining;
		if (altStyle)
		{
			firstStep = 13;
			nextStep = 16;
			minRemaining = 23;
		}
		else
		{
			firstStep = 15;
			nextStep = 8;
			minRemaining = 15;
		}
		
		for (int i = 0;		i < 3;		++i)
		{
			if (i == 0)
				traveled += firstStep;
			else
				traveled += nextStep;
			
			final int markX = posX + (traveled * Camera.cos (angle)) / 1000;
			final int markY = posY - (traveled * Camera.sin (angle)) / 1000;
			
			final int x2 = Camera.baseX + markX + Camera.scrollX;
			final int y2 = Camera.baseY + markY + Camera.scrollY;
			
			// stop before reaching the target
			if (distance - traveled <= minRemaining)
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
        for (int i = 0;		i < destroyed.length;		++i)
		{
			destroyed[i] = 0;
        }
        for (int i = 0;		i < leftField.length;		++i)
		{
			leftField[i] = 0;
        }
	}
}
