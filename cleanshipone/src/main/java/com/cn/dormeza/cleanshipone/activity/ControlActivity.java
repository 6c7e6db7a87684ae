/*
 * Remote control screen for one ship of a fleet. It loads the fleet's ship list over HTTP,
 * connects an MQTT client subscribed to SHIP2APP/<shipId>/#, and publishes text commands to
 * APP2SHIP/<shipId>/<selectShip>. The ship joystick sets thrust and dire, which CtlThread
 * republishes about every 400 ms while the stick is held. The camera joystick sends pan/tilt calls
 * through PTZControl using the login handle kept on CleanShipApplication. Video starts on a
 * background thread that waits for the ship's camera ACK, logs in with INetSDK and hands the
 * surface to LivePreviewModule. MQTT callbacks and worker threads send numbered messages to
 * MyHandler, which updates views, raises notifications and ends camera sessions.
 */
package com.cn.dormeza.cleanshipone.activity;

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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cn.dormeza.cleanshipone.CleanShipApplication;
import com.cn.dormeza.cleanshipone.R;
import com.cn.dormeza.cleanshipone.ShiplistAdapter;
import com.cn.dormeza.cleanshipone.util.LivePreviewModule;
import com.cn.dormeza.cleanshipone.util.NotificationUtils;
import com.cn.dormeza.cleanshiptwo.util.IPLoginModule;
import com.cn.dormeza.cleanshiptwo.util.PTZControl;
import com.cn.dormeza.cleanshiptwo.util.RockerView;
import com.cn.dormeza.cleanshiptwo.util.ToastReceiver;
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

public class ControlActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "ControlActivity";
    private final String address = "cleanship.example";
    private final String username = "admin";
    private final String password = "YOUR_CAMERA_PASSWORD";
    /**
     * Camera number taken from the ship list's mainCamera or assistCamera and passed as the second
     * argument of INetSDK.LoginEx2; -1 means the current ship has no camera, and start() then
     * shows a message instead of connecting.
     */
    private int camraid = -1;
    private final int mLoginType = 0;// ip login type
    private static PTZControl ptzControl = null;

    private static final int LONG_CLICK = 10001;
    private static SparseArray<Boolean> mBtnTouchMap = new SparseArray<>();

    /**
     * Number parsed from an "ack_camera_..." MQTT reply; start() resets it to -1 and polls it to
     * know the ship has answered.
     */
    private int port = -1;
    /**
     * Selected ship number, -1 when none. It is inserted into the command topic and compared with
     * the list's "id" in initShips, and onClick and MyHandler also use it as an index into
     * shipPopupWindowList.
     */
    private int selectShip = -1;
    /**
     * Row picked in the ship popup but not yet confirmed with OK; reset to -1 each time the popup
     * opens.
     */
    private int tempSelect = -1;
    /**
     * Fleet number used in every topic and in the ship-list request body; defaults to 5 when the
     * intent carries neither a URI parameter nor an extra.
     */
    private int shipId = 0;
    private int totalShip;
    /**
     * Magnitudes used when a joystick direction is chosen, both set from the seek bar's progress;
     * 80 until the bar is moved.
     */
    private int thrustMax = 80, direMax = 80;
    /**
     * Current command values written on the UI thread by the joystick and read by CtlThread on
     * every send.
     */
    private int thrust = 0,dire = 0;
    private ShiplistAdapter shipPopupWindowAdapter;
    /**
     * Null while the ship joystick is released; onStart creates one thread and onFinish interrupts
     * and clears it.
     */
    private CtlThread ctlThread = null;
    /**
     * Time of the last back press, used for the two-presses-within-2000 ms exit.
     */
    private long mExitTime;
    private MqttClient mqttClient;
    private String topicSend;
    /**
     * Last reported battery percentage; starting at 100 makes the first lower report count as a
     * change for the low-battery check.
     */
    private int battery = 100;
    /**
     * Error bitmasks from the previous BASIC report, compared bit by bit with the next one so
     * notifications are raised or cleared on change.
     */
    private int lastErr = 0,lastLinuxErr = 0;
    /**
     * Camera that is actually playing (1 main, 2 assist); copied from videoStatus_sxt only when
     * MyHandler receives a successful message 2.
     */
    private int videoStatus = 0;
    /**
     * Camera requested by the last button or ship switch; drives the button highlight in message 8
     * and becomes videoStatus once playback starts.
     */
    private int videoStatus_sxt = 1;
    /**
     * True once playback is confirmed; the keep-alive loop publishes only while it is set, and
     * start(), onPause and message 3 clear it.
     */
    private boolean isPlay = false;
    private ArrayList<Map<String, String>> shipPopupWindowList;
    /**
     * Static so MyHandler, which is a static nested class, and the worker threads can reach them;
     * initView and initVideoView replace them on each onCreate.
     */
    private static MyHandler mHandler;
    private static CleanShipApplication application;
    private LivePreviewModule mLiveModule;
    private IPLoginModule mLoginModule;

    private View mPtzControlLayoutView;
    /**
     * Last row clicked in the popup; the OK button reads the camera for the new ship from this
     * row.
     */
    private int shippostion = 0;

    private long LoginHandle = 0;        //登录句柄
    /**
     * Counter appended to each "$E" command; CtlThread raises it before each send and wraps 255
     * back to 1, and direction changes and release reset it to 0.
     */
    private int sequence = 0;

    @BindView(R.id.video_view)
    SurfaceView videoView;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    @BindView(R.id.rockerView)
    RockerView rockerView;
    @BindView(R.id.rockerView_carm)
    RockerView rockerView_carm;
    @BindView(R.id.btnCam2)
    Button btnCam2;
    @BindView(R.id.btnCam1)
    Button btnCam1;
    @BindView(R.id.seekBar)
    IndicatorSeekBar seekBar;
    @BindView(R.id.tvBattery)
    TextView tvBattery;
    @BindView(R.id.tvVel)
    TextView tvVel;
    @BindView(R.id.tvVideoStatus)
    TextView tvVideoStatus;
    /**
     * Keep-alive: while isPlay is set it publishes "$D;1#" or "$D;2#" for the playing camera and
     * then sleeps 5 s. An interrupt ends the loop either through the isInterrupted check or
     * through the InterruptedException from sleep; MQTT errors are printed and the loop carries
     * on.
     */
    private Thread aliveThread = new Thread(new Runnable() {
        @Override
        public void run() {
            while (!aliveThread.isInterrupted()) {
                try {
                    if (isPlay) {
                        publishMessage(videoStatus == 1 ? "$D;1#" : "$D;2#");
                        Thread.sleep(5000);
                    }
                } catch (InterruptedException e) {
                    break;
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }
        }
    });
    /**
     * Six entries, with the last two both showing bat4, so the index computed in MyHandler for a
     * full battery still has an image.
     */
    private Drawable[] bat;//电池图标

    /**
     * Loads the ship list for shipId and resolves camraid from the entry whose id equals
     * selectShip. Message 8 is then posted to refresh the camera button highlight, and the
     * selected ship's camera is started.
     */
    private void initShips() {
        // The list is replaced before the request, so rows shown earlier are dropped and status
        // values start over at "-1".
        shipPopupWindowList = new ArrayList<>();
        Kalle.post("http://cleanship.example:7777/app/mobile/ship/list")
                .body(new JsonBody("{\"shipId\":\"" + shipId + "\"}"))
                .perform(new SimpleCallback<String>() {
                    @Override
                    public void onResponse(SimpleResponse<String, String> response) {
                        if (response.isSucceed()) {
                            try {
                                // The response must be a JSON array whose objects have id, name,
                                // mainCamera and assistCamera; a missing key throws JSONException,
                                // which skips the camera lookup, message 8 and the camera start
                                // for this load.
                                JSONArray array = new JSONArray(response.succeed());
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject objShip = array.getJSONObject(i);
                                    Map<String, String> map = new HashMap<>();
                                    map.put("id", objShip.getString("id"));
                                    map.put("title", objShip.getString("name"));
                                    // "-1" marks a ship with no status report yet; the OK button
                                    // refuses to switch to a ship in that state until message 5
                                    // changes it.
                                    map.put("status", "-1");
                                    map.put("selected", "0");
                                    map.put("mainCamera", objShip.getString("mainCamera"));
                                    map.put("assistCamera", objShip.getString("assistCamera"));
                                    shipPopupWindowList.add(map);
                                }
                                // Parse failures are ignored here, so a missing or non-numeric
                                // mainCamera leaves camraid as it was, which is -1 on first load.
                                try {
                                    for (int i = 0; i < shipPopupWindowList.size(); i++) {
                                        if (shipPopupWindowList.get(i).get("id").equals(selectShip + ""))
                                            camraid = Integer.parseInt(shipPopupWindowList.get(i).get("mainCamera"));
                                    }
                                }catch (Exception e){}
                                mHandler.sendEmptyMessage(8);
                                // With no ship chosen there is no command topic and no camera to
                                // open, so nothing is started.
                                if (selectShip != -1) {
                                    start(false);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else
                            ToastReceiver.makeText(ControlActivity.this, ToastReceiver.TOASTY_ERROR, response.failed());


                    }
                });
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_control);
        ButterKnife.bind(this);

        Intent intent = getIntent();
        try {
            // Ship indexes come from the launch URI's query when there is one. With no data URI,
            // getData() is null, and with a parameter missing parseInt fails; both fall back to
            // intent extras.
            selectShip = Integer.parseInt(intent.getData().getQueryParameter("selectShip"));
            shipId = Integer.parseInt(intent.getData().getQueryParameter("shipId"));
            totalShip = Integer.parseInt(intent.getData().getQueryParameter("totalShip"));
        }catch (NullPointerException | NumberFormatException npe){
            selectShip = intent.getIntExtra("selectShip",-1);
            shipId = intent.getIntExtra("shipId",5);
            totalShip =intent.getIntExtra("totalShip",5);
        }
        // Built once here and rebuilt before each publish, so a later change of selectShip reaches
        // the topic.
        topicSend = "APP2SHIP/" + shipId + "/" + selectShip;
        // initView creates mHandler, and the HTTP and MQTT callbacks started next post to it;
        // initMqtt's failure path posts message 1 right away, so this order matters.
        initView();
        initShips();
        initMqtt();
        // Sets application, which start() reads once the ship list has arrived.
        initVideoView();
        // A Thread object can be started once, so the keep-alive runs for this activity instance
        // and ends at onDestroy.
        aliveThread.start();
    }

    private void initVideoView() {
        mLiveModule = new LivePreviewModule(this);
        // Passes false to LivePreviewModule.setDelayPlay before any playback is started.
        mLiveModule.setDelayPlay(false);
        application = (CleanShipApplication) getApplication();

        // Static and replaced on each create; the camera joystick reads it through this field.
        ptzControl = new PTZControl();
    }

    private void initMqtt() {
        // Client id is the device's ANDROID_ID followed by Build.SERIAL, so each device connects
        // under its own id.
        String deviceid = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID) + Build.SERIAL;
        try {
            // Closing the previous client lets the reconnect dialog (message 1) call this method
            // again without leaving the old client open.
            if (mqttClient != null) mqttClient.close();
            mqttClient = new MqttClient("tcp://cleanship.example:11883", deviceid, new MemoryPersistence());
            // These callbacks run on the MQTT client's thread, so UI work is handed to mHandler
            // instead of touching views here.
            mqttClient.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable throwable) {
                    mHandler.sendEmptyMessage(1);
                }

                @Override
                public void messageArrived(String topic, MqttMessage mqttMessage) {
                    Log.d(TAG, "messageArrived, topic: " + topic + "; message: " + new String(mqttMessage.getPayload()));
                    // Status from any ship of this fleet. The trailing slash keeps fleet 5 from
                    // matching fleet 55. linux_state -10 becomes 0, -11 becomes -1 and any other
                    // value 1; message 5 then stores it at list index ship_number, e.g.
                    // linux_state -11 sets that row back to "-1" and the OK button refuses it.
                    if (topic.contains("SHIP2APP/" + shipId + "/")) {
                        try {
                            JSONObject obj = new JSONObject(mqttMessage.toString());
                            int id = obj.getInt("ship_number");
                            int state = obj.getInt("linux_state");

                            if (state == -10)
                                state = 0;
                            else if (state == -11)
                                state = -1;
                            else
                                state = 1;
                            mHandler.sendMessage(mHandler.obtainMessage(5, id, state));
                        } catch (JSONException e) {
                        }
                    }
                    // The trailing slash keeps ship 1 from matching "SHIP2APP/5/12/...", since
                    // "SHIP2APP/5/1/" is not a substring of it.
                    if (topic.contains("SHIP2APP/" + shipId + "/" + selectShip + "/")) {
                        // Telemetry is copied into a Bundle and sent as message 0; any missing key
                        // throws JSONException and the whole report is dropped.
                        if (topic.contains("BASIC")) {
                            try {
                                Bundle bundle = new Bundle();
                                JSONObject obj = new JSONObject(mqttMessage.toString());
                                bundle.putInt("id", obj.getInt("ship_number"));
                                bundle.putInt("state", obj.getInt("linux_state"));
                                bundle.putDouble("lat", obj.getDouble("lat"));
                                bundle.putDouble("lng", obj.getDouble("lng"));
                                bundle.putDouble("yaw", obj.getDouble("yaw"));
                                bundle.putInt("pdPercent", obj.getInt("pd_percent"));
                                bundle.putString("pdCurrent", obj.getString("pd_current"));
                                bundle.putDouble("gps_speed", obj.getDouble("speed"));
                                bundle.putInt("err", obj.getInt("err"));
                                bundle.putInt("linux_err", obj.getInt("linux_err"));
                                Message msg = mHandler.obtainMessage(0);
                                msg.setData(bundle);
                                mHandler.sendMessage(msg);
                            } catch (JSONException e) {
                            }
                        } else if (topic.contains("ACK")) {
                            // A reply such as "ack_camera_8000" splits on "_" into three parts and
                            // the third, 8000, is stored in port, which ends start()'s wait loop.
                            if (mqttMessage.toString().contains("ack_camera")) {
                                ToastReceiver.makeText(ControlActivity.this, ToastReceiver.TOASTY_SUCCESS, "摄像头开启成功");
                                port = Integer.parseInt(mqttMessage.toString().split("_")[2]);
                            } else if (mqttMessage.toString().contains("nak_camera")) {
                                // A refused camera start is reported after 1000 ms through message
                                // 4, which also stops playback and logs out.
                                mHandler.sendEmptyMessageDelayed(4,1000);
                            }
                        }else if(topic.contains("RADAR")){
                            // The raw payload is the obstacle distance; message 6 shows it or the
                            // no-obstacle text for "-1" or an empty string.
                            mHandler.sendMessage(mHandler.obtainMessage(6,mqttMessage.toString()));
                        }
                    }
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
                }
            });
            // connect and subscribe block the calling thread until the broker answers; the
            // wildcard covers every ship of the fleet, and the two checks above pick out the
            // messages of interest.
            mqttClient.connect();
            mqttClient.subscribe("SHIP2APP/" + shipId + "/#");
            ToastReceiver.makeText(ControlActivity.this, ToastReceiver.TOASTY_SUCCESS, "已连接");
        } catch (MqttException e) {
            e.printStackTrace();
            // A failed connect opens the same reconnect dialog as a lost connection.
            mHandler.sendEmptyMessage(1);
        }
    }

    private void initView() {
        mLoginModule = new IPLoginModule();
        mPtzControlLayoutView = findViewById(R.id.ptz_control);
        mHandler = new MyHandler(this);
        rockerView.setCallBackMode(RockerView.CallBackMode.CALL_BACK_MODE_STATE_CHANGE);
        rockerView.setOnShakeListener(RockerView.DirectionMode.DIRECTION_8, new RockerView.OnShakeListener() {
            @Override
            public void onStart() {
                // The joystick can report a start while a thread already exists; the null check
                // keeps a single sender running.
                if (ctlThread == null) {
                    Log.d(TAG, "onStart: new ctlThread");
                    ctlThread = new CtlThread();
                    ctlThread.start();
                }
            }

            @Override
            public void direction(RockerView.Direction direction) {
                // Resetting the counter makes the first command of a new direction carry sequence
                // 1 after CtlThread's increment.
                sequence = 0;
                switch (direction) {
                    // Center leaves thrust and dire as they were; they are zeroed in onFinish.
                    case DIRECTION_CENTER:
                        System.out.println("CENTER!!!!");
                        break;
                    case DIRECTION_LEFT:
                        thrust = 0;
                        dire = -direMax;
                        break;
                    case DIRECTION_RIGHT:
                        thrust = 0;
                        dire = direMax;
                        break;
                    case DIRECTION_UP:
                        thrust = thrustMax;
                        dire = 0;
                        break;
                    case DIRECTION_UP_LEFT:
                        // With the seek bar at 60, up-left gives thrust 60 and dire -60, sent by
                        // CtlThread as "$E;60,-60,<sequence>#".
                        thrust = thrustMax;
                        dire = -direMax;
                        break;
                    case DIRECTION_UP_RIGHT:
                        thrust = thrustMax;
                        dire = direMax;
                        break;
                    case DIRECTION_DOWN_LEFT:
                        thrust = -thrustMax;
                        dire = -direMax;
                        break;
                    case DIRECTION_DOWN_RIGHT:
                        thrust = -thrustMax;
                        dire = direMax;
                        break;
                    case DIRECTION_DOWN:
                        thrust = -thrustMax;
                        dire = 0;
                        break;
                }

            }

            @Override
            public void onFinish() {
                // Stop sequence: the sender is interrupted and the values zeroed, then a separate
                // thread publishes "$E;0,0#" twice 500 ms apart, off the UI thread. The second
                // stop is skipped if the stick was grabbed again meanwhile and a new CtlThread
                // exists.
                sequence = 0;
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
                            if(ctlThread == null)
                                publishMessage("$E;0,0#");
                        } catch (InterruptedException | MqttException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();

            }
        });
        // Each direction issues pan/tilt calls on channel 0 with both speed arguments 8, and
        // diagonals issue two calls, e.g. up then left. They use the handle held on the
        // application, which is -1 when no camera session is open.
        rockerView_carm.setCallBackMode(RockerView.CallBackMode.CALL_BACK_MODE_MOVE);
        rockerView_carm.setOnShakeListener(RockerView.DirectionMode.DIRECTION_8, new RockerView.OnShakeListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void direction(RockerView.Direction direction) {
                switch (direction) {
                    case DIRECTION_CENTER:
                        System.out.println("CENTER!!!!");
                        break;
                    case DIRECTION_LEFT:
                        ptzControl.ptzControlLeft(application.getLoginHandle(), 0, (byte)8, (byte)8);
                        break;
                    case DIRECTION_RIGHT:
                        ptzControl.ptzControlRight(application.getLoginHandle(), 0, (byte)8, (byte)8);
                        break;
                    case DIRECTION_UP:
                        ptzControl.ptzControlUp(application.getLoginHandle(), 0, (byte)8, (byte)8);
                        break;
                    case DIRECTION_UP_LEFT:
                        ptzControl.ptzControlUp(application.getLoginHandle(), 0, (byte)8, (byte)8);
                        ptzControl.ptzControlLeft(application.getLoginHandle(), 0, (byte)8, (byte)8);
                        break;
                    case DIRECTION_UP_RIGHT:
                        ptzControl.ptzControlUp(application.getLoginHandle(), 0, (byte)8, (byte)8);
                        ptzControl.ptzControlRight(application.getLoginHandle(), 0, (byte)8, (byte)8);
                        break;
                    case DIRECTION_DOWN_LEFT:
                        ptzControl.ptzControlDown(application.getLoginHandle(), 0, (byte)8, (byte)8);
                        ptzControl.ptzControlLeft(application.getLoginHandle(), 0, (byte)8, (byte)8);
                        break;
                    case DIRECTION_DOWN_RIGHT:
                        ptzControl.ptzControlDown(application.getLoginHandle(), 0, (byte)8, (byte)8);
                        ptzControl.ptzControlRight(application.getLoginHandle(), 0, (byte)8, (byte)8);
                        break;
                    case DIRECTION_DOWN:
                        ptzControl.ptzControlDown(application.getLoginHandle(), 0, (byte)8, (byte)8);
                        break;
                }

            }

            @Override
            public void onFinish() {
            }
        });
        seekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                // Both limits follow the bar, but thrust and dire keep their values until the next
                // direction event, so a held stick is not rescaled.
                thrustMax = seekParams.progress;
                direMax = seekParams.progress;
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                // The bar hides itself when the finger lifts; btnVel shows it again.
                seekBar.setVisibility(View.GONE);
            }
        });
        findViewById(R.id.btnVideoStop).setOnClickListener(this);
        findViewById(R.id.btnVel).setOnClickListener(this);
        findViewById(R.id.btnSelectShip).setOnClickListener(this);
        btnCam1.setOnClickListener(this);
        btnCam2.setOnClickListener(this);
        SwitchMultiButton sb = findViewById(R.id.sbMode);
        sb.setOnSwitchListener(new SwitchMultiButton.OnSwitchListener() {
            @Override
            public void onSwitch(int i, String s) {
                rockerView.setVisibility(i == 0 ?View.GONE:View.VISIBLE);
                rockerView_carm.setVisibility(i != 0 ?View.VISIBLE:View.GONE);
            }
        });
        final Vibrator vibrator = ((Vibrator) getSystemService(Service.VIBRATOR_SERVICE));
        // Shared by the three camera buttons: pressing sends "$F;<n>#" with 100 for center, 5 for
        // left and -5 for the other button, and releasing sends "$F;0#". These go out at QoS 1
        // without the "\r\n" that publishMessage adds. A touch within 500 ms of the previous one
        // shows a warning but is still sent.
        View.OnTouchListener presser = new View.OnTouchListener() {
            private long lastActionTime = 0;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (selectShip != -1) {
                    topicSend = "APP2SHIP/" + shipId + "/" + selectShip;
                    int cam = view.getId() == R.id.btnCamCenter ? 100 : view.getId() == R.id.btnCamLeft ? 5 : -5;
                    try {
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            if (System.currentTimeMillis() - lastActionTime < 500)
                                ToastReceiver.makeText(ControlActivity.this, ToastReceiver.TOASTY_WARNING, "请不要频繁操作");
                            lastActionTime = System.currentTimeMillis();
                            vibrator.vibrate(100);
                            mqttClient.publish(topicSend, String.format(Locale.getDefault(), "$F;%d#", cam).getBytes(), 1, false);
                        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            if (System.currentTimeMillis() - lastActionTime < 500)
                                ToastReceiver.makeText(ControlActivity.this, ToastReceiver.TOASTY_WARNING, "请不要频繁操作");
                            lastActionTime = System.currentTimeMillis();
                            mqttClient.publish(topicSend, "$F;0#".getBytes(), 1, false);
                        }
                    } catch (MqttException e) {
                        e.printStackTrace();
                    }
                }
                // Returning false leaves the touch unconsumed, so the button keeps its normal
                // handling after the command is sent.
                return false;
            }
        };
        findViewById(R.id.btnCamLeft).setOnTouchListener(presser);
        findViewById(R.id.btnCamRight).setOnTouchListener(presser);
        findViewById(R.id.btnCamCenter).setOnTouchListener(presser);


        bat = new Drawable[6];
        bat[0] = getResources().getDrawable(R.drawable.bat0);
        bat[1] = getResources().getDrawable(R.drawable.bat1);
        bat[2] = getResources().getDrawable(R.drawable.bat2);
        bat[3] = getResources().getDrawable(R.drawable.bat3);
        bat[4] = getResources().getDrawable(R.drawable.bat4);
        bat[5] = getResources().getDrawable(R.drawable.bat4);
        // setCompoundDrawables draws with the bounds the drawable already has, so each one gets
        // its intrinsic size here.
        for (int i = 0; i < 6; i++)
            bat[i].setBounds(0, 0, bat[i].getMinimumWidth(), bat[i].getMinimumHeight());

    }


    private void start(final boolean camSub) {
        // A visible progress bar means a connect started by an earlier call is still running, so
        // this call is refused instead of starting a second login.
        if (progressBar.getVisibility() == View.VISIBLE) {
            ToastReceiver.makeText(ControlActivity.this, ToastReceiver.TOASTY_ERROR, "请稍等");
        } else {
            isPlay = false;
            // Any open session is stopped and logged out first, so the handle on the application
            // refers to at most one camera login.
            if (application.getLoginHandle() != -1) {
                mLiveModule.stopRealPlay();
                INetSDK.Logout(application.getLoginHandle());
                application.setLoginHandle(-1);
            }
            // Cleared so the wait below waits for an ACK that arrives after this call.
            port = -1;
            if (camraid != -1) {
                progressBar.setVisibility(View.VISIBLE);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Polls once a second, up to five times, until the ACK sets port; after
                        // about 5 s the login proceeds whether or not an ACK came.
                        for (int i = 0; i < 5 && port == -1; i++) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // The assist camera call adds 1 to port here.
                        if (camSub) port += 1;
                        application.setDeviceInfo(new NET_DEVICEINFO_Ex());

                        // The new handle is stored on the application so the camera joystick,
                        // message 3, message 4 and onDestroy use the same session.
                        application.setLoginHandle(INetSDK.LoginEx2(address, camraid, username, password, mLoginType, null,
                                application.getDeviceInfo(), 0));

                        // A zero handle means the login failed; the SDK error code is shown, and
                        // message 2 with arg1 0 hides the progress bar and clears isPlay.
                        if (0 == application.getLoginHandle()) {
                            int mErrorCode = INetSDK.GetLastError();
                            ToastReceiver.makeText(ControlActivity.this, ToastReceiver.TOASTY_ERROR, "连接失败！错误代码：" + mErrorCode);
                            mHandler.sendMessage(mHandler.obtainMessage(2, 0, 0));
                        } else {
                            ToastReceiver.makeText(ControlActivity.this, ToastReceiver.TOASTY_SUCCESS, "连接成功");
                            mLiveModule.startPlay(0, 0, videoView);
                            // Message 8 refreshes the camera button colors, and message 2 then
                            // reports with arg1 1 or 0 whether real play is running.
                            mHandler.sendEmptyMessage(8);
                            if(!mLiveModule.isRealPlaying()) {
                                mHandler.sendMessage(mHandler.obtainMessage(2, 0, 0));
                            }
                            else
                                mHandler.sendMessage(mHandler.obtainMessage(2, 1, 0));
                        }
                    }
                }).start();
            } else
                ToastReceiver.makeText(ControlActivity.this, ToastReceiver.TOASTY_SUCCESS, "当前船只没有摄像头,请联系工作人员");
        }
    }


    @Override
    protected void onDestroy() {
        // Teardown order: ship-error notifications are cleared, the keep-alive stops, the video
        // stops and the camera is logged out, then MQTT is disconnected and closed.
        NotificationUtils.cancelErr(this);
        isPlay = false;
        aliveThread.interrupt();
        mLiveModule.stopRealPlay();
        if (application.getLoginHandle() != -1) {
            INetSDK.Logout(application.getLoginHandle());
            application.setLoginHandle(-1);
        }
        try {
            // disconnect is called only on a connected client; close then releases the client in
            // both cases.
            if (mqttClient.isConnected()) mqttClient.disconnect();
            mqttClient.close();
        } catch (MqttException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Keeps the keep-alive paused while the activity is not in the foreground: onPause saves
     * isPlay and clears it, and onResume restores it.
     */
    private boolean isPlayBeforePause = false;

    @Override
    protected void onResume() {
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
        // First press shows a hint and stores the time; a second press within 2000 ms goes to the
        // default back handling.
        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            ToastReceiver.makeText(this, ToastReceiver.TOASTY_INFO, "再按一次退出");
            mExitTime = System.currentTimeMillis();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v){
        switch (v.getId()){
            case R.id.btnCam1:
                // The warning shows only when the main camera is both the current one and playing;
                // otherwise the main camera is looked up with selectShip as a list index and
                // started.
                if (videoStatus == 1 && isPlay)
                    ToastReceiver.makeText(this, ToastReceiver.TOASTY_WARNING, "当前已经是主摄像头");
                else if (selectShip >= 0 && selectShip < shipPopupWindowList.size()) {
                    videoStatus_sxt = 1;
                    isPlay = false;
                    camraid = Integer.parseInt(shipPopupWindowList.get(selectShip).get("mainCamera"));
                    start(false);
                }
                break;
            case R.id.btnCam2:
                // Same as the main camera, but with assistCamera and start(true).
                if (videoStatus == 2 && isPlay)
                    ToastReceiver.makeText(this, ToastReceiver.TOASTY_WARNING, "当前已经是副摄像头");
                else if (selectShip >= 0 && selectShip < shipPopupWindowList.size()) {
                    videoStatus_sxt = 2;
                    isPlay = false;
                    camraid = Integer.parseInt(shipPopupWindowList.get(selectShip).get("assistCamera"));
                    start(true);
                }
                break;
            case R.id.btnVel:
                seekBar.setVisibility(seekBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case R.id.btnSelectShip:
                // A new popup and adapter are built on each click and tempSelect is reset, so a
                // pick from an earlier popup is not reused.
                final View contentView = LayoutInflater.from(this).inflate(R.layout.popup_ship, null);
                RecyclerView recyclerView = contentView.findViewById(R.id.recyclerView);
                final PopupWindow shipListWindow = new PopupWindow();
                shipListWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                shipListWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                shipListWindow.setOutsideTouchable(true);
                shipListWindow.setContentView(contentView);
                shipListWindow.setAnimationStyle(R.style.dismiss_anim);
                tempSelect = -1;
                contentView.findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A switch needs a picked row whose status is not "-1", i.e. one that a
                        // status report has set; picking the current ship again does nothing.
                        if (tempSelect != -1 && !shipPopupWindowList.get(tempSelect).get("status").equals("-1")) {
                            if (tempSelect != selectShip) {
                                selectShip = tempSelect;
                                shipListWindow.dismiss();
                                videoStatus_sxt = 1;
                                ToastReceiver.makeText(ControlActivity.this, ToastReceiver.TOASTY_INFO, "正在切换：" + shipPopupWindowList.get(selectShip).get("title"));
                                camraid = Integer.parseInt(shipPopupWindowList.get(shippostion).get("mainCamera"));
                                start(false);
                            }
                        } else if (tempSelect != -1)
                            ToastReceiver.makeText(ControlActivity.this, ToastReceiver.TOASTY_ERROR, "该船未上线");
                    }
                });
                // Kept in a field so updateShipList can refresh rows while the popup is open; the
                // dismiss listener clears it.
                shipPopupWindowAdapter = new ShiplistAdapter(shipPopupWindowList);
                shipPopupWindowAdapter.setOnItemClickListener(new ShiplistAdapter.ItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        // Single selection: every row's flag is cleared before the clicked one is
                        // set.
                        for (Map<String, String> m : shipPopupWindowList)
                            m.put("selected", "0");
                        shipPopupWindowList.get(position).put("selected", "1");
                        shipPopupWindowAdapter.notifyDataSetChanged();
                        tempSelect = position;
                        shippostion =position;
                    }
                });
                shipPopupWindowAdapter.notifyDataSetChanged();
                recyclerView.setLayoutManager(new LinearLayoutManager(this));
                recyclerView.setAdapter(shipPopupWindowAdapter);
                shipListWindow.showAtLocation(this.getWindow().getDecorView(), Gravity.CENTER, 0, -20);
                shipListWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        shipPopupWindowAdapter = null;
                        // When no ship has been selected yet, a pick left unconfirmed is not kept
                        // highlighted the next time the popup opens.
                        if (selectShip == -1 && tempSelect != -1)
                            shipPopupWindowList.get(tempSelect).put("selected", "0");
                    }
                });
                break;
            case R.id.btnVideoStop:
                // Stop goes through message 3 so it runs the same teardown as other stop paths.
                mHandler.sendEmptyMessage(3);
                break;
        }
    }


    private void updateShipList(int pos, int status) {
        // Out-of-range positions (e.g. a ship_number beyond the list, or a report before the list
        // has loaded) are ignored.
        if (pos < 0 || pos >= shipPopupWindowList.size()) return;
        // The row is refreshed only when the status changes: a row at "-1" receiving state 1
        // becomes "1" and is redrawn, while a repeated 1 is ignored.
        if (status != Integer.parseInt(shipPopupWindowList.get(pos).get("status"))) {
            shipPopupWindowList.get(pos).put("status", String.valueOf(status));
            if (shipPopupWindowAdapter != null) shipPopupWindowAdapter.notifyItemChanged(pos);
        }

    }


    /**
     * Used by CtlThread, the keep-alive and the stop thread; nothing is sent while no ship is
     * selected. Payloads get "\r\n" appended and go at QoS 2.
     */
    public void publishMessage(String data) throws MqttException {

        if (selectShip != -1) {
            topicSend = "APP2SHIP/" + shipId + "/" + selectShip;
            mqttClient.publish(topicSend, (data + "\r\n").getBytes(), 2, false);
        }
    }

    /**
     * Static with a weak reference so queued messages do not keep the activity alive; it reaches
     * the activity's fields through act.
     */
    private static class MyHandler extends Handler {
        private WeakReference<ControlActivity> activity;
        private int OVERCURRENT_ERR = 0;

        MyHandler(ControlActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ControlActivity act = activity.get();
            switch (msg.what) {
                case 0:
                    Bundle bb = msg.getData();
                    try {
                        int batt = bb.getInt("pdPercent");
                        // Icon index: under 10% uses 0; otherwise batt/25+1 capped at 5, so 10–24
                        // gives 1, 60 gives 3 and 100 gives 5.
                        act.tvBattery.setCompoundDrawables(act.bat[batt < 10 ? 0 : Math.min(batt / 25 + 1, act.bat.length - 1)], null, null, null);
                        act.tvBattery.setText(batt + "%");
                        act.tvVel.setText(bb.getDouble("gps_speed") + "m/s");

                        int err = bb.getInt("err");
                        int linuxErr = bb.getInt("linux_err");

                        // The ship title comes from selectShip used as a list index; an
                        // IndexOutOfBoundsException skips the rest of the report after battery and
                        // speed are shown.
                        String title = act.shipPopupWindowList.get(act.selectShip).get("title");
                        if (batt != act.battery) {
                            // Low-battery notifications fire when a change lands on 20, 15, 10, 5
                            // or 0.
                            if (batt <= 20 && batt % 5 == 0)
                                NotificationUtils.notifyLowPd(act, act.shipId, title, batt);
                            act.battery = batt;
                        }
                        if (err != act.lastErr) {
                            int errold = act.lastErr;
                            act.lastErr = err;
                            // Walks all 32 bits: a bit that goes from 0 to 1 raises a notification
                            // for index i, and a bit that is 0 cancels that index. With the old
                            // mask 0b100 and the new 0b110, bit 1 notifies, bit 2 stays set with
                            // no action, and bit 0 and the higher bits are cancelled.
                            for (int i = 0; i < 32; i++) {
                                if ((err & 0x01) == 0x01 && (errold & 0x01) == 0)
                                    NotificationUtils.notifyErr(act, act.shipId, title, i);
                                else if ((err & 0x01) == 0)
                                    NotificationUtils.cancelErr(act, act.shipId, i);
                                err >>= 1;
                                errold >>= 1;
                            }
                        }
                        // linux_err bits index LINUX_ERR_NAME, whose names stand in ERR_NAME from 13 on.
                        if (linuxErr != act.lastLinuxErr) {
                            int errold = act.lastLinuxErr;
                            act.lastLinuxErr = linuxErr;
                            // Scans seven bits; cancel ids are offset by 13 to match the
                            // LINUX_ERR_NAME numbering.
                            for (int i = 0; i < 7; i++) {
                                if ((linuxErr & 0x01) == 0x01 && (errold & 0x01) == 0)
                                    NotificationUtils.notifyLinuxErr(act, act.shipId, title, i);
                                else if ((linuxErr & 0x01) == 0)
                                    NotificationUtils.cancelErr(act, act.shipId, i + 13);
                                linuxErr >>= 1;
                                errold >>= 1;
                            }
                        }
                    } catch (NumberFormatException | IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                    break;
                case 1:
                    // Not cancellable, so the user has to choose between reconnecting through
                    // initMqtt and closing the activity.
                    new AlertDialog.Builder(act)
                            .setTitle("连接已中断")
                            .setMessage("是否需要尝试重新连接？")
                            .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    act.initMqtt();
                                }
                            })
                            .setNegativeButton("否", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    act.finish();
                                }
                            })
                            .setIcon(R.mipmap.ic_launcher)
                            .setCancelable(false)
                            .show();
                    break;
                case 2:
                    // Success copies the requested camera into videoStatus and sets isPlay, which
                    // turns on the keep-alive; failure clears it. Both hide the progress bar so
                    // start() accepts another call.
                    if (msg.arg1 == 1) {
                        act.videoStatus = act.videoStatus_sxt;
                        act.isPlay = true;
                        act.progressBar.setVisibility(View.GONE);
                        ToastReceiver.makeText(act, ToastReceiver.TOASTY_SUCCESS, "开始播放");
                    } else if (msg.arg1 == 0) {
                        act.isPlay = false;
                        act.progressBar.setVisibility(View.GONE);
                        ToastReceiver.makeText(act, ToastReceiver.TOASTY_ERROR, "播放失败");
                    }
                    break;
                case 3:
                    // Shared teardown: playback stops and the camera is logged out if a handle is
                    // held.
                    act.isPlay = false;
                    act.mLiveModule.stopRealPlay();
                    if (application.getLoginHandle() != -1) {
                        INetSDK.Logout(application.getLoginHandle());
                        application.setLoginHandle(-1);
                    }
                    break;
                case 4:
                    // Runs when the ship refuses the camera start; same teardown as message 3, but
                    // isPlay is left as it is.
                    ToastReceiver.makeText(act, ToastReceiver.TOASTY_ERROR, "摄像头启动失败");
                    act.mLiveModule.stopRealPlay();
                    if (application.getLoginHandle() != -1) {
                        INetSDK.Logout(application.getLoginHandle());
                        application.setLoginHandle(-1);
                    }
                    break;
                case 5:
                    act.updateShipList(msg.arg1, msg.arg2);
                    break;
                case 6:
                    String dist = (String) msg.obj;
                    if (!dist.equals("-1") && !dist.equals("")) {
                        ((TextView) act.findViewById(R.id.tvObs)).setText("障碍距离：" + dist + "米");
                    } else {
                        ((TextView) act.findViewById(R.id.tvObs)).setText("无障碍");
                    }
                    break;
                case 8:
                    // Highlights the button of the requested camera in blue and the other in white
                    // and sets the status text.
                    if (act.videoStatus_sxt == 0)
                        act.tvVideoStatus.setText("直播状态：未开始");
                    else if (act.videoStatus_sxt == 1) {
                        act.btnCam1.setTextColor(act.getResources().getColor(R.color.mb_blue));
                        act.btnCam2.setTextColor(act.getResources().getColor(R.color.mb_white));
                        act.tvVideoStatus.setText("直播状态：水面视角");
                    } else if (act.videoStatus_sxt == 2) {
                        act.btnCam1.setTextColor(act.getResources().getColor(R.color.mb_white));
                        act.btnCam2.setTextColor(act.getResources().getColor(R.color.mb_blue));
                        act.tvVideoStatus.setText("直播状态：水下视角");
                    }
                    break;
            }
        }
    }

    /**
     * Sends the current stick values about every 400 ms while the ship joystick is held. The sleep
     * is 400 minus the time spent since the previous send, so a publish taking 150 ms leaves a 250
     * ms sleep and one taking over 400 ms leaves none. An interrupt or an MQTT failure ends the
     * loop.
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
                ControlActivity.this.sequence++;
                try {
                    if(ControlActivity.this.sequence>255){
                        ControlActivity.this.sequence=1;
                    }
                    publishMessage("$E;" + ControlActivity.this.thrust + "," + ControlActivity.this.dire + ","+ControlActivity.this.sequence+"#");
                    System.out.println(System.currentTimeMillis());
                    lastThrust = ControlActivity.this.thrust;
                    lastDire = ControlActivity.this.dire;
                    long sleeptm = 400-(System.currentTimeMillis() - lastTime);
                    if(sleeptm>0)
                        Thread.sleep(sleeptm);

                    lastTime = System.currentTimeMillis();
                } catch (InterruptedException | MqttException e) {
                    break;
                }
            }
            Log.d(TAG, "thread destory!");
        }
    }
}
