/*
 * Robolectric tests of a first launch, where no licence acceptance is recorded yet: MainActivity
 * hands off to EulaActivity and finishes, and the licence dialog decides what happens next. Before
 * each test, state is reset through Fresh.install and PhoneHost.start. startFresh then drives the
 * hand-off and returns the showing dialog. Accepting must record the flag and reopen MainActivity
 * with its first-run guide; declining must record nothing and start no activity.
 */
package com.zenvetia.signking.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zenvetia.host.PhoneHost;
import com.zenvetia.signking.Fresh;
import com.zenvetia.signking.R;
import com.zenvetia.signking.manager.PreferenceInfoManager;

import org.junit.Before;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    @Before
    public void freshInstall() {
        // Runs before every test, in this order, ahead of any activity being built.
        Fresh.install();
        PhoneHost.start();
    }

    /**
     * Set by startFresh so each test can inspect the licence activity's finishing state and the
     * intent it started next.
     */
    private EulaActivity eula;

    private AlertDialog startFresh() {
        // A real device goes from a finish() in onCreate straight to onDestroy.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        // MainActivity is only created, not resumed; its redirect is read from the shadow's record
        // of started intents instead of being launched.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(EulaActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        // The recorded intent is reused so EulaActivity receives exactly what MainActivity sent;
        // setup runs create through resume, which is when the dialog is expected to show.
        eula = Robolectric.buildActivity(EulaActivity.class, next).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        // Only checks that the message contains the word, so changes to the surrounding wording do
        // not break the test.
        assertTrue(message.getText().toString().contains("Licence"));
        return dialog;
    }

    @Test
    public void acceptingTheEulaRecordsItAndOpensTheMainScreen() {
        AlertDialog dialog = startFresh();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click handler may post work to the main looper; idling runs it before the preference
        // and the next intent are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PreferenceInfoManager.getInstance(RuntimeEnvironment.getApplication()).getHasEula());
        Intent main = shadowOf(eula).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(eula.isFinishing());
        // The main screen shows its buttons, with the first-run guide over it.
        MainActivity screen = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // isShown also needs every ancestor visible, so this fails if the guide overlay hides the
        // container holding the buttons.
        for (int id : new int[] {R.id.btn_link, R.id.btn_start, R.id.btn_camera, R.id.btn_profile, R.id.btn_setting}) {
            assertTrue(screen.findViewById(id).isShown());
        }
        // Start is expected to be shown yet disabled at this point.
        assertFalse(screen.findViewById(R.id.btn_start).isEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_tip).getVisibility());
    }

    @Test
    public void decliningTheEulaLeavesWithoutRecordingIt() {
        AlertDialog dialog = startFresh();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PreferenceInfoManager.getInstance(RuntimeEnvironment.getApplication()).getHasEula());
        assertTrue(eula.isFinishing());
        // A null next intent means declining only finishes the activity and never returns to
        // MainActivity.
        assertEquals(null, shadowOf(eula).getNextStartedActivity());
    }
}
