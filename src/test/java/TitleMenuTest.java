import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleMenuTest {

    @Test
    public void startShowsTheTitleMenuOnTutorial() throws Exception {
        Phone phone = Phone.start();
        assertEquals(2, phone.get("menuSel"));
    }
}
