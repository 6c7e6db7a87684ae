package com.cn.dormeza.cleanshiptwo.util;

import com.company.NetSDK.INetSDK;

/**
 * Moves the camera that loginHandle is logged in to by one step; the two bytes are the speeds.
 */
public class PTZControl {

    public boolean ptzControlLeft(long loginHandle, int channel, byte param1, byte param2) {
        return INetSDK.PTZControl(loginHandle, channel, "LEFT", param1, param2);
    }

    public boolean ptzControlRight(long loginHandle, int channel, byte param1, byte param2) {
        return INetSDK.PTZControl(loginHandle, channel, "RIGHT", param1, param2);
    }

    public boolean ptzControlUp(long loginHandle, int channel, byte param1, byte param2) {
        return INetSDK.PTZControl(loginHandle, channel, "UP", param1, param2);
    }

    public boolean ptzControlDown(long loginHandle, int channel, byte param1, byte param2) {
        return INetSDK.PTZControl(loginHandle, channel, "DOWN", param1, param2);
    }
}
