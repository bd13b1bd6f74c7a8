/*
 * Drives the login overlay under Robolectric from outside and checks the windows, toasts, started
 * intents and recorded callback events it produces. setUp builds the example activity, whose
 * onCreate already calls login, then calls login again with callbacks that write into events.
 * Phone login runs against a local AccountServer at mpg_account_server, started by the tests that
 * need it and stopped in tearDown. MetaApp paths use a package installed through the shadow
 * package manager. Background replies are waited for with await.
 */
package com.meta.android.mpg.mix.loginui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.meta.android.mpg.foundation.internal.ResourceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.accountserver.AccountServer;
import stubs.metaapp.MetaAppProvider;

@RunWith(RobolectricTestRunner.class)
public class LoginImplTest {
    /**
     * Eleven digits, the only length AccountServer sends a code for.
     */
    private static final String PHONE = "13800138000";
    /**
     * Must equal the mpg_metaapp_package string, since isInstalled and the launch intent look up
     * that name.
     */
    private static final String METAAPP = "localhost.metaapp";

    /**
     * The two flags the overlay is expected to set and clear together.
     */
    private static final int DIM_NOT_FOCUSABLE =
            WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

    /**
     * Holds "fail <code>" for each failure and "success" for each success, in call order.
     */
    private final List<String> events = new ArrayList<>();
    private ActivityController<LoginExampleActivity> controller;
    private LoginExampleActivity activity;
    private LoginImpl login = LoginImpl.getInstance();
    private AccountServer server;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(LoginExampleActivity.class).setup();
        activity = controller.get();
        // Replaces the callbacks given by the activity's own onCreate, so outcomes land in events.
        login.login(activity, (code, message) -> events.add("fail " + code), () -> events.add("success"));
    }

    @After
    public void tearDown() {
        // Stopping the server frees its port, so the next test's AccountServer can bind the same
        // address.
        login.hideLoginView(activity);
        if (server != null) {
            server.stop();
        }
    }

    private List<View> overlays() {
        // Copied so the decor view can be dropped without changing the shadow's list.
        List<View> views = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews());
        views.remove(activity.getWindow().getDecorView());
        return views;
    }

    private <T extends View> T find(String id) {
        // Searches the overlay window, not the activity's content, for an id looked up by resource
        // name.
        return login.phoneInput.getRootView().findViewById(ResourceHelper.getViewId(activity, id));
    }

    private static int dimFlags(View overlay) {
        // Example: DIM_BEHIND | NOT_FOCUSABLE plus any other bit gives DIM_NOT_FOCUSABLE;
        // DIM_BEHIND alone gives DIM_BEHIND, which matches neither expected value.
        return ((WindowManager.LayoutParams) overlay.getLayoutParams()).flags & DIM_NOT_FOCUSABLE;
    }

    private String shown(String id) {
        return ((TextView) find(id)).getText().toString();
    }

    private String text(String name) {
        return ResourceHelper.getString(activity, name);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 250 times at 20 ms, about 5 seconds, then returns even if not done and
        // leaves the caller's assertion to fail. Each round idles the paused main looper, which is
        // what runs the callbacks posted by ThreadUtil.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private ShadowPackageManager installMetaApp() {
        PackageInfo info = new PackageInfo();
        info.packageName = METAAPP;
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        packageManager.installPackage(info);
        return packageManager;
    }

    private void requestCode() throws InterruptedException {
        login.phoneInput.setText(PHONE);
        login.getCodeButton.performClick();
        // The tests expect a toast whether the code is sent or the request fails, so any toast
        // ends the wait.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void loginShowsOnePhonePageWithSavedPhone() {
        // Uses the preferences file and key that PhoneLoginService reads; commit finishes before
        // login runs.
        activity.getSharedPreferences("mpg_phone_login", 0).edit().putString("phone", PHONE).commit();
        login.login(activity, null, null);
        assertEquals(1, overlays().size());
        assertEquals(PHONE, login.phoneInput.getText().toString());
        assertEquals(View.VISIBLE, find("codeLayout").getVisibility());
        assertEquals(text("mpg_quick_login"), shown("switchTv"));
        // Building another activity runs its onCreate, and so login, again; the input is expected
        // to belong to that newest activity.
        assertSame(Robolectric.buildActivity(LoginExampleActivity.class).setup().get(), login.phoneInput.getContext());
    }

    @Test
    public void getCodeCountsDownAfterServerSendsIt() throws Exception {
        login.phoneInput.setText("1380013800");
        assertFalse(login.getCodeButton.isEnabled());
        server = new AccountServer(text("mpg_account_server"));
        requestCode();
        assertFalse(login.getCodeButton.isClickable());
        assertEquals(text("mpg_get_sms_code_success"), ShadowToast.getTextOfLatestToast());
        assertEquals(ResourceHelper.getFormattedString(activity, "mpg_get_verify_code_countdown", 60),
                shown("getCodeTv"));
        // Advances the paused looper's clock by 60 seconds, running every scheduled countdown step
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(text("mpg_get_verify_code_again"), shown("getCodeTv"));
        assertTrue(login.getCodeButton.isEnabled() && login.getCodeButton.isClickable());
    }

    @Test
    public void getCodeFailureOrRefusalAllowsRetry() throws Exception {
        // No server is running yet, so the post fails and reaches onFail with code -1.
        requestCode();
        assertEquals(text("mpg_get_sms_code_fail"), ShadowToast.getTextOfLatestToast());
        assertTrue(login.getCodeButton.isClickable());
        server = new AccountServer(text("mpg_account_server"));
        // Not eleven digits, so the server answers code 0 with sent false, which reaches
        // onSuccess; the button is still expected to become clickable.
        login.phoneInput.setText("138-0013-80");
        login.getCodeButton.performClick();
        // The click made the button unclickable, so its becoming clickable again marks that the
        // answer arrived.
        await(() -> login.getCodeButton.isClickable());
        assertTrue(login.getCodeButton.isClickable());
    }

    @Test
    public void phoneLoginClosesOverlayAndRemembersPhone() throws Exception {
        server = new AccountServer(text("mpg_account_server"));
        requestCode();
        TextView code = find("codeEt");
        code.setText(server.latestCode(PHONE));
        find("enterBtn").performClick();
        // loginByPhone answers from a worker thread, so the event appears only after await idles
        // the looper.
        await(() -> !events.isEmpty());
        assertEquals("[success]", events.toString());
        assertEquals(0, overlays().size());
        assertEquals("", code.getText().toString());
        login.phoneInput.setText("");
        login.login(activity, null, null);
        assertEquals(PHONE, login.phoneInput.getText().toString());
    }

    @Test
    public void phoneLoginRefusesWrongOrMissingInput() throws Exception {
        server = new AccountServer(text("mpg_account_server"));
        requestCode();
        TextView code = find("codeEt");
        // The prefixed code does not match, so the server answers WRONG_CODE and keeps its stored
        // code, since the conditional remove fails.
        code.setText("x" + server.latestCode(PHONE));
        find("enterBtn").performClick();
        await(() -> !events.isEmpty());
        assertEquals("[fail " + AccountServer.WRONG_CODE + "]", events.toString());
        assertEquals("", code.getText().toString());
        assertEquals(1, overlays().size());

        find("enterBtn").performClick();
        assertEquals(text("mpg_please_input_code"), ShadowToast.getTextOfLatestToast());
        login.phoneInput.setText("");
        // Phone and code are both empty here and the phone prompt is expected, so the phone is
        // checked first.
        find("enterBtn").performClick();
        assertEquals(text("mpg_please_input_phone"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void switchFlipsPagesOrPromptsDownload() {
        // MetaApp is not installed, so switching is expected to show the download prompt instead
        // of the quick-login page.
        find("switchTv").performClick();
        assertEquals(View.VISIBLE, find("promptLayout").getVisibility());
        assertEquals(View.GONE, find("loginLayout").getVisibility());
        find("closeIv").performClick();
        assertEquals(View.GONE, find("promptLayout").getVisibility());
        assertEquals(View.VISIBLE, find("loginLayout").getVisibility());
        find("downloadBtn").performClick();
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(text("mpg_metaapp_download_url"), download.getDataString());

        installMetaApp();
        find("switchTv").performClick();
        assertEquals(View.GONE, find("phoneLayout").getVisibility());
        assertEquals(View.GONE, find("codeLayout").getVisibility());
        assertEquals(text("mpg_quick_login"), shown("enterBtn"));
        assertEquals(text("mpg_phone_login"), shown("switchTv"));
        find("switchTv").performClick();
        assertEquals(View.VISIBLE, find("phoneLayout").getVisibility());
        assertEquals(text("mpg_enter_game"), shown("enterBtn"));
    }

    @Test
    public void quickLoginInsideMetaAppSucceedsOrReportsRefusal() {
        installMetaApp();
        // Registered under mpg_metaapp_authority, the authority MetaAppManager and
        // MetaAppLoginInvoker build their content URI from.
        MetaAppProvider metaApp = Robolectric.setupContentProvider(MetaAppProvider.class, text("mpg_metaapp_authority"));
        metaApp.runGame(activity.getPackageName());
        find("switchTv").performClick();
        find("enterBtn").performClick();
        // No await: the provider call runs synchronously during the click, so the event is already
        // recorded.
        assertEquals("[fail " + MetaAppProvider.NOT_SIGNED_IN + "]", events.toString());
        metaApp.signIn("u1", "Player");
        find("enterBtn").performClick();
        assertEquals("[fail " + MetaAppProvider.NOT_SIGNED_IN + ", success]", events.toString());
        assertEquals(0, overlays().size());
    }

    @Test
    public void quickLoginOutsideMetaAppStartsItOrFails() {
        ShadowPackageManager packageManager = installMetaApp();
        find("switchTv").performClick();
        // No provider is registered, so isInsideMetaApp answers false; with no launcher activity
        // yet, this click is expected to fail.
        find("enterBtn").performClick();
        ComponentName launcher = new ComponentName(METAAPP, METAAPP + ".Main");
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, filter);
        find("enterBtn").performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(METAAPP, started.getComponent().getPackageName());
        assertEquals(activity.getPackageName(), started.getStringExtra("gamePackage"));
        packageManager.removePackage(METAAPP);
        find("enterBtn").performClick();
        // One failure comes from the click before the launcher existed and one from after the
        // package was removed; the launching click added nothing.
        assertEquals("[fail 3, fail 2]", events.toString());
    }

    @Test
    public void focusAndLifecycleToggleWindowFlags() {
        View overlay = overlays().get(0);
        View.OnFocusChangeListener focus = login.phoneInput.getOnFocusChangeListener();
        // Called directly, without moving real focus: losing focus is expected to set both flags,
        // gaining it to clear them.
        focus.onFocusChange(login.phoneInput, false);
        assertEquals(DIM_NOT_FOCUSABLE, dimFlags(overlay));
        focus.onFocusChange(login.phoneInput, true);
        assertEquals(0, dimFlags(overlay));

        find("switchTv").performClick();
        find("closeIv").performClick();
        controller.pause();
        assertEquals(0, dimFlags(overlay));
        controller.resume();

        installMetaApp();
        find("switchTv").performClick();
        find("switchTv").performClick();
        // After flipping to quick login and back, pausing is expected to set both flags and
        // resuming to clear them.
        controller.pause();
        assertEquals(DIM_NOT_FOCUSABLE, dimFlags(overlay));
        controller.resume();
        assertEquals(0, dimFlags(overlay));
    }

    @Test
    public void noticeFromAnyThreadRunsLatestCloseListenerThenCloses() throws Exception {
        // Shown from a worker thread and joined, so the window is expected only once the main
        // looper is idled.
        Thread background = new Thread(() -> LoadingImpl.getInstance().show(activity, "first", () -> events.add("first")));
        background.start();
        background.join();
        shadowOf(Looper.getMainLooper()).idle();
        LoadingImpl.getInstance().show(activity, "locked", () -> events.add("closed with " + overlays().size()));
        shadowOf(Looper.getMainLooper()).idle();
        View notice = overlays().get(1);
        assertEquals(2, overlays().size());
        TextView title = notice.findViewById(ResourceHelper.getViewId(activity, "tv_account_user_locked_title"));
        TextView content = notice.findViewById(ResourceHelper.getViewId(activity, "tv_account_user_locked_content"));
        assertEquals(text("mpg_system_notice") + " locked", title.getText() + " " + content.getText());
        notice.findViewById(ResourceHelper.getViewId(activity, "btn_account_user_locked_positive")).performClick();
        // Only the latest close listener ran, and it saw two overlays, so it runs before the
        // notice is removed.
        assertEquals("[closed with 2]", events.toString());
        assertEquals(1, overlays().size());
        LoginExampleActivity next = Robolectric.buildActivity(LoginExampleActivity.class).setup().get();
        LoadingImpl.getInstance().show(next, "again", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(next, overlays().get(overlays().size() - 1).getContext());
    }
}
