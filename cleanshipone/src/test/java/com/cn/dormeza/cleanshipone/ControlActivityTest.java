package com.cn.dormeza.cleanshipone;

import android.app.Activity;

import com.cn.dormeza.ScreenTest;
import com.cn.dormeza.cleanshipone.activity.ControlActivity;

public class ControlActivityTest extends ScreenTest {

    @Override
    protected Class<? extends Activity> screenClass() {
        return ControlActivity.class;
    }

    @Override
    protected String cameraControl() {
        return "rockerView_carm";
    }
}
