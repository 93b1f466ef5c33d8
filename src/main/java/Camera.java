import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.World;

/**
 * The game's canvas and loop: it builds the scenes, advances every sprite, lets the guns and
 * planes find each other, flies the player's plane by the keys, scrolls the 240 x 300 view after
 * it and paints the battlefield with the counters below. Angles are degrees with y up on the
 * battlefield; 3D positions are 20.12 fixed point.
 */
public final class Camera extends Canvas implements Runnable, CommandListener {

  /** the view on the canvas */
  private static final int VIEW_WIDTH = 240;
  private static final int VIEW_HEIGHT = 300;
  /** side of a battlefield cell */
  private static final int CELL = 32;
  /** how near a unit must be for another unit to notice it */
  private static final int DETECT_RANGE = 150;
  /** how near two planes must be to collide */
  private static final int COLLIDE_RANGE = 10;
  /** height of the 3D camera above the ground, in world units */
  private static final int EYE_HEIGHT = 160;
  /** the player's side; the other side is 1 */
  private static final int PLAYER_SIDE = 0;
  private static final int ENEMY_SIDE = 1;
  /** groups of the counters: the player's side, enemy planes, enemy guns */
  private static final int ENEMY_PLANES = 1;
  private static final int ENEMY_GUNS = 2;
  private static final int SCENES = 3;
  /** sprite types of the effects Camera creates */
  private static final int MUZZLE = 5;
  private static final int BOMB_LAUNCH = 7;
  private static final int SHELL_BURST = 11;
  private static final int IMPACT_SMOKE = 12;
  /** colours of the battlefield cells: grass, field, crater */
  private static final int[] CELL_COLOURS = {0x6A9A4C, 0x8FB660, 0x4A3A2A};

  /** the left soft key's code */
  private static final int SOFT_LEFT = -6;
  /** key bits */
  private static final int KEY_LEFT = 1, KEY_RIGHT = 2, KEY_BOOST = 4, KEY_SLOW = 8, KEY_FIRE = 16,
      KEY_ROLL = 32, KEY_LOOP = 64, KEY_BOMB = 128, KEY_DEBUG = 256;
  /** the key pressed and the action it runs */
  private static final int[][] PRESS_ACTIONS = {{KEY_BOOST, 19}, {KEY_SLOW, 25}, {KEY_ROLL, 17},
      {KEY_LOOP, 18}, {KEY_BOMB, 15}, {KEY_DEBUG, 16}};

  /**
   * 1000 times the sine of each whole degree, rounded to the nearest: SIN[30] = 500, SIN[90] =
   * 1000, SIN[270] = -1000. Every value fits a short.
   */
  private static final short[] SIN = new short[360];

  static {
    for (int a = 0; a < 360; a++) {
      SIN[a] = (short) Math.floor(Math.sin(Math.toRadians(a)) * 1000 + 0.5);
    }
  }

  /**
   * Static, so destroy() can end the loop with no instance at hand; the constructor sets it again
   * for a new canvas.
   */
  private static boolean running = true;
  private static boolean paused;
  private final Display display;
  private final Command exitCommand = new Command("Exit", Command.EXIT, 1);
  private int heldKeys;
  private int pressedKeys;
  /**
   * Starts at -1 so the first nextScene, run by the constructor, gives (-1 + 1) % 3 = scene 0.
   */
  int scene = -1;
  /** time left on the scene banner */
  private static long bannerTime;

  /** the player's plane, flown by the keys */
  public static Unit player;
  /** the sprite the view follows; it never goes to phase 9 */
  public static Sprite2 focus;
  public static int focusGroup = PLAYER_SIDE;
  /** 1: units respawn; 3: units inside Unit's bound rectangle leave and re-enter */
  public static int difficulty;
  /** group whose parked guns are hunted, -1 any */
  public static short huntedGroup = -1;
  /** set while the player's plane rolls, loops or goes down: the keys wait */
  public static boolean keysWait;
  public static boolean debugMode;
  /** the scene banner covers the view */
  public static boolean bannerShown;
  /** 2 recolours the guns */
  public static int mode;
  /** the sequence of the next sprite built, -1 none */
  public static int nextSequence = -1;

  public static int bonusKeys;
  public static int bonusStars;
  public static int tierZeroCount;
  public static int tierOneCount;
  public static int lastArtillerySlot;

  public static int mapWidth = 480;
  public static int mapHeight = 960;
  public static int margin = 16;
  public static int wrapMinX;
  public static int wrapMinY;
  /** the view's left and top edges are at world -scrollX, -scrollY */
  public static int scrollX;
  public static int scrollY;
  /** the view's offset on the canvas */
  public static int baseX;
  public static int baseY;
  /** the same offset, under the names Unit reads */
  public static int clipX;
  public static int clipY;
  /** altitude of each layer, 20.12 */
  public static int[] layerAltitude = new int[8];
  private static byte[][] cells;

  /** every unit: what the guns shoot */
  public static SlotList units = new SlotList(20);
  /** the enemy's units */
  public static SlotList enemyUnits = new SlotList(20);
  /** every gun: what bombs and hunters hit */
  public static SlotList guns = new SlotList(50);
  /** the enemy's guns: the waypoints of a captured unit */
  public static SlotList enemyGuns = new SlotList(50);

  /** [kind][typeId]: 0 units, 1 guns */
  public static short[][][] types;

  private static World world = new World();
  /** the ground view (towers, guns, effects) and the air view (planes) */
  private static Group[] views = {new Group(), new Group()};
  private static int viewIndex;

  static {
    for (int i = 0; i < layerAltitude.length; i++) {
      // Layer i flies at 8 + 4i units: layer 0 at 8 << 12 = 32768, layer 7 at 36 << 12.
      layerAltitude[i] = (8 + 4 * i) << 12;
    }
    world.addChild(views[0]);
    world.addChild(views[1]);
  }

  public Camera(Display display) {
    this.display = display;
    running = true;
    paused = false;
    setFullScreenMode(true);
    addCommand(exitCommand);
    setCommandListener(this);
    // The type tables come first, because nextScene builds every plane and gun through unit() and
    // gun(), which read types.
    types = Sprite2.readScripts(openStream("/types.dat"));
    Sprite2.scripts = Sprite2.readScripts(openStream("/scripts.dat"));
    // Set before nextScene, which clears it and, in the hunt scene, fills it.
    Unit.reserveList = new SlotList(50);
    nextScene();
  }

  /****************************** LIFE *************************************/

  /**
   * Shown again: the keys start afresh and the loop goes on, once more after the display's pending
   * events, as the phone may hide a canvas that is set current again after it has shown it.
   */
  public void showNotify() {
    // A key held while the canvas was hidden may never report its release, so every key starts up.
    heldKeys = pressedKeys = 0;
    paused = false;
    display.callSerially(new Runnable() {
      public void run() {
        paused = false;
      }
    });
  }

  public void hideNotify() {
    paused = true;
  }

  /** goes on after a pause where it was */
  public static void resume() {
    paused = false;
  }

  /** ends the game thread */
  public static void destroy() {
    running = false;
  }

  public void commandAction(Command c, Displayable d) {
    if (c == exitCommand) {
      M.exit();
    }
  }

  public void run() {
    long last = System.currentTimeMillis();
    while (running) {
      long now = System.currentTimeMillis();
      // while paused the clock stands still, so there is no jump on resume
      if (!paused) {
        // A frame advances at most 100 ms, so after a stall the game slows down rather than jumps.
        tick(Math.min(now - last, 100));
        repaint();
        // Waits until paint has run. Since tick and paint are synchronized on the canvas, a frame
        // is never painted half updated.
        serviceRepaints();
      }
      last = now;
      try {
        // The 40 ms sleep comes on top of the frame's work, so there are at most 25 frames a
        // second.
        Thread.sleep(40);
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  /** one frame of t ms */
  synchronized void tick(long t) {
    if (bannerTime > 0) {
      bannerTime -= t;
    }
    bannerShown = bannerTime > 0;
    // The keys act first, then every sprite moves, then detection sees the new positions; the view
    // follows last.
    flyPlayer(t);
    Sprite2.spriteList.update(t);
    Unit.updateArtillery(t);
    Unit.updateSpacing();
    Missile.updateSlots(t);
    detect();
    // The view centres on the player's plane but stops at the map's edges: posX 300 gives -180,
    // posX 100 gives 0, posY 880 gives -(960 - 300) = -660.
    scrollX = -Math.max(0, Math.min(mapWidth - VIEW_WIDTH, player.posX - VIEW_WIDTH / 2));
    scrollY = -Math.max(0, Math.min(mapHeight - VIEW_HEIGHT, player.posY - VIEW_HEIGHT / 2));
    // the scene ends with the player's plane or with the enemy
    if (player.phase == 8 && player.state == -1 || enemyUnits.count() == 0 && enemyGuns.count() == 0) {
      nextScene();
    }
  }

  /****************************** KEYS *************************************/

  protected void keyPressed(int keyCode) {
    // in full screen the phone shows no commands: its left soft key gives the Exit command
    if (keyCode == SOFT_LEFT) {
      commandAction(exitCommand, this);
      return;
    }
    // A key with no bit gives 0 and changes nothing.
    int bit = keyBit(keyCode);
    heldKeys |= bit;
    // A press stays recorded until the next frame reads it, so a key pressed and released between
    // frames still acts once.
    pressedKeys |= bit;
  }

  protected void keyReleased(int keyCode) {
    // Release clears only the held bit; a press not yet read still acts.
    heldKeys &= ~keyBit(keyCode);
  }

  private int keyBit(int keyCode) {
    switch (keyCode) {
      // Number keys are matched by code first, so their meaning wins over any game action the
      // phone also maps to them.
      case KEY_NUM1:
        return KEY_ROLL;
      case KEY_NUM3:
        return KEY_LOOP;
      case KEY_NUM7:
        return KEY_BOMB;
      case KEY_NUM9:
        return KEY_DEBUG;
    }
    switch (getGameAction(keyCode)) {
      case LEFT:
        return KEY_LEFT;
      case RIGHT:
        return KEY_RIGHT;
      case UP:
        return KEY_BOOST;
      case DOWN:
        return KEY_SLOW;
      case FIRE:
        return KEY_FIRE;
    }
    return 0;
  }

  /** the keys act on the player's plane unless it asked them to wait */
  private void flyPlayer(long t) {
    int pressed = pressedKeys;
    // Presses are taken and cleared even while the keys wait, so a press made then is dropped, not
    // kept for later.
    pressedKeys = 0;
    if (keysWait || player.phase == 1 || player.phase == 8) {
      return;
    }
    // Left wins when both turn keys are held.
    player.clearPendingTurn();
    if ((heldKeys & KEY_LEFT) != 0) {
      player.performAction(1, t);
    } else if ((heldKeys & KEY_RIGHT) != 0) {
      player.performAction(2, t);
    }
    player.updateTilt(t);
    for (int i = 0; i < PRESS_ACTIONS.length; i++) {
      // keysWait is read again for each entry. An action that sets it stops those after it in the
      // same frame, so the table's order is their priority.
      if ((pressed & PRESS_ACTIONS[i][0]) != 0 && !keysWait) {
        player.performAction(PRESS_ACTIONS[i][1], t);
      }
    }
    // Fire is a held key: it acts every frame while it is down.
    if ((heldKeys & KEY_FIRE) != 0 && !keysWait) {
      player.performAction(20, t);
    }
  }

  /****************************** PLAY *************************************/

  private static Sprite2[] items(SlotList list) {
    // A copy, so onDetect and onHit may change the lists without upsetting the walk over them.
    Sprite2[] all = new Sprite2[list.count()];
    list.resetCursor();
    for (int i = 0; i < all.length; i++) {
      all[i] = list.nextItem();
    }
    return all;
  }

  /** flying and not waiting, dying or gone */
  private static boolean inPlay(Sprite2 s) {
    return s.phase != 1 && s.phase < 7 && s.state != -1;
  }

  private static boolean near(Sprite2 a, Sprite2 b, int range) {
    int dx = a.posX - b.posX;
    int dy = a.posY - b.posY;
    // Squared distances, with no root: a range of 150 compares against 22500. The map's size keeps
    // dx * dx well inside an int.
    return dx * dx + dy * dy <= range * range;
  }

  /** the guns and planes hear of the planes of the other side within range; planes that meet collide */
  private static void detect() {
    Sprite2[] planes = items(units);
    Sprite2[] gunItems = items(guns);
    for (int i = 0; i < gunItems.length; i++) {
      short[] record = types[1][gunItems[i].typeId];
      // The kind 1 fields start at record[0] + 2, and range is the sixth of them; with record[0] =
      // 3 it is at index 10.
      int range = record[record[0] + 2 + 5];
      for (int k = 0; k < planes.length; k++) {
        // state is the side, so a gun ignores planes of its own side and any out of play.
        if (planes[k].state != gunItems[i].state && inPlay(planes[k]) && near(gunItems[i], planes[k], range)) {
          gunItems[i].onDetect(planes[k]);
        }
      }
    }
    for (int i = 0; i < planes.length; i++) {
      // Every ordered pair is visited, so both planes of a pair hear of each other. The collision
      // below is kept to k > i so it runs once per pair.
      for (int k = 0; k < planes.length; k++) {
        Sprite2 a = planes[i];
        Sprite2 b = planes[k];
        if (a.state == b.state || !inPlay(a) || !inPlay(b)) {
          continue;
        }
        if (near(a, b, DETECT_RANGE)) {
          a.onDetect(b);
        }
        // While either plane is dirty, the pair does not collide.
        if (k > i && near(a, b, COLLIDE_RANGE) && !((Unit) a).dirty && !((Unit) b).dirty) {
          a.onHit(b);
          b.onHit(a);
        }
      }
    }
  }

  /** a shell ended in this cell: it is cratered */
  public static void craterCell(int cx, int cy) {
    // A cell outside the map, negative ones included, is ignored.
    if (cy >= 0 && cy < cells.length && cx >= 0 && cx < cells[0].length) {
      cells[cy][cx] = 2;
    }
  }

  public static int[] toCellCoords(int x, int y) {
    // The shift matches CELL = 32: x = 100 gives cell 3, and x = -1 gives -1, which craterCell
    // ignores.
    return new int[] {x >> 5, y >> 5};
  }

  /** the banner gives way to a unit waiting to re-enter */
  public static void hideBanner() {
    bannerTime = 0;
  }

  /****************************** SCENES *************************************/

  /** clears what the last scene left and builds the next */
  void nextScene() {
    // Everything of the last scene, counters too, goes before anything new is built.
    Sprite2.spriteList.clearItems(true);
    units.clear();
    enemyUnits.clear();
    guns.clear();
    enemyGuns.clear();
    Unit.reserveList.clear();
    Unit.clearAll();
    Missile.clearSlots();
    Sprite2.resetCounters();
    scene = (scene + 1) % SCENES;
    bannerTime = 1500;
    keysWait = false;
    difficulty = 0;
    mode = 0;
    huntedGroup = -1;
    // 960 / 32 = 30 rows of 480 / 32 = 15 cells.
    cells = new byte[mapHeight / CELL][mapWidth / CELL];
    for (int cy = 0; cy < cells.length; cy++) {
      for (int cx = 0; cx < cells[cy].length; cx++) {
        // Cells where 7cx + 3cy is a multiple of 5 are fields: (0, 0), (1, 1), (2, 2) and so on,
        // about one in five.
        cells[cy][cx] = (byte) ((cx * 7 + cy * 3) % 5 == 0 ? 1 : 0);
      }
    }
    // One of each effect per artillery slot, made after the sprite list was cleared.
    for (int i = 0; i < 3; i++) {
      Unit.artilleryModels[i] = Sprite.createSprite(BOMB_LAUNCH);
      Unit.artilleryShells[i] = Sprite.createSprite(SHELL_BURST);
      Missile.frontBurstEffect[i] = Sprite.createSprite(IMPACT_SMOKE);
    }
    // The player's plane comes before the scene's own units, since they anchor on it. It starts
    // with five bombs.
    player = unit(0, PLAYER_SIDE, 240, 880, 90);
    player.setReserve(5);
    focus = player;
    switch (scene) {
      case 0:
        buildBattle();
        break;
      case 1:
        buildFormation();
        break;
      default:
        buildHunt();
        break;
    }
  }

  /** aiMode 0: an escort, fighters, a bomber on a hold timer, a mesh plane, an ordered wave, guns and towers */
  private void buildBattle() {
    unit(5, PLAYER_SIDE, 200, 900, 90).setStance(3);
    Unit fighter = unit(1, ENEMY_SIDE, 200, 600, 270);
    fighter.setStance(1);
    fighter.markSlot(1);
    fighter.setOverlaysEnabled(true);
    Unit second = unit(1, ENEMY_SIDE, 290, 560, 270);
    second.setStance(2);
    second.markSlot(1);
    Unit bomber = unit(2, ENEMY_SIDE, 240, 420, 270);
    bomber.setStance(2);
    bomber.setAutoFire(true);
    bomber.setHold(60);
    Unit mesh = unit(3, ENEMY_SIDE, 320, 500, 200);
    mesh.setStance(3);
    mesh.setMeshShadow(200);
    Unit wave = unit(1, ENEMY_SIDE, 100, 300, 270);
    wave.setStance(4);
    wave.waitSlot = 0;
    wave.stop();
    gun(0, ENEMY_SIDE, 160, 640, true);
    gun(0, ENEMY_SIDE, 330, 470, true);
    gun(1, ENEMY_SIDE, 240, 300, false);
    gun(0, PLAYER_SIDE, 280, 820, true);
    tower(120, 760);
    tower(370, 700);
  }

  /**
   * aiMode 1, difficulty 1, mode 2: a leader anchored on the player's plane within detection range,
   * two wingmen and a textured mesh plane anchored on the leader, and a timed ordered wave. In
   * aiMode 1 a plane engages at the speed it had when anchored, so each is anchored once its speed
   * is set.
   */
  private void buildFormation() {
    difficulty = 1;
    mode = 2;
    Unit.setAiMode(1);
    Unit leader = unit(1, ENEMY_SIDE, 240, 740, 270);
    leader.setAnchor(player);
    leader.setStance(2);
    // its death releases the planes that follow it
    leader.inList = true;
    for (int i = -1; i <= 1; i += 2) {
      Unit wingman = unit(1, ENEMY_SIDE, 240 + 30 * i, 710, 270);
      wingman.setStance(1);
      wingman.setAnchor(leader);
    }
    Unit mesh = unit(4, ENEMY_SIDE, 150, 680, 300);
    mesh.setStance(2);
    mesh.setAnchor(leader);
    Unit wave = unit(1, ENEMY_SIDE, 380, 200, 270);
    wave.setAnchor(player);
    wave.setStance(5);
    wave.timerLimit = 10000;
    wave.stop();
    gun(0, ENEMY_SIDE, 150, 600, true);
    gun(2, ENEMY_SIDE, 330, 620, true);
    gun(0, ENEMY_SIDE, 240, 380, false);
    tower(400, 820);
  }

  /** aiMode 2, difficulty 3: the player's hunters bomb parked guns; fighters leave and re-enter */
  private void buildHunt() {
    difficulty = 3;
    Unit.setAiMode(2);
    Unit.edgeIndex = 0;
    int[][] spots = {{80, 620}, {200, 520}, {360, 600}, {300, 380}};
    for (int i = 0; i < spots.length; i++) {
      // The parked guns go to reserveList before the hunters exist, so findNewTarget has guns to
      // take.
      Unit.reserveList.add(gun(0, ENEMY_SIDE, spots[i][0], spots[i][1], true));
    }
    for (int i = 0; i < 2; i++) {
      Unit hunter = unit(5, PLAYER_SIDE, 180 + 120 * i, 900, 90);
      hunter.setStance(2);
      hunter.setReserve(3);
      hunter.findNewTarget();
    }
    for (int i = 0; i < 2; i++) {
      Unit fighter = unit(1, ENEMY_SIDE, 60 + 40 * i, 560 + 60 * i, 270);
      fighter.setStance(1);
      fighter.autoUpdate = true;
    }
    unit(3, ENEMY_SIDE, 300, 300, 250).setStance(2);
    tower(420, 880);
  }

  /** a unit of type table kind 0: [speed, turn rate, ammo, weaponType, tier, range, flag] */
  static Unit unit(int type, int state, int x, int y, int heading) {
    Unit u = Unit.obtain(type);
    short[] record = place(u, state, x, y, ENEMY_PLANES);
    // Start of the kind 0 fields; record[0] = 3 puts speed at 5 and flag at 11.
    int s = record[0] + 2;
    u.setHome(x, y);
    u.heading = (short) heading;
    u.speed = u.cruiseSpeed = record[s];
    u.targetSpeed = record[s];
    // Top speed is the type's speed plus 40, so a speed of 60 gives 100.
    u.maxSpeed = record[s] + 40;
    u.turnRate = record[s + 1];
    u.ammo = u.maxAmmo = record[s + 2];
    u.weaponType = record[s + 3];
    u.tier = record[s + 4];
    u.autoAim = u.animated = u.speedUpdate = u.boundaryBounce = true;
    u.loadPrimaryModel();
    u.loadSecondaryModel(MUZZLE);
    u.loadEffectModels();
    u.updateMode();
    // Every plane goes in units, but only the other side's in enemyUnits, which must empty for the
    // scene to end.
    units.add(u);
    if (state != PLAYER_SIDE) {
      enemyUnits.add(u);
    }
    return u;
  }

  /**
   * a gun of type table kind 1: [fuse delay, hit chance, 0, 0, tier, range, flag]; null once the
   * missile pool is empty
   */
  static Missile gun(int type, int state, int x, int y, boolean tracked) {
    Missile m = Missile.obtain(type);
    // An empty pool builds nothing and adds nothing to the lists.
    if (m == null) {
      return null;
    }
    short[] record = place(m, state, x, y, ENEMY_GUNS);
    int s = record[0] + 2;
    m.hitChance = record[s + 1];
    m.tier = record[s + 4];
    if (tracked) {
      m.setAsMissile(record[s], record[s + 2], record[s + 3], record[s + 4], record[s + 5]);
    } else {
      m.autoAim = true;
    }
    guns.add(m);
    if (state != PLAYER_SIDE) {
      enemyGuns.add(m);
    }
    return m;
  }

  /** sets a new sprite on its side at x, y, and gives its type record */
  private static short[] place(Sprite2 s, int state, int x, int y, int enemyGroup) {
    s.setState(state);
    s.setPosition(x, y);
    // The anchor starts where the sprite was placed.
    s.anchorX = s.posX;
    s.anchorY = s.posY;
    // groupIndex selects the counters: 0 for the player's side, otherwise ENEMY_PLANES or
    // ENEMY_GUNS, which index Sprite2.destroyed and leftField.
    s.groupIndex = state == PLAYER_SIDE ? PLAYER_SIDE : enemyGroup;
    return types[s.kind][s.typeId];
  }

  private static void tower(int x, int y) {
    // Towers go in none of the lists, so nothing shoots them and they keep no scene going.
    Tower t = Tower.obtain(200, (short) -1, (byte) -1);
    t.setPosition(x, y);
    t.anchorX = t.posX;
    t.anchorY = t.posY;
  }

  /****************************** PAINTING *************************************/

  protected synchronized void paint(Graphics g) {
    // Centres the 240-wide view: a 320-wide canvas gives 40, a 240-wide one 0. Only the horizontal
    // offset is computed here.
    baseX = clipX = (getWidth() - VIEW_WIDTH) / 2;
    // The whole canvas, margins included, is cleared to black first.
    g.setClip(0, 0, getWidth(), getHeight());
    g.setColor(0);
    g.fillRect(0, 0, getWidth(), getHeight());
    // Cells, sprites and 3D stay inside the view.
    g.setClip(baseX, baseY, VIEW_WIDTH, VIEW_HEIGHT);
    // Only the cells in view are drawn: scrollY = -660 gives rows 20 to 30, capped at 29 by the
    // map.
    for (int cy = -scrollY / CELL; cy <= (-scrollY + VIEW_HEIGHT) / CELL && cy < cells.length; cy++) {
      for (int cx = -scrollX / CELL; cx <= (-scrollX + VIEW_WIDTH) / CELL && cx < cells[cy].length; cx++) {
        g.setColor(CELL_COLOURS[cells[cy][cx]]);
        g.fillRect(baseX + cx * CELL + scrollX, baseY + cy * CELL + scrollY, CELL, CELL);
      }
    }
    // Later layers draw over earlier ones, and the 3D world, last, covers every 2D sprite.
    Sprite2.spriteList.paint(g);
    Sprite2.spriteList.paintBack(g);
    Sprite2.spriteList.paintFront(g);
    Unit.drawArtillery(g);
    Missile.paintSlots(g);
    Graphics3D g3d = Graphics3D.getInstance();
    g3d.bindTarget(g);
    g3d.render(world);
    g3d.releaseTarget();
    // Reopened so the counters below the view, at baseY + 300, can be drawn; the canvas must be
    // taller than 300 for them to show.
    g.setClip(0, 0, getWidth(), getHeight());
    if (debugMode) {
      paintDebug(g);
    }
    if (bannerShown) {
      g.setColor(0);
      g.fillRect(baseX, baseY + VIEW_HEIGHT / 2 - 12, VIEW_WIDTH, 24);
      g.setColor(0xFFFFFF);
      g.drawString("Scene " + (scene + 1), baseX + VIEW_WIDTH / 2, baseY + VIEW_HEIGHT / 2 - 8, Graphics.TOP | Graphics.HCENTER);
    }
    g.setColor(0xFFFFFF);
    // For example "K0 S0 G0/0 P0/0 A0 B5" at the start of a scene with no kills.
    g.drawString("K" + bonusKeys + " S" + bonusStars + " G" + tierZeroCount + "/" + tierOneCount
        + " P" + Sprite2.destroyed[ENEMY_PLANES] + "/" + Sprite2.leftField[ENEMY_PLANES]
        + " A" + Sprite2.destroyed[ENEMY_GUNS] + " B" + player.reserve,
        baseX, baseY + VIEW_HEIGHT, Graphics.TOP | Graphics.LEFT);
  }

  /** the sprites' boxes, 3D ones too, and the player's heat */
  private static void paintDebug(Graphics g) {
    g.setColor(0xFF00FF);
    Sprite2[] all = items(Sprite2.spriteList);
    for (int i = 0; i < all.length; i++) {
      Sprite m = all[i].model;
      // Only models with flag bit 1 get their bounds drawn.
      if (m != null && (m.flags & 1) != 0) {
        g.drawRect(baseX + m.bounds[0], baseY + m.bounds[1], m.bounds[2], m.bounds[3]);
      }
    }
    g.drawString("heat " + player.heat + (player.smoking ? " smoking" : ""), baseX, baseY, Graphics.TOP | Graphics.LEFT);
  }

  /****************************** DATA *************************************/

  private static DataInputStream openStream(String name) {
    // getResourceAsStream gives null for a missing resource, and the stream then fails at its
    // first read.
    return new DataInputStream(Camera.class.getResourceAsStream(name));
  }

  /** the data of sprite type `type` under folder `name` */
  public static DataInputStream openStream(String name, int type) {
    // openStream("/m", 3) opens "/m/3".
    return openStream(name + "/" + type);
  }

  private static Image loadImage(int id) {
    try {
      return Image.createImage("/img/" + id + ".png");
    } catch (IOException e) {
      throw new RuntimeException("/img/" + id + ".png");
    }
  }

  /** the image with each colour of the (from, to) RGB565 pairs replaced */
  private static Image recolour(Image image, short[] pairs) {
    // Null or fewer than two entries returns the same image, uncopied.
    if (pairs == null || pairs.length < 2) {
      return image;
    }
    int w = image.getWidth();
    int h = image.getHeight();
    int[] rgb = new int[w * h];
    image.getRGB(rgb, 0, w, 0, 0, w, h);
    for (int i = 0; i < rgb.length; i++) {
      int p = rgb[i];
      // ARGB to RGB565 by dropping low bits: 0x6A9A4C gives 0x6CC9, white gives 0xFFFF.
      int rgb565 = (p >> 8 & 0xF800) | (p >> 5 & 0x07E0) | (p >> 3 & 0x001F);
      for (int k = 0; k + 1 < pairs.length; k += 2) {
        // Shorts are signed, so the mask is needed: 0xF800 is stored as -2048. The first matching
        // pair wins.
        if (rgb565 == (pairs[k] & 0xFFFF)) {
          int to = pairs[k + 1] & 0xFFFF;
          // Back to 8 bits per channel with the low bits zero and alpha kept: 0xFFFF gives
          // 0xF8FCF8.
          rgb[i] = (p & 0xFF000000) | (to & 0xF800) << 8 | (to & 0x07E0) << 5 | (to & 0x001F) << 3;
          break;
        }
      }
    }
    // The alpha flag keeps transparent pixels transparent.
    return Image.createRGBImage(rgb, w, h, true);
  }

  /**
   * Fills the null images of the wanted regions (ids[i] != -1): region i is image
   * regionData[i][0], recoloured by the palette pairs of targetColors.
   */
  public static void buildRegions(byte type, Image[] frameImages, short[] ids, short[][] regionData,
      byte targetFormat, short[] targetColors) {
    for (int i = 0; i < ids.length; i++) {
      // Only empty entries are loaded, so an image shared by several regions loads once.
      if (ids[i] != -1 && frameImages[ids[i]] == null) {
        frameImages[ids[i]] = recolour(loadImage(regionData[i][0]), targetColors);
      }
    }
  }

  /** the Graphics.drawRegion transform of a region byte */
  public static int toRegion(int b) {
    // The low three bits, 0 to 7, are the eight transforms Graphics.drawRegion accepts.
    return b & 7;
  }

  /** a mesh texture: image id + colour variant, recoloured by the palette pairs */
  public static Image getImage(int id, int colour, short[] palette) {
    // A negative colour counts as 0: id 20 with colour 2 loads image 22, with colour -1 image 20.
    return recolour(loadImage(id + Math.max(colour, 0)), palette);
  }

  /****************************** MATHS *************************************/

  /** 1000 sin a */
  public static int sin(int a) {
    // Any int angle maps into the table: -90 gives index 270, and 725 gives 5.
    return SIN[(a % 360 + 360) % 360];
  }

  /** 1000 cos a */
  public static int cos(int a) {
    return sin(a + 90);
  }

  /** the heading of (dx, dy), 0..359 */
  public static int angleTo(int dx, int dy) {
    int best = 0;
    long bestDot = Long.MIN_VALUE;
    for (int a = 0; a < 360; a++) {
      // The heading whose unit vector lies closest to (dx, dy) has the largest dot product: (0, 5)
      // gives 90, (-3, 0) gives 180. Longs keep dx * 1000 from overflowing.
      long dot = (long) dx * cos(a) + (long) dy * sin(a);
      // The comparison is strict, so ties keep the smaller angle and (0, 0) gives 0.
      if (dot > bestDot) {
        bestDot = dot;
        best = a;
      }
    }
    return best;
  }

  /** rotates a 20.12 screen point about the view's centre by rotation (degrees, 20.12) */
  public static void rotatePoint(int x, int y, int rotation, int[] out) {
    // rotation is degrees in 20.12, so 90 << 12 = 368640 is a quarter turn.
    double a = Math.toRadians(rotation / 4096.0);
    double dx = x - (VIEW_WIDTH / 2 << 12);
    double dy = y - (VIEW_HEIGHT / 2 << 12);
    out[0] = (VIEW_WIDTH / 2 << 12) + (int) (dx * Math.cos(a) - dy * Math.sin(a));
    out[1] = (VIEW_HEIGHT / 2 << 12) + (int) (dx * Math.sin(a) + dy * Math.cos(a));
  }

  /****************************** 3D *************************************/

  /** chooses the view the next mesh joins: 0 the ground, 1 the air */
  public static void setViewIndex(int view) {
    viewIndex = view;
  }

  /** chooses the view the next mesh joins and gives the last one */
  public static int exchangeViewIndex(int view) {
    int last = viewIndex;
    viewIndex = view;
    return last;
  }

  /** the handle of the next mesh: its view */
  public static int allocHandle() {
    // The handle is only the view index, so just 0 and 1 are valid for addNode and removeNode.
    return viewIndex;
  }

  public static void addNode(int handle, Node node) {
    views[handle].addChild(node);
  }

  public static void removeNode(int handle, Node node) {
    views[handle].removeChild(node);
  }

  /** screen x, y (20.12) on the ground plane at altitude: world x across, y up, z down the screen */
  public static void toWorldOrtho(int sx, int sy, int altitude, int[] out) {
    // The view's centre, (120 << 12, 150 << 12) on screen, becomes world x = 0, z = 0.
    out[0] = sx - (VIEW_WIDTH / 2 << 12);
    out[1] = altitude;
    out[2] = sy - (VIEW_HEIGHT / 2 << 12);
  }

  /** as toWorldOrtho, seen from the eye above the view's centre: higher points draw in */
  public static void toWorldPerspective(int sx, int sy, int altitude, int[] out) {
    toWorldOrtho(sx, sy, altitude, out);
    // Long, since offsets up to 120 << 12 times depths up to 160 << 12 pass the int range.
    long depth = (EYE_HEIGHT << 12) - altitude;
    // Offsets scale by (EYE_HEIGHT - altitude) / EYE_HEIGHT: at altitude 80 << 12 they halve, and
    // at 0 they stay. At EYE_HEIGHT every point falls on the centre.
    out[0] = (int) (out[0] * depth / (EYE_HEIGHT << 12));
    out[2] = (int) (out[2] * depth / (EYE_HEIGHT << 12));
  }

  public static void worldToScreen(int x, int y, int z, int[] out) {
    // This is the inverse of toWorldOrtho only: y is ignored, and the perspective scaling is not
    // undone.
    out[0] = x + (VIEW_WIDTH / 2 << 12);
    out[1] = z + (VIEW_HEIGHT / 2 << 12);
  }

  public static int getViewHalfWidth() {
    return VIEW_WIDTH / 2 << 12;
  }

  public static int getViewHalfDepth() {
    return VIEW_HEIGHT / 2 << 12;
  }
}
