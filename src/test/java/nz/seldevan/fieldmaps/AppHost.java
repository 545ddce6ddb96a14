/*
 * The start: runs the app under Robolectric, its host, as a user runs it. It creates MainActivity
 * with the location and notification permissions granted, requests the home page through the
 * activity's own WebViewClient and prints its status, then reads lines from standard input. After
 * each line it prints every script the app sent to the page and every notification it posted.
 *   {...}                    posted to the bridge as the page posts it
 *   fix LAT LON ACCURACY     a fresh GPS fix
 *   compass DEGREES          a phone lying flat with its top toward DEGREES
 *   pick PATH | cancel       answers the picker or camera the app last started
 * It is not a test: surefire does not run it; the README's start command does.
 */
package nz.seldevan.fieldmaps;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.webkit.WebResourceResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(AppHost.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Host host = new Host(true);
        WebResourceResponse home = host.page.getWebViewClient().shouldInterceptRequest(host.webView,
                Host.request("GET", "https://appassets.androidplatform.net/field-pdf/"));
        System.out.println("home " + home.getStatusCode() + " " + home.getMimeType());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        Set<String> shown = new HashSet<>();
        NotificationManager notifications =
                (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        int printed = 0;
        for (String line; (line = in.readLine()) != null; ) {
            String[] word = line.trim().split("\\s+");
            try {
                if (line.trim().startsWith("{")) host.post(line.trim());
                else if (word[0].equals("fix")) host.fix(Double.parseDouble(word[1]),
                        Double.parseDouble(word[2]), Float.parseFloat(word[3]));
                else if (word[0].equals("compass")) host.compass(Double.parseDouble(word[1]));
                else if (word[0].equals("pick")) host.pick(new File(word[1]));
                else if (word[0].equals("cancel")) host.cancel();
                else if (!line.isBlank()) System.out.println("? fix, compass, pick, cancel or {json}");
            } catch (Exception error) {
                System.out.println("! " + error);
            }
            for (; printed < host.page.scripts.size(); printed++) {
                System.out.println(host.page.scripts.get(printed));
            }
            Set<String> now = new HashSet<>();
            for (Notification posted : Shadows.shadowOf(notifications).getAllNotifications()) {
                StringBuilder text = new StringBuilder("notification: ")
                        .append(posted.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ")
                        .append(posted.extras.getCharSequence(Notification.EXTRA_TEXT));
                if (posted.actions != null) {
                    for (Notification.Action action : posted.actions) text.append(" [").append(action.title).append(']');
                }
                if (now.add(text.toString()) && !shown.contains(text.toString())) System.out.println(text);
            }
            shown = now;
        }
    }
}
