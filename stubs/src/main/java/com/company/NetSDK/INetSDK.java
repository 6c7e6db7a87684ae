/*
 * Stand-in for the camera vendor's device SDK (a device SDK is not rebuilt), written from its
 * callers. A login opens a real TCP connection to the camera's address and port; each preview and
 * PTZ call sends one text line over it, so whatever listens there (the camera) sees it. No video
 * is decoded or rendered.
 */
package com.company.NetSDK;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class INetSDK {
    /** Error codes that GetLastError answers. */
    private static final int ERR_CONNECT = 1, ERR_NOT_LOGGED_IN = 2, ERR_SEND = 3;

    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, Socket> logins = new ConcurrentHashMap<>();
    /** Play handle to the login handle it plays from. */
    private static final Map<Long, Long> plays = new ConcurrentHashMap<>();
    private static volatile int lastError = 0;

    /** Returns a new non-zero login handle, or 0 when the camera can't be reached. */
    public static long LoginEx2(String address, int port, String username, String password, int loginType,
                                Object param, NET_DEVICEINFO_Ex deviceInfo, Integer error) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(address, port), 3000);
        } catch (IOException | IllegalArgumentException e) {
            lastError = ERR_CONNECT;
            return 0;
        }
        long handle = nextHandle.getAndIncrement();
        logins.put(handle, socket);
        return handle;
    }

    public static boolean Logout(long loginHandle) {
        Socket socket = logins.remove(loginHandle);
        if (socket == null) {
            lastError = ERR_NOT_LOGGED_IN;
            return false;
        }
        plays.values().removeIf(login -> login == loginHandle);
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        return true;
    }

    public static int GetLastError() {
        return lastError;
    }

    /** Returns a new non-zero play handle, or 0 when the login is not held or the camera is gone. */
    public static long RealPlay(long loginHandle, int channel, int streamType, boolean delay) {
        if (!send(loginHandle, "PLAY " + channel + " " + streamType + " " + (delay ? 1 : 0)))
            return 0;
        long playHandle = nextHandle.getAndIncrement();
        plays.put(playHandle, loginHandle);
        return playHandle;
    }

    public static boolean StopRealPlay(long playHandle) {
        Long login = plays.remove(playHandle);
        if (login == null) {
            lastError = ERR_NOT_LOGGED_IN;
            return false;
        }
        return send(login, "STOP");
    }

    public static boolean PTZControl(long loginHandle, int channel, String command, byte param1, byte param2) {
        return send(loginHandle, "PTZ " + command + " " + channel + " " + param1 + " " + param2);
    }

    private static boolean send(long loginHandle, String line) {
        Socket socket = logins.get(loginHandle);
        if (socket == null) {
            lastError = ERR_NOT_LOGGED_IN;
            return false;
        }
        try {
            OutputStream out = socket.getOutputStream();
            synchronized (socket) {
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            return true;
        } catch (IOException e) {
            lastError = ERR_SEND;
            return false;
        }
    }
}
