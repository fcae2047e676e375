// Stand-in for the Spotlight tutorial library's listener (not served by any registry).
package com.takusemba.spotlight;

public interface OnSpotlightStateChangedListener {
    void onStarted();

    void onEnded();
}
