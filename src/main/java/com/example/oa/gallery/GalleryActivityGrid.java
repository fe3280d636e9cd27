/*
 * Shows a grid of one album's pictures and opens the detail pager on the tapped one. onCreate
 * reads the album id and title, builds the album request URL from the app's user id, rand code and
 * version, and starts GetPicListTask. The task returns the album's rows from the local picture
 * table when any exist; only when there are none does it fetch the list from the server, replace
 * the album's rows with it and read them back. onPostExecute copies the result into alPics, which
 * ImageAdapter renders and the click handler passes on to GalleryActivityDetail.
 */
package com.example.oa.gallery;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.oa.R;
import com.example.oa.bean.Picture;
import com.example.oa.util.MyApp;
import com.example.oa.vo.PictureVo;
import com.example.oa.widget.BaseFragmentActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.orm.androrm.DatabaseAdapter;
import com.orm.androrm.OrderBy;
import com.orm.androrm.Where;
import com.orm.androrm.statement.SelectStatement;
import com.orm.androrm.statement.Statement;
import com.orm.androrm.tovo.CreateVoBySqlite;

import java.io.Serializable;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryActivityGrid extends BaseFragmentActivity {
	private static final String TAG = GalleryActivityGrid.class.getSimpleName();
	/** 连接超时 */
	private static final int REQUEST_TIMEOUT = 8000;
	/** 读取超时 */
	private static final int SO_TIMEOUT = 7000;
	/**
	 * Status codes sent from doInBackground through publishProgress to onProgressUpdate; CANCELLED
	 * and NO_DATA reach the default branch and show no toast.
	 */
	private static final int GET_LIST_SUCCESS = 1;
	private static final int NETWORK_ERROR = 2;
	private static final int WRONG_CODE = 3;
	private static final int SERVER_ERROR = 4;
	private static final int CANCELLED = 5;
	private static final int NO_DATA = 6;
	/** 返回结果集 */
	private List<PictureVo> alPics = new ArrayList<PictureVo>();

	private GridView mGridView;
	private ImageAdapter adapter;
	/**
	 * Both come from the launching intent; the id filters the database rows and the server
	 * request, and it is stored on each saved Picture.
	 */
	private String mStrAlbumId;
	private String mStrAlbumTitle;
	private MyApp myApp;
	private DatabaseAdapter DbAdapter = null;
	private DisplayImageOptions options;
	/**
	 * Appended to each photo URL to form its thumbnail URL when server data is saved.
	 */
	private String mStrSuffix;
	private Context mContext = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gallery_activity_grid);

		// IN_SAMPLE_INT downsamples by an integer factor and RGB_565 uses 2 bytes per pixel, which
		// keeps many grid thumbnails cheaper in memory.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.empty_photo)
				.showImageForEmptyUri(R.drawable.empty_photo)
				.showImageOnFail(R.drawable.fail_photo)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.cacheInMemory(true).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		mContext = getApplicationContext();
		DbAdapter = DatabaseAdapter.getInstance(mContext);
		mStrAlbumId = getIntent().getStringExtra("albumid");
		mStrAlbumTitle = getIntent().getStringExtra("albumtitle");
		TextView mTvTitle = (TextView) findViewById(R.id.galleryGridTitle);
		mTvTitle.setText(mStrAlbumTitle);
		myApp = (MyApp) getApplication();
		mStrSuffix = myApp.getPicSuffix();
		mGridView = (GridView) findViewById(R.id.gridView);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				Intent i = new Intent(GalleryActivityGrid.this,
						GalleryActivityDetail.class);
				// The id is getItemId, which returns the position, so the detail pager opens on
				// the tapped picture.
				i.putExtra("CurrentPage", (int) id);
				// The cast works because alPics is always an ArrayList, which is Serializable; its
				// elements must be Serializable too for the extra to be written.
				i.putExtra("piclist", (Serializable) alPics);
				i.putExtra("albumid", mStrAlbumId);
				i.putExtra("title", mStrAlbumTitle);
				startActivity(i);
			}

		});
		adapter = new ImageAdapter(mContext);
		mGridView.setAdapter(adapter);
		// The task receives this URL as params[0].
		StringBuffer sbUrl = new StringBuffer();
		sbUrl.append("http://rest.oa-server.example/");
		sbUrl.append("?mod=album&fun=get&user_id=");
		sbUrl.append(myApp.getUserID());
		sbUrl.append("&rand_code=");
		sbUrl.append(myApp.getRandCode());
		sbUrl.append("&versions=");
		sbUrl.append(myApp.getVersion());
		sbUrl.append("&albumid=");
		sbUrl.append(mStrAlbumId);
		sbUrl.append("&stype=");
		sbUrl.append(3);
		String url = sbUrl.toString();
		GetPicListTask listTask = new GetPicListTask();
		listTask.execute(url);
	}

	/**
	 * 返回
	 * 
	 * @param v
	 */
	public void onClick_galleryGrid_back(View v) {
		finish();
	}

	/**
	 * 从数据库读取图片信息
	 * 
	 */
	private List<PictureVo> getListFromDB() {

		// Returns an empty list when DbAdapter is null; otherwise it opens the database, converts
		// the album's cursor rows to PictureVo objects, and closes the cursor and the database
		// before returning.
		List<PictureVo> alPicList = new ArrayList<PictureVo>();
		SelectStatement ssa = new SelectStatement();
		ssa.from("picture");
		Where where = new Where();
		where.and(new Statement("albumid", "=", mStrAlbumId));
		ssa.where(where);
		OrderBy obc;
		// Rows come back ordered by the "-pic_id" key, so saved photos are read back in that order
		// whatever the order of the JSON keys.
		obc = new OrderBy("-pic_id");
		ssa.orderBy(obc);

		if (DbAdapter != null) {
			DbAdapter.open();
			Cursor cursor = DbAdapter.query(ssa);
			alPicList = CreateVoBySqlite.cursor2VOList(cursor, PictureVo.class);
			if (cursor != null) {
				cursor.close();
			}
			DbAdapter.close();
		}
		return alPicList;
	}

	/**
	 * Loads the album's picture list off the UI thread; a null result leaves the grid unchanged,
	 * and a list replaces its contents.
	 */
	class GetPicListTask extends AsyncTask<String, Integer, List<PictureVo>> {
		private String HttpReturn;
		private List<PictureVo> mAlPic = new ArrayList<PictureVo>();

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected List<PictureVo> doInBackground(String... params) {
			// Any stored rows for the album are returned at once, so the server is queried only
			// while the album has none.
			mAlPic = getListFromDB();
			if (mAlPic.size() != 0) {
				Log.d(TAG, "本地加载数据");
				return mAlPic;
			}

			// 建立HttpParams对象
			BasicHttpParams httpParams = new BasicHttpParams();
			// 设置请求超时
			HttpConnectionParams.setConnectionTimeout(httpParams,
					REQUEST_TIMEOUT);
			// 设置读取超时
			HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);

			HttpClient httpClient = new DefaultHttpClient(httpParams);
			HttpContext localContext = new BasicHttpContext();
			HttpGet httpGet = new HttpGet(params[0]);

			// Cancellation is checked only once, before the request starts.
			if (isCancelled()) {
				publishProgress(CANCELLED);
				return null;
			} else {
				try {
					HttpResponse response = httpClient.execute(httpGet,
							localContext);
					// Any non-200 status returns the still-empty local list, so the grid is
					// cleared and no toast is shown.
					if (response.getStatusLine().getStatusCode() != 200) {
						httpGet.abort();
						return mAlPic;
					} else {
						JSONObject objRt;
						String strInfo;
						HttpReturn = EntityUtils.toString(response.getEntity());
						// A failure to parse the response body falls to the generic catch below
						// and reports SERVER_ERROR.
						objRt = new JSONObject(HttpReturn);
						int nCode = objRt.optInt("code");
						// Only 70200 carries a list; 70300 and 70201 just report WRONG_CODE or
						// NO_DATA and, like any other code, end in the final return null.
						if (nCode == 70200) {
							strInfo = objRt.optString("list_info");
							JSONObject objInfo = new JSONObject(strInfo);
							String strList = objInfo.optString("photo_list");
							Where wherea = new Where();
							wherea.and(new Statement("albumid", "=",
									mStrAlbumId));
							// Deleting the album's rows before inserting makes the stored set
							// match this response instead of keeping earlier photos.
							DbAdapter.open();
							DbAdapter.delete("picture", wherea);
							DbAdapter.close();
							try {
								// photo_list is an object whose values are JSON text, one photo
								// each; if parsing stops midway, the photos saved so far stay
								// stored and are read back below.
								JSONObject objList = new JSONObject(strList);
								Iterator<?> it = objList.keys();
								while (it.hasNext()) {
									Picture pic = new Picture();
									String key = it.next().toString();
									String value = objList.getString(key);
									JSONObject obj = new JSONObject(value);
									pic.setAlbumId(mStrAlbumId);
									pic.setPicId(obj.optString("photoid"));
									pic.setTitle(obj.optString("title"));
									pic.setContent(obj.optString("content"));
									// The thumbnail URL is the photo URL plus the app's suffix,
									// while picUrl keeps the plain URL that the detail screen
									// loads and saves.
									pic.setThumbUrl(obj.optString("photourl")
											+ mStrSuffix);
									pic.setPicUrl(obj.optString("photourl"));
									pic.save(mContext);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// Reading back through getListFromDB gives the adapter sorted
							// PictureVo objects rather than the Picture beans just saved.
							mAlPic = getListFromDB();
							publishProgress(GET_LIST_SUCCESS);
							Log.d(TAG, "后台线程成功获取数据");
							return mAlPic;
						} else if (nCode == 70300) {
							publishProgress(WRONG_CODE);
						} else if (nCode == 70201) {
							publishProgress(NO_DATA);
						}
					}
				} catch (UnknownHostException e) {
					// UnknownHostException maps to NETWORK_ERROR and every other exception to
					// SERVER_ERROR; both return null and leave the grid as it was.
					e.printStackTrace();
					Log.e(TAG, "后台线程捕获到未知异常,return");
					publishProgress(NETWORK_ERROR);
					return null;
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, "后台线程捕获到异常,return");
					publishProgress(SERVER_ERROR);
					return null;
				} finally {
					// Runs on every exit from the try, including the early returns, and releases
					// the client's connections.
					httpClient.getConnectionManager().shutdown();
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

			// Runs on the UI thread, which is why the toasts can be shown here.
			switch (progress[0]) {
			case GET_LIST_SUCCESS:
				Toast.makeText(getApplicationContext(), "更新成功", Toast.LENGTH_LONG)
						.show();
				break;
			case NETWORK_ERROR:
				Toast.makeText(getApplicationContext(), "网络错误", Toast.LENGTH_LONG)
						.show();
				break;
			case WRONG_CODE:
				Toast.makeText(getApplicationContext(), "验证码错误",
						Toast.LENGTH_LONG).show();
				break;
			case SERVER_ERROR:
				Toast.makeText(getApplicationContext(), "网络异常", Toast.LENGTH_LONG)
						.show();
				break;
			default:
				break;
			}
		}

		@Override
		protected void onPostExecute(List<PictureVo> result) {
			// Replacing the contents in place keeps the same list object that the adapter and the
			// click handler read.
			if (result != null) {
				alPics.clear();
				alPics.addAll(result);
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	private class ImageAdapter extends BaseAdapter {

		private final Context mContext;

		public ImageAdapter(Context context) {
			mContext = context;

		}

		@Override
		public int getCount() {
			// Reads alPics on each call, so the count follows each onPostExecute update once
			// notifyDataSetChanged runs.
			return alPics.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled cells reuse the ViewHolder from their tag; only new cells are inflated and
			// have their ImageView looked up.
			if (convertView == null) {
				new View(mContext);
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.gallery_activity_grid_item, parent, false);

				holder.imageico = (ImageView) convertView
						.findViewById(R.id.myimageview);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (alPics.get(position).getUpload() == 0) {
				imageLoader.displayImage(alPics.get(position).getThumbUrl(),
						holder.imageico, options);
			} else {
				if (TextUtils.isEmpty(alPics.get(position).getThumbUrl())) {
					imageLoader.displayImage("file://"
							+ alPics.get(position).getPath(), holder.imageico,
							options);
				} else {
					imageLoader.displayImage("file://"
							+ alPics.get(position).getThumbUrl(),
							holder.imageico, options);
				}
			}
			return convertView;
		}
	}

	/**
	 * Stored as the cell's tag so getView can reach the ImageView without calling findViewById
	 * again.
	 */
	public class ViewHolder {
		public ImageView imageico;
	}
}
