/*
 * Plays the Android host inside one Robolectric test. create() resets the static state and records
 * every AudioCache broadcast, and start() builds or reuses a service and delivers a start command.
 * run() loops over the main looper, services started by the code, self-stopped services and
 * background tasks until all are quiet. AsyncTasks go through one background thread and are
 * counted in busy, which is how run() knows background work has finished. The static fields
 * outlive a test, so each test calls create() first.
 */
package com.pelridex.thentamilfmradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host part that Android plays, with Robolectric: it creates and starts the services that the
 * code starts, destroys those that stopped themselves, runs the main looper and waits for the
 * AsyncTasks until nothing is left to run. The start: mvn -q test -Dtest=AudioCacheHost
 * -Dintents="DOWNLOAD http://127.0.0.1:8000/a.mp3;SAVE_CACHE main"
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheHost {
    static final String PACKAGE = "com.pelridex.thentamilfmradio.";
    /**
     * Running services keyed by class name, held from their first start until they are destroyed,
     * as Android keeps at most one instance of each.
     */
    static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /** The AudioCache broadcasts, in the order they were sent. */
    static final List<Intent> broadcasts = new ArrayList<>();
    /**
     * The latest start id of each service, which a stopSelf id is compared against.
     */
    private static final Map<String, Integer> lastStartIds = new HashMap<>();
    /** AsyncTasks run one at a time, as Android's default executor runs them. */
    private static final ExecutorService background = Executors.newSingleThreadExecutor();
    /**
     * Counts tasks handed to the background thread and not yet finished. It rises before the
     * hand-off, so run() never sees zero while a task waits to start.
     */
    private static final AtomicInteger busy = new AtomicInteger();
    /**
     * One counter shared by all services, which is enough because only equality between a stopSelf
     * id and a service's last id matters.
     */
    private static int startId;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static Intent action(String name) {
        // An explicit intent to AudioCacheService whose action is
        // com.pelridex.thentamilfmradio.AudioCache.action. followed by the name.
        return new Intent(PACKAGE + "AudioCache.action." + name, null, app(), AudioCacheService.class);
    }

    /** The actions of the AudioCache broadcasts sent, without their prefix. */
    static List<String> sent() {
        List<String> list = new ArrayList<>();
        for (Intent intent : broadcasts) {
            list.add(intent.getAction().substring((PACKAGE + "AudioCache.broadcast.").length()));
        }
        return list;
    }

    /** Creates AudioCacheService, sends it START, and records the AudioCache broadcasts. */
    static AudioCacheService create() throws Exception {
        running.clear();
        broadcasts.clear();
        // A new process: LocalBroadcastManager's instance goes with the last one's receivers.
        Field field = LocalBroadcastManager.class.getDeclaredField("mInstance");
        field.setAccessible(true);
        field.set(null, null);
        // Replaces Robolectric's paused executor, so tasks really run on the background thread
        // while run() counts them.
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            busy.incrementAndGet();
            background.execute(() -> {
                try {
                    command.run();
                } finally {
                    busy.decrementAndGet();
                }
            });
        });
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "CANCELLED", "LOADED", "SAVED", "DELETED", "STATUS_CHANGE"}) {
            filter.addAction(PACKAGE + "AudioCache.broadcast." + name);
        }
        // Needed because the services add the default category to their broadcasts, and a filter
        // matches only intents whose categories it all holds.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // LocalBroadcastManager delivers on the main looper, so entries appear only when
                // run() idles it.
                broadcasts.add(intent);
            }
        }, filter);
        send(action("START"));
        return (AudioCacheService) running.get(AudioCacheService.class.getName()).get();
    }

    /** Starts a service with an intent, as Android would, creating it if it isn't running. */
    static void start(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            // create() calls onCreate once; later starts of the same running service reuse this
            // controller.
            controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            running.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        lastStartIds.put(name, startId);
    }

    static void send(Intent intent) throws Exception {
        start(intent);
        run();
    }

    /** Runs everything that is left: main looper, started services, background tasks. */
    static void run() throws Exception {
        for (;;) {
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric queues the intents the code passed to startService. Each one is started,
            // then the loop idles again for whatever that caused.
            Intent intent = shadowOf(app()).getNextStartedService();
            if (intent != null) {
                start(intent);
                continue;
            }
            boolean stopped = false;
            // Iterates a copy because matching entries are removed inside the loop. A service
            // started with ids 3 and 5 keeps running after stopSelf(3), while stopSelf(5) destroys
            // it.
            for (Map.Entry<String, ServiceController<? extends Service>> entry : new ArrayList<>(running.entrySet())) {
                // Android stops a service on stopSelf(id) only when id is its last start.
                if (shadowOf(entry.getValue().get()).isStoppedBySelf() && shadowOf(entry.getValue().get()).getStopSelfId() == lastStartIds.get(entry.getKey())) {
                    // Removed before destroy, so any service started from onDestroy is picked up
                    // in the next round.
                    running.remove(entry.getKey()).destroy();
                    stopped = true;
                }
            }
            // Finishes only when a whole round stopped nothing, no task is in flight and no
            // message waits on the main looper.
            if (!stopped && busy.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            Thread.sleep(5);
        }
    }

    /** The start: sends each of -Dintents ("ACTION [uri or file name]", split by ';') in turn. */
    @Test
    public void start() throws Exception {
        AudioCacheService service = create();
        List<String> uris = new ArrayList<>();
        for (String step : System.getProperty("intents", "").split(";")) {
            // DOWNLOAD x splits into the action DOWNLOAD and the argument x. An unset property or
            // a trailing semicolon gives an empty step, which is skipped.
            String[] words = step.trim().split(" +", 2);
            if (words[0].isEmpty()) {
                continue;
            }
            Intent intent = action(words[0]);
            if (words.length > 1) {
                // Actions ending in _CACHE take a file name; any other argument is a URI, which is
                // kept for the final report.
                if (words[0].endsWith("_CACHE")) {
                    intent.putExtra(PACKAGE + "extra.FILENAME", words[1]);
                } else {
                    intent.putExtra(PACKAGE + "extra.FROM_URI", words[1]);
                    uris.add(words[1]);
                }
            }
            send(intent);
        }
        for (Intent intent : broadcasts) {
            // Prints each broadcast as its action after the package prefix, then its extras with
            // keys cut to their last segment, such as AudioCache.broadcast.SAVED FILENAME=main.
            StringBuilder line = new StringBuilder(intent.getAction().substring(PACKAGE.length()));
            for (String key : intent.getExtras().keySet()) {
                line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(intent.getExtras().get(key));
            }
            System.out.println(line);
        }
        for (String uri : uris) {
            CacheItem item = service.getItem(uri);
            System.out.println(uri + ": status=" + item.status + " cached=" + item.cached + " path=" + item.path);
        }
    }
}
