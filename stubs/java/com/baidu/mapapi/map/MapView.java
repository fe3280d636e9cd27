// Stand-in for the Baidu map SDK's map view, written from the app's calls.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/** A plain frame that keeps its controller and overlays; no map is drawn. */
public class MapView extends FrameLayout {
	private final MapController mController = new MapController();
	private final List<MyLocationOverlay> mOverlays = new ArrayList<MyLocationOverlay>();
	private boolean mZoomControls;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return mController;
	}

	public List<MyLocationOverlay> getOverlays() {
		return mOverlays;
	}

	public void setBuiltInZoomControls(boolean on) {
		mZoomControls = on;
	}

	public void refresh() {
		invalidate();
	}

	/**
	 * Empty here; Baidu's MapView pauses, resumes and releases its map rendering in these.
	 */
	public void onResume() {
	}

	public void onPause() {
	}

	public void destroy() {
	}
}
