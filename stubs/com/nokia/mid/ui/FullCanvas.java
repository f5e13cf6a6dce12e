// Stand-in for the phone maker's Nokia UI API (com.nokia.mid.ui), which no registry serves:
// a Canvas that takes the whole screen, built on MIDP's own full-screen mode.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * addCommand is not overridden here; Nokia's FullCanvas throws IllegalStateException from it.
 */
public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
