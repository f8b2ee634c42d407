/*
 * Robolectric tests of social sign-in through AndroidWebBrowserK12, with FDCActivity as host and
 * NativeSide.SignIn shadowing the native calls, which are recorded as strings in NativeSide.calls.
 * show() either opens the in-app browser, whose WebViewClient reports each redirect, or, when the
 * matching app is installed, starts that app for a result. The host's onActivityResult turns that
 * result into success, cancel or error. Each outcome is also saved as the int "state", which
 * state() reads back.
 */
package com.solnotro.flirtogram;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

import ru.solrovio.socialk12.AndroidWebBrowserK12;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeSide.SignIn.class)
public class SignInTest {
    /**
     * These are the request codes the host is expected to use for the two app sign-ins;
     * onActivityResult parses results differently by code.
     */
    private static final int VK_REQUEST = 61992;
    private static final int OK_REQUEST = 31337;

    private FDCActivity host;
    private ShadowPackageManager packages;

    @Before
    public void setUp() throws Exception {
        Statics.reset();
        NativeSide.calls.clear();
        host = Robolectric.buildActivity(FDCActivity.class).setup().get();
        packages = shadowOf(host.getPackageManager());
        // The VK request gets 5123 as an int client_id, the scopes joined as "friends,wall", and
        // true as "revoke". The OK request gets "5123" and "secret" as strings and the scopes as
        // an array.
        AndroidWebBrowserK12.setAppParameters("5123", "secret", true, new String[] {"friends", "wall"});
    }

    private int state() {
        // Expected codes: 2 after a success, 1 after a cancel, 0 after an error, and -1 while
        // nothing has been saved.
        return AndroidWebBrowserK12.getIntValue(host, "state", -1);
    }

    @Test
    public void browserSignInLoadsUrlsAsksNativeOfRedirectsAndReportsBack() {
        AndroidWebBrowserK12.setUrl("https://login.test/start");
        // Type 0 opens the browser, and show() returns false. In these tests true comes back only
        // when an external app was started for a result.
        assertFalse(AndroidWebBrowserK12.show(host, 0, 0));
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(AndroidWebBrowserK12.class.getName(), started.getComponent().getClassName());

        ActivityController<AndroidWebBrowserK12> browser = Robolectric.buildActivity(AndroidWebBrowserK12.class, started).setup();
        // The browser's WebView is the first child of its content view.
        WebView web = (WebView) ((ViewGroup) browser.get().findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView shadowWeb = shadowOf(web);
        assertEquals("https://login.test/start", shadowWeb.getLastLoadedUrl());
        assertEquals("no-cache, no-store", shadowWeb.getLastAdditionalHttpHeaders().get("Cache-Control"));

        // setUrl while the browser is open loads the new address into its WebView at once.
        AndroidWebBrowserK12.setUrl("https://login.test/now");
        assertEquals("https://login.test/now", shadowWeb.getLastLoadedUrl());

        // Each URL the client is asked about is reported as a redirect and then loaded by the
        // WebView itself, which is why the last loaded URL is the callback.
        shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, "https://login.test/hop");
        shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, "https://login.test/callback");
        assertEquals("[redirect https://login.test/hop, redirect https://login.test/callback]", NativeSide.calls.toString());
        assertEquals("https://login.test/callback", shadowWeb.getLastLoadedUrl());
        // Finishing a page must leave no loading dialog showing.
        shadowWeb.getWebViewClient().onPageFinished(web, "https://login.test/callback");
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse("no loading dialog is left over the page", shown.isShowing());
        }

        // Back reports a cancel and saves state 1. closeActivity then finishes the browser from
        // outside.
        browser.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(NativeSide.calls.contains("cancelled"));
        assertEquals(1, state());
        AndroidWebBrowserK12.closeActivity();
        assertTrue(browser.get().isFinishing());
        browser.pause().stop().destroy();
    }

    /**
     * Registers the package together with an activity for its SDK_AUTH action, so an intent for
     * that action resolves to it.
     */
    private void installVk() {
        PackageInfo vk = new PackageInfo();
        vk.packageName = "com.vkontakte.android";
        packages.installPackage(vk);
        ResolveInfo auth = new ResolveInfo();
        auth.activityInfo = new ActivityInfo();
        auth.activityInfo.packageName = vk.packageName;
        auth.activityInfo.name = "Auth";
        packages.addResolveInfoForIntent(new Intent("com.vkontakte.android.action.SDK_AUTH").setPackage(vk.packageName), auth);
    }

    @Test
    public void vkAppSignInIsStartedAndItsResultSaved() {
        assertFalse("not installed", AndroidWebBrowserK12.show(host, 1, 0));
        installVk();
        assertTrue(AndroidWebBrowserK12.show(host, 1, 0));
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(VK_REQUEST, request.requestCode);
        assertEquals("friends,wall", request.intent.getStringExtra("scope"));
        assertEquals(5123, request.intent.getIntExtra("client_id", 0));
        assertTrue(request.intent.getBooleanExtra("revoke", false));

        // receiveResult hands the result to the host's onActivityResult. expires_in goes in as an
        // int, the rest as strings.
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("access_token", "tok").putExtra("user_id", "77").putExtra("expires_in", 3600));
        // A success is reported as access token, refresh token, expiry and user id, so the missing
        // refresh token leaves two spaces: "tok", "", 3600, "77".
        assertEquals("[success tok  3600 77]", NativeSide.calls.toString());
        assertEquals(2, state());
        // The network (1 for VK, 2 for OK), the token and the user id are saved with the host.
        assertEquals(1, AndroidWebBrowserK12.getIntValue(host, "currentSocNet", -1));
        assertEquals("tok", AndroidWebBrowserK12.getStringValue(host, "accessToken", null));
        assertEquals("77", AndroidWebBrowserK12.getStringValue(host, "UserID", null));
        AndroidWebBrowserK12.removeValue(host, "accessToken");
        assertNull(AndroidWebBrowserK12.getStringValue(host, "accessToken", null));
    }

    private void installOk(String signature) {
        PackageInfo ok = new PackageInfo();
        ok.packageName = "ru.ok.android";
        ok.signatures = new Signature[] {new Signature(signature)};
        packages.installPackage(ok);
        packages.addActivityIfNotPresent(new ComponentName("ru.ok.android", "ru.ok.android.external.LoginExternal"));
    }

    @Test
    public void okAppSignInOnlyWithItsGenuineSignature() throws Exception {
        // With any signature other than the one the class keeps, show() returns false and starts
        // nothing.
        installOk("3082abcd");
        assertFalse(AndroidWebBrowserK12.show(host, 2, 0));
        assertNull(shadowOf(host).getNextStartedActivityForResult());

        // The genuine signature is the private static ODKL_APP_SIGNATURE, read by reflection.
        installOk((String) Statics.field(AndroidWebBrowserK12.class, "ODKL_APP_SIGNATURE").get(null));
        assertTrue(AndroidWebBrowserK12.show(host, 2, 0));
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(OK_REQUEST, request.requestCode);
        assertEquals("5123", request.intent.getStringExtra("client_id"));
        assertEquals("secret", request.intent.getStringExtra("client_secret"));
        assertArrayEquals(new String[] {"friends", "wall"}, request.intent.getStringArrayExtra("scopes"));

        shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("access_token", "a").putExtra("refresh_token", "r"));
        // An OK result with no expires_in or user_id still succeeds, giving "a", "r", 0 and an
        // empty id.
        assertEquals("[success a r 0 ]", NativeSide.calls.toString());
        assertEquals(2, AndroidWebBrowserK12.getIntValue(host, "currentSocNet", -1));
    }

    @Test
    public void resultsAreParsedIntoSuccessCancelOrError() {
        // VK may instead send its result as the query-like extra-token-data, which here yields
        // token t, user 9 and expiry 60.
        host.onActivityResult(VK_REQUEST, Activity.RESULT_OK,
                new Intent().putExtra("extra-token-data", "access_token=t&user_id=9&expires_in=60"));
        assertEquals("[success t  60 9]", NativeSide.calls.toString());
        assertEquals(2, state());

        NativeSide.calls.clear();
        host.onActivityResult(OK_REQUEST, Activity.RESULT_OK, new Intent().putExtra("refresh_token", "r"));
        assertEquals("an OK result without access_token is an error", 0, state());
        // A pair with no value, "user_id" here, makes the result a cancel rather than an error.
        host.onActivityResult(VK_REQUEST, Activity.RESULT_OK,
                new Intent().putExtra("extra-token-data", "access_token=t&user_id"));
        // A VK result with a token and user id but no expires_in is an error, unlike the OK result
        // above.
        host.onActivityResult(VK_REQUEST, Activity.RESULT_OK,
                new Intent().putExtra("access_token", "t").putExtra("user_id", "9"));
        assertEquals("[error, cancelled, error]", NativeSide.calls.toString());
        assertEquals("a missing expires_in is an error", 0, state());

        // No data with RESULT_OK is an error. RESULT_CANCELED is a cancel for either app and
        // leaves state 1.
        host.onActivityResult(VK_REQUEST, Activity.RESULT_OK, null);
        host.onActivityResult(OK_REQUEST, Activity.RESULT_CANCELED, null);
        host.onActivityResult(VK_REQUEST, Activity.RESULT_CANCELED, null);
        assertEquals("[error, cancelled, error, error, cancelled, cancelled]", NativeSide.calls.toString());
        assertEquals(1, state());
    }
}
