/*
 * Routes each launch to the main screen, the guide or login, then closes itself so it never stays
 * on the back stack.
 */
package com.example.oa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.example.oa.util.MyApp;

/**
 * 启动页：应用已打开时回到主界面(并打开推送目标)，首次运行进入引导页，否则进入登录
 */
public class WelcomeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent();
		if (((MyApp) getApplication()).isOpen) {
			intent.setClass(this, MainActivity.class);
			intent.putExtra("isFromWel", true);
		} else if (getSharedPreferences("USER_INFO", Context.MODE_PRIVATE).getBoolean("is_ShowGuide", true)) {
			intent.setClass(this, GuideActivity.class);
		} else {
			intent.setClass(this, LoginActivity.class);
		}
		startActivity(intent);
		finish();
	}
}
