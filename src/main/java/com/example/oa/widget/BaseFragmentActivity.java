/*
 * Subclasses share the ImageLoader singleton through a protected field. Each activity takes the
 * singleton when it is constructed.
 */
package com.example.oa.widget;

import android.support.v4.app.FragmentActivity;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Base of the app's activities: gives them the shared image loader (initialised by MyApp).
 */
public class BaseFragmentActivity extends FragmentActivity {

	protected ImageLoader imageLoader = ImageLoader.getInstance();
}
