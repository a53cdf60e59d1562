/*
 * Exercises MainActivity through its visible widgets, found by text or hint prefix, against a
 * MockWebServer whose /api/parse URL is stored as the server URL setting before the activity
 * starts. Each test queues replies in the order the app requests them: the parse POST first, then
 * one GET per file to save. submit fills the link field, taps a button, waits until the parse
 * button is enabled again and returns the log's last line, which holds the outcome. Saved files go
 * through Robolectric's ShadowContentResolver, which records inserts, updates and deletes and
 * hands out registered output streams.
 */
package com.lormevio;

import static com.lormevio.AppDriver.find;
import static com.lormevio.AppDriver.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

/** Jobs 1-7 and 9 and the checked error paths, through MainActivity as the manifest starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A field, so JUnit's new instance per test method gives each test its own server and reply
     * queue.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        // Written before any test launches the activity, so requests go to this server unless a
        // test overrides the setting.
        AppDriver.setServerUrl(server.url("/api/parse").toString());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private Activity launch() {
        return AppDriver.start(null).get();
    }

    /** Types the text into the link field, taps the given button and waits for the end. */
    private String submit(Activity activity, String text, String button) throws Exception {
        find(activity, "粘贴视频链接").setText(text);
        find(activity, button).performClick();
        AppDriver.awaitIdle(activity);
        String[] lines = log(activity).split("\n");
        return lines[lines.length - 1];
    }

    /**
     * The URI must equal the one the shadow resolver returns from insert. Inserts are numbered 1,
     * 2, … in order across tables, which is why an image saved after a video insert gets Images/2
     * in errorPathsAreLogged.
     */
    private ByteArrayOutputStream output(Activity activity, Uri uri) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(uri, out);
        return out;
    }

    private static MockResponse json(String body) {
        return new MockResponse().setBody(body);
    }

    @Test
    public void startShowsTheScreen() {
        Activity activity = launch();
        for (String text : new String[] {"Video\nDownload tool", "粘贴视频链接", "最高画质", "标清", "流畅",
                "📥 解析并下载", "🪟 开启悬浮窗", "✂️ 从剪贴板粘贴", "日志", "清空"}) {
            // isShown also requires every parent to be visible, so text that is present but hidden
            // fails here.
            assertTrue(text, find(activity, text).isShown());
        }
        assertEquals("等待操作...\n", log(activity));
    }

    @Test
    public void parseAndDownloadSavesTheVideo() throws Exception {
        Activity activity = launch();
        // Queued in request order: the parse reply, then the bytes fetched from its video_url.
        server.enqueue(json("{\"title\":\"My Clip/2?\",\"video_url\":\"" + server.url("/v.mp4") + "\"}"));
        server.enqueue(new MockResponse().setBody("VIDEO-BYTES"));
        ByteArrayOutputStream out = output(activity,
                ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1));

        // The text holds two links, and the request body shows that only the first is sent.
        String last = submit(activity, "看 https://host/v/1 复制 https://host/v/2", "📥 解析并下载");

        RecordedRequest parse = server.takeRequest();
        assertEquals("POST /api/parse HTTP/1.1", parse.getRequestLine());
        JSONObject body = new JSONObject(parse.getBody().readUtf8());
        assertEquals("https://host/v/1", body.getString("url"));
        // With no quality chosen yet, "high" is sent.
        assertEquals("high", body.getString("quality"));

        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ContentValues inserted = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, resolver.getInsertStatements().get(0).getUri());
        // The display name is the title with characters such as '/' and '?' removed, plus .mp4:
        // "My Clip/2?" becomes "My Clip2.mp4".
        assertEquals("My Clip2.mp4", inserted.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Movies/DemoAuthor", inserted.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // The entry is inserted with IS_PENDING 1 and updated to 0 only after the bytes are
        // written, which keeps a half-written file out of other apps' view.
        assertEquals(1, (int) inserted.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertEquals("VIDEO-BYTES", out.toString("UTF-8"));
        assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues()
                .getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertEquals("✅ 已保存到相册 → Movies/DemoAuthor/My Clip2.mp4", last);
    }

    @Test
    public void picturesWinOverTheVideo() throws Exception {
        Activity activity = launch();
        // When the reply has images, the video_url is ignored: the two queued bodies go to the two
        // images, and no video entry is inserted.
        server.enqueue(json("{\"title\":\"Album\",\"video_url\":\"" + server.url("/v.mp4") + "\",\"images\":[\""
                + server.url("/1.jpg") + "\",\"" + server.url("/2.jpg") + "\"]}"));
        server.enqueue(new MockResponse().setBody("ONE"));
        server.enqueue(new MockResponse().setBody("TWO"));
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ByteArrayOutputStream first = output(activity, ContentUris.withAppendedId(images, 1));
        ByteArrayOutputStream second = output(activity, ContentUris.withAppendedId(images, 2));

        assertEquals("✅ 已保存到相册 → Pictures/DemoAuthor/", submit(activity, "https://host/p/1", "📥 解析并下载"));

        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        assertEquals(2, inserts.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(images, inserts.get(i).getUri());
            // Image names are the title, an underscore and a 1-based index, giving Album_1.jpg and
            // Album_2.jpg.
            assertEquals("Album_" + (i + 1) + ".jpg", inserts.get(i).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            assertEquals("Pictures/DemoAuthor", inserts.get(i).getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        }
        assertEquals("ONE", first.toString("UTF-8"));
        assertEquals("TWO", second.toString("UTF-8"));
    }

    @Test
    public void chosenQualityIsSentAndKept() throws Exception {
        Activity activity = launch();
        ((View) find(activity, "流畅").getParent()).performClick();
        assertEquals("low", activity.getSharedPreferences("LormeVioPrefs", Context.MODE_PRIVATE).getString("quality", null));
        // White text marks the selected option, and the former default must have lost it.
        assertEquals(Color.WHITE, find(activity, "流畅").getCurrentTextColor());
        assertNotEquals(Color.WHITE, find(activity, "最高画质").getCurrentTextColor());

        server.enqueue(json("{\"detail\":\"stop here\"}"));
        // The arrow button submits the same way. Only the parse request matters here.
        submit(activity, "https://host/v/1", "➔");
        assertEquals("low", new JSONObject(server.takeRequest().getBody().readUtf8()).getString("quality"));

        // A second launch reads the stored choice back and shows it as selected.
        assertEquals(Color.WHITE, find(launch(), "流畅").getCurrentTextColor());
    }

    @Test
    public void pasteTakesTheClipboardText() {
        Activity activity = launch();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "看 https://host/v/9"));
        find(activity, "✂️").performClick();
        assertEquals("看 https://host/v/9", find(activity, "粘贴视频链接").getText().toString());
        assertTrue(log(activity).contains("📋 已粘贴: 看 https://host/v/9"));
    }

    @Test
    public void sharedTextIsParsedAtStartAndWhenOpen() throws Exception {
        ActivityInfo info = AppDriver.app().getPackageManager().resolveActivity(AppDriver.shareIntent("x"), 0).activityInfo;
        // The manifest's singleTop mode lets a share that arrives while the activity is on top
        // reach it through onNewIntent rather than a new instance.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode);
        server.enqueue(json("{\"detail\":\"one\"}"));
        server.enqueue(json("{\"detail\":\"two\"}"));

        ActivityController<MainActivity> controller = AppDriver.start(AppDriver.shareIntent("看 https://host/v/1"));
        AppDriver.awaitIdle(controller.get());
        assertEquals("https://host/v/1", new JSONObject(server.takeRequest().getBody().readUtf8()).getString("url"));

        // The second share goes to the same instance. It must fill the field, log the receipt and
        // start a new parse.
        controller.newIntent(AppDriver.shareIntent("再看 https://host/v/2"));
        AppDriver.awaitIdle(controller.get());
        assertEquals("https://host/v/2", new JSONObject(server.takeRequest().getBody().readUtf8()).getString("url"));
        assertEquals("再看 https://host/v/2", find(controller.get(), "粘贴视频链接").getText().toString());
        assertTrue(log(controller.get()).contains("📩 收到分享: 再看 https://host/v/2"));
    }

    @Test
    public void clearEmptiesTheLog() throws Exception {
        Activity activity = launch();
        // An empty submit only puts an error line in the log, and clearing must restore the
        // initial line exactly.
        submit(activity, "", "📥 解析并下载");
        find(activity, "清空").performClick();
        assertEquals("等待操作...\n", log(activity));
    }

    @Test
    public void serverUrlSettingIsWhereTheRequestGoes() throws Exception {
        // Overrides the setUp value. The path of the recorded request shows that the setting
        // decides where the parse goes.
        AppDriver.setServerUrl(server.url("/elsewhere/parse").toString());
        server.enqueue(json("{\"detail\":\"x\"}"));
        submit(launch(), "https://host/v/1", "📥 解析并下载");
        assertEquals("/elsewhere/parse", server.takeRequest().getPath());
    }

    @Test
    public void errorPathsAreLogged() throws Exception {
        Activity activity = launch();
        assertEquals("❌ 请先输入链接", submit(activity, "  ", "📥 解析并下载"));
        assertEquals("❌ 未找到有效链接", submit(activity, "没有链接 ftp://host/x", "📥 解析并下载"));

        // The connection drops before any reply, so the request fails with an I/O error whose text
        // varies, and only the prefix is checked.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        assertTrue(submit(activity, "https://host/v/1", "📥 解析并下载").startsWith("❌ 网络错误: "));

        // On a 400 reply, the detail field is shown as the server error.
        server.enqueue(json("{\"detail\":\"unsupported site\"}").setResponseCode(400));
        assertEquals("❌ 服务器错误: unsupported site", submit(activity, "https://host/v/1", "📥 解析并下载"));

        server.enqueue(json("{\"title\":\"only a title\"}"));
        assertEquals("❌ 未获取到下载地址", submit(activity, "https://host/v/1", "📥 解析并下载"));

        // The parse succeeds but the file GET fails, and the HTTP status appears in the message.
        server.enqueue(json("{\"title\":\"t\",\"video_url\":\"" + server.url("/gone.mp4") + "\"}"));
        server.enqueue(new MockResponse().setResponseCode(404));
        assertEquals("❌ 下载失败: HTTP 404", submit(activity, "https://host/v/1", "📥 解析并下载"));

        server.enqueue(json("{\"title\":\"t\",\"images\":[\"" + server.url("/gone.jpg") + "\"]}"));
        server.enqueue(new MockResponse().setResponseCode(500));
        // The 404 run's entry was Video/1 and this run's entry is Images/2, because insert numbers
        // count across tables.
        assertEquals("❌ 图片下载失败: HTTP 500", submit(activity, "https://host/v/1", "📥 解析并下载"));
        // the failed downloads' pending entries are not left behind
        assertEquals(List.of(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1),
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2)),
                shadowOf(activity.getContentResolver()).getDeletedUris());
    }
}
