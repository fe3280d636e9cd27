/*
 * Shows a sign-in screen that takes one location fix, can mark it on a map, and returns a sign-in
 * record to the calling activity. onCreate starts the location client and map search and leaves
 * submit disabled. The location listener fills the shared coordinate, address and title fields,
 * stops the client and enables submit through changeBtn. For a loc type 61 fix, the address
 * arrives later in onGetAddrResult through reverse geocoding. submit copies the fields into a
 * RegistrationVo, which it returns with RESULT_OK, and into a Registration, which it stores with
 * save(this).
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

public class SignActivityNew extends Activity implements View.OnClickListener
{
	/**
	 * closeBdLocation sets this to null once a fix is accepted, so the release in onDestroy is
	 * skipped after that.
	 */
	private LocationClient mLocationClient = null;
	private BDLocationListener LocationListener;
	/**
	 * Latitude and longitude stay 0.0 until the listener accepts a fix; submit sends them as they
	 * are.
	 */
	private double dLatitude;
	private double dLongitude;
	private EditText etRemark;
	/**
	 * Stays empty until a loc type 161 fix or a non-empty reverse geocode address fills it; submit
	 * sends whatever it holds at that moment.
	 */
	private String strAddress = "";
	private MKSearch mSearch = null;	
	private String strRemark = "";
	private long lgTime = 0;
	/**
	 * Holds the fix's getTime() string, which submit sends as the record title.
	 */
	private String strTitle = "";
	
	private TextView tvGps;
	private AnimationDrawable frameAnimation;
	
	private MapView mMapView = null;
	private MapController mMapController = null;
	private MyLocationOverlay myLocationOverlay = null;
	private LocationData mLocData = null;
	/**
	 * Read once in onCreate from MyApp.getLoadMap(). When it is false, mMapView stays null and
	 * every map call below is skipped.
	 */
	private boolean mShowMap = false;
	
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
		// The start is posted to the view's queue, so it runs after onCreate returns rather than
		// inside it.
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
		// Submit stays disabled until changeBtn runs after an accepted fix, so the coordinates are
		// filled before submit can run.
		imageButton2.setEnabled(false);
		imageButton2.setOnClickListener(this);
		// The sign-in time is when this screen opened, not when the fix arrived. submit sends this
		// value.
		lgTime = System.currentTimeMillis();
		
	}

	/**
	 * Starts the location client with the listener registered, then sets up MKSearch so that
	 * reverse geocoding can run later for loc type 61 fixes. mBMapManager is started only when it
	 * is non-null.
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
		// Fixes are requested every 5000 ms, but closeBdLocation stops the client after the first
		// accepted one, so only one fix is ever used.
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
	 * Only loc types 161 and 61 are handled. A null location or any other type is ignored, the
	 * client keeps scanning and submit stays disabled.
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
					// Stopping the client here means later scans are not delivered, so this fix is
					// the one submit uses.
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
					// This runs after changeBtn, so the address replaces the fixed success text
					// that changeBtn set.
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
					// In this branch the fixed success text stays on screen until onGetAddrResult
					// replaces it.
					changeBtn();
					
					// No address in this fix, so look it up from the coordinates
					GeoPoint geoPoint = new GeoPoint((int) (dLatitude * 1E6),(int) (dLongitude* 1E6));
					// The answer arrives asynchronously in SignMKSearchListener.onGetAddrResult,
					// so submit may run before strAddress is filled.
					mSearch.reverseGeocode(geoPoint);
				}
			}
		}

		public void onReceivePoi(BDLocation location) 
		{
			
		}
		
	}
   
    /**
     * Only onGetAddrResult does any work; every other search callback has an empty body.
     */
    private class SignMKSearchListener implements MKSearchListener{
		public void onGetDrivingRouteResult(MKDrivingRouteResult result, int error) {
			
		}
		public void onGetAddrResult(MKAddrInfo res, int error) {
			// Only results of type 1 are handled, and the error code is not read; a failed lookup
			// delivers no result. An empty address leaves strAddress as it was and shows a fixed
			// message instead.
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
	 * Enables submit, replaces the animated background with a static icon and shows a fixed
	 * success message. Setting the background to 0 removes the animation drawable from the view,
	 * even in the 61 branch, where the animation has not been stopped first.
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
	 * Releases the client only when it is non-null and started. Afterwards both the client and
	 * listener fields are null, so a second call does nothing.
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
	 * Called only when mShowMap is true. It makes the map visible at zoom level 12 with click
	 * handling and built-in zoom controls.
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
     * Builds a new overlay on each call. The overlay is added and the map centred only when both
     * coordinates are more than 1 degree from zero; latitude 0.5, for example, skips both steps.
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
		// GeoPoint takes integer micro-degrees: 39.915 * 1E6 = 39915000.0, which the cast turns
		// into 39915000, dropping any fraction.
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
	 * mMapView is null when no map is shown, so only the activity's own onResume runs then.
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
		// This is the same release as closeBdLocation. A client already closed after a fix is null
		// here.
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

		// Releases the search object created in initBdMap.
		if (mSearch != null) 
		{
			mSearch.destory();
		}
		
		if (mMapView != null) 
		{
			mMapView.destroy();
		}

		// frameAnimation is assigned in onCreate. It may still be running here if no fix arrived
		// before the screen closed.
		if (frameAnimation.isRunning()) 
		{
			frameAnimation.stop();
		}		

		super.onDestroy();
	}

	/**
	 * A click from any other view id matches neither case and is ignored.
	 */
	public void onClick(View v) {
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
	 * Reads the trimmed remark, which may be empty, and copies the same values into two objects: a
	 * RegistrationVo returned to the caller and a Registration stored with save(this). The button
	 * is enabled only by changeBtn, so the coordinates and title come from a fix. strAddress can
	 * still be empty if reverse geocoding has not answered yet.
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
		// Both objects get sync value 3.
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
		// 普通签到类实行RegistrationVo传值到父Activity中
		bundle.putSerializable("personVo", vo);
		Intent intent = new Intent();
		intent.putExtras(bundle);
		// RESULT_OK is what sets this screen apart from SignActivityQuick, which returns the same
		// payload under RESULT_SIGNINFO.
		this.setResult(Activity.RESULT_OK, intent);
		finish();
	}	
}
