/*
 * The start: runs the app under Robolectric, its host, as a user runs it. It creates MainActivity
 * with the location and notification permissions granted, requests the home page through the
 * activity's own WebViewClient and prints its status, then reads lines from standard input. After
 * each line it prints every script the app sent to the page, every notification it posted and
 * every activity it asked Android to start.
 *   {...}                    posted to the bridge as the page posts it
 *   fix LAT LON ACCURACY     a fresh GPS fix
 *   compass DEGREES          a phone lying flat with its top toward DEGREES
 *   pick PATH | cancel       answers the picker, camera or file input the app last opened
 *   back true|false          Back, with the page's seldevanHandleBack answer
 *   alert TEXT | confirm TEXT, then press LABEL   the page's dialogs and the user's answer
 *   link URL                 the user taps a link in the page
 *   choose ACCEPT            the user taps the page's file input
 *   get URL                  the WebView requests URL
 *   tap [LABEL]              taps the notification, or its action of that label
 * It is not a test: surefire does not run it; the README's start command does.
 */
package nz.seldevan.fieldmaps;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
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
        get(host, "https://appassets.androidplatform.net/field-pdf/");
        JsResult dialog = null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        Set<String> shown = new HashSet<>();
        NotificationManager notifications =
                (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        int printed = 0;
        for (String line = ""; line != null; line = in.readLine()) {
            String[] word = line.trim().split("\\s+");
            String rest = line.trim().substring(word[0].length()).trim();
            try {
                if (line.trim().startsWith("{")) host.post(line.trim());
                else if (word[0].equals("fix")) host.fix(Double.parseDouble(word[1]),
                        Double.parseDouble(word[2]), Float.parseFloat(word[3]));
                else if (word[0].equals("compass")) host.compass(Double.parseDouble(word[1]));
                else if (word[0].equals("pick")) host.pick(new File(word[1]));
                else if (word[0].equals("cancel")) host.cancel();
                else if (word[0].equals("back")) System.out.println(host.back(word[1])
                        ? "the app moved to the background" : "the app stays in front");
                else if (word[0].equals("alert") || word[0].equals("confirm")) {
                    dialog = new JsResult(result -> System.out.println("page given: "
                            + (result.getResult() ? "confirmed" : "cancelled")));
                    WebChromeClient chrome = host.page.getWebChromeClient();
                    if (word[0].equals("alert")) chrome.onJsAlert(host.webView, null, rest, dialog);
                    else chrome.onJsConfirm(host.webView, null, rest, dialog);
                    StringBuilder buttons = new StringBuilder("dialog: " + rest);
                    for (Button button : host.buttons()) buttons.append(" [").append(button.getText()).append(']');
                    System.out.println(buttons);
                } else if (word[0].equals("press")) {
                    host.press(rest);
                    if (Shadows.shadowOf(dialog).wasCancelled()) System.out.println("page given: cancelled");
                } else if (word[0].equals("link")) System.out.println(host.page.getWebViewClient()
                        .shouldOverrideUrlLoading(host.webView, Host.request("GET", word[1]))
                        ? "link not loaded in the WebView" : "link kept in the WebView");
                else if (word[0].equals("choose")) host.choose(files -> System.out.println("page given: "
                        + Arrays.toString(files)), WebChromeClient.FileChooserParams.MODE_OPEN, word[1]);
                else if (word[0].equals("get")) get(host, word[1]);
                else if (word[0].equals("tap")) host.tap(word.length > 1 ? word[1] : null);
                else if (!line.isBlank()) System.out.println("? see AppHost's list of lines");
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
            for (Intent intent; (intent = Shadows.shadowOf(host.app).getNextStartedActivity()) != null; ) {
                String[] types = intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES);
                StringBuilder text = new StringBuilder("activity:");
                for (Object part : new Object[] {intent.getAction(), intent.getComponent(), intent.getData(),
                        intent.getType(), types == null ? null : Arrays.toString(types)}) {
                    if (part != null) text.append(' ').append(part);
                }
                System.out.println(text);
            }
        }
    }

    private static void get(Host host, String url) throws Exception {
        WebResourceResponse response = host.page.getWebViewClient().shouldInterceptRequest(host.webView,
                Host.request("GET", url));
        System.out.println(response.getStatusCode() + " " + response.getMimeType() + " "
                + response.getData().readAllBytes().length + " bytes");
    }
}
