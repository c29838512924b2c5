/*
 * Checks Actor's rules as GameEngine applies them in play, each test on a freshly loaded World.
 * world.enter(room, x, y) puts the player in a room and world.frames(k, n) runs n frames with
 * input k held, -1 for none: 5 attacks, 4 and 6 walk left and right, 2 and 8 step in depth.
 * Between frames the tests read actor and engine fields to count swings and shots, hurts, death
 * frames and a capture.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules of Actor that play rests on, through GameEngine as the game joins them. */
public class ActorTest {

    @Test
    public void aHeldFireKeyFiresOncePerSwingForEachWeapon() throws Exception {
        World world = World.load();
        GameEngine engine = world.engine;
        world.enter(37, 40, 150);
        engine.inventory[5] = 50;
        engine.inventory[6] = 35;
        int[] poses = {0, 1, 0, 2};
        // Slots 1 and 3 share attack row 0, slot 2 uses row 1 and slot 4 row 2, so player.weapon
        // is kept in step with the slot by hand.
        for (int weapon = 1; weapon <= 4; weapon++) {
            engine.weaponSlots[0] = weapon;
            engine.player.weapon = poses[weapon - 1];
            // Twelve idle frames let the previous weapon's swing end first; the longest player
            // swing is three poses of two frames.
            world.frames(-1, 12);
            int swings = 0;
            int shots = 0;
            for (int frame = 0; frame < 40; frame++) {
                int[] before = new int[engine.hazards.length];
                for (int i = 0; i < before.length; i++) {
                    before[i] = engine.hazards[i][0];
                }
                world.frames(frame < 30 ? 5 : -1, 1);
                // begin() sets pose and hitState to 0, and animate() moves at least one of them
                // off 0 on each later frame, so this matches once per swing.
                if (engine.player.state == 5 && engine.player.pose == 0 && engine.player.hitState == 0) {
                    swings++;
                }
                for (int i = 0; i < before.length; i++) {
                    if (before[i] == 0 && engine.hazards[i][0] == weapon) {
                        shots++;
                    }
                }
            }
            assertEquals("weapon " + weapon, swings, shots);
            // Pistol poses last one frame each, so a swing takes three frames, room for up to ten
            // in the 30 frames of fire; the launcher is expected to fire just once.
            assertTrue("weapon " + weapon + ": " + shots, weapon == 4 ? shots == 1 : shots > 5);
        }
    }

    @Test
    public void walkingAndSteppingStayOnTheDepthGrid() throws Exception {
        World world = World.load();
        GameEngine engine = world.engine;
        Actor player = world.player();
        world.enter(37, 10, 150);
        // Three frames at the player's speed of 4 carry posX from 10 to 22; one frame left brings
        // it to 18 and turns facing to 0.
        world.frames(6, 3);
        assertEquals(22, player.posX);
        assertEquals(1, player.facing);
        world.frames(4, 1);
        assertEquals(18, player.posX);
        assertEquals(0, player.facing);
        for (int slot : new int[] {2, 8}) {
            // Twenty steps of 4 px cover 80 px, which the test expects to reach floorY with input
            // 2 and ceilingY with input 8.
            for (int i = 0; i < 20; i++) {
                world.frames(slot, 1);
                assertEquals(0, (player.posY - engine.floorY) % 4);
            }
            assertEquals(slot == 2 ? engine.floorY : engine.ceilingY, player.posY);
        }
    }

    @Test
    public void aHurtPlayerIsNotHurtAgainUntilItRecovers() throws Exception {
        World world = World.load();
        GameEngine engine = world.engine;
        Actor player = world.player();
        world.enter(35, 150, 150);
        int hits = 0;
        // lastHit starts at -10 so the first hit passes; the player's hurt is one pose held four
        // frames, and the test wants more than four frames between hits.
        int lastHit = -10;
        for (int frame = 0; frame < 300; frame++) {
            int hp = player.hp;
            world.frames(-1, 1);
            if (player.hp < hp) {
                assertEquals(hp - engine.actors[0].damage, player.hp);
                assertTrue("hurt again at frame " + frame, frame - lastHit > 4);
                lastHit = frame;
                hits++;
            }
        }
        assertTrue(hits > 1);
    }

    @Test
    public void aKilledEnemyDiesBlinksAndIsRemovedForGood() throws Exception {
        World world = World.load();
        GameEngine engine = world.engine;
        world.enter(35, 150, 150);
        Actor enemy = engine.actors[0];
        enemy.hp = 1;
        for (int frame = 0; frame < 100 && enemy.hp > 0; frame++) {
            world.player().posY = enemy.posY;
            world.player().posX = enemy.posX - 40;
            world.player().facing = 1;
            world.frames(5, 1);
        }
        world.frames(-1, 1);
        assertEquals(7, enemy.state);
        // setType gives an enemy life 16, and the test expects it spent and the enemy moved to
        // depth -1000 within these 16 frames.
        world.frames(-1, 16);
        assertTrue(enemy.life <= 0);
        assertEquals(-1000, enemy.posY);
        world.enter(36, 200, 142);
        world.enter(35, 150, 150);
        assertTrue(engine.actors[0].hp <= 0);
        assertTrue(engine.actors[0].posY < 0);
    }

    @Test
    public void aBeatenFighterIsCapturedAndTheGrabFinishesIt() throws Exception {
        World world = World.load();
        GameEngine engine = world.engine;
        Actor player = world.player();
        world.enter(34, 100, 150);
        engine.weaponSlots[0] = 1;
        player.weapon = 0;
        Actor enemy = engine.actors[0];
        enemy.hp = 4;
        // The test takes enemy.weapon turning 1 as the capture; the hits that cause it leave hp at
        // 4, also through ten idle frames.
        for (int frame = 0; frame < 100 && enemy.weapon != 1; frame++) {
            player.posY = enemy.posY;
            player.posX = enemy.posX - 40;
            player.facing = 1;
            world.frames(5, 1);
        }
        assertEquals(1, enemy.weapon);
        assertEquals(4, enemy.hp);
        world.frames(-1, 10);
        assertEquals(4, enemy.hp);
        // Attacking while on the captured enemy grabs it, and the player's damage of 10 in TYPES
        // exceeds the 4 hp left.
        for (int frame = 0; frame < 10 && enemy.hp > 0; frame++) {
            player.posY = enemy.posY;
            player.posX = enemy.posX;
            world.frames(5, 1);
        }
        assertTrue(enemy.hp <= 0);
        world.frames(-1, 1);
        assertEquals(7, enemy.state);
    }
}
