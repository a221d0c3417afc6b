import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** No records in the store: the boot reads a new player's defaults and offers no Continue. */
public class SaveMissingTest {
    @Test
    public void missingRecordsGiveANewPlayer() {
        GameHarness.startToMenu();
        assertNull(AppLifecycle.loadRecord("Ragnarok"));
        assertNull(AppLifecycle.loadRecord("Rpay"));
        assertTrue(Angles.demoMode);
        assertEquals(1, Angles.difficulty);
        assertEquals(0, Angles.bonusCount);
        byte[] empty = new byte[137];
        empty[85] = -1;
        assertArrayEquals(empty, Angles.saveBytes);
    }
}
