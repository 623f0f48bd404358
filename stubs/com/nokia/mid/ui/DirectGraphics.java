/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui.DirectGraphics), which no package
 * registry serves. The game only keeps a reference of this type.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {
}
