/*
 * Scans external storage for files with three configured extensions, groups files that share a
 * name or a byte length into a duplicate list, and lets the user mark and delete them. Once read
 * permission is held, a GetStatusTask runs. onPreExecute flags the scan as running. doInBackground
 * walks the disk through getfile into the static fileList and builds the parallel duplicatelist,
 * sizelist and mylist. onPostExecute binds duplicatelist to the list view. Deleting files removes
 * them from disk and from fileList, then reruns the task with filefinddir set to 1, so the
 * grouping is redone without walking the disk again. Leaving shows an interstitial ad if one is
 * loaded, then opens HomeActivity.
 */
package com.obmetra.globle.duplicatefileremover;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class ScanningActivity extends AppCompatActivity {
    /**
     * Static so that getfile can ask whether the running scan was cancelled; a new task replaces
     * it on each scan or rescan.
     */
    public static GetStatusTask scan_task;
    /**
     * Every matching file found on disk. getfile builds it, deletion prunes it, and the duplicate
     * pass reads it. Being static, it outlives this screen and is cleared in onCreate.
     */
    public static ArrayList<File> fileList = new ArrayList<File>();
    /**
     * Duplicate groups in order: each group's first file, then every file matched against it.
     * sizelist holds the display size of the entry at the same index.
     */
    public static ArrayList<File> duplicatelist = new ArrayList<File>();
    public static ArrayList<String> deletearry = new ArrayList<String>();

    public static int REQUEST_PERMISSIONS = 1;
    ListView lv_pdf;
    PDFAdapter obj_adapter;
    /**
     * Set to 0 while the delete dialog is open and back to 1 by each way of leaving it.
     */
    static int de;
    ImageButton delete;
    boolean boolean_permission;
    File dir;
    /**
     * Set to 2 by Mark All Duplicate and to 3 by Unmark All, each time just before the adapter is
     * rebuilt.
     */
    static int mark;
    int total;
    /**
     * 0 means the next task walks the disk first. 1 means it reuses the pruned fileList after a
     * deletion and shows a progress dialog. onPostExecute sets it back to 0.
     */
    static int filefinddir = 0;
    boolean sorting;
    ImageView loaderimg;
    Button menu;
    RelativeLayout aviloader, titlebar, dupllist;
    boolean booleandup = false;
    long totalsize = 0;
    TextView titlebarsolve, numdup, no_duptext;
    /**
     * 0 from onPreExecute until the end of doInBackground, so a back press asks before aborting; 1
     * otherwise.
     */
    int backbtn = 1;
    AlertDialog.Builder popDialog;
    ProgressDialog pDialog;
    /**
     * One name per duplicate group, plus a final entry prefixed with "hello" once the last file
     * has been checked.
     */
    static ArrayList<String> mylist = new ArrayList<String>();
    static ArrayList<String> sizelist = new ArrayList<String>();
    String sizes, sizesdup;
    AdView admob_banner_view;
    AdRequest banner_adRequest;
    InterstitialAd admob_interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scan);
        getSupportActionBar().hide();
        // The interstitial starts loading here so that ShowInterstitialAd can show it later if
        // loading has finished.
        LoadAd();
        // These lists are static and keep data from earlier instances of this screen, so they are
        // emptied before a scan fills them.
        fileList.clear();
        duplicatelist.clear();
        deletearry.clear();

        // init can start the scan task at once when permission is already held.
        init();
        mylist.clear();
        sizelist.clear();
        de = 1;
        filefinddir = 0;
        titlebarsolve = findViewById(R.id.titlebarsolve);
        no_duptext = findViewById(R.id.no_duptext);
        loaderimg = findViewById(R.id.loaderimg);
        // Apphelper.img is used as a 1-based index into the loader image array.
        loaderimg.setImageResource(Apphelper.loaderimg[Apphelper.img - 1]);
        aviloader = findViewById(R.id.loader);
        titlebar = findViewById(R.id.titlebar);
        dupllist = findViewById(R.id.dupllist);
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/LeelaUIb_0.ttf");
        titlebarsolve.setTypeface(tf);
        titlebarsolve.setText(Apphelper.titlename + " Files");
        menu = findViewById(R.id.menu);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(ScanningActivity.this, menu);

                popupMenu.getMenu().add("Mark All Duplicate");
                popupMenu.getMenu().add("Unmark All");

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Items are matched by their title text, so these strings must equal the
                        // ones added above.
                        switch (item.getTitle().toString()) {

                            case "Mark All Duplicate":
                                // Rebuilding the adapter over the same duplicatelist redraws every
                                // row after mark changes.
                                mark = 2;

                                obj_adapter = new PDFAdapter(getApplicationContext(), duplicatelist);

                                lv_pdf.setAdapter(obj_adapter);

                                lv_pdf.setTextFilterEnabled(true);

                                break;
                            case "Unmark All":
                                mark = 3;

                                obj_adapter = new PDFAdapter(getApplicationContext(), duplicatelist);

                                lv_pdf.setAdapter(obj_adapter);

                                lv_pdf.setTextFilterEnabled(true);
                                break;
                        }
                        return false;
                    }
                });

                popupMenu.show();
            }
        });

        delete = findViewById(R.id.delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // de stays 0 while the dialog is open.
                de = 0;
                showDeleteDialog();

            }
        });
    }

    private void init() {
        lv_pdf = findViewById(R.id.lv_pdf);
        // The scan root is the whole external storage directory.
        dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        fn_permission();
        lv_pdf.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


            }
        });
    }

    /**
     * Recurses into subdirectories and appends to the static fileList without clearing it, then
     * returns that same list. Only files ending in one of the three Apphelper extensions are kept.
     * It goes into no further folder once the scan task is cancelled.
     */
    public ArrayList<File> getfile(File dir) {

        File listFile[] = dir.listFiles();
        // The walk does nothing for empty or unreadable folders, where listFiles gives null, and
        // nothing once the task is cancelled.
        if (listFile != null && listFile.length > 0 && !scan_task.isCancelled()) {
            for (int i = 0; i < listFile.length; i++) {
                if (listFile[i].isDirectory()) {
                    getfile(listFile[i]);
                } else {
                    /*Add Activity file type */
                    if (listFile[i].getName().endsWith("." + Apphelper.filetype1)
                            || listFile[i].getName().endsWith("." + Apphelper.filetype2)
                            || listFile[i].getName().endsWith("." + Apphelper.filetype3)) {
                        // Files whose parent path contains the shared Android folder path are left
                        // out.
                        if (!listFile[i].getParent().contains("/storage/emulated/0/Android/")) {
                            fileList.add(listFile[i]);
                        }
                    }
                }
            }
        }
        return fileList;
    }

    private void fn_permission() {
        if ((ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {

            // When a rationale is due (denied before), the permission is asked for again.
            if ((ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE))) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQUEST_PERMISSIONS);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQUEST_PERMISSIONS);

            }
        } else {
            // With permission already held, the scan starts here; otherwise it starts from
            // onRequestPermissionsResult.
            boolean_permission = true;
            scan_task = new ScanningActivity.GetStatusTask();
            scan_task.execute();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSIONS) {

            // Only the first result is checked, since one permission was requested. On denial no
            // scan starts and the loader stays on screen.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                boolean_permission = true;
                scan_task = new ScanningActivity.GetStatusTask();
                scan_task.execute();
            } else {

                Toast.makeText(getApplicationContext(), "Please allow the permission", Toast.LENGTH_SHORT).show();

            }
        }
    }

    /**
     * Same thresholds as sizevalue but with no unit, so the result can be parsed as a number. Each
     * step needs strictly more than 1 unit: 1536 bytes gives "1.50", while exactly 1024 bytes
     * gives "1024.00". The decimal point is '.' in every locale, as Float.parseFloat reads it.
     */
    public static String formatFileSize(long size) {
        String hrSize = null;

        double b = size;
        double k = size / 1024.0;
        double m = size / 1024.0 / 1024.0;
        double g = size / 1024.0 / 1024.0 / 1024.0;
        double t = size / 1024.0 / 1024.0 / 1024.0 / 1024.0;

        DecimalFormat dec = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));

        if (t > 1) {
            hrSize = dec.format(t);
        } else if (g > 1) {
            hrSize = dec.format(g);
        } else if (m > 1) {
            hrSize = dec.format(m);
        } else if (k > 1) {
            hrSize = dec.format(k);
        } else {
            hrSize = dec.format(b);
        }
        return hrSize;
    }

    /**
     * Display form of a size with a unit, using the default locale's decimal separator. 5242880
     * bytes gives m = 5.0, so the result is "5.00 MB". Exactly 1048576 bytes fails m > 1 and gives
     * "1024.00 KB".
     */
    public static String sizevalue(long size) {
        String hrSize = null;

        double b = size;
        double k = size / 1024.0;
        double m = size / 1024.0 / 1024.0;
        double g = size / 1024.0 / 1024.0 / 1024.0;
        double t = size / 1024.0 / 1024.0 / 1024.0 / 1024.0;

        DecimalFormat dec = new DecimalFormat("0.00");

        if (t > 1) {
            hrSize = dec.format(t).concat(" TB");
        } else if (g > 1) {
            hrSize = dec.format(g).concat(" GB");
        } else if (m > 1) {
            hrSize = dec.format(m).concat(" MB");
        } else if (k > 1) {
            hrSize = dec.format(k).concat(" KB");
        } else {
            hrSize = dec.format(b).concat(" Bytes");
        }
        return hrSize;
    }

    public void showDeleteDialog() {
        popDialog = new AlertDialog.Builder(this);

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View Viewlayout = inflater.inflate(R.layout.widthseekbar,
                findViewById(R.id.penwithdialog));

        TextView totalt = Viewlayout.findViewById(R.id.totalt);
        TextView sizet = Viewlayout.findViewById(R.id.sizet);

        // checklist holds File objects. Their count and summed byte lengths fill the confirmation
        // dialog.
        totalt.setText("Total: " + obj_adapter.checklist.size() + " Files");
        totalsize = 0;
        for (int size = 0; size < obj_adapter.checklist.size(); size++) {
            totalsize = totalsize + obj_adapter.checklist.get(size).length();
        }
        String str = sizevalue(totalsize);

        sizet.setText("Total size: " + str);

        popDialog.setView(Viewlayout);
        popDialog.setPositiveButton("Yes,Delete it !",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // Each file in checklist is deleted from disk first.
                        for (int del = 0; del < obj_adapter.checklist.size(); del++) {

                            obj_adapter.checklist.get(del).delete();

                        }

                        // Entries with the same parent and name are then dropped from fileList, so
                        // the rescan does not group them again. After a remove, mi-- keeps the
                        // index on the element that slid into place, and break ends the search for
                        // this entry.
                        for (int mi = 0; mi < fileList.size(); mi++) {

                            for (int midel = 0; midel < obj_adapter.checklist.size(); midel++) {

                                if (fileList.get(mi).getParent().equals(obj_adapter.checklist.get(midel).getParent())
                                        && fileList.get(mi).getName().equals(obj_adapter.checklist.get(midel).getName())) {
                                    fileList.get(mi).delete();

                                    fileList.remove(mi);
                                    mi--;
                                    break;
                                }

                            }
                        }
                        // The rescan skips the disk walk and shows a progress dialog.
                        filefinddir = 1;

                        // The list is cleared before the task starts; while the task refills it,
                        // the adapter below is bound to an empty list of its own.
                        duplicatelist.clear();
                        scan_task = new ScanningActivity.GetStatusTask();
                        scan_task.execute();

                        de = 1;
                        // Until onPostExecute binds the rebuilt duplicatelist, the view shows an
                        // empty list.
                        obj_adapter = new PDFAdapter(getApplicationContext(), new ArrayList<File>());
                        lv_pdf.setAdapter(obj_adapter);

                        lv_pdf.setTextFilterEnabled(true);
                        dialog.dismiss();

                    }
                });
        // Both No and cancelling the dialog restore de to 1 and delete nothing.
        popDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                de = 1;

            }
        });
        popDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                de = 1;
            }
        });
        popDialog.create();
        popDialog.show();

    }

    private void LoadAd() {
        admob_banner_view = findViewById(R.id.banner_ad);
        banner_adRequest = new AdRequest.Builder().build();

        admob_banner_view.loadAd(banner_adRequest);

        admob_interstitial = new InterstitialAd(this);
        admob_interstitial.setAdUnitId(WorldGlobalHelper.admob_interstial_ad_unit);
        // Closing the interstitial leads to HomeScreen, so leaving through the ad still ends on
        // the home screen.
        admob_interstitial.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                HomeScreen();
            }
        });
        admob_interstitial.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Runs one scan: UI setup and results run on the main thread, while the file walk and
     * duplicate grouping run on a worker thread.
     */
    public class GetStatusTask extends AsyncTask<String, Void, String> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog appears only for a rescan after a deletion. A first scan shows
            // the loader view, which onPostExecute hides.
            if (filefinddir == 1) {
                pDialog = new ProgressDialog(ScanningActivity.this);
                pDialog.setMessage("Wait for a second ...");
                pDialog.setIndeterminate(false);
                pDialog.setCancelable(false);
                pDialog.show();
            }
            backbtn = 0;
        }

        @Override
        protected String doInBackground(String... params) {

            // The outputs are cleared on each run, so a rescan rebuilds them from fileList.
            mylist.clear();
            duplicatelist.clear();
            sizelist.clear();

            if (filefinddir == 0)
                getfile(dir);

            // An aborted scan stops here, before a new scan screen clears the lists it reads.
            for (int c = 0; c < fileList.size() && !isCancelled(); c++) {
                total = 0;
                boolean dup = true;
                sorting = true;

                booleandup = false;

                // A file whose name already appears in duplicatelist belongs to an earlier group
                // and is skipped. Setting j to the list size ends the search.
                for (int j = 0; j < duplicatelist.size(); j++) {

                    if (fileList.get(c).getName().equals(duplicatelist.get(j).getName())) {
                        booleandup = true;
                        sorting = false;
                        j = duplicatelist.size();

                    }
                }
                if (sorting) {

                    for (int d = 0; d < fileList.size(); d++) {

                        // Two files match when they share a name or a byte length, and c != d
                        // keeps a file from matching itself. For example, a.jpg and b.png of 2048
                        // bytes each land in one group, and so do two photo.jpg files of different
                        // sizes.
                        if (fileList.get(c).getName().equals(fileList.get(d).getName()) && c != d ||
                                fileList.get(c).length() == fileList.get(d).length() && c != d) {
                            total++;
                            if (total > 0) {

                                if (booleandup) {
                                    booleandup = false;

                                } else {

                                    long size = fileList.get(c).length();

                                    sizes = formatFileSize(size);
                                    sizesdup = sizevalue(size);


                                    // formatFileSize gives a plain number, so it can be parsed.
                                    // Its integer part is zero only for an empty file: 0 bytes
                                    // gives "0.00" and i = 0, so empty files never form groups.
                                    // One byte gives "1.00" and i = 1.
                                    float value = Float.parseFloat(sizes);

                                    int i = (int) value;


                                    if (i > 0 && i != 0) {

                                        // The file itself is added once, before its first duplicate
                                        if (dup) {
                                            mylist.add(fileList.get(c).getName());
                                            duplicatelist.add(fileList.get(c));
                                            sizelist.add(sizesdup);
                                            dup = false;

                                        }


                                        // Each match is appended after the group's first file. If
                                        // c matches two files, duplicatelist gains three entries
                                        // and sizelist gains three sizes.
                                        duplicatelist.add(fileList.get(d));
                                        sizelist.add(sizevalue(fileList.get(d).length()));

                                    }
                                }
                            }
                        }
                    }
                }
                // A run that is cancelled before the last file never adds this entry.
                if (c == fileList.size() - 1) {
                    mylist.add("hello" + fileList.get(c).getName());
                }
            }

            // Set on the worker thread, so once the scan is done a back press leaves without
            // asking.
            backbtn = 1;
            return null;
        }

        /**
         * AsyncTask does not call onPostExecute for a cancelled task, so an aborted scan never
         * binds the list.
         */
        @Override
        protected void onPostExecute(String result) {

            obj_adapter = new PDFAdapter(getApplicationContext(), duplicatelist);
            lv_pdf.setAdapter(obj_adapter);

            // With no groups, the delete button and the menu are hidden and a message is shown
            // instead.
            if (duplicatelist.size() == 0) {
                no_duptext.setVisibility(View.VISIBLE);
                delete.setVisibility(View.GONE);
                menu.setVisibility(View.GONE);
            }

            lv_pdf.setTextFilterEnabled(true);
            aviloader.setVisibility(View.GONE);
            titlebar.setVisibility(View.VISIBLE);
            dupllist.setVisibility(View.VISIBLE);
            // Resetting filefinddir makes the next scan walk the disk again.
            if (filefinddir == 1) {
                pDialog.dismiss();
                filefinddir = 0;
            }
        }

    }

    @Override
    public void onBackPressed() {

        // While a scan runs, back asks for confirmation; otherwise it leaves at once through the
        // ad.
        if (backbtn == 0) {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(ScanningActivity.this);
            builder1.setMessage("Do you want to Abort the Scanning");
            builder1.setCancelable(true);
            builder1.setPositiveButton(
                    "Yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // cancel(true) interrupts the worker, and getfile and the grouping
                            // loop stop at their next isCancelled check.
                            scan_task.cancel(true);

                            dialog.cancel();
                            ShowInterstitialAd();
                        }
                    });
            builder1.setNegativeButton(
                    "No",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert11 = builder1.create();
            alert11.show();
            // Set as soon as the dialog is shown, so a second back press leaves without asking.
            backbtn = 1;
        } else {

            ShowInterstitialAd();
        }
    }

    /**
     * Goes to HomeScreen directly when the ad is missing or not loaded yet. When the ad is shown,
     * its onAdClosed leads there instead.
     */
    private void ShowInterstitialAd() {

        if (admob_interstitial != null) {
            if (admob_interstitial.isLoaded()) {
                admob_interstitial.show();
            } else {
                HomeScreen();
            }
        } else {
            HomeScreen();
        }
    }

    private void HomeScreen() {

        Intent intent = new Intent(ScanningActivity.this, HomeActivity.class);
        startActivity(intent);
        // finish removes this screen, so going back from the home screen does not return here.
        finish();
    }

}
