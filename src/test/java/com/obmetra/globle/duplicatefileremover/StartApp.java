package com.obmetra.globle.duplicatefileremover;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app under Robolectric, its host here (left out of the default test run):
 * mvn -q test -Dtest=StartApp -Dkind=Images -Dstorage=DIR
 * scans DIR as external storage for the kind chosen on the home screen, prints the list rows and
 * saves the screen as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** Opens HomeActivity, picks the kind by its button's word and opens the scan screen it starts. */
    static ScanningActivity open(String kind, PausedExecutorService executor) {
        ShadowPausedAsyncTask.overrideExecutor(executor);
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ArrayList<View> buttons = new ArrayList<View>();
        home.getWindow().getDecorView().findViewsWithText(buttons, kind, View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        return Robolectric.buildActivity(ScanningActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /** Runs what the main thread has queued, the scan task, then its onPostExecute and the layout. */
    static void finish(PausedExecutorService executor) {
        shadowOf(Looper.getMainLooper()).idle();
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The list as the screen shows it: header rows, file rows with their check, or the no-duplicates text. */
    static List<String> rows(Activity activity) {
        List<String> rows = new ArrayList<String>();
        ListView list = activity.findViewById(R.id.lv_pdf);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            CheckBox box = row.findViewById(R.id.deletecheckbox);
            rows.add(box == null
                    ? text(row, R.id.headerTitle) + "  " + text(row, R.id.tv_nameheader) + "  " + text(row, R.id.tv_dirheader) + "  " + text(row, R.id.sizeheader)
                    : (box.isChecked() ? "[x]" : "[ ]") + "  " + text(row, R.id.tv_name) + "  " + text(row, R.id.tv_dir) + "  " + text(row, R.id.size));
        }
        TextView none = activity.findViewById(R.id.no_duptext);
        if (none.isShown()) {
            rows.add(none.getText().toString());
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("storage")).toAbsolutePath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        PausedExecutorService executor = new PausedExecutorService();
        ScanningActivity activity = open(System.getProperty("kind", "Images"), executor);
        finish(executor);
        for (String row : rows(activity)) {
            System.out.println(row);
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
