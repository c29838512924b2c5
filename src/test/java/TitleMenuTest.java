/*
 * One Phone is shared by the tests in name order, so each starts where the last left the title
 * menu; g_ ends the MIDlet and so has to come last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title menu's jobs, on one running game; Quit comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {
    static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start();
    }

    @Test
    public void a_startEndsTheIntroOnTheMenuWithTutorialWhenThereIsNoSave() throws Exception {
        assertTrue(phone.canvas.introDone);
        assertEquals(6, phone.state());
        // Without a save the cursor opens on item 2.
        assertEquals(2, phone.get("menuSel"));
    }

    @Test
    public void b_upAndDownWrapOverTheSevenItems() throws Exception {
        phone.menu(Phone.UP);
        phone.menu(Phone.UP);
        assertEquals(0, phone.get("menuSel"));
        phone.menu(Phone.UP);
        // Items 0 to 6 wrap: up from 0 lands on 6 and down from 6 on 0.
        assertEquals(6, phone.get("menuSel"));
        phone.menu(Phone.DOWN);
        assertEquals(0, phone.get("menuSel"));
    }

    @Test
    public void c_helpHasThreePagesAndTheRightSoftKeyGoesBack() throws Exception {
        phone.choose(4);
        assertEquals(3, phone.get("menuPage"));
        int[] keys = {Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.UP, Phone.UP, Phone.UP};
        // tutorialPage stops at 2 going down and at 0 going up.
        int[] pages = {1, 2, 2, 1, 0, 0};
        for (int i = 0; i < keys.length; i++) {
            phone.menu(keys[i]);
            assertEquals(pages[i], phone.get("tutorialPage"));
        }
        phone.menu(Phone.RIGHT_SOFT);
        assertEquals(0, phone.get("menuPage"));
    }

    @Test
    public void d_optionsKeepTheSoundChoice() throws Exception {
        phone.choose(3);
        // The options page opens at 7 while sound is on and at 8 once it is off, so the cursor
        // starts on the current choice; 7 turns sound on, 8 off.
        assertEquals(7, phone.get("menuSel"));
        phone.menu(Phone.DOWN);
        phone.menu(Phone.SELECT);
        assertEquals(0, phone.get("menuPage"));
        assertEquals(0, phone.get("soundOn"));
        phone.choose(3);
        assertEquals(8, phone.get("menuSel"));
        phone.menu(Phone.UP);
        phone.menu(Phone.SELECT);
        assertEquals(1, phone.get("soundOn"));
        assertEquals(0, phone.get("menuPage"));
    }

    @Test
    public void e_aboutAndBack() throws Exception {
        phone.choose(5);
        // About is page 4, as help is page 3 and the no-save notice page 1.
        assertEquals(4, phone.get("menuPage"));
        phone.menu(Phone.RIGHT_SOFT);
        assertEquals(0, phone.get("menuPage"));
    }

    @Test
    public void f_continueWithNoSaveSaysSoAndGoesBack() throws Exception {
        phone.choose(1);
        assertEquals(1, phone.get("menuPage"));
        assertEquals(6, phone.state());
        phone.menu(Phone.RIGHT_SOFT);
        assertEquals(0, phone.get("menuPage"));
        // Back from the notice puts the cursor on item 0.
        assertEquals(0, phone.get("menuSel"));
    }

    @Test
    public void g_quitFromTheMenuAndFromTheRightSoftKeyEndsTheMidlet() throws Exception {
        phone.choose(6);
        phone.waitFor("the MIDlet to end", () -> !phone.running());
        // After the menu's Quit, stopped reads 1; a restarted Phone ends again on the right soft
        // key alone.
        assertEquals(1, phone.get("stopped"));
        phone = Phone.restart();
        phone.menu(Phone.RIGHT_SOFT);
        phone.waitFor("the MIDlet to end", () -> !phone.running());
        assertFalse(phone.running());
    }
}
