/*
 * Drives the calls that need only the tag: read and write tests, mode 1 reads and d=true returns,
 * which authenticate with PassUtil's password. PluginTest gives each test a character tag whose
 * password page is 0. These tests also cover the life of a session: cancelling, a second tap while
 * the worker holds the tag, and a tag taken away and resumed. They cover the cap on taps, the
 * timeout, and the refusal each tag check reports with its own error number.
 */
package jp.co.selrobex.nfc4digivb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import net.melvanix.digibb.resources.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.SimulatedTag;

/** The calls that need only the tag: the test modes, and the d=true forms that use PassUtil's password. */
public class TagSessionTest extends PluginTest {

    /**
     * Byte i holds the low byte of i × 7 + 1, so neighbouring 16-byte blocks differ and a block
     * written to the wrong pages shows.
     */
    private static byte[] tdata() {
        byte[] tdata = new byte[864];
        for (int i = 0; i < tdata.length; i++) {
            tdata[i] = (byte) (i * 7 + 1);
        }
        return tdata;
    }

    @Test
    public void readTestAnswersTheUidAndThePages() throws Exception {
        // The answer is 16 bytes of UID, the 7 UID bytes followed by zeros, then tag bytes 16 to
        // 48. That is 8 pages starting at page 4.
        activity._CallReadTest(4, 8);
        String result = tap();
        assertTrue(result, result.startsWith("OnResultSuccess "));
        // 16 skips the 16 characters of "OnResultSuccess ".
        byte[] answer = Base64.decode(result.substring(16), Base64.DEFAULT);
        assertArrayEquals(Arrays.copyOf(UID, 16), Arrays.copyOf(answer, 16));
        assertArrayEquals(Arrays.copyOfRange(tag.mem, 16, 48), Arrays.copyOfRange(answer, 16, answer.length));
    }

    @Test
    public void writeTestWritesTheFirstFourBytesToThePage() throws Exception {
        // Only the first four of the eight bytes reach page 10. Page 11 keeps 0x1000000B from
        // character().
        activity._CallWriteTest(10, new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 });
        assertEquals("OnResultSuccess success", tap());
        assertEquals(0x01020304, page(tag, 10));
        assertEquals(0x1000000B, page(tag, 11));
    }

    @Test
    public void writeTestRefusesProtectedPagesAndPartialPages() throws Exception {
        // Page 5 lies below the writable pages and page 226 at their end, and 6 bytes is not a
        // multiple of 4. The messages are matched exactly as the code produces them, and pages 5
        // and 10 are then checked to be unchanged.
        activity._CallWriteTest(5, new byte[] { 1, 2, 3, 4 });
        assertEquals("OnResultError write error(0):not write ptotect page:5", tap());
        activity._CallWriteTest(226, new byte[] { 1, 2, 3, 4 });
        assertEquals("OnResultError write error(0):not write ptotect page:226", tap());
        activity._CallWriteTest(10, new byte[] { 1, 2, 3, 4, 5, 6 });
        assertEquals("OnResultError 3000:Data should be a multiple of 4", tap());
        assertEquals(0x00070003, page(tag, 5));
        assertEquals(0x1000000A, page(tag, 10));
    }

    @Test
    public void readCharaInDebugAnswersTheUidAndTheDataBlocks() throws Exception {
        activity._CallReadChara(1);
        String result = tap();
        String prefix = "OnResultSuccess " + activity.ToBase64URLString(UID) + ",";
        assertTrue(result, result.startsWith(prefix));
        byte[] data = Base64.decode(result.substring(prefix.length()), Base64.URL_SAFE);
        // Mode 1 answers the UID in Base64URL, then 864 bytes of data in 54 blocks of 16.
        assertEquals(54 * 16, data.length);
        assertArrayEquals(Arrays.copyOfRange(tag.mem, 4 * 8, 4 * 12), Arrays.copyOfRange(data, 0, 16));
        // Block 0 comes from pages 8 to 11, and data offset 384 matches page 104 (8 + 96). Block 1
        // is all zeros although pages 12 to 15 are not, so not every block is copied from the tag.
        assertArrayEquals(new byte[16], Arrays.copyOfRange(data, 16, 32));
        assertArrayEquals(Arrays.copyOfRange(tag.mem, 4 * 104, 4 * 108), Arrays.copyOfRange(data, 4 * 96, 4 * 100));
        // The read moves the state byte from 00 to 02 and sets page 7 to 0x01000000, as on the
        // server path.
        assertEquals(0x01020200, page(tag, 6));
        assertEquals(0x01000000, page(tag, 7));
    }

    @Test
    public void shortReturnCheckMovesTheCallersTagToState3() throws Exception {
        page(tag, 6, 0x01020100);
        // With d=true and dim 2 matching byte 1 of page 6, the answer is 0 and the UID, and the
        // state moves from 01 to 03.
        activity._CallReturnCheck(UID, 2, 2, true);
        assertEquals("OnResultSuccess 0," + activity.ToBase64URLString(UID), tap());
        assertEquals(0x01020300, page(tag, 6));
    }

    @Test
    public void returnCharaInDebugWritesTheDataBlocks() throws Exception {
        page(tag, 6, 0x01020300);
        byte[] tdata = tdata();
        activity._CallReturnChara(UID, tdata, 2, "ticket", true);
        assertEquals("OnResultSuccess success", tap());
        assertArrayEquals(Arrays.copyOfRange(tdata, 0, 16), Arrays.copyOfRange(tag.mem, 4 * 8, 4 * 12));
        // tdata byte i lands at page 8 + i / 4, so block 19 (offset 304) lands at pages 84 to 87.
        // Page 48 (offset 160) keeps its value from character(), so block 10 is not written.
        assertArrayEquals(Arrays.copyOfRange(tdata, 4 * 76, 4 * 80), Arrays.copyOfRange(tag.mem, 4 * 84, 4 * 88));
        assertEquals(0x10000030, page(tag, 48));
        assertEquals(0x01020400, page(tag, 6));
    }

    @Test
    public void cancelEndsAWaitingSessionButNotOneBusyWithATag() throws Exception {
        activity._CallReadChara(1);
        activity._CancelNFC();
        // Cancelling before any tap answers at once. The later tap then sends nothing and leaves
        // page 6 as it was.
        assertEquals("OnResultError 0:user cancel", answer());
        controller.newIntent(tag.tap());
        assertTrue(UnityPlayer.messages.isEmpty());
        assertEquals(0x01020000, page(tag, 6));

        // This tag cancels on every command, so the cancel comes while the worker holds the tag.
        // The session still succeeds and no user cancel is sent.
        tag = character(new SimulatedTag() {
            @Override
            protected byte[] answer(byte[] command) {
                activity._CancelNFC();
                return super.answer(command);
            }
        }, 0);
        activity._CallReadChara(1);
        assertTrue(tap().startsWith("OnResultSuccess "));
        assertFalse(received.contains("OnResultError 0:user cancel"));
    }

    @Test
    public void aTapWhileTheWorkerHasTheTagIsIgnored() throws Exception {
        // held opens when the worker's first command reaches the tag, and release keeps that
        // command waiting until the second tap has been delivered.
        CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
        tag = character(new SimulatedTag() {
            @Override
            protected byte[] answer(byte[] command) {
                held.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return super.answer(command);
            }
        }, 0);
        activity._CallReadTest(4, 8);
        controller.newIntent(tag.tap());
        held.await();
        controller.newIntent(tag.tap());
        release.countDown();
        assertTrue(answer().startsWith("OnResultSuccess "));
        // A single "tag discovered" shows the second tap started no second worker.
        assertEquals(1, received.stream().filter(m -> m.equals("OnProgress tag discovered")).count());
    }

    @Test
    public void aTagTakenAwayResumesOnTheNextTapAtTheStageThatDidNotFinish() throws Exception {
        activity._CallReadChara(1);
        // After five commands the tag is lost. The session goes on with no result and shows the
        // retry toast, and page 6 has already moved to state 01.
        tag.commandsLeft = 5;
        assertNull(tap());
        assertEquals(activity.getString(R.string.nfc_retry), ShadowToast.getTextOfLatestToast());
        assertEquals(0x01020100, page(tag, 6));

        tag.commandsLeft = Integer.MAX_VALUE;
        assertTrue(tap().startsWith("OnResultSuccess " + activity.ToBase64URLString(UID) + ","));
        // No progress message for page 6 on the second tap means the stage that finished is not
        // repeated.
        assertFalse(received.get(0), received.stream().anyMatch(m -> m.startsWith("OnProgress 0x06:")));
        assertEquals(0x01020200, page(tag, 6));
    }

    @Test
    public void onlyTheFinalStateWriteLostStillAnswersTheResult() throws Exception {
        activity._CallReadChara(1);
        // With 24 commands page 7 is already 0x01000000, but the final write of page 6 is lost.
        // The result is still answered.
        tag.commandsLeft = 24;
        assertTrue(tap().startsWith("OnResultSuccess " + activity.ToBase64URLString(UID) + ","));
        assertEquals(0x01020100, page(tag, 6));
        assertEquals(0x01000000, page(tag, 7));
    }

    @Test
    public void theSixthTapEndsTheSession() throws Exception {
        activity._CallReadChara(1);
        // With no command answered, each of the first five taps returns no result, and the sixth
        // ends the session with 10000.
        tag.commandsLeft = 0;
        for (int i = 0; i < 5; i++) {
            assertNull(tap());
        }
        assertEquals("OnResultError 10000:restart count max", tap());
    }

    @Test
    public void aSessionWithNoTagTimesOut() throws Exception {
        activity._CallReadChara(1);
        // With tcount at 25 and no tap, the session answers time out.
        activity.tcount = 25;
        assertEquals("OnResultError 0:time out", answer());
    }

    @Test
    public void theTagChecksRefuseTheWrongTag() throws Exception {
        // Page 4 differs from the expected value, so the tag is refused with 10001.
        page(tag, 4, 0x42414E58);
        activity._CallReadChara(1);
        assertEquals("OnResultError 10001:nfc tag is failed", tap());
        page(tag, 4, 0x42414E54);
        // Byte 0 of page 6 set to 00 gives "toy is not ready".
        page(tag, 6, 0x00020000);
        activity._CallReadChara(1);
        assertEquals("OnResultError 10002:toy is not ready", tap());
        page(tag, 6, 0x01020100);
        // Byte 1 of page 6 holds dim 2, so asking for dim 3 fails.
        activity._CallReturnCheck(UID, 3, 2, true);
        assertEquals("OnResultError 10003:dim not match", tap());
        // A return needs state 03, and this tag is in state 01.
        activity._CallReturnChara(UID, tdata(), 2, "ticket", true);
        assertEquals("OnResultError 10005:illegal operation", tap());
        page(tag, 6, 0x01020000);
        // A return check in state 00 is refused.
        activity._CallReturnCheck(UID, 2, 2, true);
        assertEquals("OnResultError 10004:illegal operation", tap());
        // The same length as the tag's UID but different bytes gives 9000.
        activity._CallReturnCheck(new byte[] { 4, 1, 2, 3, 4, 5, 6 }, 2, 2, true);
        assertEquals("OnResultError 9000:uid failed", tap());
        page(tag, 229, 0x11111111);
        activity._CallReadChara(1);
        assertEquals("OnResultError 50000:auth failed", tap());
        // Page 8 keeps 0x10000008 from character(), so nothing was written after the failed
        // authentication.
        assertEquals(0x10000008, page(tag, 8));
    }
}
