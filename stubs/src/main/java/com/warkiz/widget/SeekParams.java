/*
 * Replacement for the IndicatorSeekBar library, which no registry serves: where the bar stands.
 */
package com.warkiz.widget;

public class SeekParams {
    public int progress;

    SeekParams(int progress) {
        this.progress = progress;
    }
}
