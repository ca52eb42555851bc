/*
 * Shows live pressure, temperature and voltage for four tire sensors and lets the user bind each
 * wheel position to a sensor's Bluetooth address. Scan results arrive through a callback
 * registered with MyForegroundService; each is filtered, matched against the four addresses stored
 * in FourTireConfigSP, shown by that tire's handler and saved as hex in the history table, which
 * onResume replays without sound. The per-tire handlers compare each reading with the
 * AlarmConfigSP limits and post numeric alarm codes to recDataHandler, which highlights the field
 * and, for live data, plays a tone and shows a toast or notification. Pairing is a 30-second
 * window kept in isNowPairing: the first unknown address seen in that window is saved to the
 * chosen slot. Permission answers, the Bluetooth-enable result and EventBus events decide when the
 * foreground service starts and when scanning is asked to begin.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.alveren.bletpms.configSP.FourTireConfigSP;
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

public class FourTireActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Log tag for the raw advertisement dump in the scan callback.
     */
    private static final String TAG = FourTireActivity.class.getSimpleName();
    /**
     * Set in onCreate before anything that passes it to Glide, dialogs or MonitorUtil, so those
     * calls must stay after that assignment.
     */
    private Context mContext;
    @BindView(R.id.titleBar)
    RelativeLayout titleBar;
    @BindView(R.id.ll_lfPress)
    LinearLayout ll_lfPress;
    @BindView(R.id.ll_lfTemp)
    LinearLayout ll_lfTemp;
    @BindView(R.id.ll_lfVol)
    LinearLayout ll_lfVol;
    @BindView(R.id.lf_wheel)
    LinearLayout lf_wheel;
    @BindView(R.id.iv_fourtire_lf)
    ImageView iv_fourtire_lf;
    @BindView(R.id.tv_lfPressVal)
    TextView tv_lfPressVal;
    @BindView(R.id.tv_lfTempVal)
    TextView tv_lfTempVal;
    @BindView(R.id.tv_lfVolVal)
    TextView tv_lfVolVal;
    @BindView(R.id.tv_lfPressUnit)
    TextView tv_lfPressUnit;
    @BindView(R.id.tv_lfTempUnit)
    TextView tv_lfTempUnit;

    @BindView(R.id.ll_rfPress)
    LinearLayout ll_rfPress;
    @BindView(R.id.ll_rfTemp)
    LinearLayout ll_rfTemp;
    @BindView(R.id.ll_rfVol)
    LinearLayout ll_rfVol;
    @BindView(R.id.rf_wheel)
    LinearLayout rf_wheel;
    @BindView(R.id.iv_fourtire_rf)
    ImageView iv_fourtire_rf;
    @BindView(R.id.tv_rfPressVal)
    TextView tv_rfPressVal;
    @BindView(R.id.tv_rfTempVal)
    TextView tv_rfTempVal;
    @BindView(R.id.tv_rfVolVal)
    TextView tv_rfVolVal;
    @BindView(R.id.tv_rfPressUnit)
    TextView tv_rfPressUnit;
    @BindView(R.id.tv_rfTempUnit)
    TextView tv_rfTempUnit;

    @BindView(R.id.ll_lbPress)
    LinearLayout ll_lbPress;
    @BindView(R.id.ll_lbTemp)
    LinearLayout ll_lbTemp;
    @BindView(R.id.ll_lbVol)
    LinearLayout ll_lbVol;
    @BindView(R.id.lb_wheel)
    LinearLayout lb_wheel;
    @BindView(R.id.iv_fourtire_lb)
    ImageView iv_fourtire_lb;
    @BindView(R.id.tv_lbPressVal)
    TextView tv_lbPressVal;
    @BindView(R.id.tv_lbTempVal)
    TextView tv_lbTempVal;
    @BindView(R.id.tv_lbVolVal)
    TextView tv_lbVolVal;
    @BindView(R.id.tv_lbPressUnit)
    TextView tv_lbPressUnit;
    @BindView(R.id.tv_lbTempUnit)
    TextView tv_lbTempUnit;

    @BindView(R.id.ll_rbPress)
    LinearLayout ll_rbPress;
    @BindView(R.id.ll_rbTemp)
    LinearLayout ll_rbTemp;
    @BindView(R.id.ll_rbVol)
    LinearLayout ll_rbVol;
    @BindView(R.id.rb_wheel)
    LinearLayout rb_wheel;
    @BindView(R.id.iv_fourtire_rb)
    ImageView iv_fourtire_rb;
    @BindView(R.id.tv_rbPressVal)
    TextView tv_rbPressVal;
    @BindView(R.id.tv_rbTempVal)
    TextView tv_rbTempVal;
    @BindView(R.id.tv_rbVolVal)
    TextView tv_rbVolVal;
    @BindView(R.id.tv_rbPressUnit)
    TextView tv_rbPressUnit;
    @BindView(R.id.tv_rbTempUnit)
    TextView tv_rbTempUnit;

    @BindView(R.id.btn_lfPair)
    Button btn_lfPair;
    @BindView(R.id.btn_rfPair)
    Button btn_rfPair;
    @BindView(R.id.btn_lbPair)
    Button btn_lbPair;
    @BindView(R.id.btn_rbPair)
    Button btn_rbPair;

    /**
     * Plays alarm tones and raises alarm notifications and floating alerts for recDataHandler.
     */
    private TmpsManager mTmpsManager;
    /**
     * Kept so onDestroy can stop the same CheckConnService that onCreate started.
     */
    private Intent checkConnServiceIntent;
    /**
     * At most one pairing window runs at a time: each new window cancels the one held here, and a
     * successful pairing or onDestroy cancels it too.
     */
    private CountDownTimer countDownTimer;
    // 0 ：不是配对状态  1： 左前胎正在配对中   2：右前胎正在配对中    3：左后胎正在配对中   4： 右后胎正在配对中
    private int isNowPairing = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters: views must be bound before cancelTireAlarmDisplay touches them,
        // and mContext must be set before any Glide.with(mContext) call.
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this)
                .statusBarDarkFont(false)
                .init();
        setContentView(R.layout.activity_main_fourtire);
        ButterKnife.bind(this);
        mContext = this;

        // Registered here and unregistered in onDestroy; events arrive on the main thread through
        // messageEventBus.
        EventBus.getDefault().register(this);
        MonitorUtil.initTitleBar(mContext, titleBar);
        mTmpsManager = new TmpsManager(getBaseContext());
        WhiteListUtil.startAutoStartActivity(FourTireActivity.this);
        BleUtil.verifyBluetooth(FourTireActivity.this);
        requestBasicPermission();
        // Starts every wheel, field and button unhighlighted, with the normal tire images, before
        // any data arrives.
        cancelTireAlarmDisplay();

        checkConnServiceIntent = new Intent(mContext, CheckConnService.class);
        // Runs for the life of this activity; onDestroy stops it with the same intent.
        startService(checkConnServiceIntent);

        // Returns at once while permissions are missing; it is tried again after each permission
        // answer and before each pairing click.
        startForeService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Run on every resume so unit labels follow any change made in SettingsActivity.
        MonitorUtil.setDisplayPressUnit(tv_lfPressUnit, tv_rfPressUnit, tv_lbPressUnit, tv_rbPressUnit);
        MonitorUtil.setDisplayTempUnit(tv_lfTempUnit, tv_rfTempUnit, tv_lbTempUnit, tv_rbTempUnit);
        // Replays stored readings first, so the screen shows the last known values before new
        // scans arrive.
        setHistoryData();
        initParams();
    }

    /**
     * Shows each paired sensor's address on its pair button; an unpaired slot keeps whatever text
     * the button already has.
     */
    private void initParams() {
        if (!TextUtils.isEmpty(FourTireConfigSP.getMacLF())) {
            btn_lfPair.setText(FourTireConfigSP.getMacLF());
        }
        if (!TextUtils.isEmpty(FourTireConfigSP.getMacRF())) {
            btn_rfPair.setText(FourTireConfigSP.getMacRF());
        }
        if (!TextUtils.isEmpty(FourTireConfigSP.getMacLB())) {
            btn_lbPair.setText(FourTireConfigSP.getMacLB());
        }
        if (!TextUtils.isEmpty(FourTireConfigSP.getMacRB())) {
            btn_rbPair.setText(FourTireConfigSP.getMacRB());
        }
    }

    private void setHistoryData() {
        // Each stored row holds a sensor address and the 11-byte payload as hex, written by
        // updateOne in the scan callback.
        List<HistoryBean> mAllList = HistoryBeanService.findAllList();
        for (HistoryBean historyBean : mAllList) {
            // HexString2Bytes reverses the bytesToHexString used when the row was saved; playSound
            // false means alarm fields are highlighted but no tone, toast or notification is
            // produced.
            decodeRecevieData(historyBean.getMacAddr(), DetectUtil.HexString2Bytes(historyBean.getScanData()), false);
            decodeRecevieData(historyBean.getMacAddr(), DetectUtil.HexString2Bytes(historyBean.getScanData()), false);
        }
    }

    /**
     * 匹配出对应的轮胎数据
     */
    private void decodeRecevieData(String macAddr, byte[] manuData,boolean playSound) {
        // Known addresses are checked before the pairing state, so a sensor already bound to one
        // wheel is always shown there and can never be bound to a second wheel while a window is
        // open.
        if (macAddr.equals(FourTireConfigSP.getMacLF())) {
            lfTireDataHandler(manuData,playSound);
        } else if (macAddr.equals(FourTireConfigSP.getMacLB())) {
            lbTireDataHandler(manuData,playSound);
        } else if (macAddr.equals(FourTireConfigSP.getMacRF())) {
            rfTireDataHandler(manuData,playSound);
        } else if (macAddr.equals(FourTireConfigSP.getMacRB())) {
            rbTireDataHandler(manuData,playSound);
        } else {
            // An unknown address is ignored while isNowPairing is 0, since there is no default
            // case.
            switch (isNowPairing) {
                case 1:
                    // Example: after pressing the left-front button, isNowPairing is 1, so the
                    // first unknown address is saved as the left-front sensor, the window is
                    // closed and its reading is shown at once.
                    FourTireConfigSP.saveMacLF(macAddr);
                    dismissProgressDialog();
                    // Cleared before any later scan can arrive, so only one unknown sensor is
                    // bound per window.
                    isNowPairing = 0;
                    ViewUtil.showToast("配对成功");
                    btn_lfPair.setText(macAddr);
                    if (countDownTimer != null) {
                        // Cancelling stops onFinish from running later and hiding a dialog or
                        // resetting the state of a newer window.
                        countDownTimer.cancel();
                    }
                    lfTireDataHandler(manuData,playSound);
                    break;
                case 2:
                    FourTireConfigSP.saveMacRF(macAddr);
                    dismissProgressDialog();
                    isNowPairing = 0;
                    ViewUtil.showToast("配对成功");
                    btn_rfPair.setText(macAddr);
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                    rfTireDataHandler(manuData,playSound);
                    break;
                case 3:
                    FourTireConfigSP.saveMacLB(macAddr);
                    dismissProgressDialog();
                    isNowPairing = 0;
                    ViewUtil.showToast("配对成功");
                    btn_lbPair.setText(macAddr);
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                    lbTireDataHandler(manuData,playSound);
                    break;
                case 4:
                    FourTireConfigSP.saveMacRB(macAddr);
                    dismissProgressDialog();
                    isNowPairing = 0;
                    ViewUtil.showToast("配对成功");
                    btn_rbPair.setText(macAddr);
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                    rbTireDataHandler(manuData,playSound);
                    break;
            }
        }
    }

    /**
     * Wraps the alarm code and the sound flag into a Message; the handler unboxes the flag from
     * obj, so obj must always be a Boolean.
     */
    public void SendCmdMessage(int cmd,boolean playSound) {
        Message msg = new Message();
        msg.what = cmd;
        msg.obj = playSound;
        // Posting defers the highlight and sound until the current handler has returned; messages
        // are handled in the order they were sent.
        recDataHandler.sendMessage(msg);
    }

    // 按报警码设置提示文字、高亮对应项并选择提示音序号
    final Handler recDataHandler = new Handler() {
        String alarmMessage="";
        int playMp3Index=0;
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Read before the switch, so a replayed reading still gets its field highlighted even
            // though it returns before any sound.
            boolean playAlarm = (boolean) msg.obj;
            switch (msg.what) {
                // Codes are grouped by tire: 218 to 223 left rear, 250 to 255 left front, 202 to
                // 207 right rear, 234 to 239 right front. Within each group the tire handler
                // chooses leak, high pressure, low pressure, voltage or temperature.
                case 218:
                    alarmMessage=getString(R.string.lrLeakAlarm);
                    ll_lbPress.setSelected(true);
                    playMp3Index=0;
                    break;
                case 221:
                    alarmMessage=getString(R.string.lrAlarm);
                    ll_lbPress.setSelected(true);
                    // High and low pressure share one text but choose different tones; for the
                    // other tires high pressure gives 1, 3 and 4 and low pressure 5, 7 and 8.
                    // Leak, voltage and temperature alarms all use tone 0.
                    playMp3Index=2;
                    break;
                case 222:
                    alarmMessage=getString(R.string.lrAlarm);
                    ll_lbPress.setSelected(true);
                    playMp3Index=6;
                    break;
                case 223:
                    alarmMessage=getString(R.string.lbTempAlarm);
                    ll_lbTemp.setSelected(true);
                    playMp3Index=0;
                    break;
                case 220:
                    alarmMessage=getString(R.string.lbVolAlarm);
                    ll_lbVol.setSelected(true);
                    playMp3Index=0;
                    break;
                case 250:
                    alarmMessage=getString(R.string.lfLeakAlarm);
                    ll_lfPress.setSelected(true);
                    playMp3Index=0;
                    break;
                case 253:
                    alarmMessage=getString(R.string.lfAlarm);
                    ll_lfPress.setSelected(true);
                    playMp3Index=1;
                    break;
                case 254:
                    alarmMessage=getString(R.string.lfAlarm);
                    ll_lfPress.setSelected(true);
                    playMp3Index=5;
                    break;
                case 255:
                    alarmMessage=getString(R.string.lfTempAlarm);
                    ll_lfTemp.setSelected(true);
                    playMp3Index=0;
                    break;
                case 252:
                    alarmMessage=getString(R.string.lfVolAlarm);
                    ll_lfVol.setSelected(true);
                    playMp3Index=0;
                    break;
                case 202:
                    alarmMessage=getString(R.string.rbLeakAlarm);
                    ll_rbPress.setSelected(true);
                    playMp3Index=0;
                    break;
                case 205:
                    alarmMessage=getString(R.string.rbAlarm);
                    ll_rbPress.setSelected(true);
                    playMp3Index=4;
                    break;
                case 206:
                    alarmMessage=getString(R.string.rbAlarm);
                    ll_rbPress.setSelected(true);
                    playMp3Index=8;
                    break;
                case 207:
                    alarmMessage=getString(R.string.rbTempAlarm);
                    ll_rbTemp.setSelected(true);
                    playMp3Index=0;
                    break;
                case 204:
                    alarmMessage=getString(R.string.rbVolAlarm);
                    ll_rbVol.setSelected(true);
                    playMp3Index=0;
                    break;
                case 234:
                    alarmMessage=getString(R.string.rfLeakAlarm);
                    ll_rfPress.setSelected(true);
                    playMp3Index=0;
                    break;
                case 237:
                    alarmMessage=getString(R.string.rfAlarm);
                    ll_rfPress.setSelected(true);
                    playMp3Index=3;
                    break;
                case 238:
                    alarmMessage=getString(R.string.rfAlarm);
                    ll_rfPress.setSelected(true);
                    playMp3Index=7;
                    break;
                case 239:
                    alarmMessage=getString(R.string.rfTempAlarm);
                    ll_rfTemp.setSelected(true);
                    playMp3Index=0;
                    break;
                case 236:
                    alarmMessage=getString(R.string.rfVolAlarm);
                    ll_rfVol.setSelected(true);
                    playMp3Index=0;
                    break;
            }
            // History replay ends here, so reopening the screen does not sound alarms for old
            // readings.
            if (!playAlarm){
                return;
            }
            mTmpsManager.playAlarm(playMp3Index);

            // When AppCon.HadForeGround is set the alarm appears as a toast; otherwise as a
            // notification. The floating alert below is shown in both cases.
            if (AppCon.HadForeGround) {
                ViewUtil.showAlarmToast(mContext, alarmMessage);
            } else {
                mTmpsManager.showAlarmNoti(mContext, alarmMessage);
            }
            mTmpsManager.showSuspendAlarm(alarmMessage);
        }
    };

    @OnClick({R.id.btn_lfPair, R.id.btn_rfPair, R.id.btn_lbPair, R.id.btn_rbPair, R.id.exit, R.id.setting})
    public void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.btn_lbPair:
                // Each pair button stops here when a permission is missing; the check is expected
                // to ask for it.
                if (MonitorUtil.checkIsNoPermission(FourTireActivity.this)) {
                    return;
                }
                // Ensures the scan callback is registered before the pairing window opens, or no
                // unknown sensor could ever reach decodeRecevieData.
                startForeService();
                clickLBPair();
                break;
            case R.id.btn_lfPair:
                if (MonitorUtil.checkIsNoPermission(FourTireActivity.this)) {
                    return;
                }
                startForeService();
                clickLFPair();
                break;
            case R.id.btn_rbPair:
                if (MonitorUtil.checkIsNoPermission(FourTireActivity.this)) {
                    return;
                }
                startForeService();
                clickRBPair();
                break;
            case R.id.btn_rfPair:
                if (MonitorUtil.checkIsNoPermission(FourTireActivity.this)) {
                    return;
                }
                startForeService();
                clickRFPair();
                break;
            case R.id.exit:
                // Opens FourTireStudyActivity from the control with the exit id.
                Intent studyIntent = new Intent(mContext, FourTireStudyActivity.class);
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
     * 点击左前胎配对
     */
    private void clickLFPair() {
        // An empty stored address means the slot is free, so the window opens without asking.
        if (TextUtils.isEmpty(FourTireConfigSP.getMacLF())) {
            startCountDownTimer();
            isNowPairing = 1;
        } else {
            ConCanlContentDialog canlMessageDialog = new ConCanlContentDialog(mContext, "已配对，是否需要重新配对");
            canlMessageDialog.setOnConfirmListener(v -> {
                canlMessageDialog.dismiss();
                // On confirmation the old display is cleared and the stored address erased before
                // the window opens, so the old sensor counts as unknown and can be bound again.
                resetLfData();
                FourTireConfigSP.saveMacLF("");
                startCountDownTimer();
                isNowPairing = 1;
            });
            // Cancelling keeps the current address and opens no window.
            canlMessageDialog.setOnCancelListener(v -> canlMessageDialog.dismiss());
            canlMessageDialog.show();
        }
    }

    /**
     * Blanks one tire's values and restores its normal image; the field highlights and the pair
     * button's state are not touched.
     */
    private void resetLfData() {
        lf_wheel.setSelected(false);
        Glide.with(mContext).load(R.mipmap.fourtire_lf_n).into(iv_fourtire_lf);
        tv_lfPressVal.setText("---");
        tv_lfTempVal.setText("---");
        tv_lfVolVal.setText("---");
    }

    /**
     * 点击右前胎配对
     */
    private void clickRFPair() {
        if (TextUtils.isEmpty(FourTireConfigSP.getMacRF())) {
            startCountDownTimer();
            isNowPairing = 2;
        } else {
            ConCanlContentDialog canlMessageDialog = new ConCanlContentDialog(mContext, "已配对，是否需要重新配对");
            canlMessageDialog.setOnConfirmListener(v -> {
                canlMessageDialog.dismiss();
                resetRfData();
                FourTireConfigSP.saveMacRF("");
                startCountDownTimer();
                isNowPairing = 2;
            });
            canlMessageDialog.setOnCancelListener(v -> canlMessageDialog.dismiss());
            canlMessageDialog.show();
        }
    }

    private void resetRfData() {
        rf_wheel.setSelected(false);
        Glide.with(mContext).load(R.mipmap.fourtire_rf_n).into(iv_fourtire_rf);
        tv_rfPressVal.setText("---");
        tv_rfTempVal.setText("---");
        tv_rfVolVal.setText("---");
    }

    /**
     * 点击左后胎配对
     */
    private void clickLBPair() {
        if (TextUtils.isEmpty(FourTireConfigSP.getMacLB())) {
            startCountDownTimer();
            isNowPairing = 3;
        } else {
            ConCanlContentDialog canlMessageDialog = new ConCanlContentDialog(mContext, "已配对，是否需要重新配对");
            canlMessageDialog.setOnConfirmListener(v -> {
                canlMessageDialog.dismiss();
                resetLbData();
                FourTireConfigSP.saveMacLB("");
                startCountDownTimer();
                isNowPairing = 3;
            });
            canlMessageDialog.setOnCancelListener(v -> canlMessageDialog.dismiss());
            canlMessageDialog.show();
        }
    }

    private void resetLbData() {
        lb_wheel.setSelected(false);
        Glide.with(mContext).load(R.mipmap.fourtire_lb_n).into(iv_fourtire_lb);
        tv_lbPressVal.setText("---");
        tv_lbTempVal.setText("---");
        tv_lbVolVal.setText("---");
    }

    /**
     * 点击右后胎配对
     */
    private void clickRBPair() {
        if (TextUtils.isEmpty(FourTireConfigSP.getMacRB())) {
            startCountDownTimer();
            isNowPairing = 4;
        } else {
            ConCanlContentDialog canlMessageDialog = new ConCanlContentDialog(mContext, "已配对，是否需要重新配对");
            canlMessageDialog.setOnConfirmListener(v -> {
                canlMessageDialog.dismiss();
                resetRbData();
                FourTireConfigSP.saveMacRB("");
                startCountDownTimer();
                isNowPairing = 4;
            });
            canlMessageDialog.setOnCancelListener(v -> canlMessageDialog.dismiss());
            canlMessageDialog.show();
        }
    }

    private void resetRbData() {
        rb_wheel.setSelected(false);
        Glide.with(mContext).load(R.mipmap.fourtire_rb_n).into(iv_fourtire_rb);
        tv_rbPressVal.setText("---");
        tv_rbTempVal.setText("---");
        tv_rbVolVal.setText("---");
    }

    /**
     * Opens a 30 s pairing window with 1 s ticks. The dialog shows whole seconds left, for example
     * millisUntilFinished = 29500 gives 29. When the window runs out, isNowPairing returns to 0 and
     * unknown sensors are ignored again.
     */
    private void startCountDownTimer() {
        // Pressing a second pair button during a window restarts the 30-second count and, through
        // the caller, replaces isNowPairing with the new slot.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = new CountDownTimer(30 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                showProgressDialog("正在配置中" + millisUntilFinished / 1000);
            }

            @Override
            public void onFinish() {
                dismissProgressDialog();
                isNowPairing = 0;
            }
        }.start();
    }

    /**
     * 左前胎解析
     */
    private void lfTireDataHandler(byte[] manuData,boolean playSound) {
        // MonitorUtil.parseToBean turns the 11-byte payload into display strings, numeric values
        // and a state byte.
        DealBean dealBean = MonitorUtil.parseToBean(manuData);
        tv_lfPressVal.setText(dealBean.getDisP());
        tv_lfTempVal.setText(dealBean.getDisT());
        tv_lfVolVal.setText(dealBean.getDisV());

        boolean needLight = false;
        // A state byte of 1 sends the leak alarm and skips both pressure limit checks; any other
        // value checks pressure against the configured limits.
        if (DetectUtil.byteToInt(dealBean.getStateByte()) == 1) {
            needLight = true;
            SendCmdMessage(250,playSound);
        } else {
            // Example: with a low limit of 30 and a reading of 28 psi, 254 is sent, giving tone 5;
            // a reading of 40 against an upper limit of 36 sends 253, giving tone 1.
            if (AlarmConfigSP.getLowUnitPsi() > dealBean.getPsiVal()) {
                needLight = true;
                SendCmdMessage(254,playSound);
            } else if (AlarmConfigSP.getUppUnitPsi() < dealBean.getPsiVal()) {
                needLight = true;
                SendCmdMessage(253,playSound);
            } else {
                // Clearing happens here at once, while highlighting happens later in the handler,
                // so a field returns to normal on the first good reading.
                ll_lfPress.setSelected(false);
            }
        }

        // Example: a voltage of 2.65 is below 2.70 and sends 252 even if the state byte is 0; a
        // state byte of 2 sends it at any voltage.
        if ((dealBean.getVolVal() < 2.70f) || (DetectUtil.byteToInt(dealBean.getStateByte()) == 2)) {
            needLight = true;
            SendCmdMessage(252,playSound);
        } else {
            ll_lfVol.setSelected(false);
        }

        // Each failing check sends its own message, so one reading can produce up to three alarms,
        // each with its own tone.
        if ((AlarmConfigSP.getTempUnitC() < dealBean.getTempByte()) || (DetectUtil.byteToInt(dealBean.getStateByte()) == 3)) {
            needLight = true;
            SendCmdMessage(255,playSound);
        } else {
            ll_lfTemp.setSelected(false);
        }

        // needLight is true if any check failed; the wheel outline, the pair button and the tire
        // image all switch to their alarm state together.
        lf_wheel.setSelected(needLight);
        btn_lfPair.setSelected(needLight);
        Glide.with(mContext).load(needLight ? R.mipmap.fourtire_lf_d : R.mipmap.fourtire_lf_n).into(iv_fourtire_lf);
    }

    /**
     * 左后胎解析
     */
    private void lbTireDataHandler(byte[] manuData,boolean playSound) {
        // Same checks as the left-front handler, using codes 218 for leak, 222 for low, 221 for
        // high, 220 for voltage and 223 for temperature.
        DealBean dealBean = MonitorUtil.parseToBean(manuData);
        tv_lbPressVal.setText(dealBean.getDisP());
        tv_lbTempVal.setText(dealBean.getDisT());
        tv_lbVolVal.setText(dealBean.getDisV());


        boolean needLight = false;
        if (DetectUtil.byteToInt(dealBean.getStateByte()) == 1) {
            needLight = true;
            SendCmdMessage(218,playSound);
        } else {
            if (AlarmConfigSP.getLowUnitPsi() > dealBean.getPsiVal()) {
                needLight = true;
                SendCmdMessage(222,playSound);
            } else if (AlarmConfigSP.getUppUnitPsi() < dealBean.getPsiVal()) {
                needLight = true;
                SendCmdMessage(221,playSound);
            } else {
                ll_lbPress.setSelected(false);
            }
        }


        if ((dealBean.getVolVal() < 2.70f) || DetectUtil.byteToInt(dealBean.getStateByte()) == 2) {
            needLight = true;
            SendCmdMessage(220,playSound);
        } else {
            ll_lbVol.setSelected(false);
        }

        if ((AlarmConfigSP.getTempUnitC() < dealBean.getTempByte()) || DetectUtil.byteToInt(dealBean.getStateByte()) == 3) {
            needLight = true;
            SendCmdMessage(223,playSound);
        } else {
            ll_lbTemp.setSelected(false);
        }

        lb_wheel.setSelected(needLight);
        btn_lbPair.setSelected(needLight);
        Glide.with(mContext).load(needLight ? R.mipmap.fourtire_lb_d : R.mipmap.fourtire_lb_n).into(iv_fourtire_lb);
    }

    /**
     * 右前胎解析
     */
    private void rfTireDataHandler(byte[] manuData,boolean playSound) {
        // Same checks as the left-front handler, using codes 234 for leak, 238 for low, 237 for
        // high, 236 for voltage and 239 for temperature.
        DealBean dealBean = MonitorUtil.parseToBean(manuData);
        tv_rfPressVal.setText(dealBean.getDisP());
        tv_rfTempVal.setText(dealBean.getDisT());
        tv_rfVolVal.setText(dealBean.getDisV());

        boolean needLight = false;
        if (DetectUtil.byteToInt(dealBean.getStateByte()) == 1) {
            needLight = true;
            SendCmdMessage(234,playSound);
        } else {
            if (AlarmConfigSP.getLowUnitPsi() > dealBean.getPsiVal()) {
                needLight = true;
                SendCmdMessage(238,playSound);
            } else if (AlarmConfigSP.getUppUnitPsi() < dealBean.getPsiVal()) {
                needLight = true;
                SendCmdMessage(237,playSound);
            } else {
                ll_rfPress.setSelected(false);
            }
        }

        if ((dealBean.getVolVal() < 2.70f) || DetectUtil.byteToInt(dealBean.getStateByte()) == 2) {
            needLight = true;
            SendCmdMessage(236,playSound);
        } else {
            ll_rfVol.setSelected(false);
        }

        if ((AlarmConfigSP.getTempUnitC() < dealBean.getTempByte()) || DetectUtil.byteToInt(dealBean.getStateByte()) == 3) {
            needLight = true;
            SendCmdMessage(239,playSound);
        } else {
            ll_rfTemp.setSelected(false);
        }

        rf_wheel.setSelected(needLight);
        btn_rfPair.setSelected(needLight);
        Glide.with(mContext).load(needLight ? R.mipmap.fourtire_rf_d : R.mipmap.fourtire_rf_n).into(iv_fourtire_rf);
    }

    /**
     * 右后胎解析
     */
    private void rbTireDataHandler(byte[] manuData,boolean playSound) {
        // Same checks as the left-front handler, using codes 202 for leak, 206 for low, 205 for
        // high, 204 for voltage and 207 for temperature.
        DealBean dealBean = MonitorUtil.parseToBean(manuData);
        tv_rbPressVal.setText(dealBean.getDisP());
        tv_rbTempVal.setText(dealBean.getDisT());
        tv_rbVolVal.setText(dealBean.getDisV());

        boolean needLight = false;
        if (DetectUtil.byteToInt(dealBean.getStateByte()) == 1) {
            needLight = true;
            SendCmdMessage(202,playSound);
        } else {
            if (AlarmConfigSP.getLowUnitPsi() > dealBean.getPsiVal()) {
                needLight = true;
                SendCmdMessage(206,playSound);
            } else if (AlarmConfigSP.getUppUnitPsi() < dealBean.getPsiVal()) {
                needLight = true;
                SendCmdMessage(205,playSound);
            } else {
                ll_rbPress.setSelected(false);
            }
        }

        if ((dealBean.getVolVal() < 2.70f) || DetectUtil.byteToInt(dealBean.getStateByte()) == 2) {
            needLight = true;
            SendCmdMessage(204,playSound);
        } else {
            ll_rbVol.setSelected(false);
        }

        if ((AlarmConfigSP.getTempUnitC() < dealBean.getTempByte()) || DetectUtil.byteToInt(dealBean.getStateByte()) == 3) {
            needLight = true;
            SendCmdMessage(207,playSound);
        } else {
            ll_rbTemp.setSelected(false);
        }

        rb_wheel.setSelected(needLight);
        btn_rbPair.setSelected(needLight);
        Glide.with(mContext).load(needLight ? R.mipmap.fourtire_rb_d : R.mipmap.fourtire_rb_n).into(iv_fourtire_rb);
    }

    /**
     * Unlike the reset methods, this clears every highlight, including each field and pair button,
     * but leaves the shown values as they are.
     */
    private void cancelTireAlarmDisplay() {
        //重置轮胎报警显示
        lf_wheel.setSelected(false);
        ll_lfPress.setSelected(false);
        ll_lfTemp.setSelected(false);
        ll_lfVol.setSelected(false);
        btn_lfPair.setSelected(false);
        Glide.with(mContext).load(R.mipmap.fourtire_lf_n).into(iv_fourtire_lf);

        lb_wheel.setSelected(false);
        ll_lbPress.setSelected(false);
        ll_lbTemp.setSelected(false);
        ll_lbVol.setSelected(false);
        btn_lbPair.setSelected(false);
        Glide.with(mContext).load(R.mipmap.fourtire_lb_n).into(iv_fourtire_lb);

        rf_wheel.setSelected(false);
        ll_rfPress.setSelected(false);
        ll_rfTemp.setSelected(false);
        ll_rfVol.setSelected(false);
        btn_rfPair.setSelected(false);
        Glide.with(mContext).load(R.mipmap.fourtire_rf_n).into(iv_fourtire_rf);

        rb_wheel.setSelected(false);
        ll_rbPress.setSelected(false);
        ll_rbTemp.setSelected(false);
        ll_rbVol.setSelected(false);
        btn_rbPair.setSelected(false);
        Glide.with(mContext).load(R.mipmap.fourtire_rb_n).into(iv_fourtire_rb);
    }

    /**
     * Registered with MyForegroundService in startForeService and removed in onDestroy, so scan
     * results stop reaching this activity once it is destroyed.
     */
    private final ScanTpmsDataCallback mMonitorScanResult = new ScanTpmsDataCallback() {
        @Override
        public void scanTpmsResult(BluetoothDevice bluetoothDevice, int rssi, ScanRecord scanRecord) {
            Log.d(TAG,"原始数据接收<<---" + DetectUtil.bytesToHexString(scanRecord.getBytes()));
            String macAddr = bluetoothDevice.getAddress();
            // Addresses that fail CRC8.checkMacAddr are dropped before any payload parsing.
            if (!CRC8.checkMacAddr(macAddr)) {
                return;
            }
            byte[] manuData = MonitorUtil.getMatchedSilegyTpmsData(bluetoothDevice, scanRecord.getBytes());
            // The parsers expect exactly 11 bytes; any other length or no match is ignored.
            if (manuData == null || manuData.length != 11) {
                return;
            }
            // Live data plays sound; the same payload is then stored whether or not the address
            // matched a slot, and a later row for an address replaces the earlier one through
            // updateOne.
            decodeRecevieData(macAddr, manuData, true);
            HistoryBeanService.updateOne(new HistoryBean(macAddr, DetectUtil.bytesToHexString(manuData)));
        }

        @Override
        public void scanTpmsFailed(BluetoothDevice bluetoothDevice, int errorCode) {

        }
    };
    /**
     * Makes startForeService do its work at most once per activity instance, even though it is
     * called from several places.
     */
    private boolean hasStartForeService;

    private void requestBasicPermission() {
        // From Android 12 the Bluetooth group is requested first with request code 1; location
        // uses code 2, and onPermissionsDenied tells the two apart by these codes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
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
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwarding to EasyPermissions makes it call onPermissionsGranted or onPermissionsDenied;
        // startForeService then returns early if permissions are still missing.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        startForeService();
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Bluetooth granted: location, if missing, is asked now, and its own answer goes on from here.
        if (requestCode == 1 && !EasyPermissions.hasPermissions(this, PermissionUtils.LOCATION_PERMISSIONS)) {
            requestBasicPermission();
            return;
        }
        // Reached once the needed groups are held; the service start is guarded, so repeating it
        // here is harmless.
        startForeService();
        Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // From Android 12 the enable-Bluetooth prompt needs BLUETOOTH_CONNECT, so without it no
        // prompt is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        startActivityForResult(enableBluetoothIntent, BleUtil.REQUEST_ENABLE_BT);
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Only a permanent denial shows the settings dialog, naming the Bluetooth or location
        // group by request code; a plain denial shows nothing and leaves the monitor waiting.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms) && requestCode == 1) {
            PermissionUtils.showDialog(mContext, "蓝牙相关");
        }

        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms) && requestCode == 2) {
            PermissionUtils.showDialog(mContext, "位置相关");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case BleUtil.REQUEST_ENABLE_BT:
                // Refusing to turn Bluetooth on ends the app through AppUtil.killApp; accepting
                // posts the event that tells the service to start scanning.
                if (resultCode != RESULT_OK) {
                    AppUtil.killApp();
                } else {
                    EventBus.getDefault().post(new EventBusBean(EventTag.Notice_Service_Start_Scan));
                }
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void messageEventBus(EventBusBean bean) {
        switch (bean.getTag()) {
            // A language change rebuilds the activity so the new strings load; onCreate then runs
            // again.
            case CHANGEED_LANGUAGE:
                recreate();
                break;
            case MAC_CONN_ERROR:
                String errorMac = (String) bean.getData();
                // A connection error for a paired sensor blanks that tire's values but keeps its
                // stored address, so it is shown again on its next reading; an address that
                // matches no slot changes nothing.
                if (errorMac.equals(FourTireConfigSP.getMacLF())) {
                    resetLfData();
                } else if (errorMac.equals(FourTireConfigSP.getMacLB())) {
                    resetLbData();
                } else if (errorMac.equals(FourTireConfigSP.getMacRF())) {
                    resetRfData();
                } else if (errorMac.equals(FourTireConfigSP.getMacRB())) {
                    resetRbData();
                }
        }
    }

    @Override
    public void onBackPressed() {
        // Going to the home screen instead of finishing keeps this activity, its callback and its
        // services running.
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        home.addCategory(Intent.CATEGORY_HOME);
        startActivity(home);
    }

    private void startForeService() {
        // Checks permissions without asking for them; the call is retried after each permission
        // answer and each pair click.
        if (MonitorUtil.checkIsNoPermissionWithoutReq(FourTireActivity.this)) {
            return;
        }
        // The flag is set before the service starts, so a later call never registers the callback
        // twice.
        if (hasStartForeService) {
            return;
        }

        hasStartForeService = true;
        MyForegroundService.registerMonitorScanCallback(mMonitorScanResult);
        MonitorUtil.createNotificationChannels(this);
        // The service is started only when it is not already running; the callback is registered
        // either way, so a running service still reports to this activity.
        if (!MonitorUtil.foregroundServiceRunning(this)) {
            serviceIntent = new Intent(mContext, MyForegroundService.class);
            // From Android 8 the service must be started as a foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//运行在Android 8.0 或更高版本，调用该方法以便系统能创建持久后台服务。
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
        }
    }

    /**
     * Set only when this activity started the foreground service, so onDestroy stops it only in
     * that case.
     */
    private Intent serviceIntent;

    @Override
    protected void onDestroy() {
        // Removing the callback first stops scan results from touching views of a destroyed
        // activity.
        MyForegroundService.registerMonitorScanCallback(null);
        if (countDownTimer != null) {
            // Cancelling the timer stops onFinish from hiding a dialog after the activity is gone.
            countDownTimer.cancel();
        }
        if (serviceIntent != null) {
            stopService(serviceIntent);
        }
        if (checkConnServiceIntent != null) {
            stopService(checkConnServiceIntent);
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
