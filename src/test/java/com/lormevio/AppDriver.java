package com.lormevio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Drives MainActivity as the manifest starts it, and reads its screen, for the tests and AppHost. */
final class AppDriver {

    private AppDriver() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void setServerUrl(String url) {
        app().getSharedPreferences("LormeVioPrefs", Activity.MODE_PRIVATE).edit().putString("server_url", url).commit();
    }

    static Intent shareIntent(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    /** Starts the activity that the manifest resolves the intent to (the launcher's when null). */
    static ActivityController<MainActivity> start(Intent intent) {
        if (intent == null) intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);
        intent.setClassName(app(), info.activityInfo.name);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Runs the main looper until the parse button is enabled again (the request and download have ended). */
    static void awaitIdle(Activity activity) throws InterruptedException {
        TextView parseBtn = find(activity, v -> v instanceof Button); // 📥 解析并下载, the first button
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (parseBtn.isEnabled()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("no end in 10 s: " + log(activity));
    }

    static String log(Activity activity) {
        return find(activity, "等待操作").getText().toString();
    }

    /** The first TextView whose text or hint starts with the prefix. */
    static TextView find(Activity activity, String prefix) {
        return find(activity, v -> v.getText().toString().startsWith(prefix)
                || (v.getHint() != null && v.getHint().toString().startsWith(prefix)));
    }

    static TextView find(Activity activity, Predicate<TextView> test) {
        TextView found = find(activity.getWindow().getDecorView(), test);
        if (found == null) throw new AssertionError("no such view");
        return found;
    }

    private static TextView find(View view, Predicate<TextView> test) {
        if (view instanceof TextView && test.test((TextView) view)) return (TextView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }
}
