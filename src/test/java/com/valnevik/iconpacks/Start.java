/*
 * Launches one activity of the pack under Robolectric and prints every text its window shows, one
 * per line. launch and texts also serve JobsTest, which uses them to start activities from
 * explicit intents and to read screens as string lists.
 */
package com.valnevik.iconpacks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the pack under Robolectric, the host here, the way Android starts it, and prints what the
 * screen shows: {@code mvn -q test -Dtest=Start [-Dactivity=IconPickerActivity]}. Without an
 * activity it starts the package's launcher intent.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Set with -Dactivity; the simple class name is joined to the package name to form the
        // component.
        String name = System.getProperty("activity");
        Intent intent = name == null ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, app.getPackageName() + "." + name);
        System.out.println(String.join("\n", texts(launch(intent).getWindow().getDecorView())));
    }

    /** Creates, starts and resumes the activity that the explicit intent names. */
    static Activity launch(Intent intent) throws ClassNotFoundException {
        // The intent must name a component, or getComponent returns null and this throws;
        // asSubclass rejects a class that is not an Activity.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** The texts a view shows, in order, grid cells included. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // An empty TextView reports its hint in brackets, for example "[Search apps or icons]".
        if (v instanceof TextView) out.add(((TextView) v).getText().length() > 0 ? ((TextView) v).getText().toString() : "[" + ((TextView) v).getHint() + "]");
        // Cells come from the adapter, one fresh view per position, so every item is read and not
        // just attached children; else-if keeps the grid's own children from being counted twice.
        if (v instanceof GridView) { GridView g = (GridView) v; for (int i = 0; i < g.getCount(); i++) out.addAll(texts(g.getAdapter().getView(i, null, g))); }
        else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }
}
