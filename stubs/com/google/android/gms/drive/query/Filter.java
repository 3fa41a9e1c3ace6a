// Part of the Google Drive stand-in (com.google.android.gms.drive.query), which no registry serves.
// The stand-in does not search by Query, so a filter holds nothing.
package com.google.android.gms.drive.query;

public class Filter {
}
