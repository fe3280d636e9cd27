/*
 * Shows notices in a pull-to-refresh list split into this month, last month and earlier sections,
 * backed by the local noticelistitems table and the notice web service. groupForList sorts rows
 * into three section lists. initList flattens them with header rows into list, which NoticeAdapter
 * draws and clickLocate indexes. GetDataTask first tries the table for rows beyond the id bounds
 * maxId and minId, and only then asks the server, saving new rows and reading them back on the
 * main thread. Sentinel lastDoTime values mark rows that are not plain notices: Integer.MAX_VALUE
 * for a notice being sent or failed, MyConstant.MAX_1 for a draft. ReleaseTask posts a new notice
 * and then starts a refresh, while ResendTask reposts a failed row in place.
 */
package com.example.oa.notice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.oa.MainActivity;
import com.example.oa.R;
import com.example.oa.bean.NoticeListItems;
import com.example.oa.common.MyConstant;
import com.example.oa.dao.OADao;
import com.example.oa.util.DateUtil;
import com.example.oa.util.MyApp;
import com.example.oa.util.TimeUtil;
import com.example.oa.vo.NavigateVo;
import com.example.oa.vo.NoticeEntityVo;
import com.example.oa.webservice.ClientRequest;
import com.example.oa.webservice.ServiceUrl;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.orm.androrm.DatabaseAdapter;
import com.orm.androrm.Limit;
import com.orm.androrm.Model;
import com.orm.androrm.OrderBy;
import com.orm.androrm.Where;
import com.orm.androrm.statement.SelectStatement;
import com.orm.androrm.statement.Statement;
import com.orm.androrm.tovo.CreateVoBySqlite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeListFragment extends Fragment implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	public static final int READ_NOTICE = 1;
	public static final int ADD_NOTICE = 2;
	public static final int MODIFY_NOTICE = 3;
	public static final int EDIT_DRAFT = 4;
	private PullToRefreshListView pullListView;
	private ListView dataListView;
	private ImageButton addNotice;
	private ImageView backBtn;
	private ProgressDialog pd;
	private NoticeAdapter adapter;
	/**
	 * Flattened rows for the adapter: a NavigateVo section header, then that section's
	 * NoticeEntityVo rows. initList rebuilds it, and delete and modify edit it in place.
	 */
	private List<Object> list;
	/**
	 * Section lists for this month, last month and earlier. Sending, failed and draft rows are
	 * also put at the top of entityList0. groupForList adds to them and they persist across
	 * refreshes.
	 */
	private List<Object> entityList0;
	private List<Object> entityList1;
	private List<Object> entityList2;
	/**
	 * True until the first initList; it selects the first-page limit, the first-load server
	 * parameters and the blocking progress dialog.
	 */
	private boolean isFirstLoad = true;
	private Dialog shade;
	private Dialog draftShade;
	/**
	 * Index into list of the last tapped notice, set in onItemClick and read by the dialogs,
	 * onActivityResult, ReleaseTask and ResendTask. A rebuild of list in between can make it point
	 * at a different row.
	 */
	private int clickLocate = -1;
	/**
	 * Set before a GetDataTask starts and cleared when it finishes, so the pull listener starts no
	 * second refresh or load-more while one is running.
	 */
	private boolean isRefresh;
	private boolean isLoadMore;
	/**
	 * Makes GetDataTask show the pull-to-refresh spinner itself, for refreshes not started by a
	 * pull.
	 */
	private boolean isAutoRefresh;
	/**
	 * maxId is the highest real noticeId shown, with sentinel ids excluded, and minId the lowest.
	 * A refresh reads ids above maxId and a load-more reads ids below minId.
	 */
	private int maxId;
	private int minId;
	private MyApp myApp;
	/**
	 * mIds of failed and draft rows already placed in entityList0, so a later groupForList pass
	 * does not add them through the sentinel branches again.
	 */
	private Map<Integer, NoticeEntityVo> failSend = new HashMap<Integer, NoticeEntityVo>();
	private Map<Integer, NoticeEntityVo> draftSend = new HashMap<Integer, NoticeEntityVo>();

	public static NoticeListFragment instantiation() {
		return new NoticeListFragment();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.notice_list_fragment, container,
				false);
		myApp = (MyApp) getActivity().getApplication();
		list = new ArrayList<Object>();
		entityList0 = new ArrayList<Object>();
		entityList1 = new ArrayList<Object>();
		entityList2 = new ArrayList<Object>();
		initView(view);
		initListener();
		initShade();
		initDraftShade();
		// The pull view wraps a plain ListView; the adapter, single choice and the empty-state
		// image go on that inner view.
		dataListView = pullListView.getRefreshableView();
		dataListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		ImageView bgImg = new ImageView(getActivity());
		bgImg.setImageResource(R.drawable.listview_nodata);
		dataListView.setEmptyView(bgImg);
		adapter = new NoticeAdapter();
		dataListView.setAdapter(adapter);
		pullListView.setOnItemClickListener(this);
		// With isFirstLoad true and both bounds 0, this reads the newest MyConstant.INIT_NUM rows
		// by lastDoTime, with no id filter.
		List<NoticeEntityVo> tempItem = getListFromDB(isFirstLoad, 0, 0);
		if (tempItem != null && tempItem.size() > 0) {
			// Stored rows exist: show them at once, take the id bounds, then run a refresh for ids
			// above maxId.
			groupForList(tempItem);
			initList();
			adapter.notifyDataSetChanged();
			maxId = getMaxMinId()[0];
			minId = getMaxMinId()[1];
			isFirstLoad = false;
			isRefresh = true;
			isAutoRefresh = true;
			GetDataTask gdt = new GetDataTask();
			gdt.execute();
		} else {
			isAutoRefresh = true;
			GetDataTask gdt = new GetDataTask();
			gdt.execute();
		}
		pullListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {

						// A pull from the top refreshes and a pull from the bottom loads older
						// rows. The flags drop a pull that arrives while the same kind of task is
						// still running.
						if (PullToRefreshBase.Mode.PULL_FROM_START == pullListView
								.getCurrentMode()) {
							String strCurrentTime = DateFormat.format(
									"yyyy-MM-dd kk:mm", new Date()).toString();
							refreshView.getLoadingLayoutProxy(true, false)
									.setLastUpdatedLabel(strCurrentTime);

							if (!isRefresh) {
								isRefresh = true;
								GetDataTask gdt = new GetDataTask();
								gdt.execute();
							}
						} else if (PullToRefreshBase.Mode.PULL_FROM_END == pullListView
								.getCurrentMode()) {
							if (!isLoadMore) {

								isLoadMore = true;
								GetDataTask gdt = new GetDataTask();
								gdt.execute();
							}
						}

					}
				});
		return view;
	}

	public void initView(View view) {
		pullListView = (PullToRefreshListView) view.findViewById(R.id.notice_list_act_list);
		// BOTH enables pulling at either end; only the bottom loading layout gets its own labels
		// here.
		pullListView.setMode(PullToRefreshBase.Mode.BOTH);
		pullListView.getLoadingLayoutProxy(false, true).setPullLabel("向上滑动加载更多");
		pullListView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多");
		addNotice = (ImageButton) view.findViewById(R.id.notice_list_act_add);
		// The add button is made visible only when getIsAdmin returns 1.
		if (((MainActivity)getActivity()).myApp.getIsAdmin() == 1) {
			addNotice.setVisibility(View.VISIBLE);
		}
		backBtn = (ImageView) view.findViewById(R.id.notice_list_back);
	}

	public void initListener() {
		addNotice.setOnClickListener(this);
		backBtn.setOnClickListener(this);
	}

	/**
	 * Sets the database name and registers NoticeListItems as the model of the shared
	 * DatabaseAdapter.
	 */
	public void initDB() {
		List<Class<? extends Model>> models = new ArrayList<Class<? extends Model>>();
		models.add(NoticeListItems.class);
		DatabaseAdapter.setDatabaseName(MyConstant.DB_NAME);
		DatabaseAdapter adapter = DatabaseAdapter.getInstance(getActivity()
				.getApplicationContext());
		adapter.setModels(models);
	}

	/**
	 * Builds a select on noticelistitems ordered by lastDoTime descending and maps the cursor to
	 * NoticeEntityVo objects. The limit is MyConstant.INIT_NUM on the first page and
	 * MyConstant.PULL_MORE_NUM otherwise. A bound of 0 or less adds no filter; maxId keeps ids
	 * strictly above it and minId ids strictly below it. For example, (false, 40, 0) returns up to
	 * PULL_MORE_NUM rows with noticeId 41 or more. The adapter is opened and closed around each
	 * query.
	 */
	@SuppressWarnings("deprecation")
	public List<NoticeEntityVo> getListFromDB(boolean isFirstPage, int maxId,
			int minId) {
		DatabaseAdapter.setDatabaseName(MyConstant.DB_NAME);
		DatabaseAdapter adapter = DatabaseAdapter.getInstance(getActivity()
				.getApplicationContext());
		SelectStatement ss = new SelectStatement();
		ss.select("*");
		ss.from("noticelistitems");
		if (maxId > 0 || minId > 0) {
			Where where = new Where();
			if (maxId > 0) {
				where.and(new Statement("noticeId", ">", maxId));
			}
			if (minId > 0) {
				where.and(new Statement("noticeId", "<", minId));
			}
			ss.where(where);
		}
		OrderBy ob = new OrderBy("-lastDoTime");
		ss.orderBy(ob);
		if (isFirstPage) {
			Limit limit = new Limit(MyConstant.INIT_NUM);
			ss.limit(limit);
		} else {
			Limit limit = new Limit(MyConstant.PULL_MORE_NUM);
			ss.limit(limit);
		}
		adapter.open();
		Cursor cs = adapter.query(ss);
		List<NoticeEntityVo> list = CreateVoBySqlite
				.cursor2VOList(cs, NoticeEntityVo.class);
		cs.close();
		adapter.close();
		return list;
	}

	/**
	 * Sorts rows into the three sections by lastDoTime, measured against the starts of this month
	 * and last month. Sentinel rows go to the top of entityList0 once per mId. On a refresh the
	 * newest-first input is reversed and each row put at index 0, so the batch keeps its order and
	 * lands above existing rows. For example, batch [C, B] over [A] gives [C, B, A]. Otherwise
	 * rows are appended in the order given.
	 */
	public void groupForList(List<NoticeEntityVo> list) {
		// The month starts are divided by 1000 to match the unit lastDoTime is compared in.
		long thisMonthFirst = DateUtil.getFirstDayOfThisMonthTimeStamp() / 1000;
		long lastMonthFirst = DateUtil.getFirstDayOfLastMonthTimeStamp() / 1000;
		if (isRefresh) {
			Collections.reverse(list);
		}
		for (NoticeEntityVo nev : list) {

			if (isRefresh) {
				// A sentinel row whose mId is already recorded fails these first two tests and is
				// checked against the date branches instead.
				if (nev.getLastDoTime() == Integer.MAX_VALUE && !failSend.containsKey(nev.getmId())) {
					failSend.put(nev.getmId(), nev);
					entityList0.add(0, nev);				

				} else if (nev.getLastDoTime() == MyConstant.MAX_1 && !draftSend.containsKey(nev.getmId())) {
					draftSend.put(nev.getmId(), nev);
					entityList0.add(0, nev);

				} else if (nev.getLastDoTime() >= thisMonthFirst
						&& nev.getLastDoTime() < MyConstant.MAX_1) {
					entityList0.add(0, nev);

				} else if (nev.getLastDoTime() >= lastMonthFirst
						&& nev.getLastDoTime() < thisMonthFirst) {

					entityList1.add(0, nev);
				} else if (nev.getLastDoTime() < lastMonthFirst) {

					entityList2.add(0, nev);
				}
			} else {
				if (nev.getLastDoTime() == Integer.MAX_VALUE && !failSend.containsKey(nev.getmId())) {
					failSend.put(nev.getmId(), nev);
					entityList0.add(0, nev);				

				} else if (nev.getLastDoTime() == MyConstant.MAX_1 && !draftSend.containsKey(nev.getmId())) {
					draftSend.put(nev.getmId(), nev);
					entityList0.add(0, nev);

				} else if (nev.getLastDoTime() >= thisMonthFirst
						&& nev.getLastDoTime() < MyConstant.MAX_1) {

					entityList0.add(nev);
				} else if (nev.getLastDoTime() >= lastMonthFirst
						&& nev.getLastDoTime() < thisMonthFirst) {

					entityList1.add(nev);
				} else if (nev.getLastDoTime() < lastMonthFirst) {

					entityList2.add(nev);
				}
			}
		}
	}

	/**
	 * Rebuilds list from scratch with a header before each non-empty section, so an empty section
	 * shows no header. The headers are this month, the last month's name from TimeUtil, and
	 * earlier.
	 */
	public void initList() {
		list.clear();
		if (entityList0.size() > 0) {
			list.add(new NavigateVo("本月"));
			list.addAll(entityList0);
		}
		if (entityList1.size() > 0) {
			list.add(new NavigateVo(TimeUtil.getLastMonth()));
			list.addAll(entityList1);
		}
		if (entityList2.size() > 0) {
			list.add(new NavigateVo("更早"));
			list.addAll(entityList2);
		}
		if (isFirstLoad) {
			isFirstLoad = false;
		}
	}

	/**
	 * Scans only NoticeEntityVo rows. The maximum skips both sentinel ids, so a pending, failed or
	 * draft row never raises maxId, while the minimum takes every id. Ids 40, 37 and
	 * Integer.MAX_VALUE give {40, 37}. A list with no notices gives {0, Integer.MAX_VALUE}, and a
	 * later load-more then asks for ids below Integer.MAX_VALUE.
	 */
	public int[] getMaxMinId() {
		int maxId = 0;
		int minId = Integer.MAX_VALUE;
		for (Object item : list) {
			if (item.getClass() == NoticeEntityVo.class) {
				int temp = ((NoticeEntityVo) item).getNoticeId();
				if (temp > maxId && temp != Integer.MAX_VALUE && temp != MyConstant.MAX_1) {
					maxId = temp;
				}
				if (temp < minId) {
					minId = temp;
				}
			}
		}
		return new int[] { maxId, minId };
	}

	/**
	 * Builds, once, the action dialog for a sending or failed row. Choices are matched by their
	 * index in R.array.shade_array: 0 resends, 1 opens ReleaseActivity to edit, 2 deletes after a
	 * confirmation.
	 */
	public void initShade() {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("请选择");

		builder.setItems(R.array.shade_array, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					// ResendTask captures the row at clickLocate as it is constructed here.
					ResendTask task = new ResendTask();
					task.execute();
					break;
				case 1:
					Intent intent = new Intent(getActivity(),
							ReleaseActivity.class);
					intent.putExtra("editInfo", (NoticeEntityVo) NoticeListFragment.this.list
							.get(clickLocate));
					startActivityForResult(intent, MODIFY_NOTICE);
					break;
				case 2:
					new AlertDialog.Builder(getActivity())
							.setTitle("提醒")
							.setMessage("确定删除？")
							.setNegativeButton("取消", null)
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Deletion removes the table row by mId, the entry at
											// clickLocate in list and any entityList0 entry with
											// the same mId, then redraws without calling initList.
											NoticeEntityVo nev = (NoticeEntityVo) NoticeListFragment.this.list
													.get(clickLocate);
											DatabaseAdapter
													.setDatabaseName(MyConstant.DB_NAME);
											DatabaseAdapter adapterDB = DatabaseAdapter
													.getInstance(getActivity()
															.getApplicationContext());
											Where where = new Where();
											where.and(new Statement("mId", nev
													.getmId()));
											adapterDB.delete("noticelistitems",
													where);
											NoticeListFragment.this.list
													.remove(clickLocate);
											
											for (int i = 0; i < entityList0.size(); i++) {
												if(((NoticeEntityVo) entityList0.get(i)).getmId()==nev.getmId()){
													entityList0.remove(i);
												}
											}
											adapter.notifyDataSetChanged();
										}
									}).show();
					break;
				}
			}

		});
		shade = builder.create();
		// A tap outside the dialog closes it without acting.
		shade.setCanceledOnTouchOutside(true);
	}

	/**
	 * Same pattern for draft rows with R.array.draf_shade_array: 0 opens ReleaseActivity with
	 * isDraftEdit set under EDIT_DRAFT, and 1 deletes after a confirmation.
	 */
	public void initDraftShade() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("请选择");

		builder.setItems(R.array.draf_shade_array, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					NoticeEntityVo nev = (NoticeEntityVo) NoticeListFragment.this.list
							.get(clickLocate);
					Intent intent = new Intent(getActivity(),
							ReleaseActivity.class);
					intent.putExtra("editInfo", nev);
					intent.putExtra("isDraftEdit", true);
					startActivityForResult(intent, EDIT_DRAFT);
					break;
				case 1:
					new AlertDialog.Builder(getActivity())
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle("提醒").setMessage("确定删除？")
							.setNegativeButton("取消", null)
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											NoticeEntityVo nev = (NoticeEntityVo) NoticeListFragment.this.list
													.get(clickLocate);
											DatabaseAdapter
													.setDatabaseName(MyConstant.DB_NAME);
											DatabaseAdapter adapterDB = DatabaseAdapter
													.getInstance(getActivity()
															.getApplicationContext());
											Where where = new Where();
											where.and(new Statement("mId", nev
													.getmId()));
											adapterDB.delete("noticelistitems",
													where);
											NoticeListFragment.this.list
													.remove(clickLocate);

											for (int i = 0; i < entityList0.size(); i++) {
												if(((NoticeEntityVo) entityList0.get(i)).getmId()==nev.getmId()){
													entityList0.remove(i);
												}
											}

											adapter.notifyDataSetChanged();
										}
									}).show();
					break;
				default:
					break;
				}
			}

		});
		draftShade = builder.create();
		draftShade.setCanceledOnTouchOutside(true);
	}

	/**
	 * The refreshable list reports positions one higher than indexes into list, hence position -
	 * 1. Header rows do nothing on tap.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		Object item = list.get(position - 1);
		if (item.getClass() == NoticeEntityVo.class) {
			NoticeEntityVo notice = (NoticeEntityVo) item;
			// Sending or failed rows open the resend dialog, drafts open the draft dialog, and
			// other notices open NoticeDetailActivity with their noticeId.
			if (notice.getLastDoTime() == Integer.MAX_VALUE) {
				shade.show();
				clickLocate = position - 1;
			} else if (notice.getLastDoTime() == MyConstant.MAX_1) {
				draftShade.show();
				clickLocate = position - 1;
			} else {
				clickLocate = position - 1;
				Intent intent = new Intent(getActivity(),
						NoticeDetailActivity.class);
				intent.putExtra("noticeId", notice.noticeId);
				startActivityForResult(intent, READ_NOTICE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.notice_list_act_add) {
			Intent intent = new Intent(getActivity(), ReleaseActivity.class);
			startActivityForResult(intent, ADD_NOTICE);
		} else if (v.getId() == R.id.notice_list_back) {
			MainActivity ra = (MainActivity)getActivity();
			ra.switchHome();
		}
	}

	/**
	 * Each branch matches one request code with one result code; any other pair does nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A new notice goes straight to ReleaseTask, which shows it as a placeholder before
		// posting.
		if (requestCode == ADD_NOTICE && resultCode == ReleaseActivity.RELEASE_NOTICE) {
			NoticeEntityVo nev = (NoticeEntityVo) data
					.getSerializableExtra("releaseInfo");
			ReleaseTask task = new ReleaseTask(nev, false);
			task.execute();
		} else if (requestCode == MODIFY_NOTICE && resultCode == ReleaseActivity.EDIT_NOTICE) {
			// An edited failed notice: its table row is updated by mId with the new targets,
			// title, content and scope. The returned object then replaces the tapped one in the
			// same slot of entityList0 and list.
			NoticeEntityVo nev = (NoticeEntityVo) data
					.getSerializableExtra("editInfo");
			DatabaseAdapter.setDatabaseName(MyConstant.DB_NAME);
			DatabaseAdapter adapterDB = DatabaseAdapter.getInstance(getActivity().getApplicationContext());
			Where where = new Where();
			where.and(new Statement("mId", nev.getmId()));
			ContentValues values = new ContentValues(4);
			values.put("toDepmId", nev.getToDepmId());
			values.put("toUserId", nev.getToUserId());
			values.put("noticeTitle", nev.getNoticeTitle());
			values.put("noticeCon", nev.getNoticeCon());
			values.put("scopeCon", nev.getScopeCon());
			adapterDB.doInsertOrUpdate("noticelistitems", values, where);
			// indexOf looks up the object taken from list, so both lists must still hold that same
			// instance.
			entityList0.set(entityList0.indexOf(list.get(clickLocate)), nev);
			list.set(clickLocate, nev);
			adapter.notifyDataSetChanged();

		} else if (requestCode == READ_NOTICE
				&& resultCode == Activity.RESULT_OK) {
			// Only an unread row changes: the flag is set in memory and redrawn, then saved by the
			// noticeId the detail screen returned, which is 0 if it sent none.
			NoticeEntityVo ne = (NoticeEntityVo) list.get(clickLocate);
			if (ne.getIsRead() == 0) {
				ne.setIsRead(1);
				// This reaches the NoticeAdapter field because the local DatabaseAdapter named
				// adapter is declared below it; after that declaration the name refers to the
				// DatabaseAdapter.
				adapter.notifyDataSetChanged();
				int noticeId = data.getIntExtra("noticeId", 0);
				DatabaseAdapter.setDatabaseName(MyConstant.DB_NAME);
				DatabaseAdapter adapter = DatabaseAdapter
						.getInstance(getActivity().getApplicationContext());
				ContentValues values = new ContentValues(1);
				values.put("isRead", 1);
				Where where = new Where();
				where.and(new Statement("noticeId", noticeId));
				adapter.doInsertOrUpdate("noticelistitems", values, where);
			}
		} else if (requestCode == ADD_NOTICE && resultCode == ReleaseActivity.SAVE_DRAFT) {
			// A saved draft becomes a new row whose lastDoTime and noticeId both hold
			// MyConstant.MAX_1, with release time 0 and the current account as author. A refresh
			// is then started.
			NoticeEntityVo draft = (NoticeEntityVo) data
					.getSerializableExtra("draft");
			DatabaseAdapter.setDatabaseName(MyConstant.DB_NAME);
			DatabaseAdapter.getInstance(getActivity().getApplicationContext());
			NoticeListItems item = new NoticeListItems();
			item.setIsRead(0);
			item.setLastDoTime(MyConstant.MAX_1);
			item.setNoticeCon(draft.getNoticeCon());
			item.setNoticeId(MyConstant.MAX_1);
			item.setNoticeTitle(draft.getNoticeTitle());
			item.setReleaseTime(0);
			item.setToDepmId(draft.getToDepmId());
			item.setToUserId(draft.getToUserId());
			item.setScopeCon(draft.getScopeCon());
			item.setReleaseMan(myApp.getAccount());
			item.setReleaseManId(myApp.getUserID());
			item.save(getActivity().getApplicationContext());
			isRefresh = true;
			isAutoRefresh = true;
			GetDataTask gdt = new GetDataTask();
			gdt.execute();
		} else if (requestCode == EDIT_DRAFT && resultCode == ReleaseActivity.EDIT_DRAFT) {
			// An edited draft: the row is updated by the returned draft's mId. The old entry
			// leaves entityList0, the returned one goes to its top, and list is rebuilt.
			NoticeEntityVo draft = (NoticeEntityVo) data
					.getSerializableExtra("draft");
			NoticeEntityVo nev = (NoticeEntityVo) list.get(clickLocate);

			DatabaseAdapter.setDatabaseName(MyConstant.DB_NAME);
			DatabaseAdapter adapterDB = DatabaseAdapter.getInstance(getActivity().getApplicationContext());
			Where where = new Where();
			where.and(new Statement("mId", draft.getmId()));
			ContentValues values = new ContentValues(4);
			values.put("toDepmId", draft.getToDepmId());
			values.put("toUserId", draft.getToUserId());
			values.put("noticeTitle", draft.getNoticeTitle());
			values.put("noticeCon", draft.getNoticeCon());
			values.put("scopeCon", draft.getScopeCon());
			adapterDB.doInsertOrUpdate("noticelistitems", values, where);
			entityList0.remove(nev);
			entityList0.add(0, draft);
			initList();
			adapter.notifyDataSetChanged();

		} else if (requestCode == EDIT_DRAFT && resultCode == ReleaseActivity.RELEASE_NOTICE) {
			// Publishing an edited draft passes isDraftEdit on, so ReleaseTask can delete the
			// draft row before posting.
			NoticeEntityVo nev = (NoticeEntityVo) data
					.getSerializableExtra("releaseInfo");
			boolean isDraftEdit = data.getBooleanExtra("isDraftEdit", false);
			ReleaseTask task = new ReleaseTask(nev, isDraftEdit);
			task.execute();

		}
	}

	/**
	 * Acts as a show/hide hook: open action dialogs are hidden and the root view is shown or gone.
	 * When the view is shown with the app's NoticeRefreshOrNo flag set, the flag is cleared and a
	 * refresh runs. A non-null view means onCreateView ran, so both dialogs exist when hide is
	 * called.
	 */
	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);

		if (this.getView() != null) {
			if ((shade != null && shade.isShowing())
					|| (draftShade != null && draftShade.isShowing())) {
				shade.hide();
				draftShade.hide();
			}
			this.getView().setVisibility(menuVisible ? View.VISIBLE : View.GONE);// 使当前的view消失或显示
			System.out.println("************menuVsible = "+((MainActivity)getActivity()).myApp.NoticeRefreshOrNo);
			if (menuVisible) {
				if(((MainActivity)getActivity()).myApp.NoticeRefreshOrNo){
					((MainActivity)getActivity()).myApp.NoticeRefreshOrNo = false;
					isRefresh = true;
					isAutoRefresh = true;
					GetDataTask gdt = new GetDataTask();
					gdt.execute();
				}
			}
		}

	}

	/**
	 * Loads one batch for the mode the flags select: load-more is checked first, then refresh, and
	 * otherwise first load. The background step returns 1 when stored rows already answer the
	 * request; otherwise it calls the server and returns 0 or 2. onPostExecute relays the code
	 * through publishProgress, so onProgressUpdate does the UI work on the main thread.
	 */
	class GetDataTask extends AsyncTask<Void, Integer, Integer> {
		/**
		 * Rows read in the background when the result is 1, consumed in onProgressUpdate.
		 */
		private List<NoticeEntityVo> storedLists;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress dialog is shown only while isFirstLoad is true.
			if (isFirstLoad) {
				pd = ProgressDialog.show(getActivity(), null,
						getResources().getString(
								R.string.loading_list), true, false);
				pd.setCanceledOnTouchOutside(true);
			}
			if (isAutoRefresh) {
				pullListView.setRefreshing();
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Local-first. A load-more asks the table for ids below minId, and a refresh for ids
			// strictly between maxId and MyConstant.MAX_1, which keeps rows carrying either
			// sentinel id out of this read. Any rows found end the task without a network call.
			if (isLoadMore) {
				System.out.println("************maxid = " + maxId);
				System.out.println("************minid = " + minId);
				List<NoticeEntityVo> lists = getListFromDB(isFirstLoad, 0,
						minId);
				if (lists != null && lists.size() > 0) {
					storedLists = lists;
					return 1;
				}
			} else if (isRefresh) {
				System.out.println("************maxid = " + maxId);
				System.out.println("************minid = " + minId);
				List<NoticeEntityVo> lists = getListFromDB(isFirstLoad, maxId,
						MyConstant.MAX_1);
				if (lists != null && lists.size() > 0) {
					storedLists = lists;
					return 1;
				}
			}

			// No stored rows, so get_list is called. First load asks for 15 from offset 0 and wins
			// over the other flags. Load-more sends minId as the maxid bound and refresh sends
			// maxId as the minid bound, 10 rows each.
			ServiceUrl su = new ServiceUrl(getActivity(), "notice", "get_list");
			su.setServiceKey("user_id", "rand_code", "limit", "offset",
					"minid", "maxid");
			if (isFirstLoad) {
				su.setServiceValue(MyConstant.USER_ID, MyConstant.RAND_CODE,
						"15", "0", "0", "0");
			} else if (isLoadMore) {
				System.out.println("************isLoadMore = " + minId
						+ "*****************" + maxId);
				su.setServiceValue(MyConstant.USER_ID, MyConstant.RAND_CODE,
						"10", "0", "0", minId + "");
			} else if (isRefresh) {
				System.out.println("************isRefresh = " + minId
						+ "*****************" + maxId);
				su.setServiceValue(MyConstant.USER_ID, MyConstant.RAND_CODE,
						"10", "0", maxId + "", "0");
			}

			ClientRequest client = new ClientRequest(getActivity()
					.getApplicationContext());
			String json = client.getJson(su.getServiceValue());
			// 0 means server rows were saved to the table and must be read back. 1 means local
			// rows were read, to be grouped on the main thread. 2 means the request failed or the
			// server did not answer 60200.
			Integer status = 0;

			if (json == null) {
				status = 2;
			} else {
				// A JSONException is only printed and leaves status 0, so the UI still reads the
				// table back.
				try {
					JSONObject jsonObj = new JSONObject(json);
					if (jsonObj.optInt("code") == 60200) {
						// list_info is an object whose values are JSON strings, one per notice;
						// its keys are used only for the lookup.
						String strList = jsonObj.optString("list_info");
						JSONObject jsonObj1 = new JSONObject(strList);
						Iterator<?> it = jsonObj1.keys();
						while (it.hasNext()) {
							NoticeListItems notice = new NoticeListItems();
							String keyCode = it.next().toString();
							String innerStr = jsonObj1.getString(keyCode);
							JSONObject innerObj = new JSONObject(innerStr);
							notice.setNoticeTitle(innerObj.optString("title"));
							notice.setReleaseTime(innerObj.optInt("posttime"));
							notice.setLastDoTime(innerObj.optInt("lastdotime"));
							notice.setIsRead(innerObj.optInt("is_read"));
							notice.setNoticeId(innerObj.optInt("id"));
							// Fetched rows are only saved here, once each. The UI reads them back
							// from the table on the main thread when status is 0.
							if (!OADao.hasTheModel(NoticeListItems.class, getActivity(), "noticeId", innerObj.optInt("id")))
								notice.save(getActivity());
						}

					} else {
						status = 2;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			return status;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			if (result == 0) {
				publishProgress(0);
			} else if (result == 1) {
				publishProgress(1);
			} else if (result == 2) {
				publishProgress(2);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// pd exists only if a first load showed it, and a refresh before any load succeeded
			// shows it again, so every answer dismisses it.
			if (pd != null) {
				pd.dismiss();
			}

			if (values[0] == 0) {
				System.out.println("************result = " + minId
						+ "*****************" + maxId);
				List<NoticeEntityVo> lists = null;
				// The table is read back in the same direction the request used: refresh reads ids
				// above maxId, load-more and first load ids below minId. On a first load minId is
				// still 0, so the read is the newest MyConstant.INIT_NUM rows, unfiltered.
				if (isRefresh) {
					lists = getListFromDB(isFirstLoad, maxId, 0);
				} else if (isLoadMore) {
					lists = getListFromDB(isFirstLoad, 0, minId);
				} else if(isFirstLoad){
					lists = getListFromDB(isFirstLoad, 0, minId);
					pd.dismiss();
				}

				// The first-load path ends in initList, which clears isFirstLoad.
				if (lists != null && lists.size() > 0 && lists.size() > 0) {
					groupForList(lists);
					initList();
					maxId = getMaxMinId()[0];
					minId = getMaxMinId()[1];
					adapter.notifyDataSetChanged();
				}
				pullListView.onRefreshComplete();
				// Load-more is cleared before refresh; a first-load task set neither flag.
				if (isLoadMore) {
					isLoadMore = false;
				} else if (isRefresh) {
					isRefresh = false;
					isAutoRefresh = false;
				}
				System.out.println("************newresult = " + minId
						+ "*****************" + maxId);

			} else if (values[0] == 1) {

				// Stored rows were only read in the background. They are grouped here, list is
				// rebuilt and the id bounds are recomputed.
				groupForList(storedLists);
				if (isLoadMore) {
					initList();
					maxId = getMaxMinId()[0];
					minId = getMaxMinId()[1];
					pullListView.onRefreshComplete();
					adapter.notifyDataSetChanged();
					isLoadMore = false;
				} else if (isRefresh) {
					initList();
					maxId = getMaxMinId()[0];
					minId = getMaxMinId()[1];
					pullListView.onRefreshComplete();
					adapter.notifyDataSetChanged();
					isRefresh = false;
					isAutoRefresh = false;
				}
			} else if (values[0] == 2) {
				// The request failed or was refused. Load-more just stops. A refresh still reads
				// stored rows above maxId, which include any row saved with noticeId
				// Integer.MAX_VALUE, such as a failed send, because maxId never takes that value.
				pullListView.onRefreshComplete();
				if (isLoadMore) {
					isLoadMore = false;
				} else if (isRefresh) {
					groupForList(getListFromDB(isFirstLoad, maxId, 0));
					initList();
					adapter.notifyDataSetChanged();
					isRefresh = false;
					isAutoRefresh = false;
				}
			}

		}
	}

	/**
	 * Draws list with two row layouts, a section header for NavigateVo and a notice row for
	 * NoticeEntityVo. Child views are cached in a Holder kept as the view's tag.
	 */
	class NoticeAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return position < getCount() ? list.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			// Falls back to the base type if the lookup throws.
			int type = super.getItemViewType(position);
			try {
				type = getItemType(list.get(position));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return type;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types make recycled views return only for rows of their own layout, so the
			// Holder cast in getView matches.
			return 2;
		}

		/**
		 * Any class other than the two known ones is treated as a header.
		 */
		public int getItemType(Object o) {
			if (o.getClass() == NavigateVo.class) {
				return 0;
			} else if (o.getClass() == NoticeEntityVo.class) {
				return 1;
			}
			return 0;
		}

		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {
			final Object item = list.get(position);
			int type = 1;
			try {
				type = getItemType(list.get(position));
			} catch (Exception e) {
				e.printStackTrace();
			}
			Holder holder = null;
			if (convertView == null) {
				switch (type) {
				case 0:
					holder = new Holder();
					convertView = View.inflate(getActivity(),
							R.layout.home_fragment_item0, null);
					holder.content = (TextView) convertView
							.findViewById(R.id.home_fragment_item0_text);
					break;
				case 1:
					holder = new EntityHolder();
					convertView = View.inflate(getActivity(),
							R.layout.notice_list_act_item, null);
					((EntityHolder) holder).title = (TextView) convertView
							.findViewById(R.id.notice_list_act_item_title);
					((EntityHolder) holder).time = (TextView) convertView
							.findViewById(R.id.notice_list_act_item_time);
					((EntityHolder) holder).send = (LinearLayout) convertView
							.findViewById(R.id.notice_list_act_item_send);
					((EntityHolder) holder).fail = (LinearLayout) convertView
							.findViewById(R.id.notice_list_act_item_fail);
					((EntityHolder) holder).draft = (TextView) convertView
							.findViewById(R.id.notice_list_act_item_draft);
					((EntityHolder) holder).img = (ImageView) convertView
							.findViewById(R.id.notice_list_act_item_icon);
					break;
				}
				convertView.setTag(holder);
			} else
				holder = (Holder) convertView.getTag();
			if (type == 0) {
				holder.content.setText(((NavigateVo) item).getText());
			} else if (type == 1) {
				((EntityHolder) holder).title
						.setText(((NoticeEntityVo) item).getNoticeTitle());
				// Status comes from lastDoTime. Integer.MAX_VALUE shows the fail badge for state 0
				// or the sending badge for state 1, MyConstant.MAX_1 shows the draft label, and
				// other rows show their time.
				if (((NoticeEntityVo) item).getLastDoTime() == Integer.MAX_VALUE) {
					if (((NoticeEntityVo) item).getState() == 0) {
						((EntityHolder) holder).fail.setVisibility(View.VISIBLE);
						((EntityHolder) holder).send.setVisibility(View.GONE);
						((EntityHolder) holder).time.setVisibility(View.GONE);
						((EntityHolder) holder).draft.setVisibility(View.GONE);
					} else if (((NoticeEntityVo) item).getState() == 1) {
						((EntityHolder) holder).send.setVisibility(View.VISIBLE);
						((EntityHolder) holder).fail.setVisibility(View.GONE);
						((EntityHolder) holder).time.setVisibility(View.GONE);
						((EntityHolder) holder).draft.setVisibility(View.GONE);
					}
				} else if (((NoticeEntityVo) item).getLastDoTime() == MyConstant.MAX_1) {
					((EntityHolder) holder).draft.setVisibility(View.VISIBLE);
					((EntityHolder) holder).fail.setVisibility(View.GONE);
					((EntityHolder) holder).time.setVisibility(View.GONE);
					((EntityHolder) holder).send.setVisibility(View.GONE);
				} else {
					((EntityHolder) holder).time.setVisibility(View.VISIBLE);
					((EntityHolder) holder).send.setVisibility(View.GONE);
					((EntityHolder) holder).fail.setVisibility(View.GONE);
					((EntityHolder) holder).draft.setVisibility(View.GONE);
					// Rows already read, or posted by the current user, show the converted
					// lastDoTime in gray; others show the red unread label instead of a time.
					if (((NoticeEntityVo) item).getIsRead() == 1 || ((NoticeEntityVo) item).getReleaseManId() == myApp.getUserID()) {
						((EntityHolder) holder).time.setTextColor(getResources().getColor(R.color.content_gray));
						((EntityHolder) holder).time.setText(TimeUtil.convertTime(((NoticeEntityVo) item).getLastDoTime()));
					} else {
						((EntityHolder) holder).time.setTextColor(getResources().getColor(R.color.content_red));
						((EntityHolder) holder).time.setText("未读");
					}
				}
			}
			return convertView;
		}

		class Holder {
			TextView content;
		}

		class EntityHolder extends Holder {
			TextView title;
			TextView time;
			TextView draft;
			LinearLayout send;
			LinearLayout fail;
			ImageView img;
		}
	}

	/**
	 * Posts a new notice. onPreExecute puts it at the top of this month as a sending placeholder,
	 * and the background step calls addpost. onPostExecute saves a table row and relays success
	 * (0) or failure (2) to onProgressUpdate, which starts a refresh in both cases.
	 */
	class ReleaseTask extends AsyncTask<Void, Integer, Integer> {

		private NoticeEntityVo releaseNotice;
		private boolean isDraftEdit;
		/**
		 * Server message for code 99999, shown in an alert after a failure.
		 */
		private String tips;

		public ReleaseTask(NoticeEntityVo releaseNotice, boolean isDraftEdit) {
			this.releaseNotice = releaseNotice;
			this.isDraftEdit = isDraftEdit;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// When publishing an edited draft, the draft at clickLocate is first deleted from the
			// table and from entityList0.
			if (isDraftEdit) {
				NoticeEntityVo temp = (NoticeEntityVo) NoticeListFragment.this.list
						.get(clickLocate);
				DatabaseAdapter.setDatabaseName(MyConstant.DB_NAME);
				DatabaseAdapter adapterDB = DatabaseAdapter
						.getInstance(getActivity().getApplicationContext());
				Where where = new Where();
				where.and(new Statement("mId", temp.getmId()));
				adapterDB.delete("noticelistitems", where);
				entityList0.remove(temp);
			}
			// Both sentinel fields become Integer.MAX_VALUE. The adapter then draws the sending
			// badge for state 1, and getMaxMinId leaves the placeholder out of maxId.
			releaseNotice.setNoticeId(Integer.MAX_VALUE);
			releaseNotice.setLastDoTime(Integer.MAX_VALUE);
			releaseNotice.setState(1);
			entityList0.add(0, releaseNotice);
			initList();
			adapter.notifyDataSetChanged();
		}

		@Override
		protected Integer doInBackground(Void... params) {

			ServiceUrl su = new ServiceUrl(getActivity(), "notice", "addpost");
			su.setServiceKey("user_id", "rand_code", "notice_value[title]",
					"notice_value[content]", "notice_value[starttime]",
					"notice_value[topartname]", "notice_value[toid]");
			// starttime is the device clock in milliseconds at send time.
			su.setServiceValue(MyConstant.USER_ID, MyConstant.RAND_CODE,
					releaseNotice.getNoticeTitle(),
					releaseNotice.getNoticeCon(),
					System.currentTimeMillis() + "",
					releaseNotice.getToDepmId(), releaseNotice.getToUserId());

			ClientRequest client = new ClientRequest(getActivity()
					.getApplicationContext());
			String json = client.getJson(su.getServiceValue());
			Integer status = 0;
			if (json == null) {
				status = 2;
			} else {
				try {
					JSONObject jsonObj = new JSONObject(json);
					if (jsonObj.optInt("code") == 60200) {
						// On code 60200 the server's id and times replace the sentinels on the
						// same object that sits in entityList0.
						releaseNotice.setNoticeId(jsonObj.optInt("noticeid"));
						releaseNotice
								.setLastDoTime(jsonObj.optInt("lastdotime"));
						releaseNotice.setReleaseTime(jsonObj.optInt("posttime"));
						releaseNotice.setReleaseMan(myApp.getAccount());
						releaseNotice.setReleaseManId(myApp.getUserID());
					} else {
						if(jsonObj.optInt("code")==99999){
							tips=jsonObj.optString("msg");
						}
						status = 2;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return status;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result == 0) {
				NoticeListItems item = new NoticeListItems();
				item.setIsRead(0);
				item.setLastDoTime((int) releaseNotice.getLastDoTime());
				item.setNoticeCon(releaseNotice.getNoticeCon());
				item.setNoticeId(releaseNotice.getNoticeId());
				item.setNoticeTitle(releaseNotice.getNoticeTitle());
				item.setReleaseTime((int) releaseNotice.getReleaseTime());
				item.setToDepmId(releaseNotice.getToDepmId());
				item.setToUserId(releaseNotice.getToUserId());
				item.setScopeCon(releaseNotice.getScopeCon());
				item.setReleaseMan(myApp.getAccount());
				item.setReleaseManId(myApp.getUserID());
				// A refresh meanwhile may have stored the notice already.
				if (!OADao.hasTheModel(NoticeListItems.class, getActivity(), "noticeId", releaseNotice.getNoticeId()))
					item.save(getActivity().getApplicationContext());
				publishProgress(0);
			} else if (result == 2) {
				// A failed post is saved with both sentinel fields at Integer.MAX_VALUE and
				// release time 0, which is how failed rows are recognised when read back.
				NoticeListItems item = new NoticeListItems();
				item.setIsRead(0);
				item.setLastDoTime(Integer.MAX_VALUE);
				item.setNoticeCon(releaseNotice.getNoticeCon());
				item.setNoticeId(Integer.MAX_VALUE);
				item.setNoticeTitle(releaseNotice.getNoticeTitle());
				item.setReleaseTime(0);
				item.setToDepmId(releaseNotice.getToDepmId());
				item.setToUserId(releaseNotice.getToUserId());
				item.setScopeCon(releaseNotice.getScopeCon());
				item.setReleaseMan(myApp.getAccount());
				item.setReleaseManId(myApp.getUserID());
				item.save(getActivity().getApplicationContext());
				publishProgress(2);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if (values[0] == 0) {
				initList();
				adapter.notifyDataSetChanged();

				// The placeholder now carries its server id and is counted into maxId before the
				// refresh starts. The refresh therefore asks only for higher ids and does not
				// bring the same notice in again.
				maxId = getMaxMinId()[0];
				minId = getMaxMinId()[1];
				isRefresh = true;
				isAutoRefresh = true;
				GetDataTask task = new GetDataTask();
				task.execute();

			} else if (values[0] == 2) {
				// 记录发送失败项，刷新时不再重复加入列表
				failSend.put(releaseNotice.getmId(), releaseNotice);
				// The failed row saved to the table takes the placeholder's place after the refresh.
				entityList0.remove(releaseNotice);
				isRefresh = true;
				isAutoRefresh = true;
				GetDataTask task = new GetDataTask();
				task.execute();
				// The alert appears only when the server sent a message with code 99999.
				if(tips!=null){
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					builder.setTitle("提示");
					builder.setPositiveButton("确定", null);
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					builder.setMessage(tips);
					
					builder.show();
				}
			}
		}

	}

	/**
	 * Reposts a failed row in place. The row shows the sending badge while the request runs and
	 * keeps its position afterwards. On success its table row takes the server id and times.
	 */
	class ResendTask extends AsyncTask<Void, Integer, Integer> {
		/**
		 * Captured when the task object is built, so later changes to clickLocate do not change
		 * which row is resent.
		 */
		NoticeEntityVo notice = (NoticeEntityVo) list.get(clickLocate);

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			notice.setState(1);
			adapter.notifyDataSetChanged();
		}

		@Override
		protected Integer doInBackground(Void... params) {

			ServiceUrl su = new ServiceUrl(getActivity(), "notice", "addpost");
			su.setServiceKey("user_id", "rand_code", "notice_value[title]",
					"notice_value[content]", "notice_value[starttime]",
					"notice_value[topartname]", "notice_value[toid]");
			su.setServiceValue(MyConstant.USER_ID, MyConstant.RAND_CODE,
					notice.getNoticeTitle(), notice.getNoticeCon(),
					System.currentTimeMillis() + "", notice.getToDepmId(),
					notice.getToUserId());

			ClientRequest client = new ClientRequest(getActivity()
					.getApplicationContext());
			String json = client.getJson(su.getServiceValue());
			Integer status = 0;
			if (json == null) {
				status = 2;
			} else {
				try {
					JSONObject jsonObj = new JSONObject(json);
					if (jsonObj.optInt("code") == 60200) {
						notice.setNoticeId(jsonObj.optInt("noticeid"));
						notice.setLastDoTime(jsonObj.optInt("lastdotime"));
						notice.setReleaseTime(jsonObj.optInt("posttime"));
					} else {
						status = 2;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return status;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result == 0) {
				DatabaseAdapter.setDatabaseName(MyConstant.DB_NAME);
				// This local DatabaseAdapter named adapter hides the NoticeAdapter field only
				// inside this block; onProgressUpdate below uses the field.
				DatabaseAdapter adapter = DatabaseAdapter
						.getInstance(getActivity().getApplicationContext());
				Where where = new Where();
				where.and(new Statement("mId", notice.getmId()));
				ContentValues values = new ContentValues(3);
				values.put("noticeId", notice.getNoticeId());
				values.put("releaseTime", notice.getReleaseTime());
				values.put("lastDoTime", notice.getLastDoTime());
				adapter.doInsertOrUpdate("noticelistitems", values, where);
				publishProgress(0);
			} else if (result == 2) {
				publishProgress(2);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if (values[0] == 0) {
				// Success only lifts maxId to cover the new id. The row's lastDoTime now holds the
				// server value, so it is redrawn with its time.
				maxId = getMaxMinId()[0];
				adapter.notifyDataSetChanged();
			} else if (values[0] == 2) {
				// Failure resets state to 0, which brings back the fail badge.
				notice.setState(0);
				adapter.notifyDataSetChanged();
			}
		}

	}

}
