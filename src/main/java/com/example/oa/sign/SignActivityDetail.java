/*
 * Shows one sign-in record passed as the personVo extra: name, time, address, remarks and, when
 * map loading is enabled, a marker on a Baidu map. Records opened from home are first swapped for
 * the matching local registration row. For records not yet marked full, GetSignTask fetches the
 * complete record from the location/get service, and the screen is redrawn when it arrives. The
 * map view exists only when enabled, so every lifecycle hook checks it for null before forwarding.
 */
package com.example.oa.sign;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.example.oa.R;
import com.example.oa.util.MyApp;
import com.example.oa.util.TimeUtil;
import com.example.oa.vo.RegistrationVo;
import com.example.oa.webservice.ClientRequest;
import com.example.oa.webservice.ServiceUrl;
import com.orm.androrm.DatabaseAdapter;
import com.orm.androrm.Where;
import com.orm.androrm.statement.SelectStatement;
import com.orm.androrm.statement.Statement;
import com.orm.androrm.tovo.CreateVoBySqlite;

import java.util.List;

import org.json.JSONObject;

/**
 * 签到详情：签到人、时间、地址(及地图上的位置)和备注
 */
public class SignActivityDetail extends Activity
{
	private MapView mMapView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_activity_detail);

		RegistrationVo vo = (RegistrationVo) getIntent().getSerializableExtra("personVo");
		// 从首页或推送进入时只有签到ID，从本地签到表补全
		if (getIntent().getBooleanExtra("isFromHome", false))
		{
			vo = queryFromDb(vo);
		}

		if (((MyApp) getApplication()).getLoadMap())
		{
			mMapView = (MapView) findViewById(R.id.signDetail_bdMapView);
			mMapView.setVisibility(View.VISIBLE);
			// Zoom level 12 is set once; later redraws only move the centre.
			mMapView.getController().setZoom(12);
		}
		showSign(vo);
		// 列表、首页和推送中的签到不含备注(isFull为0)，从服务器获取完整详情
		if (vo.getIsFull() == 0 && !TextUtils.isEmpty(vo.getSignId()))
		{
			new GetSignTask().execute(vo);
		}
	}

	private void showSign(RegistrationVo vo)
	{
		((TextView) findViewById(R.id.signDetail_name)).setText(vo.getName());
		// The time line is written only when lgTime is set, so a record without it keeps the
		// layout's default text.
		if (!TextUtils.isEmpty(vo.lgTime))
		{
			((TextView) findViewById(R.id.signDetail_time)).setText("时间：" + TimeUtil.getStrTimeFromLong(vo.getTime(), "yyyy-MM-dd kk:mm"));
		}
		((TextView) findViewById(R.id.signDetail_addr)).setText("地址：" + (TextUtils.isEmpty(vo.getAddr()) ? "无地址" : vo.getAddr()));
		((TextView) findViewById(R.id.signDetail_remark)).setText("备注：" + (TextUtils.isEmpty(vo.getRemarks()) ? "无" : vo.getRemarks()));

		if (mMapView != null)
		{
			LocationData locData = new LocationData();
			locData.latitude = vo.getLatitude();
			locData.longitude = vo.getLongitude();
			MyLocationOverlay overlay = new MyLocationOverlay(mMapView);
			overlay.setData(locData);
			// Clearing before adding means a second showSign call, after the server reply,
			// replaces the marker instead of stacking another.
			mMapView.getOverlays().clear();
			mMapView.getOverlays().add(overlay);
			mMapView.refresh();
			// GeoPoint takes microdegrees, so a latitude of 31.5 becomes 31500000.
			mMapView.getController().setCenter(new GeoPoint((int) (locData.latitude * 1E6), (int) (locData.longitude * 1E6)));
		}
	}

	/**
	 * location/get：按签到ID取签到详情，失败时保留已显示的内容
	 */
	class GetSignTask extends AsyncTask<RegistrationVo, Integer, RegistrationVo>
	{
		@Override
		protected RegistrationVo doInBackground(RegistrationVo... params) {
			MyApp app = (MyApp) getApplication();
			ServiceUrl su = new ServiceUrl(SignActivityDetail.this, "location", "get");
			su.setServiceKey("user_id", "rand_code", "id");
			su.setServiceValue(String.valueOf(app.getUserID()), app.getRandCode(), params[0].getSignId());
			String json = new ClientRequest(getApplicationContext()).getJson(su.getServiceValue());
			try {
				JSONObject obj = new JSONObject(json);
				// Only code 40200 is accepted; any other code, a missing info object or unparsable
				// text ends in null.
				if (obj.optInt("code") != 40200)
				{
					return null;
				}
				JSONObject info = obj.getJSONObject("info");
				// The passed record is updated in place rather than copied, then marked full.
				RegistrationVo vo = params[0];
				// The server time is in seconds and is scaled to milliseconds, e.g. 1400000000
				// becomes 1400000000000.
				vo.setTime(info.optLong("time") * 1000);
				vo.setName(info.optString("username"));
				vo.setAddr(info.optString("address"));
				vo.setRemarks(info.optString("content"));
				vo.setLatitude(info.optDouble("latitude", 0));
				vo.setLongitude(info.optDouble("longitude", 0));
				vo.setIsFull(1);
				return vo;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(RegistrationVo vo) {
			// Runs on the UI thread, so redrawing the views here is allowed.
			if (vo != null)
			{
				showSign(vo);
			}
		}
	}

	/**
	 * 按签到ID查本地签到表，查不到时保留传入的vo
	 */
	private RegistrationVo queryFromDb(RegistrationVo vo)
	{
		SelectStatement ss = new SelectStatement();
		ss.from("registration");
		Where where = new Where();
		where.and(new Statement("strSignId", "=", vo.getSignId()));
		ss.where(where);

		DatabaseAdapter dbAdapter = DatabaseAdapter.getInstance(getApplicationContext());
		dbAdapter.open();
		Cursor cursor = dbAdapter.query(ss);
		List<RegistrationVo> list = CreateVoBySqlite.cursor2VOList(cursor, RegistrationVo.class);
		cursor.close();
		dbAdapter.close();
		// Only the first matching row is used when several share the ID.
		return list.isEmpty() ? vo : list.get(0);
	}

	public void onClick_signDetail_back(View v) {
		finish();
	}

	@Override
	protected void onResume() {
		if (mMapView != null)
		{
			mMapView.onResume();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (mMapView != null)
		{
			mMapView.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mMapView != null)
		{
			mMapView.destroy();
		}
		super.onDestroy();
	}
}
