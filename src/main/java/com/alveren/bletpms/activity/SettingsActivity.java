package com.alveren.bletpms.activity;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.alveren.bletpms.R;
import com.alveren.bletpms.bean.event.EventBusBean;
import com.alveren.bletpms.bean.event.EventTag;
import com.alveren.bletpms.configSP.AlarmConfigSP;
import com.alveren.bletpms.utils.ViewUtil;

import org.greenrobot.eventbus.EventBus;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

/**
 * 设置：显示单位、报警值、语言
 */
public class SettingsActivity extends BaseActivity {
    @BindView(R.id.rg_press)
    RadioGroup rg_press;
    @BindView(R.id.rg_temp)
    RadioGroup rg_temp;
    @BindView(R.id.rg_language)
    RadioGroup rg_language;
    @BindView(R.id.et_low_psi)
    EditText et_low_psi;
    @BindView(R.id.et_high_psi)
    EditText et_high_psi;
    @BindView(R.id.et_high_temp)
    EditText et_high_temp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        ButterKnife.bind(this);

        // 单位按钮在 RadioGroup 中的顺序即单位的值
        ((RadioButton) rg_press.getChildAt(AlarmConfigSP.getPressUnit())).setChecked(true);
        ((RadioButton) rg_temp.getChildAt(AlarmConfigSP.getTempUnit())).setChecked(true);
        rg_language.check("en".equals(AlarmConfigSP.getLanguage()) ? R.id.rb_en : R.id.rb_zh);
        et_low_psi.setText(String.valueOf(AlarmConfigSP.getLowUnitPsi()));
        et_high_psi.setText(String.valueOf(AlarmConfigSP.getUppUnitPsi()));
        et_high_temp.setText(String.valueOf(AlarmConfigSP.getTempUnitC()));

        rg_press.setOnCheckedChangeListener((group, checkedId) ->
                AlarmConfigSP.savePressUnit(group.indexOfChild(findViewById(checkedId))));
        rg_temp.setOnCheckedChangeListener((group, checkedId) ->
                AlarmConfigSP.saveTempUnit(group.indexOfChild(findViewById(checkedId))));
        rg_language.setOnCheckedChangeListener((group, checkedId) -> {
            AlarmConfigSP.saveLanguage(checkedId == R.id.rb_en ? "en" : "zh");
            // 已打开的界面重建，本界面也以新语言重建
            EventBus.getDefault().post(new EventBusBean<>(EventTag.CHANGEED_LANGUAGE));
            recreate();
        });
    }

    /**
     * 三个报警值都是数字才保存
     */
    @OnClick(R.id.btn_save)
    public void onSaveClick() {
        int lowPsi;
        int highPsi;
        int highTempC;
        try {
            lowPsi = Integer.parseInt(et_low_psi.getText().toString().trim());
            highPsi = Integer.parseInt(et_high_psi.getText().toString().trim());
            highTempC = Integer.parseInt(et_high_temp.getText().toString().trim());
        } catch (NumberFormatException e) {
            ViewUtil.showToast(getString(R.string.limit_invalid));
            return;
        }
        AlarmConfigSP.saveLowUnitPsi(lowPsi);
        AlarmConfigSP.saveUppUnitPsi(highPsi);
        AlarmConfigSP.saveTempUnitC(highTempC);
        ViewUtil.showToast(getString(R.string.saved));
    }
}
