/*
 * Shows live readings for a two-wheel tire pressure monitor, fed by BLE scan results that a
 * foreground service hands to a registered callback. Each advertisement passes a MAC check and an
 * 11-byte parse, is routed by MAC to the front or rear handler, and is stored as history so
 * onResume can repaint values without alarms. A pairing mode, set by a pair button and ended by a
 * 30-second countdown or by the first unknown sensor heard, saves that sensor's MAC for the wheel.
 * Handlers post alarm codes to a Handler that highlights rows and, for live data, plays sound and
 * notifies.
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
import com.alveren.bletpms.configSP.TwoTireConfigSP;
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
 * 双轮胎主界面
 */
public class TwoTireActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {
    private static final String TAG = TwoTireActivity.class.getSimpleName();

    private Context mContext;
    private TmpsManager mTmpsManager;
    /**
     * Pairing window timer; it is cancelled when a new window starts, when a sensor pairs, and in
     * onDestroy.
     */
    private CountDownTimer countDownTimer;
    // 0不触发，1前胎配对，2后胎配对
    private int isNowPairing = 0;
    /**
     * Set only when startForeService launches MyForegroundService itself, so onDestroy stops the
     * service only if this instance started it.
     */
    private Intent serviceIntent;

    @BindView(R.id.titleBar)
    RelativeLayout titleBar;

    @BindView(R.id.b_wheel)
    LinearLayout b_wheel;

    @BindView(R.id.f_wheel)
    LinearLayout f_wheel;

    @BindView(R.id.iv_twotire_f)
    ImageView iv_twotire_f;

    @BindView(R.id.iv_twotire_b)
    ImageView iv_twotire_b;

    @BindView(R.id.btn_fPair)
    Button btn_fPair;

    @BindView(R.id.btn_bPair)
    Button btn_bPair;

    @BindView(R.id.ll_bTemp)
    LinearLayout ll_bTemp;

    @BindView(R.id.ll_bPress)
    LinearLayout ll_bPress;

    @BindView(R.id.ll_bVol)
    LinearLayout ll_bVol;

    @BindView(R.id.ll_fTemp)
    LinearLayout ll_fTemp;

    @BindView(R.id.ll_fPress)
    LinearLayout ll_fPress;

    @BindView(R.id.ll_fVol)
    LinearLayout ll_fVol;

    @BindView(R.id.tv_bPressVal)
    TextView tv_bPressVal;

    @BindView(R.id.tv_bTempVal)
    TextView tv_bTempVal;

    @BindView(R.id.tv_bVolVal)
    TextView tv_bVolVal;

    @BindView(R.id.tv_fPressVal)
    TextView tv_fPressVal;

    @BindView(R.id.tv_fTempVal)
    TextView tv_fTempVal;

    @BindView(R.id.tv_fVolVal)
    TextView tv_fVolVal;

    @BindView(R.id.tv_fPressUnit)
    TextView tv_fPressUnit;

    @BindView(R.id.tv_fTempUnit)
    TextView tv_fTempUnit;

    @BindView(R.id.tv_bPressUnit)
    TextView tv_bPressUnit;

    @BindView(R.id.tv_bTempUnit)
    TextView tv_bTempUnit;

    /**
     * Runs for each scan result the foreground service forwards; startForeService registers it and
     * onDestroy replaces it with null.
     */
    private final ScanTpmsDataCallback mMonitorScanResult = new ScanTpmsDataCallback() {
        @Override
        public void scanTpmsResult(BluetoothDevice device, int rssi, ScanRecord scanRecode ) {
            byte[] rawData = scanRecode.getBytes();
            Log.d(TAG, "原始数据接收<<---" + DetectUtil.bytesToHexString(rawData));
            // MAC 地址校验
            String macAddr = device.getAddress();
            // Devices whose address fails the CRC8 MAC check are dropped before any parsing.
            if (!CRC8.checkMacAddr(macAddr)) {
                return;
            }
            // 解析广播报文
            // 二次校验，长度必须是11
            byte[] TpmsParseData = MonitorUtil.getMatchedSilegyTpmsData(device, rawData);
            // Anything not parsed to exactly 11 bytes is ignored, so live frames reach the
            // handlers and history only at that length.
            if (TpmsParseData == null || TpmsParseData.length != 11) {
                return;
            }

            // Live data passes needAlarm true, so threshold breaches play sound and notify.
            decodeRecevieData(macAddr, TpmsParseData, true);

            HistoryBean bean = new HistoryBean(macAddr, DetectUtil.bytesToHexString(TpmsParseData));
            // The frame is stored as hex with its MAC even for sensors that match no saved MAC;
            // setHistoryData decodes these records back on resume.
            HistoryBeanService.updateOne(bean);
        }

        @Override
        public void scanTpmsFailed(BluetoothDevice device, int type) {
            ViewUtil.showToast("触发scanTpmsFailed");
        }
    };

    /**
     * Receives alarm codes from SendCmdMessage; each listed code sets the alarm text, the sound
     * index and the matching row highlight, and the highlight happens even when needAlarm is
     * false.
     */
    final Handler recDataHandler = new Handler() {
        String alarmMessage = "";
        int playMp3Index = 0;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.obj carries the Boolean needAlarm set by SendCmdMessage and is unboxed here, so
            // every message sent to this handler must set it.
            boolean needAlarm = (boolean) msg.obj;
            switch (msg.what) {
                case 170: // b轮漏气
                    alarmMessage = getString(R.string.bLeakAlarm);
                    ll_bPress.setSelected(true);
                    playMp3Index = 0;
                    break;
                case 172: // b轮低电量
                    alarmMessage = getString(R.string.bVolAlarm);
                    ll_bVol.setSelected(true);
                    playMp3Index = 0;
                    break;
                case 173: // b轮高高气压
                    alarmMessage = getString(R.string.bAlarm);
                    ll_bPress.setSelected(true);
                    playMp3Index = 10;
                    break;
                case 174: // b轮低低气压
                    alarmMessage = getString(R.string.bAlarm);
                    ll_bPress.setSelected(true);
                    playMp3Index = 12;
                    break;
                case 175: // b轮高温
                    alarmMessage = getString(R.string.bTempAlarm);
                    ll_bTemp.setSelected(true);
                    playMp3Index = 0;
                    break;
                case 186: // f轮漏气
                    alarmMessage = getString(R.string.fLeakAlarm);
                    ll_fPress.setSelected(true);
                    playMp3Index = 0;
                    break;
                case 188: // f轮低电量
                    alarmMessage = getString(R.string.fVolAlarm);
                    ll_fVol.setSelected(true);
                    playMp3Index = 0;
                    break;
                case 189: // f轮高高气压
                    alarmMessage = getString(R.string.fAlarm);
                    ll_fPress.setSelected(true);
                    playMp3Index = 9;
                    break;
                case 190: // f轮低低气压
                    alarmMessage = getString(R.string.fAlarm);
                    ll_fPress.setSelected(true);
                    playMp3Index = 11;
                    break;
                case 191: // f轮高温
                    alarmMessage = getString(R.string.fTempAlarm);
                    ll_fTemp.setSelected(true);
                    playMp3Index = 0;
                    break;
            }

            // Replayed history passes false, so only the row highlight chosen above is applied.
            if (needAlarm) {
                mTmpsManager.playAlarm(playMp3Index);
                // With AppCon.HadForeGround true an in-app alarm toast is shown; otherwise a
                // system notification is posted instead.
                if (AppCon.HadForeGround) {
                    ViewUtil.showAlarmToast(mContext, alarmMessage);
                } else {
                    mTmpsManager.showAlarmNoti(mContext, alarmMessage);
                }

                // The floating alarm is shown in both cases, after the sound has started.
                mTmpsManager.showSuspendAlarm(alarmMessage);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this).statusBarDarkFont(false).init();
        setContentView(R.layout.activity_main_twotire);
        // Binding must happen before any view is touched, including cancelTireAlarmDisplay below.
        ButterKnife.bind(this);
        mContext = this;
        // Registered here and unregistered in onDestroy; messageEventBus then receives language
        // and disconnect events on the main thread.
        EventBus.getDefault().register(this);

        // 初始化标题栏
        MonitorUtil.initTitleBar(mContext, titleBar);

        mTmpsManager = new TmpsManager(getBaseContext());

        // 保活白名单设置
        WhiteListUtil.startAutoStartActivity(this);
        // 校验蓝牙
        BleUtil.verifyBluetooth(this);

        // Starts the permission chain; if everything is already granted, startForeService below
        // starts scanning at once, otherwise the permission callbacks call it later.
        requestBasicPermission();

        // 初始化 UI 卡片样式
        cancelTireAlarmDisplay();
        // 启动连接检查服务
        checkConnServiceIntent = new Intent(mContext, CheckConnService.class);
        startService(checkConnServiceIntent);

        // 准备扫描服务
        startForeService();
    }

    /**
     * Kept so onDestroy can stop the connection check service started in onCreate.
     */
    private Intent checkConnServiceIntent;
    @Override
    protected void onResume() {
        // Runs each time the screen returns, so unit changes made in settings and saved MACs show
        // without recreating the activity.
        super.onResume();

        // 更新胎压单位显示
        MonitorUtil.setDisplayPressUnit(tv_fPressUnit, tv_bPressUnit);
        // 更新温度单位显示
        MonitorUtil.setDisplayTempUnit(tv_fTempUnit, tv_bTempUnit);

        // 显示历史数据
        setHistoryData();

        // 显示已配对的 MAC 地址
        initParams();
    }

    /**
     * An empty saved MAC leaves the button text as it was, so the layout label or an earlier text
     * stays.
     */
    private void initParams() {
        if (!TextUtils.isEmpty(TwoTireConfigSP.getMacF())) {
            btn_fPair.setText(TwoTireConfigSP.getMacF());
        }
        if (!TextUtils.isEmpty(TwoTireConfigSP.getMacB())) {
            btn_bPair.setText(TwoTireConfigSP.getMacB());
        }
    }

    /**
     * Replays each stored frame through decodeRecevieData with needAlarm false, so values and
     * highlights are redrawn without sound or notifications.
     */
    private void setHistoryData() {
        List<HistoryBean> allList = HistoryBeanService.findAllList();
        for (HistoryBean bean : allList) {
            decodeRecevieData(bean.getMacAddr(), DetectUtil.HexString2Bytes(bean.getScanData()), false);
            decodeRecevieData(bean.getMacAddr(), DetectUtil.HexString2Bytes(bean.getScanData()), false);
        }
    }

    /**
     * Routes a frame by comparing its MAC with the saved front MAC first, then the rear one; an
     * unknown MAC is used only while isNowPairing is 1 or 2, when it is saved for that wheel,
     * pairing ends and the same frame is shown.
     */
    private void decodeRecevieData(String macAddr, byte[] TpmsParseData, boolean needAlarm) {
        if (macAddr.equals(TwoTireConfigSP.getMacF())) {
            // f轮数据
            fTireDataHandler(TpmsParseData, needAlarm);

        } else if (macAddr.equals(TwoTireConfigSP.getMacB())) {
            // b轮数据
            bTireDataHandler(TpmsParseData, needAlarm);

        } else {
            // 未配对设备，正在配对前轮时保存为前轮
            if (isNowPairing == 1) {
                // Saving first means the next frame from this sensor takes the front branch above
                // instead of pairing again.
                TwoTireConfigSP.saveMacF(macAddr);
                dismissProgressDialog();
                isNowPairing = 0;
                ViewUtil.showToast("配对成功");
                btn_fPair.setText(macAddr);
                if (countDownTimer != null) {
                    // Cancelling stops onTick from reopening the progress dialog that was just
                    // dismissed.
                    countDownTimer.cancel();
                }

                fTireDataHandler(TpmsParseData, needAlarm);

            } else if (isNowPairing == 2) {
                // 正在配对后轮时保存为后轮
                TwoTireConfigSP.saveMacB(macAddr);
                dismissProgressDialog();
                isNowPairing = 0;

                ViewUtil.showToast("配对成功");
                btn_bPair.setText(macAddr);
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }

                bTireDataHandler(TpmsParseData, needAlarm);
            }
        }
    }

    /**
     * Wraps the code and the needAlarm flag in a Message, so alarm display runs through
     * recDataHandler in queue order after the current handler call returns.
     */
    public void SendCmdMessage(int cmd, boolean needAlarm) {
        // 通过 Handler 处理报警显示
        Message msg = new Message();
        msg.what = cmd;
        msg.obj = needAlarm;
        recDataHandler.sendMessage(msg);
    }

    /**
     * The pair cases return when permissions are missing; startForeService is guarded by
     * hasStartForeService, so calling it on every click sets up scanning at most once.
     */
    @OnClick({R.id.btn_bPair, R.id.btn_fPair, R.id.exit, R.id.setting})
    public void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.btn_bPair:
                if (MonitorUtil.checkIsNoPermission(this))
                    return;
                // 准备扫描服务
                startForeService();
                clickBPair(); // 配对
                break;

            case R.id.btn_fPair:
                if (MonitorUtil.checkIsNoPermission(this))
                    return;
                // 准备扫描服务
                startForeService();
                clickFPair(); // 配对
                break;

            case R.id.exit:
                // The exit button opens TwoTireStudyActivity rather than closing this screen.
                Intent studyIntent = new Intent(mContext, TwoTireStudyActivity.class);
                startActivity(studyIntent);
                break;

            case R.id.setting:
                Intent settingIntent = new Intent();
                settingIntent.setClass(mContext, SettingsActivity.class);
                startActivity(settingIntent);
                break;
        }
    }

    /**
     * With no front MAC saved this opens the 30-second window and sets isNowPairing to 1;
     * otherwise a confirmation dialog first clears the shown front values and the saved MAC.
     */
    private void clickFPair() {
        if (TextUtils.isEmpty(TwoTireConfigSP.getMacF())) {
            // 配对
            startCountDownTimer();
            isNowPairing = 1;

        } else {
            // 重复配对
            ConCanlContentDialog dlg = new ConCanlContentDialog(mContext, "已配对，是否需要重新配对");

            dlg.setOnConfirmListener(v -> {
                dlg.dismiss();
                // 清空轮胎实时数据
                resetFData();
                // 清空前轮 Mac 地址
                TwoTireConfigSP.saveMacF("");

                // 重新配对
                startCountDownTimer();
                // Pairing mode is set after the MAC is cleared, so the previous sensor counts as
                // unknown and can be paired again.
                isNowPairing = 1;
            });

            dlg.setOnCancelListener(v -> {
                dlg.dismiss();
            });
            dlg.show();
        }
    }

    /**
     * Returns the front card to its idle look with placeholder values; row highlights and the pair
     * button state are left unchanged.
     */
    private void resetFData() {
        f_wheel.setSelected(false);

        Glide.with(mContext).load(R.mipmap.twotire_f_n).into(iv_twotire_f);
        tv_fPressVal.setText("---");
        tv_fTempVal.setText("---");
        tv_fVolVal.setText("---");
    }

    /**
     * Same flow as clickFPair for the rear wheel, using isNowPairing 2 and the rear MAC.
     */
    private void clickBPair() {
        if (TextUtils.isEmpty(TwoTireConfigSP.getMacB())) {
            // 配对
            startCountDownTimer();
            isNowPairing = 2;

        } else {
            // 重复配对
            ConCanlContentDialog dlg = new ConCanlContentDialog(mContext, "已配对，是否需要重新配对");

            dlg.setOnConfirmListener(v -> {
                dlg.dismiss();
                // 清空轮胎实时数据
                resetBData();
                // 清空后轮 Mac 地址
                TwoTireConfigSP.saveMacB("");

                // 重新配对
                startCountDownTimer();
                isNowPairing = 2;
            });

            dlg.setOnCancelListener(v -> {
                dlg.dismiss();
            });
            dlg.show();
        }
    }

    private void resetBData() {
        b_wheel.setSelected(false);
        Glide.with(mContext).load(R.mipmap.twotire_b_n).into(iv_twotire_b);
        tv_bPressVal.setText("---");
        tv_bTempVal.setText("---");
        tv_bVolVal.setText("---");
    }

    /**
     * Cancels any running timer so only one window counts down; the dialog shows remaining whole
     * seconds, for example 15500 ms left shows 15.
     */
    private void startCountDownTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = new CountDownTimer(30000, 1000) {
            public void onTick(long millisUntilFinished) {
                //触发周期为1秒
                //每次倒计时会回调此方法，更新倒计时
                showProgressDialog("正在配置中" + millisUntilFinished / 1000);
            }
            public void onFinish() {
                //倒计时完成后回调此方法
                dismissProgressDialog();
                // Timing out clears pairing mode without saving a MAC, so later unknown sensors
                // are ignored again.
                isNowPairing = 0;
            }
        }.start();
    }

    /**
     * Parses the frame into a DealBean, shows its display strings, then checks leak, pressure,
     * battery and temperature in turn; each breach posts its code and sets f_wheelAlarm, which
     * finally selects the alarm or normal wheel image.
     */
    private void fTireDataHandler(byte[] TpmsParseData, boolean needAlarm) {
        DealBean fDealBean = MonitorUtil.parseToBean(TpmsParseData);

        tv_fPressVal.setText(fDealBean.getDisP() );
        tv_fTempVal.setText(fDealBean.getDisT());
        tv_fVolVal.setText(fDealBean.getDisV());

        boolean f_wheelAlarm = false;

        // 漏气
        if (DetectUtil.byteToInt(fDealBean.getStateByte()) == 1) {
            f_wheelAlarm = true;
            SendCmdMessage(186, needAlarm); // 前轮漏气
        } else {
            // 静态低压(psi)
            float currentBeanPsi = fDealBean.getPsiVal();
            // Pressure is compared in psi with the configured limits; for example, with a low
            // limit of 25 and a reading of 22, code 190 is posted and the high check is skipped.
            if (AlarmConfigSP.getLowUnitPsi() > currentBeanPsi) { // 低低气压
                f_wheelAlarm = true;
                SendCmdMessage(190, needAlarm);

            } else {
                // 静态高压
                if (AlarmConfigSP.getUppUnitPsi() < currentBeanPsi) { // 高高气压
                    f_wheelAlarm = true;
                    SendCmdMessage(189, needAlarm);

                } else {
                    // This row is cleared here only when no pressure alarm applies; setting it
                    // selected is left to recDataHandler.
                    ll_fPress.setSelected(false);
                }
            }
        }

        // 电量低
        float beanVoltage = fDealBean.getVolVal();
        // The battery check runs whatever the pressure result was, so one frame can post several
        // codes; a reading below 2.7 or state byte 2 triggers it.
        if (beanVoltage < 2.7F || DetectUtil.byteToInt(fDealBean.getStateByte()) == 2) {
            f_wheelAlarm = true;
            SendCmdMessage(188, needAlarm); // 前轮电量低
        } else {
            ll_fVol.setSelected(false);
        }

        // 高温报警值
        // The configured limit is compared with the raw temperature value from the bean. State
        // byte 3 also raises this alarm.
        if (AlarmConfigSP.getTempUnitC() < fDealBean.getTempByte() || DetectUtil.byteToInt(fDealBean.getStateByte()) == 3) {
            f_wheelAlarm = true;
            SendCmdMessage(191, needAlarm);

        } else {
            ll_fTemp.setSelected(false);
        }

        // F轮UI
        f_wheel.setSelected(f_wheelAlarm);
        // The pair button also takes its selected look while any front alarm is active.
        btn_fPair.setSelected(f_wheelAlarm);
        int resId = f_wheelAlarm ? R.mipmap.twotire_f_d : R.mipmap.twotire_f_n;
        Glide.with(mContext).load(resId).into(iv_twotire_f);
    }

    /**
     * Rear counterpart of fTireDataHandler with the same checks and limits, posting codes 170 and
     * 172 to 175 and updating the rear views.
     */
    private void bTireDataHandler(byte[] TpmsParseData, boolean needAlarm) {
        DealBean bDealBean = MonitorUtil.parseToBean(TpmsParseData);

        tv_bPressVal.setText(bDealBean.getDisP());
        tv_bTempVal.setText(bDealBean.getDisT());
        tv_bVolVal.setText(bDealBean.getDisV());

        boolean b_wheelAlarm = false;

        // 漏气
        if (DetectUtil.byteToInt(bDealBean.getStateByte()) == 1) {
            b_wheelAlarm = true;
            SendCmdMessage(170, needAlarm); // 后轮泄气

        } else {
            // 静态低压(psi)
            float currentBeanPsi = bDealBean.getPsiVal();
            if (AlarmConfigSP.getLowUnitPsi() > currentBeanPsi) { // 低低气压
                b_wheelAlarm = true;
                SendCmdMessage(174, needAlarm);

            } else {
                // 静态高压
                if (AlarmConfigSP.getUppUnitPsi() < currentBeanPsi) { // 高高气压
                    b_wheelAlarm = true;
                    SendCmdMessage(173, needAlarm);

                } else {
                    ll_bPress.setSelected(false);
                }
            }
        }

        // 电量低
        float beanVoltage = bDealBean.getVolVal();
        if (beanVoltage < 2.7F || DetectUtil.byteToInt(bDealBean.getStateByte()) == 2) {
            b_wheelAlarm = true;
            SendCmdMessage(172, needAlarm); // 后轮电量低
        } else {
            ll_bVol.setSelected(false);
        }

        // 高温报警值
        if (AlarmConfigSP.getTempUnitC() < bDealBean.getTempByte() || DetectUtil.byteToInt(bDealBean.getStateByte()) == 3) {
            b_wheelAlarm = true;
            SendCmdMessage(175, needAlarm);

        } else {
            ll_bTemp.setSelected(false);
        }

        // B轮UI
        b_wheel.setSelected(b_wheelAlarm);
        btn_bPair.setSelected(b_wheelAlarm);
        int resId = b_wheelAlarm ? R.mipmap.twotire_b_d : R.mipmap.twotire_b_n;
        Glide.with(mContext).load(resId).into(iv_twotire_b);
    }

    /**
     * Clears every highlight and sets both normal wheel images at startup; value texts keep their
     * layout defaults until data or history arrives.
     */
    private void cancelTireAlarmDisplay() {
        // F轮 UI
        f_wheel.setSelected(false);
        ll_fPress.setSelected(false);
        ll_fTemp.setSelected(false);
        ll_fVol.setSelected(false);
        btn_fPair.setSelected(false);
        Glide.with(mContext).load(R.mipmap.twotire_f_n).into(iv_twotire_f);

        // B轮 UI
        b_wheel.setSelected(false);
        ll_bPress.setSelected(false);
        ll_bTemp.setSelected(false);
        ll_bVol.setSelected(false);
        btn_bPair.setSelected(false);
        Glide.with(mContext).load(R.mipmap.twotire_b_n).into(iv_twotire_b);
    }

    /**
     * On Android 12 and later the Bluetooth permissions are requested first with code 1 and the
     * method returns; location, code 2, is requested here only when Bluetooth is already held or
     * on older versions.
     */
    private void requestBasicPermission() {
        // Android 12 及以上需要申请蓝牙权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (EasyPermissions.hasPermissions(this, PermissionUtils.BLUETOOTH_PERMISSIONS)) {
                Log.i("", "已获取BLE权限");
            
            } else {
                EasyPermissions.requestPermissions(this, "请给予蓝牙相关权限", 1,
                        PermissionUtils.BLUETOOTH_PERMISSIONS);
                // location is asked once this is granted (onPermissionsGranted): Android drops a
                // second request made while one is open
                return;
            }
        }
    
        if (EasyPermissions.hasPermissions(this, PermissionUtils.LOCATION_PERMISSIONS)) {
            Log.i("", "已获取位置权限");
        
        } else {
            EasyPermissions.requestPermissions(this, "请给予位置相关权限", 2,
                    PermissionUtils.LOCATION_PERMISSIONS);
        }
    }

    /**
     * Forwards results to EasyPermissions, which calls onPermissionsGranted or
     * onPermissionsDenied, then tries startForeService, which returns by itself if permissions are
     * still missing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        startForeService();
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Bluetooth granted: location, if missing, is asked now, and its own answer goes on from here.
        if (requestCode == 1 && !EasyPermissions.hasPermissions(this, PermissionUtils.LOCATION_PERMISSIONS)) {
            requestBasicPermission();
            return;
        }
        // Reached after a location grant, or a Bluetooth grant when location is already held.
        startForeService();

        // On Android 12 and later, without BLUETOOTH_CONNECT, asking to enable Bluetooth is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // 请求开启蓝牙
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), BleUtil.REQUEST_ENABLE_BT);
    }

    /**
     * Only a permanent denial shows the settings dialog, labelled by request code; an ordinary
     * denial does nothing here, and startForeService keeps returning until permissions exist.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // 是否 有“拒绝，不在询问”的权限
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)
                && requestCode == 1) {
            PermissionUtils.showDialog(mContext,"蓝牙相关");
        }

        // 是否 有“拒绝，不在询问”的权限
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)
                && requestCode == 2) {
            PermissionUtils.showDialog(mContext,"位置相关");
        }
    }

    /**
     * Refusing to enable Bluetooth ends the app through AppUtil.killApp; accepting posts an event
     * telling the scan service to start scanning.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == BleUtil.REQUEST_ENABLE_BT && resultCode != RESULT_OK) {
            // 未开启蓝牙
            AppUtil.killApp();
        } else if (requestCode == BleUtil.REQUEST_ENABLE_BT && resultCode == RESULT_OK) {
            // 通知服务开始扫描
            EventBus.getDefault().post(
                    new EventBusBean<>(EventTag.Notice_Service_Start_Scan));
        }
    }

    /**
     * A language change recreates the activity so strings reload; a disconnect event carries a MAC
     * and resets the matching wheel card, doing nothing for other MACs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void messageEventBus(EventBusBean info)  {
        switch (info.getTag()) {
            case CHANGEED_LANGUAGE: // 切换语言，更新 UI
                recreate();
                break;

            case MAC_CONN_ERROR: // 设备断开连接，UI 状态恢复灰色
                String connectErrorMacAddr = (String) info.getData();
                if (connectErrorMacAddr.equals(TwoTireConfigSP.getMacF()))
                    resetFData();
                else if (connectErrorMacAddr.equals(TwoTireConfigSP.getMacB()))
                    resetBData();

                break;
        }
    }

    /**
     * Sends the user to the home screen instead of finishing, so this activity and its registered
     * scan callback stay in place in the background.
     */
    @Override
    public void onBackPressed() {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        home.addCategory(Intent.CATEGORY_HOME);
        startActivity(home);
    }

    /**
     * Never reset, so scanning setup runs at most once per activity instance.
     */
    private boolean hasStartForeService = false;
    /**
     * Returns before setting the flag while permissions are missing, so a later call can retry;
     * otherwise registers the callback, creates notification channels and starts
     * MyForegroundService unless it is already running.
     */
    private void startForeService() {
        // 启动蓝牙扫描服务
        if (MonitorUtil.checkIsNoPermissionWithoutReq(this))
            return;
        if (hasStartForeService)
            return;

        hasStartForeService = true;

        // 注册扫描回调
        MyForegroundService.registerMonitorScanCallback(mMonitorScanResult);
        // 启动服务
        MonitorUtil.createNotificationChannels(this);
        if (!MonitorUtil.foregroundServiceRunning(this)) {
            // 创建一个 Intent 以启动 ForegroundService
            serviceIntent = new Intent(mContext, MyForegroundService.class);
            // 检查是否支持前台服务
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // 将服务设置为前台服务
                startForegroundService(serviceIntent);
            } else {
                // 在较早版本上启动普通服务
                startService(serviceIntent);
            }
        }
    }

    /**
     * Passes null to the callback registration first so the service stops calling into this
     * activity, then cancels the timer and stops the services this instance started.
     */
    @Override
    protected void onDestroy() {
        // 注销扫描回调
        MyForegroundService.registerMonitorScanCallback(null);
        if (countDownTimer != null)
            countDownTimer.cancel();

        if (serviceIntent != null)
            stopService(serviceIntent);
        if (checkConnServiceIntent != null)
            stopService(checkConnServiceIntent);

        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
