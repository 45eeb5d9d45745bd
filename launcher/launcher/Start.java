/*
 * Command-line entry that runs one JUnit test inside Robolectric to drive the app the way a user
 * would. main hands its arguments to the sandboxed test through a system property, starts the
 * Stubs servers and runs open. Afterwards it prints any failures and what Stubs.race recorded,
 * then exits with 0 or 1. open grants permissions, writes pref arguments and builds the activity
 * with the other key=value pairs as extras. It advances the app through Host after each click or
 * GPS fix, then renders the window to a PNG and prints its visible texts.
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import stubs.Stubs;

/**
 * The README's start: starts the server stand-ins, boots the app in Robolectric (its host here),
 * opens the activity named by the first argument (default MainActivity), taps the views named by
 * "click=idName" arguments, gives GPS fixes near "gps=lat,lon", passes "key=value" arguments as string extras, then saves a PNG of the
 * screen to target/screen.png and prints the visible texts. "pref:name=value" arguments are string
 * prefs the user already has in the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.lanrodex.AnalyticsApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class Start {
    /**
     * Runs outside the sandbox, so only the system property, not a static field, carries the
     * arguments into open.
     */
    public static void main(String[] args) throws Exception {
        // The test below runs in Robolectric's sandbox class loader, which has its own copy of
        // this class's statics; the arguments reach it through a system property.
        System.setProperty("launcher.args", String.join("\n", args));
        // The servers start before the test so the app's first requests find them. They are
        // stopped only after their counts are printed.
        Stubs.startAll(new File("target/stubs.jks"));
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.out.println("Race server held: requests " + Stubs.race.requests() + ", quits " + Stubs.race.quits());
        for (String arg : args) {
            // For each pref:idd=TOKEN argument, the token is the text after the 9-character prefix
            // (pref:idd=abc gives abc), and the positions the race server holds for it are
            // printed.
            if (arg.startsWith("pref:idd=")) {
                System.out.println("Race server held: positions of token " + arg.substring(9) + " " + Stubs.race.positions(arg.substring(9)));
            }
        }
        Stubs.stopAll();
        // Exits with 0 only when the test passed, which also ends any threads still running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void open() throws Exception {
        String joined = System.getProperty("launcher.args", "");
        // An empty property means no arguments, because splitting it would give one empty string
        // instead.
        String[] arguments = joined.isEmpty() ? new String[0] : joined.split("\n");
        // Only a first argument without = names the activity. "SettingsActivity click=btnStart"
        // opens SettingsActivity, while "click=btnStart" alone opens MainActivity.
        String name = arguments.length > 0 && !arguments[0].contains("=") ? arguments[0] : "MainActivity";
        Application app = RuntimeEnvironment.getApplication();
        // The user allows the permissions the app asks for in the system's dialogs
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Intent intent = new Intent();
        intent.setClassName(app, "com.lanrodex." + name);
        for (String arg : arguments) {
            String[] kv = arg.split("=", 2);
            // Prefs are committed synchronously before the activity is built, so its onCreate
            // already reads them.
            if (kv.length == 2 && kv[0].startsWith("pref:")) {
                // "pref:name=value": a string pref the user already has in the app (file "pref")
                RuntimeEnvironment.getApplication().getSharedPreferences("pref", 0).edit().putString(kv[0].substring(5), kv[1]).commit();
            } else if (kv.length == 2 && !kv[0].equals("click")) {
                intent.putExtra(kv[0], kv[1]);
            }
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName("com.lanrodex." + name);
        // setup takes the activity through create, start and resume before Host first advances the
        // app.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        Activity activity = controller.get();
        // One second lets resume-time broadcasts, service starts and WorkManager setup settle
        // before any click.
        Host.run(1000);
        for (String arg : arguments) {
            // Clicks and GPS arguments are applied in the order they were given.
            if (arg.startsWith("click=")) {
                int id = activity.getResources().getIdentifier(arg.substring(6), "id", "com.lanrodex");
                activity.findViewById(id).performClick();
                // Six seconds of run after each click let the work the click starts finish before
                // the next argument.
                Host.run(6000);
            } else if (arg.startsWith("gps=")) {
                // The phone's GPS: a fix a second, sailing north from lat,lon
                String[] latLon = arg.substring(4).split(",");
                // Each of the five fixes is 0.0001 degrees of latitude, about 11 m, north of the
                // last, and one second of run follows each, so the app sees a 1 Hz track.
                for (int i = 0; i < 5; i++) {
                    Location fix = new Location(LocationManager.GPS_PROVIDER);
                    fix.setLatitude(Double.parseDouble(latLon[0]) + i * 0.0001);
                    fix.setLongitude(Double.parseDouble(latLon[1]));
                    fix.setAccuracy(5f);
                    fix.setTime(System.currentTimeMillis());
                    shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
                    Host.run(1000);
                }
            }
        }
        View root = activity.getWindow().getDecorView();
        // The decor view is measured and laid out at exactly 480 by 800 pixels, so the picture
        // does not depend on any display size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // The native graphics mode set on the class is what makes this draw produce real pixels.
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/screen.png; visible texts:");
        printTexts(root);
        // Services are destroyed here, before main prints the race server's counts.
        Host.stopAll();
    }

    /**
     * Walks the view tree depth first in child order and prints each non-empty text. A view that
     * is not VISIBLE hides its whole subtree.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
