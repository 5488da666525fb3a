/*
 * Grants contacts access alone and checks that the helper's startup list still holds audio
 * recording but not contacts, then grants whatever is missing and expects an empty array.
 */
package com.elvalio.itelmobiledialer.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

    @Test
    public void reportsTheUngrantedStartupPermissionsUntilAllAreGranted() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);

        String[] missing = PermissionHelper.getUngrantedStartupPermissions(app);
        assertTrue(Arrays.asList(missing).contains(Manifest.permission.RECORD_AUDIO));
        assertEquals(false, Arrays.asList(missing).contains(Manifest.permission.READ_CONTACTS));

        // Granting exactly the returned set must leave nothing ungranted, so the list covers only
        // startup permissions.
        shadowOf(app).grantPermissions(missing);
        assertEquals(0, PermissionHelper.getUngrantedStartupPermissions(app).length);
    }
}
