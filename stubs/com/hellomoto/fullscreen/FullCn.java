/*
 * Stand-in for the Motorola full-screen canvas, which no registry serves: a MIDP Canvas that takes
 * the whole screen.
 */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {

    protected FullCn() {
        setFullScreenMode(true);
    }
}
