/*
 * Shared Robolectric tests drive the control screen end to end: start builds the subclass's
 * activity and waits for the connected toast, then each test publishes boat messages, touches
 * views and waits for the screen or the wire to answer. A static MQTT client subscribed to
 * APP2SHIP/# records each outgoing command as "topic payload" in the heard queue, which hear,
 * forget and heardAny read. Cameras are ServerSockets whose thread turns the SDK stub's connection
 * into LOGIN, the lines sent and LOGOUT. Waits poll through idle, which runs the main looper and
 * sleeps, for at most ten seconds; close tears the screen down after settle.
 */
package com.cn.dormeza;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cn.dormeza.cleanshiptwo.util.ToastReceiver;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What both apps do alike, run against each app's ControlActivity (a subclass per app), the
 * broker on 127.0.0.1:11883, the fleet server of stubs/ and a listener standing for the camera.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
    /**
     * Prefixes for fleet 5, ship 0. Heard entries put a space after the topic, so TO_SHIP +
     * "$F;5#" equals the entry for payload $F;5# on APP2SHIP/5/0. SHIP takes a suffix such as
     * BASIC, RADAR or ACK to publish as that boat.
     */
    protected static final String TO_SHIP = "APP2SHIP/5/0 ", SHIP = "SHIP2APP/5/0/";
    /** Stands for the boats: hears what the app sends and sends what boats send. */
    private static MqttClient boat;
    /**
     * Filled on the MQTT client's callback thread and drained by the test thread, hence a
     * concurrent queue; it is static like the client, so start clears it to keep an earlier
     * screen's commands from matching.
     */
    private static final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
    protected ActivityController<? extends Activity> controller;
    protected Activity screen;
    /**
     * Camera listeners opened by camera; close shuts them after each test so the next test can
     * bind the same port.
     */
    private final List<AutoCloseable> closing = new ArrayList<>();

    protected abstract Class<? extends Activity> screenClass();

    /** The view that the mode switch shows beside the drive stick. */
    protected abstract String cameraControl();

    /**
     * Connects only when no client is held yet. The nanoTime client id keeps this client apart
     * from the app's, because an MQTT broker drops an existing session when another client
     * connects with the same id, which asksToReconnectWhenTheLinkIsLost relies on.
     */
    @BeforeClass
    public static void connectBoat() throws Exception {
        if (boat != null) return;
        boat = new MqttClient("tcp://127.0.0.1:11883", "boat-" + System.nanoTime(), new MemoryPersistence());
        boat.connect();
        // Payloads are trimmed before they are stored, so a command sent with trailing whitespace
        // still equals its bare text.
        boat.subscribe("APP2SHIP/#", (topic, message) -> heard.add(topic + " " + message.toString().trim()));
    }

    /**
     * Skipped when the screen is already destroyed, as after leavesOnTheSecondBackPress or after a
     * close that a test calls itself before starting another screen.
     */
    @After
    public void close() throws Exception {
        if (controller != null && !screen.isDestroyed()) {
            settle();
            controller.pause().stop().destroy();
        }
        // Runs even when the screen part was skipped, so each listener of the test is shut; one
        // already shut by a mid-test close is closed again, which does nothing on a closed
        // ServerSocket.
        for (AutoCloseable c : closing) c.close();
    }

    /**
     * Opens ship 0 of a three-ship fleet; started passes 5 and listsTheFleetOrShowsTheServerError
     * passes 9.
     */
    protected Activity start(int shipId) {
        return start(new Intent().putExtra("shipId", shipId).putExtra("selectShip", 0).putExtra("totalShip", 3));
    }

    /**
     * setup takes the activity through create, start and resume. Waiting for the connected toast
     * afterwards means no test publishes before the app is subscribed, as a non-retained message
     * reaches only subscribers present at that moment.
     */
    protected Activity start(Intent intent) {
        heard.clear();
        controller = Robolectric.buildActivity(screenClass(), intent.setClass(RuntimeEnvironment.getApplication(), screenClass())).setup();
        screen = controller.get();
        toast("已连接");
        return screen;
    }

    /** Starts on fleet 5 and waits for its list. */
    protected Activity started() {
        start(5);
        return listed();
    }

    /** Waits for the ship list of the screen just started. */
    protected Activity listed() {
        // A status label ending in 水面视角 is taken as the sign that the fleet list arrived and was
        // applied.
        waitFor("the ship list", () -> text("tvVideoStatus").endsWith("水面视角"));
        return screen;
    }

    /**
     * The condition is tested before any idling, so one already true returns at once; otherwise
     * the looper runs in 30 ms steps until the ten-second deadline fails the assertion, naming
     * what was awaited.
     */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            idle(30);
        }
    }

    protected static void idle(long millis) {
        // Runs main-looper tasks due within millis, advancing Robolectric's clock so delayed posts
        // fire, then really sleeps so the MQTT, HTTP and camera threads get the same time;
        // idle(5500) covers 5.5 s on both clocks.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The next message the app sends that starts with start ("topic payload"), others skipped. */
    protected String hear(String start) {
        long end = System.currentTimeMillis() + 10000;
        // Messages that don't match are polled and lost: hear(TO_SHIP + "$D") passes over stick or
        // arm commands, and a later hear for those will not see them. Between rounds idle(10) lets
        // the app send more.
        for (String m; System.currentTimeMillis() < end; idle(10))
            while ((m = heard.poll()) != null)
                if (m.startsWith(start)) return m;
        throw new AssertionError("not heard: " + start);
    }

    protected static void forget() {
        // Used before a hear that must see only what comes next, as the $D;2# heartbeat while an
        // older $D;1# may still be queued.
        heard.clear();
    }

    protected static boolean heardAny(String start) {
        // Looks without removing, unlike hear, and does not wait.
        return heard.stream().anyMatch(m -> m.startsWith(start));
    }

    protected static void send(String topic, String payload) throws Exception {
        // QoS 1 and not retained, so only clients subscribed at that moment get it.
        boat.publish(topic, payload.getBytes("UTF-8"), 1, false);
    }

    protected static String basic(int shipNumber, int state, int percent, double speed, int err, int linuxErr) {
        // Position, yaw, current and remaining time are fixed; basic(0, 1, 60, 1.5, 1, 0) gives
        // ship 0 in linux_state 1 at 60 percent, 1.5 m/s, with err 1.
        return "{\"ship_number\":" + shipNumber + ",\"linux_state\":" + state + ",\"lat\":31.2,\"lng\":121.5,\"yaw\":0,"
                + "\"pd_percent\":" + percent + ",\"pd_current\":2,\"pd_rematime\":60,\"speed\":" + speed
                + ",\"err\":" + err + ",\"linux_err\":" + linuxErr + "}";
    }

    /** Waits until the app has handled every message sent before. */
    protected void sync() throws Exception {
        // The nanoTime mark is unique, so seeing it in tvObs proves this RADAR message was
        // handled. Earlier messages from this client at the same QoS reach the app in order, so
        // they were handled first. tvObs is left showing the mark.
        String mark = String.valueOf(System.nanoTime());
        send(SHIP + "RADAR", mark);
        waitFor("the messages sent", () -> text("tvObs").contains(mark));
    }

    /** Lets a camera start under way end before the next step: the boat answers, no camera listens. */
    protected void settle() throws Exception {
        // Nothing to wait for when no start is pending. Otherwise the ACK lets the app try the
        // login, which fails with nothing listening, and the progress bar hides.
        if (view("progressBar").getVisibility() != View.VISIBLE) return;
        send(SHIP + "ACK", "ack_camera_554");
        waitFor("the camera start", () -> view("progressBar").getVisibility() == View.GONE);
    }

    protected void toast(String text) {
        // showedToast matches any toast shown since ShadowToast was last reset, so an earlier
        // toast with the same text also satisfies it.
        waitFor("toast " + text, () -> ShadowToast.showedToast(text));
    }

    protected int id(String name, String type) {
        // Resolves by name in the running app's package, which lets the same code serve both apps'
        // screens.
        return screen.getResources().getIdentifier(name, type, screen.getPackageName());
    }

    protected View view(String name) {
        return screen.findViewById(id(name, "id"));
    }

    protected String text(String name) {
        return ((TextView) view(name)).getText().toString();
    }

    protected void click(String name) {
        // performClick is true only when a click listener ran, so a view without one fails under
        // its name.
        assertTrue(name, view(name).performClick());
        idle(10);
    }

    protected static void touch(View view, int action, float x, float y) {
        // Down time and event time are both now, with one pointer and no meta state.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Drags the stick from its middle by (dx, dy), up being negative dy, and holds it there. */
    protected void drag(String stick, float dx, float dy) {
        View v = view(stick);
        // The down lands at the centre, so dx and dy are offsets from it: drag("rockerView", 0,
        // -60) ends 60 px straight up.
        touch(v, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f);
        move(stick, dx, dy);
    }

    protected void move(String stick, float dx, float dy) {
        View v = view(stick);
        touch(v, MotionEvent.ACTION_MOVE, v.getWidth() / 2f + dx, v.getHeight() / 2f + dy);
    }

    protected void release(String stick) {
        // Lifts the finger at the top-left corner, wherever the stick was held.
        touch(view(stick), MotionEvent.ACTION_UP, 0, 0);
    }

    /** Chooses a tab of the mode switch. */
    protected void mode(int tab) {
        // The switch's children are the stub's tab TextViews in order, and clicking one selects it
        // and calls the app's listener. Tab 1 shows the stick and camera control; tab 0 hides
        // them.
        assertTrue(((ViewGroup) view("sbMode")).getChildAt(tab).performClick());
        idle(20);
    }

    protected Set<String> notes() {
        // Texts go into a set, so equal notifications collapse, and a notification without text
        // counts as "null".
        Set<String> texts = new HashSet<>();
        NotificationManager manager = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications())
            texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        return texts;
    }

    /** Opens the ship list popup and lays its rows out. */
    protected PopupWindow shipList() {
        click("btnSelectShip");
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = popup.getContentView();
        // Measured 600 px wide and at most 1000 tall, then laid out by hand, so its views have
        // sizes before rows are read.
        content.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        content.layout(0, 0, 600, content.getMeasuredHeight());
        return popup;
    }

    protected TextView row(PopupWindow popup, int position) {
        // Laid out again so the rows exist as children; the child index equals the adapter
        // position while the list sits at its first row.
        RecyclerView list = popup.getContentView().findViewById(id("recyclerView", "id"));
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 600, list.getMeasuredHeight());
        return (TextView) list.getChildAt(position);
    }

    protected int color(String name) {
        // Resolves an app colour by name, for comparison with a row's text or background.
        return screen.getResources().getColor(id(name, "color"));
    }

    /** A listener on this machine standing for a camera: the lines it is sent, then null at logout. */
    protected BlockingQueue<String> camera(int port) throws Exception {
        // Bound before the screen logs in. With nothing listening, the SDK stub's connect fails
        // and GetLastError gives 1.
        ServerSocket server = new ServerSocket(port);
        closing.add(server);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        new Thread(() -> {
            // Accepts one connection only. LOGIN marks the accept, each line read follows, and
            // LOGOUT comes when the stub closes the socket at Logout. An exception, such as the
            // socket being closed before any connect, ends the thread silently.
            try (Socket s = server.accept(); BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()))) {
                lines.add("LOGIN");
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
                lines.add("LOGOUT");
            } catch (Exception ignored) {
            }
        }).start();
        return lines;
    }

    protected String line(BlockingQueue<String> camera) {
        // Polls for ten seconds with idle(10) between tries, so the main-thread work that leads to
        // the SDK call keeps running.
        long end = System.currentTimeMillis() + 10000;
        for (String line; System.currentTimeMillis() < end; idle(10))
            if ((line = camera.poll()) != null) return line;
        throw new AssertionError("camera got no line");
    }

    /** Starts the main camera of ship 0 playing: the boat answers with its port. */
    protected BlockingQueue<String> play() throws Exception {
        // The listener on 37770 is bound before the screen starts, so the login after the ACK
        // finds it.
        BlockingQueue<String> camera = camera(37770);
        started();
        click("btnCam1");
        assertEquals(View.VISIBLE, view("progressBar").getVisibility());
        send(SHIP + "ACK", "ack_camera_554");
        toast("摄像头开启成功");
        assertEquals("LOGIN", line(camera));
        // The SDK stub's RealPlay line: channel 0, stream type 0, delay off.
        assertEquals("PLAY 0 0 0", line(camera));
        toast("开始播放");
        assertEquals(View.GONE, view("progressBar").getVisibility());
        return camera;
    }

    @Test
    public void startsFromTheLaunchUri() throws Exception {
        // The query gives fleet 6 and no extras. The $F;100# heard on APP2SHIP/6/0 after touching
        // btnCamCenter shows the shipId was read from the URI.
        start(new Intent().setData(Uri.parse("cleanship://control?shipId=6&selectShip=0&totalShip=2")));
        assertTrue(screen.getApplication().getClass().getName().endsWith(".CleanShipApplication"));
        touch(view("btnCamCenter"), MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals("APP2SHIP/6/0 $F;100#", hear("APP2SHIP/6/0"));
        // A URI without totalShip must still reach the connected toast inside start.
        close();
        start(new Intent().setData(Uri.parse("cleanship://control?shipId=6&selectShip=1")));
    }

    @Test
    public void listsTheFleetOrShowsTheServerError() throws Exception {
        started();
        PopupWindow popup = shipList();
        // The fleet server lists three ships for fleet 5, the third named 清洁船三号.
        assertEquals("清洁船三号", row(popup, 2).getText().toString());
        assertEquals(3, ((RecyclerView) popup.getContentView().findViewById(id("recyclerView", "id"))).getAdapter().getItemCount());
        popup.dismiss();
        close();
        // The fleet server answers 404 for fleet 9, and the Kalle stub builds code plus message,
        // toasted as 404 Not Found. Telemetry still arrives, but btnCam1 starts nothing and the
        // progress bar stays hidden.
        start(9);
        toast("404 Not Found");
        send("SHIP2APP/9/0/BASIC", basic(0, 1, 60, 0, 1, 0));
        waitFor("the battery", () -> text("tvBattery").equals("60%"));
        click("btnCam1");
        assertEquals(View.GONE, view("progressBar").getVisibility());
    }

    @Test
    public void asksToReconnectWhenTheLinkIsLost() throws Exception {
        started();
        // The id expected as the app's MQTT client id. A second client connecting with it makes
        // the broker drop the app's link, which brings up the dialog.
        String appId = Settings.System.getString(screen.getContentResolver(), Settings.Secure.ANDROID_ID) + Build.SERIAL;
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            MqttClient same = new MqttClient("tcp://127.0.0.1:11883", appId, new MemoryPersistence());
            same.connect();
            same.disconnect();
            same.close();
            waitFor("the dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("是否需要尝试重新连接？", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            // Reset so the 已连接 wait below sees the new connection's toast, not the one from start.
            ShadowToast.reset();
            dialog.getButton(which).performClick();
            idle(10);
            // Reset so the next round waits for a fresh dialog rather than this dismissed one.
            ShadowDialog.reset();
            // A RADAR message reaching tvObs proves the reconnection. The negative button in the
            // second round must leave the screen finishing.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                toast("已连接");
                send(SHIP + "RADAR", "2");
                waitFor("the link back", () -> text("tvObs").equals("障碍距离：2米"));
            }
        }
        assertTrue(screen.isFinishing());
    }

    @Test
    public void showsTelemetryAndNotifiesErrors() throws Exception {
        started();
        send(SHIP + "BASIC", basic(0, 1, 60, 1.5, 1, 0));
        waitFor("the battery", () -> text("tvBattery").equals("60%"));
        assertEquals("1.5m/s", text("tvVel"));
        // err 1 must give exactly one notification, starting with 错误：. The next BASIC, with err 0
        // and 20 percent, must leave only the low-battery one.
        waitFor("the error notification", () -> notes().size() == 1 && notes().iterator().next().startsWith("错误："));
        send(SHIP + "BASIC", basic(0, 1, 20, 0, 0, 0));
        waitFor("the low battery", () -> notes().equals(Set.of("低电量：20%")));
    }

    @Test
    public void picksTheBatteryIcon() throws Exception {
        started();
        // Pairs of a percent and the N of drawable batN on tvBattery's left: 9 and 10 straddle the
        // change from bat0 to bat1, and 75 and 100 both give bat4.
        int[][] percentToIcon = {{5, 0}, {9, 0}, {10, 1}, {49, 2}, {60, 3}, {75, 4}, {100, 4}};
        for (int[] p : percentToIcon) {
            send(SHIP + "BASIC", basic(0, 1, p[0], 0, 0, 0));
            waitFor(p[0] + "%", () -> text("tvBattery").equals(p[0] + "%"));
            assertEquals(p[0] + "%", id("bat" + p[1], "drawable"),
                    shadowOf(((TextView) view("tvBattery")).getCompoundDrawables()[0]).getCreatedFromResId());
        }
    }

    @Test
    public void mapsEachShipsStateToItsRow() throws Exception {
        started();
        // linux_state 3, -10 and -11 map to the online, standby and offline colours of ship 2's
        // row; sync makes sure each BASIC is handled before the list opens.
        int[][] stateToColor = {{3, 0}, {-10, 1}, {-11, 2}};
        String[] colors = {"ship_online", "ship_standby", "ship_offline"};
        for (int[] s : stateToColor) {
            send("SHIP2APP/5/2/BASIC", basic(2, s[0], 80, 0, 0, 0));
            sync();
            PopupWindow popup = shipList();
            assertEquals("state " + s[0], color(colors[s[1]]), row(popup, 2).getCurrentTextColor());
            popup.dismiss();
        }
    }

    @Test
    public void showsTheObstacleDistance() throws Exception {
        started();
        send(SHIP + "RADAR", "3.5");
        waitFor("the obstacle", () -> text("tvObs").equals("障碍距离：3.5米"));
        // -1 means no obstacle and shows 无障碍 rather than a distance.
        send(SHIP + "RADAR", "-1");
        waitFor("no obstacle", () -> text("tvObs").equals("无障碍"));
    }

    @Test
    public void drivesWithTheStickWithinTheSpeedLimit() {
        started();
        click("btnVel");
        assertEquals(View.VISIBLE, view("seekBar").getVisibility());
        ((SeekBar) view("seekBar")).setProgress(50);
        mode(1);
        // Straight up gives 50,0 under that limit, down-left gives -50,-50, and release sends
        // 0,0#. hear matches prefixes, so anything after the numbers is allowed.
        drag("rockerView", 0, -60);
        hear(TO_SHIP + "$E;50,0");
        drag("rockerView", -60, 60);
        hear(TO_SHIP + "$E;-50,-50");
        release("rockerView");
        assertEquals(TO_SHIP + "$E;0,0#", hear(TO_SHIP + "$E;0,0#"));
    }

    @Test
    public void switchesTheDriveControlsByMode() {
        started();
        mode(1);
        assertEquals(View.VISIBLE, view("rockerView").getVisibility());
        assertEquals(View.VISIBLE, view(cameraControl()).getVisibility());
        mode(0);
        assertEquals(View.GONE, view("rockerView").getVisibility());
        assertEquals(View.GONE, view(cameraControl()).getVisibility());
    }

    @Test
    public void movesTheCameraArmWhileHeld() {
        started();
        View left = view("btnCamLeft");
        // A press on btnCamLeft sends $F;5# and vibrates for 100 ms; the release sends $F;0# and
        // the screen toasts 请不要频繁操作. btnCamRight sends $F;-5#.
        touch(left, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(TO_SHIP + "$F;5#", hear(TO_SHIP));
        assertEquals(100, shadowOf((Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        touch(left, MotionEvent.ACTION_UP, 1, 1);
        assertEquals(TO_SHIP + "$F;0#", hear(TO_SHIP));
        toast("请不要频繁操作");
        touch(view("btnCamRight"), MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(TO_SHIP + "$F;-5#", hear(TO_SHIP));
    }

    @Test
    public void playsTheCamerasWithAHeartbeat() throws Exception {
        BlockingQueue<String> main = play();
        assertEquals("直播状态：水面视角", text("tvVideoStatus"));
        // While the main camera plays, the heartbeat is $D;1#; after the switch to the assist
        // camera it becomes $D;2#.
        assertEquals(TO_SHIP + "$D;1#", hear(TO_SHIP + "$D"));
        click("btnCam1");
        toast("当前已经是主摄像头");
        PopupWindow popup = shipList();
        row(popup, 2).performClick();
        popup.dismiss();
        // The assist listener is bound before btnCam2. The click first stops and logs out the main
        // camera, then the ACK leads to the login here.
        BlockingQueue<String> assist = camera(37771);
        click("btnCam2");
        assertEquals("STOP", line(main));
        assertEquals("LOGOUT", line(main));
        send(SHIP + "ACK", "ack_camera_554");
        assertEquals("LOGIN", line(assist));
        waitFor("the assist camera", () -> text("tvVideoStatus").equals("直播状态：水下视角"));
        // Drops heartbeats queued while the main camera played, so hear meets $D;2# and not an old
        // $D;1#.
        forget();
        assertEquals(TO_SHIP + "$D;2#", hear(TO_SHIP + "$D"));
        // Pausing must stop the heartbeat: 5.5 s of looper time and sleep pass with no $D heard.
        controller.pause();
        forget();
        idle(5500);
        assertFalse("heartbeat in the background", heardAny(TO_SHIP + "$D"));
    }

    @Test
    public void reportsACameraThatFailsOrRefuses() throws Exception {
        BlockingQueue<String> camera = play();
        // nak_camera while playing makes the screen report failure, then stop and log out the
        // camera.
        send(SHIP + "ACK", "nak_camera");
        toast("摄像头启动失败");
        assertEquals("STOP", line(camera));
        assertEquals("LOGOUT", line(camera));
        close();
        // Nothing listens on the assist port now, so the SDK stub's connect fails with error 1,
        // which the screen toasts before 播放失败.
        started();
        click("btnCam2");
        send(SHIP + "ACK", "ack_camera_554");
        toast("连接失败！错误代码：1");
        toast("播放失败");
    }

    @Test
    public void stopsTheVideo() throws Exception {
        BlockingQueue<String> camera = play();
        // btnVideoStop must stop and log out the playing camera.
        click("btnVideoStop");
        assertEquals("STOP", line(camera));
        assertEquals("LOGOUT", line(camera));
    }

    @Test
    public void switchesToAnOnlineShip() throws Exception {
        started();
        // Ends any camera start left under way after the list arrived, so the steps below begin on
        // a quiet screen.
        settle();
        PopupWindow popup = shipList();
        row(popup, 2).performClick();
        // Clicking a row marks it with the ship_selected background before anything is confirmed.
        assertEquals(color("ship_selected"), ((android.graphics.drawable.ColorDrawable) row(popup, 2).getBackground()).getColor());
        popup.getContentView().findViewById(id("btnOK", "id")).performClick();
        // Ship 2 has sent no BASIC yet, so OK refuses with 该船未上线.
        toast("该船未上线");
        send("SHIP2APP/5/2/BASIC", basic(2, 1, 80, 0, 0, 0));
        // Bound before OK, so the login that follows ship 2's ACK finds it.
        BlockingQueue<String> camera = camera(37774);
        sync();
        popup.getContentView().findViewById(id("btnOK", "id")).performClick();
        toast("正在切换：清洁船三号");
        assertFalse(popup.isShowing());
        send("SHIP2APP/5/2/ACK", "ack_camera_554");
        assertEquals("LOGIN", line(camera));
        touch(view("btnCamLeft"), MotionEvent.ACTION_DOWN, 1, 1);
        // Commands now go to APP2SHIP/5/2, so the switch moved the control topic too.
        assertEquals("APP2SHIP/5/2 $F;5#", hear("APP2SHIP/5/2 $F"));
    }

    @Test
    public void leavesOnTheSecondBackPress() throws Exception {
        BlockingQueue<String> camera = play();
        mode(1);
        // With the seek bar untouched, the same upward drag gives 80,0. The err 1 notification is
        // posted before leaving.
        drag("rockerView", 0, -60);
        hear(TO_SHIP + "$E;80,0");
        send(SHIP + "BASIC", basic(0, 1, 80, 0, 1, 0));
        waitFor("a notification", () -> !notes().isEmpty());
        // The first back press only toasts 再按一次退出. After the second, destroy must clear
        // notifications, stop and log out the camera, and end the thread whose class is named
        // CtlThread.
        screen.onBackPressed();
        toast("再按一次退出");
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
        assertTrue(notes().isEmpty());
        assertEquals("STOP", line(camera));
        assertEquals("LOGOUT", line(camera));
        waitFor("the drive thread to end", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getSimpleName().equals("CtlThread")));
    }

    @Test
    public void toastsFromAnyThread() throws Exception {
        started();
        Thread worker = new Thread(() -> {
            // Called off the main thread: TOASTY_ERROR must still toast, while the unknown type 9
            // must show nothing.
            ToastReceiver.makeText(screen, ToastReceiver.TOASTY_ERROR, "出错了");
            ToastReceiver.makeText(screen, 9, "未知类型");
        });
        worker.start();
        worker.join();
        // join makes sure both calls have returned before the wait; idle(50) then gives any toast
        // for type 9 time to appear.
        toast("出错了");
        idle(50);
        assertFalse(ShadowToast.showedToast("未知类型"));
    }
}
