/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui.DirectUtils), which no package
 * registry serves. MIDP's Graphics already draws what the game needs
 * (drawRGB with alpha, drawRegion), so no extra drawing surface is handed out.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {
    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return null;
    }
}
