/*
 * Drives BasePermissionFragment through ExampleFragment under Robolectric, with the fragment shown
 * as a dialog in ExampleActivity. The tests cover permission prompts, hint overlays, rationale
 * dialogs, layouts, the toolbar, ViewModel scopes, page state and small helpers. setUp clears the
 * process-wide PermissionStateCache and shows a fresh page, so each test starts as if nothing had
 * ever been asked. Posted work runs only when the main looper is idled, so the helpers call idle,
 * or idleFor for delayed tasks, before asserting. answer plays the system's part in a prompt, and
 * hintPanel and latestAlert find what the fragment put on screen.
 */
package com.pridelor.libbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModel;

import com.pridelor.libbase.example.ExampleActivity;
import com.pridelor.libbase.example.ExampleApp;
import com.pridelor.libbase.example.ExampleFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Set;

/** One test a job of BasePermissionFragment, through the example's host, then its rules. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class BasePermissionFragmentTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    /**
     * READ and WRITE form the storage pair; the tests expect them to be asked together and both to
     * be held before hasStoragePermission is true.
     */
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Both are rebuilt in setUp for every test, so no view or dialog state carries over between
     * tests.
     */
    private ExampleActivity activity;
    private ExampleFragment fragment;

    /**
     * A plain ViewModel used only to tell the fragment, activity and application scopes apart; it
     * is public and static so the default ViewModel factory can create it through its no-argument
     * constructor.
     */
    public static class PageViewModel extends ViewModel {
    }

    @Before
    public void setUp() throws Exception {
        // PermissionStateCache is a singleton that would otherwise carry asked permissions from
        // one test into the next, and it has no reset method, so its private fields are cleared by
        // reflection.
        PermissionStateCache cache = PermissionStateCache.getInstance();
        Field requested = PermissionStateCache.class.getDeclaredField("requested");
        requested.setAccessible(true);
        ((Set<?>) requested.get(cache)).clear();
        // Without this reset, the phone state test would find its one-time request already spent.
        Field phoneState = PermissionStateCache.class.getDeclaredField("phoneStateRequested");
        phoneState.setAccessible(true);
        phoneState.setBoolean(cache, false);
        // setupActivity takes the activity all the way to resumed, so the dialog fragment can be
        // shown at once.
        activity = Robolectric.setupActivity(ExampleActivity.class);
        fragment = show(new ExampleFragment());
    }

    /**
     * Idling after showDialog runs the fragment transaction and the fragment's view creation, so
     * callers can read its view, binding and toolbar straight away.
     */
    private ExampleFragment show(ExampleFragment page) {
        page.showDialog(activity.getSupportFragmentManager());
        idle();
        return page;
    }

    /**
     * Runs only tasks that are already due; the rationale and media hints are checked after
     * idleFor because they appear later.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the last system prompt, granting every name or none. */
    private String[] answer(boolean grant) {
        // Only the latest request is answered, so a test that expects several prompts must answer
        // each one before the next is made.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        // Every name gets the same result; for example, the storage pair answered with false gives
        // two PERMISSION_DENIED entries.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // Granting in the shadow application keeps later permission checks in line with the
            // result array; a denial changes nothing there.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // The system clears this flag when it hands a result back; without it the next request is refused.
        ReflectionHelpers.setField(Activity.class, activity, "mHasCurrentPermissionsRequest", false);
        // The result goes to the activity, as the system would send it, and the asked names are
        // returned so tests can compare them.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
        return request.requestedPermissions;
    }

    private ViewGroup hintPanel() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The panel is added last to the content view, so only the last child is checked; with no
        // children getChildAt(-1) gives null, which also yields null here.
        View last = content.getChildAt(content.getChildCount() - 1);
        return last instanceof android.widget.LinearLayout ? (ViewGroup) last : null;
    }

    private AlertDialog latestAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails the test unless the newest dialog is a showing AlertDialog, which is how the
        // rationale and settings dialogs are recognised.
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        return (AlertDialog) dialog;
    }

    /**
     * The first denial marks audio as asked, so the second request is expected to open the
     * rationale dialog, which the test lets appear by advancing 200 ms.
     */
    private void denyAudioTwice() {
        fragment.requestAudioPermission();
        answer(false);
        fragment.requestAudioPermission();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void singleRequestShowsHintAndGrants() {
        // The hint must already be on screen while the prompt is open and unanswered; its text is
        // the title and the description joined by a newline.
        fragment.requestCameraPermission();
        assertEquals(fragment.getString(R.string.text_permission_camera) + "\n"
                + fragment.getString(R.string.text_permission_camera_desc),
                ((TextView) hintPanel().getChildAt(0)).getText().toString());
        // A grant should reach onPermissionsGranted with just CAMERA and take the hint panel away.
        assertEquals(Arrays.asList(CAMERA), Arrays.asList(answer(true)));
        assertEquals(Arrays.asList(CAMERA), fragment.granted);
        assertNull(hintPanel());
    }

    @Test
    public void firstDenialToastsThenRationaleDialog() {
        fragment.requestAudioPermission();
        // On a first denial the test expects the add_permission toast, the name reported through
        // onPermissionsHandled and the hint removed.
        answer(false);
        assertEquals(fragment.getString(R.string.add_permission), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), fragment.handled);
        assertNull(hintPanel());

        // Audio is now in the cache, so this request should show the rationale dialog with the
        // audio description instead of a system prompt.
        fragment.requestAudioPermission();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(fragment.getString(R.string.text_permission_record_audio_desc),
                ((TextView) latestAlert().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void rationaleConfirmOpensSettingsAndRechecks() {
        denyAudioTwice();
        // Confirm is expected to open the app's details screen in system settings for a result;
        // the intent's data carries the package name as its scheme-specific part.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getData().getSchemeSpecificPart());

        // The permission is granted while settings is open, and the result comes back as
        // RESULT_CANCELED, so a grant reported here shows the fragment checks the permission
        // itself on return rather than trusting the result code.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), fragment.granted);
    }

    @Test
    public void rationaleCancelRechecksWithToast() {
        denyAudioTwice();
        // Toasts are reset first, so the toast checked below can only come from the cancel path.
        ShadowToast.reset();
        // Cancel also triggers a check: audio is still denied, so the add_permission toast shows
        // again and nothing is granted.
        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(fragment.getString(R.string.add_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(fragment.granted.isEmpty());
    }

    @Test
    public void mediaListGoesThroughXXPermissionsAndDoNotAskAgain() {
        // At this SDK level the media request is expected to ask READ_MEDIA_IMAGES and
        // READ_MEDIA_VIDEO together, with a single hint for the whole list after the 350 ms
        // advance.
        fragment.requestMediaOrStoragePermission();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        assertEquals(1, hintPanel().getChildCount());
        assertEquals(Arrays.asList(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO),
                Arrays.asList(answer(false)));
        // After denying both media names, the test expects WRITE on its own through
        // onSinglePermissionGranted and the hint to be gone.
        assertEquals(Arrays.asList(WRITE), fragment.singleGranted);
        assertNull(hintPanel());

        // A second media request is expected to show the do-not-ask-again dialog; started
        // activities are cleared first, so the next one found comes from its confirm button.
        fragment.requestMediaOrStoragePermission();
        shadowOf(activity).clearNextStartedActivities();
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
        // Granting the last prompt is then expected to report WRITE through onPermissionsGranted.
        answer(true);
        assertEquals(Arrays.asList(WRITE), fragment.granted);

        // With the target SDK lowered to 32 and READ_MEDIA_IMAGES denied, the request is expected
        // to fall back to the READ and WRITE storage pair.
        activity.getApplicationInfo().targetSdkVersion = 32;
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        fragment.requestMediaOrStoragePermission();
        assertEquals(Arrays.asList(READ, WRITE), Arrays.asList(answer(true)));
    }

    @Test
    public void hintOverlayShowsEachKnownPermissionAndHides() {
        // Five names go in, but the test expects four hints, since READ and WRITE together get a
        // single storage hint.
        fragment.showPermissionTips(WRITE, READ, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO, CAMERA);
        assertEquals(4, hintPanel().getChildCount());
        // Hiding removes the whole panel, not just its hints, so hintPanel returns null.
        fragment.hidePermissionTips();
        assertNull(hintPanel());
    }

    @Test
    public void hasPermissionNeedsBothStorageNames() {
        // An empty permission name must count as not held.
        assertFalse(fragment.hasPermission(""));
        // WRITE alone is not enough; hasStoragePermission needs READ as well.
        shadowOf(activity.getApplication()).grantPermissions(WRITE);
        assertFalse(fragment.hasStoragePermission());
        shadowOf(activity.getApplication()).grantPermissions(READ, CAMERA);
        assertTrue(fragment.hasStoragePermission());
        assertTrue(fragment.hasCameraPermission());
        // Audio was never granted in this test, so its check stays false while camera, granted
        // with READ, is true.
        assertFalse(fragment.hasAudioPermission());
    }

    @Test
    public void viewComesFromBindingLayoutIdOrCustomView() {
        // The binding holds the LayoutConfig's main variable and the extra entry from
        // getBindingParams, read back with getVariable since no binding expressions run.
        assertEquals("Example page", fragment.getBinding().getVariable(ExampleFragment.VARIABLE_ID));
        assertEquals(42, fragment.getBinding().getVariable(ExampleFragment.EXTRA_VARIABLE_ID));
        assertSame(fragment.getBinding().getRoot(), fragment.getView());
        // The dialog window is expected to be centred, with a decor background colour of 0, which
        // is fully transparent.
        assertEquals(Gravity.CENTER, fragment.getDialog().getWindow().getAttributes().gravity);
        assertEquals(0, ((ColorDrawable) fragment.getDialog().getWindow().getDecorView().getBackground()
                .getCurrent()).getColor());

        ExampleFragment plain = new ExampleFragment();
        // A nonzero getLayoutId is expected to inflate that layout with no binding, even though
        // getLayoutConfig still returns a config, and to leave the toolbar field null.
        plain.layoutId = R.layout.example_fragment;
        plain.backEnabled = false;
        show(plain);
        assertNull(plain.getBinding());
        assertNull(plain.toolbar);
        // With back disabled, releasing the back key must leave the dialog showing.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        plain.getDialog().dispatchKeyEvent(back);
        assertTrue(plain.getDialog().isShowing());

        ExampleFragment custom = new ExampleFragment();
        // layoutId stays 0 here, so the view from onCreateCustomView is expected to become the
        // fragment's view, asked for exactly once on this instance.
        custom.customView = new View(activity);
        show(custom);
        assertSame(custom.customView, custom.getView());
        assertEquals(1, custom.customViewCalls);
    }

    @Test
    public void toolbarMenuNavigationAndSetters() {
        // The title comes from initView, which calls setTitle2.
        assertEquals("Example", fragment.toolbar.getTitle().toString());
        // Running the menu action should reach onMenuItemSelected with the same item.
        fragment.toolbar.getMenu().performIdentifierAction(R.id.example_action, 0);
        assertEquals(R.id.example_action, fragment.selectedItem.getItemId());

        // Setting a navigation icon adds an ImageButton to the toolbar, and the loop keeps the
        // last one it finds.
        fragment.setNavigationIcon(new ColorDrawable(Color.WHITE));
        View navigation = null;
        for (int i = 0; i < fragment.toolbar.getChildCount(); i++) {
            if (fragment.toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                navigation = fragment.toolbar.getChildAt(i);
            }
        }
        // Outside a NavHostFragment, going back fails for want of a NavController.
        assertThrows(IllegalStateException.class, navigation::performClick);

        fragment.setTitleRes(R.string.text_permission_ok);
        // An empty subtitle is expected to clear it to null rather than leave an empty string.
        fragment.setSubtitle("");
        fragment.hideToolbarDivider();
        assertEquals(fragment.getString(R.string.text_permission_ok), fragment.toolbar.getTitle().toString());
        assertNull(fragment.toolbar.getSubtitle());
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.toolbar_view_divider).getVisibility());
    }

    @Test
    public void immersionSizesStatusBarViewAndTogglesLightIcons() {
        // status_bar_height is the platform's own dimension; the page's status bar view is
        // expected to take exactly that height.
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        assertEquals(activity.getResources().getDimensionPixelSize(id),
                fragment.statusBarView.getLayoutParams().height);
        View decor = activity.getWindow().getDecorView();
        fragment.enableLightStatusBar();
        // The mask picks out the light status bar flag from the decor view's other system UI
        // flags.
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        fragment.disableLightStatusBar();
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    @Test
    public void viewModelsFollowTheirScopes() {
        // Showing a second page must not run initData again on the first, whose counter stays at
        // 1.
        ExampleFragment other = show(new ExampleFragment());
        assertEquals(1, fragment.initDataCalls);
        // The base ViewModel is shared app-wide, getViewModel is per fragment,
        // getActivityViewModel is shared by every page of the activity, and getFragmentViewModel
        // reads another fragment's own scope.
        assertSame(fragment.getBaseViewModel(), other.getBaseViewModel());
        assertSame(fragment.getViewModel(PageViewModel.class), fragment.getViewModel(PageViewModel.class));
        assertNotSame(fragment.getViewModel(PageViewModel.class), other.getViewModel(PageViewModel.class));
        assertSame(fragment.getActivityViewModel(PageViewModel.class), other.getActivityViewModel(PageViewModel.class));
        assertSame(other.getViewModel(PageViewModel.class), fragment.getFragmentViewModel(other, PageViewModel.class));
    }

    @Test
    public void pageStateFollowsResumeAndPause() {
        // The test expects the page key home_tab1 from these two names, home_ExampleFragment when
        // only the sub name is empty (the class's simple name takes its place), and plain
        // ExampleFragment when both are empty, as for the page from setUp.
        ExampleFragment named = new ExampleFragment();
        named.pageName = "home";
        named.pageSubName = "tab1";
        ExampleFragment unnamedSub = new ExampleFragment();
        unnamedSub.pageName = "home";
        show(named);
        show(unnamedSub);
        Robolectric.buildActivity(ExampleActivity.class).setup();
        // Removing the named page pauses it, which should log its key as paused.
        activity.getSupportFragmentManager().beginTransaction().remove(named).commitNow();
        String logs = ShadowLog.getLogsForTag("PageStateStore").toString();
        assertTrue(logs, logs.contains("resumed page ExampleFragment"));
        assertTrue(logs, logs.contains("resumed page home_tab1"));
        assertTrue(logs, logs.contains("paused page home_tab1"));
        assertTrue(logs, logs.contains("resumed page home_ExampleFragment"));
    }

    @Test
    public void showsAsDialogAndDismisses() {
        assertTrue(activity.getSupportFragmentManager().getFragments().contains(fragment));
        assertTrue(fragment.getDialog().isShowing());
        // Dismissal is committed through the looper, so it must be idled before isAdded turns
        // false.
        fragment.dismiss();
        idle();
        assertFalse(fragment.isAdded());
    }

    @Test
    public void scansMediaFile() {
        // The path is expected to be handed to MediaScannerConnection, whose shadow records saved
        // paths.
        fragment.scanMediaFile("/sdcard/DCIM/photo.jpg");
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains("/sdcard/DCIM/photo.jpg"));
    }

    @Test
    public void argumentHelpersFallBackWithoutBundle() {
        ExampleFragment page = new ExampleFragment();
        // A page that has never been given arguments has no bundle, so the getters fall back:
        // getIntArgOr gives its default 7 and getStringArg gives null.
        assertEquals(7, page.getIntArgOr("count", 7));
        assertNull(page.getStringArg("name"));
        // The put helpers are expected to create the bundle when needed, so the getters below read
        // back what was put.
        page.putIntArg("count", 3);
        page.putShortArg("small", (short) 2);
        page.putStringArg("name", "a");
        assertEquals(3, page.getIntArg("count"));
        assertEquals(2, page.getShortArg("small"));
        assertEquals("a", page.getStringArgOr("name", "b"));
        // A missing key returns the given default, here b.
        assertEquals("b", page.getStringArgOr("missing", "b"));
    }

    @Test
    public void loadingDialogShowsOnceAndHides() {
        fragment.showLoading();
        Dialog loading = ShadowDialog.getLatestDialog();
        // A second showLoading must reuse the dialog already showing, not create another.
        fragment.showLoading();
        assertSame(loading, ShadowDialog.getLatestDialog());
        assertTrue(loading.isShowing());
        fragment.hideLoading();
        assertFalse(loading.isShowing());
    }

    @Test
    public void phoneStateIsAskedOnceAndOnlyWhenNeeded() {
        // When phone state is not needed, the check is expected to return false while still
        // reporting READ_PHONE_STATE through onPermissionsGranted.
        assertFalse(fragment.checkPhoneStatePermission());
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE), fragment.granted);
        fragment.phoneStateNeeded = true;
        // Once needed and not yet asked, the check returns true and makes a request; after that
        // denial the one-time flag is spent, so it returns false.
        assertTrue(fragment.checkPhoneStatePermission());
        answer(false);
        assertFalse(fragment.checkPhoneStatePermission());
    }

    @Test
    public void storagePairCountsAsOneRequest() {
        fragment.requestStoragePermission();
        // Both storage names are expected in one prompt, and a denial still reports WRITE on its
        // own through onSinglePermissionGranted.
        assertEquals(Arrays.asList(READ, WRITE), Arrays.asList(answer(false)));
        assertEquals(Arrays.asList(WRITE), fragment.singleGranted);
        // WRITE is recorded as asked, so the next storage request is expected to show the storage
        // rationale dialog, not a prompt.
        assertTrue(PermissionStateCache.getInstance().hasRequested(WRITE));
        fragment.requestStoragePermission();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(fragment.getString(R.string.text_permission_storage_desc),
                ((TextView) latestAlert().findViewById(android.R.id.message)).getText().toString());
    }
}
