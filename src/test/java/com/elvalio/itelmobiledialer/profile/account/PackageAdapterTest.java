/*
 * Checks that PackageAdapter resets every field when a row that showed one package is rebound to a
 * package with no data. One holder is created and bound first to a full package, whose thumbnail
 * points at a bundled drawable through an android.resource URI. It is then bound to a bare package
 * that holds only its type, and each text view and the image must come back empty.
 */
package com.elvalio.itelmobiledialer.profile.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.profile.subscription.ServicePackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PackageAdapterTest {

    private static String text(RecyclerView.ViewHolder row, int id) {
        return ((TextView) row.itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void aRecycledRowShowsNothingOfItsPreviousPackage() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ServicePackage minutes = new ServicePackage();
        minutes.setPackageName("BD 100");
        minutes.setPackageType("2");
        minutes.setUnUsedMin("100");
        minutes.setValidity("30");
        minutes.setSubtitle("Bangladesh");
        minutes.setThumbnail("android.resource://" + activity.getPackageName() + "/" + R.drawable.active);
        ServicePackage bare = new ServicePackage();
        bare.setPackageType("2");
        PackageAdapter adapter = new PackageAdapter(activity, new ArrayList<>(Arrays.asList(minutes, bare)));
        // Both packages have type 2, so view type 2 is asked for, and the single holder is reused
        // for position 1 just as a recycled row would be.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(activity), 2);
        ImageView image = row.itemView.findViewById(R.id.imageView);

        adapter.onBindViewHolder(row, 0);
        // The image is set later through the main looper, so the loop runs pending tasks and
        // sleeps, giving up after 200 tries of 10 ms, about two seconds; the assert below then
        // fails if nothing arrived.
        for (int i = 0; i < 200 && image.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(image.getDrawable());
        assertEquals("Bangladesh", text(row, R.id.textview_subtitle));

        adapter.onBindViewHolder(row, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(row, R.id.textview_title));
        assertEquals("", text(row, R.id.textview_subtitle));
        assertEquals("", text(row, R.id.textview_minutes_left));
        assertEquals("", text(row, R.id.textview_valid_till_days));
        assertNull(image.getDrawable());
    }
}
