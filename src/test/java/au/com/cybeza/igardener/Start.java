package au.com.cybeza.igardener;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as Android would (not a test): the launcher activity from the
 * manifest, Allow on every permission the app asks for, the splash handing over to the menu. It
 * prints the texts and buttons of the screen shown and writes a screenshot.
 * Run: mvn -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    static String outputDirectory = "target";

    public static void main(String[] args) {
        if (args.length > 0) {
            outputDirectory = args[0];
        }
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws IOException {
        Activity menu = launch();
        System.out.println("Screen: " + menu.getClass().getSimpleName());
        print(menu.getWindow().getDecorView());
        File png = new File(outputDirectory, "screenshot.png");
        screenshot(menu, png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Starts the launcher activity and follows the app until it shows the menu.
     */
    public static Activity launch() {
        standIns();
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        Activity splash = startActivity(main.setClassName(app, launcher.activityInfo.name));
        Ui.idle(2000);
        return Ui.next(splash);
    }

    /**
     * Brings up the stand-in devices (stubs/), so that a user who starts the app finds them.
     */
    static void standIns() {
        standin.Air.add(new standin.OldLight("C4:7F:51:1A:2B:01", "L1A2B", standin.OldLight.COLOUR));
        standin.Air.add(new standin.IWaterController("C5:21:F0:00:00:01", 8));
        standin.Air.add(new standin.VibranceLight("A4:C1:38:5B:7E:01", standin.VibranceLight.COLOUR));
        standin.MediaLibrary.install("Evening", "Garden Party", "Moonlight");
    }

    /**
     * Creates the activity that the intent names, shows it and answers its permission requests
     * with Allow, as a user would.
     */
    public static Activity startActivity(Intent intent) {
        Activity activity = buildActivity(intent).setup().get();
        allowPermissions(activity);
        return activity;
    }

    /** The controller of the activity that the intent names. */
    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> buildActivity(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void allowPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request;
        ShadowActivity.PermissionsRequest answered = null;
        while ((request = shadowOf(activity).getLastRequestedPermission()) != null && request != answered) {
            answered = request;
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            ShadowLooper.idleMainLooper();
        }
    }

    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String kind = view instanceof android.widget.Button ? "[button] " : "";
            System.out.println("  " + kind + Ui.text(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }

    static void screenshot(Activity activity, File png) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
