// Stand-in for Google Mobile Ads' banner view, which can't be had here: a plain view, drawn as
// the solid placeholder its layout gives, that keeps the request it is asked to load.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private AdRequest request;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        request = adRequest;
    }

    public boolean isLoading() {
        return request != null;
    }

    /**
     * The listener is dropped, so no ad event ever arrives, unlike the real view.
     */
    public void setAdListener(AdListener listener) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
