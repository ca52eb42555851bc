/*
 * Shows live tire-sensor readings for three positions, F, LB and RB, and raises alarms for them.
 * Scan results arrive from MyForegroundService through mMonitorScanResult, are filtered by address
 * check and payload length, and decodeRecevieData then routes each one by saved address to a
 * per-position handler or, while isNowPairing is non-zero, saves the address for that position.
 * Each handler shows pressure, temperature and voltage, checks thresholds and queues alarm codes
 * to recDataHandler, which highlights rows and, for live data, sounds and shows the alarm. On
 * resume, stored history is replayed silently; the foreground service starts once permissions are
 * granted.
 */
package com.alveren.bletpms.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.gyf.immersionbar.ImmersionBar;
import com.alveren.bletpms.R;
import com.alveren.bletpms.bean.DealBean;
import com.alveren.bletpms.bean.HistoryBean;
import com.alveren.bletpms.bean.event.EventBusBean;
import com.alveren.bletpms.bean.event.EventTag;
import com.alveren.bletpms.callback.ScanTpmsDataCallback;
import com.alveren.bletpms.configSP.AlarmConfigSP;
import com.alveren.bletpms.configSP.ThreeTireConfigSP;
import com.alveren.bletpms.cons.AppCon;
import com.alveren.bletpms.greendao.service.HistoryBeanService;
import com.alveren.bletpms.service.CheckConnService;
import com.alveren.bletpms.service.MyForegroundService;
import com.alveren.bletpms.utils.AppUtil;
import com.alveren.bletpms.utils.BleUtil;
import com.alveren.bletpms.utils.CRC8;
import com.alveren.bletpms.utils.DetectUtil;
import com.alveren.bletpms.utils.MonitorUtil;
import com.alveren.bletpms.utils.PermissionUtils;
import com.alveren.bletpms.utils.TmpsManager;
import com.alveren.bletpms.utils.ViewUtil;
import com.alveren.bletpms.utils.WhiteListUtil;
import com.alveren.bletpms.views.ConCanlContentDialog;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements EasyPermissions.PermissionCallbacks so that onRequestPermissionsResult can hand
 * results to onPermissionsGranted and onPermissionsDenied, which drive the Bluetooth-then-location
 * request chain.
 */
public class ThreeTireActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {

    private static final String TAG = ThreeTireActivity.class.getSimpleName();

    /**
     * Assigned to this in onCreate before any view work, because Glide, dialogs, toasts and
     * intents in the handlers below all take it.
     */
    private Context mContext;

    @BindView(R.id.titleBar)
    RelativeLayout titleBar;

    /**
     * 0 未在配对中
     * <p>
     * 1 F配对
     * 2 LB配对
     * 3 RB配对
     */
    private int isNowPairing = 0;
    /**
     * One timer is shared by all three positions: startCountDownTimer cancels the previous one, so
     * starting LB pairing while F is pairing ends the F attempt and isNowPairing becomes 2.
     */
    private CountDownTimer countDownTimer;    //用于计时 配对中...

    /***** F *****/
    @BindView(R.id.btn_fPair)
    Button btn_fPair;

    @BindView(R.id.f_wheel)
    LinearLayout f_wheel;

    @BindView(R.id.iv_threetire_f)
    ImageView iv_threetire_f;

    @BindView(R.id.tv_fPressVal)
    TextView tv_fPressVal;

    @BindView(R.id.tv_fPressUnit)
    TextView tv_fPressUnit;

    @BindView(R.id.tv_fTempVal)
    TextView tv_fTempVal;

    @BindView(R.id.tv_fTempUnit)
    TextView tv_fTempUnit;

    @BindView(R.id.tv_fVolVal)
    TextView tv_fVolVal;

    @BindView(R.id.ll_fPress)
    LinearLayout ll_fPress;

    @BindView(R.id.ll_fTemp)
    LinearLayout ll_fTemp;

    @BindView(R.id.ll_fVol)
    LinearLayout ll_fVol;


    /***** LB *****/
    @BindView(R.id.btn_lbPair)
    Button btn_lbPair;

    @BindView(R.id.lb_wheel)
    LinearLayout lb_wheel;

    @BindView(R.id.iv_threetire_lb)
    ImageView iv_threetire_lb;

    @BindView(R.id.tv_lbPressVal)
    TextView tv_lbPressVal;

    @BindView(R.id.tv_lbPressUnit)
    TextView tv_lbPressUnit;

    @BindView(R.id.tv_lbTempVal)
    TextView tv_lbTempVal;

    @BindView(R.id.tv_lbTempUnit)
    TextView tv_lbTempUnit;

    @BindView(R.id.tv_lbVolVal)
    TextView tv_lbVolVal;

    @BindView(R.id.ll_lbPress)
    LinearLayout ll_lbPress;

    @BindView(R.id.ll_lbTemp)
    LinearLayout ll_lbTemp;

    @BindView(R.id.ll_lbVol)
    LinearLayout ll_lbVol;


    /***** RB *****/
    @BindView(R.id.btn_rbPair)
    Button btn_rbPair;

    @BindView(R.id.rb_wheel)
    LinearLayout rb_wheel;

    @BindView(R.id.iv_threetire_rb)
    ImageView iv_threetire_rb;

    @BindView(R.id.tv_rbPressVal)
    TextView tv_rbPressVal;

    @BindView(R.id.tv_rbPressUnit)
    TextView tv_rbPressUnit;

    @BindView(R.id.tv_rbTempVal)
    TextView tv_rbTempVal;

    @BindView(R.id.tv_rbTempUnit)
    TextView tv_rbTempUnit;

    @BindView(R.id.tv_rbVolVal)
    TextView tv_rbVolVal;

    @BindView(R.id.ll_rbPress)
    LinearLayout ll_rbPress;

    @BindView(R.id.ll_rbTemp)
    LinearLayout ll_rbTemp;

    @BindView(R.id.ll_rbVol)
    LinearLayout ll_rbVol;


    /**
     * 监听扫描结果
     */
    private final ScanTpmsDataCallback mMonitorScanResult = new ScanTpmsDataCallback() {
        // Scan failures are ignored here, and pairing state is left alone, so a pairing attempt
        // still runs until its timer finishes.
        @Override
        public void scanTpmsFailed(BluetoothDevice device, int errorCode) {

        }

        @Override
        public void scanTpmsResult(BluetoothDevice device, int rssi, ScanRecord data) {
            // The whole raw record is logged as hex before any filtering, so dropped records still
            // appear in the log.
            Log.d(TAG, "原始数据接收<<---" + DetectUtil.bytesToHexString(data.getBytes()));

            String macAddr = device.getAddress();
            // Records whose address fails CRC8.checkMacAddr are dropped before payload extraction,
            // so they reach neither the display nor the history table.
            if (!CRC8.checkMacAddr(macAddr)) return;
            // The result may be null when the record holds no matching payload, which the next
            // check handles.
            byte[] scanRecordBytes = MonitorUtil.getMatchedSilegyTpmsData(device, data.getBytes());

            // Only an 11-byte payload goes on; null or any other length is dropped silently and
            // never reaches parsing or history.
            if (scanRecordBytes == null || scanRecordBytes.length != 11) return;

            // A live reading uses playSound true, so alarms sound and notify. The history row is
            // written per address even when the address matched no position and no pairing was
            // active.
            decodeRecevieData(macAddr, scanRecordBytes, true);
            // The payload is stored as a hex string; setHistoryData turns it back into bytes with
            // HexString2Bytes on the next resume.
            HistoryBeanService.updateOne(new HistoryBean(macAddr, DetectUtil.bytesToHexString(scanRecordBytes)));
        }
    };
    /**
     * Set once in startForeService and not reset anywhere in this class, so callback registration
     * and service start happen at most once per activity instance.
     */
    private boolean hasStartForeService;

    /**
     * 解析接收到的数据
     *
     * @param macAddr 广播地址
     */
    private void decodeRecevieData(String macAddr, byte[] scanRecordBytes, boolean playSound) {
        if (macAddr.equals(ThreeTireConfigSP.getMacF())) {
            fTireDataHandler(scanRecordBytes, playSound);
        } else if (macAddr.equals(ThreeTireConfigSP.getMacLB())) {
            lbTireDataHandler(scanRecordBytes, playSound);
        } else if (macAddr.equals(ThreeTireConfigSP.getMacRB())) {
            rbTireDataHandler(scanRecordBytes, playSound);
        } else {
            // The first unsaved address seen while pairing claims the position; a sensor already
            // saved for another position routes there instead and cannot be taken here.
            switch (isNowPairing) {
                case 1:
                    // The address is saved before the reading is shown, so this first reading is
                    // displayed at once and later readings from the sensor match the saved-address
                    // branches above.
                    ThreeTireConfigSP.saveMacF(macAddr);
                    dismissProgressDialog();
                    isNowPairing = 0;
                    ViewUtil.showToast("配对成功");
                    btn_fPair.setText(macAddr);
                    // Cancelling stops the timer so its onFinish cannot run later and dismiss a
                    // dialog or reset isNowPairing for a pairing that already succeeded.
                    if (countDownTimer != null) countDownTimer.cancel();
                    fTireDataHandler(scanRecordBytes, playSound);
                    break;
                case 2:
                    ThreeTireConfigSP.saveMacLB(macAddr);
                    dismissProgressDialog();
                    isNowPairing = 0;
                    ViewUtil.showToast("配对成功");
                    btn_lbPair.setText(macAddr);
                    if (countDownTimer != null) countDownTimer.cancel();
                    lbTireDataHandler(scanRecordBytes, playSound);
                    break;
                case 3:
                    ThreeTireConfigSP.saveMacRB(macAddr);
                    dismissProgressDialog();
                    isNowPairing = 0;
                    ViewUtil.showToast("配对成功");
                    btn_rbPair.setText(macAddr);
                    if (countDownTimer != null) countDownTimer.cancel();
                    rbTireDataHandler(scanRecordBytes, playSound);
                    break;
            }
        }
    }


    /**
     * Created with the no-argument Handler constructor during activity construction, so it runs on
     * the main looper in send order. Highlights are only turned on here, after the tire handler
     * has returned, while those handlers turn highlights off directly; within one reading the off
     * states apply first.
     */
    final Handler recDataHandler = new Handler() {
        // Both fields are set by each matched case before the sound and text code below reads
        // them.
        String alarmMessage = "";
        int playMp3Index = 0;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // The cast expects the Boolean that SendCmdMessage puts in obj; a message sent here
            // without it would fail the cast.
            boolean playSound = (boolean) msg.obj;
            // Codes come in groups of five per position: 186, 189, 190, 191, 188 for F, 202, 205,
            // 206, 207, 204 for RB, and 218, 221, 222, 223, 220 for LB. The tire handlers send the
            // low-pressure code (190, 206, 222) when psi is below the low threshold and the
            // high-pressure code (189, 205, 221) when it is above the upper one; only these
            // pressure codes pick a non-zero sound index.
            switch (msg.what) {
                // F：漏气 / 高压 / 低压 / 温度 / 电量
                case 186:
                    alarmMessage = getString(R.string.fLeakAlarm);
                    ll_fPress.setSelected(true);
                    playMp3Index = 0;
                    break;
                case 189:
                    alarmMessage = getString(R.string.fAlarm);
                    ll_fPress.setSelected(true);
                    playMp3Index = 9;
                    break;
                case 190:
                    alarmMessage = getString(R.string.fAlarm);
                    ll_fPress.setSelected(true);
                    playMp3Index = 11;
                    break;
                case 191:
                    alarmMessage = getString(R.string.fTempAlarm);
                    ll_fTemp.setSelected(true);
                    playMp3Index = 0;
                    break;
                case 188:
                    alarmMessage = getString(R.string.fVolAlarm);
                    ll_fVol.setSelected(true);
                    playMp3Index = 0;
                    break;
                // RB：漏气 / 高压 / 低压 / 温度 / 电量
                case 202:
                    alarmMessage = getString(R.string.rbLeakAlarm);
                    ll_rbPress.setSelected(true);
                    playMp3Index = 0;
                    break;
                case 205:
                    alarmMessage = getString(R.string.rbAlarm);
                    ll_rbPress.setSelected(true);
                    playMp3Index = 4;
                    break;
                case 206:
                    alarmMessage = getString(R.string.rbAlarm);
                    ll_rbPress.setSelected(true);
                    playMp3Index = 8;
                    break;
                case 207:
                    alarmMessage = getString(R.string.rbTempAlarm);
                    ll_rbTemp.setSelected(true);
                    playMp3Index = 0;
                    break;
                case 204:
                    alarmMessage = getString(R.string.rbVolAlarm);
                    ll_rbVol.setSelected(true);
                    playMp3Index = 0;
                    break;
                // LB：漏气 / 高压 / 低压 / 温度 / 电量
                case 218:
                    alarmMessage = getString(R.string.lrLeakAlarm);
                    ll_lbPress.setSelected(true);
                    playMp3Index = 0;
                    break;
                case 221:
                    alarmMessage = getString(R.string.lrAlarm);
                    ll_lbPress.setSelected(true);
                    playMp3Index = 2;
                    break;
                case 222:
                    alarmMessage = getString(R.string.lrAlarm);
                    ll_lbPress.setSelected(true);
                    playMp3Index = 6;
                    break;
                case 223:
                    alarmMessage = getString(R.string.lbTempAlarm);
                    ll_lbTemp.setSelected(true);
                    playMp3Index = 0;
                    break;
                case 220:
                    alarmMessage = getString(R.string.lbVolAlarm);
                    ll_lbVol.setSelected(true);
                    playMp3Index = 0;
                    break;
            }
            // History replay (playSound false) only changes highlights: no sound, toast,
            // notification or suspend alarm. In the foreground the alarm shows as a toast,
            // otherwise as a notification.
            if (playSound) {
                // Receives the index chosen by the matched case above.
                mTmpsManager.playAlarm(playMp3Index);

                // AppCon.HadForeGround is read when the message is handled, not when the reading
                // arrived.
                if (AppCon.HadForeGround) ViewUtil.showAlarmToast(mContext, alarmMessage);
                else mTmpsManager.showAlarmNoti(mContext, alarmMessage);

                // Called for each sounding alarm whether or not the app is in the foreground.
                mTmpsManager.showSuspendAlarm(alarmMessage);
            }
        }
    };

    /**
     * Queues the code instead of handling it at once, so highlights and sounds run after the
     * calling tire handler returns. One reading can queue up to three messages, one each for
     * pressure or leak, voltage and temperature; an F reading with state 1 and voltage 2.5 queues
     * 186 and 188, giving two playAlarm calls.
     */
    public void SendCmdMessage(int cmd, boolean playSound) {
        Message msg = new Message();
        msg.what = cmd;
        msg.obj = playSound;
        recDataHandler.sendMessage(msg);
    }

    /**
     * Created in onCreate with the base context; recDataHandler uses it for sounds and
     * notifications.
     */
    private TmpsManager mTmpsManager;
    /**
     * Kept so onDestroy can stop the CheckConnService started in onCreate.
     */
    private Intent checkConnServiceIntent;

    /**
     * ButterKnife.bind and the mContext assignment must come before initTitleBar and
     * cancelTireAlarmDisplay, which use the bound views and Glide.with(mContext). EventBus is
     * registered before the services start, so events they post can reach messageEventBus.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ImmersionBar.with(this).statusBarDarkFont(false).init();
        setContentView(R.layout.activity_main_threetire);
        ButterKnife.bind(this);

        mContext = this;
        EventBus.getDefault().register(this);
        mTmpsManager = new TmpsManager(getBaseContext());

        MonitorUtil.initTitleBar(mContext, titleBar);

        WhiteListUtil.startAutoStartActivity(this);
        BleUtil.verifyBluetooth(ThreeTireActivity.this);
        // May show a permission prompt; the flow goes on in the permission callbacks below.
        requestBasicPermission();
        //进入页面重置所有状态
        cancelTireAlarmDisplay();

        // Started without a permission check, unlike the foreground service.
        checkConnServiceIntent = new Intent(mContext, CheckConnService.class);
        startService(checkConnServiceIntent);

        // First attempt only; it returns early while permissions are missing and is retried after
        // each permission result.
        startForeService();
    }

    /**
     * Runs on each return to the screen, for example after SettingsActivity, so unit labels follow
     * the current settings and stored readings are redrawn without sound.
     */
    @Override
    protected void onResume() {
        super.onResume();

        MonitorUtil.setDisplayPressUnit(tv_fPressUnit, tv_lbPressUnit, tv_rbPressUnit);
        MonitorUtil.setDisplayTempUnit(tv_fTempUnit, tv_lbTempUnit, tv_rbTempUnit);

        setHistoryData();
        initParams();
    }

    /**
     * The pair button text is set only for non-empty saved addresses; an empty one leaves whatever
     * text the button already shows.
     */
    private void initParams() {
        if (!TextUtils.isEmpty(ThreeTireConfigSP.getMacF())) btn_fPair.setText(ThreeTireConfigSP.getMacF());
        if (!TextUtils.isEmpty(ThreeTireConfigSP.getMacLB()))
            btn_lbPair.setText(ThreeTireConfigSP.getMacLB());
        if (!TextUtils.isEmpty(ThreeTireConfigSP.getMacRB()))
            btn_rbPair.setText(ThreeTireConfigSP.getMacRB());
    }

    /**
     * Each stored row goes through decodeRecevieData with playSound false, so values and
     * highlights are restored while recDataHandler skips sound, toast and notification.
     */
    private void setHistoryData() {
        List<HistoryBean> list = HistoryBeanService.findAllList();
        for (HistoryBean bean : list) {
            // Turns the stored hex string back into the 11-byte payload that was saved from a live
            // reading.
            decodeRecevieData(bean.getMacAddr(), DetectUtil.HexString2Bytes(bean.getScanData()), false);
            decodeRecevieData(bean.getMacAddr(), DetectUtil.HexString2Bytes(bean.getScanData()), false);
        }

    }


    /**
     * The setting button opens SettingsActivity and the exit button opens ThreeTireStudyActivity;
     * neither closes this screen. The pair buttons first check permissions, then make sure the
     * service is running so scan results can arrive during pairing.
     */
    @OnClick({R.id.setting, R.id.exit, R.id.btn_fPair, R.id.btn_lbPair, R.id.btn_rbPair})
    public void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.setting:
                Intent intent = new Intent();
                intent.setClass(mContext, SettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.exit:
                startActivity(new Intent(mContext, ThreeTireStudyActivity.class));
                break;
            case R.id.btn_fPair:
                // Returns without starting pairing when MonitorUtil.checkIsNoPermission reports
                // missing permissions.
                if (MonitorUtil.checkIsNoPermission(ThreeTireActivity.this)) return;
                startForeService();
                clickFPair();
                break;
            case R.id.btn_lbPair:
                if (MonitorUtil.checkIsNoPermission(ThreeTireActivity.this)) return;
                startForeService();
                clickLBPair();
                break;
            case R.id.btn_rbPair:
                if (MonitorUtil.checkIsNoPermission(ThreeTireActivity.this)) return;
                startForeService();
                clickRBPair();
                break;
        }
    }

    /**
     * With no saved F address pairing starts at once. Otherwise confirming clears the display and
     * the saved address before starting, so the old sensor no longer matches F and can itself be
     * adopted again; cancelling leaves everything unchanged.
     */
    private void clickFPair() {
        if (TextUtils.isEmpty(ThreeTireConfigSP.getMacF())) {
            startCountDownTimer();
            // The timer's first onTick shows the progress dialog; isNowPairing 1 makes
            // decodeRecevieData save the next unsaved address as F.
            isNowPairing = 1;
        } else {
            ConCanlContentDialog dialog = new ConCanlContentDialog(mContext, "已配对，是否需要重新配对");
            dialog.setOnConfirmListener(v -> {
                dialog.dismiss();
                resetFData();
                ThreeTireConfigSP.saveMacF("");
                startCountDownTimer();
                isNowPairing = 1;
            });
            dialog.setOnCancelListener(v -> {
                dialog.dismiss();
            });
            dialog.show();
        }

    }

    /**
     * Clears the F wheel selection, image and values, but leaves the row highlights and pair
     * button selection as they were. Also used when MAC_CONN_ERROR reports the F address.
     */
    private void resetFData() {
        f_wheel.setSelected(false);
        Glide.with(mContext).load(R.mipmap.threetire_f_n).into(iv_threetire_f);
        tv_fPressVal.setText("---");
        tv_fTempVal.setText("---");
        tv_fVolVal.setText("---");
    }

    /**
     * Same flow as clickFPair for LB, using isNowPairing 2 and saveMacLB.
     */
    private void clickLBPair() {
        if (TextUtils.isEmpty(ThreeTireConfigSP.getMacLB())) {
            startCountDownTimer();
            isNowPairing = 2;
        } else {
            ConCanlContentDialog dialog = new ConCanlContentDialog(mContext, "已配对，是否需要重新配对");
            dialog.setOnConfirmListener(v -> {
                dialog.dismiss();
                resetLbData();
                ThreeTireConfigSP.saveMacLB("");
                startCountDownTimer();
                isNowPairing = 2;
            });
            dialog.setOnCancelListener(v -> {
                dialog.dismiss();
            });
            dialog.show();
        }
    }

    /**
     * Clears only the LB wheel selection, image and values; row highlights and button selection
     * stay as they were.
     */
    private void resetLbData() {
        lb_wheel.setSelected(false);
        Glide.with(mContext).load(R.mipmap.threetire_lb_n).into(iv_threetire_lb);
        tv_lbPressVal.setText("---");
        tv_lbTempVal.setText("---");
        tv_lbVolVal.setText("---");
    }

    /**
     * Same flow as clickFPair for RB, using isNowPairing 3 and saveMacRB.
     */
    private void clickRBPair() {
        if (TextUtils.isEmpty(ThreeTireConfigSP.getMacRB())) {
            startCountDownTimer();
            isNowPairing = 3;
        } else {
            ConCanlContentDialog dialog = new ConCanlContentDialog(mContext, "已配对，是否需要重新配对");
            dialog.setOnConfirmListener(v -> {
                dialog.dismiss();
                resetRbData();
                ThreeTireConfigSP.saveMacRB("");
                startCountDownTimer();
                isNowPairing = 3;
            });
            dialog.setOnCancelListener(v -> {
                dialog.dismiss();
            });
            dialog.show();
        }
    }

    /**
     * Clears only the RB wheel selection, image and values; row highlights and button selection
     * stay as they were.
     */
    private void resetRbData() {
        rb_wheel.setSelected(false);
        Glide.with(mContext).load(R.mipmap.threetire_rb_n).into(iv_threetire_rb);
        tv_rbPressVal.setText("---");
        tv_rbTempVal.setText("---");
        tv_rbVolVal.setText("---");
    }

    /**
     * 用于配对计时器
     */
    private void startCountDownTimer() {
        // Cancelling first keeps a single live timer, so an old timer's onFinish cannot end a
        // newer pairing attempt.
        if (countDownTimer != null) countDownTimer.cancel();
        // Runs 30000 ms with ticks every 1000 ms.
        countDownTimer = new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Shows whole seconds left by integer division; 29500 ms shows 29.
                showProgressDialog("正在配置中" + (millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                dismissProgressDialog();
                // On timeout pairing mode ends without saving anything, so the position stays
                // unpaired and later unsaved addresses are ignored.
                isNowPairing = 0;
            }
        };
        countDownTimer.start();
    }


    /***
     * F位置制表
     */
    private void fTireDataHandler(byte[] scanRecordBytes, boolean playSound) {
        DealBean dealBean = MonitorUtil.parseToBean(scanRecordBytes);
        // Values are shown before any check, so they update even when an alarm is raised.
        tv_fPressVal.setText(dealBean.getDisP());
        tv_fTempVal.setText(dealBean.getDisT());
        tv_fVolVal.setText(dealBean.getDisV());

        boolean isAlarm_f = false;

        // In the leak branch the pressure row is highlighted through the message and is not
        // cleared here.
        if (DetectUtil.byteToInt(dealBean.getStateByte()) == 1) {
            SendCmdMessage(186, playSound);
            isAlarm_f = true;
        } else {
            if (AlarmConfigSP.getLowUnitPsi() > dealBean.getPsiVal()) {
                SendCmdMessage(190, playSound);
                isAlarm_f = true;
            } else if (AlarmConfigSP.getUppUnitPsi() < dealBean.getPsiVal()) {
                SendCmdMessage(189, playSound);
                isAlarm_f = true;
            } else {
                ll_fPress.setSelected(false);
            }
        }

        //电池电量和状态
        if ((dealBean.getVolVal() < 2.7F) || (DetectUtil.byteToInt(dealBean.getStateByte()) == 2)) {
            // Strictly below 2.7 alarms: 2.69 queues 188 and 2.7 does not; state 2 queues it
            // whatever the voltage.
            SendCmdMessage(188, playSound);
            isAlarm_f = true;
        } else {
            ll_fVol.setSelected(false);
        }


        //温度
        if ((AlarmConfigSP.getTempUnitC() < dealBean.getTempByte()) || (DetectUtil.byteToInt(dealBean.getStateByte()) == 3)) {
            // Only a value strictly above getTempUnitC alarms; state 3 alarms whatever the
            // temperature.
            SendCmdMessage(191, playSound);
            isAlarm_f = true;
        } else {
            ll_fTemp.setSelected(false);
        }

        //制表和显示F图片
        f_wheel.setSelected(isAlarm_f);
        // The wheel, button and image follow the combined flag at once, while row highlights
        // turned on by the codes arrive later through recDataHandler.
        btn_fPair.setSelected(isAlarm_f);
        // Loads the alarm image threetire_f_d when any check raised an alarm, otherwise
        // threetire_f_n.
        Glide.with(mContext).load(isAlarm_f ? R.mipmap.threetire_f_d : R.mipmap.threetire_f_n).into(iv_threetire_f);
    }


    /***
     * LB位置制表
     */
    private void lbTireDataHandler(byte[] scanRecordBytes, boolean playSound) {
        DealBean dealBean = MonitorUtil.parseToBean(scanRecordBytes);
        tv_lbPressVal.setText(dealBean.getDisP());
        tv_lbTempVal.setText(dealBean.getDisT());
        tv_lbVolVal.setText(dealBean.getDisV());

        boolean isAlarm_lb = false;

        if (DetectUtil.byteToInt(dealBean.getStateByte()) == 1) {
            SendCmdMessage(218, playSound);
            isAlarm_lb = true;
        } else {
            if (AlarmConfigSP.getLowUnitPsi() > dealBean.getPsiVal()) {
                SendCmdMessage(222, playSound);
                isAlarm_lb = true;
            } else if (AlarmConfigSP.getUppUnitPsi() < dealBean.getPsiVal()) {
                SendCmdMessage(221, playSound);
                isAlarm_lb = true;
            } else {
                ll_lbPress.setSelected(false);
            }
        }

        //电池电量和状态
        if ((dealBean.getVolVal() < 2.7F) || (DetectUtil.byteToInt(dealBean.getStateByte()) == 2)) {
            SendCmdMessage(220, playSound);
            isAlarm_lb = true;
        } else {
            ll_lbVol.setSelected(false);
        }


        //温度
        if ((AlarmConfigSP.getTempUnitC() < dealBean.getTempByte()) || (DetectUtil.byteToInt(dealBean.getStateByte()) == 3)) {
            SendCmdMessage(223, playSound);
            isAlarm_lb = true;
        } else {
            ll_lbTemp.setSelected(false);
        }

        //制表和显示LB图片
        lb_wheel.setSelected(isAlarm_lb);
        btn_lbPair.setSelected(isAlarm_lb);
        // Loads threetire_lb_d when any LB check alarmed, otherwise threetire_lb_n.
        Glide.with(mContext).load(isAlarm_lb ? R.mipmap.threetire_lb_d : R.mipmap.threetire_lb_n).into(iv_threetire_lb);

    }


    /***
     * RB位置制表
     */
    private void rbTireDataHandler(byte[] scanRecordBytes, boolean playSound) {
        DealBean dealBean = MonitorUtil.parseToBean(scanRecordBytes);
        tv_rbPressVal.setText(dealBean.getDisP());
        tv_rbTempVal.setText(dealBean.getDisT());
        tv_rbVolVal.setText(dealBean.getDisV());

        boolean isAlarm_rb = false;

        if (DetectUtil.byteToInt(dealBean.getStateByte()) == 1) {
            SendCmdMessage(202, playSound);
            isAlarm_rb = true;
        } else {
            if (AlarmConfigSP.getLowUnitPsi() > dealBean.getPsiVal()) {
                SendCmdMessage(206, playSound);
                isAlarm_rb = true;
            } else if (AlarmConfigSP.getUppUnitPsi() < dealBean.getPsiVal()) {
                SendCmdMessage(205, playSound);
                isAlarm_rb = true;
            } else {
                ll_rbPress.setSelected(false);
            }
        }

        //电池电量和状态
        if ((dealBean.getVolVal() < 2.7F) || (DetectUtil.byteToInt(dealBean.getStateByte()) == 2)) {
            SendCmdMessage(204, playSound);
            isAlarm_rb = true;
        } else {
            ll_rbVol.setSelected(false);
        }


        //温度
        if ((AlarmConfigSP.getTempUnitC() < dealBean.getTempByte()) || (DetectUtil.byteToInt(dealBean.getStateByte()) == 3)) {
            SendCmdMessage(207, playSound);
            isAlarm_rb = true;
        } else {
            ll_rbTemp.setSelected(false);
        }

        //制表和显示RB图片
        rb_wheel.setSelected(isAlarm_rb);
        btn_rbPair.setSelected(isAlarm_rb);
        // Loads threetire_rb_d when any RB check alarmed, otherwise threetire_rb_n.
        Glide.with(mContext).load(isAlarm_rb ? R.mipmap.threetire_rb_d : R.mipmap.threetire_rb_n).into(iv_threetire_rb);

    }


    /**
     * 撤消警报和重置全部状态
     */
    private void cancelTireAlarmDisplay() {
        f_wheel.setSelected(false);

        ll_fPress.setSelected(false);
        ll_fTemp.setSelected(false);
        ll_fVol.setSelected(false);

        btn_fPair.setSelected(false);
        Glide.with(mContext).load(R.mipmap.threetire_f_n).into(iv_threetire_f);


        lb_wheel.setSelected(false);

        ll_lbPress.setSelected(false);
        ll_lbTemp.setSelected(false);
        ll_lbVol.setSelected(false);

        btn_lbPair.setSelected(false);
        Glide.with(mContext).load(R.mipmap.threetire_lb_n).into(iv_threetire_lb);


        rb_wheel.setSelected(false);

        ll_rbPress.setSelected(false);
        ll_rbTemp.setSelected(false);
        ll_rbVol.setSelected(false);

        btn_rbPair.setSelected(false);
        Glide.with(mContext).load(R.mipmap.threetire_rb_n).into(iv_threetire_rb);

    }


    private void requestBasicPermission() {
        // On Android 12 and later Bluetooth permissions are asked first with request code 1; below
        // that only location is asked, with code 2. The permission callbacks branch on these
        // codes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            //检查权限是否已获取
            if (EasyPermissions.hasPermissions(this, PermissionUtils.BLUETOOTH_PERMISSIONS)) {
                Log.i("", "已获取BLE权限");
            } else {
                EasyPermissions.requestPermissions(this, "请给予蓝牙相关权限", 1, PermissionUtils.BLUETOOTH_PERMISSIONS);
                // location is asked once this is granted (onPermissionsGranted): Android drops a
                // second request made while one is open
                return;
            }
        }

        if (EasyPermissions.hasPermissions(this, PermissionUtils.LOCATION_PERMISSIONS)) {
            Log.i("", "已获取位置权限");
        } else {
            EasyPermissions.requestPermissions(this, "请给予位置相关权限", 2, PermissionUtils.LOCATION_PERMISSIONS);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //申请权限结果的回调
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        startForeService();
    }

    /**
     * After location is granted, or Bluetooth when location is already present, the service is
     * started and the user is asked to turn Bluetooth on; the answer comes back in
     * onActivityResult.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Bluetooth granted: location, if missing, is asked now, and its own answer goes on from here.
        if (requestCode == 1 && !EasyPermissions.hasPermissions(this, PermissionUtils.LOCATION_PERMISSIONS)) {
            requestBasicPermission();
            return;
        }
        //同意授权
        startForeService();
        // 请求打开蓝牙
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // From Android 12 on, the enable-Bluetooth prompt is shown only if BLUETOOTH_CONNECT is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        startActivityForResult(enableBtIntent, BleUtil.REQUEST_ENABLE_BT);
    }

    /**
     * Only a permanent denial shows the settings dialog, for Bluetooth on code 1 and location on
     * code 2; a plain denial does nothing here, and the next onCreate asks again.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        //拒绝授权
        //用户选择拒绝并且不再提示，我们可以自己写一个弹窗提示用户去授权
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms) && requestCode == 1) {
            PermissionUtils.showDialog(mContext, "蓝牙相关");
        }

        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms) && requestCode == 2) {
            PermissionUtils.showDialog(mContext, "位置相关");
        }
    }


    /**
     * Declining the Bluetooth enable prompt ends the app through AppUtil.killApp; accepting posts
     * Notice_Service_Start_Scan on EventBus.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == BleUtil.REQUEST_ENABLE_BT) {
            if (resultCode != RESULT_OK) {
                AppUtil.killApp();
            } else {
                //开始蓝牙扫描
                EventBus.getDefault().post(new EventBusBean<>(EventTag.Notice_Service_Start_Scan));
            }
        }
    }


    /**
     * Runs on the main thread. recreate destroys this instance, whose onDestroy stops both
     * services, and the new instance starts them again in onCreate.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void messageEventBus(EventBusBean eventBusBean) {
        switch (eventBusBean.getTag()) {
            case CHANGEED_LANGUAGE://语言更换
                recreate();
                break;
            case MAC_CONN_ERROR:
                // The address is matched in the same F, LB, RB order as decodeRecevieData; one
                // matching no saved position is ignored, and the saved address is kept, so the
                // next reading from that sensor fills the values again.
                String mac = (String) eventBusBean.getData();
                if (mac.equals(ThreeTireConfigSP.getMacF())) {
                    resetFData();
                } else if (mac.equals(ThreeTireConfigSP.getMacLB())) {
                    resetLbData();
                } else if (mac.equals(ThreeTireConfigSP.getMacRB())) {
                    resetRbData();
                }

                break;
        }
    }

    /**
     * super is not called, so the activity is not finished: the home screen comes up while this
     * activity and its services keep running.
     */
    @Override
    public void onBackPressed() {
        // 返回桌面而不是关闭页面
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    /**
     * Set only when this instance started the service; if it was already running, this stays null
     * and onDestroy does not stop it.
     */
    private Intent serviceIntent;

    /**
     * The permission check comes first, so a call without permissions leaves the flag unset and a
     * later call can still go through. The callback is registered even when the service is already
     * running, so a new activity instance reattaches to it.
     */
    private void startForeService() {
        if (MonitorUtil.checkIsNoPermissionWithoutReq(this)) return;
        if (hasStartForeService) return;
        hasStartForeService = true;
        // Replaced by null in onDestroy, so scan results stop reaching this instance's views.
        MyForegroundService.registerMonitorScanCallback(mMonitorScanResult);
        MonitorUtil.createNotificationChannels(this);
        if (!MonitorUtil.foregroundServiceRunning(this)) {
            serviceIntent = new Intent(mContext, MyForegroundService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android 8 the service must be started with startForegroundService.
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
        }
    }

    /**
     * The scan callback is cleared first so no reading touches views during teardown; then the
     * pairing timer is cancelled and the services this instance started are stopped before
     * EventBus is unregistered.
     */
    @Override
    protected void onDestroy() {
        MyForegroundService.registerMonitorScanCallback(null);
        if (countDownTimer != null) countDownTimer.cancel();
        if (serviceIntent != null) stopService(serviceIntent);
        if (checkConnServiceIntent != null) stopService(checkConnServiceIntent);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }


}
