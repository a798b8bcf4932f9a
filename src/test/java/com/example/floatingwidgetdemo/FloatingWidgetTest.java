/*
 * Drives MainActivity and FloatingService together under Robolectric, checking what a user sees
 * and what lands in the "floating_prefs" store. Each test seeds prefs, launches the activity,
 * clicks its buttons, and then calls deliver() to pass the queued service intents on, because the
 * shadow activity only records them. After that, the window() family of helpers finds the overlay
 * through the shadow WindowManager and inspects or touches it. The order of calls matters:
 * deliver() must run before window() returns anything, and the prefs must be seeded before
 * launch() so the bars read them.
 */
package com.example.floatingwidgetdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowGradientDrawable;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The jobs as a person does them: MainActivity launched as Android launches it, its buttons pressed,
 * and each service intent it starts handed on to FloatingService as Android would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FloatingWidgetTest {
    /**
     * Both are full-alpha ARGB values; the color dialog test expects PINK to be its ninth swatch
     * and RED its third.
     */
    private static final int PINK = 0xFFFFC0CB;
    private static final int RED = 0xFFFF0000;

    private Context context;
    private SharedPreferences prefs;
    private MainActivity activity;
    /**
     * Stays null until deliver() sees its first intent, then keeps one service instance for the
     * whole test, so later intents reach the same service rather than a fresh one.
     */
    private ServiceController<FloatingService> service;

    @Before
    public void setUp() {
        // Each test starts with the overlay permission granted; tests about denial turn it off
        // before launching.
        ShadowSettings.setCanDrawOverlays(true);
        context = RuntimeEnvironment.getApplication();
        // The same store the app reads, so values committed here before launch() decide what the
        // screen and window first show.
        prefs = context.getSharedPreferences("floating_prefs", Context.MODE_PRIVATE);
    }

    private void launch() {
        // setup() runs create, start and resume, so the bars and lock label are already filled
        // from prefs when this returns.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private SeekBar bar(int id) {
        return activity.findViewById(id);
    }

    // Hands each intent that MainActivity started to the service, creating it on the first.
    private void deliver() {
        Intent intent;
        // Drains the shadow's queue of started services in order; once it is empty, more clicks
        // queue new intents for the next call.
        while ((intent = shadowOf(activity).getNextStartedService()) != null) {
            assertEquals(FloatingService.class.getName(), intent.getComponent().getClassName());
            if (service == null) {
                // The first intent is passed to buildService so onCreate and the first
                // onStartCommand see the same intent.
                service = Robolectric.buildService(FloatingService.class, intent).create();
            } else {
                service.withIntent(intent);
            }
            // Flags 0 and start id 1 on every call; the test never relies on start ids differing.
            service.startCommand(0, 1);
        }
    }

    // The floating window, or null while none is added.
    private View window() {
        WindowManager windowManager = context.getSystemService(WindowManager.class);
        // Robolectric keeps the added views here, and removeView drops them, so a closed or hidden
        // window stops being found.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view.getId() == R.id.floating_container) return view;
        }
        return null;
    }

    private WindowManager.LayoutParams windowParams() {
        // Calls window() without a null check, so it may only be used while the window is shown.
        return (WindowManager.LayoutParams) window().getLayoutParams();
    }

    private TextView floatingText() {
        return window().findViewById(R.id.tv_floating_text);
    }

    private ImageView floatingImage() {
        return window().findViewById(R.id.iv_floating_image);
    }

    private String lockLabel() {
        return ((Button) activity.findViewById(R.id.btn_lock_float)).getText().toString();
    }

    private void tap(int id) {
        window().findViewById(id).performClick();
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Events go to the content container, where the drag and tap handling sits, with the same
        // down and event time so no long-press timing comes into play.
        window().findViewById(R.id.content_container)
                .dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    // Glide decodes on its own threads and delivers on the main looper.
    private Drawable loadedImage() throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, each idling the main looper so a result
        // posted from Glide's thread gets applied.
        for (int i = 0; i < 500 && floatingImage().getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return floatingImage().getDrawable();
    }

    private static byte[] png(int width, int height) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A blank bitmap is enough, since the tests only compare the loaded drawable's aspect
        // ratio or the file's bytes.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Depth-first search that checks the root before its children and returns the first match,
        // or null if no view in the tree has the type.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void startShowsTheSavedSettings() {
        prefs.edit().putInt("text_size", 30).putInt("image_size", 200).putInt("text_max_width", 260)
                .putBoolean("is_locked", true).commit();
        launch();

        assertEquals(30, bar(R.id.sb_text_size).getProgress());
        assertEquals(200, bar(R.id.sb_image_size).getProgress());
        // 260 px on the 320 px screen: (260 - 200) * 99 / 120 + 1.
        assertEquals(50, bar(R.id.sb_text_width).getProgress());
        // A saved lock shows the unlock label from the start, before any service runs.
        assertEquals("解锁悬浮窗", lockLabel());
    }

    @Test
    public void showTextAddsTheWindowWithTheTextInTheForeground() {
        prefs.edit().putString("text", "你好").putInt("text_size", 30).putInt("text_color", RED)
                .putInt("text_max_width", 260).commit();
        launch();
        click(R.id.btn_show_text);
        deliver();

        TextView text = floatingText();
        assertEquals("你好", text.getText().toString());
        // getTextSize is in pixels, so the stored 30 coming back as 30 means the service applies
        // it as a raw pixel size.
        assertEquals(30f, text.getTextSize(), 0.01f);
        assertEquals(RED, text.getCurrentTextColor());
        assertEquals(260, text.getMaxWidth());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("悬浮窗运行中", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("floating_service_channel", notification.getChannelId());
        // The channel has to exist in NotificationManager, not just be named on the notification.
        assertNotNull(context.getSystemService(NotificationManager.class).getNotificationChannel("floating_service_channel"));
    }

    @Test
    public void showWithoutPermissionAsksForItAndReportsTheAnswer() {
        ShadowSettings.setCanDrawOverlays(false);
        launch();
        click(R.id.btn_show_text);

        // With permission denied, no service intent is queued at all; the click goes to the
        // settings screen instead.
        assertNull(shadowOf(activity).getNextStartedService());
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        // The data URI names this app's package, so the settings page opens on its own entry.
        assertEquals("package:com.example.floatingwidgetdemo", request.intent.getDataString());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("未获取悬浮窗权限，功能无法使用", ShadowToast.getTextOfLatestToast());

        click(R.id.btn_show_image);
        request = shadowOf(activity).getNextStartedActivityForResult();
        ShadowSettings.setCanDrawOverlays(true);
        // Both answers carry RESULT_CANCELED; only the permission state at the moment of return
        // changes the toast, so the activity rechecks it rather than trusting the result code.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("已获取悬浮窗权限", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showImageLoadsTheSavedImageOrTheLauncherIcon() throws Exception {
        prefs.edit().putInt("image_size", 150).commit();
        launch();
        click(R.id.btn_show_image);
        deliver();
        // With no saved image file, the launcher icon resource is set straight away, with no wait
        // for Glide.
        assertEquals(R.mipmap.ic_launcher, shadowOf(floatingImage().getDrawable()).getCreatedFromResId());

        try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), "saved_float_image.png"))) {
            // A 40 by 20 image, so the loaded drawable being twice as wide as it is tall shows the
            // file was used and not the icon.
            out.write(png(40, 20));
        }
        click(R.id.btn_show_image);
        deliver();
        Drawable loaded = loadedImage();
        assertTrue(loaded instanceof BitmapDrawable);
        assertEquals(2 * loaded.getIntrinsicHeight(), loaded.getIntrinsicWidth());
        // The view is sized from image_size, whatever the bitmap's own size.
        assertEquals(150, floatingImage().getLayoutParams().width);
        assertEquals(150, floatingImage().getLayoutParams().height);
    }

    @Test
    public void hideRemovesTheShownWindowAndTargetsTheImageWhenNothingWasShown() {
        launch();
        click(R.id.btn_hide_image);
        // Hide is only queued here, not delivered; with nothing shown, its type defaults to the
        // image.
        Intent hide = shadowOf(activity).getNextStartedService();
        assertEquals("type_image", hide.getStringExtra("type"));
        assertEquals("action_hide", hide.getStringExtra("action"));

        click(R.id.btn_show_text);
        deliver();
        assertNotNull(window());
        // The image hide button still removes the text window, so hiding acts on whatever window
        // is up and does not match the type.
        click(R.id.btn_hide_image);
        deliver();
        assertNull(window());
    }

    @Test
    public void selectImageCopiesThePickedFileAndShowsIt() throws Exception {
        launch();
        click(R.id.btn_show_image);
        deliver();
        click(R.id.btn_select_image);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The result request is a chooser, so the real pick intent sits inside it under
        // EXTRA_INTENT.
        Intent pick = request.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        byte[] picked = png(20, 40);
        Uri uri = Uri.parse("content://gallery/picked.png");
        // Lets the shadow content resolver answer the pretend URI with these bytes.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(picked));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals("图片已选择", ShadowToast.getTextOfLatestToast());
        File saved = new File(activity.getFilesDir(), "saved_float_image.png");
        // The saved file must match the picked stream byte for byte, so the copy does not
        // re-encode.
        assertArrayEquals(picked, Files.readAllBytes(saved.toPath()));
        deliver();
        Drawable loaded = loadedImage();
        // The picked image is 20 by 40, the reverse of the earlier one, so height twice width
        // shows the new copy was loaded.
        assertEquals(2 * loaded.getIntrinsicWidth(), loaded.getIntrinsicHeight());

        // A pick that can't be read keeps the image that was there and says so.
        Uri gone = Uri.fromFile(new File(activity.getCacheDir(), "gone.png"));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(gone));
        assertEquals("图片复制失败", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(picked, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void selectImageAndInputTextNeedThePermission() {
        ShadowSettings.setCanDrawOverlays(false);
        launch();
        click(R.id.btn_select_image);
        // Without permission, no picker is started and only a toast is shown.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("请先获取悬浮窗权限", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        click(R.id.btn_input_text);
        // Likewise, no input dialog is created.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("请先获取悬浮窗权限", ShadowToast.getTextOfLatestToast());
    }

    private void enterText(String text) {
        click(R.id.btn_input_text);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's EditText has no id the test knows, so it is found by type in the decor
        // tree.
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the looper so work posted by the positive button has run before prefs are checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void inputTextSavesTheEntryAndUpdatesTheShownText() {
        launch();
        click(R.id.btn_show_text);
        // The text is saved as soon as the dialog is confirmed, and the update reaches the window
        // only after deliver().
        enterText("新的文字");
        deliver();
        assertEquals("新的文字", prefs.getString("text", null));
        assertEquals("新的文字", floatingText().getText().toString());

        enterText("");
        // An empty entry is stored as the empty string, not dropped or left at the old text.
        assertEquals("", prefs.getString("text", null));
    }

    @Test
    public void barsKeepTheirFloorsAndMapTheWidth() {
        launch();
        click(R.id.btn_show_text);
        deliver();

        bar(R.id.sb_image_size).setProgress(20);
        // Bars save on each progress change; image size 20 is raised to a floor of 50, and text
        // size 3 to 10.
        assertEquals(50, prefs.getInt("image_size", 0));
        bar(R.id.sb_text_size).setProgress(3);
        assertEquals(10, prefs.getInt("text_size", 0));
        bar(R.id.sb_text_size).setProgress(40);
        bar(R.id.sb_text_width).setProgress(1);
        // Width progress 1 maps to 200 px and 100 to 320 px, the screen width in this setup.
        assertEquals(200, prefs.getInt("text_max_width", -1));
        bar(R.id.sb_text_width).setProgress(100);
        assertEquals(320, prefs.getInt("text_max_width", -1));
        deliver();
        // Neither bar change reaches the window until deliver() passes on the intents they queued.
        assertEquals(40f, floatingText().getTextSize(), 0.01f);
        assertEquals(320, floatingText().getMaxWidth());

        bar(R.id.sb_text_width).setProgress(0);
        assertEquals(0, prefs.getInt("text_max_width", -1));
        deliver();
        // Progress 0 saves 0, which the window applies as no width limit.
        assertEquals(Integer.MAX_VALUE, floatingText().getMaxWidth());
    }

    @Test
    public void colorDialogMarksTheCurrentColorAndAppliesTheChoice() {
        prefs.edit().putInt("text_color", PINK).commit();
        launch();
        click(R.id.btn_show_text);
        click(R.id.btn_select_color);
        Dialog dialog = ShadowDialog.getLatestDialog();
        GridLayout grid = find(dialog.getWindow().getDecorView(), GridLayout.class);
        assertEquals(9, grid.getChildCount());
        for (int i = 0; i < 9; i++) {
            ShadowGradientDrawable swatch = Shadow.extract(grid.getChildAt(i).getBackground());
            // Only the swatch for the current color, PINK at index 8, gets the thicker stroke of
            // 8; the others have 2.
            assertEquals(i == 8 ? 8 : 2, swatch.getStrokeWidth());
        }

        grid.getChildAt(2).performClick();
        deliver();
        assertEquals(RED, prefs.getInt("text_color", 0));
        assertEquals(RED, floatingText().getCurrentTextColor());
        // Picking a swatch saves it, queues the update and closes the dialog in one click.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void lockMakesTheWindowUntouchableAndUnlockRestoresIt() {
        launch();
        click(R.id.btn_show_text);
        deliver();
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_UP, 10, 10);
        // A tap with no move counts as a tap and shows the control bar.
        assertEquals(View.VISIBLE, window().findViewById(R.id.control_bar).getVisibility());

        click(R.id.btn_lock_float);
        deliver();
        assertEquals("解锁悬浮窗", lockLabel());
        assertTrue(prefs.getBoolean("is_locked", false));
        // The locked and unlocked flag words are compared whole, so any other flag set on the
        // window breaks these checks.
        assertEquals(56, windowParams().flags);
        // Locking hides the control bar as well as changing the flags.
        assertEquals(View.GONE, window().findViewById(R.id.control_bar).getVisibility());

        click(R.id.btn_lock_float);
        deliver();
        assertEquals("锁定悬浮窗", lockLabel());
        assertEquals(8, windowParams().flags);
    }

    @Test
    public void controlBarTogglesHidesItselfAndCloses() {
        launch();
        click(R.id.btn_show_text);
        deliver();
        View controlBar = window().findViewById(R.id.control_bar);
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_UP, 10, 10);
        assertEquals(View.VISIBLE, controlBar.getVisibility());
        // The first two seconds pass before the tap on size up, which must restart the hide timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        tap(R.id.btn_size_up);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds after that tap the bar is still up, and one more second hides it, so the
        // timer runs three seconds from the last tap.
        assertEquals(View.VISIBLE, controlBar.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, controlBar.getVisibility());

        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_UP, 10, 10);
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_UP, 10, 10);
        // A second tap toggles the bar off again.
        assertEquals(View.GONE, controlBar.getVisibility());

        tap(R.id.btn_close);
        // Close removes the window without any service intent being delivered.
        assertNull(window());
    }

    @Test
    public void controlBarLockAndColorReachPrefsAndTheMainScreen() {
        prefs.edit().putInt("text_color", PINK).commit();
        launch();
        click(R.id.btn_show_text);
        deliver();

        tap(R.id.btn_color);
        // From PINK the color button steps to black, and its next step is white.
        assertEquals(0xFF000000, floatingText().getCurrentTextColor());
        tap(R.id.btn_color);
        assertEquals(0xFFFFFFFF, prefs.getInt("text_color", 0));
        // The window button writes the color to prefs directly, with no deliver() needed.
        assertEquals(0xFFFFFFFF, floatingText().getCurrentTextColor());

        click(R.id.btn_show_image);
        deliver();
        tap(R.id.btn_color);
        // While the image is shown, the color button leaves the saved text color alone.
        assertEquals(0xFFFFFFFF, prefs.getInt("text_color", 0));

        tap(R.id.btn_lock);
        assertTrue(prefs.getBoolean("is_locked", false));
        assertEquals(56, windowParams().flags);
        // A lock from the window also updates the main screen's label at once.
        assertEquals("解锁悬浮窗", lockLabel());
    }

    @Test
    public void sizeButtonsStepWithinTheirRangesAndMoveTheBars() {
        prefs.edit().putInt("text_size", 99).putInt("image_size", 50).commit();
        launch();
        click(R.id.btn_show_text);
        deliver();
        tap(R.id.btn_size_up);
        // From 99, one step up is capped at 100.
        assertEquals(100, prefs.getInt("text_size", 0));
        assertEquals(100f, floatingText().getTextSize(), 0.01f);
        assertEquals(100, bar(R.id.sb_text_size).getProgress());
        tap(R.id.btn_size_down);
        // From 100, one step down gives 98, so text size moves by 2.
        assertEquals(98, prefs.getInt("text_size", 0));

        click(R.id.btn_show_image);
        deliver();
        tap(R.id.btn_size_down);
        // At the image floor of 50, down does nothing, and up adds 10 to give 60.
        assertEquals(50, prefs.getInt("image_size", 0));
        tap(R.id.btn_size_up);
        assertEquals(60, prefs.getInt("image_size", 0));
        // The bar follows the window's buttons without the activity being relaunched.
        assertEquals(60, bar(R.id.sb_image_size).getProgress());
        deliver();
        assertEquals(60, floatingImage().getLayoutParams().width);
    }

    @Test
    public void dragMovesTheWindowAndItComesBackAtTheSavedRatios() {
        launch();
        click(R.id.btn_show_text);
        deliver();
        int startX = windowParams().x;
        int startY = windowParams().y;

        touch(MotionEvent.ACTION_DOWN, 10, 10);
        // A move of 5 by 8 px stays under the drag threshold, so the window stays where it was.
        touch(MotionEvent.ACTION_MOVE, 15, 18);
        touch(MotionEvent.ACTION_UP, 15, 18);
        assertEquals(startX, windowParams().x);
        assertEquals(startY, windowParams().y);

        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_MOVE, 70, 110);
        touch(MotionEvent.ACTION_UP, 70, 110);
        assertEquals(startX + 60, windowParams().x);
        assertEquals(startY + 100, windowParams().y);
        // The position is saved as fractions of 320 by 470 px, so it can be placed again on a
        // screen of another size.
        assertEquals((startX + 60) / 320f, prefs.getFloat("float_x_ratio", 0), 1e-6f);
        assertEquals((startY + 100) / 470f, prefs.getFloat("float_y_ratio", 0), 1e-6f);

        tap(R.id.btn_close);
        click(R.id.btn_show_text);
        deliver();
        // Rebuilding from the ratios can round, hence the 1 px tolerance.
        assertEquals(startX + 60, windowParams().x, 1);
        assertEquals(startY + 100, windowParams().y, 1);

        prefs.edit().putFloat("float_x_ratio", 2f).putFloat("float_y_ratio", 0.5f).commit();
        // A configuration change broadcast makes the service reread the ratios; 2.0 lands at 319,
        // the last column, and 0.5 lands at 470 × 0.5 = 235.
        context.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(319, windowParams().x);
        assertEquals(235, windowParams().y);
    }
}
