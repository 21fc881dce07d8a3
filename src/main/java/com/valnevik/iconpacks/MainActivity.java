/*
 * Builds a single-screen icon catalog in code: onCreate reads catalog.json into all, copies it
 * into shown, and IconAdapter draws shown in a grid. Each keystroke in the search field rebuilds
 * shown from all and refreshes the adapter. A tapped cell either returns the icon to the caller
 * and finishes (pick mode) or opens a preview dialog. In browse mode, two buttons open setup and
 * about dialogs, and about leads to a coverage check that compares installed launcher activities
 * with components.txt.
 */
package com.valnevik.iconpacks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses change the mode by overriding isPicking; IconPickerActivity always returns true, so
 * it picks even when started without a pick action.
 */
public class MainActivity extends Activity {
    /**
     * name is the label shown and searched, drawable is the resource name from catalog.json, and
     * id is that name resolved through getIdentifier; onCreate never stores an Entry whose id is
     * 0.
     */
    static class Entry { String name, drawable; int id; Entry(String name,String drawable,int id){this.name=name;this.drawable=drawable;this.id=id;} }
    /**
     * Holds the catalog entries in file order; it is filled in onCreate and only read afterwards.
     */
    final ArrayList<Entry> all = new ArrayList<>();
    /**
     * The filtered subset the grid displays; grid positions index into this list, so every change
     * to it is followed by adapter.notifyDataSetChanged.
     */
    final ArrayList<Entry> shown = new ArrayList<>();
    /**
     * Both are set in onCreate before the catalog loads and are used again by the search listener.
     */
    IconAdapter adapter; TextView count;

    // Launchers open the picker through an icon-pick action or Nova's custom picker category.
    protected boolean isPicking(){
        // Reads the current intent on every call, so the grid click checks the mode again at the
        // moment an item is tapped.
        String action = getIntent().getAction();
        return (action!=null && (action.endsWith("ACTION_PICK_ICON") || action.endsWith("PICK_ICON"))) ||
        getIntent().hasCategory("com.novalauncher.category.CUSTOM_ICON_PICKER");
    }
    /**
     * dp adds .5 before truncating so it rounds to the nearest pixel: 18 dp at density 2.75 gives
     * 49.5 + .5 = 50. renderIcon always draws at 256×256 pixels, whatever the screen density,
     * so the picked icon stays well inside the binder transaction buffer of a result intent.
     */
    int dp(float v){return (int)(v*getResources().getDisplayMetrics().density+.5f);}    Bitmap renderIcon(int id){    android.graphics.drawable.Drawable d = getDrawable(id);    Bitmap bitmap =    Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);    d.setBounds(0, 0, 256, 256);    d.draw(new Canvas(bitmap));    return bitmap;}
    /**
     * Reads the whole asset into memory in 8 KB chunks and decodes it as UTF-8; a missing asset
     * throws IOException to the caller, and try-with-resources closes both streams either way.
     */
    String asset(String n) throws IOException { try(InputStream in=getAssets().open(n); ByteArrayOutputStream b=new ByteArrayOutputStream()){ byte[] x=new byte[8192]; int r; while((r=in.read(x))!=-1)b.write(x,0,r); return b.toString("UTF-8"); } }
    /**
     * The size goes to TextView.setTextSize, which treats it as scaled pixels, so the text follows
     * the user's font scale.
     */
    TextView text(String s,int sp,int c){TextView t=new TextView(this);t.setText(s);t.setTextSize(sp);t.setTextColor(c);return t;}
    @Override public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The bars use the same dark color as the root background set below.
        getWindow().setStatusBarColor(Color.rgb(10,16,26)); getWindow().setNavigationBarColor(Color.rgb(10,16,26));
        // On Android 15 and later the listener replaces the fixed padding with the base padding
        // plus the system bar insets, so a 24 px status bar raises the top from dp(12) to
        // dp(12)+24, while the bottom gets only the navigation bar inset; older versions keep the
        // fixed padding.
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);        root.setPadding(dp(18), dp(12), dp(18), 0); root.setBackgroundColor(Color.rgb(10,16,26));        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.VANILLA_ICE_CREAM) root.setOnApplyWindowInsetsListener((v,insets)->{ Insets b=insets.getInsets(WindowInsets.Type.systemBars()); v.setPadding(dp(18)+b.left,dp(12)+b.top,dp(18)+b.right,b.bottom); return insets; });        setContentView(root);
        TextView eyebrow=text("VALNEVIK",13,0xFF57E3BA); eyebrow.setLetterSpacing(.18f); root.addView(eyebrow);
        // getString needs the manifest label to be a string resource; a literal label leaves
        // labelRes at 0 and getString throws. The prefix is stripped so only the rest of the app
        // name shows.
        TextView title=text(getString(getApplicationInfo().labelRes).replace("ValneVik ",""), 28, Color.WHITE); title.setTypeface(null,Typeface.BOLD); root.addView(title);
        // count first shows a loading text and is overwritten below with the total or an error.
        count=text("Loading your icons\u2026",13,0xFFABB9CA); count.setPadding(0,dp(8),0,dp(10)); root.addView(count);
        // The setup and about buttons exist only in browse mode; width 0 with weight 1 gives each
        // half the row.
        if(!isPicking()){
            LinearLayout row=new LinearLayout(this); Button setup=new Button(this); setup.setText("How to apply"); setup.setOnClickListener(v->setup());
            row.addView(setup,new LinearLayout.LayoutParams(0,dp(48),1)); Button about=new Button(this); about.setText("About & coverage"); about.setOnClickListener(v->about());
            row.addView(about,new LinearLayout.LayoutParams(0,dp(48),1)); root.addView(row); }
        EditText search=new EditText(this); search.setSingleLine(true); search.setTextColor(Color.WHITE); search.setHintTextColor(0xFFAAB8CA); search.setHint("Search apps or icons");
        // AUTO_FIT fits as many 105 dp columns as the width allows and stretches them to fill it:
        // a 360 dp wide screen minus 36 dp of padding leaves 324 dp, which gives 3 columns of 108
        // dp.
        root.addView(search,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(54))); GridView grid=new GridView(this); grid.setNumColumns(GridView.AUTO_FIT); grid.setColumnWidth(dp(105)); grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH); grid.setVerticalSpacing(dp(10));
        // Height 0 with weight 1 lets the grid take all space left below the search field, and
        // clipToPadding false lets items scroll through the padding.
        grid.setClipToPadding(false); grid.setPadding(0,dp(12),0,dp(20)); grid.setAdapter(adapter=new IconAdapter()); root.addView(grid,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        // catalog.json must be a JSON array of objects with name and drawable strings.
        // getIdentifier returns 0 for an unknown drawable name, and one such entry stops the whole
        // load and reaches the error dialog.
        try{ JSONArray a=new JSONArray(asset("catalog.json")); for(int i=0;i<a.length();i++){ JSONObject o=a.getJSONObject(i); String drawable=o.getString("drawable"); int id=getResources().getIdentifier(drawable,"drawable",getPackageName()); if(id==0)throw new IOException("Missing icon: "+drawable); all.add(new Entry(o.getString("name"),drawable,id)); }
            // shown starts as a copy of the whole catalog; Locale.US fixes the grouping sign, so
            // 1234 icons read as 1,234.
            shown.addAll(all); count.setText(String.format(Locale.US,"%,d icons \u2022 Fully offline \u2022 v1.0",all.size())); adapter.notifyDataSetChanged(); }
        catch(Exception e){ count.setText("Unable to load icons"); new AlertDialog.Builder(this).setMessage(e.toString()).setPositiveButton("Close",null).show(); }
        // Only onTextChanged does work; the other two callbacks are required by TextWatcher and
        // left empty.
        search.addTextChangedListener(new TextWatcher(){ @Override public void beforeTextChanged(CharSequence s,int a,int b,int c){} @Override public void afterTextChanged(Editable s){}
            // Each change rebuilds shown from all in catalog order. The query is lowercased with
            // Locale.ROOT and matched against the lowercased name or the raw drawable name, which
            // Android resource naming keeps lowercase; typing "cam" keeps icon_instant_camera
            // through its drawable name, and an empty query matches every entry.
            @Override public void onTextChanged(CharSequence s,int a,int b,int c){ String q=s.toString().toLowerCase(Locale.ROOT); shown.clear(); for(Entry e:all) if(e.name.toLowerCase(Locale.ROOT).contains(q)||e.drawable.contains(q)) shown.add(e);
                // With 3 of 12 entries matching, the count reads "3 of 12 icons".
                count.setText(String.format(Locale.US,"%,d of %,d icons",shown.size(),all.size())); adapter.notifyDataSetChanged(); }});
        // The result carries a 256-pixel bitmap, a resource reference and the drawable name, each
        // under its own extra.
        grid.setOnItemClickListener((p,v,pos,id)->{ Entry e=shown.get(pos); if(isPicking()){ Intent r=new Intent(); r.putExtra(Intent.EXTRA_SHORTCUT_ICON,renderIcon(e.id)); r.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, e.id));                r.putExtra("icon", e.drawable); setResult(RESULT_OK,r); finish(); }
            else { ImageView i=new ImageView(this); i.setImageResource(e.id); i.setPadding(dp(24),dp(24),dp(24),dp(24)); i.setAdjustViewBounds(true);                   new AlertDialog.Builder(this).setTitle(e.name).setView(i).setPositiveButton("Done",null).show(); }});
    }
    /**
     * If no activity handles ACTION_HOME_SETTINGS, startActivity throws ActivityNotFoundException
     * and the neutral button opens the main settings screen instead.
     */
    void setup(){ new AlertDialog.Builder(this).setTitle("Apply your icon pack")
     .setMessage("1. Use a launcher that supports icon packs, such as Lawnchair, Nova, or Smart Launcher.\n\n2. Open your launcher's settings.\n\n3. Find Icons, Appearance, or Look & feel, then choose this pack.\n\nIcons apply automatically for matching apps. Apps outside this collection keep their original icons; you can choose an alternative manually.\n\nYour phone's stock launcher may not support icon packs.")
     .setPositiveButton("Got it",null).setNeutralButton("Home app settings",(d,w)->{try{startActivity(new Intent(Settings.ACTION_HOME_SETTINGS));}catch(ActivityNotFoundException e){startActivity(new Intent(Settings.ACTION_SETTINGS));}}).show(); }
    /**
     * The neutral button runs checkApps, which builds the coverage report.
     */
    void about(){ new AlertDialog.Builder(this).setTitle("Illustrated launcher icons").setMessage("12 approved Blood illustrations. Choose icons manually using a compatible launcher icon picker. This limited collection does not automatically replace every installed app. No account or internet permission required.").setPositiveButton("Done",null).setNeutralButton("Check coverage",(d,w)->checkApps()).show(); }
    /**
     * Each line of components.txt is compared in both full and short ComponentInfo{...} forms.
     * Lines are split on "\n" only. Activities from com.valnevik.icons. packages are never
     * listed as missing.
     */
    void checkApps(){ try{ Set<String> components=new HashSet<>(Arrays.asList(asset("components.txt").split("\n"))); Intent m=new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER); List<String> miss=new ArrayList<>(); int found=0; for(ResolveInfo r:getPackageManager().queryIntentActivities(m,0)){ ComponentName c=new ComponentName(r.activityInfo.packageName,r.activityInfo.name); String full="ComponentInfo{"+c.flattenToString()+"}", s="ComponentInfo{"+c.flattenToShortString()+"}"; if(components.contains(full)||components.contains(s))found++; else if(!r.activityInfo.packageName.startsWith("com.valnevik.icons.")) miss.add(r.loadLabel(getPackageManager())+"\n"+full); }
        // Each missed entry starts with the app label, so sorting orders the report by label. The
        // same text goes to the dialog and, through a chooser, to a plain-text share. Any
        // exception in the try, such as a missing components.txt, ends in a toast instead of the
        // dialog.
        Collections.sort(miss); String out=found+" matching launcher activities\n"+miss.size()+" not covered\n\n"+TextUtils.join("\n\n",miss); new AlertDialog.Builder(this).setTitle("Coverage on this device").setMessage(out).setPositiveButton("Done",null).setNeutralButton("Share report",(d,w)->startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,out),"Share missing icons"))).show(); }
        catch(Exception e){Toast.makeText(this,"Could not check coverage",Toast.LENGTH_LONG).show();} }
    /**
     * Reads shown live on every call, so it keeps no data of its own; the item id is just the
     * position.
     */
    class IconAdapter extends BaseAdapter{ @Override public int getCount(){return shown.size();} @Override public Object getItem(int p){return shown.get(p);} @Override public long getItemId(int p){return p;}
        /**
         * A recycled cell is reused as is, and the casts rely on child 0 being the image and child
         * 1 the label, as built in the null branch. The content description gives screen readers
         * the icon name.
         */
        @Override public View getView(int p,View v,ViewGroup parent){ LinearLayout l; if(v==null){ l=new LinearLayout(MainActivity.this); l.setOrientation(LinearLayout.VERTICAL); l.setGravity(Gravity.CENTER); l.setPadding(dp(4),dp(4),dp(4),dp(4)); ImageView i=new ImageView(MainActivity.this); i.setScaleType(ImageView.ScaleType.FIT_CENTER); l.addView(i,new LinearLayout.LayoutParams(dp(92),dp(92)));                TextView t=text("",12,0xFFD9E2EF); t.setGravity(Gravity.CENTER); t.setMaxLines(2); t.setEllipsize(android.text.TextUtils.TruncateAt.END); l.addView(t,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(36))); } else l=(LinearLayout)v; Entry e=shown.get(p); ((ImageView)l.getChildAt(0)).setImageResource(e.id); ((TextView)l.getChildAt(1)).setText(e.name); l.setContentDescription(e.name); return l; }}
}
