/*
 * Drives the Cordova JavaScript bridge from the page's side, so tests can call plugins and see
 * what native code sends back. The constructor answers the gap_init prompt to get the bridge
 * secret, and then looks up the _cordovaNative interface that every later call goes through with
 * that secret. exec, result and scripts all pass the bridge's reply text to read, which is the one
 * parser. read files plugin results in a map keyed by callback id and appends script messages to a
 * buffer. awaitResult pumps the main thread until result finds an entry for its id.
 */
package com.belnorio;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.PluginResult;

/**
 * A shop page in a Cordova web view: it opens the bridge and calls plugins as cordova.js does
 * (_cordovaNative.exec), and reads the results and scripts the bridge hands back to it.
 */
final class Page {

    private final ExposedJsApi bridge;
    /**
     * Parsed from the prompt's answer and passed on every exec and retrieveJsMessages call.
     */
    private final int secret;
    /**
     * Keyed by callback id; a later result for the same id replaces the earlier one.
     */
    private final Map<String, String> results = new HashMap<>();
    /**
     * Holds the script text of "J" messages, one per line, until scripts() drains it.
     */
    private final StringBuilder scripts = new StringBuilder();
    private int calls;

    /**
     * The page at url opens the bridge of a Cordova web view (cordova.js's gap_init prompt), in
     * bridge mode 0: the page polls for results.
     */
    Page(WebView view, String url) {
        // The callback does nothing; the chrome client confirms the prompt with the secret as its
        // string result, which is read back below.
        JsPromptResult prompt = new JsPromptResult(result -> { });
        shadowOf(view).getWebChromeClient().onJsPrompt(view, url, "", "gap_init:0", prompt);
        // If the answer is not a decimal integer, parseInt throws and no Page can be built.
        secret = Integer.parseInt(prompt.getStringResult());
        bridge = (ExposedJsApi) shadowOf(view).getJavascriptInterface("_cordovaNative");
    }

    /** cordova.exec(success, error, service, action, args); gives the call's callback id. */
    String exec(String service, String action, String args) throws Exception {
        // Pre-increment, so the first call to "Payment" gets the id "Payment1" and the next call
        // gets "Payment2".
        String id = service + ++calls;
        // exec's reply can already hold queued messages, including a result the plugin sent at
        // once; reading it here is why result() works right after exec without waiting.
        read(bridge.exec(secret, service, action, id, args));
        return id;
    }

    /** The call's last result so far, as "STATUS payload" (e.g. "OK true"); null while it has none. */
    String result(String id) throws Exception {
        // Returns null until some reply has carried a result for id.
        read(bridge.retrieveJsMessages(secret, false));
        return results.get(id);
    }

    /** The scripts native code ran in the page since the last call, e.g. fired window events. */
    String scripts() throws Exception {
        read(bridge.retrieveJsMessages(secret, false));
        String ran = scripts.toString();
        // Emptying the buffer makes the next call report only scripts that ran afterwards.
        scripts.setLength(0);
        return ran;
    }

    /** Runs the main thread until the call has a result, and gives it. */
    String awaitResult(String id) throws Exception {
        // The lambda can't throw checked exceptions, so a failed read becomes an AssertionError
        // and fails the test.
        Host.idleUntil(() -> {
            try {
                return result(id) != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        return result(id);
    }

    // Messages are "<length> <message>"; a plugin result is "S|F<keep><status> <callbackId> <payload>".
    private void read(String messages) throws Exception {
        // Example: "16 S01 Payment1 sOK" gives length 16, so end is 2+1+16=19 and the message is
        // "S01 Payment1 sOK". Its status ordinal is "1" (OK), its id is "Payment1" and its payload
        // "sOK" becomes "OK", so "OK OK" is stored.
        int at = 0;
        // A '*' ends the parsed part of the reply; a null reply is skipped.
        while (messages != null && at < messages.length() && messages.charAt(at) != '*') {
            int space = messages.indexOf(' ', at);
            int end = space + 1 + Integer.parseInt(messages.substring(at, space));
            String message = messages.substring(space + 1, end);
            at = end;
            if (message.charAt(0) == 'J') {
                scripts.append(message.substring(1)).append('\n');
                continue;
            }
            int idStart = message.indexOf(' ') + 1;
            int idEnd = message.indexOf(' ', idStart);
            // The status is the decimal ordinal between the keep flag at index 1 and the first
            // space, used as an index into PluginResult.Status.values().
            PluginResult.Status status = PluginResult.Status.values()[Integer.parseInt(message.substring(2, idStart - 1))];
            String payload = message.substring(idEnd + 1);
            // Strips the 's' string and 'n' number type prefixes and spells out 't' and 'f'; any
            // other payload is kept as sent.
            if (payload.startsWith("s") || payload.startsWith("n")) {
                payload = payload.substring(1);
            } else if (payload.equals("t") || payload.equals("f")) {
                payload = payload.equals("t") ? "true" : "false";
            }
            // trim leaves only the status name when the payload is empty, e.g. "OK".
            results.put(message.substring(idStart, idEnd), (status.name() + " " + payload).trim());
        }
        // A trailing '*' means more messages are waiting, so read fetches again, recursively,
        // until a reply lacks it.
        if (messages != null && messages.endsWith("*")) {
            read(bridge.retrieveJsMessages(secret, false));
        }
    }
}
