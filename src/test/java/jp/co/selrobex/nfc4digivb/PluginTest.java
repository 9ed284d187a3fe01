package jp.co.selrobex.nfc4digivb;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.SimulatedTag;

/** The game's part: starts MainActivity as Unity does, taps a character tag and reads the answers. */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTest {
    static final byte[] UID = { 0x04, 0x11, 0x22, 0x44, 0x55, 0x66, 0x77 };

    ActivityController<MainActivity> controller;
    MainActivity activity;
    SimulatedTag tag;
    /** What NFCCEHandler received during the last answer(), as "method message". */
    final List<String> received = new ArrayList<>();

    @Before
    public void startActivity() {
        UnityPlayer.messages.clear();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        tag = character(new SimulatedTag(), 0);
    }

    /** A character in state 0, dim 2, item 7 no. 3, app flag 5; page p of the data holds 0x100000p. */
    static SimulatedTag character(SimulatedTag tag, int password) {
        page(tag, 0, 0x04112288);
        page(tag, 1, 0x44556677);
        page(tag, 4, 0x42414E54);
        page(tag, 5, 0x00070003);
        page(tag, 6, 0x01020000);
        page(tag, 7, 0x05000000);
        for (int p = 8; p < 226; p++) {
            page(tag, p, 0x10000000 + p);
        }
        page(tag, 229, password);
        page(tag, 230, 0xABCD0000);
        return tag;
    }

    static void page(SimulatedTag tag, int page, int value) {
        ByteBuffer.wrap(tag.mem).putInt(4 * page, value);
    }

    static int page(SimulatedTag tag, int page) {
        return ByteBuffer.wrap(tag.mem).getInt(4 * page);
    }

    String tap() throws InterruptedException {
        controller.newIntent(tag.tap());
        return answer();
    }

    /**
     * Waits until the tap's worker closes the tag (or, for an answer given at once, a second more)
     * and returns the result as "OnResultSuccess message" or "OnResultError message"; null when the
     * session goes on.
     */
    String answer() throws InterruptedException {
        String result = null;
        received.clear();
        for (String[] m; (m = UnityPlayer.messages.poll(result == null ? 40 : 1, TimeUnit.SECONDS)) != null
                && !m[2].equals("tag closed"); ) {
            received.add(m[1] + " " + m[2]);
            if (m[1].startsWith("OnResult")) {
                result = m[1] + " " + m[2];
            }
        }
        for (int ms = 0; activity.nfca != null && ms < 10000; ms++) {
            Thread.sleep(1);  // the worker lets go of the tag just after "tag closed"
        }
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }
}
