// Stand-in for Google Mobile Ads' ad listener, which can't be had here: the callbacks that
// MainActivity overrides, under the names this build calls them.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void l() {
    }

    public void D() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void J() {
    }

    public void N() {
    }

    public void R() {
    }
}
