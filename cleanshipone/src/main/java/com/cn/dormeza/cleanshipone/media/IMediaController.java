/*
 * Declares the controls a media overlay offers: showing, hiding or timed display, an anchor view,
 * enablement and the player it drives.
 */
package com.cn.dormeza.cleanshipone.media;

import android.view.View;
import android.widget.MediaController;

public interface IMediaController {
    void hide();

    boolean isShowing();

    void setAnchorView(View view);

    void setEnabled(boolean enabled);

    void setMediaPlayer(MediaController.MediaPlayerControl player);

    void show();

    void show(int timeout);

    void showOnce(View view);
}
