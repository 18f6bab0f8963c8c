/*
 * Stand-in for the Nokia UI API's full-screen canvas, which no registry serves. It sits on the
 * Motorola stand-in, so that a FullCanvas is also a FullCn.
 */
package com.nokia.mid.ui;

import com.hellomoto.fullscreen.FullCn;

public abstract class FullCanvas extends FullCn {
}
