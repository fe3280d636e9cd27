/*
 * Shows the app label from the package manager and the client version from MyApp, which reads it
 * from ServiceUrl. The back button only finishes the screen.
 */
package com.example.oa.setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.example.oa.R;
import com.example.oa.util.MyApp;

/**
 * 关于：应用名称和客户端版本号
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity);

		TextView tvName = (TextView) findViewById(R.id.about_tv_name);
		// loadLabel returns the manifest's application label, resolved for the current locale.
		tvName.setText(getApplicationInfo().loadLabel(getPackageManager()));
		TextView tvVersion = (TextView) findViewById(R.id.about_tv_version);
		tvVersion.setText("版本号：" + ((MyApp) getApplication()).getVersion());
	}

	public void onClick_about_back(View v) {
		finish();
	}
}
