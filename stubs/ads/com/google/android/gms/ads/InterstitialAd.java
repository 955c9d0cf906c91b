// Stand-in for the ad SDK's InterstitialAd (the ad service is not rebuilt): the app only declares a field of it.
package com.google.android.gms.ads;

public final class InterstitialAd {
}
