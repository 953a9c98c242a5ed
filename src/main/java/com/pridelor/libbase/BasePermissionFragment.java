/*
 * Turns a dialog-capable fragment into a base for app screens: it asks for runtime permissions,
 * builds the view, wires the toolbar, hands out ViewModels and wraps the arguments Bundle. Single
 * permissions go through the framework launcher into handlePermissionResult, or through the
 * settings launcher into recheckPermission. Permission lists go through XXPermissions in
 * requestPermissionList. Every route ends in the overridable onPermissionsGranted,
 * onSinglePermissionGranted or onPermissionsHandled. The shared PermissionStateCache singleton
 * records which permissions were already asked, and that record decides whether a denial shows
 * toasts or a rationale dialog. Most permission, loading and ViewModel methods use the activity
 * field, so they need onAttach to have run first.
 */
package com.pridelor.libbase;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.gyf.immersionbar.ImmersionBar;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.permission.PermissionLists;
import com.hjq.permissions.permission.base.IPermission;
import com.pridelor.libbase.callback.PermissionDialogCallback;
import com.pridelor.libbase.data.PageStateStore;
import com.pridelor.libbase.exception.RequestPermissionsException;
import com.pridelor.libbase.qlog.QLogger;
import com.pridelor.libbase.qlog.crashreport.CrashReport;
import com.pridelor.libbase.utils.PermissionToastUtils;
import com.pridelor.libbase.utils.ToastUtils;
import com.pridelor.libbase.view.LoadingDialogHelper;
import com.pridelor.libbase.view.PermissionHintHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public abstract class BasePermissionFragment extends AppCompatDialogFragment {
    private static final String TAG = BasePermissionFragment.class.getCanonicalName();
    /**
     * Bundle key that carries the permission name out to the settings screen and back into the
     * settings result callback.
     */
    private static final String PERMISSION_EXTRA = "EXTRA_PERMISSION";
    protected Toolbar toolbar;

    private View toolbarDivider;
    private ViewDataBinding binding;

    /**
     * Set only in onAttach, by casting the context, and never cleared. It is null before attach,
     * and many methods dereference it directly.
     */
    protected FragmentActivity activity;
    private BaseViewModel baseViewModel;
    /**
     * The hint overlay now on screen. showPermissionTips replaces it on each call after dismissing
     * the old one.
     */
    private PermissionHintHelper permissionHintHelper;
    private ViewModelProvider viewModelProvider;
    private ViewModelProvider activityViewModelProvider;
    private ViewModelProvider.Factory viewModelFactory;
    private LoadingDialogHelper loadingDialogHelper;

    // 顶部栏
    protected View statusBarView;
    // 权限延迟请求
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Delayed hint task posted by requestPermissionList. It is kept so a later request, or a
     * result marked do-not-ask-again, can remove it before it runs.
     */
    private Runnable pendingRequestRunnable;

    /**
     * Registered during field initialization because the Activity Result API requires registration
     * before the fragment reaches CREATED. The result map from the multiple-permissions contract
     * goes to handlePermissionResult.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            this::handlePermissionResult
    );
    /**
     * The map holds one entry per requested permission, mapped to its grant flag. A single false
     * sends every requested name down the denied path. For example, {READ: true, WRITE: false}
     * calls handlePermissionDenied(false, READ, WRITE). Only a non-empty, all-true map reaches
     * onPermissionsGranted; an empty map (a cancelled request) only closes the hint.
     * PermissionToastUtils sees every result before either branch runs.
     */
    private void handlePermissionResult(Map<String, Boolean> permissionsResult) {
        String[] permissions = permissionsResult.keySet().toArray(new String[0]);
        boolean allGranted = !permissionsResult.isEmpty() && !permissionsResult.containsValue(false);
        PermissionToastUtils.handleResult(permissions, allGranted, activity);
        if (permissionsResult.isEmpty()) {
            hidePermissionTips();
        } else if (permissionsResult.containsValue(false)) {
            // Passing false makes the denied handler consult PermissionStateCache, which chooses
            // between the rationale dialog and plain toasts.
            handlePermissionDenied(false, permissions);
        } else {
            onPermissionsGranted(permissions);
        }
    }

    // 初始化ActivityResultLauncher
    private final ActivityResultLauncher<Intent> settingsLauncher = registerForActivityResult(
            new ActivityResultContract<Intent, ActivityResult>() {
                // The settings screen returns no extras of its own. So createIntent stores the
                // permission name here and parseResult copies it back into the result. With one
                // contract per fragment, only the most recent launch is remembered.
                private String lastPermission;

                @Override
                public Intent createIntent(Context context, Intent input) {
                    // 保存权限跳转到设置时，是否是权限的返回
                    lastPermission = input.getStringExtra(PERMISSION_EXTRA);
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // A "package" scheme URI holding this app's package name selects this app's
                    // details page instead of a generic settings list.
                    Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                    intent.setData(uri);
                    // 添加权限信息到Intent
                    intent.putExtra(PERMISSION_EXTRA, lastPermission);
                    return intent;
                }

                @Override
                public ActivityResult parseResult(int resultCode, @Nullable Intent result) {
                    // A null result Intent is replaced by an empty one, so the saved permission
                    // name always reaches the callback.
                    Intent returnIntent = result != null ? result : new Intent();
                    returnIntent.putExtra(PERMISSION_EXTRA, lastPermission);
                    return new ActivityResult(resultCode, returnIntent);
                }
            },
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    Intent data = result.getData();
                    // The result code is not read. Instead, the current grant state is checked
                    // again, because the user may have changed it on the settings screen.
                    if (data != null) {
                        String permission = data.getStringExtra(PERMISSION_EXTRA);
                        recheckPermission(permission);
                    }
                }
            }

    );

    /**
     * Null or empty names are ignored. WRITE_EXTERNAL_STORAGE stands for the read/write pair,
     * since hasPermission(WRITE) needs both granted. A denial here passes true, which takes the
     * toast branch of handlePermissionDenied and never reopens the rationale dialog.
     */
    private void recheckPermission(String permission) {
        if (TextUtils.isEmpty(permission)) {
            return;
        }

        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
            if (hasPermission(permission)) {
                onPermissionsGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
            } else {
                handlePermissionDenied(true, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        } else {
            if (hasPermission(permission)) {
                onPermissionsGranted(permission);
            } else {
                handlePermissionDenied(true, permission);
            }
        }
    }

    /**
     * Any existing overlay is dismissed before the null-activity check, so a stale hint disappears
     * even when nothing new can be shown. One new helper is built per call, and each recognised
     * permission adds its hint to it. READ_EXTERNAL_STORAGE has no case, so the storage hint only
     * appears when WRITE_EXTERNAL_STORAGE is among the names.
     */
    public void showPermissionTips(String... permissions) {
        FragmentActivity activity = getActivity();
        if (permissionHintHelper != null) {
            permissionHintHelper.dismiss(activity);
        }
        if (activity == null) {
            return;
        }
        permissionHintHelper = new PermissionHintHelper();
        for (String permission : permissions) {
            switch (permission) {
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    permissionHintHelper.showStorageHint(activity);
                    break;
                case Manifest.permission.READ_PHONE_STATE:
                    permissionHintHelper.showPhoneStateHint(activity);
                    break;
                case Manifest.permission.RECORD_AUDIO:
                    permissionHintHelper.showAudioHint(activity);
                    break;
                case Manifest.permission.CAMERA:
                    permissionHintHelper.showCameraHint(activity);
                    break;
                default:
                    // 其他权限不需要展示悬浮框
                    break;
            }
        }
    }

    /**
     * Overrides should call super, or the hint overlay stays up after the grant.
     */
    protected void onPermissionsGranted(String... permissions) {
        hidePermissionTips();
    }

    public void hidePermissionTips() {
        if (permissionHintHelper != null) {
            permissionHintHelper.dismiss(getActivity());
        }
    }

    /**
     * Permissions must hold at least one name, because element 0 picks the cache key. Worked case:
     * the first CAMERA denial from the launcher finds no cache entry, toasts, then marks CAMERA as
     * requested. The next requestPermission(CAMERA) then finds the entry, comes back here after
     * 200 ms with false, and shows the rationale dialog.
     */
    private void handlePermissionDenied(boolean shouldShowRequestPermissionRationale, String... permissions) {
        if (permissionHintHelper != null) {
            permissionHintHelper.dismiss(getActivity());
        }
        // 标准化权限组，将读写权限归为一组
        String normalizedPermission = permissions[0];
        // READ and WRITE storage share one cache key, WRITE_EXTERNAL_STORAGE. A denial of either
        // one therefore counts as the storage pair having been requested.
        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(normalizedPermission) ||
                Manifest.permission.READ_EXTERNAL_STORAGE.equals(normalizedPermission)) {
            normalizedPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }

        if (!shouldShowRequestPermissionRationale) {
            // The rationale branch returns early. It skips onPermissionsHandled and the
            // markRequested call below, and the permission is already marked anyway.
            if (PermissionStateCache.getInstance().hasRequested(normalizedPermission)){
                showPermissionRationale(normalizedPermission);
                return;
            } else {
                // 权限申请未报错弹窗报错提示
                for (String permission : permissions) {
                    if (permission.equals(Manifest.permission.CAMERA)) {
                        ToastUtils.show(activity, R.string.permission_not_camera);
                    } else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // A first denial of the storage pair does not toast for WRITE. It calls
                        // onSinglePermissionGranted instead, and READ is skipped silently by the
                        // next condition.
                        onSinglePermissionGranted(permission);
                    } else if (!permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        ToastUtils.show(activity, activity.getResources().getString(R.string.add_permission));
                    }
                }
            }
        } else {
            // 用户拒绝权限回调，显示 Toast
            for (String permission : permissions) {
                if (permission.equals(Manifest.permission.CAMERA)) {
                    ToastUtils.show(activity, R.string.permission_not_camera);
                } else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        || permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    // On this branch, both storage names reach onSinglePermissionGranted, so a
                    // denied pair triggers that callback twice.
                    onSinglePermissionGranted(permission);
                } else {
                    ToastUtils.show(activity, activity.getResources().getString(R.string.add_permission));
                }
            }
        }
        // Reached on every path except the rationale-dialog return above. The cache is updated
        // only after subclasses have reacted.
        onPermissionsHandled(permissions);

        // 更新全局状态
        PermissionStateCache.getInstance().markRequested(normalizedPermission);
    }

    /**
     * Called after denial toasts with the full list of denied names. It does nothing by default.
     */
    protected void onPermissionsHandled(String... permissions) {

    }

    // 添加判断当前页面的权限话术，是否需要 READ_PHONE_STATE
    protected boolean needsPhoneStatePermission() {
        // Returning false makes checkPhoneStatePermission treat phone state as already granted. A
        // subclass must override this to true to make it ask.
        return false;
    }

    /**
     * Null or empty names count as not granted. WRITE_EXTERNAL_STORAGE is granted only when READ
     * is granted too. requireActivity throws if the fragment is detached.
     */
    public boolean hasPermission(String permission) {
        if (TextUtils.isEmpty(permission)) {
            return false;
        }

        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
            return ContextCompat.checkSelfPermission(requireActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(requireActivity(),
                            Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }

        return ContextCompat.checkSelfPermission(requireActivity(),
                permission) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasPhoneStatePermission() {
        return hasPermission(Manifest.permission.READ_PHONE_STATE);
    }

    public boolean hasAudioPermission() {
        return hasPermission(Manifest.permission.RECORD_AUDIO);
    }

    public boolean hasStoragePermission() {
        return hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Kept as an alias that gives the same answer as hasStoragePermission.
     */
    @Deprecated
    public boolean isStoragePermissionGranted() {
        return hasStoragePermission();
    }

    public boolean hasCameraPermission() {
        return hasPermission(Manifest.permission.CAMERA);
    }

    /**
     * Returns true only when a phone-state request was actually started. When the permission is
     * not needed or already granted, onPermissionsGranted(READ_PHONE_STATE) runs and false is
     * returned. When it is needed but the cache forbids asking, nothing happens and false is
     * returned.
     */
    protected boolean checkPhoneStatePermission() {
        if (needsPhoneStatePermission() && ContextCompat.checkSelfPermission(requireActivity(),
                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // 判断是否弹出提交弹窗
            if (PermissionStateCache.getInstance().canRequestPhoneState()) {
                // requestPermission checks canRequestPhoneState again and records the phone-state
                // request in the cache before launching.
                requestPermission(Manifest.permission.READ_PHONE_STATE);
                return true;
            } else {
                // 不关闭第三方，不申请权限
                return false;
            }
        } else  {
            // 权限默认已授权
            onPermissionsGranted(Manifest.permission.READ_PHONE_STATE);
        }
        return false;
    }

    protected void requestPhoneStatePermission() {
        requestPermission(Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * 请求存储权限
     */
    public void requestStoragePermission() {
        // Uses the activity field, not requireActivity. Both READ and WRITE must already be
        // granted to skip the request. Otherwise requestPermission(WRITE) launches both together.
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            onPermissionsGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * 请求存储权限
     * 根据应用的 targetSdk 版本进行处理，33 及以上申请单独的权限列表
     */
    protected void requestMediaOrStoragePermission() {
        // 创建权限列表
        List<IPermission> permissionGroups = new ArrayList<>();
        // 获取目标 SDK 版本
        int targetSdkVersion = activity.getApplicationContext().getApplicationInfo().targetSdkVersion;

        // The threshold is compared with the app's targetSdkVersion, not the device's API level.
        // On the list branch, WRITE_EXTERNAL_STORAGE is passed as the callback name, so the
        // storage hint and storage dialog texts are used for the list.
        if (targetSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
            permissionGroups.add(PermissionLists.s());
            permissionGroups.add(PermissionLists.F());
            requestPermissionList(permissionGroups, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            requestStoragePermission();
        }
    }

    /**
     * Same behavior as requestMediaOrStoragePermission.
     */
    @Deprecated
    protected void requestStorageLegacy() {
        requestMediaOrStoragePermission();
    }

    public void requestAudioPermission() {
        requestPermission(Manifest.permission.RECORD_AUDIO);
    }

    public void requestCameraPermission() {
        requestPermission(Manifest.permission.CAMERA);
    }

    /**
     * Flow: if everything is already granted, onPermissionsGranted runs and nothing is requested.
     * Otherwise any earlier pending hint is cancelled. Then, when do-not-ask-again is set,
     * onSinglePermissionGranted runs and a dialog offers the settings page. When it is not set,
     * the hint is scheduled. In both cases the XXPermissions request is issued below.
     */
    private void requestPermissionList(List<IPermission> permissionsList, String... permissions) {
        if (XXPermissions.isGrantedPermissions(activity, permissionsList)) {
            onPermissionsGranted(permissions);
            return;
        }

        // 清除之前的请求，防止冲突
        if (pendingRequestRunnable != null) {
            handler.removeCallbacks(pendingRequestRunnable);
        }
        if (XXPermissions.isDoNotAskAgainPermissions(activity, permissionsList)) {
            // 已勾选不再询问，弹窗引导用户去设置
            onSinglePermissionGranted(permissions[0]);
            // The confirm button opens the permission page that XXPermissions chooses for this
            // list. Both buttons hide the hint overlay.
            showPermissionDialog(permissions[0], new PermissionDialogCallback() {
                @Override
                public void onCancel() {
                    hidePermissionTips();
                }
                @Override
                public void onConfirm() {
                    XXPermissions.startPermissionActivity(activity, permissionsList);
                    hidePermissionTips();
                }
            });
        } else {
            // 延迟展示诱导弹窗
            pendingRequestRunnable = () -> {
                showPermissionTips(permissions);
            };
            // The hint appears 350 ms later, unless a later call or a do-not-ask-again result
            // removes the runnable first.
            handler.postDelayed(pendingRequestRunnable, 350);
        }

        // Issued even after the settings dialog above. A non-empty denied list always ends in
        // onSinglePermissionGranted with the first name. An empty denied list ends in
        // onPermissionsGranted with every name.
        XXPermissions.with(activity)
                .permissions(permissionsList)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onResult(List<IPermission> grantedList, List<IPermission> deniedList) {
                        if (!deniedList.isEmpty()) {
                            // 检查是否已勾选不再询问
                            if (XXPermissions.isDoNotAskAgainPermissions(activity, deniedList)) {
                                // 清除延迟任务并重置Runnable
                                if (pendingRequestRunnable != null) {
                                    handler.removeCallbacks(pendingRequestRunnable);
                                    pendingRequestRunnable = null;
                                }
                                hidePermissionTips();
                            } else {
                                hidePermissionTips();
                            }
                            onSinglePermissionGranted(permissions[0]);
                        } else {
                            onPermissionsGranted(permissions);
                        }
                    }
                });
    }

    /**
     * Empty by default. It is called on the storage denial paths and whenever a permission list is
     * denied, with a single name.
     */
    public void onSinglePermissionGranted(String permission) {}

    /**
     * Three cases. Already granted leads straight to onPermissionsGranted. Never requested shows
     * the hint, applies the phone-state gate, then launches the system prompt. Already requested
     * goes to handlePermissionDenied after 200 ms, which shows the rationale dialog. Any
     * exception, including requireActivity on a detached fragment, is reported to CrashReport and
     * not rethrown.
     */
    private void requestPermission(String permission) {
        try {
            if (ContextCompat.checkSelfPermission(requireActivity(),
                    permission) == PackageManager.PERMISSION_GRANTED) {
                onPermissionsGranted(permission);
            } else if (!PermissionStateCache.getInstance().hasRequested(permission)) {
                // 展示权限说明悬浮框
                showPermissionTips(permission);

                // Phone state is launched only while the cache allows it, and that single launch
                // is recorded. When the cache refuses, the method returns without launching.
                if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
                    // 判断是否已经点击第三方，然后再教活请求权限
                    if (PermissionStateCache.getInstance().canRequestPhoneState()) {
                        PermissionStateCache.getInstance().markPhoneStateRequested();
                    } else {
                        // 不关闭第三方，不申请权限
                        return;
                    }
                }

                // WRITE expands to READ plus WRITE in one launch, so handlePermissionResult
                // receives both entries and both names flow to the callbacks.
                if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                    permissionLauncher.launch(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE});
                } else {
                    permissionLauncher.launch(new String[]{permission});
                }
            } else {
                // This Handler binds to the calling thread's looper. The delay lets the denial
                // handling run after the current call returns.
                new Handler().postDelayed(() -> {
                    handlePermissionDenied(false, permission);
                }, 200);
            }
        } catch (Exception e) {
            // Only the exception message travels in the wrapper sent to CrashReport. The stack
            // trace is printed locally.
            CrashReport.postCatchedException(new RequestPermissionsException(e.getMessage()));
            e.printStackTrace();
        }
    }

    /**
     * 显示权限申请说明
     */
    public void showPermissionRationale(String permission) {
        // With no callback, the negative button goes to onRationaleCancelled and the positive
        // button to openAppSettings.
        showPermissionDialog(permission, null);
    }

    /**
     * getPermissionTexts always returns two entries, so the title and message always come from it.
     * A non-null callback replaces both default button actions.
     */
    public void showPermissionDialog(String permission, PermissionDialogCallback callback) {
        String title = "";
        String message = "";

        // 获取权限说明文本（可根据实际权限类型自定义）
        String[] texts = getPermissionTexts(permission);
        if (texts.length > 1) {
            title = texts[0];
            message = texts[1];
        }

        // requireActivity throws if the fragment is detached when the dialog is built.
        new AlertDialog.Builder(requireActivity())
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(R.string.text_permisson_cancel, (d, w) -> {
                            if (callback != null) {
                                callback.onCancel();
                            } else {
                                onRationaleCancelled(permission);
                            }
                        }
                )
                .setPositiveButton(R.string.text_permission_ok, (d, w) -> {
                            if (callback != null) {
                                callback.onConfirm();
                            } else {
                                openAppSettings(permission);
                            }
                        }
                )
                .create()
                .show();
    }

    /**
     * 处理权限取消事件
     * @param permission 被取消的权限
     */
    public void onRationaleCancelled(String permission) {
        // Looks at the live grant state. Because recheckPermission passes true, a cancel ends in
        // toasts or a grant callback and never reopens this dialog.
        recheckPermission(permission);
    }

    /**
     * The Intent only carries the permission name. The settings contract's createIntent builds the
     * Intent that is really launched, and the name comes back in the result.
     */
    public void openAppSettings(String permission) {
        Intent intent = new Intent();
        intent.putExtra(PERMISSION_EXTRA, permission);
        settingsLauncher.launch(intent);
    }

    // 为不同权限添加个性化文案
    private String[] getPermissionTexts(String permission) {
        // Camera, phone state and audio have their own texts. Every other name, including the
        // WRITE name used for media lists, gets the storage texts.
        String title, message;
        if (Manifest.permission.CAMERA.equals(permission)) {
            title = getString(R.string.text_permission_camera);
            message = getString(R.string.text_permission_camera_desc);
        } else if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
            title = getString(R.string.text_permission_phone_state);
            message = getString(R.string.text_permission_phone_state_desc);
        } else if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
            title = getString(R.string.text_permission_record_audio);
            message = getString(R.string.text_permission_record_audio_desc);
        } else {
            title = getString(R.string.text_permission_storage_use);
            message = getString(R.string.text_permission_storage_desc);
        }
        return new String[]{title, message};
    }

    /**
     * The cast throws ClassCastException when the host context is not a FragmentActivity. Later
     * permission, loading and ViewModel calls depend on this assignment.
     */
    public void onAttach(Context context) {
        super.onAttach(context);
        QLogger.debug(this.getClass().getSimpleName(), "onAttach(()");
        activity = (FragmentActivity) context;
    }

    public void onDetach() {
        super.onDetach();
        QLogger.debug(this.getClass().getSimpleName(), "onDetach(()");
    }

    public void onDestroyView() {
        super.onDestroyView();
        QLogger.debug(this.getClass().getSimpleName(), "onDestroyView()");
    }

    public void onDestroy() {
        super.onDestroy();
        QLogger.debug(this.getClass().getSimpleName(), "onDestroy()");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QLogger.debug(this.getClass().getSimpleName(), "onCreate()");
        baseViewModel = createViewModelProvider().get(BaseViewModel.class);
        initData();
    }

    public BaseViewModel getBaseViewModel() {
        return baseViewModel;
    }

    public void onStart() {
        super.onStart();
        QLogger.debug(this.getClass().getSimpleName(), "onStart()");
    }

    /**
     * Every resume reports the page key to PageStateStore, and onPause reports the same key. Both
     * use the activity field.
     */
    public void onResume() {
        super.onResume();
        QLogger.debug(this.getClass().getSimpleName(), "onResume()");
        restorePageState();
    }

    public void onPause() {
        super.onPause();
        QLogger.debug(this.getClass().getSimpleName(), "onPause()");
        savePageState();
    }

    protected void restorePageState() {
        PageStateStore.onPageResume(activity, getPageKey());
    }

    protected void savePageState() {
        PageStateStore.onPagePause(activity, getPageKey());
    }

    /**
     * Examples for a class named Foo: name "home" with sub name "tab1" gives "home_tab1". Name
     * "home" with an empty sub name gives "home_Foo". An empty name gives "Foo" and ignores the
     * sub name.
     */
    private String getPageKey() {
        String pageName = getPageName();
        if (!TextUtils.isEmpty(pageName)) {
            String pageSubName = getPageSubName();
            if (!TextUtils.isEmpty(pageSubName)) {
                pageName += "_" + pageSubName;
            } else {
                pageName += "_" + getClass().getSimpleName();
            }
        } else {
            pageName = getClass().getSimpleName();
        }
        return pageName;
    }

    public String getPageName() {
        return "";
    }

    public String getPageSubName() {
        return "";
    }

    public void onStop() {
        super.onStop();
        QLogger.debug(this.getClass().getSimpleName(), "onStop()");
    }

    /**
     * Dismisses with state loss allowed, so calling it after the host has saved its state does not
     * throw.
     */
    public void dismiss() {
        dismissAllowingStateLoss();
    }

    /**
     * This provider is scoped to this fragment and created lazily once. It is separate from the
     * application-scoped provider used for BaseViewModel.
     */
    protected <T extends ViewModel> T getViewModel(Class<T> viewModelClass) {
        if (this.viewModelProvider == null) {
            this.viewModelProvider = new ViewModelProvider(this);
        }

        return this.viewModelProvider.get(viewModelClass);
    }

    /**
     * Builds a new provider on each call, scoped to the given fragment. A null fragment fails at
     * requireNonNull.
     */
    protected <T extends ViewModel> T getFragmentViewModel(Fragment fragment, Class<T> viewModelClass) {
        return (new ViewModelProvider(Objects.requireNonNull(fragment))).get(viewModelClass);
    }

    /**
     * The ViewModel is scoped to the navigation graph destNavId, so fragments in that graph share
     * one instance. Fails if this fragment is not inside a NavHostFragment.
     */
    protected <T extends ViewModel> T getNavViewModel(@IdRes int destNavId, Class<T> viewModelClass) {
        NavController navController = NavHostFragment.findNavController(this);
        ViewModelStoreOwner navGraphViewModelStoreOwner = navController.getViewModelStoreOwner(destNavId);
        return (new ViewModelProvider(navGraphViewModelStoreOwner)).get(viewModelClass);
    }

    /**
     * Lazily scoped to the host activity through the activity field, so it needs onAttach first.
     * Fragments of the same activity share these instances.
     */
    protected <T extends ViewModel> T getActivityViewModel(Class<T> viewModelClass) {
        if (this.activityViewModelProvider == null) {
            this.activityViewModelProvider = new ViewModelProvider(this.activity);
        }

        return this.activityViewModelProvider.get(viewModelClass);
    }

    /**
     * The cast requires the application to be a BaseApplication. It is overridable, and onCreate
     * uses whatever provider is returned here.
     */
    protected ViewModelProvider createViewModelProvider() {
        return new ViewModelProvider((BaseApplication) requireActivity().getApplicationContext(), this.getViewModelFactory(this.getActivity()));
    }

    /**
     * Checks attachment on every call, but builds the AndroidViewModelFactory only once and reuses
     * it afterwards.
     */
    private ViewModelProvider.Factory getViewModelFactory(Activity activity) {
        this.checkFragmentAttached(this);
        Application app = this.requireApplication(activity);
        if (this.viewModelFactory == null) {
            this.viewModelFactory = ViewModelProvider.AndroidViewModelFactory.getInstance(app);
        }

        return this.viewModelFactory;
    }

    private Application requireApplication(Activity activity) {
        Application application = activity.getApplication();
        if (application == null) {
            throw new IllegalStateException("Your activity/fragment is not yet attached to Application. You can't request ViewModel before onCreate call.");
        } else {
            return application;
        }
    }

    private void checkFragmentAttached(Fragment fragment) {
        if (fragment.getActivity() == null) {
            throw new IllegalStateException("Can't create ViewModelProvider for detached fragment");
        }
    }

    protected NavController getNavController() {
        return NavHostFragment.findNavController(this);
    }

    /**
     * Layout sources in order: a non-null onCreateCustomView wins. Otherwise getLayoutId above 0
     * gives plain inflation with no binding or toolbar setup. Otherwise a LayoutConfig gives data
     * binding, toolbar, divider and status bar lookup. With none of these, null is returned.
     * Dialog settings are applied in every case.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        QLogger.debug(this.getClass().getSimpleName(), "onCreateView()");
        View root = null;
        if (this.getLayoutId() > 0) {
            root = inflater.inflate(this.getLayoutId(), container, false);
        } else {
            ViewDataBinding binding;
            LayoutConfig config = this.getLayoutConfig();
            if (config != null) {
                binding = DataBindingUtil.inflate(inflater, config.getLayoutId(), container, false);
                // Makes the binding observe LiveData with this fragment's lifecycle.
                binding.setLifecycleOwner(this);
                binding.setVariable(config.getVariableId(), config.getVariable());
                SparseArray<Object> bindingParams = config.getBindingParams();
                int bindingSize = bindingParams.size();

                // Extra variables are keyed by binding variable id. An empty SparseArray adds
                // nothing beyond the main variable.
                for(int i = 0; i < bindingSize; ++i) {
                    binding.setVariable(bindingParams.keyAt(i), bindingParams.valueAt(i));
                }

                this.binding = binding;
                Toolbar toolbar = binding.getRoot().findViewById(R.id.toolbar);
                this.toolbarDivider = binding.getRoot().findViewById(R.id.toolbar_view_divider);
                setupToolbar(toolbar);
                // Looked up before applyImmersionBar runs, because that method prefers this view
                // over the toolbar.
                this.statusBarView = getBinding().getRoot().findViewById(R.id.status_bar_view);
                if (this.isImmersionEnabled()) {
                    applyImmersionBar();
                }

                root = binding.getRoot();
            }
        }

        // A dialog exists only when the fragment is shown as one. Its window gets a fully
        // transparent background and the gravity from getGravity, which is CENTER by default.
        if (getDialog() != null) {
            Objects.requireNonNull(getDialog()).setCanceledOnTouchOutside(this.isCanceledOnTouchOutside());
            Window window = getDialog().getWindow();
            if (window != null) {
                getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setGravity(getGravity());
            }
        }

        // Even when the custom view wins, any layout inflated above has already run, and its
        // binding and toolbar stay stored.
        View customView = onCreateCustomView();
        if (customView != null) {
            return customView;
        }
        return root;
    }

    protected boolean isImmersionEnabled() {
        return true;
    }
    /**
     * Passes the status bar view to ImmersionBar when the layout has one, otherwise the toolbar.
     * When neither exists, nothing is applied.
     */
    protected void applyImmersionBar() {
        if (this.statusBarView != null) {
            ImmersionBar.c(this, new View[]{this.statusBarView});
        } else if (this.toolbar != null) {
            ImmersionBar.a(this, new View[]{this.toolbar});
        }
    }

    /**
     * The key listener is attached only in dialog mode. initView runs afterwards in every case.
     */
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        if (getDialog() != null) {
            getDialog().setOnKeyListener((dialog, keyCode, event) -> {
                return this.onDialogKey(dialog, keyCode, event);
            });
        }
        this.initView(view, savedInstanceState);
    }

    /**
     * For KEYCODE_BACK, the key is consumed (true) only when isBackEnabled returns false, which
     * keeps the dialog open. All other keys are passed on.
     */
    private boolean onDialogKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return !this.isBackEnabled();
        }
        return false;
    }

    public boolean isBackEnabled() {
        return true;
    }

    /**
     * A positive layout id takes plain inflation and skips binding, toolbar and immersion setup.
     */
    protected int getLayoutId() {
        return 0;
    }

    protected void initData() {
    }

    /**
     * Used only when getLayoutId is not positive. A null config with no custom view leaves the
     * fragment without a view.
     */
    protected LayoutConfig getLayoutConfig() {
        return null;
    }

    protected ViewDataBinding getBinding() {
        return binding;
    }

    protected View onCreateCustomView() {
        return null;
    }

    protected void initView(View view, Bundle savedInstanceState) {
    }

    public boolean isCanceledOnTouchOutside() {
        return true;
    }

    protected int getGravity() {
        return Gravity.CENTER;
    }

    /**
     * The class's simple name becomes the fragment tag, so instances of the same class share one
     * tag.
     */
    public void showDialog(@NonNull FragmentManager manager) {
        this.show(manager, this.getClass().getSimpleName());
    }

    /**
     * Ends by adding this fragment with commitAllowingStateLoss, so showing it after the host has
     * saved its state does not throw. The earlier removal is committed first, in its own
     * transaction.
     */
    public void show(@NonNull FragmentManager manager, String tag) {

        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.remove(this).commit();
            Class<?> dialogFragmentClass = Class.forName("androidx.fragment.app.DialogFragment");
            Field mDismissedField = dialogFragmentClass.getDeclaredField("mDismissed");
            mDismissedField.setAccessible(true);
            mDismissedField.set(this, false);
            Field mShownByMeField = dialogFragmentClass.getDeclaredField("mShownByMe");
            mShownByMeField.setAccessible(true);
            mShownByMeField.set(this, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }

    /**
     * A layout without R.id.toolbar only logs a warning. A menu is inflated only for a positive
     * getMenuResId. The navigation icon leads to navigateBack. Exceptions during setup are printed
     * and swallowed.
     */
    private void setupToolbar(Toolbar toolbar) {
        try {
            if (toolbar == null) {
                Log.w(TAG, "May be you are not define an id named 'toolbar' in your layout.");
            } else {
                this.toolbar = toolbar;
                final int menuRes = this.getMenuResId();
                if (menuRes > 0) {
                    this.toolbar.inflateMenu(menuRes);
                    this.onMenuPrepared(this.toolbar.getMenu());
                    this.toolbar.setOnMenuItemClickListener((item) -> {
                        return this.onMenuItemClicked(item);
                    });
                }

                this.toolbar.setNavigationOnClickListener((v) -> {
                    this.onNavigationClick(v);
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always reports the click as not consumed after notifying onMenuItemSelected.
     */
    private boolean onMenuItemClicked(MenuItem item) {
        this.onMenuItemSelected(item);
        return false;
    }

    private void onNavigationClick(View v) {
        this.onBackClick();
    }

    protected int getMenuResId() {
        return 0;
    }

    public void enableLightStatusBar() {
        ImmersionBar.with(this).e(true).a();
    }

    public void disableLightStatusBar() {
        ImmersionBar.with(this).e(false).a();
    }

    /**
     * No MIME types are given, so the scanner infers the type. The completion callback only logs
     * the original path.
     */
    public void scanMediaFile(final String path) {
        MediaScannerConnection.scanFile(this.activity, new String[]{path}, null, (scanPath, uri) -> {
            this.onMediaScanned(path, scanPath, uri);
        });
    }

    private void onMediaScanned(String path, String scanPath, Uri uri) {
        QLogger.debug(getClass().getSimpleName(), "保存到相册成功 scan : " + path);
    }

    /**
     * Returns the existing Bundle or a fresh one. Each put helper writes the Bundle back with
     * setArguments, which the framework rejects once the fragment is added and its state is saved.
     */
    private Bundle ensureArguments() {
        Bundle args = this.getArguments();
        if (args == null) {
            args = new Bundle();
        }

        return args;
    }

    public final void putBooleanArg(String key, boolean value) {
        Bundle args = this.ensureArguments();
        args.putBoolean(key, value);
        this.setArguments(args);
    }

    public final void putParcelableArg(String key, Parcelable value) {
        Bundle args = this.ensureArguments();
        args.putParcelable(key, value);
        this.setArguments(args);
    }

    public final void putStringListArg(String key, ArrayList<String> value) {
        Bundle args = this.ensureArguments();
        args.putStringArrayList(key, value);
        this.setArguments(args);
    }

    public final void putStringArrayArg(String key, String[] value) {
        Bundle args = this.ensureArguments();
        args.putStringArray(key, value);
        this.setArguments(args);
    }

    public final void putShortArg(String key, short value) {
        Bundle args = this.ensureArguments();
        args.putShort(key, value);
        this.setArguments(args);
    }

    public final void putIntArg(String key, int value) {
        Bundle args = this.ensureArguments();
        args.putInt(key, value);
        this.setArguments(args);
    }

    public final void putDoubleArg(String key, double value) {
        Bundle args = this.ensureArguments();
        args.putDouble(key, value);
        this.setArguments(args);
    }

    public final void putStringArg(String key, String value) {
        Bundle args = this.ensureArguments();
        args.putString(key, value);
        this.setArguments(args);
    }

    /**
     * Without arguments, the get helpers return false, 0, null or the given default. getShortArg
     * widens the short to an int.
     */
    public final boolean getBooleanArg(String key) {
        Bundle args = this.getArguments();
        return args != null && args.getBoolean(key);
    }

    public final boolean getBooleanArgOr(String key, boolean defaultValue) {
        Bundle args = this.getArguments();
        return args != null ? args.getBoolean(key, defaultValue) : defaultValue;
    }

    public final int getShortArg(String key) {
        Bundle args = this.getArguments();
        return args == null ? 0 : args.getShort(key);
    }

    public final int getShortArgOr(String key, short defaultValue) {
        Bundle args = this.getArguments();
        return args == null ? defaultValue : args.getShort(key, defaultValue);
    }

    public final <T extends Parcelable> T getParcelableArg(String key) {
        Bundle args = this.getArguments();
        return args == null ? null : args.getParcelable(key);
    }

    public final ArrayList<String> getStringListArg(String key) {
        Bundle args = this.getArguments();
        return args == null ? null : args.getStringArrayList(key);
    }

    public final String[] getStringArrayArg(String key) {
        Bundle args = this.getArguments();
        return args == null ? null : args.getStringArray(key);
    }

    public final int getIntArg(String key) {
        Bundle args = this.getArguments();
        return args == null ? 0 : args.getInt(key);
    }

    public final int getIntArgOr(String key, int defaultValue) {
        Bundle args = this.getArguments();
        return args == null ? defaultValue : args.getInt(key, defaultValue);
    }

    public final long getLongArg(String key) {
        Bundle args = this.getArguments();
        return args == null ? 0L : args.getLong(key);
    }

    public final long getLongArgOr(String key, long defaultValue) {
        Bundle args = this.getArguments();
        return args == null ? defaultValue : args.getLong(key, defaultValue);
    }

    public final double getDoubleArg(String key) {
        Bundle args = this.getArguments();
        return args == null ? 0.0D : args.getDouble(key);
    }

    public final double getDoubleArgOr(String key, double defaultValue) {
        Bundle args = this.getArguments();
        return args == null ? defaultValue : args.getDouble(key, defaultValue);
    }

    public final String getStringArg(String key) {
        Bundle args = this.getArguments();
        return args == null ? null : args.getString(key);
    }

    public final String getStringArgOr(String key, String defaultValue) {
        Bundle args = this.getArguments();
        return args == null ? defaultValue : args.getString(key, defaultValue);
    }

    protected void onMenuPrepared(Menu menu) {
    }

    private void onBackClick() {
        this.navigateBack();
    }

    /**
     * navigateUp needs a NavController, so this throws when the fragment is not hosted by a
     * NavHostFragment.
     */
    protected void navigateBack() {
        QLogger.debug(this.getClass().getSimpleName(), "onBackPressed()");
        this.getNavController().navigateUp();
    }

    protected void onMenuItemSelected(MenuItem item) {
    }

    protected void setToolbarBackgroundColor(int color) {
        if (this.toolbar != null) {
            this.toolbar.setBackgroundColor(color);
        }
    }

    protected void setToolbarBackground(Drawable drawable) {
        if (this.toolbar != null) {
            this.toolbar.setBackground(drawable);
        }
    }

    protected void setNavigationIcon(Drawable drawable) {
        if (this.toolbar != null) {
            this.toolbar.setNavigationIcon(drawable);
        }
    }

    protected void setLogo(int resId) {
        if (this.toolbar != null) {
            this.toolbar.setLogo(resId);
        }
    }

    protected void setLogoDrawable(Drawable drawable) {
        if (this.toolbar != null) {
            this.toolbar.setLogo(drawable);
        }
    }

    /**
     * Resolves the resource text and then sets it only if the toolbar was found.
     */
    protected void setTitleRes(int resId) {
        this.setTitle2(this.getText(resId));
    }

    protected void setTitle2(CharSequence title) {
        if (this.toolbar != null) {
            this.toolbar.setTitle(title);
        }
    }

    protected void setTitleColor(int color) {
        if (this.toolbar != null) {
            this.toolbar.setTitleTextColor(color);
        }
    }

    protected void setSubtitleRes(int resId) {
        this.setSubtitle(this.getText(resId));
    }

    /**
     * Null or empty text is ignored, so this method cannot clear an existing subtitle.
     */
    protected void setSubtitle(CharSequence subtitle) {
        if (!TextUtils.isEmpty(subtitle)) {
            if (this.toolbar != null) {
                this.toolbar.setSubtitle(subtitle);
            }
        }
    }

    protected void setSubtitleColor(int color) {
        if (this.toolbar != null) {
            this.toolbar.setSubtitleTextColor(color);
        }
    }

    protected void removeToolbarElevation() {
        if (this.toolbar != null) {
            this.toolbar.setElevation(0.0F);
        }
    }

    /**
     * The divider is found only in data-binding layouts. Without it, both divider methods do
     * nothing.
     */
    protected void showToolbarDivider() {
        if (this.toolbarDivider != null) {
            this.toolbarDivider.setVisibility(View.VISIBLE);
        }
    }

    protected void hideToolbarDivider() {
        if (this.toolbarDivider != null) {
            this.toolbarDivider.setVisibility(View.GONE);
        }
    }

    /**
     * The helper is created lazily with the activity field and reused afterwards, so repeated
     * calls show the same dialog.
     */
    public void showLoading() {
        if (loadingDialogHelper == null) {
            loadingDialogHelper = new LoadingDialogHelper(activity);
        }
        loadingDialogHelper.show();
    }

    /**
     * Dismisses only when the dialog is showing, so calling it before showLoading or twice does
     * nothing.
     */
    public void hideLoading() {
        if (loadingDialogHelper != null && loadingDialogHelper.isShowing()) {
            loadingDialogHelper.dismiss();
        }
    }

}
