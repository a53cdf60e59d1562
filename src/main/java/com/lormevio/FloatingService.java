/*
 * Runs a foreground service that draws a round button over other apps and, on a tap, hands the
 * clipboard's first text item to MainActivity as a plain-text ACTION_SEND share, the same route
 * another app's share takes. onCreate posts the notification the service needs, then builds the
 * bubble and adds it as an overlay window, and onDestroy removes that window again. The static
 * isRunning flag is true from onCreate until onDestroy, so other code can tell whether the service
 * is alive without binding to it.
 */
package com.lormevio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.IBinder;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

/** 悬浮窗：其他 App 之上的小球，点击后把剪贴板里的链接作为分享交给 MainActivity 解析并下载 */
public class FloatingService extends Service {

    private static final String CHANNEL_ID = "floating_window";

    /**
     * Static and process-wide, so a new process starts it at false whatever an earlier service
     * did.
     */
    public static boolean isRunning = false;

    private WindowManager windowManager;
    private TextView bubble;

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;

        // startForegroundService 启动的服务必须进入前台
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "悬浮窗", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("悬浮窗运行中")
                .setContentText("点击悬浮球下载剪贴板中的链接")
                .build();
        // startForeground needs a non-zero notification ID.
        startForeground(1, notification);

        // 圆形悬浮球
        int size = (int) (56 * getResources().getDisplayMetrics().density);
        bubble = new TextView(this);
        bubble.setText("📥");
        bubble.setTextSize(22);
        bubble.setGravity(Gravity.CENTER);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(Color.parseColor("#1C1C1E"));
        bubble.setBackground(bg);
        bubble.setOnClickListener(v -> shareClipboard());

        // The side is 56 dp converted to pixels and truncated by the int cast, so density 2.625
        // gives 147. TYPE_APPLICATION_OVERLAY needs the draw-over-apps permission, and
        // FLAG_NOT_FOCUSABLE leaves key input with the app underneath.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(size, size,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(bubble, lp);
    }

    // 像其他 App 分享文本一样交给 MainActivity（handleShareIntent）
    private void shareClipboard() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
        // A missing clipboard, no clip, an empty clip or a first item without text (getText is
        // null for URI-only items) all leave text null, and then the tap does nothing.
        CharSequence text = clip == null || clip.getItemCount() == 0 ? null : clip.getItemAt(0).getText();
        if (text == null) return;

        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        // NEW_TASK is needed to start an activity from a service context. SINGLE_TOP lets a
        // MainActivity already on top take the share in onNewIntent instead of stacking a second
        // copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        // Removing the view here keeps the overlay from outliving the service.
        if (bubble != null) windowManager.removeView(bubble);
        isRunning = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
