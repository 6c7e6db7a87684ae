/*
 * Robolectric tests of the ship control screen, built on the ScreenTest helpers that start the
 * screen, press and drag its views, and read what the app sends to the ship and the camera, toasts
 * and posts. Each test drives one behaviour end to end: ship selection, drive commands, opening
 * the camera, stepping the camera, and error and battery notifications.
 */
package com.cn.dormeza.cleanshiptwo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.widget.PopupWindow;

import com.cn.dormeza.ScreenTest;
import com.cn.dormeza.cleanshiptwo.activity.ControlActivity;
import com.cn.dormeza.cleanshiptwo.util.NotificationUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ControlActivityTest extends ScreenTest {

    @Override
    protected Class<? extends Activity> screenClass() {
        return ControlActivity.class;
    }

    @Override
    protected String cameraControl() {
        return "llcamcturl";
    }

    @Test
    public void selectsTheFirstShipAndSaysItIsOffline() throws Exception {
        started();
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.ams_accountId)));
        toast("该船未上线");
        PopupWindow popup = shipList();
        assertEquals(color("ship_selected"), ((ColorDrawable) row(popup, 0).getBackground()).getColor());
        popup.dismiss();
        close();
        // A fresh start with shipId 5 must make the camera button address ship 5, as the expected
        // message shows.
        start(new Intent().putExtra("shipId", 5));
        listed();
        touch(view("btnCamLeft"), MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(TO_SHIP + "$F;5#", hear("APP2SHIP/"));
    }

    @Test
    public void sendsDriveCommandsOnlyOnChange() {
        started();
        mode(1);
        drag("rockerView", 0, -60);
        hear(TO_SHIP + "$E;80,0#");
        // With the stick held still for 900 ms after the first command, no further drive command
        // may be sent.
        idle(900);
        assertFalse(heardAny(TO_SHIP + "$E;"));
        move("rockerView", 60, 0);
        hear(TO_SHIP + "$E;0,80#");
        release("rockerView");
        hear(TO_SHIP + "$E;0,0#");
    }

    @Test
    public void asksTheBoatToOpenTheCamera() {
        started();
        click("btnCam2");
        assertEquals(TO_SHIP + "$D;2#", hear(TO_SHIP));
    }

    @Test
    public void stepsTheCameraByTapAndRepeatsWhileLongPressed() throws Exception {
        BlockingQueue<String> camera = play();
        mode(1);
        click("iv_left");
        assertEquals("PTZ LEFT 0 8 8", line(camera));
        view("iv_top").performLongClick();
        for (int i = 0; i < 3; i++)
            assertEquals("PTZ UP 0 8 8", line(camera));
        click("iv_top");
        // Settle, drop anything queued, then wait as long again: an empty queue shows the
        // repeating stopped after the tap.
        idle(400);
        camera.clear();
        idle(400);
        assertTrue(camera.toString(), camera.isEmpty());
    }

    @Test
    public void notifiesErrorCodes0To10ButGpsAndLowBatteryInSteps() throws Exception {
        started();
        // 0x7FF sets bits 0 to 10, one per error code, yet ten texts are expected because
        // notifyErr posts nothing for GPS, code 4.
        send(SHIP + "BASIC", basic(0, 1, 80, 0, 0x7FF, 0));
        sync();
        assertEquals(Set.of("错误：电机1掉线", "错误：电机2掉线", "错误：电量检测模块掉线", "错误：IMU掉线", "错误：电机损坏",
                "错误：垃圾过多", "错误：温度检测模块掉线", "错误：温度过高", "错误：过流", "错误：遥控器接收机出错"), notes());
        send(SHIP + "BASIC", basic(0, 1, 20, 0, 1 << 10, 0));
        send(SHIP + "BASIC", basic(0, 1, 19, 0, 1 << 10, 0));
        send(SHIP + "BASIC", basic(0, 1, 15, 0, 1 << 10, 0));
        sync();
        // With only bit 10 still set, only that error is expected to remain, and of the levels 20,
        // 19 and 15 the 19% reading must not show.
        assertEquals(new HashSet<>(Set.of("错误：遥控器接收机出错", "低电量：20%", "低电量：15%")), notes());
        // Ids are hash(shipId)*101+bat: ship 0 at 10% gives 48*101+10 = 4858 and ship 5 at 5%
        // gives 53*101+5 = 5358, so both notifications stay.
        NotificationUtils.notifyLowPd(screen, 0, "甲", 10);
        NotificationUtils.notifyLowPd(screen, 5, "乙", 5);
        assertTrue(notes().containsAll(Set.of("低电量：10%", "低电量：5%")));
    }
}
