package cz.ixnenia.android.hipmo.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (scripts/start.sh): Robolectric builds the App from the manifest, this launches
 * MainActivity through the launcher intent, does the host's part that Robolectric leaves out
 * (creating and starting the services that the app starts, and running the main looper for
 * -Dseconds), then prints the visible views and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static final Map<String, ServiceController<? extends Service>> SERVICES = new HashMap<>();
    /** The App the services in SERVICES belong to; each test has its own. */
    private static Application sServicesApp;

    /** Launches MainActivity as the launcher does. */
    public static MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // The app targets SDK 22: the host grants the manifest's permissions at install.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        run(Duration.ZERO);
        return activity;
    }

    /** Starts the services that the app asked for, and runs the main looper for the given time. */
    @SuppressWarnings("unchecked")
    public static void run(Duration time) {
        long end = System.nanoTime() + time.toNanos();
        if (sServicesApp != RuntimeEnvironment.getApplication()) {
            SERVICES.clear();
            sServicesApp = RuntimeEnvironment.getApplication();
        }
        do {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> service = SERVICES.get(name);
                if (service == null) {
                    try {
                        service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                    SERVICES.put(name, service);
                }
                service.withIntent(intent).startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.nanoTime() < end);
    }

    /** Threads of the given name, other than the earlier ones, still alive after up to 1 s each. */
    static int liveThreads(String name, Set<Thread> earlier) throws InterruptedException {
        int alive = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(name) && !earlier.contains(thread)) {
                thread.join(1000);
                alive += thread.isAlive() ? 1 : 0;
            }
        }
        return alive;
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        run(Duration.ofSeconds(Integer.getInteger("seconds", 5)));
        View root = activity.getWindow().getDecorView();
        print(root, "");
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to target/screen.png");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() > 0 && view.getId() >>> 24 != 0 ? safeName(view) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    private static String safeName(View view) {
        try {
            return " #" + view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
