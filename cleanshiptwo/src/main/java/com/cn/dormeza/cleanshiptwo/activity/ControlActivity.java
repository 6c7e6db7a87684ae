/*
 * Remote-control screen for one ship of a fleet: it loads the fleet's ships over HTTP, exchanges
 * status and commands over MQTT, logs into the ship's camera device through INetSDK to play live
 * video, and sends pan/tilt steps. Status arrives on SHIP2APP/shipId/..., and commands go out on
 * APP2SHIP/shipId/selectShip, so changing selectShip redirects every later command. Background
 * threads (the MQTT callback, the keep-alive loop, the joystick sender and the login thread) hand
 * their results to the UI thread as numbered messages to MyHandler. The camera login handle lives
 * in the Application, with -1 meaning none is held.
 */
package com.cn.dormeza.cleanshiptwo.activity;

import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cn.dormeza.cleanshiptwo.CleanShipApplication;
import com.cn.dormeza.cleanshiptwo.R;
import com.cn.dormeza.cleanshiptwo.ShiplistAdapter;
import com.cn.dormeza.cleanshiptwo.util.IPLoginModule;
import com.cn.dormeza.cleanshiptwo.util.LivePreviewModule;
import com.cn.dormeza.cleanshiptwo.util.NotificationUtils;
import com.cn.dormeza.cleanshiptwo.util.PTZControl;
import com.cn.dormeza.cleanshiptwo.util.RockerView;
import com.cn.dormeza.cleanshiptwo.util.ToastReceiver;
import com.cn.dormeza.cleanshiptwo.util.ToolKits;
import com.company.NetSDK.INetSDK;
import com.company.NetSDK.NET_DEVICEINFO_Ex;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;
import com.yanzhenjie.kalle.JsonBody;
import com.yanzhenjie.kalle.Kalle;
import com.yanzhenjie.kalle.simple.SimpleCallback;
import com.yanzhenjie.kalle.simple.SimpleResponse;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import lib.kingja.switchbutton.SwitchMultiButton;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ControlActivity extends AppCompatActivity implements OnClickListener {
    private static final String TAG = "ControlActivity";
    /**
     * Static so that the static MyHandler and the listeners can post to it; a fresh instance
     * replaces it on every initView.
     */
    private static MyHandler mHandler;
    /**
     * Static and set in initVideoView, because the static MyHandler reads the login handle through
     * it without an activity reference.
     */
    private static CleanShipApplication application;
    private static PTZControl ptzControl;
    /**
     * Message code for repeated pan/tilt steps, kept apart from the codes 0 to 8 used by the other
     * messages.
     */
    private static final int LONG_CLICK = 10001;
    /**
     * Maps a pan/tilt arrow's view id to whether it is in long-press mode: a long press stores
     * true and starts the repeat loop, and a click stores false, which ends the loop.
     */
    private static SparseArray<Boolean> mBtnTouchMap = new SparseArray<>();

    private final String address = "ship.example";

    /**
     * Replaced by each initMqtt call; closed in onDestroy.
     */
    private MqttClient mqttClient;
    @BindView(R.id.tvBattery)
    TextView tvBattery;
    @BindView(R.id.tvVideoStatus)
    TextView tvVideoStatus;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    @BindView(R.id.seekBar)
    IndicatorSeekBar seekBar;
    @BindView(R.id.tvVel)
    TextView tvVel;
    @BindView(R.id.rockerView)
    RockerView rockerView;
    @BindView(R.id.video_view)
    SurfaceView videoView;
    @BindView(R.id.btnCam1)
    Button btnCam1;
    @BindView(R.id.btnCam2)
    Button btnCam2;

    private LivePreviewModule mLiveModule;
    private IPLoginModule mLoginModule;

    // 设备登录信息
    private final String username = "admin";
    private final String password = "YOUR_DEVICE_PASSWORD";
    /**
     * Camera number taken from the ship list's "mainCamera" or "assistCamera"; start passes it to
     * LoginEx2 in the port position.
     */
    private int camraid = 0;
    private final int mLoginType = 0;// 登录方式：0 TCP方式

    /**
     * Holds -1 while start waits for the ship to acknowledge the camera, and is then set from the
     * ACK message on the MQTT thread.
     */
    private int port = -1;

    /**
     * Battery icons indexed by level; message 0 picks one from the reported percentage.
     */
    private Drawable[] bat;
    private ShiplistAdapter shipPopupWindowAdapter;
    private ArrayList<Map<String, String>> shipPopupWindowList;

    /**
     * Index into shipPopupWindowList of the ship being driven, or -1 for none, in which case
     * publishMessage sends nothing.
     */
    private int selectShip = -1;
    /**
     * Row tapped in the open ship popup, not yet confirmed with OK; -1 when no row has been
     * tapped.
     */
    private int tempSelect = -1;
    /**
     * The fleet id, used in both the subscribe and the publish topics; totalShip caps the ship
     * indices updateShipList accepts.
     */
    private int shipId, totalShip;
    /**
     * Joystick limits set from the seek bar, 80 until it is moved.
     */
    private int thrustMax = 80;
    private int direMax = 80;
    /**
     * Written by the joystick listener on the UI thread and polled by CtlThread, which sends them
     * whenever they change.
     */
    private int thrust = 0;
    private int dire = 0;
    private CtlThread ctlThread = null;
    private long mExitTime = 0;
    /**
     * Last battery percentage seen, so a low-battery notice is sent only when the value changes.
     */
    private int battery = 100;
    /**
     * Error bitmask from the last BASIC message, compared bit by bit with the next one.
     */
    private int lastErr = 0;
    /**
     * Camera actually playing (1 main, 2 assist), copied from videoStatus_sxt only when playback
     * succeeds; it also chooses which start command the keep-alive thread repeats.
     */
    private int videoStatus = 0;
    /**
     * Camera last asked for; message 8 colours the camera buttons and the status label from it.
     */
    private int videoStatus_sxt = 1;
    private String topicSend;
    /**
     * True only while live video plays; the keep-alive thread sends only then, and onPause clears
     * it.
     */
    private boolean isPlay = false;
    private View mPtzControlLayoutView;
    private RelativeLayout llcamcturl;
    private ImageView iv_left, iv_right, iv_top, iv_bottom;

    /**
     * Row last tapped in the popup; the OK handler reads the main camera of the ship from this
     * row.
     */
    private int shippostion = 0;

    private long LoginHandle = 0;

    /**
     * Posts the fleet id to the ship list API and builds one map per returned ship, each marked
     * offline ("-1") and unselected until MQTT status messages update it. The first ship is then
     * selected, its main camera becomes camraid, and message 8 refreshes the camera buttons.
     */
    private void initShips() {
        shipPopupWindowList = new ArrayList<>();

        // 获取船只列表
        Kalle.post("http://" + address + ":7777/api/mobile/ship/list")
                .body(new JsonBody(String.format(Locale.getDefault(),
                        "{\"shipId\": \"%s\"}", shipId)))
                .perform(new SimpleCallback<String>() {
                    @Override
                    public void onResponse(SimpleResponse<String, String> response) {
                        if (response.isSucceed()) {
                            try {
                                JSONArray array = new JSONArray(response.succeed());
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject objShip = array.getJSONObject(i);
                                    Map<String, String> map = new HashMap<>();
                                    map.put("title", objShip.getString("name"));
                                    map.put("status", "-1");
                                    map.put("selected", "0");
                                    map.put("mainCamera", objShip.getString("mainCamera"));
                                    map.put("assistCamera", objShip.getString("assistCamera"));

                                    shipPopupWindowList.add(map);
                                }
                                // 默认选择第一条船
                                shipPopupWindowList.get(0).put("selected", "1");
                                selectShip = 0;
                                camraid = Integer.parseInt(shipPopupWindowList.get(0).get("mainCamera"));
                                mHandler.sendEmptyMessage(8);
                                if (shipPopupWindowList.get(0).get("status").equals("-1")) {
                                    ToastReceiver.makeText(ControlActivity.this, ToastReceiver.TOASTY_ERROR, "该船未上线");
                                } else {
                                    start(false);
                                }
                            } catch (JSONException | IndexOutOfBoundsException e) {
                                e.printStackTrace();
                            }
                        } else {
                            ToastReceiver.makeText(ControlActivity.this, ToastReceiver.TOASTY_ERROR, response.failed());
                        }
                    }
                });
    }

    // 播放时每5秒重发摄像头开启指令
    private Thread aliveThread = new Thread(new Runnable() {
        @Override
        public void run() {
            // While playing, the thread republishes the start command for the current camera every
            // 5 seconds, "$D;1#" for the main camera and "$D;2#" for any other value of
            // videoStatus.
            while (!aliveThread.isInterrupted()) {
                try {
                    if (isPlay) {
                        publishMessage(videoStatus == 1 ? "$D;1#" : "$D;2#");
                        Thread.sleep(5000);
                    }
                } catch (InterruptedException e) {
                    // An interrupt during the sleep, sent by onDestroy, ends the thread.
                    return;
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }
        }
    });

    /**
     * Lets onResume restore the playing flag that onPause clears, so the keep-alive sends stop
     * while the screen is hidden.
     */
    private boolean isPlayBeforePause = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which this window feature requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_control);
        // Fills the @BindView fields, which initView uses, so it has to follow setContentView.
        ButterKnife.bind(this);

        Intent intent = getIntent();

        try {
            // Parameters come from the launch URI's query first; if there is no URI
            // (NullPointerException) or a value is not a number, all three are read again from the
            // extras, with defaults -1, 5 and 5.
            selectShip = Integer.parseInt(intent.getData().getQueryParameter("selectShip"));
            shipId = Integer.parseInt(intent.getData().getQueryParameter("shipId"));
            totalShip = Integer.parseInt(intent.getData().getQueryParameter("totalShip"));
        } catch (NullPointerException | NumberFormatException e) {
            selectShip = intent.getIntExtra("selectShip", -1);
            shipId = intent.getIntExtra("shipId", 5);
            totalShip = intent.getIntExtra("totalShip", 5);
        }
        // For example shipId 5 and selectShip 2 give "APP2SHIP/5/2".
        topicSend = String.format(Locale.getDefault(), "APP2SHIP/%d/%d", shipId, selectShip);

        // initView must come first because it creates mHandler, which the ship list and MQTT
        // callbacks post to; initVideoView sets application and ptzControl before any network
        // callback can reach start.
        initView();
        initShips();
        initMqtt();

        initVideoView();
        if (mLiveModule.getHandle() == 0)
        {
            mLiveModule.startPlay(0, 0, videoView);
            if (!mLiveModule.isRealPlaying())
            {
                ToolKits.showMessage(this,getString(R.string.ams_accountId));
            }
        }
        // The thread object belongs to this activity instance and can be started only once.
        aliveThread.start();

    }
    /**
     * Replaces the static application and ptzControl references that MyHandler and the pan/tilt
     * listeners use.
     */
    private void initVideoView() {
        mLiveModule = new LivePreviewModule(this);
        mLiveModule.setDelayPlay(false);
        application = (CleanShipApplication) getApplication();
        ptzControl = new PTZControl();
    }

    private void initMqtt() {
        // The client id joins the device's ANDROID_ID with Build.SERIAL, so each phone keeps one
        // id across reconnects.
        String clientId = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID)
                + Build.SERIAL;
        try {
            // On a reconnect from the connection-lost dialog the old client is closed first, so
            // only one client stays subscribed.
            if (mqttClient != null) {
                mqttClient.close();
            }
            mqttClient = new MqttClient("tcp://" + address + ":11883", clientId, new MemoryPersistence());
            mqttClient.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable throwable) {
                    // Message 1 shows the dialog that offers to reconnect or close the screen.
                    mHandler.sendEmptyMessage(1);
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    Log.d(TAG, "messageArrived, topic: " + topic + "; message: " + new String(message.getPayload()));
                    // Every topic of this fleet carries a ship's link state, mapped to the
                    // adapter's status codes: -10 becomes 0 (standby), -11 becomes -1 (offline)
                    // and any other value 1 (online), and is then passed on as message 5. Example:
                    // ship_number 2 with linux_state -10 sets row 2 to standby. A payload that is
                    // not valid JSON is dropped.
                    if (topic.contains("SHIP2APP/" + shipId + "/")) {
                        try {
                            JSONObject obj = new JSONObject(message.toString());
                            int id = obj.getInt("ship_number");
                            int state = obj.getInt("linux_state");
                            if (state == -10) {
                                state = 0;
                            } else if (state == -11) {
                                state = -1;
                            } else {
                                state = 1;
                            }
                            mHandler.sendMessage(mHandler.obtainMessage(5, id, state));
                        } catch (JSONException e) {

                        }
                    }
                    // Only topics of the selected ship reach here; the trailing slash keeps, e.g.,
                    // ship 1 from also matching ship 12.
                    if (topic.contains("SHIP2APP/" + shipId + "/" + selectShip + "/")) {
                        if (topic.contains("BASIC")) {
                            try {
                                Bundle bundle = new Bundle();
                                JSONObject obj = new JSONObject(message.toString());

                                bundle.putInt("id", obj.getInt("ship_number"));
                                bundle.putInt("state", obj.getInt("linux_state"));
                                bundle.putDouble("lat", obj.getDouble("lat"));
                                bundle.putDouble("lng", obj.getDouble("lng"));
                                bundle.putDouble("yaw", obj.getDouble("yaw"));
                                bundle.putInt("pdPercent", obj.getInt("pd_percent"));
                                bundle.putInt("pdRemaTime", obj.getInt("pd_rematime"));
                                bundle.putInt("pdCurrent", obj.getInt("pd_current"));
                                bundle.putDouble("gps_speed", obj.getDouble("speed"));
                                bundle.putInt("err", obj.getInt("err"));

                                // Battery, speed and error bits are shown on the UI thread through
                                // message 0; a payload missing any key is dropped whole.
                                Message msg = mHandler.obtainMessage(0);
                                msg.setData(bundle);
                                mHandler.sendMessage(msg);
                            } catch (JSONException e) {

                            }
                        } else if (topic.contains("ACK")) {
                            if (message.toString().contains("ack_camera")) {
                                ToastReceiver.makeText(ControlActivity.this, ToastReceiver.TOASTY_SUCCESS, "摄像头开启成功");
                                // The port is the third "_"-separated field of the
                                // acknowledgement, e.g. "ack_camera_8000" gives 8000, which ends
                                // the wait loop in start.
                                port = Integer.parseInt(message.toString().split("_")[2]);
                            } else if (message.toString().contains("nak_camera")) {
                                // A refusal is shown after one second as message 4, which also
                                // stops any preview and logs out.
                                mHandler.sendEmptyMessageDelayed(4, 1000);
                            }

                        } else if (topic.contains("RADAR")) {
                            // The radar payload is the obstacle distance as text; message 6
                            // formats it.
                            mHandler.sendMessage(mHandler.obtainMessage(6, message.toString()));
                        }
                    }
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {

                }
            });
            // connect and subscribe block until done; a failure of either goes to the catch, which
            // shows the reconnect dialog. The wildcard covers all ships of the fleet, so switching
            // ships needs no new subscription.
            mqttClient.connect();
            mqttClient.subscribe("SHIP2APP/" + shipId + "/#");
            ToastReceiver.makeText(this, ToastReceiver.TOASTY_SUCCESS, "已连接");
        } catch (MqttException e) {
            e.printStackTrace();
            mHandler.sendEmptyMessage(1);
            return;
        }
    }

    private void initView() {
        mLoginModule = new IPLoginModule();

        llcamcturl = findViewById(R.id.llcamcturl);
        // 云台
        iv_left = findViewById(R.id.iv_left);
        iv_right = findViewById(R.id.iv_right);
        iv_bottom = findViewById(R.id.iv_bottom);
        iv_top = findViewById(R.id.iv_top);
        mPtzControlLayoutView = findViewById(R.id.ptz_control);

        // A click sends one pan step to channel 0 of the logged-in camera and clears the
        // long-press flag.
        iv_left.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mBtnTouchMap.put(v.getId(), false);
                ptzControl.ptzControlLeft(application.getLoginHandle(), 0, (byte) 8, (byte) 8);
            }
        });
        iv_left.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Marks the arrow as held and starts the 150 ms repeat loop in MyHandler.
                mBtnTouchMap.put(v.getId(), true);
                mHandler.sendEmptyMessage(LONG_CLICK);
                // Returning false leaves the long press unconsumed, so Android still delivers
                // onClick on release; that click stores false and stops the repeat loop.
                return false;
            }
        });

        iv_top.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mBtnTouchMap.put(v.getId(), false);
                ptzControl.ptzControlUp(application.getLoginHandle(), 0, (byte) 8, (byte) 8);
            }
        });
        iv_top.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mBtnTouchMap.put(v.getId(), true);
                mHandler.sendEmptyMessage(LONG_CLICK);
                return false;
            }
        });
        iv_bottom.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mBtnTouchMap.put(v.getId(), false);
                ptzControl.ptzControlDown(application.getLoginHandle(), 0, (byte) 8, (byte) 8);
            }
        });
        iv_bottom.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mBtnTouchMap.put(v.getId(), true);
                mHandler.sendEmptyMessage(LONG_CLICK);
                return false;
            }
        });
        iv_right.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mBtnTouchMap.put(v.getId(), false);
                ptzControl.ptzControlRight(application.getLoginHandle(), 0, (byte) 8, (byte) 8);
            }
        });
        iv_right.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mBtnTouchMap.put(v.getId(), true);
                mHandler.sendEmptyMessage(LONG_CLICK);
                return false;
            }
        });
        // Created before the joystick, seek bar and network callbacks that post to it can run.
        mHandler = new MyHandler(this);

        rockerView.setCallBackMode(RockerView.CallBackMode.CALL_BACK_MODE_STATE_CHANGE);
        rockerView.setOnShakeListener(RockerView.DirectionMode.DIRECTION_8, new RockerView.OnShakeListener() {
            @Override
            public void onStart() {
                // One sender thread per joystick gesture; the null check keeps a second onStart
                // from starting another.
                if (ctlThread == null) {
                    Log.d(TAG, "onStart: new ctlThread");
                    ctlThread = new CtlThread();
                    ctlThread.start();
                }
            }

            @Override
            public void direction(RockerView.Direction direction) {
                // Each of the eight directions sets thrust to plus, minus or zero thrustMax, and
                // dire to plus, minus or zero direMax, with right positive. Example with the
                // limits at 80: up-left gives thrust 80 and dire -80. CENTER leaves both values as
                // they were.
                switch (direction) {
                    case DIRECTION_CENTER:
                        System.out.println("CENTER!!!!");
                        break;
                    case DIRECTION_UP:
                        thrust = thrustMax;
                        dire = 0;
                        break;
                    case DIRECTION_UP_RIGHT:
                        thrust = thrustMax;
                        dire = direMax;
                        break;
                    case DIRECTION_RIGHT:
                        thrust = 0;
                        dire = direMax;
                        break;
                    case DIRECTION_DOWN_RIGHT:
                        thrust = -thrustMax;
                        dire = direMax;
                        break;
                    case DIRECTION_DOWN:
                        thrust = -thrustMax;
                        dire = 0;
                        break;
                    case DIRECTION_DOWN_LEFT:
                        thrust = -thrustMax;
                        dire = -direMax;
                        break;
                    case DIRECTION_LEFT:
                        thrust = 0;
                        dire = -direMax;
                        break;
                    case DIRECTION_UP_LEFT:
                        thrust = thrustMax;
                        dire = -direMax;
                        break;
                }
            }

            @Override
            public void onFinish() {
                // Stopping the sender and zeroing the values happen on the UI thread; the stop
                // command is published from a new thread, since publishing blocks.
                ctlThread.interrupt();
                ctlThread = null;
                thrust = 0;
                dire = 0;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            publishMessage("$E;0,0#");
                            Thread.sleep(500);
                            // A second stop follows after 500 ms unless a new gesture has started
                            // a sender in the meantime.
                            if (ctlThread == null) {
                                publishMessage("$E;0,0#");
                            }
                        } catch (InterruptedException | MqttException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });

        seekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                // Both limits follow the seek bar; they take effect at the next direction change,
                // since direction copies them then.
                thrustMax = seekParams.progress;
                direMax = seekParams.progress;
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                seekBar.setVisibility(View.GONE);
            }
        });

        findViewById(R.id.btnVideoStop).setOnClickListener(this);
        findViewById(R.id.btnVel).setOnClickListener(this);
        findViewById(R.id.btnSelectShip).setOnClickListener(this);
        btnCam1.setOnClickListener(this);
        btnCam2.setOnClickListener(this);
        SwitchMultiButton sButton = findViewById(R.id.sbMode);
        sButton.setOnSwitchListener(new SwitchMultiButton.OnSwitchListener() {
            @Override
            public void onSwitch(int position, String tabText) {
                // Tab 0 hides the joystick and the pan/tilt pad; any other tab shows them.
                rockerView.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
                llcamcturl.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            }
        });
        final Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            private long lastActionTime = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Camera tilt buttons: pressing sends "$F;n#", with n 100 for the center button, 5
                // for left and -5 for the others, and releasing sends "$F;0#", both at QoS 1.
                // Nothing is sent while no ship is selected.
                if (selectShip != -1) {
                    topicSend = String.format(Locale.getDefault(), "APP2SHIP/%d/%d", shipId, selectShip);
                    int cam;
                    if (v.getId() == R.id.btnCamCenter) {
                        cam = 100;
                    } else if (v.getId() == R.id.btnCamLeft) {
                        cam = 5;
                    } else {
                        cam = -5;
                    }
                    try {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            // A press or release within 500 ms of the previous one only shows a
                            // warning; the command is still sent.
                            if (System.currentTimeMillis() - lastActionTime < 500) {
                                ToastReceiver.makeText(ControlActivity.this, ToastReceiver.TOASTY_WARNING, "请不要频繁操作");
                            }
                            lastActionTime = System.currentTimeMillis();
                            vibrator.vibrate(100);
                            mqttClient.publish(topicSend, String.format(Locale.getDefault(), "$F;%d#", cam).getBytes(), 1, false);
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (System.currentTimeMillis() - lastActionTime < 500) {
                                ToastReceiver.makeText(ControlActivity.this, ToastReceiver.TOASTY_WARNING, "请不要频繁操作");
                            }
                            lastActionTime = System.currentTimeMillis();
                            mqttClient.publish(topicSend, "$F;0#".getBytes(), 1, false);
                        }
                    } catch (MqttException e) {
                        e.printStackTrace();
                    }
                }
                // Returning false leaves the touch unconsumed, so the button keeps its normal
                // press handling.
                return false;
            }
        };
        findViewById(R.id.btnCamLeft).setOnTouchListener(onTouchListener);
        findViewById(R.id.btnCamRight).setOnTouchListener(onTouchListener);
        findViewById(R.id.btnCamCenter).setOnTouchListener(onTouchListener);

        // Level 5 reuses the bat4 icon. Message 0 maps below 10% to 0, otherwise percent/25+1
        // capped at 5: 30% gives 2, 75% gives 4, 100% gives 5.
        bat = new Drawable[6];
        bat[0] = getResources().getDrawable(R.drawable.bat0);
        bat[1] = getResources().getDrawable(R.drawable.bat1);
        bat[2] = getResources().getDrawable(R.drawable.bat2);
        bat[3] = getResources().getDrawable(R.drawable.bat3);
        bat[4] = getResources().getDrawable(R.drawable.bat4);
        bat[5] = getResources().getDrawable(R.drawable.bat4);
        // setCompoundDrawables, used in message 0, draws each icon at its current bounds, so the
        // bounds are set once here.
        for (int i = 0; i < 6; i++) {
            // 这里一定要设置颜色时尺寸, 要不然显示不出来
            bat[i].setBounds(0, 0, bat[i].getMinimumWidth(), bat[i].getMinimumHeight());
        }
    }

    /**
     * Switches the video to one camera: it logs out of any current login, asks the ship to start
     * the camera, then on a background thread waits for the port, logs in and starts the preview,
     * and reports the result as message 2 (arg1 1 on success, 0 on failure). camSub true picks the
     * assist camera.
     */
    private void start(final boolean camSub) {
        // The visible progress bar marks a start still in progress; a second start is refused
        // until message 2 hides it.
        if (progressBar.getVisibility() == View.VISIBLE) {
            ToastReceiver.makeText(this, ToastReceiver.TOASTY_ERROR, "请稍等");
            return;
        }
        isPlay = false;
        if (application.getLoginHandle() != -1) {
            // 停止视频预览
            mLiveModule.stopRealPlay();
            // 登出设备
            INetSDK.Logout(application.getLoginHandle());
            application.setLoginHandle(-1);
        }
        try {
            // Reset before the request, so the wait loop below ends only on a fresh
            // acknowledgement.
            port = -1;
            publishMessage(camSub ? "$D;2#" : "$D;1#");

            progressBar.setVisibility(View.VISIBLE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Polls once per second and stops at the first check after the port arrives,
                    // or after five sleeps, about 5 seconds; on timeout the login goes ahead
                    // anyway.
                    for (int i = 0; ; i++) {
                        if (port != -1 || i >= 5) {
                            break;
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    port = camSub ? port + 1 : port;
                    application.setDeviceInfo(new NET_DEVICEINFO_Ex());
                    // 登录，camraid 作为登录端口
                    application.setLoginHandle(INetSDK.LoginEx2(address, camraid,
                            username, password, mLoginType, null, application.getDeviceInfo(), 0));

                    // LoginEx2 returns 0 on failure, and the SDK's error code is read right after
                    // it.
                    if (0 == application.getLoginHandle()) {
                        int mErrorCode = INetSDK.GetLastError();
                        ToastReceiver.makeText(ControlActivity.this, ToastReceiver.TOASTY_ERROR, "连接失败！错误代码：" + mErrorCode);
                        mHandler.sendMessage(mHandler.obtainMessage(2, 0, 0));
                    } else {

                        ToastReceiver.makeText(ControlActivity.this, ToastReceiver.TOASTY_SUCCESS, "连接成功");
                        mLiveModule.startPlay(0, 0, videoView);
                        // Message 8 colours the camera buttons for the camera requested.
                        mHandler.sendEmptyMessage(8);

                        if (!mLiveModule.isRealPlaying()) {
                            //开始播放失败
                            mHandler.sendMessage(mHandler.obtainMessage(2, 0, 0));
                        } else {
                            mHandler.sendMessage(mHandler.obtainMessage(2, 1, 0));
                        }
                    }
                }
            }).start();
        } catch (MqttException e) {
            e.printStackTrace();
            // A failed publish ends the start as a failed playback; the progress bar was not yet
            // shown at that point.
            mHandler.sendMessage(mHandler.obtainMessage(2, 0, 0));
        }
    }

    @Override
    protected void onDestroy() {
        // Clears error notifications, stops the keep-alive and joystick threads, stops the
        // preview, logs out and closes the MQTT client.
        NotificationUtils.cancelErr(this);
        isPlay = false;
        aliveThread.interrupt();
        if (ctlThread != null) {
            ctlThread.interrupt();
        }
        // 停止视频预览并登出设备
        mLiveModule.stopRealPlay();
        if (application.getLoginHandle() != -1) {
            INetSDK.Logout(application.getLoginHandle());
            application.setLoginHandle(-1);
        }
        try {
            // disconnect is attempted only while connected; close runs in both cases.
            if (mqttClient.isConnected()) {
                mqttClient.disconnect();
            }
            mqttClient.close();
        } catch (MqttException e) {
            e.printStackTrace();
        }
        super.onDestroy();

    }

    @Override
    protected void onResume() {
        // Restores the flag onPause saved, so the keep-alive sends resume if video was playing.
        isPlay = isPlayBeforePause;
        super.onResume();
    }

    @Override
    protected void onPause() {
        isPlayBeforePause = isPlay;
        isPlay = false;
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // A first press only warns; a second press within 2 seconds leaves the screen.
        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            ToastReceiver.makeText(this, ToastReceiver.TOASTY_INFO, "再按一次退出");
            mExitTime = System.currentTimeMillis();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSelectShip:
                // The popup is rebuilt on every press, and its adapter shares the maps of
                // shipPopupWindowList, so status changes from updateShipList show while it is
                // open.
                View contentView = LayoutInflater.from(ControlActivity.this).inflate(R.layout.popup_ship, null);
                final RecyclerView recyclerView = contentView.findViewById(R.id.recyclerView);

                final PopupWindow shipListWindow = new PopupWindow();
                shipListWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                shipListWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                shipListWindow.setOutsideTouchable(true);
                shipListWindow.setContentView(contentView);
                shipListWindow.setAnimationStyle(R.style.dismiss_anim);
                // Reset so that OK without tapping a row does nothing.
                tempSelect = -1;

                contentView.findViewById(R.id.btnOK).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // OK accepts only a tapped row that is not offline; tapping the ship
                        // already driven leaves the popup open and changes nothing. A new ship
                        // changes the publish topic through selectShip and starts its main camera.
                        if (tempSelect != -1 && !shipPopupWindowList.get(tempSelect).get("status").equals("-1")) {
                            if (tempSelect != selectShip) {
                                selectShip = tempSelect;
                                shipListWindow.dismiss();
                                videoStatus_sxt = 1;
                                ToastReceiver.makeText(ControlActivity.this, ToastReceiver.TOASTY_INFO,
                                        "正在切换：" + shipPopupWindowList.get(selectShip).get("title"));
                                camraid = Integer.parseInt(shipPopupWindowList.get(shippostion).get("mainCamera"));
                                start(false);
                            }
                        } else if (tempSelect != -1) {
                            ToastReceiver.makeText(ControlActivity.this, ToastReceiver.TOASTY_ERROR, "该船未上线");
                        }
                    }
                });


                shipPopupWindowAdapter = new ShiplistAdapter(shipPopupWindowList);
                shipPopupWindowAdapter.setOnItemClickListener(new ShiplistAdapter.ItemClickListener() {
                    @Override
                    public void onItemClick(int pos) {
                        // Clears every highlight before marking the tapped row, so one row at most
                        // is highlighted; the ship changes only on OK.
                        for (Map<String, String> map : shipPopupWindowList) {
                            map.put("selected", "0");
                        }
                        shipPopupWindowList.get(pos).put("selected", "1");
                        shipPopupWindowAdapter.notifyDataSetChanged();
                        tempSelect = pos;
                        shippostion = pos;
                    }
                });

                shipPopupWindowAdapter.notifyDataSetChanged();
                recyclerView.setLayoutManager(new LinearLayoutManager(this));
                recyclerView.setAdapter(shipPopupWindowAdapter);

                shipListWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, -20);

                shipListWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        // Dropping the adapter stops updateShipList from notifying a popup that is
                        // gone.
                        shipPopupWindowAdapter = null;
                        // If no ship was ever chosen, the tapped row's highlight is cleared;
                        // otherwise it stays in the shared maps.
                        if (selectShip == -1 && tempSelect != -1) {
                            shipPopupWindowList.get(tempSelect).put("selected", "0");
                        }
                    }
                });
                break;
            case R.id.btnVel:
                seekBar.setVisibility(seekBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case R.id.btnVideoStop:
                // Message 3 stops the preview and logs out on the UI thread.
                mHandler.sendEmptyMessage(3);

                break;

            case R.id.btnCam1:
                // Skipped with a warning if the main camera is already playing; otherwise it needs
                // a valid ship index, stops the keep-alive by clearing isPlay, and starts the
                // ship's main camera. btnCam2 does the same for the assist camera with
                // start(true).
                if (videoStatus == 1 && isPlay) {
                    ToastReceiver.makeText(this, ToastReceiver.TOASTY_WARNING, "当前已经是主摄像头");
                } else if (selectShip >= 0 && selectShip < shipPopupWindowList.size()) {
                    videoStatus_sxt = 1;
                    isPlay = false;
                    camraid = Integer.parseInt(shipPopupWindowList.get(selectShip).get("mainCamera"));
                    start(false);
                }
                break;
            case R.id.btnCam2:
                if (videoStatus == 2 && isPlay) {
                    ToastReceiver.makeText(this, ToastReceiver.TOASTY_WARNING, "当前已经是副摄像头");
                } else if (selectShip >= 0 && selectShip < shipPopupWindowList.size()) {
                    videoStatus_sxt = 2;
                    isPlay = false;
                    camraid = Integer.parseInt(shipPopupWindowList.get(selectShip).get("assistCamera"));

                    start(true);
                }
                break;
        }
    }

    /**
     * Applies a ship status from MQTT only if the index is below both totalShip and the list size
     * and the status differs from the stored one; e.g. index 2 with status 0 over a stored "-1"
     * stores "0" and redraws row 2 if the popup is open.
     */
    private void updateShipList(int pos, int status) {
        if (pos >= 0 && pos < totalShip && pos < shipPopupWindowList.size()
                && status != Integer.parseInt(shipPopupWindowList.get(pos).get("status"))) {
            shipPopupWindowList.get(pos).put("status", String.valueOf(status));
            if (shipPopupWindowAdapter != null) {
                shipPopupWindowAdapter.notifyItemChanged(pos);
            }
        }
    }

    /**
     * Rebuilds the topic from the current selectShip on each call, adds "\r\n" and publishes at
     * QoS 2; it sends nothing while no ship is selected and throws MqttException to the caller on
     * failure.
     */
    public void publishMessage(String data) throws MqttException {
        if (selectShip != -1) {
            topicSend = String.format(Locale.getDefault(), "APP2SHIP/%d/%d", shipId, selectShip);
            mqttClient.publish(topicSend, (data + "\r\n").getBytes(), 2, false);
        }
    }

    /**
     * Sends the joystick values as "$E;thrust,dire#" each time they change, spacing sends at least
     * 400 ms apart; changes made during a wait are merged, and only the latest values are sent. It
     * stops on interrupt or on a failed publish.
     */
    private class CtlThread extends Thread {
        private int lastThrust = 0;
        private int lastDire = 0;
        private long lastTime = 0;

        @Override
        public void run() {
            super.run();
            lastTime = System.currentTimeMillis();
            while (!isInterrupted()) {
                try {
                    if (thrust != lastThrust || dire != lastDire) {
                        lastThrust = thrust;
                        lastDire = dire;
                        publishMessage(String.format(Locale.getDefault(), "$E;%d,%d#", lastThrust, lastDire));
                        System.out.println(System.currentTimeMillis());
                        // Waits out the rest of the 400 ms since the last send: a send 150 ms
                        // after the previous one sleeps 250 ms. The first send waits for the time
                        // left since the thread started.
                        final long sleepTime = 400 - (System.currentTimeMillis() - lastTime);
                        if (sleepTime > 0) {
                            Thread.sleep(sleepTime);
                        }
                        lastTime = System.currentTimeMillis();
                    }
                } catch (InterruptedException e) {
                    break;
                } catch (MqttException e) {
                    break;
                }
            }
            Log.d(TAG, "thread destory!");
        }
    }

    /**
     * Static, holding the activity only through a WeakReference, so pending messages do not keep a
     * destroyed activity in memory; each case number is a message kind posted from elsewhere in
     * the activity.
     */
    private static class MyHandler extends Handler {
        private WeakReference<ControlActivity> activity;

        MyHandler(ControlActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ControlActivity aty = activity.get();
            switch (msg.what) {
                case 0:
                    Bundle bundle = msg.getData();
                    try {
                        int pdPercent = bundle.getInt("pdPercent");
                        // For example 60% gives 60/25+1 = 3, and 9% gives 0.
                        int batIndex = pdPercent < 10 ? 0 : Math.min(pdPercent / 25 + 1, aty.bat.length - 1);
                        aty.tvBattery.setCompoundDrawables(aty.bat[batIndex], null, null, null);
                        aty.tvBattery.setText(pdPercent + "%");
                        aty.tvVel.setText(bundle.getDouble("gps_speed") + "m/s");
                        int err = bundle.getInt("err");
                        // With no ship selected or an empty list this throws
                        // IndexOutOfBoundsException, which is caught, so the icon and text are
                        // still updated but no notification is sent.
                        String name = aty.shipPopupWindowList.get(aty.selectShip).get("title");
                        if (pdPercent != aty.battery) {
                            // Notifies only at 20, 15, 10, 5 and 0 percent, and only when the
                            // value changed since the last message.
                            if (pdPercent <= 20 && pdPercent % 5 == 0) {
                                NotificationUtils.notifyLowPd(aty, aty.shipId, name, pdPercent);
                            }
                            aty.battery = pdPercent;
                        }

                        if (err != aty.lastErr) {
                            int lasterr = aty.lastErr;
                            aty.lastErr = err;
                            // Walks the 32 error bits: a bit newly set posts a notification for
                            // index i, a clear bit cancels it, and a bit set in both keeps its
                            // notification. Example: last 0b0101, new 0b0110 notifies bit 1,
                            // cancels bit 0 and leaves bit 2.
                            for (int i = 0; i < 32; i++) {
                                if ((err & 1) == 1 && (lasterr & 1) == 0) {
                                    NotificationUtils.notifyErr(aty, aty.shipId, name, i);
                                } else if ((err & 1) == 0) {
                                    NotificationUtils.cancelErr(aty, aty.shipId, i);
                                }
                                err = err >> 1;
                                lasterr = lasterr >> 1;
                            }
                        }
                    } catch (NumberFormatException | IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                    break;
                case 1:
                    // The dialog cannot be dismissed without a choice: "yes" rebuilds the MQTT
                    // client, "no" closes the screen.
                    new AlertDialog.Builder(aty)
                            .setTitle("连接已中断")
                            .setMessage("是否需要尝试重新连接？")
                            .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    aty.initMqtt();
                                }
                            })
                            .setNegativeButton("否", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // finish Activity

                                    aty.finish();
                                }
                            })
                            .setIcon(R.mipmap.ic_launcher)
                            .setCancelable(false)
                            .show();
                    break;

                // 摄像头相关
                case 2:
                    if (msg.arg1 == 1) {
                        // Only success makes the requested camera the playing one and turns on the
                        // keep-alive sends.
                        aty.videoStatus = aty.videoStatus_sxt;
                        aty.isPlay = true;
                        aty.progressBar.setVisibility(View.GONE);
                        ToastReceiver.makeText(aty, ToastReceiver.TOASTY_SUCCESS, "开始播放");
                    } else if (msg.arg1 == 0) {
                        aty.isPlay = false;
                        aty.progressBar.setVisibility(View.GONE);
                        ToastReceiver.makeText(aty, ToastReceiver.TOASTY_ERROR, "播放失败");
                    }
                    break;
                case 3:
                    aty.isPlay = false;

                    // 停止视频预览
                    aty.mLiveModule.stopRealPlay();
                    // 登出设备
                    if (application.getLoginHandle() != -1) {
                        INetSDK.Logout(application.getLoginHandle());
                        application.setLoginHandle(-1);
                    }
                    break;
                case 4:
                    ToastReceiver.makeText(aty, ToastReceiver.TOASTY_ERROR, "摄像头启动失败");
                    // 停止视频预览
                    aty.mLiveModule.stopRealPlay();
                    // 登出设备
                    if (application.getLoginHandle() != -1) {
                        INetSDK.Logout(application.getLoginHandle());
                        application.setLoginHandle(-1);
                    }
                    break;
                case 5:
                    aty.updateShipList(msg.arg1, msg.arg2);
                    break;
                case 6:
                    // "-1" or an empty payload shows that there is no obstacle; any other text is
                    // shown as a distance in metres.
                    String dist = (String) msg.obj;
                    if (dist.equals("-1") || dist.equals("")) {
                        ((TextView) aty.findViewById(R.id.tvObs)).setText("无障碍");
                    } else {
                        ((TextView) aty.findViewById(R.id.tvObs)).setText("障碍距离：" + dist + "米");
                    }
                    break;
                case 8:
                    // The requested camera's button turns blue and the other white, and the label
                    // names the view.
                    if (aty.videoStatus_sxt == 0) {
                        aty.tvVideoStatus.setText("直播状态：未开始");
                    } else if (aty.videoStatus_sxt == 1) {
                        aty.btnCam1.setTextColor(aty.getResources().getColor(R.color.mb_blue));
                        aty.btnCam2.setTextColor(aty.getResources().getColor(R.color.mb_white));
                        aty.tvVideoStatus.setText("直播状态：水面视角");
                    } else if (aty.videoStatus_sxt == 2) {
                        aty.btnCam1.setTextColor(aty.getResources().getColor(R.color.mb_white));
                        aty.btnCam2.setTextColor(aty.getResources().getColor(R.color.mb_blue));
                        aty.tvVideoStatus.setText("直播状态：水下视角");
                    }
                    break;
                case LONG_CLICK:
                    // Sends one step for each arrow still held and schedules the next pass in 150
                    // ms; once every flag is false no pass is scheduled and the loop ends.
                    for (int i = 0; i < mBtnTouchMap.size(); i++) {
                        int Id = mBtnTouchMap.keyAt(i);
                        boolean isDown = mBtnTouchMap.valueAt(i);
                        if (isDown) {
                            switch (Id) {
                                case R.id.iv_left:
                                    ptzControl.ptzControlLeft(application.getLoginHandle(), 0, (byte) 8, (byte) 8);
                                    break;
                                case R.id.iv_top:
                                    ptzControl.ptzControlUp(application.getLoginHandle(), 0, (byte) 8, (byte) 8);
                                    break;
                                case R.id.iv_bottom:
                                    ptzControl.ptzControlDown(application.getLoginHandle(), 0, (byte) 8, (byte) 8);
                                    break;
                                case R.id.iv_right:
                                    ptzControl.ptzControlRight(application.getLoginHandle(), 0, (byte) 8, (byte) 8);
                                    break;
                            }
                            mHandler.sendEmptyMessageDelayed(LONG_CLICK, 150);
                        }
                    }
                    break;
            }
        }
    }
}
