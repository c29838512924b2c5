/*
 * Drives the game through Phone from a menu choice into play and checks the stage it starts on. It
 * then presses each of eight keys until tutorialStep rises by one, passes the last hint with both
 * soft keys, and expects state 6 after three DOWN presses and SELECT.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TutorialTest {

    @Test
    public void eachHintAdvancesWithItsKeyUpToTheEnd() throws Exception {
        Phone phone = Phone.start();
        phone.choose(2);
        phone.waitFor("play", () -> phone.state() == 3 && !phone.world().needsInit);
        GameEngine world = phone.world();
        assertEquals(6, world.worldIndex);
        assertEquals(15, world.stageIndex);
        assertEquals(49, world.player.hp);
        int[] keys = {Phone.RIGHT, Phone.LEFT, Phone.UP, Phone.DOWN, '5', '3', '1', Phone.RIGHT_SOFT};
        for (int i = 0; i < keys.length; i++) {
            int next = i + 1;
            // next holds a separate copy for each pass, because the lambda cannot capture the
            // changing i; pressUntil then waits for key i to move the step to i + 1.
            phone.pressUntil(keys[i], () -> world.tutorialStep == next);
        }
        assertEquals(74, world.player.hp);
        assertEquals(10, phone.state());
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(9, world.tutorialStep);
        assertEquals("Tutorial finished", world.controlHints[world.tutorialStep]);
        for (int i = 0; i < 3; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.SELECT);
        assertEquals(6, phone.state());
    }
}
