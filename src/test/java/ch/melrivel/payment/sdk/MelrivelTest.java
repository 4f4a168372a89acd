/*
 * Robolectric tests for the Melrivel entry points. Each test builds a resumed activity and may
 * register a fake wallet activity with the shadow package manager. It then calls payWithToken,
 * registerForExpressCheckout or openWithMelrivelScreen and drains the main looper. Finally it
 * checks the intent that was started and the MelrivelPayResult values that the callbacks collect
 * in order in results.
 */
package ch.melrivel.payment.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The wallet app is another program: Robolectric's package manager stands it in. */
@RunWith(RobolectricTestRunner.class)
public class MelrivelTest {

    /**
     * Passed to onActivityResult wherever a test finishes a wallet round trip; the tests expect
     * TW_B_SUCCESS or TW_B_ERROR back when this code is used.
     */
    public static final int REQUEST_CODE = 123246345;

    ActivityController<Activity> controller;
    Activity activity;
    /**
     * Filled by the method-reference callbacks in call order; JUnit makes a new instance per test
     * method, so each test starts with an empty list.
     */
    final List<MelrivelPayResult> results = new ArrayList<>();

    @Before
    public void setUp() {
        // setup() drives the activity through create, start and resume, so it can start activities
        // for result and hold fragments.
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
    }

    /** Makes the given intent resolve to an activity of the wallet app. */
    public static void installWallet(Activity activity, Intent intent) {
        ResolveInfo info = new ResolveInfo();
        // Registers the wallet component with the shadow package manager and reuses its
        // ActivityInfo, so the resolved entry points at a component that exists.
        info.activityInfo = shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new ComponentName("wallet.app", "wallet.app.Pay"));
        // Only this exact intent resolves to the wallet; an intent built any other way still finds
        // no wallet, which is why the later tests register the parsed environment URI.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    Melrivel pay(String token) {
        return pay(token, results::add);
    }

    /**
     * Each call uses a new PROD instance, so a test must deliver onActivityResult to the returned
     * object, the one that started the wallet.
     */
    Melrivel pay(String token, ResultCallback callback) {
        Melrivel melrivel = Melrivel.create(MelrivelEnvironment.PROD);
        melrivel.payWithToken(token, callback, activity);
        // Runs the tasks the call queued on the main looper, so the started intent and the
        // reported results are visible to the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return melrivel;
    }

    @Test
    public void payWithTokenWithoutTheWalletReportsAppNotInstalled() {
        pay("0123456789");
        // No wallet is registered, and the 10-character token draws no format error, so only the
        // missing app is reported.
        assertEquals(List.of(MelrivelPayResult.TW_B_APP_NOT_INSTALLED), results);
    }

    @Test
    public void payWithTokenStartsTheWalletAndReportsItsResult() {
        installWallet(activity, new Intent(""));
        Melrivel melrivel = pay("01234");
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("01234", started.getStringExtra(""));
        melrivel.onActivityResult(REQUEST_CODE, Activity.RESULT_OK, null);
        // A second, separate payment: a cancelled wallet result is expected as TW_B_ERROR, and
        // results then hold both outcomes in call order.
        pay("0123456789").onActivityResult(REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(MelrivelPayResult.TW_B_SUCCESS, MelrivelPayResult.TW_B_ERROR), results);
        // a waiting fragment that the system restores without its token and callback is removed
        pay("0123456789");
        // Destroys and rebuilds the activity; controller.get() then returns the new activity,
        // whose fragment manager is the one checked.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(controller.get().getFragmentManager().findFragmentByTag(""));
    }

    @Test
    public void payWithTokenRefusesATokenOfTheWrongLength() {
        pay("012345");
        // No wallet is installed here either, so getting a format error instead of
        // TW_B_APP_NOT_INSTALLED shows the token is checked first.
        assertEquals(List.of(MelrivelPayResult.TW_T_TOKEN_FORMAT_INVALID), results);
    }

    @Test
    public void payWithTokenWithoutCallbackStartsNothing() {
        installWallet(activity, new Intent(""));
        // A null callback is expected to stop the call early: no wallet intent, no fragment and
        // nothing added to results.
        pay("0123456789", null);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(activity.getFragmentManager().findFragmentByTag(""));
    }

    @Test
    public void registerForExpressCheckoutStartsTheWalletWithTheEnvironmentUri() throws Exception {
        // The wallet is registered under the intent parsed from the environment value, so
        // resolution succeeds only if the library builds exactly that intent.
        installWallet(activity, Intent.parseUri(MelrivelEnvironment.PROD.getValue(), Intent.URI_INTENT_SCHEME));
        Melrivel melrivel = Melrivel.create(MelrivelEnvironment.PROD);
        melrivel.registerForExpressCheckout("0123456789", results::add, activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0123456789", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra(""));
        melrivel.onActivityResult(REQUEST_CODE, Activity.RESULT_OK, null);
        assertEquals(List.of(MelrivelPayResult.TW_B_SUCCESS), results);
    }

    @Test
    public void openWithMelrivelScreenStartsTheScreenOnlyWhenTheWalletIsThere() throws Exception {
        Melrivel melrivel = Melrivel.create(MelrivelEnvironment.PROD);
        MelrivelScreen screen = new MelrivelScreen("settings");
        melrivel.openWithMelrivelScreen(screen, results::add, activity);
        // Asserted without idling the looper, so the missing-wallet result must arrive
        // synchronously.
        assertEquals(List.of(MelrivelPayResult.TW_B_APP_NOT_INSTALLED), results);
        // The screen name is prefixed to the environment value; the expected data string
        // settingsprod at the end means PROD's value is prod.
        installWallet(activity, Intent.parseUri("settings" + MelrivelEnvironment.PROD.getValue(), Intent.URI_INTENT_SCHEME));
        melrivel.openWithMelrivelScreen(screen, results::add, activity);
        assertEquals("settingsprod", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
