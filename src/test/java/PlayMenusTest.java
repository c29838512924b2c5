/*
 * One new game, started in startWithTheSoundOff, is shared by the tests, so JUnit's name order a_
 * to d_ matters and each starts on the screen the last one left. The setup opens Options (item 3),
 * moves down and selects to turn sound off before starting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The items screen, the pause menu and the sound option in play, on one new game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayMenusTest {
    static Phone phone;
    static GameEngine world;

    @BeforeClass
    public static void startWithTheSoundOff() throws Exception {
        phone = Phone.start();
        phone.choose(3);
        phone.menu(Phone.DOWN);
        phone.menu(Phone.SELECT);
        phone.choose(0);
        phone.waitFor("the credits", () -> phone.state() == 12);
        phone.press('5');
        phone.waitFor("the opening dialogue", () -> phone.state() == 3 && phone.world().dialogueId == 5);
        phone.skipText();
        world = phone.world();
    }

    @Test
    public void a_theSoundChoiceReachesPlay() throws Exception {
        assertFalse(world.soundOn);
    }

    @Test
    public void b_theItemsScreenEquipsWeaponsAndUsesAHerb() throws Exception {
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(10, phone.state());
        assertEquals(1, world.weaponSlots[5]);
        int[] keys = {Phone.DOWN, Phone.DOWN, Phone.UP, Phone.UP, Phone.UP};
        // The cursor in weaponSlots[5] goes 1, 2, 5, then back 2, 1 and stays at 1 rather than
        // wrapping.
        int[] cursor = {2, 5, 2, 1, 1};
        for (int i = 0; i < keys.length; i++) {
            phone.press(keys[i]);
            assertEquals(cursor[i], world.weaponSlots[5]);
        }
        phone.press(Phone.SELECT);
        assertEquals(1, world.weaponSlots[0]);
        assertEquals(0, world.player.weapon);
        // The next entry equips weapon 4, which puts the player on attack row 2.
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        assertEquals(4, world.weaponSlots[0]);
        assertEquals(2, world.player.weapon);
        world.player.hp = 50;
        phone.press(Phone.DOWN);
        // Using inventory 1 at hp 50 leaves hp at 75 and the count at 1.
        phone.press(Phone.SELECT);
        assertEquals(1, world.inventory[1]);
        assertEquals(75, world.player.hp);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, phone.state());
    }

    @Test
    public void c_thePauseMenuGoesToHelpAndOptionsAndBack() throws Exception {
        phone.press(Phone.LEFT_SOFT);
        assertEquals(7, phone.state());
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        assertEquals(6, phone.state());
        assertEquals(3, phone.get("menuPage"));
        phone.menu(Phone.RIGHT_SOFT);
        assertEquals(7, phone.state());
        phone.press(Phone.DOWN);
        assertEquals(11, phone.get("menuSel"));
        // The in-play options page opens at 8, the current sound-off choice; the entry above it
        // turns sound on.
        phone.press(Phone.SELECT);
        assertEquals(2, phone.get("menuPage"));
        assertEquals(8, phone.get("menuSel"));
        phone.menu(Phone.UP);
        phone.menu(Phone.SELECT);
        assertEquals(7, phone.state());
        // While the pause menu shows, the choice has not reached the world; soundOn turns true
        // once play resumes.
        assertFalse(world.soundOn);
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.press(Phone.SELECT);
        assertEquals(3, phone.state());
        assertTrue(world.soundOn);
    }

    @Test
    public void d_losingFocusPausesAndMenuEndsTheGame() throws Exception {
        phone.canvas.hideNotify();
        // The wait gives the game loop time to act on hideNotify and show the pause menu.
        Thread.sleep(200);
        assertEquals(7, phone.state());
        for (int i = 0; i < 3; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.SELECT);
        assertEquals(6, phone.state());
        assertEquals(0, phone.get("menuPage"));
        // Three steps down and select end the game: title menu page 0 and no world.
        assertEquals(null, phone.world());
    }
}
