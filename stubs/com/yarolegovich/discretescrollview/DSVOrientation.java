// Stand-in for the DiscreteScrollView library (not served by any registry): the picker's orientation.
package com.yarolegovich.discretescrollview;

/**
 * Only HORIZONTAL exists here; the library also offers VERTICAL.
 */
public enum DSVOrientation {
    HORIZONTAL
}
