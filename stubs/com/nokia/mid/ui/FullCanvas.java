/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves. It is a plain
 * abstract Canvas that asks the MIDP 2.0 host (MicroEmulator) for the full screen, so the soft
 * keys reach keyPressed as -6 (left) and -7 (right).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
