// Stand-in for the play-services ad listener (com.google.android.gms.ads), which no registry
// serves. The stand-in AdView never loads an ad, so onAdLoaded is never called.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}
}
