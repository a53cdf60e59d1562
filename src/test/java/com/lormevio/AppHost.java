package com.lormevio;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric is this app's Android host here. Not a test (surefire's default includes leave it out);
 * run as {@code mvn -q test -Dtest=AppHost [-Dlink=TEXT] [-Dserver=URL]}. Points the server URL setting at -Dserver,
 * starts MainActivity from the launcher entry, or as another app's text share of -Dlink, waits for the request and
 * the download to end, and prints the log.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() throws Exception {
        AppDriver.setServerUrl(System.getProperty("server", "http://127.0.0.1:8000/api/parse"));
        String link = System.getProperty("link");
        Activity activity = AppDriver.start(link == null ? null : AppDriver.shareIntent(link)).get();
        AppDriver.awaitIdle(activity);
        System.out.println(AppDriver.log(activity));
    }
}
