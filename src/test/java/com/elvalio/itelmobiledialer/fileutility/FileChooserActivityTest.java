/*
 * Builds a small folder under the chooser's root, containing a subfolder, two files whose names
 * differ in case and a hidden file. It then drives FileChooserActivity by clicking list rows until
 * the activity returns the picked file as a result Uri. Each listing loads into a ListFragment
 * placed in android.R.id.content, so listingOf polls for the expected entry count before every
 * click.
 */
package com.elvalio.itelmobiledialer.fileutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileChooserActivityTest {

    /**
     * Idles the main looper and checks up to 200 times with 10 ms sleeps, about 2 seconds. It
     * waits until the fragment in the content frame has an adapter holding exactly the expected
     * count, which also shows that the previous folder's listing has been replaced.
     */
    private static ListView listingOf(FileChooserActivity activity, int entries) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ListFragment fragment = (ListFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
            if (fragment != null && fragment.getListAdapter() != null && fragment.getListAdapter().getCount() == entries) {
                return fragment.getListView();
            }
            Thread.sleep(10);
        }
        throw new AssertionError("listing not loaded");
    }

    private static void click(ListView list, int position) {
        // The position doubles as the row id, and no row view is passed. Idling afterwards lets
        // the fragment transaction started by the click run.
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensAFolderAndReturnsThePickedFile() throws Exception {
        File root = new File(FileChooserActivity.ROOT_PATH);
        File folder = new File(root, "Pictures");
        // mkdirs returns false when the folder already exists, so either outcome is accepted.
        assertTrue(folder.mkdirs() || folder.isDirectory());
        File picked = new File(folder, "b.jpg");
        assertTrue(picked.createNewFile());
        new File(folder, "A.txt").createNewFile();
        new File(folder, ".hidden").createNewFile();

        ActivityController<FileChooserActivity> controller = Robolectric.buildActivity(FileChooserActivity.class).setup();
        FileChooserActivity activity = controller.get();
        // The root is expected to list only Pictures; opening it must set the activity title to
        // the folder's absolute path.
        ListView list = listingOf(activity, 1);
        click(list, 0);
        assertEquals(folder.getAbsolutePath(), activity.getTitle().toString());

        // folders first, then files by name whatever their case; hidden ones left out
        list = listingOf(activity, 2);
        assertEquals("A.txt", ((File) list.getAdapter().getItem(0)).getName());
        // Position 1 is b.jpg; picking a file finishes the activity with RESULT_OK and the file's
        // Uri as the result data.
        click(list, 1);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Uri.fromFile(picked), shadowOf(activity).getResultIntent().getData());
    }
}
