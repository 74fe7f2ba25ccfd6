package com.mivorio.dev137436.app374479;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import localserver.LocalServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The local server on a copy of stubs/server/www, and helpers to run what the app started. */
public class TestServer extends ExternalResource {
    public File root;
    HttpServer http;

    void startServer() throws IOException {
        root = Files.createTempDirectory("www").toFile();
        final java.nio.file.Path source = new File("stubs/server/www").toPath();
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(source)) {
            for (java.nio.file.Path file : (Iterable<java.nio.file.Path>) files::iterator) {
                Files.copy(file, root.toPath().resolve(source.relativize(file).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
        http = LocalServer.start(LocalServer.PORT, root);
    }

    private final java.util.List<ActivityController<?>> screens = new java.util.ArrayList<>();

    /** Starts the screen as Android would; the test's end ends it. */
    <T extends android.app.Activity> ActivityController<T> launch(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller;
    }

    @Override
    protected void after() {
        for (ActivityController<?> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        http.stop(0);
    }

    void serve(String name, String content) throws IOException {
        Files.write(new File(root, name).toPath(), content.getBytes("UTF-8"));
    }

    private static final java.util.List<Intent> started = new java.util.ArrayList<>();

    /** Takes the service commands that the app started for the class, keeping the others for later. */
    static java.util.List<Intent> takeStarted(Class<?> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent);
        }
        java.util.List<Intent> taken = new java.util.ArrayList<>();
        for (java.util.Iterator<Intent> it = started.iterator(); it.hasNext(); ) {
            Intent intent = it.next();
            if (intent.getComponent().getClassName().equals(serviceClass.getName())) {
                taken.add(intent);
                it.remove();
            }
        }
        return taken;
    }

    @Override
    protected void before() throws IOException {
        started.clear();
        startServer();
    }

    /** Runs the RssService that the app started last, as Android would. */
    static void runRssService() {
        java.util.List<Intent> commands = takeStarted(RssService.class);
        Intent rss = commands.get(commands.size() - 1);
        Robolectric.buildIntentService(RssService.class, rss).create().get().onHandleIntent(rss);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs, as Android would, every command the app started for the IntentService class. */
    static <T extends android.app.IntentService> int runIntentService(Class<T> serviceClass) throws Exception {
        java.util.List<Intent> commands = takeStarted(serviceClass);
        for (Intent command : commands) {
            T service = Robolectric.buildIntentService(serviceClass, command).create().get();
            java.lang.reflect.Method handle = serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, command);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return commands.size();
    }

    /** Picks a row's context-menu item as the user would: the group is the action, the id the row. */
    static void selectContextItem(android.app.Activity activity, final int group, final int row) {
        activity.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(0) {
            @Override
            public int getItemId() {
                return row;
            }

            @Override
            public int getGroupId() {
                return group;
            }
        });
    }

    /** Has each new MediaPlayer fail on a call in the wrong state, as a device's does. */
    static void strictPlayers() {
        org.robolectric.shadows.ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
    }

    /** The view's visibility every quarter second for two seconds, to tell a blinking label. */
    static java.util.Set<Integer> visibilitiesOverTwoSeconds(android.view.View view) {
        java.util.Set<Integer> seen = new java.util.HashSet<>();
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
            seen.add(view.getVisibility());
        }
        return seen;
    }

    /** Lets background loaders and the main looper run until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("condition not reached");
    }
}
