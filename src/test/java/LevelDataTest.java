import static org.junit.Assert.assertEquals;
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
                    assertEquals("room " + location, location, engine.locationLinks[engine.locationIndex][0]);
                    assertTrue(engine.floorY <= 150 && 150 <= engine.ceilingY);
                    world.frames(-1, 2);
                }
            }
        }
    }
}
