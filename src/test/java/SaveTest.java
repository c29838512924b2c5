/*
 * A World placed in room 32 with chosen weapons and counts is continued on a Phone, and record 1
 * of the "save" record store shows what each choice at the save point writes or leaves alone.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest {

    @Test
    public void aSavePointSavesOnOkOnlyAndContinueLoadsItInALaterStart() throws Exception {
        World fixture = World.load();
        for (int row = 8; row <= 11; row++) {
            fixture.engine.actorStates[row][3] = 0;
        }
        fixture.place(32, 30, 146);
        fixture.engine.weaponSlots = new int[] {2, 1, 2, 0, 0, 2};
        fixture.engine.inventory[2] = 1;
        fixture.engine.inventory[5] = 40;
        Phone phone = Phone.continueFrom(fixture);
        GameEngine world = phone.world();
        assertEquals(32, world.location[1]);
        byte[] before = record();

        phone.walkTo(50, 146);
        phone.pressUntil('5', () -> phone.state() == 11);
        phone.press(Phone.DOWN);
        // Input 5 opens the save point as state 11; the lower choice returns to play and leaves
        // the record byte for byte as it was.
        phone.press(Phone.SELECT);
        assertEquals(3, phone.state());
        assertArrayEquals(before, record());

        // Using inventory 1 first changes the game, so the save that follows must give a different
        // record.
        phone.pressUntil('3', () -> world.inventory[1] == 1);
        phone.pressUntil('5', () -> phone.state() == 11);
        phone.press(Phone.UP);
        phone.press(Phone.SELECT);
        phone.waitFor("the save", () -> phone.state() == 3);
        assertFalse(Arrays.equals(before, record()));

        phone.pressUntil(Phone.LEFT_SOFT, () -> phone.state() == 7);
        for (int i = 0; i < 3; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.SELECT);
        phone.choose(6);
        phone.waitFor("the MIDlet to end", () -> !phone.running());
        Phone later = Phone.restart();
        // With a save stored the title opens on Continue, item 1; TitleMenuTest sees item 2
        // without one.
        assertEquals(1, later.get("menuSel"));
        later.menu(Phone.SELECT);
        later.waitFor("play", () -> later.state() == 3 && !later.world().needsInit);
        GameEngine loaded = later.world();
        assertEquals(32, loaded.location[1]);
        assertEquals(1, loaded.inventory[1]);
        assertEquals(40, loaded.inventory[5]);
        assertEquals(2, loaded.weaponSlots[0]);
        assertEquals(2, loaded.weaponSlots[2]);
    }

    /**
     * Opens the store, creating it if absent, reads record 1 and closes it again.
     */
    private byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("save", true);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }
}
