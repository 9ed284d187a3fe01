/*
 * Checks MainActivity under Robolectric with the NFC system feature switched on or off. On start
 * it must cache its four NFC strings and enable foreground dispatch for ACTION_TAG_DISCOVERED, and
 * a finishing pause must disable dispatch again. _CheckNFC must follow the adapter's enabled flag
 * and be false when there is no adapter.
 */
package jp.co.selrobex.nfc4digivb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import net.melvanix.digibb.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The feature is set on the shadow package manager before setup() runs create through resume,
     * so the activity sees it when it fetches its adapter; with false that adapter stays null.
     */
    private ActivityController<MainActivity> start(boolean nfc) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, nfc);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void startLoadsItsStringsAndDispatchesTagsWhileResumed() {
        ActivityController<MainActivity> controller = start(true);
        MainActivity activity = controller.get();
        // Ids and field names are paired by index, so a new string goes into both arrays at the
        // same position.
        int[] ids = { R.string.nfc_ready, R.string.nfc_start, R.string.nfc_end, R.string.nfc_retry };
        String[] fields = { "strReady", "strStart", "strEnd", "strRetry" };
        for (int i = 0; i < ids.length; i++) {
            assertEquals(activity.getString(ids[i]), ReflectionHelpers.getField(activity, fields[i]));
        }
        // Pins the English text of nfc_ready, so a change to the resource shows here.
        assertEquals("Hold the toy to the back of the phone.", activity.getString(R.string.nfc_ready));

        ShadowNfcAdapter adapter = shadowOf(activity.mNfcAdapter);
        assertSame(activity, adapter.getEnabledActivity());
        assertTrue(adapter.getFilters()[0].hasAction(NfcAdapter.ACTION_TAG_DISCOVERED));
        // Only a pause of a finishing activity is checked for the disabled dispatch.
        activity.finish();
        controller.pause();
        assertSame(activity, adapter.getDisabledActivity());
    }

    @Test
    public void checkNfcIsTrueWhenNfcIsOn() {
        MainActivity activity = start(true).get();
        // Flipping the flag on the same adapter shows that each _CheckNFC call reads the current
        // state.
        shadowOf(activity.mNfcAdapter).setEnabled(true);
        assertTrue(activity._CheckNFC());
        shadowOf(activity.mNfcAdapter).setEnabled(false);
        assertFalse(activity._CheckNFC());
    }

    @Test
    public void checkNfcIsFalseWithoutNfc() {
        // Without the feature the activity holds no adapter, and _CheckNFC answers false rather
        // than failing.
        MainActivity activity = start(false).get();
        assertNull(activity.mNfcAdapter);
        assertFalse(activity._CheckNFC());
    }
}
