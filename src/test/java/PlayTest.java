/*
 * Plays a new game by key presses: walking each way, fighting the boss in actors[0] until it falls
 * while inventory 4 drops, taking the next room's pickup, switching weapons with key 1 and healing
 * with key 3, leaving by the right door and losing at hp 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {

    @Test
    public void walkFireKillTakeSwitchHealGoThroughADoorAndLose() throws Exception {
        Phone phone = Phone.start();
        phone.choose(0);
        phone.waitFor("the credits", () -> phone.state() == 12);
        phone.press('5');
        phone.waitFor("the opening dialogue", () -> phone.state() == 3 && phone.world().dialogueId == 5);
        phone.skipText();
        GameEngine world = phone.world();
        Actor player = world.player;
        int[] keys = {Phone.RIGHT, Phone.LEFT, Phone.UP, Phone.DOWN};
        for (int key : keys) {
            int x = player.posX;
            int y = player.posY;
            phone.hold(key, 2);
            // UP lowers posY and DOWN raises it, as Actor's depth steps do.
            assertTrue(key == Phone.RIGHT ? player.posX > x : key == Phone.LEFT ? player.posX < x
                    : key == Phone.UP ? player.posY < y : player.posY > y);
        }
        int rockets = world.inventory[4];
        Actor boss = world.actors[0];
        phone.fightUntil(boss, () -> boss.hp <= 0);
        assertTrue(world.inventory[4] < rockets);

        phone.waitFor("the next room", () -> world.locationIndex == 1 && !world.needsInit);
        phone.skipText();
        phone.walkTo(world.pickups[0][1] - 10, world.floorY + world.pickups[0][2]);
        phone.pressUntil('5', () -> world.hintShowing);
        assertEquals(2, world.pendingItem);
        assertEquals(1, world.inventory[2]);
        phone.pressUntil('5', () -> !world.hintShowing);
        // Key 1 moves weaponSlots[0] to 2, which puts the player on attack row 1.
        phone.pressUntil('1', () -> world.weaponSlots[0] == 2);
        assertEquals(2, world.weaponSlots[0]);
        assertEquals(1, player.weapon);
        int hp = player.hp;
        phone.pressUntil('3', () -> world.inventory[1] == 1);
        // Healing must raise hp unless it was already 100.
        assertTrue(player.hp > hp || hp == 100);

        phone.walkTo(250, world.midDepth);
        phone.holdUntil(Phone.RIGHT, "the door", () -> world.locationIndex == 2);

        player.hp = 1;
        // From state 4, select returns to the title menu with no world left.
        phone.waitFor("Mission Failed", () -> phone.state() == 4);
        phone.press(Phone.SELECT);
        assertEquals(6, phone.state());
        assertEquals(null, phone.world());
    }
}
