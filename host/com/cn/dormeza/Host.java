/*
 * One loop carries the whole run: it advances the main looper in 100 ms steps and, after each
 * step, prints whatever became new since the last pass in toasts, the latest dialog and four
 * status TextViews. The screen class is looked up by name under the app's package, so the same
 * host serves any module that has it; the loop ends on the time limit or when the activity
 * finishes, and the activity is then taken through its teardown.
 */
package com.cn.dormeza;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The apps' host here: starts the module's app in Robolectric (its Application, then
 * activity.ControlActivity with -DshipId, -DselectShip and -DtotalShip as extras), serves the main
 * looper for -Dseconds, printing each toast and dialog the app shows and the status texts as they
 * change, then closes the activity. ./run.sh start runs it; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {
    private static final String[] STATUS_TEXTS = {"tvBattery", "tvVel", "tvVideoStatus", "tvObs"};

    @Test
    public void run() throws Exception {
        String app = RuntimeEnvironment.getApplication().getPackageName();
        Class<? extends Activity> screen = Class.forName(app + ".activity.ControlActivity").asSubclass(Activity.class);
        // System properties override the extras; unset ones fall back to ship 5, selection 0 and 3
        // ships.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("shipId", Integer.getInteger("shipId", 5))
                .putExtra("selectShip", Integer.getInteger("selectShip", 0))
                .putExtra("totalShip", Integer.getInteger("totalShip", 3));
        System.out.println("host: starting " + app + " with " + intent.getExtras());
        // setup() takes the activity through create, start and resume and makes it visible before
        // the loop begins.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        Activity activity = controller.get();
        Map<String, String> texts = new HashMap<>();
        int toasts = 0;
        Dialog dialog = null;
        // The limit is wall-clock time, 30 s by default; each pass idles the looper 100 ms and
        // also sleeps 100 ms.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 30);
        while (System.currentTimeMillis() < end && !activity.isFinishing()) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
            // toasts counts the toasts already printed, so each toast is printed once however many
            // passes see it.
            for (; toasts < shown.size(); toasts++)
                System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
            // The assignment inside the test records the newest dialog, so a dialog is printed
            // once when first seen showing; one that is already hidden when first seen is recorded
            // and never printed.
            if (ShadowDialog.getLatestDialog() != dialog && (dialog = ShadowDialog.getLatestDialog()).isShowing())
                System.out.println("dialog: " + textsOf(dialog.getWindow().getDecorView(), new ArrayList<String>()));
            for (String name : STATUS_TEXTS) {
                TextView view = activity.findViewById(activity.getResources().getIdentifier(name, "id", app));
                String text = view.getText().toString();
                // put returns the previous text, null on the first pass, so a text is printed when
                // it changes and is not empty.
                if (!text.equals(texts.put(name, text)) && !text.isEmpty())
                    System.out.println(name + ": " + text);
            }
            Thread.sleep(100);
        }
        System.out.println("host: closing");
        // Runs the activity's pause, stop and destroy in lifecycle order.
        controller.pause().stop().destroy();
    }

    private static List<String> textsOf(View view, List<String> texts) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        // Depth-first, each view before its children, so the texts come out in view-tree order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            textsOf(((ViewGroup) view).getChildAt(i), texts);
        return texts;
    }
}
