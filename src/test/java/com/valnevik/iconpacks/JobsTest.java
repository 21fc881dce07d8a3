package com.valnevik.iconpacks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    final Context app = RuntimeEnvironment.getApplication();

    /** The pack as its launcher icon starts it. */
    MainActivity open() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { T t = find(((ViewGroup) v).getChildAt(i), type); if (t != null) return t; }
        return null;
    }

    /** Clicks the button that reads label. */
    static void click(View v, String label) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(label)) v.performClick();
        else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) click(((ViewGroup) v).getChildAt(i), label);
    }

    /** Clicks a dialog button and runs what it posts. */
    static void press(int button) { dialog().getButton(button).performClick(); shadowOf(Looper.getMainLooper()).idle(); }

    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    static ResolveInfo activity(String pkg, String name, String label) {
        ResolveInfo r = new ResolveInfo(); r.activityInfo = new ActivityInfo();
        r.activityInfo.packageName = pkg; r.activityInfo.name = name; r.activityInfo.applicationInfo = RuntimeEnvironment.getApplication().getApplicationInfo(); r.nonLocalizedLabel = label;
        return r;
    }

    /** A catalog that names a drawable the pack lacks. */
    public static class BrokenCatalog extends MainActivity {
        @Override String asset(String n) throws IOException {
            if (n.equals("catalog.json")) return "[{\"name\":\"Ghost\",\"drawable\":\"icon_ghost\"}]";
            throw new IOException(n);
        }
    }

    @Test public void opensThePack() {
        MainActivity a = open();
        assertEquals(java.util.Arrays.asList("VALNEVIK", "Blood Icons", "12 icons \u2022 Fully offline \u2022 v1.0", "How to apply", "About & coverage",
                "[Search apps or icons]", "Clock", "Calendar"), Start.texts(a.findViewById(android.R.id.content)).subList(0, 8));
        GridView grid = find(a.findViewById(android.R.id.content), GridView.class);
        assertEquals(12, grid.getCount());
        ImageView cell = (ImageView) ((ViewGroup) grid.getAdapter().getView(11, null, grid)).getChildAt(0);
        assertEquals(app.getResources().getIdentifier("icon_video", "drawable", app.getPackageName()), shadowOf(cell.getDrawable()).getCreatedFromResId());
    }

    @Test public void missingDrawableShowsTheError() {
        BrokenCatalog a = Robolectric.buildActivity(BrokenCatalog.class).setup().get();
        assertTrue(Start.texts(a.findViewById(android.R.id.content)).contains("Unable to load icons"));
        assertEquals(0, find(a.findViewById(android.R.id.content), GridView.class).getCount());
        assertEquals("java.io.IOException: Missing icon: icon_ghost", shadowOf(dialog()).getMessage().toString());
    }

    @Test public void searchFiltersByNameOrDrawable() {
        MainActivity a = open();
        EditText search = find(a.findViewById(android.R.id.content), EditText.class);
        GridView grid = find(a.findViewById(android.R.id.content), GridView.class);
        search.setText("cLoCk");
        assertEquals("1 of 12 icons", a.count.getText().toString());
        assertEquals("Clock", ((MainActivity.Entry) grid.getAdapter().getItem(0)).name);
        search.setText("instant_");
        assertEquals("Camera", ((MainActivity.Entry) grid.getAdapter().getItem(0)).name);
        search.setText("");
        assertEquals("12 of 12 icons", a.count.getText().toString());
    }

    @Test public void tapPreviewsTheIcon() {
        MainActivity a = open();
        GridView grid = find(a.findViewById(android.R.id.content), GridView.class);
        find(a.findViewById(android.R.id.content), EditText.class).setText("GA");
        grid.performItemClick(null, 1, 1);
        assertEquals("Games", shadowOf(dialog()).getTitle().toString());
        assertTrue(shadowOf(dialog()).getView() instanceof ImageView);
        assertFalse(a.isFinishing());
    }

    @Test public void pickReturnsTheIcon() throws Exception {
        Intent[] starts = {new Intent(app, IconPickerActivity.class), new Intent("org.adw.launcher.icons.ACTION_PICK_ICON").setClass(app, MainActivity.class),
                new Intent("com.novalauncher.THEME").addCategory("com.novalauncher.category.CUSTOM_ICON_PICKER").setClass(app, MainActivity.class)};
        for (Intent start : starts) {
            Activity a = Start.launch(start);
            assertFalse(Start.texts(a.findViewById(android.R.id.content)).contains("How to apply"));
            find(a.findViewById(android.R.id.content), GridView.class).performItemClick(null, 2, 2);
            assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
            Intent r = shadowOf(a).getResultIntent();
            Bitmap b = r.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
            assertEquals(512, b.getWidth()); assertEquals(512, b.getHeight());
            assertEquals("com.valnevik.iconpacks:drawable/icon_chat", ((Intent.ShortcutIconResource) r.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE)).resourceName);
            assertEquals("icon_chat", r.getStringExtra("icon"));
            assertTrue(a.isFinishing());
        }
    }

    @Test public void homeAppSettingsOpensSettings() {
        MainActivity a = open();
        View screen = a.findViewById(android.R.id.content);
        click(screen, "How to apply");
        assertEquals("Apply your icon pack", shadowOf(dialog()).getTitle().toString());
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        shadowOf(a.getApplication()).checkActivities(true);
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_SETTINGS), activity("com.android.settings", "com.android.settings.Settings", "Settings"));
        click(screen, "How to apply");
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }
}
