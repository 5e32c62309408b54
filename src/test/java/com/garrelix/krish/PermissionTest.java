/*
 * Covers two permission paths. PermissionDialogActivity explains each requested permission and
 * returns a RESULT_OK intent with one granted flag per permission. PermissionHelper asks the
 * system or answers at once, and passes results to its listener. Dialog tests build the activity
 * from an intent carrying REQUEST_PERMISSION_KEY and check the outcome through assertResult.
 * Helper tests call onRequestPermissionsResult and onActivityResult by hand with chosen request
 * codes.
 */
package com.garrelix.krish;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.garrelix.krish.util.PermissionHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest extends AppTestBase {
    private static final String MIC = Manifest.permission.RECORD_AUDIO, CAMERA = Manifest.permission.CAMERA;

    /**
     * Starts the dialog for the given permissions in order; with no arguments, the array is empty.
     */
    private static Intent dialogIntent(String... permissions) {
        return new Intent(RuntimeEnvironment.getApplication(), PermissionDialogActivity.class)
                .putExtra(PermissionDialogActivity.REQUEST_PERMISSION_KEY, permissions);
    }

    /**
     * Every finished dialog is checked the same way: it is finishing, returns RESULT_OK, and gives
     * one flag per permission in request order. CRITICAL_PERMISSION_DENIED must be present and
     * false; the default of true makes a missing extra fail.
     */
    private static void assertResult(PermissionDialogActivity dialog, boolean... granted) {
        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        Intent result = shadowOf(dialog).getResultIntent();
        assertArrayEquals(granted, result.getBooleanArrayExtra(PermissionDialogActivity.PERMISSION_RESULT));
        assertFalse(result.getBooleanExtra(PermissionDialogActivity.CRITICAL_PERMISSION_DENIED, true));
    }

    @Test
    public void aDueRationaleOpensTheDialogWhoseCancelReturnsTheResults() {
        // With a rationale due for the microphone, startMain opens the dialog with the microphone
        // heading and text. Cancelling the only permission ends it with [false] and echoes the
        // request under PERMISSION_REQUEST.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(MIC, true);
        startMain();
        ActivityController<PermissionDialogActivity> controller = follow(activity, PermissionDialogActivity.class);
        PermissionDialogActivity dialog = controller.get();
        assertEquals(dialog.getString(R.string.record_audio_permission_heading), text(dialog, R.id.permission_heading));
        assertEquals(dialog.getString(R.string.record_audio_permission_rationale), text(dialog, R.id.permission_rationale));
        dialog.findViewById(R.id.cancel).performClick();
        assertResult(dialog, false);
        assertArrayEquals(new String[]{MIC}, shadowOf(dialog).getResultIntent().getStringArrayExtra(PermissionDialogActivity.PERMISSION_REQUEST));
    }

    @Test
    public void dialogWalksThePermissionsSkipsGrantedOnesAndRescansAfterSettings() {
        PermissionDialogActivity dialog = Robolectric.buildActivity(PermissionDialogActivity.class, dialogIntent(MIC, CAMERA)).setup().get();
        // Cancel on the first of two permissions moves on instead of finishing, leaving the
        // heading empty.
        dialog.findViewById(R.id.cancel).performClick();
        idle();
        assertFalse(dialog.isFinishing());
        assertEquals("", text(dialog, R.id.permission_heading));
        // Settings opens this app's details page for a result. Once both permissions are granted,
        // the return, even as RESULT_CANCELED, rescans them and ends with [true, true].
        dialog.findViewById(R.id.settings).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(dialog).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.garrelix.krish", settings.intent.getDataString());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MIC, CAMERA);
        shadowOf(dialog).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertResult(dialog, true, true);

        // The microphone is now granted, so this dialog finishes during setup with [true].
        dialog = Robolectric.buildActivity(PermissionDialogActivity.class, dialogIntent(MIC)).setup().get();
        assertResult(dialog, true);
    }

    @Test
    public void withoutPermissionsToAskForTheDialogOnlyFinishes() {
        PermissionDialogActivity dialog = Robolectric.buildActivity(PermissionDialogActivity.class, dialogIntent()).setup().get();
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void backReturnsTheResultsSoFar() {
        PermissionDialogActivity dialog = Robolectric.buildActivity(PermissionDialogActivity.class, dialogIntent(MIC)).setup().get();
        // Back before any answer returns what is known so far: false for the ungranted microphone.
        dialog.onBackPressed();
        assertResult(dialog, false);
    }

    @Test
    public void helperAsksTheSystemOrAnswersAtOnceAndHandsOnTheResults() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionHelper helper = new PermissionHelper(host);
        List<Object[]> results = new ArrayList<>();
        helper.setOnPermissionResultListener((permissions, granted) -> results.add(new Object[]{permissions, granted}));

        // requestPermissions asks the system with request code 1 and reports nothing until the
        // answer arrives. -1 (PERMISSION_DENIED) maps to false.
        helper.requestPermissions(new String[]{MIC});
        assertEquals(1, shadowOf(host).getLastRequestedPermission().requestCode);
        assertTrue(results.isEmpty());
        helper.onRequestPermissionsResult(1, new String[]{MIC}, new int[]{-1});
        assertArrayEquals(new boolean[]{false}, (boolean[]) results.get(0)[1]);
        // An empty answer, which the platform sends for an interrupted request, is ignored, as is
        // any request code other than 1. Only one result is recorded.
        helper.onRequestPermissionsResult(1, new String[0], new int[0]);
        helper.onRequestPermissionsResult(2, new String[]{MIC}, new int[]{0});
        assertEquals(1, results.size());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MIC);
        // Once the permission is granted, the helper answers at once, with null in place of the
        // permissions.
        helper.requestPermissions(new String[]{MIC});
        assertNull(results.get(1)[0]);
    }

    @Test
    public void helperTakesTheDialogsResultOnlyWhenOkAndQuitsWhenACriticalPermissionIsDenied() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionHelper helper = new PermissionHelper(host);
        List<boolean[]> results = new ArrayList<>();
        helper.setOnPermissionResultListener((permissions, granted) -> results.add(granted));
        Intent data = new Intent().putExtra("PermReq", new String[]{MIC}).putExtra("PermResult", new boolean[]{true});

        // The helper claims request code 3 (returns true) and leaves other codes such as 5
        // (returns false). Only RESULT_OK passes the flags from the PermReq and PermResult extras
        // to the listener.
        assertTrue(helper.onActivityResult(3, Activity.RESULT_CANCELED, data));
        assertTrue(results.isEmpty());
        assertFalse(helper.onActivityResult(5, Activity.RESULT_OK, data));
        assertTrue(helper.onActivityResult(3, Activity.RESULT_OK, data));
        assertArrayEquals(new boolean[]{true}, results.get(0));

        // With CriticalPermDenied set, the listener is not called and the host activity is
        // finished.
        assertTrue(helper.onActivityResult(3, Activity.RESULT_OK, data.putExtra("CriticalPermDenied", true)));
        assertEquals(1, results.size());
        assertTrue(host.isFinishing());
    }
}
