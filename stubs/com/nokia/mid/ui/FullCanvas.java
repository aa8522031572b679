// Stand-in for the Nokia UI API class com.nokia.mid.ui.FullCanvas, which no package registry
// serves. GameCanvas extends it and uses only what Canvas itself has.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
}
