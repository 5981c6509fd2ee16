/*
 * Runs PasswearActivity and the Passwear API through whole flows under Robolectric, with binds
 * answered by a PasswearManagementService built in the test. The helpers start the activity, drain
 * the paused main looper so bind callbacks and service replies are handled, read the newest screen
 * from the fragment host, and check the completion intent. The tests then look at the screen shown
 * and at the secret and count left in Storage after skip, error, reset, provisioning and
 * authentication.
 */
package com.jaltarix.passwear.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaltarix.passwear.common.Crypto;
import com.jaltarix.passwear.sdk.Error;
import com.jaltarix.passwear.sdk.Passwear;
import com.jaltarix.passwear.sdk.PasswearXmlConfig;
import com.jaltarix.passwear.sdk.R;
import com.jaltarix.passwear.sdk.Storage;
import com.jaltarix.passwearManagement.PasswearManagementService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PasswearActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Storage storage = Storage.getInstance();

    /** What the package manager does on a device: hands the bind to the management app. */
    private void bindStandIn() {
        // Registering the service's binder under its ComponentName makes Robolectric hand it to
        // bindService calls for that component.
        PasswearManagementService service = Robolectric.setupService(PasswearManagementService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.jaltarix.passwearManagement", "com.jaltarix.passwearManagement.PasswearManagementService"),
                service.onBind(null));
    }

    private static PasswearActivity start() {
        // setup() takes the activity through create, start and resume; idle then runs what those
        // steps posted, such as service replies.
        PasswearActivity activity = Robolectric.buildActivity(PasswearActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        // Posted messages on the main looper run only when the test idles it, so each step that
        // talks to the service is followed by this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen most recently put in the fragment host. */
    private static View shown(PasswearActivity activity) {
        ViewGroup host = activity.findViewById(R.id.passwearFragmentHost);
        // The last child is the newest screen; with no children getChildAt(-1) returns null.
        return host.getChildAt(host.getChildCount() - 1);
    }

    private static void assertCompleted(PasswearActivity activity) {
        // A finished flow starts an intent whose action is the package name plus
        // .PASSWEAR_COMPLETE and finishes the activity.
        assertEquals(activity.getPackageName() + ".PASSWEAR_COMPLETE",
                shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    private PasswearActivity provisionFromTheScreen() {
        // Registered before start, since starting the activity binds to the service.
        bindStandIn();
        PasswearActivity activity = start();
        shown(activity).findViewById(R.id.provisionButton).performClick();
        idle();
        return activity;
    }

    @Test
    public void skipCompletes() {
        ActivityController<PasswearActivity> controller = Robolectric.buildActivity(PasswearActivity.class).setup();
        idle();
        controller.get().findViewById(R.id.skipButton).performClick();
        assertCompleted(controller.get());
        controller.destroy();
        // Destroying the activity must leave no service connection bound.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void missingManagementAppShowsAnError() {
        // Binds for the management action fail, so start has no service and shows the error
        // screen.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.jaltarix.passwearManagement.service");
        assertNotNull(shown(start()).findViewById(R.id.errorButton));
    }

    @Test
    public void errorScreenShowsTheErrorAndLeadsOn() {
        PasswearActivity activity = start();
        // nextUi is called directly to show an error without running a failing flow.
        activity.nextUi(Error.ERROR_WEARABLE_BT_TIMEOUT);
        idle();
        View screen = shown(activity);
        assertEquals("Wearable error", ((TextView) screen.findViewById(R.id.error)).getText().toString());
        assertEquals(activity.getString(R.string.error_wearable_bt_timeout_msg), ((TextView) screen.findViewById(R.id.msg)).getText().toString());
        assertEquals(activity.getString(R.string.error_wearable_bt_timeout_recovery), ((TextView) screen.findViewById(R.id.recovery)).getText().toString());
        screen.findViewById(R.id.errorButton).performClick();
        idle();
        ViewGroup host = activity.findViewById(R.id.passwearFragmentHost);
        // The error screen is replaced, not stacked: one screen is left, the provision prompt,
        // because no secret is stored yet.
        assertEquals(1, host.getChildCount());
        assertNotNull(shown(activity).findViewById(R.id.provisionButton));
        // once provisioned, leaving the error screen starts authentication with no screen left
        storage.setSkeySecret(context, "a2V5");
        activity.nextUi(Error.ERROR_WEARABLE_BT_TIMEOUT);
        idle();
        shown(activity).findViewById(R.id.errorButton).performClick();
        idle();
        assertEquals(0, host.getChildCount());
    }

    @Test
    public void resetForgetsTheKeyAndAsksToProvision() {
        storage.setSkeySecret(context, "a2V5");
        PasswearActivity activity = start();
        // Reset clears the stored secret, and the activity goes back to the provision prompt.
        activity.findViewById(R.id.resetButton).performClick();
        idle();
        assertNull(storage.getSkeySecret(context));
        assertNotNull(shown(activity).findViewById(R.id.provisionButton));
    }

    @Test
    public void provisionFromTheScreenStoresTheRotatedKey() {
        PasswearActivity activity = provisionFromTheScreen();
        assertNotNull(storage.getSkeySecret(context));
        // RPRV reset the count for the new key; DONE then used one
        assertEquals(Crypto.SINGLETON.getConstant(Crypto.Constant.SKEY_ITERATIONS) - 2, storage.getSkeyIterations(context));
        assertCompleted(activity);
    }

    @Test
    public void nextStartAuthenticates() {
        provisionFromTheScreen();
        int provisioned = storage.getSkeyIterations(context);
        PasswearActivity activity = start();
        // AUTH takes three counts, DONE one
        assertEquals(provisioned - 4, storage.getSkeyIterations(context));
        assertCompleted(activity);
    }

    @Test
    public void provisionWithDataStoresTheTokenSecret() {
        bindStandIn();
        Passwear passwear = new Passwear();
        List<Error> results = new ArrayList<>();
        // init binds to the service; idling lets it connect before provision sends its request.
        passwear.init(context, "host", PasswearXmlConfig.read(context), (data, error) -> {});
        idle();
        passwear.provision("token", (data, error) -> results.add(error));
        idle();
        // The callback runs exactly once, with a null error for success.
        assertEquals(Arrays.asList((Error) null), results);
        assertNotNull(storage.getAuthTokenSecret(context));
    }

    @Test
    public void authenticationTheStandInCannotVerifyShowsTheError() {
        provisionFromTheScreen();
        // A secret the service never issued makes AUTH fail its check in the service, which
        // replies with ERROR_WEARABLE_VERIFY_FAILED, and the error screen shows that message.
        storage.setSkeySecret(context, "b3RoLQNre5S8LDXlRSGrnHmsHCK2EM2bGQtpOJJuYALadl61ABjrwsFyXTAxKCenKRO9YFLidMFminBxh50sZJ6k");
        PasswearActivity activity = start();
        assertEquals(activity.getString(R.string.error_wearable_verify_failed_msg),
                ((TextView) shown(activity).findViewById(R.id.msg)).getText().toString());
    }

    @Test
    public void replyTheSdkCannotVerifyIsReported() {
        provisionFromTheScreen();
        // a second authentication signs in between, so the first one's reply no longer checks
        Passwear first = new Passwear(), second = new Passwear();
        first.init(context, "host", PasswearXmlConfig.read(context), (data, error) -> {});
        second.init(context, "host", PasswearXmlConfig.read(context), (data, error) -> {});
        idle();
        List<Error> results = new ArrayList<>();
        first.authenticate((data, error) -> results.add(error));
        // Both requests are sent before idling, so both are signed and the stored count is lowered
        // twice before either reply is checked.
        second.authenticate((data, error) -> results.add(error));
        idle();
        // The first reply is checked against a count already moved by the second request, so it
        // fails; the second matches and reports null.
        assertEquals(Arrays.asList(Error.ERROR_WEARABLE_VERIFY_FAILED, null), results);
    }
}
