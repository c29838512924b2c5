/*
 * Follows a new game, menu item 0, through the loading bar (state 2), the credits (state 12) and
 * play (state 3) in room 16 up to dialogue 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void newGameLoadsRollsTheCreditsAndPlaysTheOpeningScene() throws Exception {
        Phone phone = Phone.start();
        phone.choose(0);
        phone.waitFor("the loading bar", () -> phone.state() == 2 && phone.get("transitionTimer") > 5);
        phone.waitFor("the credits", () -> phone.state() == 12);
        assertEquals(0, phone.get("creditsPage"));
        int y = phone.get("creditsY");
        // Held 2 moves creditsY by 8 or less in ten frames, held 8 by 32 or more.
        phone.hold('2', 10);
        assertTrue(y - phone.get("creditsY") <= 8);
        y = phone.get("creditsY");
        phone.hold('8', 10);
        assertTrue(y - phone.get("creditsY") >= 32);
        phone.press('5');
        phone.waitFor("play", () -> phone.state() == 3);
        GameEngine world = phone.world();
        assertEquals(16, world.locationLinks[world.locationIndex][0]);
        phone.waitFor("the opening dialogue", () -> world.dialogueId == 5);
        phone.skipText();
        assertEquals(0, world.mode);
        // Past the text, mode 0 and dialogueId -1 are expected.
        assertEquals(-1, world.dialogueId);
        assertTrue(world.actors[0].posX > 0);
    }
}
