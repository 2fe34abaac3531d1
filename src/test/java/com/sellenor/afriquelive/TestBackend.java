package com.sellenor.afriquelive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sellenor.afriquelive.config.Config;
import com.sellenor.afriquelive.services.PlaybackService;
import com.sellenor.stub.BackendServer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test support: the back-end stand-in on a free port, and waiting as a device would. */
public final class TestBackend {
    private static int sPort;
    private static final Map<String, Service> sServices = new HashMap<String, Service>();

    private TestBackend() {
    }

    /**
     * Starts the stand-in once per class loader and points the app at it; the services of an
     * earlier test are destroyed, and the host's part is set up anew.
     */
    public static synchronized void start() {
        for (Service service : sServices.values()) {
            service.onDestroy();
        }
        sServices.clear();
        try {
            // each test is a new process: no database helper of an earlier application
            java.lang.reflect.Field db = AfriqueliveDbFactory.class.getDeclaredField("mInstance");
            db.setAccessible(true);
            db.set(null, null);
            if (sPort == 0) {
                try (ServerSocket socket = new ServerSocket(0)) {
                    sPort = socket.getLocalPort();
                }
                BackendServer.start(sPort, new File("stubs/server/data"));
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Config.BASE_URL = "http://127.0.0.1:" + sPort + "/";
        host();
    }

    /**
     * The host's part of services: the player is there to bind to, as with BIND_AUTO_CREATE, and
     * each service the app starts is created and handed its intent (see await).
     */
    private static void host() {
        Application app = RuntimeEnvironment.getApplication();
        PlaybackService player = (PlaybackService) runService(new Intent(app, PlaybackService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlaybackService.class), player.onBind(null));
    }

    private static Service runService(Intent intent) {
        String name = intent.getComponent().getClassName();
        Service service = sServices.get(name);
        try {
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent)
                        .create().get();
                sServices.put(name, service);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    /** Points the app at a port where nothing listens. */
    public static void unreachable() {
        try (ServerSocket socket = new ServerSocket(0)) {
            Config.BASE_URL = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper, its clock moving with real time that worker threads are given, until the condition holds or 10 s
     * pass; returns whether it held.
     */
    public static boolean await(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Intent started;
                while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                    runService(started);
                }
                if (Boolean.TRUE.equals(condition.call())) {
                    return true;
                }
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                Thread.sleep(50);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the main looper and worker threads run for the given real time. */
    public static void settle(long millis) {
        final long end = System.currentTimeMillis() + millis;
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() >= end;
            }
        });
    }
}
