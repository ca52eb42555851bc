package com.alveren.bletpms.greendao.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alveren.bletpms.App;
import com.alveren.bletpms.bean.HistoryBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 历史数据：每个 MAC 地址一行，保存最后一帧数据和收到的时间
 */
public class HistoryBeanService {
    private static final String TABLE = "history";

    private static class DbHelper extends SQLiteOpenHelper {
        DbHelper() {
            super(App.getContext(), "tpms.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE
                    + " (mac_addr TEXT PRIMARY KEY, scan_data TEXT NOT NULL, time INTEGER NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public static List<HistoryBean> findAllList() {
        List<HistoryBean> list = new ArrayList<>();
        try (DbHelper helper = new DbHelper();
             Cursor cursor = helper.getReadableDatabase().query(TABLE,
                     new String[]{"mac_addr", "scan_data", "time"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                list.add(new HistoryBean(cursor.getString(0), cursor.getString(1), cursor.getLong(2)));
            }
        }
        return list;
    }

    public static void updateOne(HistoryBean bean) {
        ContentValues values = new ContentValues();
        values.put("mac_addr", bean.getMacAddr());
        values.put("scan_data", bean.getScanData());
        values.put("time", bean.getTime());
        try (DbHelper helper = new DbHelper()) {
            helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }
}
