// Stand-in for Google Mobile Ads (an ad service; no served version fits): an ad request; nothing is
// ever sent.
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            // The id is dropped here, while the real builder registers the device for test ads.
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
