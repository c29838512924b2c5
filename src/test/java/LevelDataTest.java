/*
 * Checks the level tables on a freshly loaded World per test: the rooms linked in locationLinks
 * load, the block puzzles of rooms 33, 99 and 105 give their rewards, room 64's ambush keeps its
 * enemies' depths, and rooms 35 and 36 keep separate pickups.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelDataTest {

    @Test
    public void everyRoomAndEveryDoorLoads() throws Exception {
        World world = World.load();
        GameEngine engine = world.engine;
        for (int row = 0; row < engine.locationLinks.length - 1; row++) {
            for (int door = 0; door < 5; door++) {
                int location = engine.locationLinks[row][door];
                if (location != 0) {
                    world.enter(location, 100, 150);
                    // Column 0 of the row at locationIndex names the room now loaded, and the
                    // start depth of 150 must lie between floorY and ceilingY.
                    assertEquals("room " + location, location, engine.locationLinks[engine.locationIndex][0]);
                    assertTrue(engine.floorY <= 150 && 150 <= engine.ceilingY);
                    world.frames(-1, 2);
                }
            }
        }
    }

    @Test
    public void theThreeBlockPuzzlesCanBeSolvedAndRevealTheirReward() throws Exception {
        World world = World.load();
        GameEngine engine = world.engine;
        int[] rooms = {33, 99, 105};
        int[] rewards = {8, 11, 13};
        for (int puzzle = 0; puzzle < 3; puzzle++) {
            int row = 0;
            while (engine.locationTable[row][0] != rooms[puzzle]) {
                row++;
            }
            // The room's actorStates rows start at locationTable column 1 and number column 2;
            // column 3 of each is set to 0 before entering.
            for (int i = 0; i < engine.locationTable[row][2]; i++) {
                engine.actorStates[engine.locationTable[row][1] + i][3] = 0;
            }
            world.enter(rooms[puzzle], 10, 142);
            world.frames(-1, 1);
            world.passHints();
            assertEquals(0, engine.pickups[0][3]);
            int[][] zones = engine.targetZones[puzzle];
            // The zone check must stay false until the last block moves; block k goes to zone k's
            // column 2 plus 4 and column 3 minus 4.
            for (int k = 0; k < zones.length; k++) {
                assertFalse(engine.barriersInZones(puzzle));
                push(world, engine.barriers[k], zones[k][2] + 4, zones[k][3] - 4);
            }
            world.frames(-1, 1);
            assertEquals(1, engine.pickups[0][3]);
            world.passHints();
            Actor player = world.player();
            // The pickup's columns are read as x (1), depth above the floor (2) and shown (3);
            // standing 10 px left of it and attacking takes it.
            player.posX = engine.pickups[0][1] - 10;
            player.posY = engine.floorY + engine.pickups[0][2];
            world.frames(-1, 1);
            world.frames(5, 1);
            assertEquals(1, engine.inventory[rewards[puzzle]]);
        }
    }

    @Test
    public void roomSixtyFoursAmbushComesBackWhereItsSceneLeftIt() throws Exception {
        World world = World.load();
        GameEngine engine = world.engine;
        world.enter(64, 20, 142);
        // Input 5 clears any hint so the scene runs on; the loop stops once scene is 6 and mode is
        // 0.
        for (int i = 0; i < 300 && (engine.scene != 6 || engine.mode != 0); i++) {
            world.frames(engine.hintShowing ? 5 : -1, 1);
        }
        assertEquals(0, engine.mode);
        world.enter(65, 100, 142);
        world.enter(64, 100, 142);
        int[] depths = {10, 20, 35, 25, 35};
        for (int i = 0; i < 5; i++) {
            // Each of the five enemies must be back within one DEPTH_STEP of its depth above
            // floorY.
            assertEquals("enemy " + i, engine.floorY + depths[i], engine.actors[i].posY, Actor.DEPTH_STEP);
        }
    }

    @Test
    public void roomsThirtyFiveAndThirtySixKeepTheirOwnPickups() throws Exception {
        World world = World.load();
        GameEngine engine = world.engine;
        world.enter(35, 10, 142);
        world.passHints();
        int medicine = engine.inventory[1];
        Actor player = world.player();
        player.posX = engine.pickups[1][1] - 10;
        player.posY = engine.floorY + engine.pickups[1][2];
        world.frames(-1, 1);
        world.frames(5, 1);
        // Pickup 1 adds 2 to inventory 1, and room 36's pickup 0 still shows afterwards.
        assertEquals(medicine + 2, engine.inventory[1]);
        world.enter(36, 100, 142);
        assertEquals(1, engine.pickups[0][3]);
    }

    /** Walks the player into the block until it stands at (x, y), passing over any hint. */
    private void push(World world, int[] block, int x, int y) {
        GameEngine engine = world.engine;
        Actor player = world.player();
        int width = player.right - player.left;
        // The player starts 4 px short of the block's depth and 6 px clear on the side away from
        // x: block[2] minus its width minus 6 to push right with 6, block[2] plus block[4] plus 6
        // to push left with 4.
        player.posY = engine.floorY + block[3] - 4;
        player.posX = x > block[2] ? block[2] - width - 6 : block[2] + block[4] + 6;
        for (int i = 0; i < 300 && block[2] != x; i++) {
            world.frames(engine.hintShowing ? 5 : x > block[2] ? 6 : 4, 1);
        }
        player.posX = block[2];
        // For depth it stands 4 px past the block's edge, at block[3] plus 4 to push with 2 toward
        // smaller depth, or at block[3] minus block[5] minus 4 to push with 8.
        player.posY = y < block[3] ? engine.floorY + block[3] + 4 : engine.floorY + block[3] - block[5] - 4;
        for (int i = 0; i < 300 && block[3] != y; i++) {
            world.frames(engine.hintShowing ? 5 : y < block[3] ? 2 : 8, 1);
        }
        assertEquals(x, block[2]);
        assertEquals(y, block[3]);
    }
}
