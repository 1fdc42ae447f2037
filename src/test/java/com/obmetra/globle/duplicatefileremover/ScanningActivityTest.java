/*
 * Robolectric tests that drive the app from HomeActivity into ScanningActivity through StartApp,
 * write files under the shadow external storage and compare the list as text rows. Scans run as
 * AsyncTasks on a paused executor, so nothing runs until StartApp.finish drains it; a test can
 * check the screen both mid-scan and after it. Much state is static and outlives each activity and
 * test: ScanningActivity.mark, fileList, filefinddir, duplicatelist, scan_task and
 * PDFAdapter.checklist. rescan overwrites fileList and reruns GetStatusTask, so grouping runs over
 * the order a test gives.
 */
package com.obmetra.globle.duplicatefileremover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanningActivityTest {
    /**
     * Tasks queued here run only on runAll inside StartApp.finish, which is why the loader can be
     * seen still visible right after open.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    private File root;
    private ScanningActivity activity;

    @Before
    public void setUp() {
        // Every path handed to file() is resolved under this directory, and rows() strips this
        // same prefix from folder texts.
        root = Environment.getExternalStorageDirectory();
        // Granted up front so scans proceed without a prompt; the permission test denies it
        // itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // mark is static, so a menu choice outlives its test as it outlives its activity.
        ScanningActivity.mark = 0;
    }

    /** A real JPEG padded to size bytes. */
    private File file(String path, int size) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An 8x8 bitmap is encoded as a JPEG, then Arrays.copyOf pads it with zero bytes (or cuts
        // it) to exactly size bytes. For example, 2000 bytes shows as 2000 / 1024 = 1.95 KB and
        // 5000 as 4.88 KB.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        File file = new File(root, path);
        // Creates nested folders such as ga/d1, so that same-named files can sit in different
        // directories.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), Arrays.copyOf(jpeg.toByteArray(), size));
        return file;
    }

    private void scan(String kind) {
        // open returns with the scan only queued; finish runs it and its onPostExecute before any
        // assertion reads rows.
        activity = StartApp.open(kind, executor);
        StartApp.finish(executor);
    }

    /** Rows with storage's path left out of the folders. */
    private String rows() {
        // Turns a folder column such as the storage path plus /ga/d1 into just /ga/d1, independent
        // of where Robolectric puts storage.
        return StartApp.rows(activity).toString().replace(root.getPath(), "");
    }

    /** Rows without folders, for scans whose file order is the file system's. */
    private String rowsByName() {
        // Drops two spaces plus a token starting with a slash, so "[x]  a.jpg  /ga/d1  1.95 KB"
        // becomes "[x]  a.jpg  1.95 KB".
        return rows().replaceAll(" {2}/\\S*", "");
    }

    /** The rescan that follows a delete, over fileList in the order given. */
    private void rescan(File... files) {
        ScanningActivity.fileList.clear();
        Collections.addAll(ScanningActivity.fileList, files);
        ScanningActivity.filefinddir = 1;
        // GetStatusTask is an inner class, so it is created through the activity instance; it runs
        // on the paused executor like the first scan.
        activity.new GetStatusTask().execute();
        StartApp.finish(executor);
    }

    private View row(int position) {
        // getChildAt counts laid-out rows including headers: after rescan(a2, a1, c2, c1),
        // position 0 is the a header, 1 is a1, 2 is the c header and 3 is c1.
        return ((ListView) activity.findViewById(R.id.lv_pdf)).getChildAt(position);
    }

    private void tick(int position) {
        // A click toggles the box as a tap would, so ticking the same row twice undoes the first
        // tick.
        row(position).findViewById(R.id.deletecheckbox).performClick();
    }

    private void menu(String item) {
        activity.findViewById(R.id.menu).performClick();
        // The popup's content is a ListView of MenuItem entries, found through the latest popup
        // window Robolectric recorded.
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Idling lays out the popup list; without it getChildAt below would have no child views to
        // click.
        StartApp.finish(executor);
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getTitle().toString().equals(item)) {
                items.performItemClick(items.getChildAt(i), i, i);
            }
        }
        // Lets the chosen item's effect on the list be drawn before rows() reads it.
        StartApp.finish(executor);
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String dialogText(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    @Test
    public void imagesOnHomeOpenScanOfImageDuplicates() throws Exception {
        file("ga/d1/a.jpg", 2000);
        file("ga/d2/a.jpg", 2000);
        activity = StartApp.open("Images", executor);
        assertEquals("Image Files", ((TextView) activity.findViewById(R.id.titlebarsolve)).getText().toString());
        // Confirms that the Images button sent the image extensions and number through Apphelper's
        // statics.
        assertEquals(Arrays.asList(1, "jpg", "png", "jpeg"), Arrays.asList(Apphelper.img, Apphelper.filetype1, Apphelper.filetype2, Apphelper.filetype3));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loader).getVisibility());
        StartApp.finish(executor);
        assertEquals(View.GONE, activity.findViewById(R.id.loader).getVisibility());
        assertEquals("[Group: 1  a.jpg  1.95 KB, [x]  a.jpg  1.95 KB]", rowsByName());
    }

    @Test
    @Config(qualifiers = "+de-rDE")
    public void scanUnderACommaLocaleListsDuplicates() throws Exception {
        file("ga/d1/a.jpg", 2000);
        file("ga/d2/a.jpg", 2000);
        scan("Images");
        assertEquals(Locale.GERMANY, Locale.getDefault());
        assertEquals("[Group: 1  a.jpg  1,95 KB, [x]  a.jpg  1,95 KB]", rowsByName());
    }

    @Test
    public void scanGroupsEachDuplicateOnceUnderItsOwnHeader() throws Exception {
        // Files are created out of order; the following rescans fix the order, so the folder of
        // each header row can be checked.
        File a2 = file("ga/d2/a.jpg", 2000), a1 = file("ga/d1/a.jpg", 2000), c2 = file("gc/d2/c.jpg", 5000), c1 = file("gc/d1/c.jpg", 5000);
        File b1 = file("gb/d1/b.jpg", 5000), b2 = file("gb/d2/b.jpg", 5000), b3 = file("gb/d3/b.jpg", 5000);
        File x = file("s1/x.jpg", 2000), y1 = file("s1/y.jpg", 2000), y2 = file("s2/y.jpg", 5000), l = file("s2/L.jpg", 5000);
        scan("Images");
        rescan(a2, a1, c2, c1);
        // With a2 listed before a1 and c2 before c1, the header of each group is the first of its
        // pair.
        assertEquals("[Group: 1  a.jpg  /ga/d2  1.95 KB, [x]  a.jpg  /ga/d1  1.95 KB, "
                + "Group: 2  c.jpg  /gc/d2  4.88 KB, [x]  c.jpg  /gc/d1  4.88 KB]", rows());
        rescan(a2, a1, b1, b2, b3);
        assertEquals("[Group: 1  a.jpg  /ga/d2  1.95 KB, [x]  a.jpg  /ga/d1  1.95 KB, "
                + "Group: 2  b.jpg  /gb/d1  4.88 KB, [x]  b.jpg  /gb/d2  4.88 KB, [x]  b.jpg  /gb/d3  4.88 KB]", rows());
        // x and the first y match by size, as do the second y and L; the name y starts no group.
        rescan(x, y1, y2, l);
        // The second group is headed by L, although y2 comes before it in fileList.
        assertEquals("[Group: 1  x.jpg  /s1  1.95 KB, [x]  y.jpg  /s1  1.95 KB, "
                + "Group: 2  L.jpg  /s2  4.88 KB, [x]  y.jpg  /s2  4.88 KB]", rows());
        // Same name, other sizes: each row shows its own file's size.
        rescan(y1, y2);
        assertEquals("[Group: 1  y.jpg  /s1  1.95 KB, [x]  y.jpg  /s2  4.88 KB]", rows());
    }

    @Test
    public void scanWithoutDuplicatesShowsNoDuplicatesText() throws Exception {
        file("m/a.mp3", 2000);
        file("m/b.mp3", 5000);
        scan("Audio");
        assertEquals("[No Duplicate Files Found]", rows());
        assertEquals(View.GONE, activity.findViewById(R.id.delete).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.menu).getVisibility());
    }

    @Test
    public void permissionIsAskedThenDeniedOrGranted() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        file("ga/d1/a.jpg", 2000);
        file("ga/d2/a.jpg", 2000);
        scan("Images");
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE), Arrays.asList(asked));
        // The result is delivered by hand with the activity's own request code. Denial leaves the
        // loader showing and no scan is run; granting afterwards starts the scan that finish then
        // runs.
        activity.onRequestPermissionsResult(ScanningActivity.REQUEST_PERMISSIONS, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Please allow the permission", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loader).getVisibility());
        activity.onRequestPermissionsResult(ScanningActivity.REQUEST_PERMISSIONS, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        StartApp.finish(executor);
        assertEquals(View.GONE, activity.findViewById(R.id.loader).getVisibility());
        assertEquals("[Group: 1  a.jpg  1.95 KB, [x]  a.jpg  1.95 KB]", rowsByName());
        // Denied once before: opening the screen again asks again.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        scan("Images");
        assertEquals(Arrays.asList(asked), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void rowsShowVideoFramesAndPlaceholders() throws Exception {
        // Each of v1 and v2 gets an identical copy of the clip.mp4 test resource.
        for (String folder : new String[]{"v1", "v2"}) {
            new File(root, folder).mkdirs();
            try (InputStream clip = getClass().getResourceAsStream("/clip.mp4")) {
                Files.copy(clip, new File(root, folder + "/clip.mp4").toPath());
            }
            // Files that can't be decoded: no frame, no picture.
            Files.write(new File(root, folder + "/bad.mp4").toPath(), new byte[3000]);
            Files.write(new File(root, folder + "/bad.jpg").toPath(), new byte[3000]);
        }
        scan("Videos");
        // The order given places the clips at positions 0 and 1 and the undecodable videos at
        // positions 2 and 3, where row 3 falls back to the videoplay drawable.
        rescan(new File(root, "v1/clip.mp4"), new File(root, "v2/clip.mp4"), new File(root, "v1/bad.mp4"), new File(root, "v2/bad.mp4"));
        assertEquals(R.drawable.videoplay, shadowOf(((ImageView) row(3).findViewById(R.id.iv_image)).getDrawable()).getCreatedFromResId());
        for (int id : new int[]{R.id.iv_imageheader, R.id.iv_image}) {
            View row = row(id == R.id.iv_image ? 1 : 0);
            // Both the header and the file row of the clip group show a decoded frame; the pixel
            // sampled at (40, 40) must be strongly red, and its hex value is the failure message.
            int pixel = ((BitmapDrawable) ((ImageView) row.findViewById(id)).getDrawable()).getBitmap().getPixel(40, 40);
            assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60);
        }
        file("d1/a.pdf", 2000);
        file("d2/a.pdf", 2000);
        // A .pdf file row shows the doc drawable, although its bytes are JPEG data.
        scan("Documents");
        ImageView image = row(1).findViewById(R.id.iv_image);
        assertEquals(R.drawable.doc, shadowOf(image.getDrawable()).getCreatedFromResId());
        scan("Images");
        // Undecodable images are still grouped: 3000 / 1024 = 2.93 KB.
        assertEquals("[Group: 1  bad.jpg  2.93 KB, [x]  bad.jpg  2.93 KB]", rowsByName());
    }

    @Test
    public void menuMarksAndUnmarksEveryFileRow() throws Exception {
        File a2 = file("ga/d2/a.jpg", 2000), a1 = file("ga/d1/a.jpg", 2000), c2 = file("gc/d2/c.jpg", 5000), c1 = file("gc/d1/c.jpg", 5000);
        scan("Images");
        rescan(a2, a1, c2, c1);
        // The delete confirmation closed with back, by no button.
        activity.findViewById(R.id.delete).performClick();
        dialog().cancel();
        // Unmark All clears every file row's box and empties PDFAdapter.checklist.
        menu("Unmark All");
        assertEquals("[Group: 1  a.jpg  /ga/d2  1.95 KB, [ ]  a.jpg  /ga/d1  1.95 KB, "
                + "Group: 2  c.jpg  /gc/d2  4.88 KB, [ ]  c.jpg  /gc/d1  4.88 KB]", rows());
        assertTrue(PDFAdapter.checklist.isEmpty());
        tick(3);
        // Ticking a row adds its file to checklist; ticking row 3 again and then row 1 leaves only
        // a1.
        assertEquals(Arrays.asList(c1), PDFAdapter.checklist);
        tick(3);
        tick(1);
        assertEquals(Arrays.asList(a1), PDFAdapter.checklist);
        menu("Mark All Duplicate");
        assertEquals("[Group: 1  a.jpg  /ga/d2  1.95 KB, [x]  a.jpg  /ga/d1  1.95 KB, "
                + "Group: 2  c.jpg  /gc/d2  4.88 KB, [x]  c.jpg  /gc/d1  4.88 KB]", rows());
        // After Mark All Duplicate, unticking a1 leaves c1 alone in checklist.
        tick(1);
        assertEquals(Arrays.asList(c1), PDFAdapter.checklist);
    }

    @Test
    public void deleteRemovesCheckedFilesAndRescans() throws Exception {
        File a1 = file("a1/a.jpg", 2000), a2 = file("a2/a.jpg", 2000);
        File b1 = file("b1/b.jpg", 5000), b2 = file("b2/b.jpg", 5000), b3 = file("b3/b.jpg", 5000);
        scan("Images");
        rescan(a1, a2, b1, b2, b3);
        assertEquals("[Group: 1  a.jpg  /a1  1.95 KB, [x]  a.jpg  /a2  1.95 KB, "
                + "Group: 2  b.jpg  /b1  4.88 KB, [x]  b.jpg  /b2  4.88 KB, [x]  b.jpg  /b3  4.88 KB]", rows());
        // Unticks b3, so only a2 and b2 remain checked.
        tick(4);
        activity.findViewById(R.id.delete).performClick();
        assertEquals("Total: 2 Files", dialogText(R.id.totalt));
        // The dialog sums the checked files: a2 at 2000 bytes plus b2 at 5000 bytes gives 7000 /
        // 1024 = 6.84 KB.
        assertEquals("Total size: 6.84 KB", dialogText(R.id.sizet));
        // The negative button deletes nothing; every file is checked as still on disk below.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        StartApp.finish(executor);
        for (File file : new File[]{a1, a2, b1, b2, b3}) {
            assertTrue(file.exists());
        }
        activity.findViewById(R.id.delete).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.finish(executor);
        // Only the checked a2 and b2 are deleted. After the rescan a1 has no match and drops out,
        // while b1 and b3 still form a group.
        assertEquals(Arrays.asList(true, false, true, false, true), Arrays.asList(a1.exists(), a2.exists(), b1.exists(), b2.exists(), b3.exists()));
        assertEquals("[Group: 1  b.jpg  /b1  4.88 KB, [x]  b.jpg  /b3  4.88 KB]", rows());
    }

    @Test
    public void backAsksWhileScanningAndLeavesForHome() throws Exception {
        file("ga/d1/a.jpg", 2000);
        file("ga/d2/a.jpg", 2000);
        activity = StartApp.open("Images", executor);
        // Pressed while the scan is still queued, back shows the abort question.
        activity.onBackPressed();
        assertEquals("Do you want to Abort the Scanning", dialogText(android.R.id.message));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.finish(executor);
        // The aborted scan, had it been running, stops and adds nothing more.
        ScanningActivity.scan_task.doInBackground();
        // After the abort, running the task body directly leaves both fileList and duplicatelist
        // empty.
        assertEquals(Arrays.asList(0, 0), Arrays.asList(ScanningActivity.fileList.size(), ScanningActivity.duplicatelist.size()));
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        scan("Images");
        // Once a scan has finished, back starts HomeActivity, as the aborted scan did.
        activity.onBackPressed();
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
