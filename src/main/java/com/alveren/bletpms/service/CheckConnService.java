package com.alveren.bletpms.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.alveren.bletpms.bean.HistoryBean;
import com.alveren.bletpms.bean.event.EventBusBean;
import com.alveren.bletpms.bean.event.EventTag;
import com.alveren.bletpms.greendao.service.HistoryBeanService;

import org.greenrobot.eventbus.EventBus;

/**
 * 每分钟检查一次：十分钟未收到数据的传感器发出 MAC_CONN_ERROR
 */
public class CheckConnService extends Service {
    private static final long CHECK_PERIOD = 60 * 1000L;
    private static final long LOST_AFTER = 10 * 60 * 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable checkTask = new Runnable() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            for (HistoryBean bean : HistoryBeanService.findAllList()) {
                if (now - bean.getTime() > LOST_AFTER) {
                    EventBus.getDefault().post(new EventBusBean<>(EventTag.MAC_CONN_ERROR, bean.getMacAddr()));
                }
            }
            handler.postDelayed(this, CHECK_PERIOD);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        handler.postDelayed(checkTask, CHECK_PERIOD);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(checkTask);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
