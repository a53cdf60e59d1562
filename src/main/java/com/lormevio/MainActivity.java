/*
 * Builds a single-screen downloader interface entirely in code, sends a typed, pasted or shared
 * link to a parse server, and saves the media it returns into the shared gallery. onCreate
 * assembles the view tree and then handles any share intent. Both the arrow button and the main
 * button call parseAndDownload, which extracts the first http(s) link and posts it with the chosen
 * quality as JSON. On the main thread it then hands image URLs to downloadImages, or the video URL
 * to downloadVideo. Those methods run worker threads that create pending MediaStore entries,
 * stream bytes through downloadTo, then publish the entries. The parse button stays disabled for
 * the whole round trip and is re-enabled through resetParseBtn on each path the code catches.
 */
package com.lormevio;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Layout;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Default parse endpoint, used only when no server address has been stored in preferences yet;
     * it seeds the hidden serverUrlInput.
     */
    private static final String SERVER_URL = "http://203.0.113.10:8000/api/parse";
    private static final String PREFS_NAME = "LormeVioPrefs";
    /**
     * The same key names the preference and the intent extra handed to FloatingService, so both
     * carry the same address.
     */
    private static final String KEY_SERVER_URL = "server_url";

    private EditText urlInput;
    /**
     * Hidden field that holds the server address; getServerUrl reads it, and saveServerUrl writes
     * it back to preferences.
     */
    private EditText serverUrlInput;
    /**
     * Also serves as the busy indicator: disabled and relabelled while a parse or download is
     * running.
     */
    private Button parseBtn;
    /**
     * Its label mirrors FloatingService.isRunning and is switched in toggleFloatingWindow.
     */
    private Button floatBtn;
    private TextView logView;

    /**
     * One client serves both the asynchronous parse call and the synchronous downloads made on
     * worker threads.
     */
    private OkHttpClient client = new OkHttpClient();
    /**
     * Results from OkHttp callback threads and download threads are posted through this handler,
     * because views may only be touched on the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Edge-to-Edge & 顶部状态栏适配
        Window window = getWindow();
        // Drawing the system bar background and clearing translucent status are both required for
        // setStatusBarColor to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.parseColor("#F7F7F9")); // 与页面背景同色
        // The light-status-bar flag turns the status icons dark, so they stay readable on the
        // light background.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR); // 黑色状态栏字体

        // 根布局 ScrollView 防遮挡
        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(Color.parseColor("#F7F7F9"));
        // Makes the content at least as tall as the screen even when it is shorter.
        scrollView.setFillViewport(true);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // 顶部固定留出 40dp
        root.setPadding(dp(20), dp(40), dp(20), dp(20));

        // 作者标签
        TextView authorTv = new TextView(this);
        authorTv.setText("作者 DemoAuthor");
        authorTv.setTextSize(12);
        authorTv.setTextColor(Color.parseColor("#999999"));
        root.addView(authorTv);

        // 标题行 (大字两行 + 菜单按钮)
        LinearLayout titleRow = new LinearLayout(this);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);

        TextView title = new TextView(this);
        title.setText("Video\nDownload tool");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        title.setTextColor(Color.parseColor("#111111"));
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setLineSpacing(0, 1.1f);
        // Zero width with weight 1 lets the title take all width left over after the fixed 48dp
        // menu button.
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        titleRow.addView(title, titleLp);

        // 折叠按钮(占位)
        TextView menuBtn = new TextView(this);
        menuBtn.setText("≡");
        menuBtn.setTextSize(24);
        menuBtn.setTextColor(Color.parseColor("#333333"));
        menuBtn.setGravity(Gravity.CENTER);
        menuBtn.setBackground(createRoundedBg("#EAEAEA", 24));
        LinearLayout.LayoutParams menuLp = new LinearLayout.LayoutParams(dp(48), dp(48));
        titleRow.addView(menuBtn, menuLp);
        // Only the press animation is attached; there is no click listener, so a tap gives
        // feedback and nothing else.
        setupTouchAnimation(menuBtn);

        root.addView(titleRow);

        TextView subtitle = new TextView(this);
        subtitle.setText("支持 YouTube · X · Instagram · TikTok · B站");
        subtitle.setTextSize(13);
        subtitle.setTextColor(Color.parseColor("#888888"));
        subtitle.setPadding(0, dp(4), 0, dp(24));
        root.addView(subtitle);

        // --- 服务器地址配置（隐藏）---
        serverUrlInput = new EditText(this);
        // The preferences are read once here, both for the server address and for the saved
        // quality further down.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        serverUrlInput.setText(prefs.getString(KEY_SERVER_URL, SERVER_URL));
        // Kept out of view, so the address cannot be edited here; whatever it holds is persisted
        // whenever a parse or a float toggle runs.
        serverUrlInput.setVisibility(View.GONE);
        root.addView(serverUrlInput);

        // --- URL 输入框 + 提交按钮 复合组件 ---
        LinearLayout inputContainer = new LinearLayout(this);
        inputContainer.setOrientation(LinearLayout.HORIZONTAL);
        inputContainer.setGravity(Gravity.CENTER_VERTICAL);
        inputContainer.setBackground(createRoundedBg("#FFFFFF", 32));
        inputContainer.setPadding(dp(16), dp(12), dp(12), dp(12));
        inputContainer.setElevation(dp(2));

        TextView linkIcon = new TextView(this);
        linkIcon.setText("🔗");
        linkIcon.setTextSize(16);
        inputContainer.addView(linkIcon);

        urlInput = new EditText(this);
        urlInput.setHint("粘贴视频链接或分享文本到这里...");
        urlInput.setBackground(null);
        urlInput.setTextColor(Color.BLACK);
        urlInput.setHintTextColor(Color.parseColor("#AAAAAA"));
        urlInput.setTextSize(14);
        urlInput.setSingleLine(true);
        LinearLayout.LayoutParams urlLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        urlLp.setMargins(dp(8), 0, dp(8), 0);
        inputContainer.addView(urlInput, urlLp);

        TextView goBtn = new TextView(this);
        goBtn.setText("➔");
        goBtn.setTextColor(Color.WHITE);
        goBtn.setTextSize(18);
        goBtn.setGravity(Gravity.CENTER);
        goBtn.setBackground(createRoundedBg("#1C1C1E", 24));
        LinearLayout.LayoutParams goLp = new LinearLayout.LayoutParams(dp(48), dp(48));
        inputContainer.addView(goBtn, goLp);
        // The arrow button and the large parse button start the same flow.
        goBtn.setOnClickListener(v -> parseAndDownload());
        setupTouchAnimation(goBtn);

        root.addView(inputContainer);

        addSpacer(root, 32);

        // --- 下载画质 选择器 ---
        LinearLayout qTitleRow = new LinearLayout(this);
        qTitleRow.setOrientation(LinearLayout.HORIZONTAL);
        TextView qLabel = new TextView(this);
        qLabel.setText("下载画质");
        qLabel.setTextColor(Color.parseColor("#333333"));
        qLabel.setTextSize(14);
        qTitleRow.addView(qLabel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        TextView qHelp = new TextView(this);
        qHelp.setText("如何选择？ >");
        qHelp.setTextColor(Color.parseColor("#888888"));
        qHelp.setTextSize(12);
        qTitleRow.addView(qHelp);
        root.addView(qTitleRow);

        addSpacer(root, 12);

        LinearLayout qRow = new LinearLayout(this);
        qRow.setOrientation(LinearLayout.HORIZONTAL);
        qRow.setBackground(createRoundedBg("#F2F2F2", 16));
        qRow.setPadding(dp(4), dp(4), dp(4), dp(4));

        // The three arrays run in parallel by index; only the qualities value is stored and sent
        // to the server, and the other two are display text.
        String[] qualities = {"high", "medium", "low"};
        String[] qNames = {"最高画质", "标清", "流畅"};
        String[] qSubs = {"4K / 1080p", "720p", "480p"};
        // Falls back to "high", the same default parseAndDownload uses when it reads the
        // preference.
        String savedQ = prefs.getString("quality", "high");

        for (int i = 0; i < qualities.length; i++) {
            final String qVal = qualities[i];
            LinearLayout qBox = new LinearLayout(this);
            qBox.setOrientation(LinearLayout.VERTICAL);
            qBox.setGravity(Gravity.CENTER);
            qBox.setPadding(0, dp(12), 0, dp(12));
            // updateQualityUI compares this tag with the selected value, and it finds the two
            // labels by their "t1" and "t2" tags.
            qBox.setTag(qVal); // use tag to identify

            TextView t1 = new TextView(this);
            t1.setText(qNames[i]);
            t1.setTextSize(14);
            t1.setTag("t1");
            t1.setGravity(Gravity.CENTER);
            TextView t2 = new TextView(this);
            t2.setText(qSubs[i]);
            t2.setTextSize(10);
            t2.setTag("t2");
            t2.setGravity(Gravity.CENTER);

            qBox.addView(t1);
            qBox.addView(t2);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            qRow.addView(qBox, lp);
            setupTouchAnimation(qBox);

            // The choice is saved first and the row is repainted second; the saved value is what
            // the next parse request sends.
            qBox.setOnClickListener(v -> {
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString("quality", qVal).apply();
                updateQualityUI(qRow, qVal);
            });
        }
        root.addView(qRow);
        // Painted only after every box exists; if the saved value matches none of the tags, all
        // three boxes show as unselected.
        updateQualityUI(qRow, savedQ);

        addSpacer(root, 24);

        // --- 按钮行 ---
        LinearLayout btnRow = new LinearLayout(this);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);

        parseBtn = new Button(this);
        parseBtn.setText("📥 解析并下载");
        parseBtn.setTextColor(Color.WHITE);
        parseBtn.setTextSize(15);
        parseBtn.setAllCaps(false);
        parseBtn.setBackground(createRoundedBg("#1C1C1E", 24));
        parseBtn.setElevation(dp(2));
        setupTouchAnimation(parseBtn);
        parseBtn.setOnClickListener(v -> parseAndDownload());
        LinearLayout.LayoutParams parseLp = new LinearLayout.LayoutParams(0, dp(80), 1);
        parseLp.setMargins(0, 0, dp(8), 0);
        btnRow.addView(parseBtn, parseLp);

        floatBtn = new Button(this);
        // The initial label comes from the service's static flag, so reopening the screen while
        // the service runs shows the close action.
        floatBtn.setText(FloatingService.isRunning ? "🚫 关闭悬浮窗" : "🪟 开启悬浮窗");
        floatBtn.setTextColor(Color.parseColor("#333333"));
        floatBtn.setTextSize(15);
        floatBtn.setAllCaps(false);
        floatBtn.setBackground(createRoundedBg("#EAEAEA", 24));
        setupTouchAnimation(floatBtn);
        floatBtn.setOnClickListener(v -> toggleFloatingWindow());
        LinearLayout.LayoutParams floatLp = new LinearLayout.LayoutParams(0, dp(80), 1);
        floatLp.setMargins(dp(8), 0, 0, 0);
        btnRow.addView(floatBtn, floatLp);

        root.addView(btnRow);
        addSpacer(root, 16);

        // 粘贴按钮
        Button pasteBtn = new Button(this);
        pasteBtn.setText("✂️ 从剪贴板粘贴 >");
        pasteBtn.setTextColor(Color.parseColor("#333333"));
        pasteBtn.setTextSize(14);
        pasteBtn.setAllCaps(false);
        pasteBtn.setBackground(createRoundedBg("#F3EBE1", 16));
        setupTouchAnimation(pasteBtn);
        pasteBtn.setOnClickListener(v -> pasteFromClipboard());
        LinearLayout.LayoutParams pasteLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(60));
        root.addView(pasteBtn, pasteLp);

        addSpacer(root, 24);

        // 日志
        LinearLayout logTitleRow = new LinearLayout(this);
        logTitleRow.setOrientation(LinearLayout.HORIZONTAL);
        TextView logLabel = new TextView(this);
        logLabel.setText("日志");
        logLabel.setTextColor(Color.parseColor("#333333"));
        logLabel.setTextSize(14);
        logTitleRow.addView(logLabel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        TextView logClear = new TextView(this);
        logClear.setText("清空 >");
        logClear.setTextColor(Color.parseColor("#888888"));
        logClear.setTextSize(12);
        setupTouchAnimation(logClear);
        // Clearing restores the same placeholder text the log starts with.
        logClear.setOnClickListener(v -> logView.setText("等待操作...\n"));
        logTitleRow.addView(logClear);
        root.addView(logTitleRow);
        addSpacer(root, 8);

        logView = new TextView(this);
        logView.setText("等待操作...\n");
        logView.setTextColor(Color.parseColor("#666666"));
        logView.setTextSize(12);
        logView.setPadding(dp(16), dp(16), dp(16), dp(16));
        logView.setBackground(createRoundedBg("#EAEAEA", 16));
        logView.setMinLines(6);
        // Six to ten visible lines with a scrolling movement method make the log scroll inside
        // itself; appendLog keeps the newest line in view.
        logView.setMaxLines(10);
        logView.setMovementMethod(new ScrollingMovementMethod());
        root.addView(logView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        scrollView.addView(root);
        setContentView(scrollView);

        // Runs last because it writes to urlInput and logView and may start a request, all of
        // which need the views built above.
        handleShareIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Shares that reach an already running instance arrive here instead of in onCreate.
        handleShareIntent(intent);
    }

    private void handleShareIntent(Intent intent) {
        // Only plain-text ACTION_SEND intents are acted on; any other action or type is ignored.
        if (Intent.ACTION_SEND.equals(intent.getAction()) && "text/plain".equals(intent.getType())) {
            String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (sharedText != null) {
                urlInput.setText(sharedText);
                appendLog("📩 收到分享: " + sharedText);
                // A shared link starts parsing at once, without waiting for a tap.
                parseAndDownload();
            }
        }
    }

    /**
     * Copies the text of the first clip item into the input without starting a parse; an empty
     * clipboard or a non-text item leaves the input unchanged.
     */
    private void pasteFromClipboard() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard != null && clipboard.hasPrimaryClip()) {
            ClipData clip = clipboard.getPrimaryClip();
            if (clip != null && clip.getItemCount() > 0) {
                CharSequence text = clip.getItemAt(0).getText();
                if (text != null) {
                    urlInput.setText(text);
                    // The log preview is capped at 60 characters, and "..." is added even when the
                    // text is shorter; a 100-character clip logs its first 60 characters.
                    appendLog("📋 已粘贴: " + text.toString().substring(0, Math.min(text.length(), 60)) + "...");
                }
            }
        }
    }

    private void toggleFloatingWindow() {
        // Without overlay permission the system settings page for this package is opened and the
        // method returns, so the user must tap again after granting it.
        if (!Settings.canDrawOverlays(this)) {
            appendLog("⚠️ 请先授予悬浮窗权限...");
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivity(intent);
            return;
        }
        // The address is saved and passed as an extra, so the service talks to the same endpoint
        // this screen uses.
        saveServerUrl();
        Intent serviceIntent = new Intent(this, FloatingService.class);
        serviceIntent.putExtra(KEY_SERVER_URL, getServerUrl());

        // The branch is chosen by the service's static flag, and the label changes immediately
        // without waiting for the service to start or stop.
        if (FloatingService.isRunning) {
            stopService(serviceIntent);
            floatBtn.setText("🫧 开启悬浮窗");
            appendLog("🔴 悬浮窗已关闭");
        } else {
            startForegroundService(serviceIntent);
            floatBtn.setText("🚫 关闭悬浮窗");
            appendLog("🟢 悬浮窗已开启！可以去其他App了");
        }
    }

    /**
     * Repaints every box in the row: the one whose tag equals selectedQ gets a dark rounded
     * background with white bold text, and the rest turn transparent with grey text. Each child
     * must be a LinearLayout holding views tagged "t1" and "t2".
     */
    private void updateQualityUI(LinearLayout qRow, String selectedQ) {
        for (int i = 0; i < qRow.getChildCount(); i++) {
            LinearLayout box = (LinearLayout) qRow.getChildAt(i);
            TextView t1 = box.findViewWithTag("t1");
            TextView t2 = box.findViewWithTag("t2");
            if (selectedQ.equals(box.getTag())) {
                box.setBackground(createRoundedBg("#1C1C1E", 12)); // 因为父级是灰色，所以这里黑色
                t1.setTextColor(Color.WHITE);
                t1.setTypeface(null, android.graphics.Typeface.BOLD);
                t2.setTextColor(Color.parseColor("#AAAAAA"));
            } else {
                box.setBackgroundColor(Color.TRANSPARENT);
                t1.setTextColor(Color.parseColor("#333333"));
                t1.setTypeface(null, android.graphics.Typeface.NORMAL);
                t2.setTextColor(Color.parseColor("#888888"));
            }
        }
    }

    private void parseAndDownload() {
        String rawText = urlInput.getText().toString().trim();
        // Input that is empty after trimming is rejected before any link extraction or network
        // work.
        if (rawText.isEmpty()) {
            appendLog("❌ 请先输入链接");
            return;
        }

        String url = extractUrl(rawText);
        if (url == null) {
            appendLog("❌ 未找到有效链接");
            return;
        }

        // Saving before reading keeps the stored address in step with the one about to be used.
        saveServerUrl();
        String serverUrl = getServerUrl();
        String quality = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString("quality", "high");

        appendLog("🔍 正在解析 (" + quality + "): " + url);
        // Disabling the button blocks duplicate submissions while a request is in flight.
        parseBtn.setEnabled(false);
        parseBtn.setText("⏳ 解析中...");

        try {
            JSONObject body = new JSONObject();
            body.put("url", url);
            body.put("quality", quality);

            RequestBody reqBody = RequestBody.create(
                    body.toString(), MediaType.parse("application/json"));

            Request request = new Request.Builder()
                    .url(serverUrl)
                    .post(reqBody)
                    .build();

            // enqueue returns at once; both callbacks run on an OkHttp background thread, so every
            // UI change is posted through mainHandler.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    mainHandler.post(() -> {
                        appendLog("❌ 网络错误: " + e.getMessage());
                        resetParseBtn();
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String respBody;
                    // The whole body is read on the background thread before posting; a read
                    // failure is routed to onFailure so it gets the same log line and button
                    // reset.
                    try {
                        respBody = response.body().string();
                    } catch (IOException e) {
                        onFailure(call, e);
                        return;
                    }
                    mainHandler.post(() -> {
                        try {
                            JSONObject json = new JSONObject(respBody);
                            // The HTTP status is not checked, so an error reply is recognised only
                            // by the presence of a "detail" key.
                            if (json.has("detail")) {
                                appendLog("❌ 服务器错误: " + json.getString("detail"));
                                resetParseBtn();
                                return;
                            }
                            
                            // A missing title falls back to a generic label, and a missing
                            // video_url becomes empty, which the check below treats as absent.
                            String videoTitle = json.optString("title", "视频");
                            String videoUrl = json.optString("video_url", "");
                            
                            // 图集：收集返回的图片链接，有图片时优先下载图片
                            List<String> imageUrls = new ArrayList<>();
                            if (json.has("images")) {
                                JSONArray imagesArray = json.getJSONArray("images");
                                for (int i = 0; i < imagesArray.length(); i++) {
                                    imageUrls.add(imagesArray.getString(i));
                                }
                            }

                            // The request fails only when there is neither a video URL nor at
                            // least one image.
                            if (videoUrl.isEmpty() && imageUrls.isEmpty()) {
                                appendLog("❌ 未获取到下载地址");
                                resetParseBtn();
                                return;
                            }

                            appendLog("✅ 解析成功: " + videoTitle);
                            
                            // Images take precedence; when the server returns both, the video URL
                            // is ignored.
                            if (!imageUrls.isEmpty()) {
                                appendLog("📥 开始下载 " + imageUrls.size() + " 张图片...");
                                downloadImages(imageUrls, videoTitle);
                            } else {
                                appendLog("📥 开始下载视频...");
                                downloadVideo(videoUrl, videoTitle);
                            }
                        } catch (Exception e) {
                            appendLog("❌ 解析响应失败: " + e.getMessage());
                            resetParseBtn();
                        }
                    });
                }
            });
        } catch (Exception e) {
            appendLog("❌ 请求构建失败: " + e.getMessage());
            resetParseBtn();
        }
    }

    public void downloadVideo(String videoUrl, String title) {
        // Keeps only ASCII letters, digits, CJK ideographs, underscores, hyphens and spaces;
        // "Hello! 世界?" becomes "Hello 世界".
        String safeTitle = title.replaceAll("[^a-zA-Z0-9\\u4e00-\\u9fa5_\\- ]", "").trim();
        if (safeTitle.length() > 50) safeTitle = safeTitle.substring(0, 50);
        // A title that has been stripped to nothing gets a timestamp-based name, so the file is
        // never nameless.
        if (safeTitle.isEmpty()) safeTitle = "video_" + System.currentTimeMillis();
        final String fileName = safeTitle;

        // Called on the main thread from the posted response handler, so the button can be touched
        // directly here.
        parseBtn.setEnabled(false);
        parseBtn.setText("⏳ 下载中...");

        new Thread(() -> {
            Uri mediaUri = null;
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName + ".mp4");
                values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/DemoAuthor");
                // A pending entry stays hidden from other apps until it is written; RELATIVE_PATH
                // and IS_PENDING are MediaStore columns from Android 10 onward.
                values.put(MediaStore.Video.Media.IS_PENDING, 1);

                mediaUri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                if (mediaUri == null) throw new Exception("无法创建媒体文件");

                downloadTo(videoUrl, mediaUri);

                ContentValues done = new ContentValues();
                done.put(MediaStore.Video.Media.IS_PENDING, 0);
                // Clearing the pending flag publishes the finished file to the gallery.
                getContentResolver().update(mediaUri, done, null, null);

                mainHandler.post(() -> {
                    appendLog("✅ 已保存到相册 → Movies/DemoAuthor/" + fileName + ".mp4");
                    resetParseBtn();
                });
            } catch (Exception e) {
                // On failure the half-written entry is deleted, so no pending file is left behind.
                if (mediaUri != null) getContentResolver().delete(mediaUri, null, null);
                mainHandler.post(() -> {
                    appendLog("❌ 下载失败: " + e.getMessage());
                    resetParseBtn();
                });
            }
        }).start();
    }
    
    public void downloadImages(List<String> imageUrls, String title) {
        // Uses the same title cleanup as downloadVideo, but with a different fallback prefix.
        String safeTitle = title.replaceAll("[^a-zA-Z0-9\\u4e00-\\u9fa5_\\- ]", "").trim();
        if (safeTitle.length() > 50) safeTitle = safeTitle.substring(0, 50);
        if (safeTitle.isEmpty()) safeTitle = "image_" + System.currentTimeMillis();
        final String fileNamePrefix = safeTitle;

        parseBtn.setEnabled(false);
        parseBtn.setText("⏳ 下载中...");

        new Thread(() -> {
            Uri mediaUri = null;
            try {
                for (int i = 0; i < imageUrls.size(); i++) {
                    String imageUrl = imageUrls.get(i);
                    // Files are numbered from 1; a prefix "trip" with three URLs gives trip_1.jpg,
                    // trip_2.jpg and trip_3.jpg, each declared as JPEG whatever the server sends.
                    String fileName = fileNamePrefix + "_" + (i + 1) + ".jpg";

                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/DemoAuthor");
                    values.put(MediaStore.Images.Media.IS_PENDING, 1);

                    mediaUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    // Any failure leaves the loop, so later images are not attempted.
                    if (mediaUri == null) throw new Exception("无法创建图片文件");

                    downloadTo(imageUrl, mediaUri);

                    ContentValues done = new ContentValues();
                    done.put(MediaStore.Images.Media.IS_PENDING, 0);
                    getContentResolver().update(mediaUri, done, null, null);
                    // Cleared after publishing so the catch block deletes only the entry in
                    // progress; images already published stay in the gallery.
                    mediaUri = null;
                }

                mainHandler.post(() -> {
                    appendLog("✅ 已保存到相册 → Pictures/DemoAuthor/");
                    resetParseBtn();
                });
            } catch (Exception e) {
                if (mediaUri != null) getContentResolver().delete(mediaUri, null, null);
                mainHandler.post(() -> {
                    appendLog("❌ 图片下载失败: " + e.getMessage());
                    resetParseBtn();
                });
            }
        }).start();
    }

    // 下载 url 的内容，写入 mediaUri
    private void downloadTo(String url, Uri mediaUri) throws Exception {
        // Runs synchronously with execute(), so it must be called from a worker thread; both
        // download methods call it inside their own threads.
        Request dlReq = new Request.Builder()
                .url(url)
                .addHeader("User-Agent", "Mozilla/5.0")
                .build();
        Response dlResp = client.newCall(dlReq).execute();
        // A non-2xx reply closes the response and throws "HTTP" plus the status code, which the
        // caller logs and uses to delete its pending entry.
        if (!dlResp.isSuccessful()) {
            dlResp.close();
            throw new Exception("HTTP " + dlResp.code());
        }

        // Try-with-resources closes both streams even if copying fails; the body is copied in 8 KB
        // chunks until read returns -1.
        try (InputStream is = dlResp.body().byteStream();
             OutputStream os = getContentResolver().openOutputStream(mediaUri)) {
            byte[] buf = new byte[8192];
            int read;
            while ((read = is.read(buf)) != -1) {
                os.write(buf, 0, read);
            }
            os.flush();
        }
    }

    private String extractUrl(String text) {
        Pattern pattern = Pattern.compile("(https?://[\\S]+)");
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    private void appendLog(String msg) {
        // Must run on the main thread, which is why background code reaches it only through
        // mainHandler.
        logView.append(msg + "\n");
        // 布局尚未完成时（如启动时处理分享）没有 Layout，跳过滚动
        Layout layout = logView.getLayout();
        if (layout == null) {
            return;
        }
        // The top of the line after the last one is the full text height; with 12 lines of 20px
        // (240px) in a 200px view, the scroll is 40px, and nothing scrolls while the text fits.
        final int scrollAmount = layout.getLineTop(logView.getLineCount()) - logView.getHeight();
        if (scrollAmount > 0) {
            logView.scrollTo(0, scrollAmount);
        }
    }

    /**
     * Every completed or failed parse or download ends here to restore the idle label.
     */
    private void resetParseBtn() {
        parseBtn.setEnabled(true);
        parseBtn.setText("📥 解析并下载");
    }

    private String getServerUrl() {
        // Trimmed, so surrounding spaces in the stored address never reach the request builder.
        return serverUrlInput.getText().toString().trim();
    }
    
    private void saveServerUrl() {
        // apply() writes asynchronously and does not block the caller.
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString(KEY_SERVER_URL, getServerUrl()).apply();
    }

    private GradientDrawable createRoundedBg(String color, int radiusDp) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.parseColor(color));
        // The radius is in dp and converted, so corners look the same on every screen density.
        gd.setCornerRadius(dp(radiusDp));
        return gd;
    }

    private void addSpacer(LinearLayout parent, int heightDp) {
        View spacer = new View(this);
        parent.addView(spacer, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(heightDp)));
    }

    private int dp(int dp) {
        // The cast truncates; at density 2.75, dp(20) gives 55 pixels and dp(4) gives 11.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }
    
    private void setupTouchAnimation(View view) {
        // Returning false leaves the event unconsumed, so the view's click listener still fires
        // after the animation.
        view.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // On press the view grows by 5% and gives a 20 ms vibration if the device has
                    // a vibrator; UP and CANCEL restore normal size, so a drag-off does not leave
                    // it enlarged.
                    v.animate().scaleX(1.05f).scaleY(1.05f).setDuration(100).start();
                    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    if (vibrator != null && vibrator.hasVibrator()) {
                        vibrator.vibrate(VibrationEffect.createOneShot(20, VibrationEffect.DEFAULT_AMPLITUDE));
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start();
                    break;
            }
            return false;
        });
    }
}
