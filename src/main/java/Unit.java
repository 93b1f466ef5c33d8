/*
 * Flying combat units are managed here, taken from a NodePool and kept in Sprite2.spriteList.
 * obtain hands out a live unit and recycle resets it and returns it to the pool. advance runs each
 * step and dispatches on phase: 0 free flight, 1 death animation, 2 firing, 3 spin, 4 spiral, 5 to
 * 7 leaving and re-entering the bounds box, 8 removal, 9 off screen, 10 waiting, 11 holding. It
 * then steers through updateMovement toward targetPos. Class-wide state is shared by every unit
 * and worked by the static methods: up to three engaged units, three artillery slots, reserveList,
 * the shared range models, slot counts and the bounds box. 3D units tilt, roll and change altitude
 * through fixed-point timers driven by slideTick, moveTick and spiralTick.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The constructor is private, so units come from obtain. The static block gives one instance to
 * NodePool, and newInstance returns further fresh ones.
 */
public final class Unit extends Sprite2 {
    private static int poolInitial;
    private static int poolStep;
    /**
     * obtain acquires from this pool and recycle releases to it. The static block builds it with
     * poolInitial 10 and poolStep 1.
     */
    private static NodePool pool;
    /**
     * Heading toward the current steering point, recomputed on every movement step. updateSpacing
     * compares it with heading to decide whether a unit that is too close speeds up or slows down.
     */
    public int targetHeading;
    /**
     * Engaged target saved when a pursuit interrupts an engagement. When the pursuit ends,
     * updateMovement re-engages it through assignTarget and then clears it.
     */
    private Sprite2 previousTarget;
    /**
     * While set, setStance marks every unit it is called on as ordered and engages the player,
     * whatever the stance. clearAll clears it.
     */
    public static boolean sceneLocked;
    /**
     * Box watched by checkBounds. At difficulty 3, entering it starts the exit in phase 5, and
     * phase 7 re-enters 32 units inside one of its sides. The static block sets x 0..120 and y
     * 500..750.
     */
    public static short boundLeft;
    public static short boundRight;
    public static short boundTop;
    public static short boundBottom;
    /**
     * Side of the bounds box used for the exit and re-entry: 0 left, 1 top, 2 right, 3 bottom.
     * checkBounds and phases 5, 6 and 7 all switch on it.
     */
    public static int edgeIndex;
    /**
     * -1 turns the limit off. Otherwise an engaged unit farther than this from its anchor, or from
     * home when it has none, drops its target.
     */
    public static int maxChaseRange;
    /**
     * 0, 1 or 2. In mode 1 units keep a recorded offset from their anchor through followAnchor. In
     * mode 2 they home on the anchor, hunt reserveList missiles and pass anchors on when they run
     * out or die.
     */
    public static int aiMode;
    /**
     * Missiles no unit has taken yet. findNewTarget removes the one it picks, and
     * assignNearestReserve adds one when no unit is free.
     */
    public static SlotList reserveList;
    /**
     * Turns on checkBounds in each advance step.
     */
    public boolean autoUpdate;
    /**
     * Set by setHold. While set, health drains 2 per second in updateHealth and the unit dies once
     * it reaches 0.
     */
    private boolean hasTimer;
    public boolean animated;
    public boolean autoAim;
    /**
     * Turns on updateBoundaryBounce, which turns the unit back from the map margins. It is parked
     * in savedBoundaryFlag while the unit crosses the bounds box.
     */
    public boolean boundaryBounce;
    /**
     * Turns on updateSpeed, which eases speed toward targetSpeed. It only runs while speed is
     * above 0.
     */
    public boolean speedUpdate;
    /**
     * Read when phase 6 ends: it forces a spin through action 17, with rechargeTimer first filled
     * to 2000 so the spin is allowed.
     */
    public boolean pendingSpin;
    /**
     * Time left for a held unit, set by setHold. Damage does not touch it; damage comes off ammo.
     */
    public int health;
    public int maxHealth;
    public boolean savedBoundaryFlag;
    /**
     * Milliseconds not yet turned into whole health points by updateHealth.
     */
    private long hitTimer;
    /**
     * Speed before action 18 stopped the unit. Phase 4 puts it back when the spiral ends.
     */
    private short savedSpeed;
    /**
     * Time since the last spiral (action 18). updateTimers stops adding once it reaches 2000,
     * which is all the spiral needs.
     */
    private long cooldownTimer;
    /**
     * Set by stances 3 to 5. A selected unit that is hit twice within one capture window becomes
     * captured.
     */
    public boolean selected;
    /**
     * While set, updateMovement leads the unit through waypoints and fireBurst is not called.
     * updateMovement reads anchor's position, so anchor must be set while this is true.
     */
    public boolean captured;
    /**
     * enemyGuns missiles sorted nearest first at capture. waypointIndex is the current entry, or
     * -1 when there is no list.
     */
    private Missile[] waypoints;
    private int waypointIndex;
    /**
     * Hits taken in the current capture window. updateMovement resets it and captureTimer once the
     * window reaches 3800 ms.
     */
    private short captureCount;
    private int captureTimer;
    /** the 2D shadow, drawn at +10,+20 under the body */
    private Sprite primaryModel;
    /**
     * 0 intact, 1 at or below half of maxAmmo (sparks), 2 at or below a fifth (sparks plus the
     * three overlay models). updateOverlays only raises it; recycle and respawn set it back to 0.
     */
    private int damageStage;
    /**
     * Six spark sprites. overlayCells holds the map position of each, and -1 in x marks a spark
     * that is free.
     */
    private Sprite[] sparkModels;
    private Sprite[] overlayModels;
    private int[][] overlayCells;
    /**
     * Map positions of the three stage-2 overlay models, recomputed on every overlay update.
     */
    private int[][] overlayPos;
    /**
     * Time toward the next spark, which is placed every 250 ms.
     */
    private long overlayTimer;
    public boolean overlaysEnabled;
    /**
     * Phase 10 waits until waitTimer reaches waitLimit. updateSeek sets the limit to 2000 ms;
     * leaving phase 11 sets it to 0, so that wait ends on the next step.
     */
    private long waitTimer;
    private long waitLimit;
    /**
     * When positive, phase 11 ends after this many milliseconds. Otherwise waitSlot decides.
     */
    public long timerLimit = -1L;
    /**
     * Slot whose count phase 11 waits to see fall to zero, or -1 for none.
     */
    public int waitSlot = -1;
    /**
     * Paired with alive = false whenever the unit is busy: forced turns, dying, hits, paralysis
     * and the exit. Shots in performAction skip units that are dirty.
     */
    public boolean dirty;
    /**
     * Point an unengaged unit circles. setHome also copies it into targetPos.
     */
    public int[] homePosition = new int[2];
    /**
     * Sprite the unit guards or follows. setAnchor sets it and, when the unit is not engaged,
     * makes it the target too.
     */
    public Sprite2 anchor;
    /**
     * Picks the death animation and its painting: 0 plays weaponModel over the body, 1 plays the
     * body model, 2 plays the body model together with the five shared range models.
     */
    public int weaponType;
    /**
     * Works as hit points. takeDamage and onHit subtract from it and call die at 0 or below;
     * respawn refills it to maxAmmo.
     */
    public int ammo = 100;
    public int maxAmmo = 100;
    /**
     * Speed ceiling while boosting.
     */
    public int maxSpeed = 100;
    /**
     * Speed that updateSpeed eases toward.
     */
    public int targetSpeed = 70;
    /**
     * Degrees per second used by turn actions 1 and 2. bounceTurn raises it to 150 and keeps the
     * old value in savedTurnRate until the forced turn ends.
     */
    public int turnRate = 60;
    public int savedTurnRate;
    /**
     * Percent chance of an artillery shot on each 10 s roll, hitting when a roll of 0..100 is at
     * most this. performAction sets it to 0 when reserve runs out.
     */
    public int fireChance;
    /**
     * Sprite the unit steers toward. Movement copies its position into targetPos on every step.
     */
    public Sprite2 target;
    /**
     * Set during a forced turn from a boundary bounce or the bounds-box exit. While set, clamp is
     * skipped, movement is off and updateIdleState leaves the busy flags alone.
     */
    public boolean turning;
    /**
     * Turn made this step: 0 none, 1 heading rising, 2 heading falling. updateTilt and
     * updateTurnSequence read it.
     */
    public byte turnDirection;
    /**
     * Gun heat from 0 to 320. Each burst attempt adds 8, cooling takes off 21 per second, and
     * reaching 320 starts smoking.
     */
    public int heat;
    /**
     * Artillery shots left. Both artillery fire and the pursuit strike spend from it.
     */
    public int reserve;
    /**
     * Value that respawn and phase 7 restore through setReserve.
     */
    private int initialReserve;
    /**
     * 0 passive; 1 to 5 set fire chance, hit threshold, evade chance and burst rhythm.
     */
    public int stance;
    /**
     * Set on a unit while some engaged unit targets it. checkBounds uses it to free those
     * followers when this unit starts its exit.
     */
    public boolean linked;
    /**
     * Ties the unit to the player. Ordered units never start pursuits and skip checkOnscreen. die
     * and the end of phase 6 retarget them.
     */
    public boolean ordered;
    /**
     * Time toward the next 10 s fireChance roll.
     */
    private long spawnTimer;
    /**
     * Burst-rhythm state in fireBurst, not a hit tally. 0 fires at the base cooldown, 1 to 3 are
     * slower steps, and 4 and 5 hold fire while smoking.
     */
    private int hitCounter;
    /**
     * Length in milliseconds of one fire cycle. At most one burst attempt is made per cycle.
     */
    private int cooldown = 250;
    /**
     * Position within the fire cycle. A burst is attempted only while it is 0.
     */
    private long cycleTimer;
    private long cycleOffset = 0L;
    /**
     * Radius of the band circled around targetPos: 50 idle, 20 engaged, 0 while pursuing.
     */
    private int orbitRadius = 50;
    /**
     * Time since an engaged unit last searched for an artillery target. The search runs once this
     * reaches 5000.
     */
    private int aimDelay;
    /**
     * Time spent unengaged. Lock release and the aiMode 2 anchor pursuit are only checked after
     * 2000 ms.
     */
    private int idleCounter;
    private int pursuitRadius = -1;
    /**
     * Position relative to the anchor, recorded by setAnchor in aiMode 1 and kept by followAnchor.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Speed recorded by setAnchor. It is restored when an aiMode 1 engagement starts and when
     * clearTargetsFor frees followers.
     */
    private short restoreSpeed;
    /**
     * 1 while an aiMode 1 unit steers back to its offset point. It drops to 0 within 5 units of
     * that point, and followAnchor then locks the unit to the anchor.
     */
    private byte relativeMode;
    /**
     * Marks a unit findFirstAvailable may return. When such a unit dies, its teammates' targets on
     * it are cleared.
     */
    public boolean inList;
    private Sprite secondaryModel;
    /**
     * blinkOn flips every 100 ms while paralyzed.
     */
    private int blinkTimer;
    private boolean blinkOn;
    /**
     * Normal speed. Many steps set targetSpeed back to it.
     */
    public short cruiseSpeed;
    /**
     * Time since the last spin (action 17), capped near 2000 by updateTimers.
     */
    private long rechargeTimer;
    /**
     * Gun overheated: burst attempts fire nothing. updateCooldown clears it after 700 ms.
     */
    public boolean smoking;
    /**
     * Set by burst attempts. It stops the player's gun cooling during a step in which it fired,
     * and updateCooldown clears it every step.
     */
    public boolean recentlyActed;
    /**
     * Time for the smoking spell, and afterwards the leftover milliseconds of cooling.
     */
    private long smokeTimer;
    /**
     * Direction, 1 or 2, chosen when a bounce turn starts and kept for the whole turn.
     */
    private int turnDirectionState = -1;
    /**
     * Milliseconds not yet turned into whole degrees by the turn actions.
     */
    private short turnAccum;
    /**
     * Sprite played over the body: a hit model while flinching, or weaponModel during a weaponType
     * 0 death. It only points at sprites owned through other fields.
     */
    private Sprite actionModel;
    /**
     * Hit reactions: takeDamage plays hitModelA for a front hit and hitModelB otherwise.
     */
    private Sprite hitModelA;
    private Sprite hitModelB;
    /**
     * Death animation for weaponType 0, made by loadEffectModels.
     */
    private Sprite weaponModel;
    /**
     * Five sprites played in turn by a dying weaponType 2 unit. rangeIndex is the last one
     * started, -1 when none has started.
     */
    private static Sprite[] rangeModels;
    private static int rangeIndex = -1;
    /**
     * Time since a flinch or a death animation started. paint hides the body 250 ms into a
     * weaponType 0 death.
     */
    private int stateTimer;
    /**
     * Time paralyzed. Paralysis ends at 2000 ms.
     */
    private long blockTimer;
    private boolean turnPending;
    /**
     * Heading a bounce turn aims for: 0, 90, 180 or 270.
     */
    private int turnTarget;
    /**
     * Number of busy artillery slots. Each row of artilleryState is state (0 free, 1 launching, 2
     * shell), cell x, cell y, then the draw position x and y.
     */
    private static int artilleryCount;
    private static int[][] artilleryState;
    public static Sprite[] artilleryModels;
    public static Sprite[] artilleryShells;
    /**
     * Time since the last artillery shot, capped at 1000. The player may fire only once it reaches
     * 1000.
     */
    private int moveTimer;
    /**
     * True while the unit sits in engagedUnits.
     */
    private boolean engaged;
    /**
     * True while chasing a found target; orbiting is off for the chase.
     */
    private boolean pursuing;
    /**
     * Set when the unit takes a missile or anchor to guard. It holds off the aiMode 2 anchor
     * pursuit until the unit is within two turn radii.
     */
    public boolean targetLocked;
    private static int engagedCount;
    /**
     * Engaged units in engagement order, with engagedCount as the used length. The index
     * sets each unit's spacing in updateSpacing.
     */
    private static Unit[] engagedUnits;
    /**
     * Point the steering aims at, refreshed from target whenever there is one.
     */
    private int[] targetPos = new int[2];
    /**
     * Speed change per second in updateSpeed.
     */
    private int speedRate = 25;
    /**
     * While set, updateSpeed's ceiling is maxSpeed. It clears once speed reaches it.
     */
    private boolean boosting;
    /**
     * Set by action 25. Once speed has come down to the brake speed, targetSpeed goes back to
     * cruise.
     */
    private boolean speedReset;
    /**
     * Milliseconds not yet turned into speed change.
     */
    private int speedAccum;
    /**
     * Set by setAutoFire. Shots test three points across such a unit, and setState forces its
     * delay to 3.
     */
    private boolean rangeActive;
    /**
     * Time spent in phase 11, compared with timerLimit.
     */
    private long limitTimer;
    /**
     * Index into slotCounts this unit counts toward, or -1.
     */
    private int slot = -1;
    private boolean flinching;
    private boolean paralyzed;
    /**
     * Phase 2 without a secondary model lasts exactly two steps: the first sets this and the
     * second ends the phase.
     */
    private boolean pendingRelease;
    /**
     * Live units per slot, ten slots. markSlot adds and removal in phase 8 subtracts. Phase 11 can
     * wait for a slot to empty.
     */
    private static int[] slotCounts;
    /**
     * currentX and currentY are tilt and roll in 12-bit fixed point (1474560 is 360 degrees),
     * eased by slideTimer, which counts down in delta units of 4096 per second.
     */
    private int slideTimer = 0;
    private int slideSpeed = 0;
    private int targetX = 0;
    private int currentX = 0;
    private int currentY = 0;
    private int spinTimer = 0;
    private int spinSpeed = 0;
    private int spinTarget;
    /**
     * Spiral start position shifted left 12 bits, and a swing vector of 20 units along the
     * heading, also shifted left 12.
     */
    private int[] carryPos = {0, 0};
    private int[] carryVel = {0, 0};
    /**
     * Altitude change per delta unit (12-bit), goal and time left, used by startMove and moveTick.
     */
    private int moveSpeed = 0;
    private int moveGoal = 0;
    private int moveTimerLeft = 0;
    private int carryX;
    private int carryY;
    /**
     * Set on re-entry at the bounds edge. It clears once the unit is 50 units inward, and the unit
     * then climbs.
     */
    private boolean retreating;
    /** the mesh shadow of setMeshShadow, which takes the place of primaryModel */
    private MeshSprite effect;

    /**
     * Returns a fresh unit holding only its declared defaults; obtain fills in the rest.
     */
    public final ListNode newInstance() {
        return new Unit();
    }

    /**
     * Returns the unit to the pool and resets every per-instance field, freeing each sprite it
     * owns. removeFromList also takes it out of Sprite2.spriteList, as release does.
     */
    public final void recycle(boolean removeFromList) {
        super.recycle(false);
        super.phase = 8;
        for (int i = 0; i < engagedCount; i++) {
            // The engaged entry is nulled, not compacted, so engagedCount is unchanged.
            // Loops over engagedUnits must skip nulls, as they do.
            if (engagedUnits[i] != null && engagedUnits[i] == this) {
                engagedUnits[i] = null;
            }
        }
        if (removeFromList) {
            Sprite2.spriteList.remove(this);
        }
        // Fields are reset after the release, and all of them before this method returns, so the
        // next obtain gets a clean unit.
        pool.release(this);
        releaseModel();
        alive = false;
        dirty = false;
        hasTimer = false;
        timerLimit = -1L;
        waitSlot = -1;
        delay = 0;
        // Clears the flag that setCellState raises.
        stats[0][0] = 0;
        slideTimer = 0;
        spinTimer = 0;
        moveTimerLeft = 0;
        retreating = false;
        currentX = 0;
        currentY = 0;
        if (effect != null) {
            effect.free();
            effect = null;
        }
        movesOffScreen = false;
        savedTurnRate = 0;
        captured = false;
        overlaysEnabled = false;
        selected = false;
        anchor = null;
        fireChance = 0;
        target = null;
        turning = false;
        turnDirection = 0;
        heat = 0;
        speedUpdate = false;
        waypoints = null;
        waypointIndex = -1;
        captureCount = 0;
        captureTimer = 0;
        waitTimer = 0L;
        waitLimit = 0L;
        spawnTimer = 0L;
        stance = 0;
        linked = false;
        ordered = false;
        aimDelay = 0;
        idleCounter = 0;
        pursuitRadius = -1;
        offsetX = 0;
        offsetY = 0;
        restoreSpeed = 0;
        relativeMode = 0;
        inList = false;
        savedBoundaryFlag = false;
        hitTimer = 0L;
        rechargeTimer = 0L;
        cooldownTimer = 0L;
        smoking = false;
        recentlyActed = false;
        smokeTimer = 0L;
        turnDirectionState = -1;
        turnAccum = 0;
        stateTimer = 0;
        blockTimer = 0L;
        turnPending = false;
        turnTarget = 0;
        moveTimer = 0;
        engaged = false;
        pursuing = false;
        targetLocked = false;
        boosting = false;
        speedReset = false;
        speedAccum = 0;
        damageStage = 0;
        // Frees overlay and spark sprites and nulls their arrays, so setOverlaysEnabled must build
        // them again.
        clearOverlays();
        overlayTimer = 0L;
        limitTimer = 0L;
        slot = -1;
        flinching = false;
        paralyzed = false;
        pendingRelease = false;
        if (primaryModel != null) {
            primaryModel.free();
            primaryModel = null;
        }
        if (secondaryModel != null) {
            secondaryModel.free();
            secondaryModel = null;
        }
        if (weaponModel != null) {
            weaponModel.free();
            weaponModel = null;
        }
        if (hitModelA != null) {
            hitModelA.free();
            hitModelA = null;
        }
        if (hitModelB != null) {
            hitModelB.free();
            hitModelB = null;
        }
        // actionModel only aliases weaponModel or a hit model, which are freed above, so it is
        // just dropped here.
        if (actionModel != null) {
            actionModel = null;
        }
        // rangeModels is static and shared by all units. After this its entries stay null until
        // loadEffectModels creates them again, so a second rangeActive unit finds nothing to free.
        if (rangeActive) {
            freeRangeModels();
        }
        rangeActive = false;
    }

    /** frees the shared rangeModels while they are there */
    private static void freeRangeModels() {
        if (rangeModels != null && rangeModels[0] != null) {
            for (int i = 0; i < rangeModels.length; i++) {
                rangeModels[i].free();
                rangeModels[i] = null;
            }
        }
    }

    public final void release() {
        recycle(true);
    }

    /**
     * Only newInstance and the static block call this.
     */
    private Unit() {
    }

    /**
     * Resets class-wide state: ai mode, scene lock, the three artillery slots with their sprites,
     * the engagement list and the slot counts. Units themselves are not touched.
     */
    public static final void clearAll() {
        aiMode = 0;
        sceneLocked = false;
        for (int i = 0; i < 3; i++) {
            artilleryState[i][0] = 0;
            if (artilleryModels[i] != null) {
                artilleryModels[i].free();
                artilleryModels[i] = null;
            }
            if (artilleryShells[i] != null) {
                artilleryShells[i].free();
                artilleryShells[i] = null;
            }
        }
        artilleryCount = 0;
        engagedCount = 0;
        for (int i = 0; i < 3; i++) {
            engagedUnits[i] = null;
        }
        for (int i = 0; i < 10; i++) {
            slotCounts[i] = 0;
        }
    }

    /**
     * Takes a pooled unit, adds it to spriteList and marks it live in phase 0. type -1 keeps the
     * typeId and model the recycled instance already had.
     */
    public static final Unit obtain(int type) {
        Unit unit = (Unit) pool.acquire();
        Sprite2.spriteList.add(unit);
        if (type != -1) {
            unit.typeId = (byte) type;
            unit.kind = 0;
            short[] entry;
            // A low byte of 200 or more marks a mesh type, and createMeshModel subtracts 200, so
            // 203 selects mesh 3. Otherwise a script loads only if the recycled instance has no
            // model yet.
            if (((entry = Camera.types[unit.kind][unit.typeId])[2] & 0xff) >= 200) {
                unit.model = createMeshModel(type, entry[2]);
            } else if (unit.model == null) {
                unit.loadScript(Sprite2.scripts, 0);
            }
        }
        unit.phase = 0;
        // altStyle marks a sprite as a Unit: the spriteList loops cast only altStyle sprites to
        // Unit.
        unit.altStyle = true;
        unit.alive = true;
        return unit;
    }

    /**
     * After the base change, a rangeActive unit gets delay 3. Otherwise a unit with nonzero typeId
     * gets delay 1 in state 0 and 2 in state 1, and typeId 0 keeps what super.setState left.
     */
    public final void setState(int newState) {
        super.setState(newState);
        if (rangeActive) {
            delay = 3;
            return;
        }
        if (typeId != 0) {
            switch (newState) {
                case 0:
                    delay = 1;
                    return;
                case 1:
                    delay = 2;
                    break;
            }
        }
    }

    /**
     * Turning it on sets delay 3, as setState would for a rangeActive unit. Turning it off leaves
     * delay as it is.
     */
    public final void setAutoFire(boolean enabled) {
        if (enabled) {
            delay = 3;
            rangeActive = true;
            return;
        }
        rangeActive = false;
    }

    public final void updateMode() {
        // 3D units switch to projection mode 1 before their layer altitude is applied.
        if (is3D()) {
            setProjectionMode((byte) 1);
        }
        // Only typeId 0 and 2 change layer. The altitude comes from layerAltitude for the layer,
        // and is 0 for 2D units.
        switch (typeId) {
            case 0:
                layer = 3;
                break;
            case 2:
                layer = 6;
                break;
        }
        int altitude = Camera.layerAltitude[layer];
        if (!is3D()) {
            altitude = 0;
        }
        setAltitude(altitude);
    }

    /**
     * Clears the busy flags only when paralysis, flinch and forced turn have all ended and phase
     * is 0 or 2. Each of those calls this when it ends, so whichever ends last restores the unit.
     */
    private void updateIdleState() {
        if (!paralyzed && !flinching && !turning && (super.phase == 0 || super.phase == 2)) {
            alive = true;
            dirty = false;
        }
    }

    /**
     * Runs the crossing of the bounds box. Inside the box at difficulty 3, a unit in phase 0, 1,
     * 2, 8 or 9 starts phase 5: slow down, turn out and descend. Outside the box, phase 5 leads to
     * phase 7 only if the unit left through the edgeIndex side; otherwise it resumes flight. Phase
     * 6 ends once the unit is outside.
     */
    private void checkBounds() {
        if (posX >= boundLeft && posX <= boundRight && posY >= boundTop && posY <= boundBottom) {
            if (super.phase != 5 && super.phase != 6 && super.phase != 7 && super.phase != 4 && super.phase != 3 && Camera.difficulty == 3) {
                if (turning) {
                    // A bounce turn in progress has turnRate raised, so it is restored before the
                    // crossing takes over turning.
                    turnRate = savedTurnRate;
                }
                super.phase = 5;
                // A third of cruise: cruiseSpeed 90 gives 29.
                targetSpeed = cruiseSpeed * 33 / 100;
                boosting = false;
                speedReset = false;
                alive = false;
                dirty = true;
                // Bouncing is parked for the crossing and restored when it ends.
                savedBoundaryFlag = boundaryBounce;
                turning = true;
                boundaryBounce = false;
                // Followers targeting this unit drop it now, since it is leaving.
                if (linked) {
                    int count = Sprite2.spriteList.count();
                    Sprite2.spriteList.resetCursor();
                    for (int i = 1; i <= count; i++) {
                        Sprite2 other;
                        if ((other = Sprite2.spriteList.nextItem()).altStyle) {
                            Unit follower = (Unit) other;
                            if (this == follower.target) {
                                follower.clearTarget();
                            }
                        }
                    }
                    linked = false;
                }
                // Descends toward altitude 13516 over 8192 delta units (2 s).
                startMove(13516, 8192);
                return;
            }
        } else {
            // Example with edgeIndex 0 and the default box: a unit leaving at x -3 gets outside =
            // 1 and goes to phase 7. A unit leaving at y 751 with x 60 has x >= 0, so it resumes
            // flight and climbs to 40960 over 40 delta units.
            if (super.phase == 5) {
                int outside = 1;
                switch (edgeIndex) {
                    case 0:
                        if (posX >= boundLeft) {
                            outside = 0;
                        }
                        break;
                    case 1:
                        if (posY >= boundTop) {
                            outside = 0;
                        }
                        break;
                    case 2:
                        if (posX <= boundRight) {
                            outside = 0;
                        }
                        break;
                    case 3:
                        if (posY <= boundBottom) {
                            outside = 0;
                        }
                        break;
                }
                if (outside != 0) {
                    super.phase = 7;
                } else {
                    targetSpeed = cruiseSpeed;
                    super.phase = 0;
                    alive = true;
                    dirty = false;
                    turning = false;
                    boundaryBounce = savedBoundaryFlag;
                    startMove(40960, 40);
                }
                return;
            }
            if (super.phase == 6) {
                super.phase = 0;
                alive = true;
                dirty = false;
                turning = false;
                boundaryBounce = savedBoundaryFlag;
                int count = Sprite2.spriteList.count();
                Sprite2.spriteList.resetCursor();
                for (int i = 1; i <= count; i++) {
                    Sprite2 other;
                    Unit follower;
                    // Ordered units other than this one, and not holding in phase 11, engage the
                    // unit as it comes back.
                    if ((other = Sprite2.spriteList.nextItem()) != null && other.altStyle && (follower = (Unit) other).ordered && follower.phase != 11 && follower != this) {
                        follower.assignTarget(this);
                    }
                }
                if (pendingSpin) {
                    pendingSpin = false;
                    rechargeTimer = 2000L;
                    performAction(17);
                }
                if (retreating) {
                    retreating = false;
                    startMove(40960, 4096);
                }
            }
        }
    }

    /**
     * Moves speed speedRate per second toward the limit, keeping leftover time. Example at 25 per
     * second: 30 ms steps give step 0 with 30 kept, then 60 kept, step 1, and 60 - 1000/25 = 20
     * kept.
     */
    private void updateSpeed(long elapsed) {
        speedAccum = (int) (speedAccum + elapsed);
        int step = speedRate * speedAccum / 1000;
        speedAccum -= step * 1000 / speedRate;
        int limit = targetSpeed;
        if (boosting) {
            limit = maxSpeed;
        }
        if (super.speed <= limit) {
            super.speed += step;
            if (super.speed > limit) {
                super.speed = (short) limit;
            }
        } else if (super.speed >= targetSpeed) {
            super.speed -= step;
            if (super.speed < targetSpeed) {
                super.speed = (short) targetSpeed;
            }
        }
        // The brake of action 25 ends once speed is down to targetSpeed; cruise is then the goal
        // again.
        if (speedReset && super.speed <= targetSpeed) {
            speedReset = false;
            targetSpeed = cruiseSpeed;
        }
        if (boosting && super.speed >= maxSpeed) {
            boosting = false;
        }
    }

    /**
     * The caps stop the counters growing without bound; each one only needs to reach its
     * threshold.
     */
    private void updateTimers(long elapsed) {
        if (rechargeTimer < 2000L) {
            rechargeTimer += elapsed;
        }
        if (cooldownTimer < 2000L) {
            cooldownTimer += elapsed;
        }
        if (moveTimer < 1000) {
            moveTimer = (int) (moveTimer + elapsed);
        }
    }

    /**
     * The player's gun does not cool in a step it fired in. Smoking lasts 700 ms with heat held.
     * After that heat falls 21 per second with the leftover time kept, so cooling down from 320
     * takes about 15 s.
     */
    private void updateCooldown(long elapsed) {
        if (Camera.player != this || !recentlyActed) {
            if (smoking) {
                smokeTimer += elapsed;
                if (smokeTimer >= 700L) {
                    smokeTimer = 0L;
                    smoking = false;
                }
            } else if (heat > 0) {
                smokeTimer += elapsed;
                int step = (int) (21L * smokeTimer / 1000L);
                smokeTimer -= (long) (short) (step * 1000 / 21);
                heat -= step;
                if (heat <= 0) {
                    heat = 0;
                    smokeTimer = 0L;
                }
            }
        }
        recentlyActed = false;
    }

    /**
     * Near the left or right margin the unit turns toward 0 or 180. Otherwise, near the top or
     * bottom, it turns toward 270 or 90. At the top corners a turn already aimed at 270 keeps
     * priority over the side turn, and at the bottom-right one already aimed at 90 does too.
     */
    private void updateBoundaryBounce(long elapsed) {
        int horizontal = 1;
        int vertical = 1;
        if (super.posX <= 0 + Camera.margin && (super.posY > 0 + Camera.margin || turnTarget != 270)) {
            horizontal = 0;
            turnPending = true;
            turnTarget = 0;
            bounceTurn(elapsed, true);
        } else if (super.posX >= Camera.mapWidth - Camera.margin && (super.posY > 0 + Camera.margin || turnTarget != 270) && (super.posY < Camera.mapHeight - Camera.margin || turnTarget != 90)) {
            horizontal = 0;
            turnPending = true;
            turnTarget = 180;
            bounceTurn(elapsed, true);
        }
        if (horizontal != 0) {
            if (super.posY <= 0 + Camera.margin) {
                vertical = 0;
                turnPending = true;
                turnTarget = 270;
                bounceTurn(elapsed, false);
            } else if (super.posY >= Camera.mapHeight - Camera.margin) {
                vertical = 0;
                turnPending = true;
                turnTarget = 90;
                bounceTurn(elapsed, false);
            }
        }
        // Once clear of every margin, the forced turn ends and turnRate is restored.
        if (horizontal != 0 && vertical != 0 && turning) {
            turning = false;
            updateIdleState();
            turnRate = savedTurnRate;
        }
    }

    /**
     * 3D units tilt through slideTick. 2D units pick the sector around the heading: 8
     * sectors of 45 degrees put heading 60 in sector 1.
     */
    private void aimAt(int delta) {
        int sectorAngle = 360 / sectorCount;
        if (is3D()) {
            slideTick(delta);
            return;
        }
        // One pass past the last sector takes the headings above its bound back to sector 0.
        for (int sector = 0; sector <= sectorCount; sector++) {
            if (super.heading <= (sector * sectorAngle) + (sectorAngle / 2)) {
                // The frame steps by sectorSize / sectorCount per sector. With sectorSize 16 and 8
                // sectors, sector 1 selects frame 2, and the extra pass maps to frame 0.
                byte direction = (byte) (sector % sectorCount * (sectorSize / sectorCount));
                setFrame(direction);
                if (secondaryModel != null) {
                    secondaryModel.setDirection(direction);
                }
                if (primaryModel != null) {
                    primaryModel.setDirection(direction);
                    return;
                }
                return;
            }
        }
    }

    /**
     * Turn direction 1 plays sequence 2, direction 2 plays sequence 1, and straight flight plays
     * 0. The body and the 2D shadow get the same sequence.
     */
    private void updateTurnSequence() {
        int sequence = 0;
        switch (turnDirection) {
            case 1:
                sequence = 2;
                break;
            case 2:
                sequence = 1;
                break;
        }
        model.setSequence(sequence);
        if (primaryModel != null) {
            primaryModel.setSequence(sequence);
        }
    }

    /**
     * Drains health 2 per second with leftover time kept: 300 ms gives 0, a further 300 ms gives 1
     * with 100 ms kept. die runs on the step after health reaches 0.
     */
    private void updateHealth(long elapsed) {
        if (health <= 0) {
            die();
            return;
        }
        hitTimer += elapsed;
        int step = (int) (2L * hitTimer / 1000L);
        hitTimer -= (long) (short) (step * 1000 / 2);
        health -= step;
    }

    /**
     * Per-step update, and it always returns true. Phases 1, 8 and 9 return early, as do 10 and 11
     * while still waiting; the rest run the common flight step and then phase-specific work.
     * anchorX and anchorY finally follow posX and posY.
     */
    public final boolean advance(long elapsed) {
        int moveAllowed = 1;
        switch (super.phase) {
            case 1:
                // Death animation by weaponType. Each ends in phase 8, which removes the unit on
                // the next step.
                switch (weaponType) {
                    case 0:
                        stateTimer = (int) (stateTimer + elapsed);
                        actionModel.advance(elapsed);
                        if (!actionModel.isActive()) {
                            actionModel = null;
                            stateTimer = 0;
                            super.phase = 8;
                            break;
                        }
                        break;
                    case 1:
                        model.advance(elapsed);
                        if (!model.isActive()) {
                            super.phase = 8;
                            break;
                        }
                        break;
                    case 2:
                        stateTimer = (int) (stateTimer + elapsed);
                        model.advance(elapsed);
                        int frameIndex;
                        // The body model's frames start the range models: model 0 at frame 4,
                        // models 1 and 2 at frame 5, model 3 at frame 6, model 4 at frame 7.
                        // rangeIndex counts those started.
                        if ((frameIndex = model.frameIndex) >= 4 && rangeIndex < 0) {
                            rangeModels[0].playLoop();
                            rangeIndex++;
                        }
                        if (frameIndex >= 5 && rangeIndex < 2) {
                            rangeModels[1].playLoop();
                            rangeIndex++;
                            rangeModels[2].playLoop();
                            rangeIndex++;
                        }
                        if (frameIndex >= 6 && rangeIndex < 3) {
                            rangeModels[3].playLoop();
                            rangeIndex++;
                        }
                        if (frameIndex >= 7 && rangeIndex < 4) {
                            rangeModels[4].playLoop();
                            rangeIndex++;
                        }
                        // Only models already started are advanced.
                        for (int k = 0; k <= rangeIndex; k++) {
                            if (rangeModels[k].isActive()) {
                                rangeModels[k].advance(elapsed);
                            }
                        }
                        if (!model.isActive()) {
                            rangeIndex = -1;
                            super.phase = 8;
                            stateTimer = 0;
                            break;
                        }
                        break;
                }
                return true;
            case 8:
                // Removal. A unit whose state differs from the player's pays a bonus: a key for
                // tier 0, a star otherwise. It then leaves the camera lists, counts toward its
                // group's destroyed total and leaves its slot. At difficulty 1 a non-player unit
                // respawns instead of returning to the pool.
                if (Camera.player.state != state) {
                    if (tier == 0) {
                        Camera.bonusKeys++;
                    } else {
                        Camera.bonusStars++;
                    }
                }
                Camera.units.remove(this);
                Camera.enemyUnits.remove(this);
                if (groupIndex != -1) {
                    Sprite2.destroyed[groupIndex]++;
                }
                if (slot != -1) {
                    slotCounts[slot]--;
                }
                if (Camera.difficulty == 1 && Camera.player != this) {
                    respawn();
                } else {
                    release();
                }
                return true;
            case 9:
                // Phase 9 drops to 0 so that checkOnscreen can set it again. Only if it does,
                // and stance is nonzero, does the unit seek.
                if (movesOffScreen) {
                    super.advance(elapsed);
                    if (!turning) {
                        clamp();
                    }
                    super.anchorX = super.posX;
                    anchorY = super.posY;
                }
                super.phase = 0;
                checkOnscreen();
                if (super.phase == 9 && stance != 0) {
                    updateSeek(elapsed);
                }
                return true;
            case 10:
                // Phase 10 waits. Afterwards the unit resumes savedPhase, and if it is on screen
                // it is set on the nearest edge of the 240 by 300 view, facing inward.
                if (waitTimer < waitLimit) {
                    waitTimer += elapsed;
                    return true;
                }
                waitTimer = 0L;
                if (stance != 0) {
                    releaseAnchor();
                }
                super.phase = savedPhase;
                if (isOnScreen()) {
                    // snap to the nearest edge of the visible area
                    int distLeft = super.posX - (-Camera.scrollX);
                    int distRight = (240 + (-Camera.scrollX)) - super.posX;
                    int distTop = super.posY - (-Camera.scrollY);
                    int distBottom = (300 + (-Camera.scrollY)) - super.posY;
                    // Example with scroll 0 and the unit at 30,200: left 30, right 210, top 200,
                    // bottom 100. Horizontal 30 beats vertical 100, so it goes to x 0 facing
                    // heading 0.
                    if ((distLeft < distRight ? distLeft : distRight) < (distTop < distBottom ? distTop : distBottom)) {
                        if (distLeft < distRight) {
                            super.posX = (short) (-Camera.scrollX);
                            super.heading = 0;
                        } else {
                            super.posX = (short) (240 + (-Camera.scrollX));
                            super.heading = 180;
                        }
                    } else if (distTop < distBottom) {
                        super.posY = (short) (-Camera.scrollY);
                        super.heading = 270;
                    } else {
                        super.posY = (short) (300 + (-Camera.scrollY));
                        super.heading = 90;
                    }
                    super.anchorX = super.posX;
                    anchorY = super.posY;
                    break;
                }
                break;
            case 11:
                boolean expired = false;
                // Holding ends after timerLimit ms when that is positive, otherwise when
                // waitSlot's count falls to 0. With neither set, this branch never ends the hold.
                if (timerLimit > 0L) {
                    limitTimer += elapsed;
                    if (limitTimer >= timerLimit) {
                        expired = true;
                    }
                } else if (waitSlot != -1 && slotCounts[waitSlot] <= 0) {
                    expired = true;
                }
                if (!expired) {
                    return true;
                }
                // Phase 10 with limit 0 resumes savedPhase on the next step.
                super.phase = 10;
                waitLimit = 0L;
                break;
        }
        // A flinch plays its hit model to the end, then idle may return.
        if (flinching) {
            stateTimer = (int) (stateTimer + elapsed);
            actionModel.advance(elapsed);
            if (!actionModel.isActive()) {
                flinching = false;
                actionModel = null;
                stateTimer = 0;
                updateIdleState();
            }
        }
        // Paralysis lasts 2000 ms, blinking every 100 ms. setShown(true) undoes any hiding
        // paintBody did on a blink for 3D units.
        if (paralyzed) {
            blinkTimer = (int) (blinkTimer + elapsed);
            if (blinkTimer >= 100) {
                blinkTimer = 0;
                blinkOn = !blinkOn;
            }
            blockTimer += elapsed;
            if (blockTimer >= 2000L) {
                paralyzed = false;
                blockTimer = 0L;
                updateIdleState();
                super.setShown(true);
            }
        } else {
            blinkTimer = 0;
            blinkOn = false;
        }
        // Elapsed time in 12-bit seconds: 250 ms gives 1024.
        int delta = (int) (elapsed << 12) / 1000;
        super.advance(elapsed);
        if (!turning) {
            clamp();
        }
        if (autoUpdate) {
            checkBounds();
        }
        if (speedUpdate && super.speed > 0) {
            updateSpeed(elapsed);
        }
        if (boundaryBounce && super.phase != 4 && super.phase != 3) {
            updateBoundaryBounce(elapsed);
        }
        // Unordered units are checked against the screen, except in aiMode 2. If checkOnscreen
        // sets phase 9, the step stops here.
        if (!ordered && aiMode != 2) {
            checkOnscreen();
        }
        if (super.phase == 9) {
            if (alive) {
                alive = false;
            }
            return true;
        }
        if (!alive) {
            updateIdleState();
        }
        if (hasTimer) {
            updateHealth(elapsed);
            if (health <= 0) {
                return true;
            }
        }
        updateTimers(elapsed);
        updateCooldown(elapsed);
        // Stance 0 units and forced turns do no steering.
        if (turning || stance == 0) {
            moveAllowed = 0;
        }
        if (moveAllowed != 0) {
            updateMovement(elapsed);
        }
        // 2D units animate turning, except while firing, spinning or spiralling.
        if (animated && !is3D() && super.phase != 3 && super.phase != 4 && super.phase != 2) {
            updateTurnSequence();
        }
        if (autoAim) {
            aimAt(delta);
        }
        if (overlaysEnabled && super.phase != 4) {
            updateOverlays(elapsed);
        }
        boolean running = false;
        switch (super.phase) {
            case 2:
                // Phase 2 keeps a point 16 units from the anchor for paintBack. cos and sin
                // are scaled by 1000.
                carryX = super.anchorX + ((16 * Camera.cos(super.heading)) / 1000);
                carryY = anchorY - ((16 * Camera.sin(super.heading)) / 1000);
                // With a secondary model, phase 2 lasts while that model plays; without one it
                // lasts two steps. keysWait is cleared for the player when it ends.
                if (secondaryModel != null) {
                    secondaryModel.advance(elapsed);
                    if (!secondaryModel.isActive()) {
                        super.phase = 0;
                        if (this == Camera.player) {
                            Camera.keysWait = false;
                        }
                    }
                    break;
                } else if (pendingRelease) {
                    pendingRelease = false;
                    super.phase = 0;
                    if (this == Camera.player) {
                        Camera.keysWait = false;
                    }
                    break;
                } else {
                    pendingRelease = true;
                    break;
                }
            // The spin ends when the 2D model stops or, for 3D units, when the roll finishes.
            case 3:
                if (!is3D()) {
                    running = model.isActive();
                } else {
                    running = stepRotation(delta);
                }
                if (!running) {
                    super.phase = 0;
                    if (this == Camera.player) {
                        Camera.keysWait = false;
                    }
                    updateIdleState();
                    break;
                }
                break;
            case 4:
                if (!is3D()) {
                    running = model.isActive();
                } else {
                    running = spiralTick(delta);
                }
                if (!running) {
                    super.phase = 0;
                    if (this == Camera.player) {
                        Camera.keysWait = false;
                    }
                    updateIdleState();
                    super.speed = savedSpeed;
                    break;
                }
                break;
            case 5:
                // Turns to leave through the edgeIndex side: left gives heading 180, top 90, right
                // 0, bottom 270.
                int exitHeading = 0;
                switch (edgeIndex) {
                    case 0:
                        exitHeading = 180;
                        break;
                    case 1:
                        exitHeading = 90;
                        break;
                    case 2:
                        exitHeading = 0;
                        break;
                    case 3:
                        exitHeading = 270;
                        break;
                }
                turnToward(exitHeading, elapsed);
                break;
            case 6:
                // After re-entry the unit flies until it is 50 units in from its entry point,
                // which sits 32 inside the edge, then climbs.
                if (retreating) {
                    int travelled = 50;
                    switch (edgeIndex) {
                        case 0:
                            travelled = super.posX - (boundLeft + 32);
                            break;
                        case 1:
                            travelled = super.posY - (boundTop + 32);
                            break;
                        case 2:
                            travelled = (boundRight - 32) - super.posX;
                            break;
                        case 3:
                            travelled = (boundBottom - 32) - super.posY;
                            break;
                    }
                    if (travelled >= 50) {
                        retreating = false;
                        startMove(40960, 4096);
                        break;
                    }
                }
                break;
            case 7:
                // While the scene banner shows, re-entry is postponed.
                if (Camera.bannerShown) {
                    Camera.hideBanner();
                    return true;
                }
                // Re-entry restores health, reserve and speed with a boost. The unit is placed 32
                // units inside the chosen side at its middle, facing inward, at altitude 0. With
                // edgeIndex 0 and the default box that is 32,625 at heading 0.
                super.phase = 6;
                health = maxHealth;
                hitTimer = 0L;
                setReserve(initialReserve);
                targetSpeed = cruiseSpeed;
                boosting = true;
                turnDirection = 0;
                switch (edgeIndex) {
                    case 0:
                        super.posX = (short) (boundLeft + 32);
                        super.posY = (short) (boundTop + ((boundBottom - boundTop) / 2));
                        super.heading = 0;
                        break;
                    case 1:
                        super.posX = (short) (boundLeft + ((boundRight - boundLeft) / 2));
                        super.posY = (short) (boundTop + 32);
                        super.heading = 270;
                        break;
                    case 2:
                        super.posX = (short) (boundRight - 32);
                        super.posY = (short) (boundTop + ((boundBottom - boundTop) / 2));
                        super.heading = 180;
                        break;
                    case 3:
                        super.posX = (short) (boundLeft + ((boundRight - boundLeft) / 2));
                        super.posY = (short) (boundBottom - 32);
                        super.heading = 90;
                        break;
                }
                retreating = true;
                setAltitude(0);
                break;
        }
        // Drawing uses anchorX and anchorY, so copying them last keeps paint in step after every
        // phase change.
        super.anchorX = super.posX;
        anchorY = super.posY;
        return true;
    }

    /**
     * primaryModel is drawn first at +10,+20 so it sits under the body. While paralyzed, 2D units
     * vanish on blink and 3D units are shown and hidden instead.
     */
    private void paintBody(Graphics graphics, int x, int y) {
        if (paralyzed) {
            if (!is3D()) {
                if (!blinkOn) {
                    if (primaryModel != null) {
                        primaryModel.draw(graphics, x + 10, y + 20);
                    }
                    super.paintAt(graphics, x, y);
                    if (overlaysEnabled && super.phase != 4) {
                        drawOverlays(graphics);
                    }
                }
            } else {
                super.paintAt(graphics, x, y);
                super.setShown(!blinkOn);
                if (overlaysEnabled && super.phase != 4) {
                    drawOverlays(graphics);
                }
            }
        } else {
            if (!is3D() && primaryModel != null) {
                primaryModel.draw(graphics, x + 10, y + 20);
            }
            super.paintAt(graphics, x, y);
            if (overlaysEnabled && super.phase != 4) {
                drawOverlays(graphics);
            }
        }
        // The flinch model is drawn over the body.
        if (flinching) {
            actionModel.draw(graphics, x, y);
        }
    }

    /**
     * Phases 7, 8, 10 and 11 draw nothing. Phase 1 draws the death animation for the unit's
     * weaponType, and phase 2 adds tracers beneath the body.
     */
    public final void paint(Graphics graphics) {
        if (super.phase != 10 && super.phase != 11) {
            // scrollX is minus the view's left edge, so adding it turns a map x into a screen x.
            int x = Camera.clipX + super.anchorX + Camera.scrollX;
            int y = Camera.clipY + anchorY + Camera.scrollY;
            if (super.phase == 1) {
                switch (weaponType) {
                    case 0:
                        // The body vanishes 250 ms into a weaponType 0 death, leaving only the
                        // weapon model.
                        if (stateTimer < 250) {
                            if (primaryModel != null) {
                                primaryModel.draw(graphics, x + 10, y + 20);
                            }
                            super.paintAt(graphics, x, y);
                        }
                        actionModel.draw(graphics, x, y);
                        return;
                    case 1:
                        if (primaryModel != null) {
                            primaryModel.draw(graphics, x + 10, y + 20);
                        }
                        super.paintAt(graphics, x, y);
                        return;
                    case 2:
                        if (primaryModel != null) {
                            primaryModel.draw(graphics, x + 10, y + 20);
                        }
                        super.paintAt(graphics, x, y);
                        int frameIndex;
                        // Offsets are relative to x + 11, y + 14 and spread the five range models
                        // across the body.
                        if ((frameIndex = model.frameIndex) >= 7 && rangeModels[4].isActive()) {
                            rangeModels[4].draw(graphics, (x + 11) - 62, (y + 14) - 17);
                        }
                        if (frameIndex >= 6 && rangeModels[3].isActive()) {
                            rangeModels[3].draw(graphics, (x + 11) - 38, (y + 14) - 17);
                        }
                        if (frameIndex >= 5 && rangeModels[2].isActive()) {
                            rangeModels[2].draw(graphics, (x + 11) - 12, (y + 14) - 16);
                            rangeModels[1].draw(graphics, x + 11 + 39, (y + 14) - 18);
                        }
                        if (frameIndex >= 4 && rangeModels[0].isActive()) {
                            rangeModels[0].draw(graphics, x + 11 + 13, (y + 14) - 16);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            } else if (super.phase == 2) {
                paintTracers(graphics);
                paintBody(graphics, x, y);
            } else if (super.phase != 7 && super.phase != 8) {
                paintBody(graphics, x, y);
            }
        }
    }

    /**
     * Takes the place of release at difficulty 1. It refills ammo and reserve, flies at heading 45
     * with a boost, and starts at a random x on row 0 with a random home in the upper half of the
     * margin box.
     */
    private void respawn() {
        dirty = false;
        alive = true;
        super.heading = 45;
        super.speed = (short) targetSpeed;
        super.velX = super.speed;
        super.velY = (short) (-super.speed);
        boosting = true;
        ammo = maxAmmo;
        damageStage = 0;
        setReserve(initialReserve);
        // The positive random modulo the span plus one covers margin..mapWidth - margin. With
        // width 240 and margin 16, that is 16..224.
        int startX = Camera.margin + (Sprite2.random.nextInt() & Integer.MAX_VALUE) % (((Camera.mapWidth - Camera.margin) - Camera.margin) + 1);
        int homeX = Camera.margin + (Sprite2.random.nextInt() & Integer.MAX_VALUE) % (((Camera.mapWidth - Camera.margin) - Camera.margin) + 1);
        int homeY = Camera.margin + (Sprite2.random.nextInt() & Integer.MAX_VALUE) % (((((Camera.mapHeight - (2 * Camera.margin)) / 2) + Camera.margin) - Camera.margin) + 1);
        setPosition(startX, 0);
        setHome(homeX, homeY);
        super.anchorX = super.posX;
        anchorY = super.posY;
        super.phase = 0;
        if (is3D()) {
            super.setShown(true);
        }
    }

    /**
     * Called in phase 9 for units with a stance. An engaged unit keeps flying. Otherwise, once it
     * is 50 units or more from targetPos (2500 squared), it jumps back to its anchor or home and
     * waits 2 s in phase 10.
     */
    public final void updateSeek(long elapsed) {
        if (pursuing) {
            cancelPursuit();
        }
        if (engaged) {
            super.advance(elapsed);
            updateMovement(elapsed);
        } else {
            if (target != null) {
                targetPos[0] = ((Sprite2) target).posX;
                targetPos[1] = ((Sprite2) target).posY;
            }
            int dx = targetPos[0] - super.posX;
            int dy = targetPos[1] - super.posY;
            if (((dx * dx) + (dy * dy)) >= 2500) {
                if (anchor != null) {
                    super.posX = ((Sprite2) anchor).posX;
                    super.posY = ((Sprite2) anchor).posY;
                } else {
                    super.posX = (short) homePosition[0];
                    super.posY = (short) homePosition[1];
                }
                super.phase = 10;
                waitLimit = 2000L;
            }
        }
        super.anchorX = super.posX;
        anchorY = super.posY;
    }

    /**
     * Stance 1 fires artillery with chance 20 and stance 2 with chance 8, with speed easing on.
     * Stances 3 to 5 ease speed, are ordered and selected, and engage and anchor on the player.
     */
    public final void setStance(int stance) {
        if (sceneLocked) {
            ordered = true;
            assignTarget(Camera.player);
        }
        this.stance = stance;
        switch (this.stance) {
            case 1:
                fireChance = 20;
                return;
            case 2:
                fireChance = 8;
                speedUpdate = true;
                return;
            case 3:
            case 4:
            case 5:
                speedUpdate = true;
                ordered = true;
                assignTarget(Camera.player);
                anchor = target;
                selected = true;
                return;
            default:
                return;
        }
    }

    /**
     * Stances 3, 4 and 5 evade with a spin when a roll of 0..100 is at most 40, 60 or 75: that is
     * 41, 61 or 76 in 101. A unit already spinning does not roll.
     */
    public final void tryEvade() {
        if (super.phase != 3) {
            int chance = -1;
            switch (this.stance) {
                case 3:
                    chance = 40;
                    break;
                case 4:
                    chance = 60;
                    break;
                case 5:
                    chance = 75;
                    break;
            }
            if (chance != -1) {
                if ((Sprite2.random.nextInt() & Integer.MAX_VALUE) % 101 <= chance) {
                    performAction(17);
                }
            }
        }
    }

    public static final void setAiMode(int mode) {
        aiMode = mode;
    }

    /**
     * Joins engagedUnits when there is room for three and the unit is free, is not the player, and
     * is not dying or removed. A stance 1 unit joins only beside other stance 1 units; any other
     * stance pushes stance 1 units out first.
     */
    public final void assignTarget(Sprite2 sprite) {
        if (!pursuing && !engaged && engagedCount < 3 && super.phase != 1 && super.phase != 8 && this != Camera.player && sprite != null) {
            int allowed = 1;
            if (this.stance == 1) {
                for (int k = 0; k < engagedCount; k++) {
                    if (engagedUnits[k] != null && engagedUnits[k].stance != 1) {
                        allowed = 0;
                        break;
                    }
                }
            } else {
                // Walks down, because clearTarget shifts the later entries down.
                for (int k = engagedCount - 1; k >= 0; k--) {
                    if (engagedUnits[k] != null && engagedUnits[k].stance == 1) {
                        engagedUnits[k].clearTarget();
                    }
                }
            }
            if (engagedCount >= 3) {
                allowed = 0;
            }
            if (allowed != 0) {
                engagedUnits[engagedCount] = this;
                engagedCount++;
                engaged = true;
                orbitRadius = 20;
                target = sprite;
                targetPos[0] = sprite.posX;
                targetPos[1] = sprite.posY;
                if (target.altStyle) {
                    ((Unit) target).linked = true;
                }
                // Starts the artillery search delay full, so the search runs on the first movement
                // step.
                aimDelay = 5000;
                if (aiMode == 1) {
                    super.speed = restoreSpeed;
                }
            }
        }
    }

    /**
     * Leaves the engagement: the unit is removed from engagedUnits and its target unlinked, then
     * resetTarget picks the fallback goal. hitCounter and cooldown reset the burst rhythm.
     */
    private void clearTarget() {
        if (engaged) {
            targetSpeed = cruiseSpeed;
            engaged = false;
            int index;
            if ((index = findEngagedIndex(this)) >= 0) {
                // Later entries shift down so engagedUnits stays dense and each unit's spacing
                // index follows.
                for (int k = index; k < engagedCount - 1; k++) {
                    engagedUnits[k] = engagedUnits[k + 1];
                }
                engagedCount--;
                engagedUnits[engagedCount] = null;
            }
            if (target != null && target.altStyle) {
                ((Unit) target).linked = false;
            }
        }
        resetTarget();
        idleCounter = 0;
        cooldown = 250;
        hitCounter = 0;
    }

    /**
     * With no anchor, when ordered, or in aiMode 0, the unit circles home at radius 50. aiMode 1
     * steers back to the anchor offset in relative mode, and aiMode 2 homes on the anchor itself
     * with the lock set.
     */
    private void resetTarget() {
        target = null;
        if (anchor == null || ordered) {
            orbitRadius = 50;
            targetPos[0] = homePosition[0];
            targetPos[1] = homePosition[1];
            return;
        }
        switch (aiMode) {
            case 0:
                orbitRadius = 50;
                targetPos[0] = homePosition[0];
                targetPos[1] = homePosition[1];
                return;
            case 1:
                orbitRadius = 50;
                target = anchor;
                targetPos[0] = anchor.posX + offsetX;
                targetPos[1] = anchor.posY + offsetY;
                relativeMode = 1;
                return;
            case 2:
                orbitRadius = 50;
                target = anchor;
                targetPos[0] = anchor.posX;
                targetPos[1] = anchor.posY;
                targetLocked = true;
                return;
            default:
                return;
        }
    }

    /**
     * Linear search of the used part; -1 when the unit is not engaged.
     */
    public static final int findEngagedIndex(Unit unit) {
        for (int i = 0; i < engagedCount; i++) {
            if (engagedUnits[i] == unit) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Keeps engaged units spaced. The k-th unit in engagedUnits holds 50 + 50k units from its
     * target, within ±10. The first unit stays 40..60 away (1600..3600 squared) and the second
     * 90..110. Too far speeds a unit up to cruise + 20; inside the band it matches the target's
     * targetSpeed, which requires the target to be a Unit.
     */
    public static final void updateSpacing() {
        // targetPhase is read from the first target with a nonzero phase and then used for every
        // later unit.
        int targetPhase = 0;
        for (int k = 0; k < engagedCount; k++) {
            if (engagedUnits[k] != null && engagedUnits[k].stance != 1 && !engagedUnits[k].pursuing && engagedUnits[k].target != null && !engagedUnits[k].captured) {
                int range = 50 + (k * 50);
                int dx = ((Sprite2) engagedUnits[k].target).posX - ((Sprite2) engagedUnits[k]).posX;
                int dy = ((Sprite2) engagedUnits[k].target).posY - ((Sprite2) engagedUnits[k]).posY;
                int dist = (dx * dx) + (dy * dy);
                if (targetPhase == 0) {
                    targetPhase = ((Sprite2) engagedUnits[k].target).phase;
                }
                if (targetPhase == 4) {
                    if (dist <= (range - 10) * (range - 10)) {
                        engagedUnits[k].targetSpeed = engagedUnits[k].cruiseSpeed + 20;
                    } else {
                        engagedUnits[k].targetSpeed = engagedUnits[k].cruiseSpeed - 20;
                    }
                } else if (dist < (range - 10) * (range - 10)) {
                    // Too close: a unit 45 or more degrees off its target heading speeds up, and
                    // one closer to aligned slows down.
                    int diff = engagedUnits[k].targetHeading - ((Sprite2) engagedUnits[k]).heading;
                    int absDiff = diff > 0 ? diff : -diff;
                    if (absDiff >= 360) {
                        absDiff -= 360;
                    }
                    if (absDiff >= 45) {
                        engagedUnits[k].targetSpeed = engagedUnits[k].cruiseSpeed + 20;
                    } else {
                        engagedUnits[k].targetSpeed = engagedUnits[k].cruiseSpeed - 20;
                    }
                } else if (dist > (range + 10) * (range + 10)) {
                    engagedUnits[k].targetSpeed = engagedUnits[k].cruiseSpeed + 20;
                } else {
                    engagedUnits[k].targetSpeed = ((Unit) engagedUnits[k].target).targetSpeed;
                }
            }
        }
    }

    public final void setHome(int x, int y) {
        this.homePosition[0] = x;
        this.homePosition[1] = y;
        this.targetPos[0] = x;
        this.targetPos[1] = y;
    }

    /**
     * Takes the nearest reserveList entry of another state, limited to group huntedGroup unless that
     * is -1. The entry is removed so no other unit takes it, and it must be a Missile. Units
     * without reserve go home.
     */
    public final void findNewTarget() {
        anchor = null;
        target = null;
        pursuing = false;
        Sprite2 nearest = null;
        int best = -1;
        if (reserveList != null && reserve > 0) {
            int count = reserveList.count();
            reserveList.resetCursor();
            short hunted = Camera.huntedGroup;
            for (int k = 1; k <= count; k++) {
                Sprite2 candidate = reserveList.nextItem();
                int dx = candidate.posX - super.posX;
                int dy = candidate.posY - super.posY;
                int dist = (dx * dx) + (dy * dy);
                // The strict test keeps the earlier entry on a tie.
                if ((hunted == -1 || candidate.groupIndex == hunted) && candidate.state != this.state && (dist < best || best == -1)) {
                    nearest = candidate;
                    best = dist;
                }
            }
        }
        if (nearest != null) {
            reserveList.remove(nearest);
            setAnchor(nearest);
            targetLocked = true;
            ((Missile) nearest).target = this;
            return;
        }
        this.orbitRadius = 50;
        this.targetPos[0] = this.homePosition[0];
        this.targetPos[1] = this.homePosition[1];
    }

    /**
     * Gives a missile to the nearest unit of another state that has reserve, no anchor, no
     * pursuit, no orders, and is not in phase 1, 8, 10 or 11. With none available, the missile
     * goes onto reserveList with no target.
     */
    private static final void assignNearestReserve(Sprite2 sprite) {
        int count = Sprite2.spriteList.count();
        int best = -1;
        Unit nearest = null;
        Sprite2.spriteList.resetCursor();
        for (int k = 1; k <= count; k++) {
            Sprite2 nextItem = Sprite2.spriteList.nextItem();
            if (nextItem.altStyle && nextItem.state != sprite.state && ((Unit) nextItem).reserve > 0 && ((Unit) nextItem).anchor == null && !((Unit) nextItem).pursuing && !((Unit) nextItem).ordered && nextItem.phase != 8 && nextItem.phase != 1 && nextItem.phase != 10 && nextItem.phase != 11) {
                int dx = nextItem.posX - sprite.posX;
                int dy = nextItem.posY - sprite.posY;
                int dist = (dx * dx) + (dy * dy);
                if (dist < best || best == -1) {
                    nearest = (Unit) nextItem;
                    best = dist;
                }
            }
        }
        if (nearest != null) {
            nearest.setAnchor(sprite);
            nearest.targetLocked = true;
            ((Missile) sprite).target = nearest;
            return;
        }
        reserveList.add(sprite);
        ((Missile) sprite).target = null;
    }

    /**
     * Returns the first inList unit of the given state in spriteList order, or null.
     */
    public static final Unit findFirstAvailable(int team) {
        Unit unit;
        for (Sprite2 first = Sprite2.spriteList.first(); first != null; first = Sprite2.spriteList.nextItem()) {
            if (first.altStyle && first.state == team && (unit = (Unit) first).inList) {
                return unit;
            }
        }
        return null;
    }

    /**
     * Teammates targeting the unit drop it and take back restoreSpeed. The class-wide aiMode then
     * returns to 0.
     */
    public static final void clearTargetsFor(Unit unit) {
        Unit follower;
        for (Sprite2 first = Sprite2.spriteList.first(); first != null; first = Sprite2.spriteList.nextItem()) {
            if (first.altStyle && first.state == unit.state && (follower = (Unit) first).target == unit) {
                follower.target = null;
                follower.speed = follower.restoreSpeed;
            }
        }
        setAiMode(0);
    }

    /**
     * When the unit is not engaged the anchor also becomes the target. In aiMode 1 the current
     * offset and speed are recorded, and relative mode is off, so followAnchor keeps the formation
     * from here.
     */
    public final void setAnchor(Sprite2 sprite) {
        this.anchor = sprite;
        if (!engaged) {
            this.target = this.anchor;
            this.targetPos[0] = target.posX;
            this.targetPos[1] = target.posY;
            if (aiMode == 1) {
                this.offsetX = super.posX - target.posX;
                this.offsetY = super.posY - target.posY;
                this.relativeMode = (byte) 0;
                this.restoreSpeed = super.speed;
            }
        }
    }

    /**
     * Order of work: capture window, aiMode 1 formation, refresh of targetPos, capture waypoints,
     * dropping an engagement that strayed, pursuit search, steering, then resolving a pursuit or
     * firing.
     */
    private void updateMovement(long elapsed) {
        if (selected && !captured) {
            captureTimer = (int) (captureTimer + elapsed);
            if (captureTimer >= 3800) {
                captureTimer = 0;
                captureCount = 0;
            }
        }
        if (aiMode == 1 && followAnchor(elapsed)) {
            return;
        }
        if (target != null) {
            targetPos[0] = target.posX;
            targetPos[1] = target.posY;
        }
        int dx = targetPos[0] - super.posX;
        int dy = targetPos[1] - super.posY;
        // Relative mode aims at the anchor plus the recorded offset.
        boolean relative = !engaged && target != null && aiMode == 1 && relativeMode == 1;
        if (relative) {
            dx += offsetX;
            dy += offsetY;
        }
        int dist = (dx * dx) + (dy * dy);
        if (captured) {
            int anchorDx = ((Sprite2) anchor).posX - super.posX;
            int anchorDy = ((Sprite2) anchor).posY - super.posY;
            int anchorDist = (anchorDx * anchorDx) + (anchorDy * anchorDy);
            // Within 64 units (4096 squared) of a waypoint the next one is taken at speed 70.
            // After the last, the unit heads for the far corner at 92. Once more than 64 units
            // past the previous waypoint it speeds back to 92.
            if (anchorDist <= 1385447424 && (dist > 2500 || waypointIndex != -1)) {
                if (waypointIndex != -1) {
                    if (dist <= 4096) {
                        targetSpeed = 70;
                        waypointIndex++;
                        if (waypointIndex >= waypoints.length) {
                            waypointIndex = -1;
                            waypoints = null;
                            targetSpeed = 92;
                            pickPatrolPoint();
                        } else {
                            targetPos[0] = ((Sprite2) waypoints[waypointIndex]).posX;
                            targetPos[1] = ((Sprite2) waypoints[waypointIndex]).posY;
                        }
                    } else if (waypointIndex > 0) {
                        int prevDx = ((Sprite2) waypoints[waypointIndex - 1]).posX - super.posX;
                        int prevDy = ((Sprite2) waypoints[waypointIndex - 1]).posY - super.posY;
                        if (((prevDx * prevDx) + (prevDy * prevDy)) > 4096) {
                            targetSpeed = 92;
                        }
                    }
                }
            } else {
                // Capture ends when the anchor is beyond the limit, or near the corner point with
                // no waypoints left. The unit then steers back to its anchor.
                captured = false;
                waypoints = null;
                waypointIndex = -1;
                target = anchor;
                dx = targetPos[0] - super.posX;
                dy = targetPos[1] - super.posY;
                dist = (dx * dx) + (dy * dy);
            }
        }
        // An engaged unit gives up past 200 units from its target (40000 squared), or beyond
        // maxChaseRange from its anchor or home. The distance is then recomputed against the
        // fallback goal.
        if (engaged && !ordered && !pursuing) {
            int homeDist = -1;
            if (maxChaseRange != -1) {
                int homeDx;
                int homeDy;
                if (anchor != null) {
                    homeDx = ((Sprite2) anchor).posX - super.posX;
                    homeDy = ((Sprite2) anchor).posY - super.posY;
                } else {
                    homeDx = this.homePosition[0] - super.posX;
                    homeDy = this.homePosition[1] - super.posY;
                }
                homeDist = (homeDx * homeDx) + (homeDy * homeDy);
            }
            if (dist > 40000 || (maxChaseRange != -1 && homeDist > maxChaseRange * maxChaseRange)) {
                clearTarget();
                dx = targetPos[0] - super.posX;
                dy = targetPos[1] - super.posY;
                dist = (dx * dx) + (dy * dy);
            }
        }
        if (relative && dist <= 25) {
            relativeMode = (byte) 0;
        }
        if (!pursuing && !ordered && super.phase != 9) {
            Sprite2 found = null;
            // Turn radius from speed and turnRate. Speed 70 with turnRate 60 gives 12600000 /
            // 188940 = 66.
            int turnRadius = super.speed * 180 * 1000 / (turnRate * 3149);
            if (engaged) {
                this.idleCounter = 0;
                if (this.aimDelay < 5000) {
                    this.aimDelay = (int) (this.aimDelay + elapsed);
                } else if (this.reserve > 0) {
                    // Engaged units with reserve search Camera.guns for the nearest enemy within
                    // 100 units (10000 squared) but not nearer than three times model.bounds[3].
                    // From 5 s on they search every step until a find resets the delay.
                    SlotList candidates = Camera.guns;
                    int count = candidates.count();
                    candidates.resetCursor();
                    int nearest = 10000;
                    int minRange = model.bounds[3] * 3;
                    int minDist = minRange * minRange;
                    for (int k = 1; k <= count; k++) {
                        Sprite2 candidate = candidates.nextItem();
                        int cx = candidate.posX - super.posX;
                        int cy = candidate.posY - super.posY;
                        int candidateDist = (cx * cx) + (cy * cy);
                        if (candidate.state != this.state && candidateDist <= nearest && candidateDist >= minDist) {
                            nearest = candidateDist;
                            found = candidate;
                            this.aimDelay = 0;
                        }
                    }
                }
            } else {
                this.aimDelay = 0;
                if (this.idleCounter < 2000) {
                    this.idleCounter = (int) (this.idleCounter + elapsed);
                } else if (this.targetLocked) {
                    int lockRange = 2 * turnRadius;
                    if (dist < lockRange * lockRange) {
                        this.targetLocked = false;
                    }
                } else if (this.anchor != null && aiMode == 2) {
                    found = this.anchor;
                    this.idleCounter = 0;
                }
            }
            // A found target starts a pursuit: orbit 0 heads straight in, and pursuitRadius keeps
            // the turn radius for the run-out.
            if (found != null) {
                this.pursuing = true;
                if (this.engaged) {
                    this.previousTarget = this.target;
                }
                this.target = found;
                this.targetPos[0] = this.target.posX;
                this.targetPos[1] = this.target.posY;
                dx = this.targetPos[0] - super.posX;
                dy = this.targetPos[1] - super.posY;
                dist = (dx * dx) + (dy * dy);
                this.orbitRadius = 0;
                if (this.turnRate != 0) {
                    this.pursuitRadius = turnRadius;
                } else {
                    this.pursuitRadius = 0;
                }
            }
        }
        // dy is negated because screen y grows downward while headings count counterclockwise.
        this.targetHeading = Camera.angleTo(dx, -dy);
        // Idle orbitRadius 50 gives a band of 45..55 around the target, and the orbitRadius of 20
        // set when engaging gives 15..25.
        int outerRange = this.orbitRadius + 5;
        int innerRange = this.orbitRadius - 5;
        if (!this.pursuing && !relative && !captured) {
            this.pursuitRadius = -1;
        } else {
            outerRange = 0;
            innerRange = 0;
            int facing = 0;
            int diff = this.targetHeading - super.heading;
            int absDiff = diff > 0 ? diff : -diff;
            if (absDiff >= 360) {
                absDiff -= 360;
            }
            if (absDiff <= 22) {
                facing = 1;
            }
            // pursuitRadius holds the turn radius while a pursuit starts. It is dropped once the
            // unit faces within 22 degrees of the target or is at least two radii away. While it
            // stays set, no steering is requested below, so the unit flies straight and opens the
            // distance.
            if (this.pursuitRadius != -1 && (facing != 0 || dist >= 4 * this.pursuitRadius * this.pursuitRadius)) {
                this.pursuitRadius = -1;
            }
        }
        // An engaged unit that would need the run-out gives up the pursuit instead and re-engages
        // previousTarget.
        if (this.engaged && this.pursuing && this.pursuitRadius != -1) {
            this.pursuitRadius = -1;
            this.pursuing = false;
            clearTarget();
            if (this.previousTarget != null) {
                assignTarget(this.previousTarget);
                this.previousTarget = null;
            }
        }
        if (this.pursuitRadius == -1) {
            // Against a spiralling target an engaged unit holds its heading and only updates its
            // tilt.
            if (this.engaged && !this.pursuing && this.target != null && this.target.phase == 4) {
                turnToward(super.heading, elapsed);
            } else {
                int desired;
                // Outside the band the unit heads at the target, inside it heads away, and within
                // it flies at 90 degrees, which circles. Orbit 50 at distance 48 falls within
                // 45..55, so the heading is targetHeading + 90.
                if (dist >= outerRange * outerRange) {
                    desired = this.targetHeading;
                } else if (dist <= innerRange * innerRange) {
                    desired = this.targetHeading + 180;
                    if (desired >= 360) {
                        desired -= 360;
                    }
                } else {
                    desired = this.targetHeading + 90;
                    if (desired >= 360) {
                        desired -= 360;
                    }
                }
                if (desired != -1) {
                    turnToward(desired, elapsed);
                }
            }
        }
        if (this.pursuing) {
            // A removed target is replaced through findNewTarget.
            if (this.target.phase == 8) {
                findNewTarget();
                return;
            }
            // Within 6 units (36 squared) the pursuit ends. A roll of 0..8 (9 in 101) with reserve
            // left spends a shot through action 15. If the target is a missile not yet destroyed in
            // this cell, hitsCell destroys it, and a target that was the anchor is replaced.
            if (dist <= 36) {
                if ((Sprite2.random.nextInt() & Integer.MAX_VALUE) % 101 <= 8 && this.reserve > 0) {
                    this.reserve--;
                    int[] cellCoords = Camera.toCellCoords(super.posX, super.posY);
                    if (hitsCell((Missile) this.target, cellCoords[0], cellCoords[1]) && this.target == this.anchor) {
                        findNewTarget();
                    }
                    performAction(15);
                    if (aiMode == 2 && this.anchor != null && this.reserve <= 0) {
                        assignNearestReserve(this.anchor);
                    }
                }
                this.pursuing = false;
                boolean wasEngaged = this.engaged;
                clearTarget();
                if (wasEngaged && this.previousTarget != null) {
                    assignTarget(this.previousTarget);
                    this.previousTarget = null;
                    return;
                }
                return;
            }
            return;
        }
        if (super.phase != 9) {
            // Every 10 s a roll of 0..100 at most fireChance launches artillery. In aiMode 2 an
            // anchor left without reserve is passed to another unit.
            if (this.fireChance > 0) {
                if (this.spawnTimer >= 10000L) {
                    this.spawnTimer = 0L;
                    if ((Sprite2.random.nextInt() & Integer.MAX_VALUE) % 101 <= this.fireChance) {
                        performAction(15);
                        if (aiMode == 2 && this.anchor != null && this.reserve <= 0) {
                            assignNearestReserve(this.anchor);
                        }
                    }
                } else {
                    this.spawnTimer += elapsed;
                }
            }
            boolean visible = isOnScreen();
            // Bursts only while on screen and not captured.
            if (this.engaged && visible && !this.captured) {
                fireBurst(elapsed);
            }
        }
    }

    /**
     * aiMode 1 formation once relativeMode is 0: the unit copies the target's speed and heading
     * and sits at the recorded offset. Returning true skips the normal steering.
     */
    private boolean followAnchor(long elapsed) {
        if (engaged || target == null || relativeMode != 0) {
            return false;
        }
        super.speed = target.speed;
        super.heading = target.heading;
        super.posX = (short) (target.posX + offsetX);
        super.posY = (short) (target.posY + offsetY);
        super.anchorX = (short) (target.anchorX + offsetX);
        anchorY = (short) (target.anchorY + offsetY);
        turnToward(super.heading, elapsed);
        return true;
    }

    private void cancelPursuit() {
        pursuing = false;
        clearTarget();
    }

    /**
     * Burst rhythm per stance. As heat rises, hitCounter steps up and stretches cooldown from 250
     * to 500, 1500 or 2000 ms, and it resets as heat falls. Stance 3: heat 160 (50 percent) gives
     * 500 ms, 256 (80 percent) gives 2000, and 0 gives 250 again.
     */
    private void fireBurst(long elapsed) {
        // heat as a percentage of its maximum
        int heatPercent = heat * 100 / 320;
        switch (stance) {
            case 1:
                if (smoking && hitCounter == 0) {
                    hitCounter = 4;
                } else if (heat == 0 && hitCounter == 4) {
                    hitCounter = 0;
                }
                // Stance 1 holds fire from the start of smoking until heat is back to 0.
                if (hitCounter != 4) {
                    performAction(20, elapsed);
                    return;
                }
                return;
            case 2:
                if (heatPercent >= 30 && hitCounter == 0) {
                    hitCounter = 1;
                    cooldown = 500;
                } else if (smoking && hitCounter == 1) {
                    hitCounter = 5;
                } else if (!smoking && hitCounter == 5) {
                    hitCounter = 3;
                    cooldown = 2000;
                } else if (heat == 0 && hitCounter == 3) {
                    hitCounter = 0;
                    cooldown = 250;
                }
                // Stance 2 holds fire only while smoking after its first slowdown.
                if (hitCounter != 5) {
                    performAction(20, elapsed);
                    return;
                }
                return;
            case 3:
                if (heatPercent >= 50 && hitCounter == 0) {
                    hitCounter = 1;
                    cooldown = 500;
                } else if (heatPercent >= 80 && hitCounter == 1) {
                    hitCounter = 3;
                    cooldown = 2000;
                } else if (heat == 0 && hitCounter == 3) {
                    hitCounter = 0;
                    cooldown = 250;
                }
                performAction(20, elapsed);
                return;
            case 4:
                if (heatPercent >= 50 && hitCounter == 0) {
                    hitCounter = 1;
                    cooldown = 500;
                } else if (heatPercent >= 70 && hitCounter == 1) {
                    hitCounter = 2;
                    cooldown = 1500;
                } else if (heatPercent >= 90 && hitCounter == 2) {
                    hitCounter = 3;
                    cooldown = 2000;
                } else if (heatPercent <= 50 && hitCounter == 3) {
                    hitCounter = 0;
                    cooldown = 250;
                }
                performAction(20, elapsed);
                return;
            case 5:
                if (heatPercent >= 70 && hitCounter == 0) {
                    hitCounter = 1;
                    cooldown = 500;
                } else if (heatPercent >= 90 && hitCounter == 1) {
                    hitCounter = 3;
                    cooldown = 2000;
                } else if (heatPercent <= 70 && hitCounter == 3) {
                    hitCounter = 0;
                    cooldown = 250;
                }
                performAction(20, elapsed);
                return;
            default:
                return;
        }
    }

    /**
     * Takes the shorter way round: a gap under 180 follows its sign, a larger one goes the
     * opposite way. Heading 350 to 10 gives -340, so direction 1 and the heading climbs past 360.
     * Within 1 degree it does not turn, and clearPendingTurn reports straight flight.
     */
    private void turnToward(int angle, long elapsed) {
        int direction = -1;
        int diff = angle - super.heading;
        int absDiff = diff > 0 ? diff : -diff;
        if (absDiff > 1) {
            if (absDiff < 180) {
                if (diff < 0) {
                    direction = 2;
                } else {
                    direction = 1;
                }
            } else if (diff < 0) {
                direction = 1;
            } else {
                direction = 2;
            }
        }
        clearPendingTurn();
        if (direction != -1) {
            performAction(direction, elapsed);
        }
        updateTilt(elapsed);
    }

    public final void setReserve(int reserve) {
        this.reserve = reserve;
        this.initialReserve = reserve;
    }

    /**
     * Slot state 1 plays the launch model. When it ends the shell starts (state 2) and the first
     * missile not yet destroyed in the slot's cell is destroyed. State 2 frees the slot when the
     * shell ends.
     */
    public static final void updateArtillery(long elapsed) {
        if (artilleryCount > 0) {
            int handled = 0;
            SlotList candidates = Camera.guns;
            Sprite2 hitSprite = null;
            int count = candidates.count();
            // handled counts busy slots seen so far, and the loop stops once it equals
            // artilleryCount.
            for (int k = 0; k < 3; k++) {
                int state;
                if ((state = artilleryState[k][0]) == 1) {
                    artilleryModels[k].advance(elapsed);
                    if (!artilleryModels[k].isActive()) {
                        artilleryShells[k].playLoop();
                        artilleryState[k][0] = 2;
                        boolean hit = false;
                        candidates.resetCursor();
                        int n = 1;
                        Missile missile;
                        while (n <= count && !hit) {
                            missile = (Missile) candidates.nextItem();
                            hitSprite = missile;
                            hit = hitsCell(missile, artilleryState[k][1], artilleryState[k][2]);
                            n++;
                        }
                        if (!hit) {
                            // With no missile hit the shell lands at the centre of a 32-unit cell:
                            // cell 3 gives 112.
                            artilleryState[k][3] = (artilleryState[k][1] * 32) + 16;
                            artilleryState[k][4] = (artilleryState[k][2] * 32) + 16;
                        } else {
                            artilleryState[k][3] = hitSprite.anchorX;
                            artilleryState[k][4] = hitSprite.anchorY;
                        }
                        Camera.craterCell(artilleryState[k][1], artilleryState[k][2]);
                    }
                } else if (state == 2) {
                    artilleryShells[k].advance(elapsed);
                    if (!artilleryShells[k].isActive() && !artilleryShells[k].isActive()) {
                        artilleryState[k][0] = 0;
                        artilleryCount--;
                        // Offsets the count that follows, since artilleryCount has already dropped
                        // for this slot.
                        handled--;
                    }
                }
                // Only slots in use count, so a free slot before a busy one does not end the loop.
                if (state != 0) {
                    handled++;
                }
                if (handled >= artilleryCount) {
                    return;
                }
            }
        }
    }

    private static final boolean hitsCell(Missile missile, int cellX, int cellY) {
        boolean hit = false;
        int[] cellCoords;
        // Only a missile not yet destroyed is hit, so each one is hit once.
        if (!missile.bombed && (cellCoords = Camera.toCellCoords(missile.anchorX, missile.anchorY))[0] == cellX && cellCoords[1] == cellY) {
            missile.destroy();
            hit = true;
        }
        return hit;
    }

    /**
     * Draws busy slots at their stored map position: the launch model in state 1, the shell in
     * state 2.
     */
    public static final void drawArtillery(Graphics graphics) {
        if (artilleryCount > 0) {
            int drawn = 0;
            for (int k = 0; k < 3; k++) {
                if (artilleryState[k][0] != 0) {
                    int x = Camera.clipX + artilleryState[k][3] + Camera.scrollX;
                    int y = Camera.clipY + artilleryState[k][4] + Camera.scrollY;
                    int state;
                    if ((state = artilleryState[k][0]) == 1) {
                        artilleryModels[k].draw(graphics, x, y);
                    } else if (state == 2) {
                        artilleryShells[k].draw(graphics, x, y);
                    }
                    drawn++;
                    if (drawn >= artilleryCount) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Costs 10 ammo. A unit that survives is paralyzed.
     */
    public final void onHit(Sprite2 sprite) {
        ammo -= 10;
        if (ammo <= 0) {
            die();
            return;
        }
        paralyze();
    }

    /**
     * Stores four values in stats row 0 and raises flags in entries 0 and 1.
     */
    public final void setCellState(short s, short s2, short s3, short s4) {
        stats[0][0] = 1;
        stats[0][2] = s;
        stats[0][3] = s2;
        stats[0][4] = s3;
        stats[0][5] = s4;
        stats[0][1] = 1;
    }

    public final void onDetect(Sprite2 sprite) {
        assignTarget(sprite);
    }

    /**
     * -1 turns the countdown off. Any other time starts it with health and maxHealth both equal to
     * it; 0 makes the unit die on its next step.
     */
    public final void setHold(int time) {
        if (time == -1) {
            hasTimer = false;
            health = 0;
            maxHealth = 0;
            return;
        }
        hasTimer = true;
        health = time;
        maxHealth = time;
    }

    /**
     * Holds in phase 11 and drops any engagement. timerLimit or waitSlot decides when the hold
     * ends.
     */
    public final void stop() {
        super.phase = 11;
        alive = false;
        dirty = true;
        clearTarget();
    }

    /**
     * After a wait, ordered units re-engage the player, and aiMode 2 units look for a new reserve
     * missile.
     */
    private void releaseAnchor() {
        alive = true;
        dirty = false;
        if (ordered) {
            assignTarget(Camera.player);
            return;
        }
        if (aiMode == 2) {
            findNewTarget();
        }
    }

    /**
     * index is 1-based: markSlot(3) counts toward slotCounts[2], and 0 or less leaves the unit
     * without a slot.
     */
    public final void markSlot(int index) {
        if (--index >= 0) {
            slot = index;
            slotCounts[index]++;
        }
    }

    /**
     * typeId 0, 1 and 2 get shadow sprites 18, 19 and 20; other types get none.
     */
    public final void loadPrimaryModel() {
        switch (typeId) {
            case 0:
                primaryModel = Sprite.createSprite(18);
                return;
            case 1:
                primaryModel = Sprite.createSprite(19);
                return;
            case 2:
                primaryModel = Sprite.createSprite(20);
                return;
            default:
                return;
        }
    }

    /**
     * -1 frees the current secondary model. Any other id creates a new one.
     */
    public final void loadSecondaryModel(int id) {
        if (id == -1) {
            if (secondaryModel != null) {
                secondaryModel.free();
                secondaryModel = null;
                return;
            }
            return;
        }
        secondaryModel = Sprite.createSprite(id);
    }

    /**
     * On the first call of a turn the rate rises to 150 and the direction is fixed from the
     * velocity: signs of velX and velY that differ give 2, otherwise 1, and reverse flips it for
     * the side walls. Each call turns one step. Once within 10 degrees of turnTarget the step is
     * undone and turnDirection cleared, so the unit flies straight until clear of the margin.
     */
    private void bounceTurn(long elapsed, boolean reverse) {
        if (!turning) {
            alive = false;
            dirty = true;
            turning = true;
            savedTurnRate = turnRate;
            turnRate = 150;
            turnDirectionState = 1;
            if ((super.velX < 0 && super.velY > 0) || (super.velX > 0 && super.velY < 0)) {
                turnDirectionState = 2;
            }
            if (reverse) {
                if (turnDirectionState == 2) {
                    turnDirectionState = 1;
                } else {
                    turnDirectionState = 2;
                }
            }
        }
        short previousHeading = super.heading;
        clearPendingTurn();
        performAction(turnDirectionState, elapsed);
        if (turnPending) {
            turnPending = false;
            int current = super.heading;
            int upper = this.turnTarget + 10;
            int lower = this.turnTarget - 10;
            // Wraps the heading into the window: for target 0 the window is -10..10, and heading
            // 355 becomes -5, which is inside.
            if (upper > 360 && current < lower) {
                current += 360;
            } else if (lower < 0 && current > upper) {
                current -= 360;
            }
            // stop turning once the heading is within the target window
            if (current < upper && current > lower) {
                super.heading = previousHeading;
                turnDirection = 0;
            }
        }
        updateTilt(elapsed);
    }

    /**
     * weaponType 2 rebuilds the five shared range models, and weaponType 0 gets its own weapon
     * model. Units not dirty get both hit models.
     */
    public final void loadEffectModels() {
        if (weaponType == 2) {
            freeRangeModels();
            rangeModels = new Sprite[5];
            for (int i = 0; i < rangeModels.length; i++) {
                rangeModels[i] = Sprite.createSprite(6);
                rangeModels[i].setSequence(0);
            }
        }
        if (weaponType == 0) {
            weaponModel = Sprite.createSprite(6);
        }
        if (!dirty) {
            hitModelA = Sprite.createSprite(4);
            hitModelB = Sprite.createSprite(14);
        }
    }

    /**
     * Entered once, because phase 1 makes later calls no-ops. In aiMode 2 the anchor passes to the
     * nearest reserve unit, ordered units take over this unit's target, and the player raises
     * keysWait.
     */
    public final void die() {
        if (super.phase != 1) {
            alive = false;
            dirty = true;
            super.speed = (short) 0;
            super.phase = 1;
            if (anchor != null && aiMode == 2) {
                assignNearestReserve(anchor);
            }
            if (engaged) {
                if (target != null) {
                    int count = Sprite2.spriteList.count();
                    Sprite2.spriteList.resetCursor();
                    for (int i = 1; i <= count; i++) {
                        Sprite2 nextItem = Sprite2.spriteList.nextItem();
                        if (nextItem != null && nextItem.altStyle && nextItem != this) {
                            Unit follower = (Unit) nextItem;
                            if (follower.ordered && follower.phase != 11) {
                                follower.assignTarget(target);
                            }
                        }
                    }
                }
                clearTarget();
            }
            if (inList) {
                clearTargetsFor(this);
            }
            if (this == Camera.player) {
                Camera.keysWait = true;
            }
            // 3D units dying by weapon model are hidden so only the weapon model shows.
            switch (weaponType) {
                case 0:
                    actionModel = weaponModel;
                    actionModel.setSequence(0);
                    actionModel.playLoop();
                    if (is3D()) {
                        setShown(false);
                        return;
                    }
                    return;
                case 1:
                    model.setFrame(1);
                    model.playLoop();
                    return;
                case 2:
                    model.setFrame(1);
                    model.playLoop();
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Only the first paralysis sets the flags. A hit while paralyzed does not restart blockTimer.
     */
    public final void paralyze() {
        if (!paralyzed) {
            paralyzed = true;
            alive = false;
            dirty = true;
        }
    }

    /**
     * Ignored in removal phase 8. Damage comes off ammo, and a unit that survives flinches with
     * the front or back hit model.
     */
    public final void takeDamage(boolean front, int amount) {
        if (super.phase != 8) {
            dirty = true;
            ammo -= amount;
            if (ammo <= 0) {
                die();
                return;
            }
            if (front) {
                actionModel = hitModelA;
            } else {
                actionModel = hitModelB;
            }
            actionModel.setSequence(0);
            actionModel.playLoop();
            flinching = true;
            // A selected unit hit twice in one capture window is captured. It flies through the
            // enemyGuns missiles nearest first at speed 92, or to the far corner if there are
            // none.
            if (selected && !captured) {
                captureCount++;
                if (captureCount >= 2) {
                    captured = true;
                    captureCount = 0;
                    captureTimer = 0;
                    targetSpeed = 92;
                    target = null;
                    int count;
                    if ((count = Camera.enemyGuns.count()) > 0) {
                        waypointIndex = 0;
                        waypoints = new Missile[count];
                    } else {
                        waypointIndex = -1;
                        waypoints = null;
                        pickPatrolPoint();
                    }
                    Camera.enemyGuns.resetCursor();
                    for (int i = 1; i <= count; i++) {
                        Sprite2 item = Camera.enemyGuns.nextItem();
                        waypoints[i - 1] = (Missile) item;
                    }
                    if (count > 0) {
                        if (count > 1) {
                            // With one missile no sort is needed; index 0 starts at the nearest.
                            sortWaypoints(waypoints, 1, 1, true);
                        }
                        targetPos[0] = ((Sprite2) waypoints[waypointIndex]).posX;
                        targetPos[1] = ((Sprite2) waypoints[waypointIndex]).posY;
                    }
                }
            }
        }
    }

    /**
     * Recursive insertion sort by squared distance from this unit. pass is the element being
     * inserted, and index walks it down while it is closer than the one before it. Distances 9, 4,
     * 1 become 4, 9, 1 after pass 1 and 1, 4, 9 after pass 2.
     */
    private void sortWaypoints(Missile[] missiles, int index, int pass, boolean ascending) {
        if (index == 0) {
            sortWaypoints(missiles, pass + 1, pass + 1, ascending);
            return;
        }
        if (index >= missiles.length) {
            return;
        }
        int dx = ((Sprite2) missiles[index]).posX - super.posX;
        int dy = ((Sprite2) missiles[index]).posY - super.posY;
        int dist = (dx * dx) + (dy * dy);
        int prevDx = ((Sprite2) missiles[index - 1]).posX - super.posX;
        int prevDy = ((Sprite2) missiles[index - 1]).posY - super.posY;
        int prevDist = (prevDx * prevDx) + (prevDy * prevDy);
        if ((ascending && dist < prevDist) || (!ascending && dist > prevDist)) {
            Missile swap = missiles[index - 1];
            missiles[index - 1] = missiles[index];
            missiles[index] = swap;
            sortWaypoints(missiles, index - 1, pass, ascending);
            return;
        }
        sortWaypoints(missiles, pass + 1, pass + 1, ascending);
    }

    /**
     * Aims for the margin corner diagonally opposite: right of centre gives x = margin, and a
     * larger y than half the height gives y = margin.
     */
    private void pickPatrolPoint() {
        if (super.posX > Camera.mapWidth / 2) {
            targetPos[0] = Camera.margin;
        } else {
            targetPos[0] = Camera.mapWidth - Camera.margin;
        }
        if (super.posY > Camera.mapHeight / 2) {
            targetPos[1] = Camera.margin;
            return;
        }
        targetPos[1] = Camera.mapHeight - Camera.margin;
    }

    public final void clearPendingTurn() {
        turnDirection = 0;
    }

    /**
     * Tilt target per turn direction: 163840 is 40 degrees in orientMeshShadow's 12-bit angle
     * units (1474560 is 360), positive for turnDirection 1. This is skipped in phases 3 and 4,
     * whose spin and spiral drive currentX themselves.
     */
    public final void updateTilt(long elapsed) {
        if (super.phase != 3 && super.phase != 4) {
            switch (turnDirection) {
                case 0:
                    setSlideTarget(0);
                    return;
                case 1:
                    setSlideTarget(163840);
                    return;
                case 2:
                    setSlideTarget(-163840);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Runs the action with no elapsed time, so turns and bursts advance no time.
     */
    public final void performAction(int action) {
        performAction(action, 0L);
    }

    /**
     * Action codes: 1 and 2 turn, 15 artillery, 16 and 20 gun, 17 spin, 18 spiral, 19 boost, 25
     * brake.
     */
    public final void performAction(int action, long elapsed) {
        int turned = 0;
        switch (action) {
            case 1: {
                // Turns at turnRate degrees per second with leftover time kept: at 60 per second,
                // 40 ms gives 2 degrees with 40 - 33 = 7 ms kept.
                this.turnAccum = (short) (this.turnAccum + elapsed);
                int step = this.turnRate * this.turnAccum / 1000;
                this.turnAccum -= (short) ((step * 1000) / this.turnRate);
                super.heading += step;
                turned = 1;
                this.turnDirection = (byte) 1;
                break;
            }
            case 2: {
                this.turnAccum = (short) (this.turnAccum + elapsed);
                int step = this.turnRate * this.turnAccum / 1000;
                this.turnAccum -= (short) ((step * 1000) / this.turnRate);
                super.heading -= step;
                turned = 1;
                this.turnDirection = (byte) 2;
                break;
            }
            case 15:
                this.spawnTimer = 0L;
                // The player also needs 1000 ms since the last shot. Without a free slot the shot
                // is not spent, though the timer restarts.
                if (this.reserve > 0 && (Camera.player != this || this.moveTimer >= 1000)) {
                    this.moveTimer = 0;
                    int freeSlot = -1;
                    for (int k = 0; k < 3; k++) {
                        if (artilleryState[k][0] == 0) {
                            freeSlot = k;
                            break;
                        }
                    }
                    if (freeSlot != -1) {
                        Camera.lastArtillerySlot = freeSlot;
                        this.reserve--;
                        artilleryCount++;
                        artilleryModels[freeSlot].playLoop();
                        // Launches at the unit's drawn position. The recorded cell is where
                        // updateArtillery looks for a missile.
                        artilleryState[freeSlot][3] = super.anchorX;
                        artilleryState[freeSlot][4] = anchorY;
                        artilleryState[freeSlot][0] = 1;
                        int[] cellCoords = Camera.toCellCoords(super.anchorX, anchorY);
                        artilleryState[freeSlot][1] = cellCoords[0];
                        artilleryState[freeSlot][2] = cellCoords[1];
                    }
                    if (this.fireChance > 0 && this.reserve == 0) {
                        this.fireChance = 0;
                    }
                }
                break;
            case 16:
                this.recentlyActed = true;
                Camera.debugMode = !Camera.debugMode;
                // falls through
            case 20: {
                int fire = 1;
                this.recentlyActed = true;
                // A burst is attempted only at the start of a cycle. cycleTimer then runs to
                // cooldown and wraps, so with 100 ms steps and cooldown 250 every third step
                // attempts. Each attempt adds 8 heat, and reaching 320 starts smoking instead of
                // firing.
                if (this.cycleTimer == 0L) {
                    if (this.smoking) {
                        this.cycleOffset += elapsed;
                        if (this.cycleOffset >= this.cooldown) {
                            this.cycleOffset = 0L;
                        }
                        fire = 0;
                    } else {
                        this.heat += 8;
                        if (this.heat >= 320) {
                            fire = 0;
                            this.heat = 320;
                            this.smokeTimer = 0L;
                            this.smoking = true;
                        }
                    }
                } else {
                    fire = 0;
                }
                this.cycleTimer += elapsed;
                if (this.cycleTimer >= this.cooldown) {
                    this.cycleTimer = 0L;
                }
                // Firing plays the secondary model or body sequence 3 and enters phase 2. It then
                // picks the nearest enemy unit, not dirty, inside a 40-degree cone via canSee.
                if (fire == 1) {
                    this.homingTarget = null;
                    if (this.secondaryModel != null) {
                        this.secondaryModel.playLoop();
                    } else {
                        this.model.setSequence(3);
                        this.model.activate();
                    }
                    super.phase = 2;
                    super.nearestDistance = -1;
                    SlotList candidates = Camera.units;
                    int count = candidates.count();
                    candidates.resetCursor();
                    // The cast to Unit requires Camera.units to hold only units. A rangeActive
                    // target is tried at three points: at a third of model.bounds[2] to one side,
                    // at its centre, and at a third to the other side.
                    int spread = -this.model.bounds[2] / 3;
                    for (int k = 1; k <= count; k++) {
                        Unit other = (Unit) candidates.nextItem();
                        short otherX = other.anchorX;
                        short otherY = other.anchorY;
                        if (!other.dirty && other.state != this.state) {
                            if (other.rangeActive) {
                                int x = otherX - spread;
                                for (int n = 0; n < 3 && this.homingTarget != other; n++) {
                                    if (canSee(x, otherY)) {
                                        this.homingTarget = other;
                                    }
                                    x += spread;
                                }
                            } else if (canSee(otherX, otherY)) {
                                this.homingTarget = other;
                            }
                        }
                    }
                    if (this.homingTarget != null) {
                        int roll;
                        // threshold starts equal to roll. A stance outside 1 to 5 therefore hits
                        // on every roll, and never hits a target in phase 3. The roll is 0..100,
                        // so stance 1 hits 71 times in 101, and a target in phase 3 lowers the
                        // threshold by 20. tryEvade runs first, so the target may enter phase 3
                        // in reaction to this very shot.
                        int threshold = roll = (Sprite2.random.nextInt() & Integer.MAX_VALUE) % 101;
                        switch (this.stance) {
                            case 1:
                                threshold = 70;
                                break;
                            case 2:
                                threshold = 80;
                                break;
                            case 3:
                            case 4:
                            case 5:
                                threshold = 90;
                                break;
                        }
                        this.homingTarget.tryEvade();
                        if (this.homingTarget.phase == 3) {
                            threshold -= 20;
                        }
                        if (roll <= threshold) {
                            this.homingTarget.takeDamage(false, this.tier);
                        }
                    }
                }
                break;
            }
            case 17:
                // A spin needs 2 s since the last one. 2D units play sequence 4, and 3D units
                // run startSpin.
                if (this.rechargeTimer >= 2000L) {
                    this.rechargeTimer = 0L;
                    if (this == Camera.player) {
                        Camera.keysWait = true;
                    }
                    if (!is3D()) {
                        this.model.setSequence(4);
                        this.model.playLoop();
                    } else {
                        startSpin();
                    }
                    super.phase = 3;
                    this.alive = false;
                }
                break;
            case 18:
                // A spiral needs 2 s since the last one. It stops the unit and saves speed for the
                // end of phase 4; 3D units run beginSpiral.
                if (this.cooldownTimer >= 2000L) {
                    this.cooldownTimer = 0L;
                    if (this == Camera.player) {
                        Camera.keysWait = true;
                    }
                    if (!is3D()) {
                        this.model.setSequence(5);
                        this.model.playLoop();
                    } else {
                        beginSpiral();
                    }
                    super.phase = 4;
                    this.alive = false;
                    this.dirty = true;
                    this.savedSpeed = super.speed;
                    super.speed = (short) 0;
                    this.boosting = false;
                    this.speedAccum = 0;
                }
                break;
            case 19:
                this.boosting = true;
                break;
            case 25:
                // Brakes to 30; speedReset restores cruise once the unit has slowed.
                this.targetSpeed = 30;
                this.speedReset = true;
                break;
        }
        // Brings heading into 0..359: -5 % 360 is -5, plus 360 gives 355, and % 360 keeps 355.
        if (turned != 0) {
            super.heading = (short) (super.heading % 360);
            super.heading = (short) (super.heading + 360);
            super.heading = (short) (super.heading % 360);
        }
    }

    /**
     * A point is visible within 20 degrees either side of heading and nearer than any earlier
     * candidate for this shot. Heading 350 gives the window 330..370, and angle 5 becomes 365,
     * which is inside.
     */
    private boolean canSee(int x, int y) {
        boolean visible = false;
        int dx = x - super.anchorX;
        int dy = y - anchorY;
        int dist = (dx * dx) + (dy * dy);
        int angle = Camera.angleTo(dx, -dy);
        int upper = super.heading + 20;
        int lower = super.heading - 20;
        if (upper > 360 && angle < lower) {
            angle += 360;
        } else if (lower < 0 && angle > upper) {
            angle -= 360;
        }
        if ((dist < super.nearestDistance || super.nearestDistance == -1) && angle >= lower && angle <= upper) {
            super.nearestDistance = dist;
            visible = true;
        }
        return visible;
    }

    /**
     * The models are made once and kept while overlays are turned off; only clearOverlays frees
     * them.
     */
    public final void setOverlaysEnabled(boolean enabled) {
        if (!enabled) {
            overlaysEnabled = false;
            return;
        }
        overlaysEnabled = true;
        if (overlayModels == null) {
            overlayModels = new Sprite[3];
            overlayPos = new int[3][2];
            overlayModels[0] = Sprite.createSprite(8);
            overlayModels[1] = Sprite.createSprite(9);
            overlayModels[2] = Sprite.createSprite(10);
        }
        if (sparkModels == null) {
            sparkModels = new Sprite[6];
            overlayCells = new int[6][2];
            for (int i = 0; i < 6; i++) {
                sparkModels[i] = Sprite.createSprite(3);
                overlayCells[i][0] = -1;
            }
        }
    }

    public final void clearOverlays() {
        if (overlayModels != null) {
            for (int i = 0; i < 3; i++) {
                if (overlayModels[i] != null) {
                    overlayModels[i].free();
                    overlayModels[i] = null;
                }
            }
        }
        overlayModels = null;
        overlayPos = null;
        if (sparkModels != null) {
            for (int i = 0; i < 6; i++) {
                if (sparkModels[i] != null) {
                    sparkModels[i].free();
                    sparkModels[i] = null;
                }
            }
        }
        sparkModels = null;
        overlayCells = null;
    }

    /**
     * Free sparks, with -1 in x, are skipped.
     */
    private void drawOverlays(Graphics graphics) {
        switch (damageStage) {
            case 2:
                for (int i = 0; i < 3; i++) {
                    int posXValue = overlayPos[i][0];
                    int posYValue = overlayPos[i][1];
                    int x = Camera.clipX + posXValue + Camera.scrollX;
                    int y = Camera.clipY + posYValue + Camera.scrollY;
                    overlayModels[i].draw(graphics, x, y);
                }
                // falls through
            case 1:
                for (int i = 0; i < 6; i++) {
                    Sprite spark = sparkModels[i];
                    int cellX = overlayCells[i][0];
                    int cellY = overlayCells[i][1];
                    if (cellX != -1) {
                        spark.draw(graphics, Camera.clipX + cellX + Camera.scrollX, Camera.clipY + cellY + Camera.scrollY);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The stage rises at half and at a fifth of maxAmmo: with 100, at 50 and at 20.
     */
    private void updateOverlays(long elapsed) {
        if (damageStage == 1 && ammo <= 20 * maxAmmo / 100) {
            damageStage = 2;
            for (int i = 0; i < 3; i++) {
                overlayModels[i].activate();
            }
        } else if (damageStage == 0 && ammo <= 50 * maxAmmo / 100) {
            damageStage = 1;
        }
        switch (damageStage) {
            case 2:
                for (int i = 0; i < 3; i++) {
                    overlayModels[i].advance(elapsed);
                    // Each overlay sits offset units back along the unit vector vel/speed, giving
                    // -1, 1 and 6 for the three models. It is then shifted 5 units by the
                    // heading's sine and cosine.
                    int offset = -4 + (i * 5);
                    if (i == 0) {
                        offset += 3;
                    }
                    if (super.speed > 0) {
                        overlayPos[i][0] = ((super.posX * super.speed) - (offset * super.velX)) / super.speed;
                        overlayPos[i][1] = ((super.posY * super.speed) - (offset * super.velY)) / super.speed;
                    } else {
                        overlayPos[i][0] = super.posX;
                        overlayPos[i][1] = super.posY;
                    }
                    overlayPos[i][0] = 5 * Camera.sin(super.heading) / 1000 + overlayPos[i][0];
                    overlayPos[i][1] = 5 * Camera.cos(super.heading) / 1000 + overlayPos[i][1];
                }
                // falls through
            case 1: {
                this.overlayTimer += elapsed;
                Sprite freeSpark = null;
                int freeIndex = -1;
                for (int i = 0; i < 6; i++) {
                    Sprite spark = sparkModels[i];
                    if (overlayCells[i][0] != -1) {
                        spark.advance(elapsed);
                        if (!spark.isActive()) {
                            overlayCells[i][0] = -1;
                        }
                    }
                    if (freeSpark == null && overlayCells[i][0] == -1) {
                        freeSpark = spark;
                        freeIndex = i;
                    }
                }
                // Every 250 ms the first free spark is placed 5 units behind the unit (9 at stage
                // 2) and started. With all six busy, that tick places nothing.
                if (this.overlayTimer >= 250L) {
                    this.overlayTimer = 0L;
                    if (freeSpark != null) {
                        int offset = 5;
                        if (damageStage == 2) {
                            offset += 4;
                        }
                        if (super.speed > 0) {
                            overlayCells[freeIndex][0] = ((super.anchorX * super.speed) - (offset * super.velX)) / super.speed;
                            overlayCells[freeIndex][1] = ((anchorY * super.speed) - (offset * super.velY)) / super.speed;
                        } else {
                            overlayCells[freeIndex][0] = super.anchorX;
                            overlayCells[freeIndex][1] = anchorY;
                        }
                        overlayCells[freeIndex][0] = 5 * Camera.sin(super.heading) / 1000 + overlayCells[freeIndex][0];
                        overlayCells[freeIndex][1] = 5 * Camera.cos(super.heading) / 1000 + overlayCells[freeIndex][1];
                        freeSpark.playLoop();
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Types 3 to 7 adjust the mesh: 3 forces mesh id 202, and 4 to 7 pick variants 3 down to 0 of
     * one texture. Only the low byte of meshId is kept before 200 is subtracted.
     */
    private static final MeshSprite createMeshModel(int type, int meshId) {
        int texture = -1;
        int variant = -1;
        switch (type) {
            case 3:
                meshId = 202;
                break;
            case 4:
                texture = 24832;
                variant = 3;
                break;
            case 5:
                texture = 24832;
                variant = 2;
                break;
            case 6:
                texture = 24832;
                variant = 1;
                break;
            case 7:
                texture = 24832;
                variant = 0;
                break;
        }
        Camera.exchangeViewIndex(1);
        return MeshSprite.obtainWithTexture((meshId & 255) - 200, (short) texture, (byte) variant);
    }

    /**
     * The mesh shadow is hidden along with the body.
     */
    public final void hide() {
        super.hide();
        if (effect != null) {
            effect.hide();
        }
    }

    public final void paintOverlay(Graphics graphics) {
        if (super.phase != 10 && super.phase != 11 && super.phase != 8) {
            paintMeshShadow(graphics);
        }
    }

    /**
     * During phase 2 the secondary model is drawn at the carry point computed in advance.
     */
    public final void paintBack(Graphics graphics) {
        if (super.phase == 2 && secondaryModel != null) {
            int x = Camera.clipX + carryX + Camera.scrollX;
            int y = Camera.clipY + carryY + Camera.scrollY;
            secondaryModel.draw(graphics, x, y);
        }
    }

    /**
     * Only ids 200 to 202 get a mesh shadow. It replaces the 2D primaryModel and is drawn at alpha
     * 96 and scale 3276/4096.
     */
    public final void setMeshShadow(int id) {
        effect = null;
        if (id != 200 && id != 201 && id != 202) {
            return;
        }
        Camera.exchangeViewIndex(0);
        effect = MeshSprite.obtain(4);
        if (effect == null) {
            return;
        }
        if (primaryModel != null) {
            primaryModel.free();
            primaryModel = null;
        }
        effect.setAlpha((byte) 96);
        effect.setUniformScale(3276);
    }

    public final void paintMeshShadow(Graphics graphics) {
        if (effect == null) {
            return;
        }
        // The effect offset follows the altitude: getAltitude over layerAltitude in 12-bit. It
        // reaches 10,20 like primaryModel when the two are equal; halfway gives 2048 and an x
        // offset of 5. layerAltitude[layer] must be nonzero.
        int scale = (int) (((long) getAltitude() << 12) / Camera.layerAltitude[layer]);
        int offX = scale * 10;
        int offY = scale * 20;
        int x = Camera.clipX + super.anchorX + (offX >> 12) + Camera.scrollX;
        int y = Camera.clipY + anchorY + (offY >> 12) + Camera.scrollY;
        effect.draw(graphics, x, y);
    }

    /**
     * Squashes the shadow by tilt. The factor 4096 - |angle|/90 is 4096 when flat, 0 at 90 degrees
     * and 4096 again at 180. It is scaled by 3276/4096 with a floor of 819. A 45-degree tilt
     * (184320) gives 2048, then 1638.
     */
    public final void orientMeshShadow(int tiltX, int tiltY, int rotation) {
        if (effect == null) {
            return;
        }
        boolean visible = isOnScreen();
        effect.shown = visible;
        if (!visible) {
            return;
        }
        // fixed-point angles: wrap into [-180, 180] degrees, then take the magnitude
        int angleX = tiltX;
        while (angleX < -737280) {
            angleX += 1474560;
        }
        while (angleX > 737280) {
            angleX -= 1474560;
        }
        if (angleX < 0) {
            angleX = -angleX;
        }
        int factorX = angleX < 368640 ? 4096 - (angleX / 90) : (angleX / 90) - 4096;
        int scaleX;
        if ((scaleX = (int) (factorX * 3276L >> 12)) < 819) {
            scaleX = 819;
        }
        int angleY = tiltY;
        while (angleY < -737280) {
            angleY += 1474560;
        }
        while (angleY > 737280) {
            angleY -= 1474560;
        }
        if (angleY < 0) {
            angleY = -angleY;
        }
        int factorY;
        if (angleY < 368640) {
            factorY = 4096 - (angleY / 90);
        } else {
            factorY = (angleY / 90) - 4096;
            // Past 90 degrees in Y, the shadow is flipped by adding 180 degrees to the rotation.
            rotation += 737280;
        }
        int scaleZ;
        if ((scaleZ = (int) (factorY * 3276L >> 12)) < 819) {
            scaleZ = 819;
        }
        effect.setScale(scaleX, 4096, scaleZ);
        effect.setOrientationQuat(rotation, 0, 4096, 0);
    }

    /**
     * Eases the tilt from currentX to target over 1228 delta units, about 0.3 s. slideSpeed is in
     * 12-bit per delta unit.
     */
    public final void setSlideTarget(int target) {
        this.targetX = target;
        this.slideSpeed = (int) (((long) (this.targetX - this.currentX) << 12) / 1228L);
        this.slideTimer = 1228;
    }

    /**
     * Advances altitude and tilt together and returns true while either still moves. Yaw is
     * (heading - 90) shifted left 12, so heading 90 gives 0.
     */
    public final boolean slideTick(int delta) {
        boolean moving = moveTick(delta);
        if (this.slideTimer != 0) {
            this.slideTimer -= delta;
            if (this.slideTimer <= 0) {
                this.currentX = this.targetX;
                this.slideTimer = 0;
            } else {
                this.currentX += (int) ((long) this.slideSpeed * delta >> 12);
                moving = true;
            }
        }
        int rotation = super.heading - 90 << 12;
        setOrientation(this.currentX, this.currentY, rotation);
        orientMeshShadow(this.currentX, this.currentY, rotation);
        return moving;
    }

    /**
     * Moves the altitude from getAltitude to goal over duration delta units (4096 per second).
     * 8192 takes 2 s, and 0 jumps at once.
     */
    public final void startMove(int goal, int duration) {
        this.moveGoal = goal;
        if (duration != 0) {
            // moveSpeed is the altitude change per delta unit in 12-bit. Going from 0 to 40960
            // over 8192 gives 20480, which is 5 altitude per delta unit.
            this.moveSpeed = (int) (((long) (this.moveGoal - getAltitude()) << 12) / duration);
        }
        this.moveTimerLeft = duration;
        if (duration == 0) {
            setAltitude(goal);
        }
    }

    /**
     * The last step lands exactly on moveGoal, so rounding never leaves the altitude short.
     */
    public final boolean moveTick(int delta) {
        boolean moving = false;
        if (this.moveTimerLeft != 0) {
            this.moveTimerLeft -= delta;
            int altitude;
            if (this.moveTimerLeft <= 0) {
                altitude = this.moveGoal;
                this.moveTimerLeft = 0;
            } else {
                altitude = getAltitude() + (int) ((long) this.moveSpeed * delta >> 12);
                moving = true;
            }
            setAltitude(altitude);
        }
        return moving;
    }

    /**
     * Rolls a full 360 degrees (1474560) from currentX over 4096 delta units, 1 s. When the timer
     * ends, slideTick sets currentX to targetX 0.
     */
    public final void startSpin() {
        this.targetX = 0;
        this.slideSpeed = 1 * (int) (((long) (1474560 - this.currentX) << 12) / 4096L);
        this.slideTimer = 4096;
    }

    public final boolean stepRotation(int delta) {
        return slideTick(delta);
    }

    /**
     * The spiral lasts 6144 delta units, 1.5 s. currentY spins 240 degrees per second, 360 over
     * the run. The start position and a 20-unit swing vector are held in 12-bit.
     */
    public final void beginSpiral() {
        this.currentX = 0;
        this.currentY = 0;
        this.spinTarget = Camera.layerAltitude[layer];
        this.carryPos[0] = super.posX << 12;
        this.carryPos[1] = super.posY << 12;
        this.carryVel[0] = 81920 * Camera.cos(super.heading) / 1000;
        this.carryVel[1] = 81920 * Camera.sin(super.heading) / 1000;
        this.spinSpeed = 983040;
        this.spinTimer = 6144;
        this.moveTimerLeft = 0;
        this.slideTimer = 0;
    }

    public final boolean spiralTick(int delta) {
        boolean moving = false;
        if (this.spinTimer != 0) {
            this.spinTimer -= delta;
            if (this.spinTimer <= 0) {
                // At the end tilt and roll return to 0, and the unit is put back at its start
                // position at layer altitude.
                this.currentX = 0;
                this.currentY = 0;
                setPosition(this.carryPos[0] >> 12, this.carryPos[1] >> 12);
                setAltitude(this.spinTarget);
                this.spinTimer = 0;
            } else {
                this.currentY += (int) ((long) this.spinSpeed * delta >> 12);
                int angle = this.currentY;
                // Position swings along carryVel by the sine of the spin angle. The altitude rises
                // above spinTarget by 20480 * (4096 + lift) >> 12, which runs from 0 to 40960.
                int wave = (Camera.sin(angle >> 12) << 12) / 1000;
                setPosition(this.carryPos[0] + (int) ((long) wave * this.carryVel[0] >> 12) >> 12, this.carryPos[1] - (int) ((long) wave * this.carryVel[1] >> 12) >> 12);
                int shifted = angle - 368640;
                int lift = (Camera.sin(shifted >> 12) << 12) / 1000;
                setAltitude(this.spinTarget + (int) (20480L * (4096 + lift) >> 12));
                moving = true;
            }
        }
        int rotation = super.heading - 90 << 12;
        setOrientation(this.currentX, this.currentY, rotation);
        orientMeshShadow(this.currentX, this.currentY, rotation);
        return moving;
    }

    static {
        // poolInitial and poolStep are only passed to the NodePool built here.
        poolInitial = 10;
        poolStep = 1;
        pool = new NodePool(new Unit(), poolInitial, poolStep);
        sceneLocked = false;
        boundLeft = (short) 0;
        boundRight = (short) 120;
        boundTop = (short) 500;
        boundBottom = (short) 750;
        edgeIndex = 0;
        maxChaseRange = -1;
        aiMode = 0;
        rangeIndex = -1;
        artilleryCount = 0;
        artilleryState = new int[3][5];
        artilleryModels = new Sprite[3];
        artilleryShells = new Sprite[3];
        engagedCount = 0;
        engagedUnits = new Unit[3];
        slotCounts = new int[10];
    }
}
