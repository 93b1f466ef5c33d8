import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Sprite data format (read by loadData):
 * [region group count]
 *   per group: [n] then 2n+1 bytes: [number of base regions] followed by n pairs of region bytes
 * [frame entry count]
 *   per entry: [offset x][offset y][width][height]
 *              [n] [n bytes]
 *              [timing count]
 *              per timing: [16bit time] then 3n bytes: [region index][offset x][offset y] .. .. ..
 */

public class Sprite extends ListNode {

  /**
   * Constructing the prototype here also allocates the shared static tables in the constructor.
   */
  private static NodePool pool = new NodePool(new Sprite(), 194, 1);
  public int spriteId; //what sprite or Sprite type of this instance
  private int sequence; // what sequence the sprite is in, modified with setSequence
  //frame index of sprite
  //this index ONLY corresponds to the position in the timing list
  public int frameIndex; 
  
  private int tickAccum; //accumulated ms towards next frame
  //direction the sprite is going in, modified using setDirection and modified frame based on columns
  private int direction; 
  public int flags; // bit flags of state of sprite
  /**
     * an x and y coordinate used to draw the sprite
     */
  public int x;
  public int y;
  public int rotation; 
  private byte columns; // columns value to change directions the sprite
  //stores the current frame for the current sequence and direction sprite is in.
  private byte[] currentFrame;

  private int paletteSlot; //palette slot in the array caches
  public boolean is3D; //true for a MeshSprite
  private Image[] frameImages; //image cache individual sprite instance
  public short[] bounds = new short[4];
  public short[] drawBox = { 0, 0, 0, 0 };
  public static int[] scratchPoint = {0,0};
  //number of regions per sprite id
  private static byte[] regionCount;
  //images per sprite id and palette slot; slot 0 holds the base images
  //the last dimension is indexed by region index
  private static Image[][][] imageCache;
  private static short[][][] paletteCache; //array of palettes corresponding to props imageCache
  private static byte[][] refCount; //reference count incremented whenever something gets its spriteImage
  private static byte[][][] regionInfo; //transform, width and height of regions
  //per sprite id: frame entries holding bounds, region list and timings
  private static byte[][][][] frameData;
  private static byte[][][] regionData;
  
  //if false free sprite will only release image if no more references to the sprite exist
  public static boolean forceRelease = false;


  public Sprite() {
    // The static tables are filled once, by the first instance, for 29 sprite ids.
    if (regionData == null) {
      regionData = new byte[29][][];
      frameData = new byte[29][][][];
      initCaches();
    }
  }

  public ListNode newInstance() {
    Sprite s = new Sprite();
    return s;
  }  

  public void reset() {
    frameImages = null;
    releaseImages();
  }

  private void loadBounds() { // load bounds of current frame and its region
    // keeps bounds of current frame for the list
    int id = columns * sequence + direction;
    byte[] mainFrame = frameData[spriteId][id][0];
    bounds[2] = (short) (mainFrame[2] & 0xFF);
    bounds[3] = (short) (mainFrame[3] & 0xFF);
  }
   //init image and palette caches
  private static final void initCaches() {
    // 5 slots per sprite id: slot 0 holds base images, slots 1 to 4 hold palette variants.
    imageCache = new Image[29][5][];
    paletteCache = new short[29][5][];
    refCount = new byte[29][5];
    regionCount = new byte[29];
    regionInfo = new byte[29][][];
  }
  private void buildImages(byte[] regionIDs, byte type, short[] targetColors) {
    byte spriteType = (byte) spriteId;
    int regionCt = regionCount[spriteType] & 0xFF;
    frameImages = null;
    frameImages = new Image[regionCt];
    // 0 when no colors are given, -1 when all four variant slots hold other palettes.
    int pIndex = findSlot(spriteType, targetColors);
    paletteSlot = pIndex;
    if (pIndex != -1) {
      // Slot 0 is counted too, so release can later drop the shared base images.
      refCount[spriteType][pIndex]++;
      if (imageCache[spriteType][pIndex] == null) {
        imageCache[spriteType][pIndex] = new Image[regionCt];
      }
    }
    if (imageCache[spriteType][0] == null) {
      imageCache[spriteType][0] = new Image[regionCt];
    }
    if (regionInfo[spriteId] == null) {
      regionInfo[spriteType] = new byte[regionCt][3];
    }

    short[] ids = new short[regionCt], palette = new short[regionCt]; 
    //per region: the two region bytes from the data, then 255, 255
    short[][] regionData = new short[regionCt][4];
    for (int i = 0; i < regionCt; i++) {
      ids[i] = -1;
      palette[i] = -1;
    }

    if (regionIDs == null) {
      // With no groups requested, all groups after group 0 are loaded, e.g. 3 groups gives {1, 2}.
      regionIDs = new byte[Sprite.regionData[spriteType].length - 1];
      for (byte k = 0; k < regionIDs.length; k++) {
        regionIDs[k] = k;
        regionIDs[k]++;
      }
    }

    //group 0 is always loaded, after it the requested groups
    for (int k = 0; k <= regionIDs.length; k++) {
      byte targetsToLoad = 0;
      if (k != regionIDs.length) {
        targetsToLoad = regionIDs[k];
      }

      short newIndex = 0; //index offset or final sprite index to base on number of previous loaded targets
      // Start index is the region total of all earlier groups, e.g. groups of 2 and 3 regions put
      // group 2 at index 5.
      for (int i = 0; i < targetsToLoad; i++) {
        newIndex += (Sprite.regionData[spriteType][i].length - 1) / 2;
      }

      // Byte 0 is the base count, so region pairs start at byte 1.
      for (int i = 1; i < Sprite.regionData[spriteType][targetsToLoad].length - 1; i += 2) {
        ids[newIndex] = newIndex;
        palette[newIndex] = newIndex;
        regionData[newIndex][0] = (short) (Sprite.regionData[spriteType][targetsToLoad][i] & 0xFF);
        regionData[newIndex][1] = (short) (Sprite.regionData[spriteType][targetsToLoad][i + 1] & 0xFF);

        regionInfo[spriteType][newIndex][0] = (byte) Camera.toRegion(regionData[newIndex][1]);
        regionData[newIndex][2] = 255;
        regionData[newIndex][3] = 255;
        // The first base-count regions of a group reuse shared slot 0 images; the rest use the
        // palette slot.
        if ((Sprite.regionData[spriteType][targetsToLoad][0] & 0xFF) > (i - 1) / 2) {
          frameImages[newIndex] = imageCache[spriteType][0][newIndex];
        } else {
          if (pIndex != -1) {
            frameImages[newIndex] = imageCache[spriteType][pIndex][newIndex]; 
          }
        }
        newIndex++;
      }
    }

    Camera.buildRegions(spriteType, frameImages, ids, regionData, type, targetColors);
    // store the built images in the caches
    for (int k = 0; k <= regionIDs.length; k++) {
      byte targetsToLoad = 0;
      if (k != regionIDs.length) {
        targetsToLoad = regionIDs[k];
      }

      short newIndex = 0; //index offset or final sprite index to base on number of previous loaded targets
      for (int i = 0; i < targetsToLoad; i++) {
        newIndex += (Sprite.regionData[spriteType][i].length - 1) / 2;
      }
      for (int i = 0; i < (Sprite.regionData[spriteType][targetsToLoad][0] & 0xFF); i++) {
        imageCache[spriteType][0][newIndex] = frameImages[newIndex];
        if (frameImages[newIndex] != null) {
          // Width and height are stored as bytes and read back with & 0xFF, so sizes up to 255
          // survive.
          regionInfo[spriteType][newIndex][1] = (byte) frameImages[newIndex].getWidth();
          regionInfo[spriteType][newIndex][2] = (byte) frameImages[newIndex].getHeight();
        }
        newIndex++;

      }
      if (pIndex != -1) {
        // Palette regions are cached only when a slot was found; otherwise they are rebuilt per
        // sprite.
        for (int i = Sprite.regionData[spriteType][targetsToLoad][0] & 0xFF; i < (Sprite.regionData[spriteType][targetsToLoad].length - 1) / 2; i++) {

          imageCache[spriteType][pIndex][newIndex] = frameImages[newIndex];
          if (frameImages[newIndex] != null) {
            regionInfo[spriteType][newIndex][1] = (byte) frameImages[newIndex].getWidth();
            regionInfo[spriteType][newIndex][2] = (byte) frameImages[newIndex].getHeight();
          }
          newIndex++;
        }
      }
    }
  }
  /** Find matching palette linear search to add new color matrix or check to
  reference existing color matrix */
  private static final int findSlot(int type, short[] pal) {
    // Search starts at slot 1 since slot 0 is reserved for base images.
    int pIndex = 0;
    if (pal == null || pal.length == 0) {
      return 0;
    }

    boolean loop = true;

    while (loop) {
      pIndex++;
      if (pIndex == paletteCache[type].length) {
        pIndex = -1;
        loop = false;
        continue;
      }

      short[] comp;
      // A free slot takes a copy of the palette and a fresh image array.
      if ((comp = paletteCache[type][pIndex]) == null) {
        loop = false;
        paletteCache[type][pIndex] = new short[pal.length];
        imageCache[type][pIndex] = new Image[regionCount[type] & 0xFF];
        for (int i = 0; i < pal.length; i++) {
          paletteCache[type][pIndex][i] = pal[i];  
        }
        continue;
      }

      // Palettes of a different length never match.
      if (pal.length == comp.length) {
        loop = false;
        for (int i = 0; i < pal.length; i++) {
          if (pal[i] != comp[i]) {
            loop = true;
          }
        }
      } 
    } 
    return pIndex;
  }
  
  private void releaseImages() {
    if (paletteSlot != -1) {
      refCount[spriteId][paletteSlot]--;
      // With forceRelease the slot is dropped even if other sprites still reference it.
      if (refCount[spriteId][paletteSlot] == 0 || forceRelease) {
        imageCache[spriteId][paletteSlot] = null;
        paletteCache[spriteId][paletteSlot] = null;
      }
    }
  }
  //init things in memory based on sprite id
  private static final void loadData(int type) {
    try {
      // On any read error the trace is printed and the tables may be left partly filled.
      DataInputStream in = Camera.openStream("/40", type);
      int count = in.readUnsignedByte();
      regionData[type] = new byte[count][];
      byte countct = 0;
      for (int i = 0; i < count; i++) {
        int count2 = in.readUnsignedByte();
        // Summed in a byte and read back with & 0xFF, so up to 255 regions total.
        countct += count2;
        byte[] indexes = new byte[count2 * 2 + 1];
        regionData[type][i] = indexes;
        for (int k = 0; k < indexes.length; k++) {
          indexes[k] = in.readByte();

        }
      }
      //total region count
      regionCount[type] = countct;
      int frameCount = in.readUnsignedByte();
      frameData[type] = new byte[frameCount][][];
      for (int i = 0; i < frameCount; i++) {
        //load this frame
        count = 4;
        byte[] bounds = new byte[count];
        for (int k = 0; k < bounds.length; k++) {
          bounds[k] = in.readByte();
        } /// bounds done, center
        count = in.readUnsignedByte();

        byte[] center = new byte[count];
        for (int k = 0; k < center.length; k++) {
          center[k] = in.readByte();
        }

        // Two extra entries, since slots 0 and 1 hold bounds and the region list.
        count = in.readUnsignedByte() + 2;

        frameData[type][i] = new byte[count][];
        frameData[type][i][0] = bounds;
        frameData[type][i][1] = center;
        // load timing
        count = center.length * 3 + 1;
        for (int t = 2; t < frameData[type][i].length; t++) {
          frameData[type][i][t] = new byte[count];
          short time = in.readShort();
          // Stored in tens of ms, e.g. 250 ms becomes 25; advance multiplies back by 10.
          frameData[type][i][t][0] = (byte) (time / 10);
          for (int k = 1; k < frameData[type][i][t].length; k++) {
            frameData[type][i][t][k] = in.readByte();
          }
        }
      }
      in.close();
    } catch (Exception e) {  
      e.printStackTrace();

    }
    
  }

  public final void setPosition(int x, int y) {
      
      this.x = x;
      this.y = y;
  }
  
  public static final Sprite createSprite(int type) {
    return createSprite(type, null, (byte) -1, null);
  }

  public static final Sprite createSprite(int type, byte[] regionID, byte targetFormat, short[] targetColors) {
    if (type == -1) {
      return null;
    }
    // Every field is reset here because pooled instances keep old state.
    Sprite spr = (Sprite) pool.acquire();
    spr.spriteId = (short) type;
    spr.sequence = 0;
    spr.frameIndex = 0;
    spr.tickAccum = 0;
    spr.direction = 0;
    spr.flags = 0;
    spr.x = 0;
    spr.y = 0;
    spr.columns = 16;

    // Frame data is loaded once per sprite id and shared by all its instances.
    if (frameData[type] == null) {
      loadData(type);
    }

    spr.buildImages(regionID, targetFormat, targetColors);
    spr.refreshFrame(regionID);
    spr.loadBounds();
    spr.is3D = false;  
    spr.rotation = 0;
    return spr;
  }

  public void free() {
    // Images are released after the node is back in the pool.
    pool.release(this);
    reset();
  }

  public final void setColumns(int cols) {
    columns = (byte) cols;
  }

  public boolean advance(long delta) {  // advanceFrame, advances sprite
      // the frame index to the new position, or stops a one-pass animation when finished
    
    if ((flags & 4) == 0) { // not playing
      return false;
    }
    // Time still accumulates off screen, so on return several frames are caught up in one call.
    tickAccum += delta;
    if ((flags & 1) == 0 && (flags & 0x20) == 0) { // not on screen and not forced to animate
      return false;
    }
    int id;
    boolean advance = false;

    // e.g. duration byte 25 and 600 ms accumulated advances two frames and leaves 100 ms.
    for (int i = (currentFrame[0] & 0xFF) * 10; 
       tickAccum > i;
       i = (currentFrame[0] & 0xFF) * 10) {
      
      advance = true;

      frameIndex++;
      tickAccum -= i;
      id = columns * sequence + direction;
      byte[][] frame = frameData[spriteId][id];
      // Timing rows are counted from slot 2, so the count is length minus 2.
      if (frameIndex == frame.length - 2) {
        if ((flags & 8) != 0) { // stop after one pass
          // A one-pass run clears playing and one-pass bits on wrap and keeps frame 0.
          flags &= ~0xC;
          tickAccum = 0;
        }
        frameIndex = 0;
      }

      currentFrame = frame[2 + frameIndex];
    } 

    return advance;
  }

  public final void draw(Graphics graphics) {
    draw(graphics, x, y);
  }

  public final void draw(Graphics graphics, int posOffSetx, int posOffSety) {
    draw(graphics, posOffSetx, posOffSety, new short[] {0, 0, 240, 300});
  }
  //posOffSetx,y is an offset to add to draw the sprite 
  //maxBounds is not used; visibility is checked against a 240x300 screen
  public void draw(Graphics graphics, int posOffSetx, int posOffSety, short[] maxBounds) {
    int offSetx = posOffSetx,  offSety = posOffSety;
    if (rotation != 0) {
      Camera.rotatePoint(posOffSetx << 12, posOffSety << 12, rotation, scratchPoint);
      // round back from 20.12 fixed point
      posOffSetx = scratchPoint[0] + 2048 >> 12;
      posOffSety = scratchPoint[1] + 2048 >> 12;
    }
    int id = columns * sequence + direction;
      //array of frame bounds and center
    byte[] mainFrame = frameData[spriteId][id][0];
    // keeps bounds of current frame for the list
    bounds[2] = (short) (mainFrame[2] & 0xFF);
    bounds[3] = (short) (mainFrame[3] & 0xFF);

    int relativePosX = posOffSetx + mainFrame[0];
    int relativePosY = posOffSety + mainFrame[1];

    // Visibility bits are cleared first so an off-screen sprite ends with both unset.
    flags &= ~1;
    flags &= ~2;
    if (relativePosX + bounds[2] <= 0
        || relativePosY + bounds[3] <= 0
        || relativePosX >= 240
        || relativePosY >= 300) {
      return;
    }

    flags |= 1; // on screen
    bounds[0] =(short) relativePosX;
    bounds[1] = (short) relativePosY;
    // Uses the unrotated offset, unlike bounds.
    drawBox[0] = (short)(offSetx + mainFrame[0]);
    drawBox[1] = (short) (offSety + mainFrame[1]);
    drawBox[2] = bounds[2];
    drawBox[3] = bounds[3];
    // Position is stored only when the sprite is visible.
    x = offSetx;
    y = offSety;

    int len = (currentFrame.length - 1) / 3;
    int en = 0;
    for (int k = 0; k < len; k++) {
      en = 3 * k + 1;
      int acc = 0;
      // Offsets following the index are signed bytes.
      if ((acc = currentFrame[en] & 0xFF) != 255) { // skip empty spaces
        Image p = frameImages[acc];
        int transform = regionInfo[spriteId][acc][0] & 0xFF;
        //look up map data initialized with regions on init
        graphics.drawRegion(p, 0, 0, (regionInfo[spriteId][acc][1] & 0xFF), (regionInfo[spriteId][acc][2] & 0xFF), transform,
                posOffSetx + currentFrame[++en], posOffSety + currentFrame[++en], Graphics.LEFT | Graphics.TOP);
      }
    }
  }

  /**
   * Only bounds x and y change; position and flags stay as they are.
   */
  public boolean moveIfOnScreen(int newPosX, int newPosY) {
    int id = columns * sequence + direction;
    //array of frame bounds and center
    byte[] mainFrame = frameData[spriteId][id][0];
    int relativePosX = newPosX + mainFrame[0];
    int relativePosY = newPosY + mainFrame[1];

    int bw = mainFrame[2] & 0xFF;
    int bh = mainFrame[3] & 0xFF;
    if (relativePosX + bw <= 0
        || relativePosY + bh <= 0
        || relativePosX >= 240
        || relativePosY >= 300) {
      return false;
    }
    bounds[0] = (short) (relativePosX);
    bounds[1] = (short) (relativePosY);

    return true;
  }

  public final boolean isActive() {
    if ((flags & 4) != 0) {
      return true;
    }
    return false;
  }

  public void setDirection(int index) {
    direction = (byte) index;
    // frameIndex is kept, so the new entry needs at least that many timing rows.
    refreshFrame(null);
  }

  public void setSequence(int index) {
    sequence = (byte) index;
    frameIndex = 0;
    tickAccum = 0;
    refreshFrame(null);
  }

  public final void setFrame(int index) {
    //calculate new sequence and direction index based on columns
    direction = (byte) (index % columns);
    setSequence(index / columns);
    
    loadBounds();
  }

  public final void play(boolean oneshot) {
    // Sets playing and stop-after-one-pass.
    flags |= 0xC; // playing, stop after one pass
    if (oneshot) {
      flags |= 0x20; // also animate while not on screen
    }
    frameIndex = tickAccum = 0;
  }

  public final void playLoop() {
    // Sets the same bits as play(true).
    play(true);
  }
  
  public final void activate() {
    // Plays looping: playing set, one-pass cleared.
    flags |= 4;
    flags &= ~8;
    tickAccum = 0;
    frameIndex = 0;
  }

  /**
   * The regionID argument is not used.
   */
  public final void refreshFrame(byte[] regionID) {
    updateFrame();
  }

  private void updateFrame() {

    int id = columns * sequence + direction;
    currentFrame = frameData[spriteId][id][2 + frameIndex];
  
  }
}
