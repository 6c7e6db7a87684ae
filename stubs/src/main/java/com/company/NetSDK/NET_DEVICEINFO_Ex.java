/*
 * Stand-in for the camera vendor's device SDK (a device SDK is not rebuilt): the device
 * information that a login fills in; the apps only hold it.
 */
package com.company.NetSDK;

public class NET_DEVICEINFO_Ex {
}
