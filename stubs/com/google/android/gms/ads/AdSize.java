// Stand-in for the play-services ad size (com.google.android.gms.ads), which no registry serves.
package com.google.android.gms.ads;

public class AdSize {

	public static final AdSize SMART_BANNER = new AdSize();
}
