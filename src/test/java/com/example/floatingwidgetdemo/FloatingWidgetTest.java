package com.example.floatingwidgetdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The jobs as a person does them: MainActivity launched as Android launches it, its buttons pressed,
 * and each service intent it starts handed on to FloatingService as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatingWidgetTest {
    private MainActivity activity;
    private ServiceController<FloatingService> service;

    @Before
    public void setUp() {
        ShadowSettings.setCanDrawOverlays(true);
    }

    private void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    // Hands each intent that MainActivity started to the service, creating it on the first.
    private void deliver() {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedService()) != null) {
            assertEquals(FloatingService.class.getName(), intent.getComponent().getClassName());
            if (service == null) {
                service = Robolectric.buildService(FloatingService.class, intent).create();
            } else {
                service.withIntent(intent);
            }
            service.startCommand(0, 1);
        }
    }

    // The floating window, or null while none is added.
    private View window() {
        WindowManager windowManager = activity.getSystemService(WindowManager.class);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view.getId() == R.id.floating_container) return view;
        }
        return null;
    }

    @Test
    public void showTextAddsTheWindowWithTheText() {
        launch();
        click(R.id.btn_show_text);
        deliver();

        View window = window();
        assertNotNull(window);
        assertEquals("悬浮文字", ((TextView) window.findViewById(R.id.tv_floating_text)).getText().toString());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("悬浮窗运行中", notification.extras.getString(Notification.EXTRA_TITLE));
    }
}
