/*
 * Dimension constants in density-independent units, scaled by display density to place the
 * highlight, arrow and caption.
 */
package com.calvidex.showcaseview.drawing;

public class DrawerDimension {

    public static final int SV_MARGIN_V = 30;
    public static final int SV_MARGIN_H = 10;
    public static final int SV_ARROW_WIDTH = 48;
    public static final int SV_ARROW_HEIGHT = 98;
    public static final int SV_PADDING = 24;
    public static final int SV_TEXT_OFFSET = 75;

}
