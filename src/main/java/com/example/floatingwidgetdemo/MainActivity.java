/*
 * This activity is a control panel for a floating overlay window. It keeps the text, text size,
 * colour, maximum width, image size and lock flag in fields and mirrors them to the
 * "floating_prefs" SharedPreferences. It sends each request to FloatingService as a start-service
 * intent with "type" and "action" extras. A user change sets a field, calls saveSettings, then
 * calls updateFloatingView, which sends only when overlay permission is granted and this activity
 * has shown a window type. A preferences listener copies changes to some keys back into fields and
 * widgets. A picked image is copied to one fixed file in the app's files directory, so the service
 * is always given the same path.
 */
package com.example.floatingwidgetdemo;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity extends AppCompatActivity {
    /**
     * The two request codes let onActivityResult tell a gallery pick apart from a return from the
     * overlay-permission settings screen.
     */
    private static final int REQUEST_CODE_IMAGE = 100;
    private static final int REQUEST_CODE_OVERLAY = 101;
    /**
     * Each successful pick overwrites the single file with this name, so only the latest image is
     * kept.
     */
    private static final String SAVED_IMAGE_NAME = "saved_float_image.png";  // 存储用App内部目录，详见下方复制逻辑

    // 主界面控件
    private Button btnShowText, btnShowImage, btnHideImage;
    private Button btnSelectImage, btnInputText, btnSelectColor, btnLockFloat;
    private SeekBar sbImageSize, sbTextSize, sbTextWidth;

    /**
     * Assigned in onCreate before anything reads it; onDestroy checks it for null before
     * unregistering.
     */
    private SharedPreferences prefs;
    // 跟踪当前显示的是哪种悬浮窗
    private String currentShowType = null;

    // 状态变量与 prefs 同步
    private int currentImageSize = 100;
    /**
     * These defaults match the fallback values used by loadSettings, onResume and the preferences
     * listener.
     */
    private int currentTextSize = 20;
    /**
     * Zero means no width was chosen; any other value is a pixel width from the slider mapping.
     */
    private int currentTextMaxWidth = 0;
    private String currentText = "悬浮文字";
    /**
     * Opaque black in ARGB; the colour picker compares this exact int to highlight a swatch.
     */
    private int currentTextColor = 0xFF000000;
    private boolean isFloatingLocked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Controls must be found before loadSettings runs, because it sets seek bar progress and
        // the lock button text.
        setContentView(R.layout.activity_main);

        // 1. 初始化控件
        btnShowText = findViewById(R.id.btn_show_text);
        btnShowImage = findViewById(R.id.btn_show_image);
        btnHideImage = findViewById(R.id.btn_hide_image);
        btnSelectImage = findViewById(R.id.btn_select_image);
        btnInputText = findViewById(R.id.btn_input_text);
        sbImageSize = findViewById(R.id.sb_image_size);
        sbTextSize = findViewById(R.id.sb_text_size);
        sbTextWidth = findViewById(R.id.sb_text_width);
        btnSelectColor = findViewById(R.id.btn_select_color);
        btnLockFloat = findViewById(R.id.btn_lock_float);

        prefs = getSharedPreferences("floating_prefs", MODE_PRIVATE);
        // Settings load before the seek bar listeners are attached, so the setProgress calls
        // inside loadSettings do not trigger saveSettings or updateFloatingView.
        loadSettings();
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);

        // 2. 图片大小条（最小 50）
        sbImageSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Values below the floor are raised to it, so progress 30 gives an image size of
                // 50.
                int size = progress < 50 ? 50 : progress;
                currentImageSize = size;
                saveSettings();
                updateFloatingView();  // 主动更新悬浮窗
            }
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // 3. 字体大小条（最小 10）
        sbTextSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int size = progress < 10 ? 10 : progress;
                currentTextSize = size;
                saveSettings();
                updateFloatingView();
            }
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // 4. 悬浮文字最大宽度条（0 时宽度为 0，其余映射到 200 ~ 屏幕宽度）
        sbTextWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progress == 0) {
                    currentTextMaxWidth = 0;
                } else {
                    int screenWidth = getResources().getDisplayMetrics().widthPixels;
                    // Multiplying before the integer division keeps precision; on a screen 1080 px
                    // wide, progress 1 gives 200, progress 50 gives 200 + 880*49/99 = 635, and
                    // progress 100 gives 1080.
                    currentTextMaxWidth = 200 + (screenWidth - 200) * (progress - 1) / 99;
                }
                saveSettings();
                updateFloatingView();  // 主动更新文字窗宽度
            }
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // 5. 显示文字按钮
        btnShowText.setOnClickListener(v -> {
            if (hasOverlayPermission()) {
                // 记录当前显示类型为文字
                currentShowType = "type_text";

                // The intent carries every text setting, so the service gets a full state with
                // each show request. currentShowType is recorded first, so later
                // updateFloatingView calls target the text window.
                Intent intent = new Intent(this, FloatingService.class);
                intent.putExtra("type", "type_text");
                intent.putExtra("action", "action_show");
                intent.putExtra("text", currentText);
                intent.putExtra("text_size", currentTextSize);
                intent.putExtra("text_color", currentTextColor);
                intent.putExtra("text_max_width", currentTextMaxWidth);
                intent.putExtra("is_locked", isFloatingLocked);
                startService(intent);
                saveSettings();
            } else {
                requestOverlayPermission();
            }
        });

        // 6. 显示图片按钮
        btnShowImage.setOnClickListener(v -> {
            if (hasOverlayPermission()) {
                // 记录当前显示类型为图片
                currentShowType = "type_image";

                // getSavedImagePath gives an empty path when no image has been copied yet; the
                // image size and lock flag travel with it.
                Intent intent = new Intent(this, FloatingService.class);
                intent.putExtra("type", "type_image");
                intent.putExtra("action", "action_show");
                intent.putExtra("image_path", getSavedImagePath());
                intent.putExtra("image_size", currentImageSize);
                intent.putExtra("is_locked", isFloatingLocked);
                startService(intent);
                saveSettings();
            } else {
                requestOverlayPermission();
            }
        });

        // 7. 隐藏按钮（未记录类型时默认隐藏图片）
        btnHideImage.setOnClickListener(v -> {
            // The type is cleared before the intent is sent, so later setting changes do not
            // refresh the hidden window. After a restart no type is recorded, because loadSettings
            // clears it, so an image hide is sent.
            String typeToHide = currentShowType;
            // 隐藏后清除本地记录
            currentShowType = null;
            if (typeToHide == null) {
                typeToHide = "type_image";
            }

            Intent intent = new Intent(this, FloatingService.class);
            intent.putExtra("type", typeToHide);
            intent.putExtra("action", "action_hide");
            startService(intent);
            saveSettings();
        });

        // 8. 选择图片
        btnSelectImage.setOnClickListener(v -> {
            // Without overlay permission the picker is not opened, so a picked image always has a
            // usable window to go to.
            if (!hasOverlayPermission()) {
                Toast.makeText(this, "请先获取悬浮窗权限", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            try {
                // The chosen image comes back through onActivityResult under REQUEST_CODE_IMAGE.
                startActivityForResult(Intent.createChooser(intent, "选择图片（含 GIF 动图）"), REQUEST_CODE_IMAGE);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "无法打开图片选择器", Toast.LENGTH_SHORT).show();
            }
        });

        // 9. 输入悬浮文字
        btnInputText.setOnClickListener(v -> {
            if (!hasOverlayPermission()) {
                Toast.makeText(this, "请先获取悬浮窗权限", Toast.LENGTH_SHORT).show();
                return;
            }
            // The field is pre-filled with the current text. Any input, including empty text, is
            // stored when the positive button is pressed.
            EditText editText = new EditText(this);
            editText.setText(currentText);
            new AlertDialog.Builder(this)
                    .setTitle("输入悬浮文字")
                    .setView(editText)
                    .setPositiveButton("确定", (dialog, which) -> {
                        currentText = editText.getText().toString();
                        saveSettings();
                        updateFloatingView();  // 输入后更新文字窗内容
                    })
                    .setNegativeButton("取消", null)
                    .show();
        });

        // 10. 选择文字颜色
        btnSelectColor.setOnClickListener(v -> showColorPickerDialog());

        // 11. 锁定/解锁悬浮窗
        btnLockFloat.setOnClickListener(v -> {
            // Toggles the lock, updates the button label, persists the flag and pushes it to any
            // window this activity is showing.
            isFloatingLocked = !isFloatingLocked;
            btnLockFloat.setText(isFloatingLocked ? "解锁悬浮窗" : "锁定悬浮窗");
            saveSettings();
            updateFloatingView(); // 切换时动态刷新窗体属性
        });
    }

    // ==================== 从 prefs 同步界面状态 ====================

    @Override
    protected void onResume() {
        super.onResume();
        // The lock flag, colour and sizes are read again on each resume, because they may have
        // changed in preferences while the activity was paused. The text and maximum width are not
        // read again here.
        isFloatingLocked = prefs.getBoolean("is_locked", false);
        btnLockFloat.setText(isFloatingLocked ? "解锁悬浮窗" : "锁定悬浮窗");

        // 读取最新参数，供面板默认值使用
        currentTextColor = prefs.getInt("text_color", 0xFF000000);
        currentTextSize = prefs.getInt("text_size", 20);
        currentImageSize = prefs.getInt("image_size", 100);
        // The seek bar listeners are attached by now, so a changed progress here runs the size
        // handler, which saves settings and refreshes the window.
        sbTextSize.setProgress(currentTextSize);
        sbImageSize.setProgress(currentImageSize);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        }
    }

    /**
     * 监听 SharedPreferences 变化，同步主界面控件状态
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = (sharedPreferences, key) -> {
        // Fires for keys written by any editor of these preferences, including this activity's own
        // saveSettings. Keys not matched here, such as text, text_max_width and show_type, are
        // ignored.
        if ("is_locked".equals(key)) {
            isFloatingLocked = sharedPreferences.getBoolean("is_locked", false);
            btnLockFloat.setText(isFloatingLocked ? "解锁悬浮窗" : "锁定悬浮窗");
        } else if ("text_color".equals(key)) {
            currentTextColor = sharedPreferences.getInt("text_color", 0xFF000000);
        } else if ("text_size".equals(key)) {
            currentTextSize = sharedPreferences.getInt("text_size", 20);
            sbTextSize.setProgress(currentTextSize);
        } else if ("image_size".equals(key)) {
            currentImageSize = sharedPreferences.getInt("image_size", 100);
            sbImageSize.setProgress(currentImageSize);
        }
    };

    // 主动获取最新图片路径供 Service 使用
    private String getSavedImagePath() {
        // Checks that the file exists, so the service is never given a path to an image that was
        // never copied.
        File file = new File(getFilesDir(), SAVED_IMAGE_NAME);
        return file.exists() ? file.getAbsolutePath() : "";
    }

    // 主动更新正在显示的悬浮窗内容（无权限或未显示时不处理）
    private void updateFloatingView() {
        // The refresh reuses action_show with the full set of extras for the current type. Nothing
        // is sent when permission is missing or no window type is recorded.
        if (!hasOverlayPermission() || currentShowType == null) return;
        Intent intent = new Intent(this, FloatingService.class);
        intent.putExtra("type", currentShowType);
        intent.putExtra("action", "action_show");
        intent.putExtra("is_locked", isFloatingLocked);

        if ("type_text".equals(currentShowType)) {
            intent.putExtra("text", currentText);
            intent.putExtra("text_size", currentTextSize);
            intent.putExtra("text_color", currentTextColor);
            intent.putExtra("text_max_width", currentTextMaxWidth);
        } else if ("type_image".equals(currentShowType)) {
            intent.putExtra("image_path", getSavedImagePath());
            intent.putExtra("image_size", currentImageSize);
        }
        startService(intent);
    }

    // 文字颜色选择对话框（GridLayout 排列色块）
    private void showColorPickerDialog() {
        // Nine swatches in five columns give ceil(9 / 5) = 2 rows.
        final int[] colors = {
                0xFF000000, 0xFFFFFFFF, 0xFFFF0000, 0xFF00FF00, 0xFF0000FF,
                0xFFFFFF00, 0xFF800080, 0xFFFFA500, 0xFFFFC0CB
        };
        int columns = 5;
        GridLayout gridLayout = new GridLayout(this);
        gridLayout.setColumnCount(columns);
        gridLayout.setRowCount((int) Math.ceil((double) colors.length / columns));
        int padding = 48;
        gridLayout.setPadding(padding, padding - 8, padding, padding - 24);

        // A one-element array lets the click lambdas refer to the dialog, which is only built
        // after the loop.
        final AlertDialog[] dialog = new AlertDialog[1];
        for (int color : colors) {
            View colorView = new View(this);
            // 56 dp converted to pixels; at density 2.75 each swatch is 154 px square.
            int gridSize = (int) (56 * getResources().getDisplayMetrics().density);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = gridSize;
            params.height = gridSize;
            params.setMargins(12, 12, 12, 12);
            colorView.setLayoutParams(params);

            GradientDrawable shape = new GradientDrawable();
            shape.setColor(color);
            shape.setCornerRadius(gridSize * 0.25f);
            shape.setStroke(2, 0xFFD0D0D0);
            colorView.setBackground(shape);

            // The swatch whose colour exactly matches the current text colour gets a thicker
            // accent stroke. A stored colour outside this palette highlights no swatch.
            if (color == currentTextColor) {
                GradientDrawable selectedShape = new GradientDrawable();
                selectedShape.setColor(color);
                selectedShape.setCornerRadius(gridSize * 0.25f);
                selectedShape.setStroke(8, 0xFF6366F1);
                colorView.setBackground(selectedShape);
            }

            // A tap stores the colour, persists it, refreshes the text window, then closes the
            // dialog.
            colorView.setOnClickListener(v -> {
                currentTextColor = color;
                saveSettings();
                updateFloatingView();  // 更新当前悬浮窗文字颜色
                dialog[0].dismiss();
            });
            gridLayout.addView(colorView);
        }

        // The dialog is created before show(), so dialog[0] is set before any swatch can be
        // tapped.
        dialog[0] = new AlertDialog.Builder(this)
                .setTitle("文字颜色")
                .setView(gridLayout)
                .setNegativeButton("取消", null)
                .create();
        dialog[0].show();
    }

    // 复制图片到 App 内部存储
    // The copy goes to a temporary file that replaces the old image only once it is complete, so a
    // failed copy keeps the old image. It returns whether the copy succeeded.
    private boolean copyImageToInternal(Uri uri) {
        File destFile = new File(getFilesDir(), SAVED_IMAGE_NAME);
        File tempFile = new File(getFilesDir(), SAVED_IMAGE_NAME + ".tmp");
        try (InputStream is = getContentResolver().openInputStream(uri)) {
            // A null stream from the resolver is a failed copy, and no file is created.
            if (is == null) return false;
            // The temporary file is opened for writing, so leftovers from an earlier failed copy
            // are overwritten.
            try (OutputStream os = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[4096];
                int bytesRead;
                // 逐块拷贝
                while ((bytesRead = is.read(buffer)) != -1) {
                    os.write(buffer, 0, bytesRead);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Removes a partial temporary file so a failed copy leaves no half-written data
            // behind.
            tempFile.delete();
            return false;
        }
        // 先清除旧的图片文件
        File oldFile = new File(getFilesDir(), SAVED_IMAGE_NAME);
        if (oldFile.exists()) oldFile.delete();
        // The outcome of the rename is what the caller reports as success or failure.
        return tempFile.renameTo(destFile);
    }

    private void saveSettings() {
        // apply writes in the background and notifies the registered listener. A null show type is
        // stored as an empty string.
        prefs.edit()
                .putString("text", currentText)
                .putInt("text_size", currentTextSize)
                .putInt("text_color", currentTextColor)
                .putInt("text_max_width", currentTextMaxWidth)
                .putInt("image_size", currentImageSize)
                .putString("show_type", currentShowType != null ? currentShowType : "")
                .putBoolean("is_locked", isFloatingLocked)
                .apply();
    }

    private void loadSettings() {
        // The stored show type is not restored, so after recreation nothing is refreshed until a
        // show button is pressed.
        currentText = prefs.getString("text", "悬浮文字");
        currentTextSize = prefs.getInt("text_size", 20);
        currentTextColor = prefs.getInt("text_color", 0xFF000000);
        currentTextMaxWidth = prefs.getInt("text_max_width", 0);
        currentImageSize = prefs.getInt("image_size", 100);
        currentShowType = null;
        isFloatingLocked = prefs.getBoolean("is_locked", false);

        // 初始化 UI 恢复
        sbImageSize.setProgress(currentImageSize);
        sbTextSize.setProgress(currentTextSize);
        if (currentTextMaxWidth == 0) {
            sbTextWidth.setProgress(0);
        } else {
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            // This is the inverse of the slider mapping. Math.max(1, …) avoids dividing by zero or
            // a negative number on narrow screens. With truncation, 635 on a 1080 px screen gives
            // 435*99/880 + 1 = 49, one less than the progress that produced it.
            int progress = ((currentTextMaxWidth - 200) * 99 / Math.max(1, (screenWidth - 200))) + 1;
            // The result is clamped to 1..100, so a width saved on a wider screen still gives a
            // valid progress.
            sbTextWidth.setProgress(Math.max(1, Math.min(100, progress)));
        }
        btnLockFloat.setText(isFloatingLocked ? "解锁悬浮窗" : "锁定悬浮窗");
    }

    private boolean hasOverlayPermission() {
        return Settings.canDrawOverlays(this);
    }

    private void requestOverlayPermission() {
        // Opens the system overlay-permission screen for this package only.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, REQUEST_CODE_OVERLAY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked; the permission is checked directly after the settings
        // screen closes.
        if (requestCode == REQUEST_CODE_OVERLAY) {
            if (hasOverlayPermission()) {
                Toast.makeText(this, "已获取悬浮窗权限", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "未获取悬浮窗权限，功能无法使用", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == REQUEST_CODE_IMAGE && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                // On a failed copy, settings are not saved and no refresh is sent.
                if (!copyImageToInternal(uri)) {
                    Toast.makeText(this, "图片复制失败", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The settings are saved and the window is refreshed after a successful copy, so a
                // visible image window reloads the new file.
                saveSettings();
                updateFloatingView();  // 选中图片后更新悬浮窗图片
                Toast.makeText(this, "图片已选择", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
