/*
 * Keeps 3D mesh sprites on the screen and shares each loaded model through a 20-slot static cache.
 * obtainWithTexture builds a key from model id, color and sprite id, then takes the mesh from the
 * cache or loads it, registers it, and gives the sprite its own clone. Each cache slot counts its
 * users, and reset empties the slot when the last user lets go. draw and moveIfOnScreen map screen
 * positions into world space through Camera, checking against the view extents widened by the
 * mesh's bounding radius. Several static scratch arrays are shared by every instance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

public final class MeshSprite extends Sprite {

  private int        handle;
  public byte        projectionMode;
  private int        radius;
  public boolean     shown;
  private short      size;
  public Node        node;


  // Shared mesh cache and reference counts per slot
  private static Mesh[]  meshes          = new Mesh[20];
  private static short[] useCount        = new short[20];

  /**
   * Scratch output for the Camera world conversions, read as x at index 0 and depth at index 2.
   */
  private static int[]       screenBox   = new int[3];

  
  private static Transform   tcTransform = new Transform();
  /**
   * Filled by VertexBuffer.getPositions with the position scale at index 0 and the x/y/z bias at
   * indices 1 to 3.
   */
  private static float[]     scaleBias   = new float[4];

  
  private static NodePool pool = new NodePool(new MeshSprite(), 100, 1);

  public final ListNode newInstance() {
    return new MeshSprite();
  }

  public final void reset() {
    int index;

    // Clones keep the user id of their cached source, so the count of that source slot is dropped
    // here.
    if ((index = findByUserId(node.getUserID())) != -1) {
      if (--useCount[index] <= 0) {
        clearSlot(index);
      }
    }

    node = null;
    super.reset();
  }

  
  // Computes the x/z extents of the mesh in 20.12 fixed point
  private static final void computeBounds(Mesh mesh, boolean widen, int[] outXY) {
    Transform t = tcTransform;
    VertexBuffer vb;
    int vCount;

    // An empty vertex buffer yields a zero box.
    if ((vCount = (vb = mesh.getVertexBuffer()).getVertexCount()) == 0) {
      outXY[2] = outXY[3] = outXY[0] = outXY[1] = 0;
      return;
    }

    float[] v = scaleBias;
    VertexArray va = vb.getPositions(v);
    float[] fout = new float[vCount * 4];

    // Translate then scale gives p*scale + bias, which is how M3G decodes stored positions.
    // transform writes 4 floats per vertex (x, y, z, w), so x sits at i and z at i+2.
    t.setIdentity();
    t.postTranslate(v[1], v[2], v[3]);
    t.postScale(v[0], v[0], v[0]);
    t.transform(va, fout, true);

    int i = 0;
    int x;
    int y;

    // Seeds the box with the first vertex; with widen the box already in outXY is widened
    // instead.
    if (!widen) {
      // The box is laid out as [minX, minZ, maxX, maxZ]. The mesh's y is not used.
      outXY[0] = outXY[2] = (int)(fout[0] * 4096.0f);
      outXY[1] = outXY[3] = (int)(fout[2] * 4096.0f);
      i = 4;
    }

    for (; i < vCount * 4; i += 4) {
      x = (int)(fout[i]   * 4096.0f);
      y = (int)(fout[i+2] * 4096.0f);

      if (x < outXY[0]) outXY[0] = x;
      else if (x > outXY[2]) outXY[2] = x;

      if (y < outXY[1]) outXY[1] = y;
      else if (y > outXY[3]) outXY[3] = y;
    }
  }

  /**
   * Returns the length of the corner vector built from the largest absolute x and z extents. For a
   * box [-8192, -4096, 4096, 12288], x becomes 8192 and y becomes 12288. The squares shifted by 12
   * are 16384 and 36864, their sum over 4096 is 13.0, and sqrt(13)*4096 gives about 14768 (3.606
   * in 20.12).
   */
  private static final int boundRadius(Mesh mesh) {
    int[] box;
    int  x;
    int  y;

    box = new int[4];
    computeBounds(mesh, false, box);
    x = ( box[0] >= 0 ? box[0] : -box[0] );
    y = ( box[1] >= 0 ? box[1] : -box[1] );

    int maxX = ( box[2] >= 0 ? box[2] : -box[2] );
    int maxY = ( box[3] >= 0 ? box[3] : -box[3] );

    x = ( x >= maxX ? x : maxX );
    y = ( y >= maxY ? y : maxY );

    return (int)((float)Math.sqrt(((int)((long)x * (long)x >> 12) +
        (int)((long)y * (long)y >> 12)) / 4096.0f) * 4096.0f);
  }

  private boolean isOnScreen(int[] xy) {
    int x0 = xy[0];
    int y0 = xy[2];
    int x = Camera.getViewHalfWidth();
    int y = Camera.getViewHalfDepth();

    // The view half extents are widened by the radius, so a mesh whose centre is just outside the
    // view but whose body overlaps it still counts as on screen.
    if (x0 <= -x - radius || x0 >= x + radius ||
        y0 <= -y - radius || y0 >= y + radius) {
      return false;
    }

    return true;
  }

  
  /**
   * The mesh is taken out of its group because an M3G node can have only one parent, and it is
   * later added elsewhere.
   */
  private static final Mesh findMesh(Group group) {
    int i;
    Node child;

    for (i = 0; i < group.getChildCount(); ++i) {
      if ((child = group.getChild(i)) instanceof Mesh) {
        group.removeChild(child);
        return (Mesh)child;
      }
    }

    return null;
  }

  private static final Mesh loadMesh(String filename) {
    Object3D[] objs;
    int   i;

    try {
      // A load failure returns null rather than throwing.
      objs = Loader.load(filename);
    }
    catch (Exception ex) {
      return null;
    }

    for (i = 0; i < objs.length; ++i) {
      if (objs[i] instanceof World) {
        return findMesh((World)objs[i]);
      }
    }

    return null;
  }

  /**
   * Only the vertex buffer is duplicated. Index buffers and appearances stay shared with the
   * source, and the user id is copied so that reset can find the cache slot.
   */
  private static final Mesh cloneMesh(Mesh mesh) {
    int submeshCount;
    Mesh newmesh;
    VertexBuffer vb;
    IndexBuffer ib[];
    Appearance[] appearance;
    int i;

    submeshCount = mesh.getSubmeshCount();

    vb = (VertexBuffer)mesh.getVertexBuffer().duplicate();

    ib = new IndexBuffer[submeshCount];
    appearance = new Appearance[submeshCount];

    for (i = 0; i < submeshCount; ++i) {
      ib[i] = mesh.getIndexBuffer(i);
      appearance[i] = mesh.getAppearance(i);
    }

    newmesh = new Mesh(vb, ib, appearance);
    newmesh.setUserID(mesh.getUserID());

    return newmesh;
  }

  private static Appearance[] cloneAppearances(Mesh mesh) {
    int num = mesh.getSubmeshCount();
    
    Appearance[] appear = new Appearance[num];
    
    // A submesh without an appearance keeps none, and one without a texture gets no copy of it.
    for (int i = 0; i < num; i++) {
      if (mesh.getAppearance(i) == null) continue;
      appear[i] = (Appearance)mesh.getAppearance(i).duplicate();
      if (appear[i].getTexture(0) == null) continue;
      Texture2D t2d = (Texture2D)appear[i].getTexture(0).duplicate();
      appear[i].setTexture(0, t2d);
    }
  
    return appear;
  }

  
  private static final int freeSlot() {
    for (int i = 0; i < 20; ++i) {
      if (meshes[i] == null) return i;
    }
    return -1;
  }

  private static final int findByUserId(int userId) {
    for (int i = 0; i < 20; ++i) {
      if (meshes[i] != null && meshes[i].getUserID() == userId) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Matches only the low byte of the key, so any cached variant of the same model is found
   * whatever its sprite id or color.
   */
  private static final int findByModelId(int userId) {
    byte shortId = (byte)(userId & 0xFF);
    for (int i = 0; i < 20; ++i) {
      if (meshes[i] != null && (byte)(meshes[i].getUserID() & 0xFF) == shortId) {
        return i;
      }
    }
    return -1;
  }

  private static final int registerMesh(int userId, Mesh mesh) {
    int slot;

    if ((slot = MeshSprite.freeSlot()) != -1) {
      mesh.setUserID(userId);
      meshes[slot] = mesh;
    }
    return slot;
  }

  
  private static final void clearSlot(int handle) {
    if (handle != -1) {
      meshes[handle] = null;
    }
  }

  
  public static final MeshSprite obtain(int id) {
    return obtainWithTexture(id, (short)-1, (byte)-1);
  }

  public static final MeshSprite obtainWithTexture(int id, short spriteId, byte color) {
    MeshSprite ms = (MeshSprite)pool.acquire();
    int fullId;
    int handle;
    int handle2;
    Mesh mesh;

    // Cache key: sprite id in the high 16 bits, color in bits 8-15, model id in the low byte
    fullId = id & 0xff | ((color & 0xff) << 8) | (spriteId & 0xffff) << 16;

    
    if ((handle = findByUserId(fullId)) != -1) {
      ms.node = cloneMesh(meshes[handle]);
      useCount[handle]++;
    }
    
    else if (spriteId != -1 && (handle2 = findByModelId(fullId)) != -1) {
      mesh = cloneMesh(meshes[handle2]);
      ms.node = mesh;
      ms.setTexture(Camera.getImage(spriteId, color, null), true);
      handle = registerMesh(fullId, mesh);
      // registerMesh returns -1 when the cache is full; the mesh is then used uncached.
      if (handle != -1) {
        useCount[handle] = 1;
      }
      // Like every later sprite of the key, this one draws a clone, so setAlpha leaves the cache.
      ms.node = cloneMesh(mesh);
    }
    
    else {
      // Nothing cached, so the model is loaded from the resource named after its id. The loaded
      // mesh becomes the cached master.
      mesh = loadMesh("/" + id + ".m3g");
      ms.node = mesh;
      if (spriteId != -1) {
        ms.setTexture(Camera.getImage(spriteId, color, null), false);
      }
      handle = registerMesh(fullId, mesh);
      if (handle != -1) {
        useCount[handle] = 1;
      }
      ms.node = cloneMesh(mesh);
    }

    // Sprite state starts cleared. drawBox and bounds begin off screen at -32768 with zero size
    // until draw sets them.
    ms.spriteId = (short)id;
    ms.flags = 0;
    ms.x = ms.y = ms.rotation = 0;
    ms.is3D = true;
    ms.shown = true;
    ms.projectionMode = 0;
    ms.bounds[1] = ms.bounds[0] = ms.drawBox[1] = ms.drawBox[0] = -32768;
    ms.bounds[3] = ms.bounds[2] = ms.drawBox[3] = ms.drawBox[2] = 0;
    ms.size = 16;
    // Computed on the clone, which shares its vertex data with the cached mesh.
    ms.radius = MeshSprite.boundRadius((Mesh)ms.node);

    ms.handle = Camera.allocHandle();
    Camera.addNode(ms.handle, ms.node);
    // A scope of 0 keeps the node out of rendering until draw decides it is visible.
    ms.node.setScope(0);

    return ms;
  }

  public final void free() {
    // The node is taken out of the Camera scene before the sprite returns to the pool.
    Camera.removeNode(handle, node);
    pool.release(this);
    reset();
  }

  public final boolean advance(long deltaTime) {
    return false;
  }

  public final void setSequence(int seq) {
  }

  public final void setDirection(int dir) {
  }

  public final void hide() {
    node.setScope(0);
  }

  
  public final void draw(Graphics g, int x, int y, short[] roi) {
    int half;

    
    this.x = x;
    this.y = y;
    
    // Bit 0 of flags records whether the mesh was placed on screen in this call.
    flags &= ~1;
    
    half = (size >> 1);

    
    bounds[0] = drawBox[0] = (short)(x - half);
    bounds[1] = drawBox[1] = (short)(y - half);
    bounds[2] = drawBox[2] = size;
    bounds[3] = drawBox[3] = size;

    
    if (!shown) {
      node.setScope(0);
      return;
    }

    
    int[] xy = screenBox;

    if (projectionMode == 0) {
      // Screen coordinates are shifted into 20.12 before conversion. The mode chooses orthographic
      // or perspective unprojection.
      Camera.toWorldOrtho(x << 12, y << 12, rotation, xy);
    }
    else {
      Camera.toWorldPerspective(x << 12, y << 12, rotation, xy);
    }
    
    if (!isOnScreen(xy)) {
      node.setScope(0);
      return;
    }

    
    node.setScope(~0);
    // World coordinates come back in 20.12 and are turned into floats for M3G.
    node.setTranslation(xy[0] / 4096.0f, xy[1] / 4096.0f, xy[2] / 4096.0f);
    flags |= 1;

    // Project the world position back to screen coordinates for the bounds
    if (projectionMode == 0) {
      Camera.worldToScreen(xy[0], xy[1], xy[2], scratchPoint);
      // Adding 2048 before the shift rounds to the nearest pixel. With 20.12 values, 0x1800 (1.5)
      // gives 2.
      x = (short)(scratchPoint[0] + 2048 >> 12);
      y = (short)(scratchPoint[1] + 2048 >> 12);
      bounds[0] = (short)(x - half);
      bounds[1] = (short)(y - half);
    }
  }

  
  /**
   * Only positions the bounds and tests visibility. It does not move the node or change its scope.
   */
  public final boolean moveIfOnScreen(int x, int y) {
    bounds[0] = drawBox[0] = (short)x;
    bounds[1] = drawBox[1] = (short)y;

    int[] xy = screenBox;

    if (projectionMode == 0) {
      Camera.toWorldOrtho(x << 12, y << 12, rotation, xy);
    }
    else {
      Camera.toWorldPerspective(x << 12, y << 12, rotation, xy);
    }

    return isOnScreen(xy);
  }

  public final void setOrientationQuat(int w, int x, int y, int z) {
    node.setOrientation(w / 4096.0f, x / 4096.0f, y / 4096.0f, z / 4096.0f);
  }

  public final void setOrientationEuler(int roll, int pitch, int yaw) {
    // Angles are in 20.12 fixed point. Roll is about Z, then pitch about X and yaw about Y are
    // applied with preRotate.
    node.setOrientation(roll / 4096.0f, 0.0f, 0.0f, 1.0f);
    node.preRotate(pitch / 4096.0f, 1.0f, 0.0f, 0.0f);
    node.preRotate(yaw / 4096.0f, 0.0f, 1.0f, 0.0f);
  }

  public final void setUniformScale(int s) {
    float sf = s / 4096.0f;
    node.setScale(sf, sf, sf);
  }

  public final void setScale(int x, int y, int z) {
    node.setScale(x / 4096.0f, y / 4096.0f, z / 4096.0f);
  }
  
  public final void setAlpha(byte alpha) {
    if (node == null || (node instanceof Mesh) == false) return;
    
    Mesh mesh = (Mesh)node;
    
    int subMeshCount = mesh.getSubmeshCount();
    
    for (int sm = 0; sm < subMeshCount; sm++) {
      Appearance appear = mesh.getAppearance(sm);
      if (appear == null) continue;
      Material mat = appear.getMaterial();
      CompositingMode cm = appear.getCompositingMode();
      if (mat == null || cm == null) continue;
      // Clones share the appearance with the cached mesh, so this mesh takes its own copies first.
      appear = (Appearance)appear.duplicate();
      mat = (Material)mat.duplicate();
      cm = (CompositingMode)cm.duplicate();
      appear.setMaterial(mat);
      appear.setCompositingMode(cm);
      mesh.setAppearance(sm, appear);
      
      int color = mat.getColor(Material.DIFFUSE);
      
      // Full alpha (byte -1) switches to plain replace so the opaque case is drawn without blending.
      if ((alpha & 0xff) == 255) {
        mat.setColor(Material.DIFFUSE, color & 0x00ffffff);
        cm.setBlending(CompositingMode.REPLACE);
      }
      else {
        mat.setColor(Material.DIFFUSE, color & 0x00ffffff | ((alpha & 0xff) << 24));
        cm.setBlending(CompositingMode.ALPHA);
      }
    }
  }

  public final void setTexture(Image img, boolean clone) {
    if (node == null || (node instanceof Mesh) == false) return;
    
    Mesh mesh = (Mesh)node;

    int subMeshCount = mesh.getSubmeshCount();
    boolean hasTexture = false;
    // Scans only until a submesh with a textured first unit is found. A mesh with none is left
    // unchanged.
    for (int sm = 0; sm < subMeshCount && !hasTexture; ++sm) {
      Appearance appear = mesh.getAppearance(sm);
      if (appear == null) continue;

      Texture2D t = appear.getTexture(0);
      hasTexture = t != null && t.getImage() != null;
    }
    if (!hasTexture) return;
    
    // Image2D.RGB keeps no alpha channel from the image.
    Image2D newTextureImage = new Image2D(Image2D.RGB, img);
    // With clone set, every appearance and texture is copied first, so the new image does not
    // reach meshes that share them.
    if (clone) {  
      Appearance[] appears = cloneAppearances(mesh);
      for (int i = 0; i < subMeshCount; i++) {
        mesh.setAppearance(i, appears[i]);
      }
    }
    
    for (int a = 0; a < subMeshCount; a++) {
      Appearance appear = mesh.getAppearance(a);
      if (appear == null) continue;

      Texture2D t = appear.getTexture(0);
      if (t != null && t.getImage() != null) {
        t.setImage(newTextureImage);
      }
    }
  }
}
