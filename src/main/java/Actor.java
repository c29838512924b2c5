/**
 * The player (type 0) or an enemy (types 1 to 8). The engine sets action, what is asked for, and
 * calls applyAction once a frame; state is what the actor is doing: 0 stand, 1 walk left, 2 walk
 * right, 3 step up, 4 step down, 5 attack or fire, 6 hurt, 7 die, 8 grab (an enemy's pose).
 */
public class Actor {
    /**
     * By type: {kind, damage, speed, attackRange, sightRange, recoverTime, scoreValue}. Types 1 and
     * 2 strike hand to hand, 3 fires shots and 4 rockets; 5 to 8 roam with the other banks. The
     * player's damage is what its grab takes from a captured enemy.
     */
    static final int[][] TYPES = {
            {0, 10, 4, 0, 0, 0, 0},
            {2, 5, 2, 30, 100, 10, 10}, {4, 8, 2, 34, 120, 12, 20}, {3, 0, 1, 80, 130, 12, 15},
            {5, 0, 1, 100, 150, 14, 25}, {1, 0, 3, 24, 120, 8, 10}, {2, 0, 1, 24, 100, 10, 15},
            {3, 0, 2, 90, 140, 10, 20}, {5, 0, 2, 110, 160, 12, 30}};
    /**
     * Frames by kind (the sprite bank): {stand}, {walk}, then the poses of attack, hurt, die and
     * grab, so a timed state s uses row s - 3.
     */
    static final int[][][] FRAMES = {
            {{0}, {1, 0, 2, 0}, {3, 4, 3}, {13}, {14, 15, 16}, {11, 12}},
            {{0}, {0, 1}, {2, 3, 2}, {4}, {4, 5}, {2}},
            {{0}, {1, 2, 3, 2}, {1, 12, 1}, {6}, {4, 5}, {10, 11}},
            {{0}, {0, 1}, {1, 2, 1}, {0}, {3}, {2}},
            {{0}, {0, 1}, {0, 3, 0}, {0}, {4}, {3}},
            {{0}, {1, 2}, {3, 4, 3}, {5}, {5, 6}, {4}}};
    /** The player's attack poses for weapon 0 (pistol or magnum), 1 (rifle) and 2 (launcher). */
    static final int[][] PLAYER_ATTACKS = {{3, 4, 3}, {5, 6, 5}, {7, 8, 9}};
    /** Frames each pose of the player's attack lasts, by weapon. */
    static final int[] ATTACK_HOLD = {1, 1, 2};
    /** One step in depth; posY stays on the 4 px grid counted from the floor. */
    static final int DEPTH_STEP = 4;

    int type;
    int kind;
    int frame;
    int state;
    int action;
    int pose;
    int hitState;
    int facing;
    int posX;
    int posY;
    int prevY;
    int drawY;
    int screenX;
    int left;
    int right;
    int centerX;
    int hitLeft;
    int hitRight;
    int life;
    int hp;
    int weapon;
    int damage;
    int speed;
    int attackRange;
    int sightRange;
    int recoverTime;
    int aiState;
    int actionTimer;
    int hitTimer;
    int effect;
    int effectTimer;
    int drawFlag;
    int scoreValue;
    boolean canMoveUp;
    boolean canMoveDown;
    boolean canMoveLeft;
    boolean canMoveRight;
    boolean canAct;
    boolean chasing;
    boolean hurtFlag;
    boolean blockedLeft;
    boolean blockedRight;

    public void setType(int type) {
        this.type = type;
        kind = TYPES[type][0];
        hp = LevelData.maxHealth[type];
        // The player starts with 50 and every enemy with 16.
        life = type == 0 ? 50 : 16;
        damage = TYPES[type][1];
        speed = TYPES[type][2];
        attackRange = TYPES[type][3];
        sightRange = TYPES[type][4];
        recoverTime = TYPES[type][5];
        scoreValue = TYPES[type][6];
        weapon = 0;
        actionTimer = 18;
        // reset reads kind for the standing frame, so it must run after kind is set.
        reset();
    }

    /**
     * Back to standing, visible and able; the type's values and the position stay.
     */
    public void reset() {
        state = 0;
        action = 0;
        pose = 0;
        hitState = 0;
        frame = FRAMES[kind][0][0];
        effect = 0;
        effectTimer = 0;
        hitTimer = 0;
        drawFlag = 1;
        canAct = true;
        hurtFlag = false;
        blockedLeft = false;
        blockedRight = false;
    }

    /**
     * An actor at hp 0 or less dies and holds its last frame. A hurt interrupts anything but
     * death; while an attack, hurt or grab runs, other asks wait until it ends.
     */
    public void applyAction(int action) {
        // At hp 0 or below, death is forced whatever was asked.
        if (hp <= 0) {
            action = 7;
        } else if (state == 7) {
            state = 0;
        }
        // && binds before ||. Death begins only once, and a hurt does not restart while one runs,
        // so a steady hurt ask doesn't freeze its first pose.
        if (action == 7 && state != 7 || action == 6 && state != 6 && state != 7) {
            begin(action);
        } else if (state < 5 || !animate()) {
            canAct = true;
            if (action == 5 || action == 8) {
                begin(action);
            } else if (action >= 1 && action <= 4) {
                walk(action);
            } else {
                // No ask, or one outside 1 to 8, leaves the actor standing.
                state = 0;
                pose = 0;
                hitState = 0;
                frame = FRAMES[kind][0][0];
            }
        }
        drawY = posY;
    }

    private void begin(int s) {
        state = s;
        pose = 0;
        hitState = 0;
        frame = poses()[0];
        // Only a hurt takes away canAct.
        canAct = s != 6;
    }

    /**
     * Moves a timed state on by one frame: hitState counts the frames in a pose, pose the steps.
     * Returns false once the state has run out; death holds its last pose.
     */
    private boolean animate() {
        int[] poses = poses();
        // Frames per pose: hurt 4, the player's attack by weapon, anything else 2. With a hold of
        // 1 and three poses, a swing shows each pose one frame and its fourth frame already takes
        // the next ask.
        int hold = state == 6 ? 4 : state == 5 && type == 0 ? ATTACK_HOLD[weapon] : 2;
        if (++hitState >= hold) {
            hitState = 0;
            pose++;
        }
        if (pose >= poses.length) {
            if (state != 7) {
                return false;
            }
            // Death stays on its last pose for as long as it lasts.
            pose = poses.length - 1;
        }
        frame = poses[pose];
        return true;
    }

    private int[] poses() {
        // Only for states 5 to 8, rows 2 to 5. Stand and walk read rows 0 and 1 directly.
        return state == 5 && type == 0 ? PLAYER_ATTACKS[weapon] : FRAMES[kind][state - 3];
    }

    /**
     * Facing is the engine's to set. An enemy the engine found past a scene edge doesn't walk on
     * that way until it has turned back.
     */
    private void walk(int a) {
        if (a == 1) {
            // Walking the other way clears the far side's block, so turning back frees the actor.
            blockedRight = false;
            if (!blockedLeft) {
                posX -= speed;
            }
        } else if (a == 2) {
            blockedLeft = false;
            if (!blockedRight) {
                posX += speed;
            }
        } else if (a == 3) {
            // Depth steps ignore speed so posY stays on the grid.
            posY -= DEPTH_STEP;
        } else {
            posY += DEPTH_STEP;
        }
        int[] steps = FRAMES[kind][1];
        state = a;
        hitState = 0;
        // Steps in depth also cycle the walk poses. The modulo also tames a pose left over from a
        // timed state, e.g. 4 poses for kind 0.
        pose = (pose + 1) % steps.length;
        frame = steps[pose];
    }
}
