// Stand-in for the MaterialIntroView library: written for this app from its callers, not the
// library's own code. Told when the user's touch closes an intro.
package co.mobiwise.materialintro.animation;

public interface MaterialIntroListener {
    void onUserClicked(String materialIntroViewId);
}
