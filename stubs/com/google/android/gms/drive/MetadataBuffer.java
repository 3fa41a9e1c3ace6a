// Part of the Google Drive stand-in (com.google.android.gms.drive), which no registry serves. The
// stand-in offers no Query search, so it never hands out a metadata buffer.
package com.google.android.gms.drive;

public abstract class MetadataBuffer implements Iterable<Metadata> {

	public abstract void close();
}
