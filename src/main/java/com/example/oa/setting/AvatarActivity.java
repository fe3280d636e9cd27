/*
 * Lets the user pick a camera shot or a gallery image and hands the chosen image URI back to the
 * calling activity under the extra "Photo_Uri". The camera path saves to one fixed temp file on
 * external storage, and onActivityResult turns that file into a URI. The gallery path passes on
 * the URI that the picker returns. A touch outside the window layout, a back press and a
 * successful result all finish the activity with the same fade transition. On devices below
 * Honeycomb the title and both rows get restyled.
 */
package com.example.oa.setting;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.oa.R;

import java.io.File;

/**
 * 从相机或相册获取头像图片
 */
public class AvatarActivity extends Activity {

	private LinearLayout winLayout;
	/**
	 * Fixed camera target, built once in onCreate; onActivityResult reads this same field for the
	 * camera case, so both must point at the same path.
	 */
	private File tempFile;
	private static final String TEMP_PHOTO_DIR = "/yewu/temp/";
	private static final int REQUEST_CODE_PHOTO = 1;
	private static final int REQUEST_CODE_GALLERY = 2;
	private String path = Environment.getExternalStorageDirectory()
			+ TEMP_PHOTO_DIR;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.avatar_activity);

		tempFile = new File(path, "temp.jpg");

		TextView tvCamera = (TextView) findViewById(R.id.avatar_activity_tv_camera);
		tvCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An old file is deleted so the camera writes a fresh image; if there is no file,
				// its parent directory is created so the camera app has somewhere to write.
				if (tempFile.exists()) {
					tempFile.delete();
				} else {
					File curFileDir = tempFile.getParentFile();
					curFileDir.mkdirs();
				}
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// With EXTRA_OUTPUT set, the camera saves the image to tempFile, which is why the
				// camera case in onActivityResult ignores the returned Intent.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
				AvatarActivity.this.startActivityForResult(intent,
						REQUEST_CODE_PHOTO);
			}
		});
		TextView tvAlbum = (TextView) findViewById(R.id.avatar_activity_tv_album);
		tvAlbum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						"image/*");
				AvatarActivity.this.startActivityForResult(intent,
						REQUEST_CODE_GALLERY);
			}
		});

		winLayout = (LinearLayout) findViewById(R.id.avatar_activity_linear_window);

		LinearLayout linear = (LinearLayout) findViewById(R.id.avatar_activity_linear);
		linear.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returns false so the touch is not consumed; the activity only closes when the
				// touch falls outside winLayout.
				if ((winLayout != null)) {
					if (!inRangeOfView(winLayout, event)) {
						AvatarActivity.this.finish();
						exitTransition();
					}
				}
				return false;
			}
		});

		if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) < android.os.Build.VERSION_CODES.HONEYCOMB) {
			TextView tvTitle = (TextView) findViewById(R.id.avatar_activity_tv_title);
			tvTitle.setPadding(15, 15, 0, 15);
			tvTitle.setBackgroundResource(android.R.color.background_dark);
			tvTitle.setTextColor(getResources().getColor(R.color.white));

			findViewById(R.id.avatar_activity_top_divider).setVisibility(
					View.GONE);
			tvCamera.setBackgroundResource(R.drawable.list_selector_background);
			tvCamera.setPadding(15, 15, 0, 15);
			tvAlbum.setBackgroundResource(R.drawable.list_selector_background);
			tvAlbum.setPadding(15, 15, 0, 15);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed picks leave the activity open so the user can choose again.
		if (resultCode == RESULT_OK) {
			Intent intent = new Intent();
			Uri uri;
			switch (requestCode) {
			case REQUEST_CODE_PHOTO:
				uri = Uri.fromFile(tempFile);
				intent.putExtra("Photo_Uri", uri);
				break;
			case REQUEST_CODE_GALLERY:
				// If the picker returns no Intent, the caller still gets RESULT_OK but with no
				// "Photo_Uri" extra.
				if (data != null) {
					uri = data.getData();
					intent.putExtra("Photo_Uri", uri);
				}
				break;
			}
			this.setResult(RESULT_OK, intent);
			this.finish();
			// overridePendingTransition has to follow finish() directly to replace the default
			// exit animation.
			exitTransition();
		}

	}

	@Override
	public void onBackPressed() {
		this.finish();
		exitTransition();
	}

	/**
	 * Returns true when the event point lies within the view's on-screen rectangle, edges
	 * included; e.g. a 300x150 view at (100,200) accepts (400,350) but rejects (401,350).
	 */
	private boolean inRangeOfView(View view, MotionEvent ev) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		int x = location[0];
		int y = location[1];
		if (ev.getX() < x || ev.getX() > (x + view.getWidth()) || ev.getY() < y
				|| ev.getY() > (y + view.getHeight())) {
			return false;
		}
		return true;
	}

	// 设置Activity切换动画
	private void exitTransition() {
		int version = Integer.valueOf(android.os.Build.VERSION.SDK_INT);
		// ECLAIR is API level 5, the first level that has overridePendingTransition.
		if (android.os.Build.VERSION_CODES.ECLAIR <= version) {
			this.overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
		}
	}
}
