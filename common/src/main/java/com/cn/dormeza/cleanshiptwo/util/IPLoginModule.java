package com.cn.dormeza.cleanshiptwo.util;

/**
 * IP login of the camera. The screens create it; the login itself goes through INetSDK.LoginEx2.
 */
public class IPLoginModule {
}
