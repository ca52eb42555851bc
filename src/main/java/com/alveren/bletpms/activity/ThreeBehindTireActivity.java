/*
 * Shows live pressure, temperature and voltage for three tire sensors (left front, right front and
 * back) and lets the user pair each slot with a sensor address. Advertisements arrive through a
 * callback registered with MyForegroundService. Each valid 11-byte payload is routed by address to
 * a per-tire handler and stored in history. Each alarm condition found is queued as a numeric code
 * on recDataHandler, which highlights the reading and, for live data, plays a sound and shows a
 * notice. Pairing is driven by isNowPairing and a 30-second countdown, and the first address
 * matching no stored slot while it is non-zero is saved for that slot. Permissions are asked in
 * two steps, Bluetooth then location, and the foreground service is started only once they are
 * held.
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
import com.alveren.bletpms.configSP.ThreeBehindTireConfigSP;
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
 * EasyPermissions delivers permission answers to onPermissionsGranted and onPermissionsDenied.
 * onBackPressed sends the user home instead of finishing, so this screen and its scan callback
 * stay alive.
 */
public class ThreeBehindTireActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks{

    private static final String TAG = ThreeBehindTireActivity.class.getSimpleName();

    private Context mContext;
    /**
     * Plays alarm sounds, posts alarm notifications and shows the floating alarm window on behalf
     * of recDataHandler.
     */
    private TmpsManager mTmpsManager;
    /**
     * One pairing countdown shared by all three slots. startCountDownTimer cancels the previous
     * timer before replacing it, and a successful pairing or onDestroy cancels it too.
     */
    private CountDownTimer countDownTimer;
    /**
     * Set only when startForeService launches the service itself, so onDestroy stops only a
     * service that this screen started.
     */
    private Intent serviceIntent;
    /**
     * Kept so onDestroy can stop the connection-check service started in onCreate.
     */
    private Intent checkConnServiceIntent;
    @BindView(R.id.titleBar)
    RelativeLayout titleBar;
    @BindView(R.id.lf_wheel)
    LinearLayout lf_wheel;
    @BindView(R.id.ll_lfPress)
    LinearLayout ll_lfPress;
    @BindView(R.id.tv_lfPressUnit)
    TextView tv_lfPressUnit;
    @BindView(R.id.tv_lfPressVal)
    TextView tv_lfPressVal;
    @BindView(R.id.ll_lfTemp)
    LinearLayout ll_lfTemp;
    @BindView(R.id.tv_lfTempUnit)
    TextView tv_lfTempUnit;
    @BindView(R.id.tv_lfTempVal)
    TextView tv_lfTempVal;
    @BindView(R.id.ll_lfVol)
    LinearLayout ll_lfVol;
    @BindView(R.id.tv_lfVolVal)
    TextView tv_lfVolVal;
    @BindView(R.id.btn_lfPair)
    Button btn_lfPair;
    @BindView(R.id.iv_threebehindtire_lf)
    ImageView iv_threebehindtire_lf;
    @BindView(R.id.rf_wheel)
    LinearLayout rf_wheel;
    @BindView(R.id.ll_rfPress)
    LinearLayout ll_rfPress;
    @BindView(R.id.tv_rfPressUnit)
    TextView tv_rfPressUnit;
    @BindView(R.id.tv_rfPressVal)
    TextView tv_rfPressVal;
    @BindView(R.id.ll_rfTemp)
    LinearLayout ll_rfTemp;
    @BindView(R.id.tv_rfTempUnit)
    TextView tv_rfTempUnit;
    @BindView(R.id.tv_rfTempVal)
    TextView tv_rfTempVal;
    @BindView(R.id.ll_rfVol)
    LinearLayout ll_rfVol;
    @BindView(R.id.tv_rfVolVal)
    TextView tv_rfVolVal;
    @BindView(R.id.btn_rfPair)
    Button btn_rfPair;
    @BindView(R.id.iv_threebehindtire_rf)
    ImageView iv_threebehindtire_rf;
    @BindView(R.id.b_wheel)
    LinearLayout b_wheel;
    @BindView(R.id.ll_bPress)
    LinearLayout ll_bPress;
    @BindView(R.id.tv_bPressUnit)
    TextView tv_bPressUnit;
    @BindView(R.id.tv_bPressVal)
    TextView tv_bPressVal;
    @BindView(R.id.ll_bTemp)
    LinearLayout ll_bTemp;
    @BindView(R.id.tv_bTempUnit)
    TextView tv_bTempUnit;
    @BindView(R.id.tv_bTempVal)
    TextView tv_bTempVal;
    @BindView(R.id.ll_bVol)
    LinearLayout ll_bVol;
    @BindView(R.id.tv_bVolVal)
    TextView tv_bVolVal;
    @BindView(R.id.btn_bPair)
    Button btn_bPair;
    @BindView(R.id.iv_threebehindtire_b)
    ImageView iv_threebehindtire_b;
    /**
     * Latches after the first successful startForeService, so the callback is registered and the
     * service started once, however many times pair clicks or permission results call it.
     */
    private boolean hasStartForeService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this)
                .statusBarDarkFont(false)
                .init();
        // ButterKnife.bind must follow setContentView, and every later step that touches titleBar
        // or the tire views depends on that binding.
        setContentView(R.layout.activity_main_threebehindtire);
        ButterKnife.bind(this);
        mContext = this;
        //初始化EventBus
        EventBus.getDefault().register(this);
        //初始化TmpsManager
        mTmpsManager = new TmpsManager(getBaseContext());

        MonitorUtil.initTitleBar(mContext, titleBar);
        //请求白名单
        WhiteListUtil.startAutoStartActivity(ThreeBehindTireActivity.this);
        //验证蓝牙可用
        BleUtil.verifyBluetooth(ThreeBehindTireActivity.this);
        //权限申请
        requestBasicPermission();
        //取消轮胎报警显示
        cancelTireAlarmDisplay();
        //启动定时检测服务
        checkConnServiceIntent = new Intent(mContext, CheckConnService.class);
        startService(checkConnServiceIntent);

        // Returns early without setting its latch if permissions are still missing; the permission
        // callbacks call it again later.
        startForeService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Units are reapplied on every resume, so a change made in SettingsActivity shows as soon
        // as the user returns.
        MonitorUtil.setDisplayPressUnit(tv_lfPressUnit, tv_rfPressUnit,tv_bPressUnit);
        MonitorUtil.setDisplayTempUnit(tv_lfTempUnit, tv_rfTempUnit,tv_bTempUnit);

        // Redraws the last stored reading of each sensor with isAlarm false, so highlights
        // reappear without replaying sounds or notifications.
        setHistoryData();
        initParams();
    }

    private void initParams() {
        // A slot with no stored address keeps the button's layout text; otherwise the button shows
        // the paired address.
        if(!TextUtils.isEmpty(ThreeBehindTireConfigSP.getMacLF())){
            btn_lfPair.setText(ThreeBehindTireConfigSP.getMacLF());
        }
        if(!TextUtils.isEmpty(ThreeBehindTireConfigSP.getMacRF())){
            btn_rfPair.setText(ThreeBehindTireConfigSP.getMacRF());
        }
        if(!TextUtils.isEmpty(ThreeBehindTireConfigSP.getMacB())){
            btn_bPair.setText(ThreeBehindTireConfigSP.getMacB());
        }
    }

    private void setHistoryData() {
        // Each HistoryBean holds a sensor address and its last payload as a hex string, written by
        // scanTpmsResult. decodeRecevieData routes it the same way as a live packet.
        List<HistoryBean> listHistory = HistoryBeanService.findAllList();
        for (HistoryBean historyBean : listHistory) {
            //呈现到界面
            decodeRecevieData(historyBean.getMacAddr(), DetectUtil.HexString2Bytes(historyBean.getScanData()), false);
            //呈现到界面
            decodeRecevieData(historyBean.getMacAddr(), DetectUtil.HexString2Bytes(historyBean.getScanData()), false);
        }
    }

    /**
     * Which slot is waiting for a sensor: 0 none, 1 left front, 2 right front, 3 back. The pair
     * clicks set it, and it returns to 0 on success or when the countdown ends.
     */
    private int isNowPairing = 0;
    /**
     * Receives each advertisement that MyForegroundService forwards once startForeService has
     * registered it; onDestroy registers null in its place.
     */
    private final ScanTpmsDataCallback mMonitorScanResult = new ScanTpmsDataCallback() {
        @Override
        public void scanTpmsResult(BluetoothDevice device, int rssi, ScanRecord record) {

            Log.d(TAG, "原始数据接收<<---" + DetectUtil.bytesToHexString(record.getBytes()));

            //检查Mac地址
            String macAddr = device.getAddress();
            //检查广播数据规则
            if(!CRC8.checkMacAddr(macAddr)){
                // An address rejected by CRC8.checkMacAddr is dropped before any parsing.
                return;
            }

            //取出有效广播数据
            byte[] scanRecord = record.getBytes();
            //加出有效解析数据
            byte[] bytes = MonitorUtil.getMatchedSilegyTpmsData(device, scanRecord);
            if(null == bytes){
                return;
            }
            // Only an extracted payload of exactly 11 bytes is accepted. Null or any other length
            // is ignored, so neither the display nor the history sees it.
            if(bytes.length != 11){
                return;
            }

            //匹配解析数据
            decodeRecevieData(macAddr, bytes, true);

            //保存到数据库
            HistoryBeanService.updateOne(new HistoryBean(macAddr, DetectUtil.bytesToHexString(bytes)));
        }

        @Override
        public void scanTpmsFailed(BluetoothDevice device, int errorCode) {
        }
    };

    /**
     * Stored addresses are checked first, so a sensor already paired to one slot always goes there
     * and cannot be paired to a second slot. Only an address that matches no slot reaches the
     * switch, and with isNowPairing at 0 it is ignored.
     */
    private void decodeRecevieData(String address, byte[] bytes, boolean isAlarm){

        //对比Mac地址
        if(address.equals(ThreeBehindTireConfigSP.getMacLF())){
            lfTireDataHandler(bytes, isAlarm);
            return;
        }
        if(address.equals(ThreeBehindTireConfigSP.getMacRF())){
            rfTireDataHandler(bytes, isAlarm);
            return;
        }
        if(address.equals(ThreeBehindTireConfigSP.getMacB())){
            bTireDataHandler(bytes, isAlarm);
            return;
        }

        //判断配对状态
        switch (isNowPairing){
            case 1:
                // Saving first makes the next packet from this address match the checks above.
                // Cancelling the countdown keeps its onFinish from running after the dialog has
                // already been closed here.
                ThreeBehindTireConfigSP.saveMacLF(address);
                dismissProgressDialog();
                isNowPairing = 0;
                ViewUtil.showToast("配对成功");
                btn_lfPair.setText(address);
                if(null != countDownTimer) countDownTimer.cancel();
                // The packet that completed pairing is shown at once.
                lfTireDataHandler(bytes, isAlarm);
                break;
            case 2:
                ThreeBehindTireConfigSP.saveMacRF(address);
                dismissProgressDialog();
                isNowPairing = 0;
                ViewUtil.showToast("配对成功");
                btn_rfPair.setText(address);
                if(null != countDownTimer) countDownTimer.cancel();
                rfTireDataHandler(bytes, isAlarm);
                break;
            case 3:
                ThreeBehindTireConfigSP.saveMacB(address);
                dismissProgressDialog();
                isNowPairing = 0;
                ViewUtil.showToast("配对成功");
                btn_bPair.setText(address);
                if(null != countDownTimer) countDownTimer.cancel();
                bTireDataHandler(bytes, isAlarm);
                break;
        }

    }

    /**
     * 开启消息队列执行单元
     * @param cmdMessage
     * @param isAlarm
     */
    public void SendCmdMessage(int cmdMessage, boolean isAlarm) {
        Message message = new Message();
        message.what = cmdMessage;
        message.obj = isAlarm;
        recDataHandler.sendMessage(message);
    }

    /**
     * 处理报警消息
     */
    final Handler recDataHandler = new Handler() {
        // alarmMessage and playMp3Index persist across messages, so a code not listed in the
        // switch reuses the previous values.
        String alarmMessage = "";
        int playMp3Index = 0;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            boolean isAlarm = (boolean) msg.obj;
            // Each code selects the alarm text, the reading layout to highlight and the sound
            // index; the codes come from the three tire handlers.
            switch (msg.what) {
                //左前轮
                case 250: alarmMessage = getString(R.string.lfLeakAlarm); ll_lfPress.setSelected(true); playMp3Index = 0; break;
                case 253: alarmMessage = getString(R.string.lfAlarm); ll_lfPress.setSelected(true); playMp3Index = 1; break;
                case 254: alarmMessage = getString(R.string.lfAlarm); ll_lfPress.setSelected(true); playMp3Index = 5; break;
                case 255: alarmMessage = getString(R.string.lfTempAlarm); ll_lfTemp.setSelected(true); playMp3Index = 0; break;
                case 252: alarmMessage = getString(R.string.lfVolAlarm); ll_lfVol.setSelected(true); playMp3Index = 0; break;

                //右前轮
                case 234: alarmMessage = getString(R.string.rfLeakAlarm); ll_rfPress.setSelected(true); playMp3Index = 0; break;
                case 237: alarmMessage = getString(R.string.rfAlarm); ll_rfPress.setSelected(true); playMp3Index = 3; break;
                case 238: alarmMessage = getString(R.string.rfAlarm); ll_rfPress.setSelected(true); playMp3Index = 7; break;
                case 239: alarmMessage = getString(R.string.rfTempAlarm); ll_rfTemp.setSelected(true); playMp3Index = 0; break;
                case 236: alarmMessage = getString(R.string.rfVolAlarm); ll_rfVol.setSelected(true); playMp3Index = 0; break;

                //后轮
                case 170: alarmMessage = getString(R.string.bLeakAlarm); ll_bPress.setSelected(true); playMp3Index = 0; break;
                case 173: alarmMessage = getString(R.string.bAlarm); ll_bPress.setSelected(true); playMp3Index = 10; break;
                case 174: alarmMessage = getString(R.string.bAlarm); ll_bPress.setSelected(true); playMp3Index = 12; break;
                case 175: alarmMessage = getString(R.string.bTempAlarm); ll_bTemp.setSelected(true); playMp3Index = 0; break;
                case 172: alarmMessage = getString(R.string.bVolAlarm); ll_bVol.setSelected(true); playMp3Index = 0; break;
            }
            // History replays stop here: the highlight above is applied, but no sound,
            // notification or floating window is shown.
            if (!isAlarm) return;

            //播放报警音
            mTmpsManager.playAlarm(playMp3Index);
            // A notification is posted when AppCon.HadForeGround is false; otherwise a toast is
            // shown.
            if (!AppCon.HadForeGround) {
                mTmpsManager.showAlarmNoti(mContext, alarmMessage);
            } else {
                ViewUtil.showAlarmToast(mContext, alarmMessage);
            }
            //悬浮窗
            mTmpsManager.showSuspendAlarm(alarmMessage);
        }
    };


    /**
     * Each pair button first checks permissions and returns without pairing if any are missing. It
     * then calls startForeService so that scan results can reach this screen.
     */
    @OnClick({R.id.btn_lfPair, R.id.btn_rfPair, R.id.btn_bPair, R.id.exit, R.id.setting})
    public void onViewClick(View v) {

        switch (v.getId()) {
            case R.id.exit:
                startActivity(new Intent(mContext, ThreeBehindTireStudyActivity.class));
                break;
            case R.id.btn_lfPair:

                if(MonitorUtil.checkIsNoPermission(ThreeBehindTireActivity.this)) return;

                //启动权限服务
                startForeService();

                clickLFPair();
                break;
            case R.id.btn_rfPair:

                if(MonitorUtil.checkIsNoPermission(ThreeBehindTireActivity.this)) return;

                //启动权限服务
                startForeService();

                clickRFPair();
                break;
            case R.id.btn_bPair:

                if(MonitorUtil.checkIsNoPermission(ThreeBehindTireActivity.this)) return;

                //启动权限服务
                startForeService();

                clickBPair();
                break;
            case R.id.setting:
                Intent intent = new Intent();
                intent.setClass(mContext, SettingsActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * An empty slot starts pairing at once. A paired slot asks for confirmation, then clears the
     * display and the stored address before starting, because otherwise decodeRecevieData would
     * route the old sensor to its slot and never reach the pairing switch. Starting while another
     * slot is pairing replaces both the timer and the slot number.
     */
    private void clickLFPair() {
        if (TextUtils.isEmpty(ThreeBehindTireConfigSP.getMacLF())) {
            //开始倒计时
            startCountDownTimer();
            isNowPairing = 1;  //需要配对
        } else {
            ConCanlContentDialog conCanlContentDialog = new ConCanlContentDialog(mContext, "已配对，是否需要重新配对");
            conCanlContentDialog.setOnConfirmListener((view) -> {
                conCanlContentDialog.dismiss();
                //重置轮胎数据
                resetLfData();
                //初始化配置
                ThreeBehindTireConfigSP.saveMacLF("");
                startCountDownTimer();
                isNowPairing = 1;  //需要配对
            });
            conCanlContentDialog.setOnCancelListener((view) -> {
                conCanlContentDialog.dismiss();
            });
            conCanlContentDialog.show();
        }
    }
    /**
     * Returns the left-front wheel to its idle image and placeholder values; also called when
     * MAC_CONN_ERROR names this sensor.
     */
    private void resetLfData(){
        lf_wheel.setSelected(false);
        Glide.with(mContext).load(R.mipmap.threebehindtire_lf_n).into(iv_threebehindtire_lf);
        tv_lfPressVal.setText("---");
        tv_lfTempVal.setText("---");
        tv_lfVolVal.setText("---");
    }
    private void clickRFPair() {
        if (TextUtils.isEmpty(ThreeBehindTireConfigSP.getMacRF())) {
            //开始倒计时
            startCountDownTimer();
            isNowPairing = 2;
        } else {
            ConCanlContentDialog conCanlContentDialog = new ConCanlContentDialog(mContext, "已配对，是否需要重新配对");
            conCanlContentDialog.setOnConfirmListener((view) -> {
                conCanlContentDialog.dismiss();
                //重置轮胎数据
                resetRfData();
                //初始化配置
                ThreeBehindTireConfigSP.saveMacRF("");
                startCountDownTimer();
                isNowPairing = 2;
            });
            conCanlContentDialog.setOnCancelListener((view) -> {
                conCanlContentDialog.dismiss();
            });
            conCanlContentDialog.show();
        }
    }
    private void resetRfData(){
        rf_wheel.setSelected(false);
        Glide.with(mContext).load(R.mipmap.threebehindtire_rf_n).into(iv_threebehindtire_rf);
        tv_rfPressVal.setText("---");
        tv_rfTempVal.setText("---");
        tv_rfVolVal.setText("---");
    }

    private void clickBPair() {
        if (TextUtils.isEmpty(ThreeBehindTireConfigSP.getMacB())) {
            //开始倒计时
            startCountDownTimer();
            isNowPairing = 3;
        } else {
            ConCanlContentDialog conCanlContentDialog = new ConCanlContentDialog(mContext, "已配对，是否需要重新配对");
            conCanlContentDialog.setOnConfirmListener((view) -> {
                conCanlContentDialog.dismiss();
                //重置轮胎数据
                resetBData();
                //初始化配置
                ThreeBehindTireConfigSP.saveMacB("");
                startCountDownTimer();
                isNowPairing = 3;
            });
            conCanlContentDialog.setOnCancelListener((view) -> {
                conCanlContentDialog.dismiss();
            });
            conCanlContentDialog.show();
        }
    }
    private void resetBData(){
        b_wheel.setSelected(false);
        Glide.with(mContext).load(R.mipmap.threebehindtire_b_n).into(iv_threebehindtire_b);
        tv_bPressVal.setText("---");
        tv_bTempVal.setText("---");
        tv_bVolVal.setText("---");
    }

    /**
     * Runs for 30 s with 1 s ticks, and each tick reshows the progress dialog with the whole
     * seconds left; for example, 12400 ms remaining shows 12. If it ends without a pairing,
     * isNowPairing returns to 0 and unknown addresses are ignored again.
     */
    private void startCountDownTimer() {
        if(null != countDownTimer) countDownTimer.cancel();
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
     * Parses the payload with MonitorUtil.parseToBean, shows its display strings, then checks
     * pressure, voltage and temperature in turn. Each group queues its own code, so one packet can
     * queue up to three messages.
     */
    private void lfTireDataHandler(byte[] scanResult, boolean isAlarm) {
        DealBean dealBean = MonitorUtil.parseToBean(scanResult);
        //显示解析数据
        tv_lfPressVal.setText(dealBean.getDisP());
        tv_lfTempVal.setText(dealBean.getDisT());
        tv_lfVolVal.setText(dealBean.getDisV());

        // This becomes true when any alarm was raised. It selects the wheel, the button and the
        // "_d" image.
        boolean needLight = false;

        //胎压漏处理
        if(DetectUtil.byteToInt(dealBean.getStateByte()) == 1){
            // A state byte of 1 takes this branch and skips the pressure limit checks entirely.
            SendCmdMessage(250, isAlarm);
            needLight = true;
        } else {
            //上下限报警
            if (AlarmConfigSP.getLowUnitPsi() > dealBean.getPsiVal()) {  //低压报警
                // The low limit is tested before the high one, so at most one pressure code is
                // queued. For example, with limits of 30 and 40, a reading of 28 queues 254 and a
                // reading of 45 queues 253.
                SendCmdMessage(254, isAlarm);
                needLight = true;
            } else if (AlarmConfigSP.getUppUnitPsi() < dealBean.getPsiVal()) {   //高压报警
                SendCmdMessage(253, isAlarm);
                needLight = true;
            } else {
                // Only in-range pressure clears the highlight here; an alarm sets it later in
                // handleMessage.
                ll_lfPress.setSelected(false);
            }
        }

        //默认轮胎没电压
        if(dealBean.getVolVal() < 2.7f || DetectUtil.byteToInt(dealBean.getStateByte()) == 2){
            // Voltage below 2.7 or a state byte of 2 raises the voltage code regardless of the
            // pressure result; for example, 2.6 queues 252 even when pressure is in range.
            SendCmdMessage(252, isAlarm);
            needLight = true;
        } else {
            ll_lfVol.setSelected(false);
        }

        // Compares the configured limit with the raw temperature byte from DealBean; a state byte
        // of 3 forces the alarm too.
        if (AlarmConfigSP.getTempUnitC() < dealBean.getTempByte() || (DetectUtil.byteToInt(dealBean.getStateByte()) == 3)) {
            //高温报警
            SendCmdMessage(255, isAlarm);
            needLight = true;
        } else {
            ll_lfTemp.setSelected(false);
        }

        //轮胎报警状态
        lf_wheel.setSelected(needLight);
        // These are set directly, so they change before the queued messages highlight the
        // individual readings.
        btn_lfPair.setSelected(needLight);
        Glide.with(mContext).load(needLight?R.mipmap.threebehindtire_lf_d:R.mipmap.threebehindtire_lf_n).into(iv_threebehindtire_lf);
    }

    /**
     * Same flow as lfTireDataHandler for the right-front slot: codes 234, 238 and 237 for
     * pressure, 236 for voltage and 239 for temperature.
     */
    private void rfTireDataHandler(byte[] scanResult, boolean isAlarm) {
        DealBean dealBean = MonitorUtil.parseToBean(scanResult);
        //显示解析数据
        tv_rfPressVal.setText(dealBean.getDisP());
        tv_rfTempVal.setText(dealBean.getDisT());
        tv_rfVolVal.setText(dealBean.getDisV());

        boolean needLight = false;


        //胎压漏处理
        if(DetectUtil.byteToInt(dealBean.getStateByte()) == 1){
            SendCmdMessage(234, isAlarm);
            needLight = true;
        } else {
            //上下限报警
            if (AlarmConfigSP.getLowUnitPsi() > dealBean.getPsiVal()) {  //低压报警
                SendCmdMessage(238, isAlarm);
                needLight = true;
            } else if (AlarmConfigSP.getUppUnitPsi() < dealBean.getPsiVal()) {   //高压报警
                SendCmdMessage(237, isAlarm);
                needLight = true;
            } else {
                ll_rfPress.setSelected(false);
            }
        }


        //默认轮胎没电压
        if(dealBean.getVolVal() < 2.7f || DetectUtil.byteToInt(dealBean.getStateByte()) == 2){
            SendCmdMessage(236, isAlarm);
            needLight = true;
        } else {
            ll_rfVol.setSelected(false);
        }

        if (AlarmConfigSP.getTempUnitC() < dealBean.getTempByte() || DetectUtil.byteToInt(dealBean.getStateByte()) == 3) {
            //高温报警
            SendCmdMessage(239, isAlarm);
            needLight = true;
        } else {
            ll_rfTemp.setSelected(false);
        }

        //轮胎报警状态
        rf_wheel.setSelected(needLight);
        btn_rfPair.setSelected(needLight);
        Glide.with(mContext).load(needLight?R.mipmap.threebehindtire_rf_d:R.mipmap.threebehindtire_rf_n).into(iv_threebehindtire_rf);
    }

    /**
     * Same flow as lfTireDataHandler for the back slot: codes 170, 174 and 173 for pressure, 172
     * for voltage and 175 for temperature.
     */
    private void bTireDataHandler(byte[] scanResult, boolean isAlarm) {
        DealBean dealBean = MonitorUtil.parseToBean(scanResult);
        //显示解析数据
        tv_bPressVal.setText(dealBean.getDisP());
        tv_bTempVal.setText(dealBean.getDisT());
        tv_bVolVal.setText(dealBean.getDisV());

        boolean needLight = false;

        //胎压漏处理
        if(DetectUtil.byteToInt(dealBean.getStateByte()) == 1){
            SendCmdMessage(170, isAlarm);
            needLight = true;
        } else {
            //上下限报警
            if (AlarmConfigSP.getLowUnitPsi() > dealBean.getPsiVal()) {  //低压报警
                SendCmdMessage(174, isAlarm);
                needLight = true;
            } else if (AlarmConfigSP.getUppUnitPsi() < dealBean.getPsiVal()) {   //高压报警
                SendCmdMessage(173, isAlarm);
                needLight = true;
            } else {
                ll_bPress.setSelected(false);
            }
        }


        //默认轮胎没电压
        if(dealBean.getVolVal() < 2.7f || DetectUtil.byteToInt(dealBean.getStateByte()) == 2){
            SendCmdMessage(172, isAlarm);
            needLight = true;
        } else {
            ll_bVol.setSelected(false);
        }

        if (AlarmConfigSP.getTempUnitC() < dealBean.getTempByte() || DetectUtil.byteToInt(dealBean.getStateByte()) == 3) {
            //高温报警
            SendCmdMessage(175, isAlarm);
            needLight = true;
        } else {
            ll_bTemp.setSelected(false);
        }

        //轮胎报警状态
        b_wheel.setSelected(needLight);
        btn_bPair.setSelected(needLight);
        Glide.with(mContext).load(needLight?R.mipmap.threebehindtire_b_d:R.mipmap.threebehindtire_b_n).into(iv_threebehindtire_b);
    }

    /**
     * 取消轮胎报警显示
     */
    private void cancelTireAlarmDisplay(){
        // Clears every highlight and loads the idle image for all three wheels; onCreate calls it
        // before any data arrives.
        lf_wheel.setSelected(false);
        ll_lfPress.setSelected(false);
        ll_lfTemp.setSelected(false);
        ll_lfVol.setSelected(false);
        btn_lfPair.setSelected(false);
        Glide.with(mContext).load(R.mipmap.threebehindtire_lf_n).into(iv_threebehindtire_lf);

        rf_wheel.setSelected(false);
        ll_rfPress.setSelected(false);
        ll_rfTemp.setSelected(false);
        ll_rfVol.setSelected(false);
        btn_rfPair.setSelected(false);
        Glide.with(mContext).load(R.mipmap.threebehindtire_rf_n).into(iv_threebehindtire_rf);

        b_wheel.setSelected(false);
        ll_bPress.setSelected(false);
        ll_bTemp.setSelected(false);
        ll_bVol.setSelected(false);
        btn_bPair.setSelected(false);
        Glide.with(mContext).load(R.mipmap.threebehindtire_b_n).into(iv_threebehindtire_b);
    }


    /**
     * On Android 12 and above, Bluetooth permissions are asked first under request code 1.
     * Location, under code 2, is asked when that step is complete. Below Android 12, only location
     * is asked.
     */
    private void requestBasicPermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (EasyPermissions.hasPermissions(this, PermissionUtils.BLUETOOTH_PERMISSIONS)) {
                Log.i("","已获取BLE权限");
            }else {
                EasyPermissions.requestPermissions(this,
                        "请给予蓝牙相关权限",
                        1,
                        PermissionUtils.BLUETOOTH_PERMISSIONS
                );
                // location is asked once this is granted (onPermissionsGranted): Android drops a
                // second request made while one is open
                return;
            }
        }

        // Reached directly below Android 12, or once the Bluetooth permissions are already held.
        if (EasyPermissions.hasPermissions(this,PermissionUtils.LOCATION_PERMISSIONS)) {
            Log.i("","已获取位置权限");
        }else {
            EasyPermissions.requestPermissions(this,
                    "请给予位置相关权限",
                    2,
                    PermissionUtils.LOCATION_PERMISSIONS
            );
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        // Called after every answer; startForeService does nothing until the permissions it checks
        // are all held.
        startForeService();
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Bluetooth granted: location, if missing, is asked now, and its own answer goes on from here.
        if (requestCode == 1 && !EasyPermissions.hasPermissions(this, PermissionUtils.LOCATION_PERMISSIONS)) {
            requestBasicPermission();
            return;
        }
        // Both steps are done at this point, so the service is started and the user is asked to
        // turn Bluetooth on.
        startForeService();
        //启用蓝牙
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // From Android 12 on, the enable-Bluetooth request is only sent while BLUETOOTH_CONNECT is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The answer returns through onActivityResult under BleUtil.REQUEST_ENABLE_BT.
        startActivityForResult(enableBtIntent, BleUtil.REQUEST_ENABLE_BT);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only a permanent denial shows the settings dialog, naming the Bluetooth group for code 1
        // and location for code 2; other denials do nothing here.
        if(EasyPermissions.somePermissionPermanentlyDenied(this,perms) && requestCode == 1){
            PermissionUtils.showDialog(mContext,"蓝牙相关");
        }

        if(EasyPermissions.somePermissionPermanentlyDenied(this,perms) && requestCode == 2){
            PermissionUtils.showDialog(mContext,"位置相关");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Turning Bluetooth on tells the service through EventBus to start scanning; declining
        // ends the app through AppUtil.killApp.
        if(requestCode == BleUtil.REQUEST_ENABLE_BT){
            if (resultCode == RESULT_OK){
                EventBus.getDefault().post(new EventBusBean<>(EventTag.Notice_Service_Start_Scan));
            } else {
                AppUtil.killApp();
            }
        }
    }

    /**
     * Runs on the main thread, so views can be reset directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void messageEventBus(EventBusBean dataEventBus){
        switch (dataEventBus.getTag()){
            case CHANGEED_LANGUAGE:
                // Rebuilds the screen so the new language strings are loaded.
                recreate();
                break;
            case MAC_CONN_ERROR:
                // The data is cast to String. An address matching no slot falls through to break
                // and changes nothing.
                String macAddr = (String) dataEventBus.getData();

                if(macAddr.equals(ThreeBehindTireConfigSP.getMacLF())){
                    //重置轮胎数据
                    resetLfData();
                    return;
                }

                if(macAddr.equals(ThreeBehindTireConfigSP.getMacRF())){
                    //重置轮胎数据
                    resetRfData();
                    return;
                }

                if(macAddr.equals(ThreeBehindTireConfigSP.getMacB())){
                    //重置轮胎数据
                    resetBData();
                    return;
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Goes to the home screen instead of finishing, so onDestroy does not run and the service
        // callback stays registered.
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        home.addCategory(Intent.CATEGORY_HOME);
        startActivity(home);
    }

    private void startForeService() {

        // Missing permissions return before the latch is set, so a later call can still succeed.
        if(MonitorUtil.checkIsNoPermissionWithoutReq(this)) return;

        if(hasStartForeService) return;

        hasStartForeService = true;

        //向服务注册接收监听设备广播事件
        MyForegroundService.registerMonitorScanCallback(mMonitorScanResult);
        //创建通知渠道
        MonitorUtil.createNotificationChannels(ThreeBehindTireActivity.this);
        // A service that is already running is not started again; serviceIntent then stays null,
        // so onDestroy leaves that service running.
        if (!MonitorUtil.foregroundServiceRunning(ThreeBehindTireActivity.this)) {
            serviceIntent = new Intent(mContext, MyForegroundService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android 8 on, startForegroundService is used, and the service must then
                // call startForeground itself within a short time.
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
        }
    }

    @Override
    protected void onDestroy() {
        //取消服务接收监听设备广播事件
        MyForegroundService.registerMonitorScanCallback(null);
        //取消倒计时
        if(null != countDownTimer) countDownTimer.cancel();
        if(null != serviceIntent) stopService(serviceIntent);
        if(null != checkConnServiceIntent) stopService(checkConnServiceIntent);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
