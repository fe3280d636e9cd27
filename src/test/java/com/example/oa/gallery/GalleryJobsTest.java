/*
 * Exercises the gallery screens against the in-process server's album data. openGallery signs in
 * and opens the album list, and rows reads each album row's title text. openAlbum follows a row to
 * its photo grid, and from there a test opens the picture viewer. Tests seed or clear Data.albums
 * before loading, set the active network type, and wait on toasts, counters and adapter counts,
 * because loads run in background tasks.
 */
package com.example.oa.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.example.oa.AppRun;
import com.example.oa.MainActivity;
import com.example.oa.R;
import com.example.oa.sign.SignJobsTest;
import com.example.oa.vo.AlbumVo;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;

import oaserver.Data;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs G1-G4: album list, one-key cache, album grid and picture viewer. */
public class GalleryJobsTest extends AppRun {
	private MainActivity main;
	/**
	 * Set by openGallery; every helper after it reads this list.
	 */
	private ListView albums;

	private void openGallery() {
		main = loginToMain("zhangsan", "123456");
		menu(main, "企业图库");
		albums = (ListView) main.findViewById(R.id.gallery_main_ListView);
	}

	/** The album rows as the list shows them, "title(count)". */
	private List<String> rows() {
		// Only album items count, so rows of other types are skipped; the text is read from a
		// freshly built row view.
		List<String> rows = new ArrayList<String>();
		ListAdapter a = albums.getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItem(i) instanceof AlbumVo)
				rows.add(((TextView) a.getView(i, null, albums).findViewById(R.id.gallery_item_text)).getText().toString());
		return rows;
	}

	private GalleryActivityGrid openAlbum(String row) {
		// indexOf counts album rows only, and the list's positions run one ahead of them, so 1 is
		// added.
		int i = rows().indexOf(row) + 1;
		albums.performItemClick(null, i, i);
		return follow(main, GalleryActivityGrid.class);
	}

	private void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED));
	}

	@Test
	public void g1_albumListAndRefresh() {
		openGallery();
		waitFor("the albums", () -> rows().size() == 3);
		assertEquals(Arrays.asList("团队建设(1)", "产品展示(2)", "公司年会(3)"), rows());
		// Loading the list also shows a success toast.
		assertTrue(ShadowToast.showedToast("更新成功"));

		Data.Album a = new Data.Album();
		a.id = 4;
		a.title = "新相册";
		a.content = "";
		Data.albums.add(a);
		// Dragging down 400 px pulls to refresh; the new album, with no photos, comes first.
		SignJobsTest.drag(albums, 400);
		waitFor("the new album", () -> rows().size() == 4);
		assertEquals("新相册(0)", rows().get(0));
	}

	@Test
	public void g2_oneKeyCacheLoadsEveryPhotoWithProgress() {
		// Both caches are cleared so that every photo must be fetched.
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiscCache();
		network(ConnectivityManager.TYPE_MOBILE);
		openGallery();
		waitFor("the albums", () -> rows().size() == 3);
		main.findViewById(R.id.gallery_main_cache).performClick();
		// The cache button asks for confirmation here, and the test answers yes.
		dialog(main, "提醒").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The progress bar shows while the job runs, and the button comes back when it ends.
		assertEquals(View.VISIBLE, main.findViewById(R.id.gallery_linear_view).getVisibility());
		waitFor("the cache to finish", () -> main.findViewById(R.id.gallery_main_cache).getVisibility() == View.VISIBLE);
		assertTrue(ShadowToast.showedToast("图片下载完成"));
		assertEquals("5/6", ((TextView) main.findViewById(R.id.gallery_tasks_num)).getText().toString());
		// Each photo is cached both at its URL and at the URL with the app's picture suffix.
		for (Data.Album a : Data.albums)
			for (Data.Photo p : a.photos) {
				assertNotNull(DiscCacheUtil.findInCache(p.url, ImageLoader.getInstance().getDiscCache()));
				assertNotNull(DiscCacheUtil.findInCache(p.url + app.getPicSuffix(), ImageLoader.getInstance().getDiscCache()));
			}
	}

	@Test
	public void g3_albumGridShowsItsPhotos() {
		openGallery();
		waitFor("the albums", () -> rows().size() == 3);
		GalleryActivityGrid grid = openAlbum("产品展示(2)");
		assertEquals("产品展示", ((TextView) grid.findViewById(R.id.galleryGridTitle)).getText().toString());
		GridView photos = (GridView) grid.findViewById(R.id.gridView);
		// The grid's photos arrive from a background load.
		waitFor("the photos", () -> photos.getAdapter().getCount() == 2);
	}

	@Test
	public void g4_viewerPagesCounterBarsAndSave() {
		// Mounted storage lets the save write to external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		openGallery();
		waitFor("the albums", () -> rows().size() == 3);
		GalleryActivityGrid grid = openAlbum("公司年会(3)");
		GridView photos = (GridView) grid.findViewById(R.id.gridView);
		waitFor("the photos", () -> photos.getAdapter().getCount() == 3);
		// Position 1 is the second photo, so the counter reads (2/3).
		photos.performItemClick(null, 1, 1);
		GalleryActivityDetail viewer = follow(grid, GalleryActivityDetail.class);
		assertEquals("(2/3)", text(viewer, R.id.detail_num));
		assertEquals("公司年会", text(viewer, R.id.detail_title));
		assertEquals("优秀员工颁奖", text(viewer, R.id.detail_content));

		((ViewPager) viewer.findViewById(R.id.pager)).setCurrentItem(2);
		assertEquals("(3/3)", text(viewer, R.id.detail_num));
		assertEquals("全体员工合影", text(viewer, R.id.detail_content));

		View top = viewer.findViewById(R.id.detail_top);
		// The top and bottom bars start hidden, and each tap on the picture toggles them.
		assertEquals(View.INVISIBLE, top.getVisibility());
		View page = ((ViewGroup) ((ViewPager) viewer.findViewById(R.id.pager)).getChildAt(0)).getChildAt(0); // a page's picture
		page.performClick();
		assertEquals(View.VISIBLE, top.getVisibility());
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.detail_bottom).getVisibility());
		page.performClick();
		assertEquals(View.INVISIBLE, top.getVisibility());

		viewer.findViewById(R.id.detail_save).performClick();
		waitFor("the picture saved", () -> ShadowToast.showedToast("图片保存完成"));
		File saved = new File(Environment.getExternalStorageDirectory(), "yewu/p101.png");
		assertTrue(saved.length() > 0);
		// The last broadcast asks the media scanner to index the saved file.
		Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void g_emptyAlbumsAndNoPhotos() {
		// With no albums the list shows an empty toast, and the cache button refuses with another
		// toast while staying visible.
		Data.albums.clear();
		network(ConnectivityManager.TYPE_WIFI);
		openGallery();
		waitFor("no albums", () -> ShadowToast.showedToast("相册无数据"));
		assertEquals(0, rows().size());
		main.findViewById(R.id.gallery_main_cache).performClick();
		waitFor("nothing to cache", () -> ShadowToast.showedToast("没有相册数据"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.gallery_main_cache).getVisibility());

		Data.Album a = new Data.Album();
		a.id = 5;
		a.title = "空相册";
		a.content = "";
		Data.albums.add(a);
		SignJobsTest.drag(albums, 400);
		waitFor("the empty album", () -> rows().size() == 1);
		GalleryActivityGrid grid = openAlbum("空相册(0)");
		GridView photos = (GridView) grid.findViewById(R.id.gridView);
		boolean[] answered = {false};
		new AsyncTask<Void, Void, Void>() { // runs after the grid's own task, on the same serial executor
			protected Void doInBackground(Void... v) {
				return null;
			}

			protected void onPostExecute(Void v) {
				answered[0] = true;
			}
		}.execute();
		// Once the probe's post-execute has run, the grid's earlier load has delivered too, so the
		// empty count is final rather than not yet loaded.
		waitFor("the album's answer", () -> answered[0]);
		assertEquals(0, photos.getAdapter().getCount());
	}
}
