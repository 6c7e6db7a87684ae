/*
 * Drives the control screen through the ScreenTest harness: each test opens the activity, drags or
 * moves the drive and camera sticks, or injects ship messages, then checks what the ship or camera
 * receives, the visible text and the posted notifications. Drive commands read
 * $E;thrust,turn,sequence#, and camera moves arrive as PTZ direction lines.
 */
package com.cn.dormeza.cleanshipone;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.cn.dormeza.ScreenTest;
import com.cn.dormeza.cleanshipone.activity.ControlActivity;

import org.junit.Test;

import java.util.Set;
import java.util.concurrent.BlockingQueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ControlActivityTest extends ScreenTest {

    @Override
    protected Class<? extends Activity> screenClass() {
        return ControlActivity.class;
    }

    /**
     * Tells the harness which view is the camera stick; the camera test drags it by the same id.
     */
    @Override
    protected String cameraControl() {
        return "rockerView_carm";
    }

    @Test
    public void repeatsDriveCommandsWithASequenceEvery400ms() {
        started();
        mode(1);
        drag("rockerView", 0, -60);
        hear(TO_SHIP + "$E;80,0,1#");
        hear(TO_SHIP + "$E;80,0,2#");
        // Timing starts at the second repeat, so the interval must stay near 400 ms, with 300 to
        // 600 accepted.
        long second = System.currentTimeMillis();
        hear(TO_SHIP + "$E;80,0,3#");
        long gap = System.currentTimeMillis() - second;
        assertTrue("gap " + gap, gap > 300 && gap < 600);
        // A new direction restarts the sequence at 1.
        move("rockerView", 60, 0);
        hear(TO_SHIP + "$E;0,80,1#");
        release("rockerView");
        // After release, a stop command without a sequence keeps repeating at least 400 ms apart.
        hear(TO_SHIP + "$E;0,0#");
        long first = System.currentTimeMillis();
        hear(TO_SHIP + "$E;0,0#");
        assertTrue(System.currentTimeMillis() - first >= 400);
    }

    @Test
    public void turnsEachStickDirectionIntoThrustAndTurn() {
        started();
        mode(1);
        drag("rockerView", 0, -60);
        // Rows are stick x, y, expected thrust and turn; for example {60, 60, -80, 80} pulls
        // down-right for reverse with a right turn, and {2, 2} near the centre keeps the previous
        // row's 80,-80.
        int[][] moves = {{0, -60, 80, 0}, {60, -60, 80, 80}, {60, -20, 0, 80}, {60, 60, -80, 80}, {0, 60, -80, 0},
                {-60, 60, -80, -80}, {-60, 0, 0, -80}, {-60, -60, 80, -80}, {2, 2, 80, -80}, {20, -60, 80, 0}};
        for (int[] m : moves) {
            forget();
            move("rockerView", m[0], m[1]);
            hear(TO_SHIP + "$E;" + m[2] + "," + m[3] + ",1#");
        }
        release("rockerView");
    }

    @Test
    public void stepsTheCameraWithItsStick() throws Exception {
        BlockingQueue<String> camera = play();
        mode(1);
        drag("rockerView_carm", -60, 0);
        assertEquals("PTZ LEFT 0 8 8", line(camera));
        // A further push in the same direction sends the same step again.
        move("rockerView_carm", -70, 0);
        assertEquals("PTZ LEFT 0 8 8", line(camera));
        String[][] moves = {{"0", "-60", "UP"}, {"60", "0", "RIGHT"}, {"0", "60", "DOWN"}};
        for (String[] m : moves) {
            move("rockerView_carm", Float.parseFloat(m[0]), Float.parseFloat(m[1]));
            assertEquals("PTZ " + m[2] + " 0 8 8", line(camera));
        }
        // A diagonal yields two steps, UP then RIGHT.
        move("rockerView_carm", 60, -60);
        assertEquals("PTZ UP 0 8 8", line(camera));
        assertEquals("PTZ RIGHT 0 8 8", line(camera));
        release("rockerView_carm");
    }

    @Test
    public void startsTheSelectedShipsCameraOnceTheListArrives() throws Exception {
        BlockingQueue<String> camera = camera(37770);
        started();
        assertEquals(View.VISIBLE, view("progressBar").getVisibility());
        send(SHIP + "ACK", "ack_camera_554");
        assertEquals("LOGIN", line(camera));
        toast("开始播放");
    }

    @Test
    public void showsOnlyTheSelectedShipsTelemetry() throws Exception {
        start(new Intent().putExtra("shipId", 5).putExtra("selectShip", 1));
        listed();
        // Only ship 1's 44% may reach the battery label; ship 11's 33% must be ignored.
        send("SHIP2APP/5/1/BASIC", basic(1, 1, 44, 0, 0, 0));
        send("SHIP2APP/5/11/BASIC", basic(11, 1, 33, 0, 0, 0));
        send("SHIP2APP/5/1/RADAR", "4");
        waitFor("the obstacle", () -> text("tvObs").equals("障碍距离：4米"));
        assertEquals("44%", text("tvBattery"));
    }

    @Test
    public void notifiesErrorBitsAndLowBatteryOnChange() throws Exception {
        started();
        // Error bits 0, 4 and 11 give one error and two warnings.
        send(SHIP + "BASIC", basic(0, 1, 80, 0, 1 | 1 << 4 | 1 << 11, 1));
        sync();
        assertEquals(Set.of("错误：驱动1掉线", "警告：单向门过流", "警告：偏航"), notes());
        // Once only bit 11 remains, its warning stays; 20% and 10% are posted but 19% is not.
        send(SHIP + "BASIC", basic(0, 1, 20, 0, 1 << 11, 0));
        send(SHIP + "BASIC", basic(0, 1, 19, 0, 1 << 11, 0));
        send(SHIP + "BASIC", basic(0, 1, 10, 0, 1 << 11, 0));
        sync();
        assertEquals(Set.of("警告：单向门过流", "低电量：20%", "低电量：10%"), notes());
    }
}
