// Stand-in for the game's part (Unity's C#), the start, with Robolectric as the Android host. Not a
// test: it creates MainActivity, asks _CheckNFC, starts GameServer for the tag that -Dtag loads and
// hands its loopback URL to _InitNFC, makes the calls that -Dcall names (";" between calls), taps
// the tag, taps again while the session still waits, prints what NFCCEHandler receives and every
// toast, and saves the tag back. With no tag nothing is tapped, so the session times out.
//   mvn -q test -Dtest=Start -Dtag=FILE -Dcall="readchara 1" [-Dlost=N] [-Dport=P] [-Dapikey=KEY] ...
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import jp.co.selrobex.nfc4digivb.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private int toasts;

    @Test
    public void run() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
        System.out.println("_CheckNFC: " + activity._CheckNFC());

        Path dump = System.getProperty("tag") == null ? null : Paths.get(System.getProperty("tag"));
        SimulatedTag tag = dump == null ? new SimulatedTag() : SimulatedTag.load(dump);
        String apiKey = System.getProperty("apikey", "start-key");
        GameServer server = new GameServer(Integer.getInteger("port", 0), apiKey);
        server.know(tag.uid(), Arrays.copyOfRange(tag.mem, 4 * 229, 4 * 230));
        activity._InitNFC(System.getProperty("apiurl", server.url()), apiKey, System.getProperty("userkey", "user"),
                System.getProperty("logincd", "login"));

        for (String call : System.getProperty("call", "").split(";")) {
            String[] a = call.trim().split("\\s+");
            System.out.println("call: " + call.trim());
            switch (a[0]) {
                case "readtest":
                    activity._CallReadTest(Integer.parseInt(a[1]), Integer.parseInt(a[2]));
                    break;
                case "writetest":
                    activity._CallWriteTest(Integer.parseInt(a[1]), activity.hexToBytes(a[2]));
                    break;
                case "readchara":
                    activity._CallReadChara(Integer.parseInt(a[1]));
                    break;
                case "returncheck":
                    activity._CallReturnCheck(tag.uid(), Integer.parseInt(a[1]), Integer.parseInt(a[2]),
                            Boolean.parseBoolean(a[3]));
                    break;
                case "returnchara":
                    byte[] tdata = activity.hexToBytes(Files.readString(Paths.get(a[3])).replaceAll("\\s", ""));
                    activity._CallReturnChara(tag.uid(), tdata, Integer.parseInt(a[1]), a[2],
                            Boolean.parseBoolean(a[4]));
                    break;
                case "cancel":
                    activity._CancelNFC();
                    break;
                default:
                    throw new IllegalArgumentException("unknown call: " + call);
            }
        }

        showToasts();
        boolean done = false, tap = dump != null;
        for (int taps = 0; ; ) {
            if (tap) {
                Thread.sleep(500);  // the time a user takes to tap again
                tag.commandsLeft = taps++ == 0 ? Integer.getInteger("lost", Integer.MAX_VALUE) : Integer.MAX_VALUE;
                System.out.println("tap " + taps);
                controller.newIntent(tag.tap());
            }
            String[] m = UnityPlayer.messages.poll(done ? 2 : 40, TimeUnit.SECONDS);
            showToasts();
            if (m == null) {
                break;
            }
            System.out.println(m[0] + "." + m[1] + ": " + m[2]);
            done |= m[1].startsWith("OnResult");
            tap = !done && dump != null && m[2].equals("tag closed");
        }
        server.stop();
        if (dump != null) {
            tag.save(dump);
            System.out.println("saved " + dump);
        }
    }

    private void showToasts() {
        for (ShadowLooper looper = shadowOf(Looper.getMainLooper()); ; looper.runOneTask()) {
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            if (looper.isIdle()) {
                return;
            }
        }
    }
}
