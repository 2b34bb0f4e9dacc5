/*
 * Finds robots over Bluetooth LE, lets the user pick one or several, connects to them in turn and
 * then opens a new DriveViewFragment. Each resume empties the finder's found list, restarts the
 * scan and registers a broadcast receiver. Found-robot broadcasts rebuild the list adapter; in
 * auto-discover mode a single find posts a delayed automatic connect, while two or more finds
 * switch to the manual list. The Yes button copies the checked list positions into
 * mipRobotsToConnect, which is worked through one robot at a time: each mipDeviceReady removes the
 * ready robot and connects the next, and an empty queue triggers the switch to the drive screen.
 * Auto mode animates discover frames with a timer, manual mode paints robot and ball drawers onto
 * a translucent surface, and the nested adapter mirrors the list view's checked positions into
 * per-row flags that colour rows and enable the Yes button.
 */
package com.cyvetro.mip.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cyvetro.bluetoothrobotcontrollib.BluetoothRobotConstants;
import com.cyvetro.bluetoothrobotcontrollib.MipCommandValues;
import com.cyvetro.bluetoothrobotcontrollib.MipRobot;
import com.cyvetro.bluetoothrobotcontrollib.MipRobotFinder;
import com.cyvetro.bluetoothrobotcontrollib.RobotCommand;
import com.cyvetro.mip.R;
import com.cyvetro.mip.Settings;
import com.cyvetro.mip.data.MipRobotData;
import com.cyvetro.mip.drawer.AnimationDrawerFactory;
import com.cyvetro.mip.drawer.SelectMipBallDrawer;
import com.cyvetro.mip.drawer.SelectMipRobotDrawer;
import com.cyvetro.mip.utils.FragmentHelper;
import com.cyvetro.mip.utils.LocaleLoader;
import com.cyvetro.mip.utils.SimpleAudioPlayer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered as the callback of each robot it connects to. Only readiness, disconnection, a
 * non-robot device and activation status are acted on; the other robot callbacks have empty
 * bodies.
 */
public class SelectMipViewFragment extends BaseViewFragment implements MipRobot.MipRobotInterface, SurfaceHolder.Callback {
    /**
     * Avatar drawables indexed from zero. updateMipList turns broadcast avatar numbers 1 to 20
     * into indexes 0 to 19, and getView reduces any index modulo this length, so both places
     * depend on its size.
     */
    public static final int[] IMAGE_ID_AVATARS = new int[]
            {R.drawable.img_mip_select_avatar_1, R.drawable.img_mip_select_avatar_2, R.drawable.img_mip_select_avatar_3, R.drawable.img_mip_select_avatar_4, R.drawable.img_mip_select_avatar_5,
             R.drawable.img_mip_select_avatar_6, R.drawable.img_mip_select_avatar_7, R.drawable.img_mip_select_avatar_8, R.drawable.img_mip_select_avatar_9, R.drawable.img_mip_select_avatar_10,
             R.drawable.img_mip_select_avatar_11, R.drawable.img_mip_select_avatar_12, R.drawable.img_mip_select_avatar_13, R.drawable.img_mip_select_avatar_14, R.drawable.img_mip_select_avatar_15,
             R.drawable.img_mip_select_avatar_16, R.drawable.img_mip_select_avatar_17, R.drawable.img_mip_select_avatar_18, R.drawable.img_mip_select_avatar_19, R.drawable.img_mip_select_avatar_20
            };
    private final String URL_FOR_GET_MIP = "http://www.robotmaker.example/mip/?utm_source=app&utm_medium=getmip&utm_campaign=android";
    private final String URL_FRO_TROUBLESHOOT = "http://support.robotmaker.example/kb/faq.php?cid=8";
    private static final long SCAN_PERIOD = 30000;
    /**
     * Request code for the enable-Bluetooth prompt; onActivityResult finishes the activity when
     * this request comes back cancelled.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * AUTO_DISCOVER shows only the discover animation layout, while MANUAL_DISCOVER shows the
     * robot list and bottom buttons. switchUI, startDiscoverTimer and startAnimationDrawer each
     * branch on this value.
     */
    protected enum UI_MODE{
        AUTO_DISCOVER,
        MANUAL_DISCOVER
    }

    protected RelativeLayout selectMipLayout;
    protected ImageView buttonYesBg = null;
    protected ListView mipsListView;
    protected SelectMipListAdapter mipsListAdapter;
    protected Button buttonYes;
    protected Button buttonRefresh;
    protected Button buttonPickMipMode;
    protected Button buttonWatchMovie;
    protected Button buttonGetMip;
    protected SurfaceView touchArea;
    protected LinearLayout discoverLayout;
    protected ImageView imageDiscover;
    protected Bitmap imageDiscoverBitmap;
    protected TextView textDiscoverTitle;
    protected TextView textDiscoverHint;
    private Button showAllButton;
    private Button showMipButton;
    /**
     * Milliseconds between discover frames, used as both the first delay and the period of the
     * timer; with seven frames a full cycle takes 700 ms.
     */
    protected final long DISCOVER_ANIMTION_SPEED = 100;
    protected final int[] DISCOVER_IMAGE_DRAWABLE_IDS = new int[] {R.drawable.img_discover_1,
    R.drawable.img_discover_2, R.drawable.img_discover_3, R.drawable.img_discover_4,
    R.drawable.img_discover_5, R.drawable.img_discover_6, R.drawable.img_discover_7};
    /**
     * Position in DISCOVER_IMAGE_DRAWABLE_IDS of the frame on screen. It is reset to 0 when the
     * timer starts and advanced modulo the array length on each tick.
     */
    private int currentDiscoverImageIndex = 0;
    private AnimationDrawerFactory animationDrawerFactory;
    private BitmapFactory.Options bitmapFactoryOption;
    private SelectMipBallDrawer robotBallDrawer;
    private SelectMipRobotDrawer leftRobotDrawer;
    private SelectMipRobotDrawer rightRobotDrawer;
    protected Timer discoverTimer;
    /**
     * Starts in manual mode, so the list and bottom bar are visible and the drawer animation runs
     * when the view is first built.
     */
    protected UI_MODE uiMode = UI_MODE.MANUAL_DISCOVER;
    /**
     * Keeps startDiscoverTimer from scheduling a second timer while one runs; only
     * stopDiscoverTimer clears it.
     */
    protected boolean isDiscoverTimerRunning = false;
    protected RelativeLayout bottomButtonLayout;
    /**
     * Progress dialog shown while a connect is under way. While it is non-null,
     * mipDeviceDisconnected and deviceNotMip treat the event as a failed connect attempt; when it
     * is null they do nothing.
     */
    private ProgressDialog connectdialog = null;

    /**
     * Delay in ms handed to the animation drawer factory together with the value 2 in the
     * constructor.
     */
    private final long ANIMATION_DELAY = 30;
    /**
     * Used as the postDelayed delay for the automatic connect after exactly one robot is found in
     * auto mode.
     */
    private int autoConnectDelay = 3000;// wait 3 sec for auto connection
    /**
     * Ensures only one delayed auto-connect is posted while waiting. scanLeDevice(true) and the
     * switch to manual mode both reset it to false.
     */
    private boolean isWaitingAutoconnect = false;
    /**
     * Connection queue. Its head is the robot being connected; mipDeviceReady removes that robot
     * and starts the next, so the order of this list is the connect order.
     */
    private ArrayList<MipRobot> mipRobotsToConnect = new ArrayList<>();//for auto connect to 1 or many mip robot(s)

    public SelectMipViewFragment() {
        super(R.layout.select_a_mip_view);
        // The factory is built here so it exists before any view; the two robot drawers and the
        // ball drawer are added to it in onCreateView.
        animationDrawerFactory = new AnimationDrawerFactory(ANIMATION_DELAY, 2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container no view is built and none of the view fields below are set.
        if (container == null) {
            return null;
        }
        
        // Discover frames are decoded at their stored pixel size, with no density scaling.
        bitmapFactoryOption = new BitmapFactory.Options();
        bitmapFactoryOption.inScaled = false;
        
        // When the Settings run check is true, Bluetooth setup is skipped entirely and
        // mBluetoothAdapter stays null, so onResume never asks to enable Bluetooth.
        if(!Settings.isRunOnGenyMotion()){
            final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
            // With no adapter, a non-debug build shows a message and finishes the activity; a
            // debug build goes on and passes the null adapter to the finder.
            if(!Settings.isDebug() && bluetoothManager.getAdapter() == null ) {
                Toast.makeText(getActivity(), R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
                getActivity().finish();
                return null;
            } 
            MipRobotFinder.getInstance().setBluetoothAdapter(mBluetoothAdapter);
        }        
        mHandler = new Handler();
        // The finder gets the activity as its context before any scan is started from onResume.
        MipRobotFinder.getInstance().setApplicationContext(getActivity());

        LocaleLoader.getInstance().setup(getResources());

        // disconnect all connected robot on enter select a mip screen
        getActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        for(MipRobot robot:MipRobotFinder.getInstance().getMipsConnected()){
                            robot.disconnect();
                        }
                    }
                }
        );

        // The base class builds the layout and fills viewRect, which is used for the orientation
        // swap and the drawers below.
        View view =  super.onCreateView(inflater, container, savedInstanceState);
        
        // Forces viewRect to landscape by swapping bottom and right, which assumes left and top
        // are zero. Example: (0,0,1080,1920) becomes (0,0,1920,1080).
        if(viewRect.width() < viewRect.height()){
            int temp = viewRect.bottom;
            viewRect.bottom = viewRect.right;
            viewRect.right = temp;
        }

        selectMipLayout = (RelativeLayout)view.findViewById(R.id.layout_id_select_mip);
        bottomButtonLayout = (RelativeLayout)view.findViewById(R.id.layout_bottombar_radar_id);

        mipsListView = (ListView) view.findViewById(R.id.list_id_select_mip); // id matches id in xml layout
        // Single choice by default; the pick-mode button switches to multiple choice.
        mipsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        Button buttonClose = (Button) view.findViewById(R.id.btn_id_close);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Visible only in debug builds; it sets drive mode and switches the content view
                // to the drive fragment.
                ModeViewFragment.currentMode = ModeViewFragment.MODE.DRIVE;
                FragmentHelper.switchFragment(getActivity().getSupportFragmentManager(),
                        ModeViewFragment.MODE.DRIVE.fragment, R.id.view_id_content, true);
            }
        });
        if(Settings.isDebug()){
            buttonClose.setVisibility(View.VISIBLE);
        } else{
            buttonClose.setVisibility(View.INVISIBLE);
        }

        buttonRefresh = (Button) view.findViewById(R.id.btn_id_refresh);
        buttonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SimpleAudioPlayer.getInstance().playAudio(R.raw.sfx_button1);
                        // Clear, stop, rebuild, start: the list is emptied on screen first, and
                        // stopping before starting makes the scan restart rather than continue.
                        MipRobotFinder.getInstance().clearFoundMipList();
                        scanLeDevice(false);
                        updateMipList();
                        scanLeDevice(true);
                    }
                });
            }
        });
        buttonPickMipMode = (Button) view.findViewById(R.id.btn_id_pick_mip_mode);
        buttonPickMipMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's selected state records multi-pick mode. Choices are cleared so
                // positions checked under the old mode do not carry over, which also disables the
                // Yes button.
                v.setSelected(!v.isSelected());
                mipsListView.setChoiceMode(v.isSelected()?ListView.CHOICE_MODE_MULTIPLE:ListView.CHOICE_MODE_SINGLE);
                mipsListAdapter.clearSelections();
                if(v.isSelected()){
                    final Toast toast = Toast.makeText(getActivity(), R.string.multi_mip_hints, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });
        buttonYes = (Button) view.findViewById(R.id.btn_id_bottom);
        // Stays disabled until onItemClick finds at least one selected row.
        buttonYes.setEnabled(false);

        buttonYesBg = (ImageView) view.findViewById(R.id.btn_id_bottom_bg);
        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checked-positions map can hold false entries for unchecked rows, hence the
                // valueAt test. Keys are list positions, which match found-list indexes because
                // updateMipList builds rows in found-list order.
                SparseBooleanArray sba = mipsListView.getCheckedItemPositions();
                mipRobotsToConnect.clear();
                for(int i=0;i<sba.size();i++) {
                    if (sba.valueAt(i)) {
                        int key = sba.keyAt(i);
                        List<MipRobot> mips = MipRobotFinder.getInstance().getMipsFoundList();
                        // Skips the lookup when the found list has been emptied.
                        if(mips.size()>0){
                            MipRobot mip = mips.get(key);
                            mipRobotsToConnect.add(mip);
                        }
                    }
                }

                // The click handler already runs on the UI thread, so runOnUiThread runs this at
                // once and the first connect starts before the dialog is shown.
                getActivity().runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                connectToNextMip();
                            }
                        }
                );
                // Drops any dialog left over from an earlier attempt so that only one is
                // referenced.
                if(connectdialog!=null){
                    connectdialog.dismiss();
                    connectdialog = null;
                    Log.d("SelectMipViewFragment", "connectdialog before ProgressDialog.show(getActivity()");
                }
                // One robot gets its own name in the message; any other count, including zero,
                // gets a generic label.
                if(mipRobotsToConnect.size() == 1){

                    MipRobot mip = mipRobotsToConnect.get(0);

                    connectdialog = ProgressDialog.show(getActivity(), "",
                            getResources().getString(R.string.connecting_to)+ " " + mip.getName(), true);

                }else {
                    connectdialog = ProgressDialog.show(getActivity(), "",
                            getResources().getString(R.string.connecting_to)+ " MiPs", true);
                }
                Log.d("SelectMipViewFragment", "connectdialog ProgressDialog.show(getActivity()");
                // Cancelling by back or by an outside touch empties the found list and disconnects
                // both connected and queued robots through cancelConnect.
                connectdialog.setCancelable(true);
                connectdialog.setCanceledOnTouchOutside(true);
                connectdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        MipRobotFinder.getInstance().clearFoundMipList();
                        cancelConnect();
                    }
                });

            }
        });

        buttonWatchMovie = (Button) view.findViewById(R.id.btn_id_watch_video);
        buttonWatchMovie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The video link is chosen by the appstoretype string resource; both branches open
                // it with a plain ACTION_VIEW intent.
                if(getResources().getString(R.string.appstoretype).contentEquals("China")){
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://v.youku.com/v_show/id_XMTc3NjEzNTg1Mg==.html"));
                    startActivity(intent);
                }else{
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=i_zXARfIIcs"));
                    startActivity(intent);
                }

                // Analytics events are logged only in non-debug builds and carry no parameters.
                if(!Settings.isDebug()){
                    Bundle params = new Bundle();
                    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getContext());
                    analytics.logEvent("MipVideoPlayed", params);

                }
            }
        });
        buttonGetMip = (Button) view.findViewById(R.id.btn_id_get_mip);
        buttonGetMip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(URL_FOR_GET_MIP));
                startActivity(browserIntent);
                if(!Settings.isDebug()){
                    Bundle params = new Bundle();
                    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getContext());
                    analytics.logEvent("MipWebsiteLaunched", params);

                }
            }
        });

        discoverLayout = (LinearLayout)view.findViewById(R.id.layout_discover);
        imageDiscover = (ImageView)view.findViewById(R.id.img_discover);
        textDiscoverTitle = (TextView)view.findViewById(R.id.text_id_discover_title);
        textDiscoverHint = (TextView)view.findViewById(R.id.text_id_discover_hint);

        // The first frame is decoded now so the discover image is not blank before the timer's
        // first tick.
        imageDiscoverBitmap = BitmapFactory.decodeResource(getResources(), DISCOVER_IMAGE_DRAWABLE_IDS[currentDiscoverImageIndex], bitmapFactoryOption);
        imageDiscover.setImageBitmap(imageDiscoverBitmap);

        // A tap anywhere on the view while in auto mode leaves it: the frame timer stops, the list
        // is shown and the drawer animation starts. In manual mode the tap does nothing.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(uiMode == UI_MODE.AUTO_DISCOVER){
                    uiMode = UI_MODE.MANUAL_DISCOVER;
                    stopDiscoverTimer();
                    switchUI(uiMode);
                    startAnimationDrawer();
                }
            }
        });

        touchArea = (SurfaceView)view.findViewById(R.id.view_id_touch_area);
        // The surface sits on top and is translucent, so the drawers paint over the layout and
        // cleared pixels let the views beneath show through.
        touchArea.setZOrderOnTop(true);
        touchArea.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        
        leftRobotDrawer = new SelectMipRobotDrawer(getResources(), SelectMipRobotDrawer.MODE.LEFT, viewRect, Settings.scaleRatio);
        animationDrawerFactory.addAnimationDrawer(leftRobotDrawer);
        
        rightRobotDrawer = new SelectMipRobotDrawer(getResources(), SelectMipRobotDrawer.MODE.RIGHT, viewRect, Settings.scaleRatio);
        animationDrawerFactory.addAnimationDrawer(rightRobotDrawer);
        
        // The ball path runs between points half a robot bitmap in from each edge, at the centre
        // line minus half the bitmap height. Example: a 1920x1080 rect with a 200x300 bitmap gives
        // start (100,390) and end (1820,390).
        robotBallDrawer = new SelectMipBallDrawer(getResources(), viewRect, 
                leftRobotDrawer.getBitmapWidth()/2, viewRect.centerY()-leftRobotDrawer.getBitmapHeight()/2, 
                viewRect.width()-leftRobotDrawer.getBitmapWidth()/2, viewRect.centerY()-leftRobotDrawer.getBitmapHeight()/2, Settings.scaleRatio);
        // Both robot drawers are told when the ball arrives.
        robotBallDrawer.addArrivedListener(leftRobotDrawer);
        robotBallDrawer.addArrivedListener(rightRobotDrawer);
        animationDrawerFactory.addAnimationDrawer(robotBallDrawer);
        // Mask 1 is the initial scan option and matches the show-MiP button; the show-all button
        // sets 0.
        MipRobotFinder.getInstance().setmScanOptionsFlagMask(1);

        showMipButton = (Button) view.findViewById(R.id.btn_id_show_mip);
        showMipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Swaps the two pick backgrounds, sets the scan mask, then restarts the
                        // scan with the same clear, stop, rebuild, start order as refresh.
                        showAllButton.setBackgroundResource(R.drawable.btn_pick_off);
                        showMipButton.setBackgroundResource(R.drawable.btn_pick_on);
                        MipRobotFinder.getInstance().setmScanOptionsFlagMask(1);
                        SimpleAudioPlayer.getInstance().playAudio(R.raw.sfx_button1);
                        MipRobotFinder.getInstance().clearFoundMipList();
                        scanLeDevice(false);
                        updateMipList();
                        scanLeDevice(true);
                    }
                });
            }
        });

        showAllButton = (Button) view.findViewById(R.id.btn_id_show_all);
        showAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showAllButton.setBackgroundResource(R.drawable.btn_pick_on);
                        showMipButton.setBackgroundResource(R.drawable.btn_pick_off);

                        MipRobotFinder.getInstance().setmScanOptionsFlagMask(0);
                        SimpleAudioPlayer.getInstance().playAudio(R.raw.sfx_button1);
                        MipRobotFinder.getInstance().clearFoundMipList();
                        scanLeDevice(false);
                        updateMipList();
                        scanLeDevice(true);
                    }
                });
            }
        });

        // Hands these views to the base class for resizing, together with the table and button
        // layouts below.
        addViewToAutoResizeMachine(selectMipLayout);
        addViewToAutoResizeMachine(buttonYes);
        addViewToAutoResizeMachine(buttonYesBg);
        addViewToAutoResizeMachine(buttonRefresh);
        addViewToAutoResizeMachine(buttonPickMipMode);
        addViewToAutoResizeMachine(buttonWatchMovie);
        addViewToAutoResizeMachine(buttonGetMip);
        addViewToAutoResizeMachine(discoverLayout);
        addViewToAutoResizeMachine(imageDiscover);
        addViewToAutoResizeMachine(textDiscoverTitle);
        addViewToAutoResizeMachine(textDiscoverHint);
        addViewToAutoResizeMachine(showAllButton);
        addViewToAutoResizeMachine(showMipButton);
        
        RelativeLayout tableBar = view.findViewById(R.id.layout_id_select_mip_table);
        addViewToAutoResizeMachine(tableBar);
        RelativeLayout btnLayout = view.findViewById(R.id.layout_id_show_btn_layout);
        addViewToAutoResizeMachine(btnLayout);
        LinearLayout linearLayout = view.findViewById(R.id.layout_id_show_btn_linear_layout);
        addViewToAutoResizeMachine(linearLayout);
        
        // Visibility is set for the current mode before the drawers start.
        switchUI(uiMode);
        startAnimationDrawer();

        // Check Permission
        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

            // All four permissions are requested together if any one of them is missing.
            ActivityCompat.requestPermissions(
                    getActivity(),
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO},
                    10000);
        }
        return view;
    }

    /**
     * Disconnects both connected and queued robots and empties the queue.
     */
    private void cancelConnect(){
        for(MipRobot robot : MipRobotFinder.getInstance().getMipsConnected()) {
            robot.disconnect();
        }
        for(MipRobot robot: mipRobotsToConnect){
            robot.disconnect();
        }
        mipRobotsToConnect.clear();
    }
    /**
     * Returns true when a connect was started. Only the head is connected, and it stays in the
     * queue until mipDeviceReady removes it.
     */
    private boolean connectToNextMip(){
        boolean isConnecting = false;
        if(mipRobotsToConnect.size() > 0){
            isConnecting = true;
            connectToMip(mipRobotsToConnect.get(0));
        }
        return isConnecting;
    }
    private void connectToMip(MipRobot mip){
        // The callback is set before connecting so readiness and disconnect events reach this
        // fragment.
        mip.setCallbackInterface(this);
        mip.connect(getActivity());
        Log.d("BLE", "try to connect selectedMipRobot name = "+mip.getName());
    }
    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Stops both animations and then destroys the factory; after this the factory is not
        // started again by this instance.
        stopDiscoverTimer();
        stopAnimationDrawer();
        animationDrawerFactory.destroy();
    }
    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered here and unregistered in onPause, so finder broadcasts are
        // handled only while the fragment is resumed.
        final IntentFilter intentFilter = MipRobotFinder.getMipRobotFinderIntentFilter();
        getActivity().registerReceiver(mMipFinderBroadcastReceiver, intentFilter);
        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                if(!mBluetoothAdapter.isEnabled()){
                    // Asks the user to turn Bluetooth on; a cancelled answer is handled in
                    // onActivityResult.
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                }
            }
        }
        // Every resume begins from an empty found list and a fresh scan.
        MipRobotFinder.getInstance().clearFoundMipList();
        scanLeDevice(false);
        updateMipList();
        scanLeDevice(true);
        // The timer runs only in auto mode and the drawer only in manual mode, so at most one of
        // the two animations runs.
        startDiscoverTimer();
        startAnimationDrawer();
    }

    @Override
    public void onPause() {
        super.onPause();
        scanLeDevice(false);
        getActivity().unregisterReceiver(mMipFinderBroadcastReceiver);
        stopDiscoverTimer();
        stopAnimationDrawer();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Declining to enable Bluetooth ends the activity; every other result goes to the base
        // class.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            getActivity().finish();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starting a scan clears isWaitingAutoconnect so a fresh scan can post a new auto-connect, and
     * records the start time; stopping only flips the flag and stops the finder.
     */
    private void scanLeDevice(final boolean enable) {
        Log.d("Scan", "scanLeDevice "+enable);
        if (enable) {
            isWaitingAutoconnect = false;
            latestScanTime = System.currentTimeMillis();
            mScanning = true;
            MipRobotFinder.getInstance().scanForMips();
        } else {
            mScanning = false;
            MipRobotFinder.getInstance().stopScanForMips();
        }
    }

    /**
     * Dispatches on the finder's action strings; the Bluetooth error action is received but has no
     * effect.
     */
    private final BroadcastReceiver mMipFinderBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.cyvetro.bluetoothrobotcontrollib.MipRobotFinder_MipFound".equals(action)) {
                // The device is read only for the log line.
                BluetoothDevice device = (BluetoothDevice)intent.getExtras().get("BluetoothDevice");
                Log.d("BLE", "SelectMipViewFragment broadcast receiver found MiP: " + device.getName());
                updateMipList();
                Log.d("Scan", "MipRobotFinder_MipFound");
                if (uiMode == UI_MODE.AUTO_DISCOVER) {
                    // Two or more finds switch to manual mode; exactly one posts a delayed
                    // connect. Example: robot A found at 0 ms posts a connect for 3000 ms; robot B
                    // found at 1000 ms switches to manual, so at 3000 ms the mode check fails and
                    // nothing connects.
                    if(MipRobotFinder.getInstance().getMipsFoundList().size() > 1){
                        isWaitingAutoconnect = false;
                        uiMode = UI_MODE.MANUAL_DISCOVER;
                        stopDiscoverTimer();
                        switchUI(uiMode);
                        startAnimationDrawer();
                    }else if(MipRobotFinder.getInstance().getMipsFoundList().size() == 1){
                        Log.d("Scan", "MipRobotFinder.getInstance().getMipsFoundList().size() == 1");
                        if(!isWaitingAutoconnect){
                            Log.d("Scan", "!isWaitingAutoconnect");
                            isWaitingAutoconnect = true;
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The mode is checked again because a tap or a second find may
                                    // have switched to manual during the delay.
                                    if(uiMode == UI_MODE.AUTO_DISCOVER){

                                        // Connects whichever robot is at index 0 of the found list
                                        // when the delay ends.
                                        MipRobot robotFound = MipRobotFinder.getInstance().getMipsFoundList().get(0);
                                        mipRobotsToConnect.clear();
                                        mipRobotsToConnect.add(robotFound);

                                        connectToNextMip();

                                    }
                                }
                            }, autoConnectDelay);
                        }
                    }
                }
            } else if ("com.cyvetro.bluetoothrobotcontrollib.MipRobotFinder_MipListCleared".equals(action)) {
                // A cleared finder list is shown as an empty list.
                updateMipList();
            } else if ("com.cyvetro.bluetoothrobotcontrollib.MipRobotFinder_BluetoothError".equals(action)) {
                // bluetooth errors are ignored here
            } else if ("com.cyvetro.bluetoothrobotcontrollib.MipRobotFinder_MipPairedFound".equals(action)) {
                // Paired devices reported by the finder are offered in an unpair dialog.
                ArrayList<BluetoothDevice> pairedList = (ArrayList<BluetoothDevice>)intent.getExtras().get("PairedBluetoothDevices");
                showPairedDevices(pairedList);
            }
        }
    };

    /**
     * Rebuilds the rows from the finder's found list. An avatar number outside 1 to 20 falls back
     * to 1 and is stored zero-based, so 7 becomes index 6 and 0 or 25 becomes index 0.
     */
    public void updateMipList() {
        List<MipRobotData> robotDataList = new ArrayList<MipRobotData>();
        for(MipRobot robot: MipRobotFinder.getInstance().getMipsFoundList()) {
            int avatarNumber = 1;
            if (robot.customBroadcastData !=null) {
                avatarNumber = robot.customBroadcastData.get(MipCommandValues.kMipBroadcastDataAvatarIcon);
            }
            if(avatarNumber>IMAGE_ID_AVATARS.length || avatarNumber<=0) {
                avatarNumber = 1;
            }
            robotDataList.add(new MipRobotData(robot.getName(), avatarNumber - 1));
        }
        // Old checked positions would point to different robots in the new list, so they are
        // dropped first.
        mipsListView.clearChoices();
        setMipList(robotDataList);
    }

    /**
     * Builds a new adapter on every call; the adapter is also the click listener, and clearing its
     * selections leaves the Yes button disabled.
     */
    public void setMipList(List<MipRobotData> dataList) {
        MipRobotData[] dataArray = dataList.toArray(new MipRobotData[dataList.size()]);
        mipsListAdapter = new SelectMipListAdapter(getActivity(), dataArray);
        mipsListView.setAdapter(mipsListAdapter);
        mipsListView.setOnItemClickListener(mipsListAdapter);
        mipsListView.requestFocus();
        mipsListAdapter.clearSelections();
    }

    /**
     * Removes the ready robot and starts the next queued one. When the queue is empty it records
     * the connect time, dismisses the dialog, stops scanning, detaches the callback and opens a
     * new DriveViewFragment.
     */
    @Override
    public void mipDeviceReady(MipRobot robot) {
        mipRobotsToConnect.remove(robot);
        boolean connectingToNext = connectToNextMip();
        if(!connectingToNext){//no more robot to connect
            if(!Settings.isDebug()){
                // Stored in seconds, and only in non-debug builds.
                connectedTime = System.currentTimeMillis()/1000;
            }
            if(connectdialog!=null){
                Log.d("SelectMipViewFragment", "connectdialog.dismiss(); mipDeviceReady");
                connectdialog.dismiss();
                connectdialog = null;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mipRobotsToConnect.size()>0){
                        MipRobot theRobot = mipRobotsToConnect.get(0);
                        theRobot.getMipVolumeLevel();
                    }
                }
            });
            scanLeDevice(false);
            // Detaching means later events from this robot no longer reach this fragment once it
            // is replaced.
            robot.setCallbackInterface(null);
            ModeViewFragment.currentMode = ModeViewFragment.MODE.DRIVE;
            FragmentHelper.switchFragment(getActivity().getSupportFragmentManager(),
                    new DriveViewFragment(), R.id.view_id_content, false);
        }

    }

    @Override
    public void mipDeviceDisconnected(MipRobot robot) {
        // Acts only while a connect dialog is showing; disconnects at any other time are ignored.
        if(connectdialog!=null){
            // if failed to connect mip, clear list and refresh
            MipRobotFinder.getInstance().clearFoundMipList();
            Log.d("SelectMipViewFragment", "connectdialog.dismiss(); mipDeviceDisconnected");
            connectdialog.dismiss();
            connectdialog = null;
        }
    }

    @Override
    public void mipRobotDidReceiveToyActivationStatus(MipRobot robot, boolean toyActivated, boolean didSendEventToYouForActivation, boolean hackerUsed, boolean didSendEventToYouForHacker) {
        // The activation event is sent only when the robot reports it unsent and the Settings flag
        // is still false. In debug builds nothing is uploaded, but the flag is still set, so later
        // robots skip this branch for the rest of the run.
        if(toyActivated && !didSendEventToYouForActivation && Settings.isSetFlurryActivated == false){
            if(!Settings.isDebug()){
                robot.setMipActivationProductUploaded();

                if(robot.mipRobotType == MipRobot.MipType_CoderMip){
                    Bundle params = new Bundle();
                    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getContext());
                    analytics.logEvent(Settings.FlurryCoderMipProductActivation, params);
                }else{
                    Bundle params = new Bundle();
                    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getContext());
                    analytics.logEvent(Settings.FlurryProductActivation, params);
                }
            }
            Log.d("MipRobot", "Hooray first time playing with Mip!");
            Settings.isSetFlurryActivated = true;

        }
        // Unlike activation, this branch has no app-wide flag and relies only on the robot's own
        // sent flag.
        if(hackerUsed && !didSendEventToYouForHacker){
            if(!Settings.isDebug()){
                robot.setMipActivationHackerUploaded();
                if(robot.mipRobotType == MipRobot.MipType_CoderMip){
                    Bundle params = new Bundle();
                    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getContext());
                    analytics.logEvent(Settings.FlurryCoderMipProductActivation, params);
                }else{
                    Bundle params = new Bundle();
                    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getContext());
                    analytics.logEvent(Settings.FlurryUARTActivation, params);
                }
            }
            Log.d("MipRobot", "Hooray Hacker UART has been used for the first time");
        }
    }

    /**
     * Stays null when the Bluetooth setup in onCreateView is skipped.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private Handler mHandler;
    /**
     * Mirrors the argument of the last scanLeDevice call.
     */
    private boolean mScanning;

    private double latestScanTime;



    /**
     * Runs only in auto mode and when no timer is running. Each tick hands its work to the UI
     * thread, since the image view may be changed only there; the first tick comes after 100 ms,
     * then every 100 ms.
     */
    private void startDiscoverTimer(){
        if(uiMode == UI_MODE.AUTO_DISCOVER){
            if(!isDiscoverTimerRunning){
                currentDiscoverImageIndex = 0;
                discoverTimer = new Timer();
                discoverTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The activity may be gone by the time the posted runnable runs.
                                if(getActivity()!=null){
                                    if(imageDiscoverBitmap != null){
                                        // The previous frame is recycled before the next is
                                        // decoded, so one frame bitmap is held at a time.
                                        imageDiscoverBitmap.recycle();
                                        imageDiscoverBitmap = null;
                                    }
                                    // Wraps after the last frame: index 6 becomes (6+1)%7 = 0.
                                    currentDiscoverImageIndex = (currentDiscoverImageIndex + 1)%DISCOVER_IMAGE_DRAWABLE_IDS.length;
                                    imageDiscoverBitmap = BitmapFactory.decodeResource(getActivity().getResources(), DISCOVER_IMAGE_DRAWABLE_IDS[currentDiscoverImageIndex], bitmapFactoryOption);
                                    imageDiscover.setImageBitmap(imageDiscoverBitmap);
                                }
                            }
                        });
                    }
                }, DISCOVER_ANIMTION_SPEED, DISCOVER_ANIMTION_SPEED);
                isDiscoverTimerRunning = true;
            }
        }
    }
    /**
     * Acts only when a timer exists. The image view is cleared after the bitmap is recycled so it
     * holds no reference to a recycled bitmap.
     */
    private void stopDiscoverTimer(){
        if(discoverTimer != null){
            discoverTimer.cancel();
            discoverTimer.purge();
            discoverTimer = null;
            isDiscoverTimerRunning = false;
            if(imageDiscoverBitmap!=null){
                imageDiscoverBitmap.recycle();
                imageDiscoverBitmap = null;
            }
            imageDiscover.setImageBitmap(null);
        }
    }
    /**
     * Runs only in manual mode. On each factory run it locks the surface canvas, clears it to
     * transparent, draws every drawer and posts the frame.
     */
    private void startAnimationDrawer(){
        if(uiMode == UI_MODE.MANUAL_DISCOVER){
            animationDrawerFactory.start();
            animationDrawerFactory.setOnRunListener(new AnimationDrawerFactory.OnRunListener() {
                @Override
                public void onRun() {
                    // Skips the frame while the surface is still being created; lockCanvas may
                    // also return null when the surface is not ready, hence the check below.
                    if(touchArea.getHolder().isCreating()){
                        return;
                    }
                    Canvas canvas = touchArea.getHolder().lockCanvas(); 
                    if(canvas!=null){
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        animationDrawerFactory.drawAll(canvas);
                        touchArea.getHolder().unlockCanvasAndPost(canvas);
                    }
                }
            });
        }
    }
    /**
     * Stops the factory and removes the listener so no further frames are drawn.
     */
    private void stopAnimationDrawer(){
        animationDrawerFactory.stop();
        animationDrawerFactory.setOnRunListener(null);
    }
    /**
     * INVISIBLE keeps the hidden layouts' space in the layout, so switching modes does not move
     * the other views.
     */
    private void switchUI(UI_MODE mode){
        if(mode == UI_MODE.AUTO_DISCOVER){
            selectMipLayout.setVisibility(View.INVISIBLE);
            bottomButtonLayout.setVisibility(View.INVISIBLE);
            discoverLayout.setVisibility(View.VISIBLE);
        }
        else if(mode == UI_MODE.MANUAL_DISCOVER){
            selectMipLayout.setVisibility(View.VISIBLE);
            bottomButtonLayout.setVisibility(View.VISIBLE);
            discoverLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shared between the dialog's item clicks and its unpair button; it is reset to 0 to match the
     * initially checked item 0.
     */
    int pairedIndex = 0;
    /**
     * Builds a single-choice dialog of paired device names; the unpair button acts on the item
     * last picked.
     */
    private void showPairedDevices(final List<BluetoothDevice> pairedList){
        pairedIndex = 0;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        CharSequence mipName [] = new CharSequence[pairedList.size()];

        for (int i = 0; i < pairedList.size(); i++){
            mipName[i] = pairedList.get(i).getName();
        }
        builder.setTitle(R.string.unpair_popup_title);
        builder.setSingleChoiceItems(mipName, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setPairedIndex(which);
            }
        });
        builder.setPositiveButton(R.string.unpair_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Unpairs the picked device, removes it from the list and closes the dialog once
                // the list is empty.
                unpairDevice(pairedList.get(pairedIndex));
                pairedList.remove(pairedIndex);
                if (pairedList.size() == 0) {
                    dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton(R.string.unpair_cancel_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog dialog = builder.create();
        dialog.show();


    }

    public void setPairedIndex (int setIndex){
        pairedIndex = setIndex;
    }

    /**
     * Calls the device's removeBond method through reflection; any failure is printed and
     * otherwise ignored.
     */
    public void unpairDevice(BluetoothDevice unpairDevice){
         try {
            unpairDevice.getClass().getMethod("removeBond", (Class[]) null).invoke(unpairDevice, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The surface callbacks are empty; the drawing loop checks the holder's state itself on each
     * frame.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }
    
    /**
     * Returns false for every command.
     */
    @Override
    public boolean mipRobotBluetoothDidProcessedReceiveRobotCommand(MipRobot robot, RobotCommand command) {
        return false;
    }
     
    @Override
    public void mipRobotDidReceiveSoftwareVersion(MipRobot robot, Date mipRobotSoftwareDate, int revision) {
    }
    @Override
    public void mipRobotDidReceiveHardwareVersion(MipRobot robot, int majorRevision, int minorRevision) {
    }
    @Override
     public void mipRobotDidReceiveOdometerReading(MipRobot robot, long odometerReading) {
    }

     @Override
    public void mipRobotFirmwareToChip(MipRobot robot, int bytesWritten) {
         
     }


     @Override
     public void mipRobotFirmwareSent(MipRobot robot, int sentPercent) {
         
     }

    @Override
    public void mipRobotFirmwareCompleteStatus(MipRobot robot, BluetoothRobotConstants.nuvotonFirmwareCompleteStatus completeStatus) {
     
    }

    @Override
    public void mipRobotNuvotonChipstatus(MipRobot robot, BluetoothRobotConstants.nuvotonBootloaderMode bootloaderStatus) {
     
    }

    @Override
    public void mipRobotFirmwareDataStatus(MipRobot robot, BluetoothRobotConstants.nuvotonFirmwareStatus firmwareStatus) {

    }

    @Override
    public void mipRobotDidReceiveVolumeLevel(MipRobot robot, int VolumeLevel) {
         
     }
     @Override
     public void mipRobotDidReceiveNumberOfClaps(MipRobot robot, int numberOfClaps) {
         
     }
     @Override
     public void mipRobotDidReceiveClapDetectionStatusIsEnabled(MipRobot robot, boolean clapDetectionStatusIsEnabled, long remoteTime) {
         
     }
     @Override
     public void mipRobotDidReceiveHeadLedUpdate(MipRobot robot, MipCommandValues.kMipHeadLedValue ledOne, MipCommandValues.kMipHeadLedValue ledTwo, MipCommandValues.kMipHeadLedValue ledThree, MipCommandValues.kMipHeadLedValue ledFour) {
         
     }
     @Override
     public void mipRobotDidReceiveChestRGBLedUpdate(MipRobot robot, int redValue, int greenValue, int blueValue, int duration) {
         
     }
     @Override
     public void mipRobotDidReceiveChestRGBLedFlash(MipRobot robot, int redValue, int greenValue, int blueValue, int offPeriod, int onPeriod) {
         
     }
     @Override
     public void mipRobotDidReceiveRadarResponse(MipRobot robot, byte response) {
         
     }
     @Override
     public void mipRobotDidReceiveRadarMode(MipRobot robot, byte mode) {
         
     }
     @Override
     public void mipRobotDidReceiveGestureMode(MipRobot robot, byte mode) {
         
     }
     @Override
     public void mipRobotDidReceiveGesture(MipRobot robot, byte gesture) {
         
     }
     @Override
     public void mipRobotDidReceivePosition(MipRobot robot, byte posture) {
         
     }
     @Override
     public void mipRobotDidReceiveShake(MipRobot robot) {
         
     }
     @Override
     public void mipRobotDidReceiveGameMode(MipRobot robot, byte outNuber) {
         
     }
     @Override
     public void mipRobotDidReceiveWeightReading(MipRobot robot, byte weightReading, boolean isNewReading) {
         
     }
     @Override
     public void mipRobotDidReceiveOtherMipDetectionModeOn(MipRobot robot, boolean detectOtherMipOn) {
         
     }
     @Override
     public void mipRobotDidDetectOtherMip(MipRobot robot, int rssiStrength) {
         
     }
     @Override
     public void mipRobotDidReceiveUserData(MipRobot robot, ArrayList<Byte> userData) {
         
     }
     @Override
     public void mipRobotDidReceiveBatteryLevelReading(MipRobot robot, int batteryLevel) {
         
     }
     @Override
     public void mipRobotDidReceiveIRCommand(MipRobot robot, ArrayList<Byte> irData, int remoteTime) {
         
     }
     @Override
     public void mipRobotDidReceiveIRRemoteEnabled(MipRobot robot, boolean isEnabled) {
         
     }

    /**
     * Handled like a disconnect during a connect attempt: only while the dialog is showing, the
     * found list is emptied and the dialog dismissed.
     */
    @Override
    public void deviceNotMip() {
        Log.d("SelectMipViewFragments", "deviceNotMip ");
        if(connectdialog!=null){
            // if failed to connect mip, clear list and refresh
            MipRobotFinder.getInstance().clearFoundMipList();
            Log.d("SelectMipViewFragment", "deviceNotMip(); mipDeviceDisconnected");

            connectdialog.dismiss();
            connectdialog = null;
        }
    }

    @Override
    public void mipRobotIsCurrentlyInBootloader(MipRobot robot, boolean inBootloader) {
        
    }

    /**
     listAdapter implementaton
     **/
    private class SelectMipListAdapter extends ArrayAdapter<MipRobotData> implements AdapterView.OnItemClickListener {
        /**
         * Row highlight colour, applied both when a row is built and when rows are recoloured
         * after a click.
         */
        private final int SELECTION_COLOR_ID = R.color.color_select_mip_item_bg;
        
        private Context context;
        /**
         * The array given to the constructor; its isSelected flags are rewritten from the list
         * view's checked positions.
         */
        private MipRobotData[] dataList;
            
        public SelectMipListAdapter(Context context, MipRobotData[] objects) {
            super(context, R.layout.select_mip_list_item, objects);
            this.context = context;
            this.dataList = objects;
            // Syncs the flags with whatever the list view has checked when the adapter is built.
            updateSelections();
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Each call inflates a new row; the row's tag holds its data so onItemClick can
            // recolour visible rows.
            LayoutInflater inflater = LayoutInflater.from(context);
            View rowView = inflater.inflate(R.layout.select_mip_list_item, parent, false);
            autoResizeToChildView((ViewGroup)rowView);
            
            // set tag for data
            MipRobotData data = dataList[position];
            rowView.setTag(data);
            
            // fill data
            ImageView iconImageView = (ImageView) rowView.findViewById(R.id.img_id_mip_avatar_icon);
            // Modulo then abs keeps the index within 0 to 19: 23 gives 3 and -3 gives 3.
            int iconIndex = Math.abs(data.iconIndex%IMAGE_ID_AVATARS.length);
            if(iconIndex<0){
                iconIndex = 0;
            }
            iconImageView.setImageResource(IMAGE_ID_AVATARS[iconIndex]);
            TextView nameTextView = (TextView) rowView.findViewById(R.id.text_id_mip_avatar_name);
            nameTextView.setText(data.displayName);
            
            // update selection color
            if(data.isSelected){
                // Only selected rows are coloured; other rows keep the background from the
                // inflated layout.
                rowView.setBackgroundColor(getResources().getColor(SELECTION_COLOR_ID));
            }
            // return the view object
            return rowView;
        }

        /**
         * Position and view are not used; the state is read from the list view, which lets
         * clearSelections call this with position -1 and a null view.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            updateSelections();
            
            // update bottom button enable status
            buttonYes.setEnabled(hasAnySelection());
            
            // refresh selection state
            int count = parent.getChildCount();
            // Only rows that currently exist as children are recoloured; other rows get their
            // colour when getView builds them.
            for(int i=0; i<count; ++i){
                View child = parent.getChildAt(i);
                Object data = child.getTag();
                // The exact class is compared, so only tags of exactly MipRobotData count.
                if(data!=null && data.getClass()==MipRobotData.class && ((MipRobotData)data).isSelected){
                    child.setBackgroundColor(getResources().getColor(SELECTION_COLOR_ID));
                } else{
                    child.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        }
        
        /**
         * Clears every flag, then applies the checked map, where false entries leave their flag
         * false. Each checked position must be a valid index into dataList.
         */
        private void updateSelections(){
            // clear flags
            for(MipRobotData data:dataList){
                data.isSelected = false;
            }
            // update with selection list constants
            SparseBooleanArray ckeckedMap = mipsListView.getCheckedItemPositions();
            for(int i=0; i<ckeckedMap.size(); ++i){
                dataList[ckeckedMap.keyAt(i)].isSelected = ckeckedMap.valueAt(i);
            }
        }
        
        /**
         * Works through the mipsListAdapter field, the adapter built last, rather than through
         * this instance.
         */
        public void clearSelections(){
            // cancel selection in listview
            mipsListView.clearChoices();
            // update data and selection state
            mipsListAdapter.onItemClick(mipsListView, null, -1, 0);
        }
        
        /**
         * True when at least one row's flag is set; this decides whether the Yes button is
         * enabled.
         */
        public boolean hasAnySelection(){
            for(MipRobotData data:dataList){
                if(data.isSelected){
                    return true;
                }
            }
            return false;
        }
        
        /**
         * Returns the selected rows in list order, as a new array.
         */
        public MipRobotData[] getSelectedDataList() {
            List<MipRobotData> resultList = new ArrayList<MipRobotData>();
            for(int i=0; i<dataList.length; ++i){
                if(dataList[i].isSelected){
                    resultList.add(dataList[i]);
                }
            }
            return resultList.toArray(new MipRobotData[resultList.size()]);
        }

        /**
         * Only the array read by getView and the selection methods is replaced.
         */
        public void setDataList(MipRobotData[] dataList) {
            this.dataList = dataList;
        }

    }
}
