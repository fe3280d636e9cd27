/*
 * Runs a sign-in screen that waits for a single location fix, can show it on a map and hands the
 * resulting record back under result code RESULT_SIGNINFO. onCreate starts location scanning and
 * search and keeps the submit button disabled. The location listener stores coordinates, title
 * and, for loc type 161, the address in shared fields, then stops the client and calls changeBtn.
 * A loc type 61 fix triggers a reverse geocode whose answer fills strAddress in onGetAddrResult.
 * submit builds a RegistrationVo for the caller and a Registration that it stores with save(this).
 */
package com.example.oa.sign;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.example.oa.R;
import com.example.oa.bean.Registration;
import com.example.oa.util.MyApp;
import com.example.oa.vo.RegistrationVo;

/**
 * Sign-in screen built on the same layout and flow as SignActivityNew. It differs only in
 * returning its RegistrationVo with RESULT_SIGNINFO instead of RESULT_OK.
 */
public class SignActivityQuick extends Activity implements View.OnClickListener
{
	/**
	 * Becomes null after closeBdLocation accepts a fix, which makes the matching release in
	 * onDestroy a no-op.
	 */
	private LocationClient mLocationClient = null;
	private BDLocationListener LocationListener;
	/**
	 * Both coordinates keep their default 0.0 until a fix is accepted.
	 */
	private double dLatitude;
	private double dLongitude;
	private EditText etRemark;
	/**
	 * Filled by a loc type 161 fix or by a non-empty reverse geocode answer, and otherwise left
	 * empty when submit reads it.
	 */
	private String strAddress = "";
	private MKSearch mSearch = null;	
	private String strRemark = "";
	private long lgTime = 0;
	/**
	 * Set from the fix's getTime() string and sent as the record title.
	 */
	private String strTitle = "";
	
	private TextView tvGps;
	private AnimationDrawable frameAnimation;
	
	private MapView mMapView = null;
	private MapController mMapController = null;
	private MyLocationOverlay myLocationOverlay = null;
	private LocationData mLocData = null;
	/**
	 * Taken from MyApp.getLoadMap() in onCreate. When it is false, no MapView is set up and the
	 * map calls are skipped.
	 */
	private boolean mShowMap = false;
	/**
	 * submit finishes with this code and back with RESULT_CANCELED, so the caller can tell a
	 * completed sign-in from a cancel.
	 */
	public static final int RESULT_SIGNINFO = 10;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_activity_new);
		etRemark = (EditText) this.findViewById(R.id.newSign_edit);
		tvGps = (TextView) this.findViewById(R.id.newSign_gps);
		
		MyApp myApp = (MyApp)this.getApplication();
		mShowMap = myApp.getLoadMap();
		
		final ImageView img = (ImageView) findViewById(R.id.newSign_imageLocation);
		img.setBackgroundResource(R.anim.animationlocation);
		frameAnimation = (AnimationDrawable) img.getBackground();
		// Posting defers the start until after onCreate has returned.
		img.post(new Runnable() {
			
			public void run() {
				frameAnimation.start();
			}
		});
		
		initBdMap();
		if(mShowMap == true)
		{
			initMapview();
		}
		
		ImageButton imageButton = (ImageButton) this.findViewById(R.id.newSign_title_btnBack);
		imageButton.setOnClickListener(this);
		
		ImageButton imageButton2 = (ImageButton) this.findViewById(R.id.newSign_bottom_btnNewSign);
		// Submit is enabled only by changeBtn after an accepted fix, so submit always has
		// coordinates from a fix.
		imageButton2.setEnabled(false);
		imageButton2.setOnClickListener(this);
		lgTime = System.currentTimeMillis();
		
	}

	/**
	 * Registers the listener and starts location scanning, then initialises MKSearch with a result
	 * listener so that later reverse geocoding has somewhere to report. mBMapManager is started
	 * only if it exists.
	 */
	public void initBdMap()
	{
		MyApp app = (MyApp)this.getApplication();
		mLocationClient = new LocationClient(this);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setAddrType("all");
		option.setCoorType("bd09ll");
		option.setServiceName("com.baidu.location.service_v2.9");
		option.setPriority(1);
		option.setProdName("demolocSDK");
		// Scans repeat every 5000 ms until closeBdLocation stops the client after the first
		// accepted fix.
		option.setScanSpan(5000);
		option.disableCache(true);
		mLocationClient.setLocOption(option);
		LocationListener = new myBDLocationListener();
		mLocationClient.registerLocationListener(LocationListener);
		mLocationClient.start();		
		
		if (app.mBMapManager != null) 
		{
			app.mBMapManager.start();
		}	
        mSearch = new MKSearch();
        SignMKSearchListener mkSearchListener = new SignMKSearchListener();
        mSearch.init(app.mBMapManager, mkSearchListener);		
	}
	
	/**
	 * Acts only on loc types 161 and 61. A null location or any other type changes nothing, and
	 * scanning continues with submit still disabled.
	 */
	class myBDLocationListener implements BDLocationListener
	{

		public void onReceiveLocation(BDLocation bdLocation)
		{
			if(bdLocation!=null)
			{
				if(bdLocation.getLocType()==161)
				{
					dLongitude = bdLocation.getLongitude();
					dLatitude = bdLocation.getLatitude();
					strAddress = bdLocation.getAddrStr();
					strTitle = bdLocation.getTime();
					// The client is stopped at once, so no later scan overwrites these values.
					closeBdLocation();
					if (frameAnimation.isRunning()) 
					{
						frameAnimation.stop();
					}
					
					if(mShowMap == true)
					{
						setMapview(dLatitude,dLongitude);
					}
					
					changeBtn();
					// Because this follows changeBtn, the address overwrites the fixed success
					// message.
					tvGps.setText(strAddress);
				}
				else if(bdLocation.getLocType()==61)
				{
					dLongitude = bdLocation.getLongitude();
					dLatitude = bdLocation.getLatitude();
					strTitle = bdLocation.getTime();
					closeBdLocation();
					if(mShowMap == true)
					{
						setMapview(dLatitude,dLongitude);
					}
					// The success message from changeBtn stays shown until the geocode answer
					// replaces it.
					changeBtn();
					
					// No address in this fix, so look it up from the coordinates
					GeoPoint geoPoint = new GeoPoint((int) (dLatitude * 1E6),(int) (dLongitude* 1E6));
					// The result comes back later through onGetAddrResult, and submit may run
					// before it does.
					mSearch.reverseGeocode(geoPoint);
				}
			}
		}

		public void onReceivePoi(BDLocation location) 
		{
			
		}
		
	}
   
    /**
     * Of the search callbacks, only onGetAddrResult has a body.
     */
    private class SignMKSearchListener implements MKSearchListener{
		public void onGetDrivingRouteResult(MKDrivingRouteResult result, int error) {
			
		}
		public void onGetAddrResult(MKAddrInfo res, int error) {
			// Only type 1 results change the display; a failed lookup delivers no result. An
			// empty address keeps the previous strAddress and shows a fixed message.
			if (res != null && res.type == 1) 
			{	
				if (frameAnimation.isRunning()) 
				{
					frameAnimation.stop();
				}	
				if(!TextUtils.isEmpty(res.strAddr))
				{
					strAddress = res.strAddr;
					tvGps.setText(strAddress);
				}
				else
				{
					tvGps.setText("无法获取到城市信息");
				}	
			}				
		}
		public void onGetPoiDetailSearchResult(int type, int error) {
			
		}
		public void onGetPoiResult(MKPoiResult result, int type, int error) {
			
		}
		public void onGetTransitRouteResult(MKTransitRouteResult result, int error) {
			
		}
		public void onGetWalkingRouteResult(MKWalkingRouteResult result, int error) {
			
		}
		public void onGetBusDetailResult(MKBusLineResult result, int error) {
			
		}
		public void onGetSuggestionResult(MKSuggestionResult result, int error) {
			
		}
		public void onGetShareUrlResult(MKShareUrlResult result, int type, int error) {
			
		}
    }
	
	/**
	 * Turns on submit, swaps the animated background for a static location icon and shows a fixed
	 * success text. Clearing the background also removes the animation in the 61 branch, where it
	 * is not stopped.
	 */
	public void changeBtn()
	{
		ImageButton imageButton2 = (ImageButton) this.findViewById(R.id.newSign_bottom_btnNewSign);
		imageButton2.setEnabled(true);
		ImageView img = (ImageView) findViewById(R.id.newSign_imageLocation);
		img.setBackgroundResource(0);
		img.setImageResource(R.drawable.icon_location);
		tvGps.setText("定位成功");
	}

	/**
	 * Does nothing unless the client is non-null and started. Once both fields are nulled,
	 * repeated calls return without effect.
	 */
	public void closeBdLocation()
	{
		if(mLocationClient!=null)
		{
			if(mLocationClient.isStarted()==true)
			{
				mLocationClient.unRegisterLocationListener(LocationListener);
				mLocationClient.stop();
				LocationListener = null;
				mLocationClient = null;
			}
		}		
	}

	/**
	 * Runs only when the map is enabled. It shows the MapView at zoom 12 with click handling and
	 * zoom buttons on.
	 */
	public void initMapview()
	{
        mMapView = (MapView) findViewById(R.id.newSign_bdMapView);
        mMapView.setVisibility(View.VISIBLE);
        mMapController = mMapView.getController();
        mMapController.setZoom(12);
        mMapController.enableClick(true);
        mMapView.setBuiltInZoomControls(true);          
	}
	
    /**
     * Creates a new overlay on every call. It is added and the map centred only if the absolute
     * values of both latitude and longitude exceed 1.0; longitude 0.8, for example, leaves the map
     * untouched.
     */
    public void setMapview(double Latitude,double Longitude)
    {
		myLocationOverlay = new MyLocationOverlay(mMapView);
		myLocationOverlay.setMarker(null);
		myLocationOverlay.setLocationMode(MyLocationOverlay.LocationMode.NORMAL);
		mMapView.getOverlays().remove(myLocationOverlay);
		
		mLocData = new LocationData();
		mLocData.latitude = Latitude;
		mLocData.longitude = Longitude;
		// The conversion is to integer micro-degrees: 116.404 * 1E6 = 116404000.0, cast to
		// 116404000.
		GeoPoint geoPoint = new GeoPoint((int)(mLocData.latitude * 1E6), (int)(mLocData.longitude * 1E6));
		if(Math.abs(mLocData.latitude)>1.0 && Math.abs(mLocData.longitude)>1.0)
		{
			mMapView.getOverlays().add(myLocationOverlay);
			myLocationOverlay.enableCompass();			
			myLocationOverlay.setData(mLocData);
			mMapView.refresh();
			mMapController.setCenter(geoPoint);
		}
    }
	
	/**
	 * With no map shown, mMapView is null and only super.onResume runs.
	 */
	protected void onResume() 
	{
		if(mMapView!=null)
		{
			mMapView.onResume();
		}
		
		super.onResume();
	}
	
	protected void onPause() 
	{
		if(mMapView!=null)
		{
			mMapView.onPause();
		}

		super.onPause();
	}
	
	@Override
	protected void onDestroy() 
	{
		if(mLocationClient!=null)
		{
			if(mLocationClient.isStarted()==true)
			{
				mLocationClient.unRegisterLocationListener(LocationListener);
				mLocationClient.stop();
				LocationListener = null;
				mLocationClient = null;
			}
		}

		// Frees the MKSearch instance built in initBdMap.
		if (mSearch != null) 
		{
			mSearch.destory();
		}
		
		if (mMapView != null) 
		{
			mMapView.destroy();
		}

		// The animation can still be running if the screen closes before any fix is accepted.
		if (frameAnimation.isRunning()) 
		{
			frameAnimation.stop();
		}		

		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Ids other than the two buttons are ignored.
		switch (v.getId()) {
		case R.id.newSign_title_btnBack:
			this.back();
			break;
		case R.id.newSign_bottom_btnNewSign:
			this.submit();
			break;
		}		
	}

	public void back() 
	{
		// No data is returned.
		this.setResult(RESULT_CANCELED);
		finish();
	}
	
	/**
	 * Trims the remark, which may be empty, and writes the same values into a RegistrationVo for
	 * the caller and a Registration stored with save(this). Submit is reachable only after
	 * changeBtn, so the coordinates and title come from a fix, while strAddress may still be empty
	 * if the geocode answer is pending.
	 */
	public void submit() 
	{
		
		MyApp myApp = (MyApp)this.getApplication();
		strRemark = etRemark.getText().toString().trim();
		
		RegistrationVo vo = new RegistrationVo();
		Registration report = new Registration();
		vo.setRemarks(strRemark);
		vo.setAddr(strAddress);
		vo.setTime(lgTime);
		vo.setTitle(strTitle);
		vo.setLatitude(dLatitude);
		vo.setLongitude(dLongitude);
		vo.setUserId(String.valueOf(myApp.getUserID()));
		vo.setName(myApp.getName());
		vo.setHeadUrl(myApp.getUserPicUrl());
		// Both objects carry sync value 3.
		vo.setIsSync(3);
		
		report.setRemarks(strRemark);
		report.setAddr(strAddress);
		report.setTime(lgTime);
		report.setTitle(strTitle);
		report.setLatitude(dLatitude);
		report.setLongitude(dLongitude);
		report.setUserId(String.valueOf(myApp.getUserID()));
		report.setName(myApp.getName());
		report.setHeadUrl(myApp.getUserPicUrl());
		report.setIsSync(3);
		report.save(this);
		
		Bundle bundle = new Bundle();
		// 签到信息以RegistrationVo传值到父Activity中
		bundle.putSerializable("personVo", vo);
		Intent intent = new Intent();
		intent.putExtras(bundle);
		// RESULT_SIGNINFO (10) replaces RESULT_OK here; this is the only difference from
		// SignActivityNew's submit.
		this.setResult(RESULT_SIGNINFO, intent);
		finish();
	}	
}
