/*
 * Changes a setting through screen 25, starts a game and plays into it. Then checks that the
 * "settings" record store holds exactly one record with the expected twelve bytes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SettingsTest {

    @Test
    public void theFirstFrameSavesTheSettingsRecord() throws Exception {
        Phone.start();
        Phone.open(6, 8);
        Phone.open(4, 25);
        Phone.open(1, 8);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.untilScreen(1);
        Phone.open(0, 3);
        Phone.play(new int[] {10, 2, 3});
        RecordStore store = RecordStore.openRecordStore("settings", false);
        assertEquals(1, store.getNumRecords());
        assertArrayEquals(new byte[] {1, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0}, store.getRecord(1));
    }
}
