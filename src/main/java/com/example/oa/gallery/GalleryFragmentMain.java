/*
 * Shows the user's photo albums in a pull-to-refresh list and offers a one-button cache that
 * downloads every picture on the server into the image loader's memory and disc caches.
 * GetAlbumListTask fills the shared alAlbums list that backs ListAdapter, first from the local
 * album table and otherwise from the get_list HTTP call, whose result replaces that table and is
 * read back. OnekeyCacheTask repeats the album sync, then fetches all photos, uses the nTag column
 * to find pictures the server no longer returns and evicts their cached files, and finally
 * downloads thumbnails and full images one at a time, driving a circular progress view.
 * onActivityCreated must run before either task starts, because it sets mContext, myApp, DbAdapter
 * and mStrSuffix, which both tasks use. Every database helper opens DbAdapter, performs one
 * operation and closes it again.
 */
package com.example.oa.gallery;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.oa.MainActivity;
import com.example.oa.R;
import com.example.oa.bean.Album;
import com.example.oa.bean.Picture;
import com.example.oa.util.MyApp;
import com.example.oa.vo.AlbumVo;
import com.example.oa.vo.PictureVo;
import com.example.oa.widget.CircleCompletedView;
import com.example.oa.widget.XListView;
import com.nostra13.universalimageloader.cache.disc.DiscCacheAware;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.orm.androrm.DatabaseAdapter;
import com.orm.androrm.OrderBy;
import com.orm.androrm.Where;
import com.orm.androrm.statement.SelectStatement;
import com.orm.androrm.statement.Statement;
import com.orm.androrm.tovo.CreateVoBySqlite;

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

public class GalleryFragmentMain extends Fragment {

	private static final String TAG = GalleryFragmentMain.class.getSimpleName();
	private MyApp myApp;
	private LinearLayout llLoading;
	/**
	 * Backing list for ListAdapter; it is only replaced on the UI thread, in onPostExecute or
	 * onProgressUpdate, and the item click handler indexes into it.
	 */
	private List<AlbumVo> alAlbums = new ArrayList<AlbumVo>();
	private ListAdapter adapter;
	private XListView mListView;
	/**
	 * Suffix appended to a cover or photo URL to form its thumbnail URL; read from MyApp in
	 * onActivityCreated.
	 */
	private String mStrSuffix = null;
	/**
	 * Application context set in onActivityCreated; isWifi, the toasts and the Picture and Album
	 * saves use it.
	 */
	private Context mContext = null;
	private DisplayImageOptions options;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	// 一键缓存按钮
	private Button mBtnCache;
	// 显示下载进度的视图
	private LinearLayout mLl;
	// 环形进度条显示
	private CircleCompletedView mTasksView;
	// 进度显示
	private TextView tvProgress;
	/**
	 * Shared by every database helper below; each helper opens and closes it around a single
	 * query, delete or update.
	 */
	private DatabaseAdapter DbAdapter = null;

	// 网络超时时间
	private static final int REQUEST_TIMEOUT = 8000;
	/**
	 * Both values are milliseconds: 8000 for opening the connection and 7000 for waiting on socket
	 * reads.
	 */
	private static final int SO_TIMEOUT = 7000;

	// HTTP请求的返回值处理
	private static final int GET_LIST_SUCCESS = 1;
	/**
	 * Local codes sent through publishProgress to onProgressUpdate, kept separate from the numeric
	 * codes the server returns in its JSON.
	 */
	private static final int NETWORK_ERROR = 2;
	private static final int WRONG_CODE = 3;
	private static final int WRONG_VERSION = 4;
	private static final int SERVER_ERROR = 5;
	private static final int REFRESH_LIST = 6;
	private static final int CANCELLED = 11;
	private static final int NO_DATA = 14;

	public static GalleryFragmentMain instantiation() {
		return new GalleryFragmentMain();
	}

	/**
	 * Display options are built once here and shared by the list covers and by both cache chains,
	 * so a loadImage call in OnekeyCacheTask stores its result in the same disc cache that the
	 * list and grid displays read from.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.empty_photo) // 加载图片时的图片
				.showImageForEmptyUri(R.drawable.empty_photo)// 没有图片资源时的默认图片
				.showImageOnFail(R.drawable.fail_photo) // 加载失败时的图片
				.cacheOnDisc(true) // 开启硬盘缓存
				.cacheInMemory(true) // 开启内存缓存
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
	}

	/**
	 * Only views and listeners are set up here; the adapter is attached in onActivityCreated
	 * because it needs the context set there.
	 */
	public View onCreateView(LayoutInflater inf, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inf.inflate(R.layout.gallery_fragment_main, container,
				false);
		mLl = (LinearLayout) view.findViewById(R.id.gallery_linear_view);
		llLoading = (LinearLayout) view
				.findViewById(R.id.gallery_fragment_loading);
		ImageButton btnBack = (ImageButton) view
				.findViewById(R.id.gallery_main_back);

		// 点击返回按钮返回主界面
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				backToHomeFragment();
			}
		});

		mBtnCache = (Button) view.findViewById(R.id.gallery_main_cache);
		// 一键缓存，用来对服务器的所有图片进行缓存
		mBtnCache.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// On Wi-Fi the cache task starts at once; otherwise showWifiTips asks for
				// confirmation, and its positive button performs the same three steps.
				if (isWifi(mContext)) {
					// Hiding the button stops a second cache task from starting while one runs; it
					// reappears in onPostExecute on failure or when LoadBigImageFun finishes.
					mBtnCache.setVisibility(View.INVISIBLE);
					mLl.setVisibility(View.VISIBLE);
					OnekeyCacheTask task = new OnekeyCacheTask();
					task.execute();
				} else {
					showWifiTips();
				}
			}
		});
		mListView = (XListView) view.findViewById(R.id.gallery_main_ListView);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// XListView counts its header as position 0, so the first album is at position 1
				// and maps to index 0 of alAlbums.
				int nPosition = position - 1;
				Bundle mBundle = new Bundle();
				mBundle.putString("albumid", alAlbums.get(nPosition)
						.getAlbumId());
				mBundle.putString("albumtitle", alAlbums.get(nPosition)
						.getTitle());
				// getActivity returns null once the fragment is detached, so the grid activity is
				// only started while attached.
				if (getActivity() != null) {
					Intent i = new Intent(getActivity(),
							GalleryActivityGrid.class);
					i.putExtras(mBundle);
					startActivity(i);
				}
			}

		});

		// Load-more is disabled, which is why onLoadMore below is empty.
		mListView.setPullLoadEnable(false);
		mListView.setXListViewListener(new XListView.IXListViewListener() {
			// 下拉刷新
			public void onRefresh() {
				Log.e(TAG, "0return");
				GetAlbumListTask listTask = new GetAlbumListTask();
				// Passing any argument makes params non-empty, so doInBackground skips the local
				// table and always goes to the network.
				listTask.execute("xiala");
			}

			// 上拉加载
			public void onLoadMore() {
			}
		});
		mTasksView = (CircleCompletedView) view
				.findViewById(R.id.gallery_tasks_view);
		tvProgress = (TextView) view.findViewById(R.id.gallery_tasks_num);
		return view;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getActivity() != null) {
			mContext = getActivity().getApplicationContext();
			myApp = (MyApp) (getActivity().getApplication());
			DbAdapter = DatabaseAdapter.getInstance(mContext);
			mStrSuffix = myApp.getPicSuffix();
		}
		adapter = new ListAdapter(mContext);
		mListView.setAdapter(adapter);
		// 默认进行第一次的相册请求
		GetAlbumListTask listTask = new GetAlbumListTask();
		// Executed with no argument, so doInBackground tries the local album table before making
		// any network request.
		listTask.execute();
	}

	// 点击返回按钮返回主界面，这里是用getActivity()来获取主界面的活动，传递点击事件
	private void backToHomeFragment() {
		// The cast requires the host activity to be MainActivity.
		MainActivity activity = (MainActivity) getActivity();
		if (activity != null) {
			activity.switchHome();
		}
	}

	/**
	 * 在非WiFi环境下用于显示一键缓存的错误提示窗口
	 */
	private void showWifiTips() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle("提醒");
		builder.setMessage("您现在不是在WiFi环境下,下载要耗费过多流量,确定要下载吗");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mBtnCache.setVisibility(View.INVISIBLE);
				mLl.setVisibility(View.VISIBLE);
				OnekeyCacheTask task = new OnekeyCacheTask();
				task.execute();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create();
		builder.show();
	}

	/**
	 * 检测当前是否是WIFI环境
	 * 
	 * @return 是WiFi环境时返回true
	 */
	private static boolean isWifi(Context mContext) {
		// Returns true only when there is an active network and its type is Wi-Fi; with no active
		// network it returns false, so being offline also leads to the confirmation dialog.
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo != null
				&& activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			return true;
		}
		return false;
	}

	/**
	 * 从数据库中取数据
	 * 
	 * @return
	 */
	private List<AlbumVo> getListFromDB() {
		// Starts as an empty list, so a null DbAdapter yields no albums; the "-" prefix sorts by
		// album_id in descending order.
		List<AlbumVo> alist = new ArrayList<AlbumVo>();

		SelectStatement ss = new SelectStatement();
		ss.from("album");
		OrderBy obc = new OrderBy("-album_id");// 降序
		ss.orderBy(obc);
		if (DbAdapter != null) {
			DbAdapter.open();
			Cursor cursor = DbAdapter.query(ss);
			alist = CreateVoBySqlite.cursor2VOList(cursor, AlbumVo.class); // 游标转换成vo
			if (cursor != null)
				cursor.close();
			DbAdapter.close();
		}
		return alist;
	}

	/**
	 * Upserts one picture during a sync: if a row with the same pic_id exists, only its nTag is
	 * set to 1, marking it as still present on the server; otherwise the Picture is saved as a new
	 * row, carrying the tag the caller set.
	 */
	public void insertDb(Picture pic) {
		SelectStatement ss = new SelectStatement();
		ss.from("picture");
		Where where = new Where();
		where.and(new Statement("pic_id", "=", pic.getPicId()));
		ss.where(where);
		ContentValues cv = new ContentValues();
		// nTag is written as the string "1" here, while setPicsTag writes the integer 0.
		cv.put("nTag", "1");
		if (DbAdapter != null) {
			DbAdapter.open();
			Cursor cs = DbAdapter.query(ss);
			if (cs.moveToFirst()) {
				cs.close();
				DbAdapter.doInsertOrUpdate("picture", cv, where);
				DbAdapter.close();
				return;
			}
			cs.close();
		}
		pic.save(mContext);
	}

	/**
	 * 在图片表中查出所有的MnTag!=1的元素,即Tag为0的元素
	 */
	public List<PictureVo> queryPicsTag() {
		// 在图片表中查出所有的MnTag!=1的元素

		SelectStatement ssa = new SelectStatement();
		// Returns the rows whose nTag is still 0; after insertDb has run for every picture in a
		// sync, these are the pictures the server no longer returned.
		ssa.from("picture");
		Where wa = new Where();
		wa.and(new Statement("nTag", "=", 0 + ""));
		ssa.where(wa);
		DbAdapter.open();
		Cursor cursor = DbAdapter.query(ssa);
		List<PictureVo> pics = CreateVoBySqlite.cursor2VOList(cursor,
				PictureVo.class); // 游标转换成vo
		if (cursor != null)
			cursor.close();
		DbAdapter.close();
		return pics;
	}

	/**
	 * 删除当前的album表中所有的记录
	 */
	public void clearAlbumTable() {
		// Deletes every row whose mId is positive; both tasks call this before inserting the fresh
		// album list so the table mirrors the latest response.
		Where wherea = new Where();
		wherea.and(new Statement("mId", ">", 0));
		if (DbAdapter != null) {
			DbAdapter.open();
			DbAdapter.delete("album", wherea);
			DbAdapter.close();
		}
	}

	/**
	 * 在图片表中删除Tag为0的记录
	 */
	public void delPicsTag() {
		// Run after the stale pictures' cached files have been evicted, so their rows are removed
		// only once their URLs are no longer needed.
		Where wa = new Where();
		wa.and(new Statement("nTag", "=", 0 + ""));
		DbAdapter.open();
		DbAdapter.delete("picture", wa);
		DbAdapter.close();
	}

	/**
	 * 将picture表中所有记录的Tag值设为0
	 */
	public void setPicsTag() {
		// Resets every row to 0 once a sync ends, so during the next sync only the rows insertDb
		// touches return to 1, and anything left at 0 counts as deleted on the server.
		ContentValues cv = new ContentValues();
		cv.put("nTag", 0);
		Where wherea = new Where();
		wherea.and(new Statement("mId", ">", 0));
		DbAdapter.open();
		DbAdapter.doInsertOrUpdate("picture", cv, wherea);
		DbAdapter.close();
	}

	/**
	 * 刷新相册的照片数
	 */
	public void updateAlbumSize(String size, String title) {
		// Matches albums by title, so every album sharing that title receives the new size.
		ContentValues cvt = new ContentValues();
		cvt.put("size", size);
		Where whereat = new Where();
		whereat.and(new Statement("title", "=", title));
		if (DbAdapter != null) {
			DbAdapter.open();
			DbAdapter.doInsertOrUpdate("album", cvt, whereat);
			DbAdapter.close();
		}
	}

	/**
	 * Adapter that reads directly from the fragment's alAlbums, so notifyDataSetChanged must
	 * follow each change to that list.
	 */
	private class ListAdapter extends BaseAdapter {
		private final Context context;
		/**
		 * Always 0, so position - mNumColumns in getView equals position.
		 */
		private int mNumColumns = 0;
		private int mActionBarHeight = 0;
		private int m = 0;

		public ListAdapter(Context context) {
			super();
			this.context = context;
			TypedValue tv = new TypedValue();
			if (context.getTheme().resolveAttribute(
					android.R.attr.actionBarSize, tv, true)) {
				// Converts the theme's actionBarSize into pixels for this display; if the theme
				// lacks the attribute, the height stays 0.
				mActionBarHeight = TypedValue.complexToDimensionPixelSize(
						tv.data, context.getResources().getDisplayMetrics());
				m = mActionBarHeight;
				m++;
			}
		}

		@Override
		public int getCount() {
			return alAlbums.size();
		}

		@Override
		public Object getItem(int position) {
			return alAlbums.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder = null;
			// Standard view-holder recycling: inflate and look up the child views once, then reuse
			// them through the tag.
			if (convertView == null) {
				mHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.gallery_fragment_main_item, parent, false);
				mHolder.title = (TextView) convertView
						.findViewById(R.id.gallery_item_text);
				mHolder.imageico = (ImageView) convertView
						.findViewById(R.id.gallery_item_image);
				convertView.setTag(mHolder);
			} else
				mHolder = (ViewHolder) convertView.getTag();

			// 解析数据
			String strNum = alAlbums.get(position - mNumColumns).getSize();
			// The label is the title followed by the photo count in parentheses; for example,
			// title "Trip" with size "12" shows "Trip(12)".
			String strTitle = alAlbums.get(position - mNumColumns).getTitle();
			StringBuffer temp = new StringBuffer(strTitle);
			temp.append("(");
			temp.append(strNum);
			temp.append(")");
			String strText = temp.toString();
			mHolder.title.setText(strText);
			// Loads the cover URL, which is cover plus suffix, with the shared options, so a cover
			// already cached by the one-button cache is shown from cache.
			imageLoader.displayImage(alAlbums.get(position - mNumColumns)
					.getUrl(), mHolder.imageico, options);
			return convertView;
		}
	}

	/**
	 * Holds the two child views of one list row so that getView avoids repeated findViewById
	 * calls.
	 */
	public class ViewHolder {
		public TextView title;
		public ImageView imageico;
	}

	/**
	 * Shows the fragment's root view when menu visibility is turned on and hides it with GONE when
	 * turned off; before the view exists it does nothing.
	 */
	@Override
	public void setMenuVisibility(final boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		if (this.getView() != null) {
			this.getView().setVisibility(menuVisible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * 下拉更新HTTP请求的AsyncTask
	 */
	class GetAlbumListTask extends AsyncTask<String, Integer, List<AlbumVo>> {
		private String HttpReturn;
		/**
		 * Starts empty, so a refresh, which skips the database, always takes the network branch.
		 */
		private List<AlbumVo> mAlAlbums = new ArrayList<AlbumVo>();

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected List<AlbumVo> doInBackground(String... params) {
			// Only the initial, argument-free load consults the database.
			if (params.length == 0) {
				mAlAlbums = getListFromDB();
			}
			// A non-empty local table returns immediately with no request and no toast.
			if (mAlAlbums.size() != 0) {
				return mAlAlbums;
			} else {
				BasicHttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams,
						REQUEST_TIMEOUT);
				HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
				HttpClient httpClient = new DefaultHttpClient(httpParams);
				HttpContext localContext = new BasicHttpContext();
				StringBuffer sbUrl = new StringBuffer();
				// The query carries the user id, rand code and app version from MyApp, with stype
				// fixed at 3.
				sbUrl.append("http://api.example/");
				sbUrl.append("?mod=album&fun=get_list&user_id=");
				sbUrl.append(myApp.getUserID());
				sbUrl.append("&rand_code=");
				sbUrl.append(myApp.getRandCode());
				sbUrl.append("&versions=");
				sbUrl.append(myApp.getVersion());
				sbUrl.append("&stype=");
				sbUrl.append(3);
				String url = sbUrl.toString();
				HttpGet httpGet = new HttpGet(url);
				// If the task was cancelled before the request, it reports CANCELLED, which
				// onProgressUpdate ignores, and returns null so the current list is kept.
				if (isCancelled()) {
					publishProgress(CANCELLED);
					return null;
				} else {
					HttpResponse response;
					try {
						response = httpClient.execute(httpGet, localContext);
						// On a non-200 status the request is aborted with no toast, and mAlAlbums,
						// empty on this path, is returned.
						if (response.getStatusLine().getStatusCode() != 200) {
							httpGet.abort();
						} else {
							HttpReturn = EntityUtils.toString(response
									.getEntity());
							JSONObject objCode = new JSONObject(HttpReturn);
							int nCode = objCode.optInt("code");
							// Code 70200 takes the success branch and the other listed codes map
							// to local progress codes; any other code falls through silently and
							// returns the current mAlAlbums.
							if (nCode == 70200) {
								// 取得albumverson
								objCode.optInt("albumverson");
								// 获取list_info
								String strList = objCode.optString("list_info");
								Log.e(TAG, "后台线程成功获取数据");
								// The table is cleared before the new albums are saved; if parsing
								// stops with a JSONException, the albums saved so far remain and
								// are read back below.
								clearAlbumTable();
								try {
									JSONObject objList = new JSONObject(strList);
									// list_info里面包含多个album，逐个取得每一个album的信息
									for (Iterator iterator = objList.keys(); iterator
											.hasNext();) {
										Album album = new Album();
										String key = iterator.next().toString();
										String value = objList.getString(key);
										JSONObject obj = new JSONObject(value);
										album.setAlbumId(obj
												.optString("albumid"));
										album.setSize(obj.optString("photnum"));
										album.setContent(obj
												.optString("content"));
										album.setTitle(obj.optString("title"));
										// 在相册信息中获取用于相册封面的图片的地址信息
										album.setUrl(obj.optString("cover")
												+ mStrSuffix);
										// 相册信息录入数据库中
										album.save(mContext);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// Reading back from the table yields AlbumVo objects sorted by
								// album_id in descending order, the same form as the
								// database-first path.
								mAlAlbums = getListFromDB();
								publishProgress(GET_LIST_SUCCESS);
							} else if (nCode == 50501) {
								publishProgress(WRONG_VERSION);
							} else if (nCode == 70300) {
								publishProgress(WRONG_CODE);
							} else if (nCode == 70201) {
								// With no albums on the server, the table is emptied and the empty
								// mAlAlbums is returned, so onPostExecute clears the visible list.
								clearAlbumTable();
								publishProgress(NO_DATA);
							}
						}
					} catch (UnknownHostException e1) {
						e1.printStackTrace();
						Log.e(TAG, "后台线程捕获到未知异常,return");
						publishProgress(NETWORK_ERROR);
						return null;
					} catch (Exception e1) {
						e1.printStackTrace();
						Log.e(TAG, "后台线程捕获到异常,return");
						publishProgress(SERVER_ERROR);
						return null;
					} finally {
						// A new client is created for each run, so its connection manager is shut
						// down whether the request succeeds or fails.
						httpClient.getConnectionManager().shutdown();
					}
					return mAlAlbums;
				}
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Runs on the UI thread, so toasts can be shown from here even though they are
			// requested from doInBackground.
			switch (progress[0]) {
			case GET_LIST_SUCCESS:
				Toast.makeText(mContext, "更新成功", Toast.LENGTH_LONG).show();
				break;
			case NETWORK_ERROR:
				Toast.makeText(mContext, "网络错误", Toast.LENGTH_LONG).show();
				break;
			case WRONG_CODE:
				Toast.makeText(mContext, "验证码错误", Toast.LENGTH_LONG).show();
				break;
			case WRONG_VERSION:
				Toast.makeText(mContext, "版本错误", Toast.LENGTH_LONG).show();
				break;
			case SERVER_ERROR:
				Toast.makeText(mContext, "网络错误", Toast.LENGTH_LONG).show();
				break;
			case NO_DATA:
				Toast.makeText(mContext, "相册无数据", Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}

		@Override
		protected void onPostExecute(List<AlbumVo> result) {
			// A null result, from an error or cancellation, keeps the current list, but the
			// refresh spinner is still stopped and the loading view hidden.
			if (result != null) {
				alAlbums.clear();
				alAlbums.addAll(result);
				adapter.notifyDataSetChanged();
			}
			mListView.stopRefresh();
			// The loading view is only on screen before the first load completes.
			if (llLoading.isShown()) {
				llLoading.setVisibility(View.GONE);
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * 一键缓存服务器上的全部图片
	 * 
	 */
	class OnekeyCacheTask extends AsyncTask<String, Integer, Integer> {
		/**
		 * nCount indexes the full-size chain and nSmallCount the thumbnail chain; nFail is shared
		 * by both chains; nSize and nTotal both equal the number of pictures returned by the
		 * server.
		 */
		private int nCount = 0;
		private int nSmallCount = 0;
		private int nSize = 0;
		private int nFail = 0;
		private int nError = 0;
		private int nTotal = 0;
		/**
		 * Pictures in the order the server returned them; both download chains index into this
		 * same list.
		 */
		private List<Picture> alPics = new ArrayList<Picture>();
		private List<AlbumVo> alAlbumVos = new ArrayList<AlbumVo>();

		@Override
		protected void onPreExecute() {
			// Resets the ring, since a previous run may have left it part-way.
			mTasksView.setProgress(0);
		}

		/**
		 * Returns 1 only when the photo request succeeds with code 70200; every other outcome
		 * returns 0, which restores the cache button.
		 */
		@Override
		protected Integer doInBackground(String... params) {
			// 此处是先得到所有的相册列表
			BasicHttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams,
					REQUEST_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
			HttpClient httpClientAlbum = new DefaultHttpClient(httpParams);
			HttpContext localContextAlbum = new BasicHttpContext();
			StringBuffer sbUrlAlbum = new StringBuffer();
			sbUrlAlbum.append("http://api.example/");
			sbUrlAlbum.append("?mod=album&fun=get_list&user_id=");
			sbUrlAlbum.append(myApp.getUserID());
			sbUrlAlbum.append("&rand_code=");
			sbUrlAlbum.append(myApp.getRandCode());
			sbUrlAlbum.append("&versions=");
			sbUrlAlbum.append(myApp.getVersion());
			sbUrlAlbum.append("&stype=");
			sbUrlAlbum.append(3);
			String urlAlbum = sbUrlAlbum.toString();
			HttpGet httpGetAlbum = new HttpGet(urlAlbum);
			HttpResponse responseAlbum;
			try {
				responseAlbum = httpClientAlbum.execute(httpGetAlbum,
						localContextAlbum);
				// Unlike the unknown-code case, a non-200 status on the album request does not
				// return; the method continues to the photo request.
				if (responseAlbum.getStatusLine().getStatusCode() != 200) {
					httpGetAlbum.abort();
				} else {
					String HttpReturn = EntityUtils.toString(responseAlbum
							.getEntity());
					JSONObject objCode = new JSONObject(HttpReturn);
					int nCode = objCode.optInt("code");
					if (nCode == 70200) {
						// 取得albumverson
						objCode.optInt("albumverson");
						// 获取list_info
						String strList = objCode.optString("list_info");
						Log.e(TAG, "后台线程成功获取数据");
						clearAlbumTable();
						try {
							JSONObject objList = new JSONObject(strList);
							// list_info里面包含多个album，逐个取得每一个album的信息
							for (Iterator iterator = objList.keys(); iterator
									.hasNext();) {
								Album album = new Album();
								String key = iterator.next().toString();
								String value = objList.getString(key);
								JSONObject obj = new JSONObject(value);
								album.setAlbumId(obj.optString("albumid"));
								album.setSize(obj.optString("photnum"));
								album.setContent(obj.optString("content"));
								album.setTitle(obj.optString("title"));
								// 在相册信息中获取用于相册封面的图片的地址信息
								album.setUrl(obj.optString("cover") + mStrSuffix);
								// 相册信息录入数据库中
								album.save(mContext);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// Here a parse error aborts the whole cache run, whereas
							// GetAlbumListTask continues after one.
							return 0;
						}
						SelectStatement ssa = new SelectStatement();
						ssa.from("album");
						OrderBy obc = new OrderBy("-album_id");// 降序
						ssa.orderBy(obc);
						// Re-reads the album table into alAlbumVos so it can be handed to the UI
						// thread.
						DbAdapter.open();
						Cursor cursor = DbAdapter.query(ssa);
						alAlbumVos = CreateVoBySqlite.cursor2VOList(cursor,
								AlbumVo.class); // 游标转换成vo
						if (cursor != null)
							cursor.close();
						DbAdapter.close();
						// The list must change on the UI thread, so REFRESH_LIST makes
						// onProgressUpdate copy alAlbumVos into alAlbums.
						publishProgress(REFRESH_LIST);
					} else if (nCode == 50501) {
						publishProgress(WRONG_VERSION);
						return 0;
					} else if (nCode == 70201) {
						clearAlbumTable();
						publishProgress(NO_DATA);
						return 0;
					} else if (nCode == 70300) {
						publishProgress(WRONG_CODE);
						return 0;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "获取全部图片的相册列表获到异常,return");
				publishProgress(SERVER_ERROR);
				return 0;
			} finally {
				httpClientAlbum.getConnectionManager().shutdown();
			}
			// 得到所有的图片
			HttpClient httpClient = new DefaultHttpClient(httpParams);
			HttpContext localContext = new BasicHttpContext();
			StringBuffer sbUrl = new StringBuffer();
			sbUrl.append("http://api.example/");
			sbUrl.append("?mod=album&fun=get_allphoto&user_id=");
			sbUrl.append(myApp.getUserID());
			sbUrl.append("&rand_code=");
			sbUrl.append(myApp.getRandCode());
			sbUrl.append("&versions=");
			sbUrl.append(myApp.getVersion());
			sbUrl.append("&stype=");
			sbUrl.append(3);
			String url = sbUrl.toString();
			HttpGet httpGet = new HttpGet(url);
			HttpResponse response;
			try {
				response = httpClient.execute(httpGet, localContext);
				if (response.getStatusLine().getStatusCode() != 200) {
					httpGet.abort();
				} else {
					String HttpReturn = EntityUtils.toString(response
							.getEntity());
					JSONObject objHttp = new JSONObject(HttpReturn);
					int nCode = objHttp.optInt("code");
					if (nCode == 70200) {
						// 获取photo_info
						String strInfo = objHttp.optString("photo_info");
						JSONObject objList = new JSONObject(strInfo);
						for (Iterator iterator = objList.keys(); iterator
								.hasNext();) {
							Picture pic = new Picture();
							String key = iterator.next().toString();
							String value = objList.getString(key);
							JSONObject obj = new JSONObject(value);
							pic.setAlbumId(obj.optString("albumid"));
							pic.setPicId(obj.optString("photoid"));
							pic.setTitle(obj.optString("title"));
							pic.setContent(obj.optString("content"));
							// 缩略图地址为原图地址加上后缀
							pic.setThumbUrl(obj.optString("photourl")
									+ mStrSuffix);
							pic.setPicUrl(obj.optString("photourl"));
							pic.setTag(1);
							// 图片信息录入数据库中
							insertDb(pic);
							alPics.add(pic);
						}
						// 在图片表中查出所有的MnTag!=1的元素，即需要删除的元素
						List<PictureVo> alTagPics = queryPicsTag();
						if (!alTagPics.isEmpty()) {
							DiscCacheAware discCache = imageLoader
									.getDiscCache();
							for (int i = 0; i < alTagPics.size(); i++) {
								// 删除从服务器上删除的图片
								DiscCacheUtil.removeFromCache(
										alTagPics.get(i).getPicUrl(), discCache);
								DiscCacheUtil.removeFromCache(alTagPics.get(i)
										.getThumbUrl(), discCache);
							}
						}
						alTagPics.clear();
						// 在图片表中删除Tag为0的记录
						delPicsTag();
						// 将图片表中的Tag全部重置为0
						setPicsTag();
						// nTotal holds the same count, used as the ring's maximum and the
						// denominator of the text.
						nSize = alPics.size();
						nTotal = nSize;
						return 1;
					} else if (nCode == 50501) {
						publishProgress(WRONG_VERSION);
						return 0;
					} else if (nCode == 70201) {
						publishProgress(NO_DATA);
						return 0;
					} else if (nCode == 70300) {
						publishProgress(WRONG_CODE);
						return 0;
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				Log.e(TAG, "获取全部图片获到异常,return");
				publishProgress(SERVER_ERROR);
				return 0;
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
			// Reached after a non-200 photo response or an unrecognised code, with no toast.
			return 0;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			switch (progress[0]) {
			case WRONG_VERSION:
				Toast.makeText(mContext, "版本错误", Toast.LENGTH_LONG).show();
				break;
			case REFRESH_LIST:// 刷新相册列表
				alAlbums.clear();
				alAlbums.addAll(alAlbumVos);
				if (adapter != null)
					adapter.notifyDataSetChanged();
				break;
			case NO_DATA:
				Toast.makeText(mContext, "没有相册数据", Toast.LENGTH_SHORT).show();
				break;
			case WRONG_CODE:
				Toast.makeText(mContext, "验证码错误,操作不成功,请登出", Toast.LENGTH_LONG)
						.show();
				break;
			default:
				break;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Both chains start together but only the full-size chain updates the progress ring
			// and text; the total is the number of pictures.
			if (result == 1) {
				mTasksView.setTotalProgress(nTotal);
				LoadSmallImageFun();
				LoadBigImageFun();
			} else {
				mBtnCache.setVisibility(View.VISIBLE);
				mLl.setVisibility(View.INVISIBLE);
			}
		}

		// 逐张下载大图并更新进度，全部结束后恢复缓存按钮
		public void LoadBigImageFun() {
			// This is the end condition of the callback chain; with zero pictures it is true
			// immediately, so the button returns and the completion toast shows. nFail also counts
			// thumbnail failures recorded up to this point.
			if (nCount >= nSize) {
				Log.e(TAG, "循环下载大图结束,通知");
				mBtnCache.setVisibility(View.VISIBLE);
				mLl.setVisibility(View.INVISIBLE);
				if (nFail == 0)
					Toast.makeText(mContext, "图片下载完成", Toast.LENGTH_SHORT)
							.show();
				else
					Toast.makeText(mContext,
							"图片下载完成" + String.valueOf(nFail) + "张失败",
							Toast.LENGTH_SHORT).show();
			} else {
				// Shows completed/total before each load; for example, with 10 pictures and 3
				// done, the text is "3/10" while picture index 3 loads.
				StringBuffer sbText = new StringBuffer();
				sbText.append(String.valueOf(nCount));
				sbText.append("/");
				sbText.append(String.valueOf(nTotal));
				String text = sbText.toString();
				Log.e(TAG, text);
				tvProgress.setText(text);
				mTasksView.setProgress(nCount);
				// Only the caching side effect matters; the options enable disc caching, and the
				// returned bitmap is not kept.
				imageLoader.loadImage(alPics.get(nCount).getPicUrl(), options,
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
								Log.e(TAG, "大图下载bei失败");
								// Every outcome, whether failed, completed or cancelled, advances
								// the index and recurses, so one bad URL never stalls the chain;
								// only one full-size download is in flight at a time.
								nCount++;
								nFail++;
								LoadBigImageFun();
							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								Log.e(TAG, "大图下载bei完成");
								nCount++;
								LoadBigImageFun();
							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {
								Log.e(TAG, "大图下载bei取消");
								nCount++;
								LoadBigImageFun();
							}
						});
			}
		}

		/**
		 * Same one-at-a-time callback chain as LoadBigImageFun but over thumbnail URLs; it changes
		 * no views, ends with a log line only, and adds its failures to the shared nFail count.
		 */
		public void LoadSmallImageFun() {
			if (nSmallCount >= nSize) {
				Log.e(TAG, "循环小图下载结束,通知");
			} else {
				imageLoader.loadImage(alPics.get(nSmallCount).getThumbUrl(),
						options, new SimpleImageLoadingListener() {
							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
								Log.e(TAG, "小图下载失败");
								nSmallCount++;
								nFail++;
								LoadSmallImageFun();
							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								Log.e(TAG, "小图下载完成");
								nSmallCount++;
								LoadSmallImageFun();
							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {
								Log.e(TAG, "小图下载取消");
								nSmallCount++;
								LoadSmallImageFun();
							}
						});
			}
		}
	}
}
