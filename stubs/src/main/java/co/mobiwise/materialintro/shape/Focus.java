// Stand-in for the MaterialIntroView library: written for this app from its callers, not the
// library's own code. How large the clear circle around the target is.
package co.mobiwise.materialintro.shape;

public enum Focus {
    /** The circle fits the target's shorter side. */
    MINIMUM
}
