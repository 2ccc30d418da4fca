// Stand-in for Pikolo's SimpleColorSelectionListener (com.madrapps.pikolo): callbacks of
// HSLColorPicker, no-ops for the caller to override.
package com.madrapps.pikolo.listeners;

public abstract class SimpleColorSelectionListener {
    // Called with the colour under the finger while the picker is touched.
    public void onColorSelected(int color) {}
}
