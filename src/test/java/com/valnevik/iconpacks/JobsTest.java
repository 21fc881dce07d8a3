/*
 * Exercises the pack's activities under Robolectric by driving their real views and dialogs, then
 * checking what they show, return and start. Each test launches an activity through Start.launch
 * or Robolectric.buildActivity. It then walks the view tree with find, click and Start.texts, and
 * inspects dialogs through ShadowDialog. Dialog buttons post their work, so press idles the main
 * looper before the test asserts anything. BrokenCatalog replaces the activity's asset source to
 * drive the failure paths, and the last test reads the packaged XML resources to check they agree
 * with the assets and drawables.
 */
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
import android.content.res.XmlResourceParser;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Application context for every test; resources, the package manager and the launch intent all
     * come from it.
     */
    final Context app = RuntimeEnvironment.getApplication();

    /** The pack as its launcher icon starts it. */
    MainActivity open() throws ClassNotFoundException {
        // The launch intent names an explicit component, and the cast throws ClassCastException if
        // that component is not a MainActivity.
        return (MainActivity) Start.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    static View screen(Activity a) { return a.findViewById(android.R.id.content); }

    /**
     * Depth-first, pre-order search: returns the view itself if it matches, otherwise the first
     * match among the children in order, or null when none exists.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { T t = find(((ViewGroup) v).getChildAt(i), type); if (t != null) return t; }
        return null;
    }

    /** Clicks the button that reads label. */
    static void click(View v, String label) {
        // Matches only the exact full text, and clicks every such view in the tree, not just the
        // first, because recursion carries on into sibling branches.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(label)) v.performClick();
        else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) click(((ViewGroup) v).getChildAt(i), label);
    }

    /** Clicks a dialog button and runs what it posts. */
    static void press(int button) { dialog().getButton(button).performClick(); shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Latest dialog shown by any activity; the cast throws if it was not an AlertDialog, and press
     * throws when no dialog has been shown.
     */
    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    /**
     * Builds a fake launcher entry; nonLocalizedLabel lets the label load without any resources in
     * the fake package.
     */
    static ResolveInfo activity(String pkg, String name, String label) {
        ResolveInfo r = new ResolveInfo(); r.activityInfo = new ActivityInfo();
        r.activityInfo.packageName = pkg; r.activityInfo.name = name; r.nonLocalizedLabel = label;
        return r;
    }

    /** A catalog that names a drawable the pack lacks. */
    public static class BrokenCatalog extends MainActivity {
        /**
         * Returns a one-entry catalog whose drawable the pack lacks, and throws an IOException
         * carrying the asset name for every other asset.
         */
        @Override String asset(String n) throws IOException {
            if (n.equals("catalog.json")) return "[{\"name\":\"Ghost\",\"drawable\":\"icon_ghost\"}]";
            throw new IOException(n);
        }
    }

    /**
     * The search box starts empty, so Start.texts reports its hint in brackets, and the first two
     * grid cells follow the header and buttons.
     */
    @Test public void opensThePack() throws Exception {
        MainActivity a = open();
        assertEquals(Arrays.asList("VALNEVIK", "Blood Icons", "12 icons \u2022 Fully offline \u2022 v1.0", "How to apply", "About & coverage",
                "[Search apps or icons]", "Clock", "Calendar"), Start.texts(screen(a)).subList(0, 8));
        GridView grid = find(screen(a), GridView.class);
        assertEquals(12, grid.getCount());
        // Each cell is a ViewGroup whose first child is the ImageView; position 11, the last of
        // twelve, must be built from the icon_video drawable.
        ImageView cell = (ImageView) ((ViewGroup) grid.getAdapter().getView(11, null, grid)).getChildAt(0);
        assertEquals(id("icon_video", "drawable"), shadowOf(cell.getDrawable()).getCreatedFromResId());
    }

    /**
     * The missing drawable must leave an error label, an empty grid and a dialog whose message is
     * the exception's toString.
     */
    @Test public void missingDrawableShowsTheError() {
        BrokenCatalog a = Robolectric.buildActivity(BrokenCatalog.class).setup().get();
        assertTrue(Start.texts(screen(a)).contains("Unable to load icons"));
        assertEquals(0, find(screen(a), GridView.class).getCount());
        assertEquals("java.io.IOException: Missing icon: icon_ghost", shadowOf(dialog()).getMessage().toString());
    }

    @Test public void searchFiltersByNameOrDrawable() throws Exception {
        MainActivity a = open();
        EditText search = find(screen(a), EditText.class);
        GridView grid = find(screen(a), GridView.class);
        // Mixed case shows that matching ignores case: "cLoCk" leaves exactly Clock, and the count
        // reads "1 of 12 icons".
        search.setText("cLoCk");
        assertEquals("1 of 12 icons", a.count.getText().toString());
        assertEquals("Clock", ((MainActivity.Entry) grid.getAdapter().getItem(0)).name);
        // A drawable-name fragment rather than a display name, whose first hit is Camera.
        search.setText("instant_");
        assertEquals("Camera", ((MainActivity.Entry) grid.getAdapter().getItem(0)).name);
        search.setText("");
        assertEquals("12 of 12 icons", a.count.getText().toString());
    }

    /**
     * After filtering by "GA", position 1 is the second match, Games. In browse mode a tap only
     * previews, so the dialog shows the name and an ImageView while the activity stays open.
     */
    @Test public void tapPreviewsTheIcon() throws Exception {
        MainActivity a = open();
        GridView grid = find(screen(a), GridView.class);
        find(screen(a), EditText.class).setText("GA");
        grid.performItemClick(null, 1, 1);
        assertEquals("Games", shadowOf(dialog()).getTitle().toString());
        assertTrue(shadowOf(dialog()).getView() instanceof ImageView);
        assertFalse(a.isFinishing());
    }

    @Test public void pickReturnsTheIcon() throws Exception {
        // The three starts the pick mode must honour: the picker activity by class, and
        // MainActivity reached either with the pick action or with the custom-picker category.
        Intent[] starts = {new Intent(app, IconPickerActivity.class), new Intent("org.adw.launcher.icons.ACTION_PICK_ICON").setClass(app, MainActivity.class),
                new Intent("com.novalauncher.THEME").addCategory("com.novalauncher.category.CUSTOM_ICON_PICKER").setClass(app, MainActivity.class)};
        for (Intent start : starts) {
            Activity a = Start.launch(start);
            assertFalse(Start.texts(screen(a)).contains("How to apply"));
            // With no filter, position 2 is the third catalog entry, whose drawable the result
            // names as icon_chat.
            find(screen(a), GridView.class).performItemClick(null, 2, 2);
            assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
            Intent r = shadowOf(a).getResultIntent();
            Bitmap b = r.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
            assertEquals(256, b.getWidth()); assertEquals(256, b.getHeight());
            // Flattens the whole result intent, bitmap included, to measure the bytes a caller
            // would receive.
            Parcel p = Parcel.obtain(); r.writeToParcel(p, 0);
            assertTrue(p.dataSize() + " bytes", p.dataSize() < 1024 * 1024); // binder's transaction buffer
            p.recycle();
            assertEquals("com.valnevik.iconpacks:drawable/icon_chat", ((Intent.ShortcutIconResource) r.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE)).resourceName);
            assertEquals("icon_chat", r.getStringExtra("icon"));
            // Picking finishes the activity so the caller gets the result at once.
            assertTrue(a.isFinishing());
        }
    }

    @Test public void homeAppSettingsOpensSettings() throws Exception {
        MainActivity a = open();
        click(screen(a), "How to apply");
        assertEquals("Apply your icon pack", shadowOf(dialog()).getTitle().toString());
        // Robolectric accepts any start at this point, so the first neutral press must launch the
        // home-settings action.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        // From here on, a start that no activity resolves throws ActivityNotFoundException. Only
        // the general settings action is registered, so the dialog must fall back to it.
        shadowOf(a.getApplication()).checkActivities(true);
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_SETTINGS), activity("com.android.settings", "com.android.settings.Settings", "Settings"));
        click(screen(a), "How to apply");
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test public void coverageReportsAndShares() throws Exception {
        Intent launchers = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Registered on the application's package manager before the activity is built, so the
        // coverage check sees these two launcher apps.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launchers, activity("com.android.settings", "com.android.settings.Settings", "Settings"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launchers, activity("org.notes", "org.notes.Main", "Notes"));
        MainActivity a = open();
        click(screen(a), "About & coverage");
        press(DialogInterface.BUTTON_NEUTRAL);
        String report = shadowOf(dialog()).getMessage().toString();
        // One of the two apps counts as matching, and Notes is listed after a blank line with its
        // ComponentName string.
        assertTrue(report, report.startsWith("1 matching launcher activities\n"));
        assertTrue(report, report.contains("\n\nNotes\nComponentInfo{org.notes/org.notes.Main}"));
        // The second neutral press, now on the report dialog, shares the report.
        press(DialogInterface.BUTTON_NEUTRAL);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an intent whose text extra is exactly the report.
        assertEquals(report, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // BrokenCatalog's asset throws for every name except the catalog, so the coverage check
        // cannot read its data and must only show a toast.
        Robolectric.buildActivity(BrokenCatalog.class).setup().get().checkApps();
        assertEquals("Could not check coverage", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Returns 0 when the pack has no resource of that name and type.
     */
    int id(String name, String type) { return app.getResources().getIdentifier(name, type, app.getPackageName()); }

    List<String> items(String xml, String attr) throws Exception {
        XmlResourceParser x = app.getResources().getXml(id(xml, "xml"));
        List<String> out = new ArrayList<>();
        // Walks the compiled XML once and takes attr from every item tag; an item without that
        // attribute adds null.
        for (int e = x.next(); e != XmlPullParser.END_DOCUMENT; e = x.next()) if (e == XmlPullParser.START_TAG && x.getName().equals("item")) out.add(x.getAttributeValue(null, attr));
        return out;
    }

    /**
     * Checks the manifest and resource wiring that launchers read: the app label and icon, the
     * theme action reaching MainActivity, and both pick entries reaching IconPickerActivity.
     */
    @Test public void launchersFindAndApplyThePack() throws Exception {
        PackageManager pm = app.getPackageManager();
        assertEquals("ValneVik Blood Icons", app.getApplicationInfo().loadLabel(pm).toString());
        assertEquals(id("pack_icon", "drawable"), app.getApplicationInfo().icon);
        assertEquals(MainActivity.class.getName(), pm.queryIntentActivities(new Intent("org.adw.launcher.THEMES"), 0).get(0).activityInfo.name);
        assertEquals(IconPickerActivity.class.getName(), pm.queryIntentActivities(new Intent("org.adw.launcher.icons.ACTION_PICK_ICON"), 0).get(0).activityInfo.name);
        Intent nova = new Intent("com.novalauncher.THEME").addCategory("com.novalauncher.category.CUSTOM_ICON_PICKER");
        assertEquals(IconPickerActivity.class.getName(), pm.queryIntentActivities(nova, 0).get(0).activityInfo.name);
        // List equality, so appfilter's component entries must match components.txt line for line,
        // in order and with duplicates.
        assertEquals(Arrays.asList(open().asset("components.txt").split("\n")), items("appfilter", "component"));
        List<String> drawables = items("drawable", "drawable");
        assertEquals(12, drawables.size());
        drawables.addAll(items("appfilter", "drawable"));
        // Every drawable named in either XML file must exist; a getIdentifier result of 0 fails
        // with the drawable name as the message.
        for (String d : drawables) assertTrue(d, id(d, "drawable") != 0);
    }
}
