package com.elvalio.itelmobiledialer.ims.fileimport;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * The Drive client that file imports read through; none is connected while Drive is unavailable.
 */
public final class DriveImportConstants {

    public static GoogleApiClient DRIVE_SCOPE;
}
