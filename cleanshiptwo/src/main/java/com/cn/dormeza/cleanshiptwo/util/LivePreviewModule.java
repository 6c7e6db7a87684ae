package com.cn.dormeza.cleanshiptwo.util;

import android.content.Context;
import android.view.SurfaceView;

import com.cn.dormeza.cleanshiptwo.CleanShipApplication;
import com.company.NetSDK.INetSDK;

/**
 * Live preview of the camera that the application is logged in to, through the camera SDK. The
 * SDK's renderer, which draws into the view, is not part of this build.
 */
public class LivePreviewModule {
    private final Context mContext;
    private boolean mDelayPlay;
    private volatile long mPlayHandle = 0;

    public LivePreviewModule(Context context) {
        mContext = context;
    }

    public void setDelayPlay(boolean delayPlay) {
        mDelayPlay = delayPlay;
    }

    public void startPlay(int channel, int streamType, SurfaceView view) {
        stopRealPlay();
        long loginHandle = ((CleanShipApplication) mContext.getApplicationContext()).getLoginHandle();
        mPlayHandle = INetSDK.RealPlay(loginHandle, channel, streamType, mDelayPlay);
    }

    public boolean isRealPlaying() {
        return mPlayHandle != 0;
    }

    public void stopRealPlay() {
        if (mPlayHandle != 0) {
            INetSDK.StopRealPlay(mPlayHandle);
            mPlayHandle = 0;
        }
    }

    public long getHandle() {
        return mPlayHandle;
    }
}
