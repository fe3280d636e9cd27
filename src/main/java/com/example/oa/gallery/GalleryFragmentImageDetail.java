/*
 * One page of the gallery pager. newInstance packs the remote URL, the PictureVo and the mode into
 * the fragment arguments, and onActivityCreated reads them back to pick the image source. Mode 1
 * loads the vo's local path as a file URI, and any other mode uses the url argument unchanged.
 * Both loading and the tap-to-toggle text go through the host, which must be a
 * GalleryActivityDetail.
 */
package com.example.oa.gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.example.oa.R;
import com.example.oa.vo.PictureVo;
import com.example.oa.widget.ImageViewTouch;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * 图片浏览的一页：mode为0时显示网络图片picUrl，为1时显示vo的本地图片；单击显示或隐藏标题和说明
 */
public class GalleryFragmentImageDetail extends Fragment {

	private ImageViewTouch mImageView;

	public static GalleryFragmentImageDetail newInstance(String picUrl, PictureVo vo, int mode) {
		GalleryFragmentImageDetail fragment = new GalleryFragmentImageDetail();
		Bundle args = new Bundle();
		args.putString("url", picUrl);
		args.putSerializable("vo", vo);
		args.putInt("mode", mode);
		// Arguments survive the framework recreating the fragment, which constructor fields would
		// not.
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mImageView = (ImageViewTouch) inflater.inflate(R.layout.gallery_fragment_image_detail, container, false);
		mImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((GalleryActivityDetail) getActivity()).showText();
			}
		});
		return mImageView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = getArguments();
		String strUri = args.getString("url");
		if (args.getInt("mode") == 1) {
			strUri = "file://" + ((PictureVo) args.getSerializable("vo")).getPath();
		}
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.empty_photo)
				.showImageForEmptyUri(R.drawable.empty_photo)
				.showImageOnFail(R.drawable.fail_photo).cacheOnDisc(true)
				.cacheInMemory(true).build();
		((GalleryActivityDetail) getActivity()).getImageFetcher().displayImage(strUri, mImageView, options);
	}
}
