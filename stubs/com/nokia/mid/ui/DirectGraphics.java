/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the call the game
 * makes.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

    /** Fills the polygon of nPoints points with an ARGB colour, blended over what is drawn. */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
