/*
 * Helpers shared by the Robolectric tests: they start and reset the Backend server, pump the main
 * looper while background threads work, record the app's local broadcasts, run one service until
 * its end event, and read the texts on screen. The Backend is one static instance reused across
 * tests, and each backend() call empties it. runService builds on recordEvents and await, and
 * startedServices drains Robolectric's queue each time it is called.
 */
package com.valtarex.android;

import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.Backend;

import static org.robolectric.Shadows.shadowOf;

//the backend stand-in on the address the tests give the app, and waits for the app's threads
public class TestSupport {

    /**
     * Short class names in the form startedServices reports them, in the order MainActivity starts
     * the services.
     */
    public static final List<String> SYNC_SERVICES = Arrays.asList(".synch.UploadService", ".synch.DownloadService");

    private static Backend backend;

    /**
     * Starts the server once per JVM on the port of the URI in the valtarex.server system
     * property; a URI without a port gives -1. Every call empties files, tokens, partners and
     * requests, so each test begins with none, and synchronized stops two threads from starting
     * two servers.
     */
    public static synchronized Backend backend() throws Exception {
        if (backend == null) {
            backend = Backend.start(URI.create(System.getProperty("valtarex.server")).getPort());
        }
        backend.files.clear();
        backend.tokens.clear();
        backend.partners.clear();
        backend.requests.clear();
        return backend;
    }

    //runs the main looper until the condition holds, the app's threads working meanwhile
    public static void await(Condition condition) throws Exception {
        // At most 200 rounds of 50 ms, about ten seconds. Each round runs pending main-thread work
        // such as broadcasts and dialogs, then sleeps so background threads can progress.
        for (int i = 0; i < 200 && !condition.holds(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // One last idle and check, so a condition met during the final sleep still passes.
        ShadowLooper.idleMainLooper();
        if (!condition.holds()) {
            throw new AssertionError("timed out");
        }
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    //the events that the app broadcasts from now on
    public static List<Integer> recordEvents() {
        final List<Integer> events = new ArrayList<>();
        // The receiver listens for the action "intentKey" and is never unregistered; a broadcast
        // without the int "key" extra is recorded as -1.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getIntExtra("key", -1));
            }
        }, new IntentFilter("intentKey"));
        return events;
    }

    //starts the service with the intent the app sent, and waits for the event that ends its work
    public static List<Integer> runService(Intent intent, final int endEvent) throws Exception {
        // Recording starts before the service does, so no early event is lost.
        final List<Integer> events = recordEvents();
        @SuppressWarnings("unchecked")
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        // Sends start id 1 with no flags, like a first start from the system.
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
        await(new Condition() {
            public boolean holds() {
                return events.contains(endEvent);
            }
        });
        return events;
    }

    //the app's own services started since the last call
    public static List<String> startedServices() {
        List<String> names = new ArrayList<>();
        Intent intent;
        // Each read removes the intent from Robolectric's queue, so a call also clears earlier
        // starts before the next check.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Implicit intents have no component and are skipped.
            if (intent.getComponent() != null) {
                names.add(intent.getComponent().getShortClassName());
            }
        }
        return names;
    }

    public static String latestDialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Empty when no dialog was ever created or the latest one is no longer showing.
        return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
    }

    //the texts a screen shows, a line each
    public static String texts(View view) {
        // A GONE or INVISIBLE view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        String text = "";
        // Buttons are TextViews, so their labels count; empty text adds no line. Children follow
        // their parent depth-first, e.g. a visible group holding "A" and a gone view "B" yields
        // "A\n".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text = ((TextView) view).getText() + "\n";
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text += texts(((ViewGroup) view).getChildAt(i));
            }
        }
        return text;
    }
}
