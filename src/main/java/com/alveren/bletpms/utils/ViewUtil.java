/*
 * Shows toasts. showToast takes the application context from App, so callers need no context of
 * their own. Alarm toasts use LENGTH_LONG so they stay up longer.
 */
package com.alveren.bletpms.utils;

import android.content.Context;
import android.widget.Toast;

import com.alveren.bletpms.App;

public class ViewUtil {
    public static void showToast(String message) {
        Toast.makeText(App.getContext(), message, Toast.LENGTH_SHORT).show();
    }

    public static void showAlarmToast(Context context, String alarmMessage) {
        Toast.makeText(context, alarmMessage, Toast.LENGTH_LONG).show();
    }
}
