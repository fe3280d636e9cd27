/*
 * Uploads a diary entry's images one at a time as multipart POSTs, then sends the diary itself as
 * one request whose query string carries the title, content, recipients, location and the
 * collected image URLs, and finally stores the outcome in the local "diary" table. onPreExecute
 * prepares the shared ContentValues and URL buffer and counts the images. doInBackground runs the
 * uploads and decides whether to post. onPostExecute upserts the row keyed by post time and
 * refreshes the fragment's item. mContentValues, sbPicUrl and nSize are shared across these steps,
 * so they rely on AsyncTask running them in that order.
 */
package com.example.oa.diary;

import android.app.Activity;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.example.oa.bean.Diary;
import com.example.oa.common.MyConstant;
import com.example.oa.util.ImageUtil;
import com.example.oa.util.JSONHelper;
import com.example.oa.util.MyApp;
import com.example.oa.util.NetworkUtil;
import com.example.oa.vo.DiaryFormVo;
import com.example.oa.vo.DiaryImageVo;
import com.example.oa.vo.DiaryVo;
import com.example.oa.vo.StaffItemVo;
import com.orm.androrm.DatabaseAdapter;
import com.orm.androrm.Where;
import com.orm.androrm.statement.Statement;
import com.orm.androrm.tovo.SerializableInterface;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class PostDiaryTask extends AsyncTask<String, Integer, String> {
	/**
	 * Columns gathered during the run and written in a single insert-or-update at the end; the
	 * keys used are title, post, d_id and diary_image_list.
	 */
	private ContentValues mContentValues;
	private Diary mDiary;
	private DiaryFormVo mDiaryFormVo;
	private static final String CHAR_SET = "UTF-8";
	private static final String MIME_TYPE = "image/*";
	private static final String RETURN = "RETURN";
	private static final int SO_TIMEOUT = 20000;
	private static final int CONNECTION_TIMEOUT = 10000;
	/**
	 * Byte caps passed to compressPhoto; the larger one applies only when the HD setting and Wi-Fi
	 * are both on.
	 */
	private static final int HD_PHOTO_SIZE = 1024 * 1024; // 1M
	private static final int UNHD_PHOTO_SIZE = 300 * 1024; // 300K

	/**
	 * Held weakly so the running task does not keep a closed activity alive; every step that needs
	 * it returns early once it is gone.
	 */
	private WeakReference<Activity> mActivity;
	private DiaryFragment mFragment;
	/**
	 * Image URLs returned by the server, joined with '|' (two successes give "a|b"), and sent as
	 * diary_value[picurl].
	 */
	private StringBuilder sbPicUrl;
	/**
	 * Images expected to upload: it starts as the list size and doImageUpload decrements it for
	 * skipped entries. A list of 3 with one skipped entry and 2 accepted uploads gives nSize 2 and
	 * count 2, so the diary is posted.
	 */
	private int nSize = 0;
	/**
	 * Server message set in the background and read in onProgressUpdate, which runs on the UI
	 * thread.
	 */
	private String strTestTip;
	private static final int TEST_TIP = 1;

	public PostDiaryTask(DiaryFragment diaryFragment, Diary diary,
			DiaryFormVo diaryFormVo) {
		mFragment = diaryFragment;
		mActivity = new WeakReference<Activity>(diaryFragment.getActivity());
		mDiary = diary;
		mDiaryFormVo = diaryFormVo;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		sbPicUrl = new StringBuilder("");
		mContentValues = new ContentValues();

		// With a null list nSize stays 0, and doInBackground posts the diary without uploading
		// anything.
		if (mDiary.getDiaryImageList() != null)
			nSize = mDiary.getDiaryImageList().size();
	}

	@Override
	protected String doInBackground(String... params) {
		// With images, the diary is posted only if every counted image was accepted. Otherwise
		// only post 0 is stored, which the code's comment calls a draft, while diary_image_list
		// may still hold the URLs of the uploads that succeeded.
		if (nSize > 0) {
			int nCount = doImageUpload(mDiary.getDiaryImageList());

			if (nCount == nSize) {
				doPostDiary();
			} else {
				// 保存为草稿
				mContentValues.put("post", 0);
			}
		} else {
			doPostDiary();
		}
		// The result is always non-empty, so onPostExecute writes the row whenever the activity
		// still exists.
		return RETURN;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		Activity activity = mActivity.get();
		if (activity == null) {
			return;
		}
		int type = values[0];
		// Only TEST_TIP is handled, and an empty message shows no toast.
		if (type == TEST_TIP) {
			if (!TextUtils.isEmpty(strTestTip))
				Toast.makeText(activity, strTestTip, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		if (!TextUtils.isEmpty(result)) {
			Activity activity = mActivity.get();
			if (activity == null) {
				return;
			}

			DatabaseAdapter databaseAdapter = DatabaseAdapter
					.getInstance(activity);
			Where where = new Where();
			where.and(new Statement("post_time", "=", mDiary.getPostTime()));

			databaseAdapter.doInsertOrUpdate("diary", mContentValues, where);
			// The stored row is read back so the fragment shows the merged values, not just the
			// columns set here.
			DiaryVo mDiaryVo = DiaryDBHelper.queryDiaryVoByPostTime(activity,
					mDiary.getPostTime());

			mFragment.setItemDataByPostTime(mDiaryVo.getPostTime(), mDiaryVo,
					true);
		}
	}

	/**
	 * Returns how many images the server accepted. Each success stores its URL on the image vo and
	 * re-serializes the whole list into diary_image_list, so the last successful upload's bytes
	 * hold every URL set so far.
	 */
	private int doImageUpload(ArrayList<DiaryImageVo> imageVoList) {
		int nCounter = 0;
		Activity activity = mActivity.get();
		if (activity == null) {
			return nCounter;
		}
		MyApp app = (MyApp) activity.getApplication();

		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append("http://rest.oa.example/");
		urlBuilder.append("?mod=myphoto&fun=post");
		// user_id
		urlBuilder.append("&user_id=");
		urlBuilder.append(app.getUserID());
		// rand_code
		urlBuilder.append("&rand_code=");
		urlBuilder.append(app.getRandCode());
		// versions
		urlBuilder.append("&versions=");
		urlBuilder.append(app.getVersion());
		// stype
		urlBuilder.append("&stype=");
		urlBuilder.append(3);

		String REQUEST_URL = urlBuilder.toString();
		try {
			URLEncoder.encode(REQUEST_URL, CHAR_SET);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return nCounter;
		}

		long maxSize;
		int maxWidth;
		int maxHeight;

		// 如果是开启了高清图设置
		boolean isHdPhoto = app.getHdPhoto();
		// 是否是WIFI环境
		boolean isWifi = NetworkUtil.isWifi(activity);

		// 同时是高清图和是WiFi环境
		if (isHdPhoto && isWifi) {
			// Caps for compression: HD gives 1 MiB and 1024x768, otherwise 300 KiB and 800x480.
			maxSize = HD_PHOTO_SIZE;
			maxWidth = 1024;
			maxHeight = 768;
		} else {
			maxSize = UNHD_PHOTO_SIZE;
			maxWidth = 800;
			maxHeight = 480;
		}

		HttpPost mHttpPost = null;
		HttpClient mHttpClient = null;

		for (int i = 0; i < imageVoList.size(); i++) {
			try {
				DiaryImageVo curDiaryImageVo = imageVoList.get(i);
				int imageType = curDiaryImageVo.getType();

				// images of this type are skipped, and not counted as images to upload
				if (imageType == MyConstant.ADD_NEW_PHOTO) {
					nSize--;
					continue;
				}
				mHttpPost = new HttpPost(REQUEST_URL);

				// entity
				MultipartEntity entity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);

				String strImagePath = curDiaryImageVo.getImagePath();
				File sourceFile = new File(strImagePath);

				// Missing files also lower nSize, so they do not prevent the diary from being
				// posted.
				if (!sourceFile.exists()) {
					nSize--;
					continue;
				}

				String targetName = sourceFile.getName();

				// The compressed copy is uploaded, but under the source file's name.
				File targetFile = ImageUtil.compressPhoto(sourceFile,
						strImagePath, targetName, maxSize, maxWidth, maxHeight);

				FileBody photo = new FileBody(targetFile, targetName,
						MIME_TYPE, CHAR_SET);
				FormBodyPart photoFormBodyPart = new FormBodyPart("photo",
						photo);
				entity.addPart(photoFormBodyPart);
				entity.addPart("content", new StringBody("", Charset
						.forName(CHAR_SET)));
				entity.addPart("album", new StringBody("", Charset
						.forName(CHAR_SET)));

				mHttpPost.setEntity(entity);

				// A new client is created for each image; the finally block aborts the post and
				// shuts down this client's connection manager after every attempt, whether it
				// succeeded or threw.
				mHttpClient = new DefaultHttpClient();

				HttpParams httpParams = mHttpClient.getParams();
				httpParams.setParameter(HttpConnectionParams.CONNECTION_TIMEOUT,
						CONNECTION_TIMEOUT);
				httpParams.setParameter(HttpConnectionParams.SO_TIMEOUT,
						SO_TIMEOUT);
				// charset
				httpParams.setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET,
						CHAR_SET);

				HttpContext mHttpContext = new BasicHttpContext();
				HttpResponse mHttpResponse = mHttpClient.execute(mHttpPost,
						mHttpContext);

				// Only HTTP 200 with code 90200 counts. Any other status or code, or any
				// exception, leaves the image without a URL and makes nCounter fall short of
				// nSize.
				if (mHttpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String strHttpResult = EntityUtils
							.toString(mHttpResponse.getEntity());
					JSONObject jsonObjResult = new JSONObject(strHttpResult);
					int nRetCode = jsonObjResult.optInt("code");
					if (nRetCode == 90200) {
						nCounter++;
						String strPicUrl = jsonObjResult.optString("url");

						curDiaryImageVo.setImageUrl(strPicUrl);
						imageVoList.set(i, curDiaryImageVo);
						byte[] bytes = SerializableInterface.serialize(imageVoList);
						mContentValues.put("diary_image_list", bytes);

						// Separator before every URL except the first accepted one.
						if (nCounter > 1) {
							sbPicUrl.append('|');
						}
						sbPicUrl.append(strPicUrl);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (mHttpPost != null) {
					mHttpPost.abort();
					mHttpPost = null;
				}
				if (mHttpClient != null) {
					mHttpClient.getConnectionManager().shutdown();
				}
			}
		}

		return nCounter;
	}

	// 后台提交情报内容
	private void doPostDiary() {
		// Sets post 0 before sending, so every failure path leaves 0. Only code 30200 sets post 2
		// and stores the server id as d_id, and 99999 also shows the server's msg as a toast
		// through publishProgress.
		StringBuilder strBuilder = new StringBuilder();

		int form_type = mDiaryFormVo.getFormType();

		long lgUnixDate = System.currentTimeMillis();

		// Title is the current date in yyyy.MM.dd form, a space, then the form's title.
		String strDate = DateFormat.format("yyyy.MM.dd", new Date()).toString();
		StringBuilder sbTitle = new StringBuilder();

		sbTitle.append(strDate);
		sbTitle.append(" ");
		sbTitle.append(mDiaryFormVo.getTitle());

		Activity activity = mActivity.get();
		if (activity == null) {
			return;
		}

		MyApp app = (MyApp) activity.getApplication();

		JSONObject jsonObjResult;

		try {
			mContentValues.put("title", sbTitle.toString());
			mContentValues.put("post", 0);

			StringBuilder sbIds = new StringBuilder();
			ArrayList<StaffItemVo> staffVoList = mDiary.getToUserNameList();

			// Recipient staff ids joined with commas: ids 5 and 9 give "5,9".
			for (int i = 0, nSize = staffVoList.size(); i < nSize; i++) {
				StaffItemVo staffItemVo = staffVoList.get(i);
				sbIds.append(staffItemVo.staffId);

				if (i < (nSize - 1)) {
					sbIds.append(',');
				}
			}

			strBuilder.append("http://rest.oa.example/");
			strBuilder.append("?mod=diary&fun=postto");
			strBuilder.append("&versions=");
			strBuilder.append(app.getVersion());
			strBuilder.append("&user_id=");
			strBuilder.append(app.getUserID());
			strBuilder.append("&rand_code=");
			strBuilder.append(app.getRandCode());
			strBuilder.append("&diary_value[title]=");
			strBuilder.append(URLEncoder.encode(sbTitle.toString(),
					CHAR_SET));
			strBuilder.append("&diary_value[date]=");
			// Sent as epoch milliseconds taken when this method starts.
			strBuilder.append(lgUnixDate);
			strBuilder.append("&diary_value[content]=");
			strBuilder.append(URLEncoder.encode(mDiary.getContent(),
					CHAR_SET));
			// Appended as is, with no key of its own and no encoding.
			strBuilder.append(mDiary.getFormUrl());
			strBuilder.append("&diary_value[formtype]=");
			strBuilder.append(form_type);
			strBuilder.append("&diary_value[latitude]=");
			strBuilder.append(mDiary.getLatitude());
			strBuilder.append("&diary_value[longitude]=");
			strBuilder.append(mDiary.getLongitude());
			strBuilder.append("&diary_value[address]=");
			strBuilder.append(URLEncoder.encode(mDiary.getAddress(),
					CHAR_SET));
			strBuilder.append("&diary_value[toid]=");
			strBuilder.append(URLEncoder.encode(sbIds.toString(),
					CHAR_SET));
			strBuilder.append("&diary_value[picurl]=");
			strBuilder.append(URLEncoder.encode(sbPicUrl.toString(),
					CHAR_SET));
			strBuilder.append("&stype=");
			strBuilder.append(3);

			jsonObjResult = JSONHelper.getJSONObject(strBuilder.toString());

			String strRetCode = jsonObjResult.optString("code");
			if ("30200".equals(strRetCode)) {
				int diaryID = jsonObjResult.optInt("id");
				
				mContentValues.put("post", 2);
				mContentValues.put("d_id", diaryID);
			}else if ("99999".equals(strRetCode)) {
				mContentValues.put("post", 0);
				strTestTip = jsonObjResult.optString("msg");
				publishProgress(TEST_TIP);
			} else {
				mContentValues.put("post", 0);
			}
		} catch (Exception e) {
			e.printStackTrace();

			mContentValues.put("post", 0);
		}
	}
}
