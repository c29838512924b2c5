/*
 * Each test builds a World at a story point with place(room, x, y) and chosen counts, then
 * continues it on a Phone; JUnit runs them in name order a_ to d_.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Story points of the game, each continued from a save made at that point. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {

    @Test
    public void a_aDoorStaysLockedUntilTheBlockPuzzleRewardsItsKey() throws Exception {
        World fixture = World.load();
        for (int row = 12; row <= 16; row++) {
            fixture.engine.actorStates[row][3] = 0;
        }
        fixture.place(34, 140, 110);
        Phone phone = Phone.continueFrom(fixture);
        GameEngine world = phone.world();
        phone.holdUntil(Phone.UP, "the locked door", () -> world.hintShowing);
        // Hint 2 is the locked door; 5 clears it.
        assertEquals(2, world.hintId);
        phone.press('5');
        phone.walkTo(10, world.midDepth);
        phone.holdUntil(Phone.LEFT, "room 33", () -> world.location[1] == 33 && !world.needsInit);

        int[][] blocks = world.barriers;
        phone.walkTo(220, 130);
        // Block 1 goes left until its x is 136 or less, then block 0 right until hint 13 shows and
        // pickup 0 is revealed.
        phone.holdUntil(Phone.LEFT, "block 1 in its zone", () -> blocks[1][2] <= 136);
        phone.walkTo(20, 118);
        phone.walkTo(20, 150);
        phone.holdUntil(Phone.RIGHT, "block 0 in its zone", () -> world.hintShowing);
        assertEquals(13, world.hintId);
        assertEquals(1, world.pickups[0][3]);
        phone.press('5');
        phone.walkTo(70, 118);
        phone.walkTo(220, 118);
        phone.walkTo(220, 130);
        phone.press('5');
        // The reward lands in inventory 8, the slot LevelDataTest expects for room 33.
        assertEquals(1, world.inventory[8]);
        phone.press('5');

        phone.walkTo(250, world.midDepth);
        phone.holdUntil(Phone.RIGHT, "room 34", () -> world.location[1] == 34 && !world.needsInit);
        phone.walkTo(140, world.floorY);
        phone.holdUntil(Phone.UP, "the key used", () -> world.hintShowing);
        // With the key held the same door gives hint 15, and walking on up reaches room 35.
        assertEquals(15, world.hintId);
        phone.press('5');
        phone.holdUntil(Phone.UP, "Room 109", () -> world.location[1] == 35);
    }

    @Test
    public void b_aBossSceneTalksThenFightsThenTalksAsTheBossFalls() throws Exception {
        World fixture = World.load();
        fixture.place(83, 20, 142);
        fixture.engine.weaponSlots = new int[] {2, 1, 2, 0, 0, 2};
        fixture.engine.player.weapon = 1;
        fixture.engine.inventory[5] = 50;
        fixture.engine.inventory[1] = 5;
        Phone phone = Phone.continueFrom(fixture);
        GameEngine world = phone.world();
        // The boss talks in dialogue 2 once fadeLevel reaches 10; the fight runs until mode turns
        // 1, then dialogue 3 plays and the boss leaves with posY below 0.
        phone.waitFor("the boss's words", () -> world.dialogueId == 2 && world.fadeLevel >= 10);
        phone.skipText();
        Actor boss = world.actors[0];
        phone.fightUntil(boss, () -> world.mode == 1);
        phone.waitFor("the last words", () -> world.dialogueId == 3 && world.fadeLevel >= 10);
        phone.skipText();
        phone.waitFor("the boss gone", () -> boss.posY < 0);
        assertTrue(boss.hp <= 0);
    }

    @Test
    public void c_theCastleRevealRollsTheSecondCreditsPage() throws Exception {
        World fixture = World.load();
        fixture.place(80, 20, 142);
        Phone phone = Phone.continueFrom(fixture);
        phone.waitFor("the credits", () -> phone.state() == 12);
        // Room 80 rolls credits page 1; 5 goes straight back to play, and past the text mode is 0.
        assertEquals(1, phone.get("creditsPage"));
        phone.press('5');
        assertEquals(3, phone.state());
        phone.skipText();
        assertEquals(0, phone.world().mode);
    }

    @Test
    public void d_theEndingRollsToTheTitleAndContinueReplaysItsCredits() throws Exception {
        World fixture = World.load();
        fixture.place(104, 140, 174);
        for (int item = 12; item <= 14; item++) {
            fixture.engine.inventory[item] = 1;
        }
        Phone phone = Phone.continueFrom(fixture);
        GameEngine world = phone.world();
        phone.holdUntil(Phone.DOWN, "the helicopter", () -> world.hintShowing);
        // With inventory 12 to 14 held, walking down shows hint 18 and walking on reaches location
        // 56.
        assertEquals(18, world.hintId);
        phone.press('5');
        phone.holdUntil(Phone.DOWN, "the roof", () -> world.location[1] == 56);
        phone.waitFor("the last credits", () -> phone.state() == 12);
        assertEquals(2, phone.get("creditsPage"));
        phone.press('5');
        // Credits page 2 leads to state 5 and select to state 9; Continue from the title then
        // replays page 2 with the world paused.
        assertEquals(5, phone.state());
        phone.press(Phone.SELECT);
        assertEquals(9, phone.state());
        phone.press(Phone.SELECT);
        phone.choose(1);
        phone.waitFor("the ending credits", () -> phone.state() == 12);
        assertEquals(2, phone.get("creditsPage"));
        assertTrue(phone.world().paused);
        phone.press('5');
        assertEquals(5, phone.state());
    }
}
