package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's full-screen canvas, which no served package provides. GameCanvas
 * extends it and sets full-screen mode itself, so a plain Canvas is all it needs.
 */
public abstract class FullCanvas extends Canvas {
}
