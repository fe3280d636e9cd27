/*
 * Shows the user's tasks as a pull-to-refresh list with an unfinished section and a finished
 * section. The list is backed by the local tasklistitems table and refreshed from the remote task
 * service. A load normally writes server rows into the table, reads the table back with
 * getListFromDB, splits the rows into entityList0 and entityList1 with groupForList, and flattens
 * them with section headers into list through initList, which TaskAdapter draws. The isFirstLoad,
 * isRefresh, isLoadMore and isAutoRefresh flags carry the load mode between the UI thread and
 * GetDataTask. clickLocate carries the tapped row into dialogs, activity results and the release,
 * resend, edit and close tasks. Unsent releases and drafts live in the same table, marked by
 * sentinel taskId and lastDoTime values that the adapter and click handler check.
 */
package com.example.oa.task;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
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
import android.widget.Toast;

import com.example.oa.MainActivity;
import com.example.oa.R;
import com.example.oa.bean.TaskListItems;
import com.example.oa.common.MyConstant;
import com.example.oa.util.MyApp;
import com.example.oa.util.TimeUtil;
import com.example.oa.vo.NavigateVo;
import com.example.oa.vo.TaskDetailVo;
import com.example.oa.vo.TaskEntityVo;
import com.example.oa.webservice.ClientRequest;
import com.example.oa.webservice.ServiceUrl;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.orm.androrm.DatabaseAdapter;
import com.orm.androrm.Limit;
import com.orm.androrm.Model;
import com.orm.androrm.OrderBy;
import com.orm.androrm.Where;
import com.orm.androrm.statement.SelectStatement;
import com.orm.androrm.statement.Statement;
import com.orm.androrm.tovo.CreateVoBySqlite;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for both kinds of click: onItemClick handles rows of the refreshable
 * list, and onClick handles the add and back buttons.
 */
public class TaskListFragment extends Fragment implements AdapterView.OnItemClickListener,
		View.OnClickListener {

	private PullToRefreshListView pullListView;
	private ImageView backBtn;
	private ImageButton addTask;

	/**
	 * Flattened rows that TaskAdapter draws: NavigateVo section headers, each followed by its
	 * TaskEntityVo rows. initList rebuilds it from entityList0 and entityList1, and several
	 * handlers also set or remove entries directly at clickLocate.
	 */
	private List<Object> list;

	/**
	 * Request codes 1 to 4 let onActivityResult tell which started activity is returning and pair
	 * each with its result codes.
	 */
	public static final int READ_TASK = 1;// 查看任务详情请求码
	public static final int ADD_TASK = 2;// 添加任务
	public static final int MODIFY_TASK = 3;// 修改任务
	
	public static final int EDIT_DRAFT = 4;// 编辑草稿

	/**
	 * True until the first rows are shown. While true, getListFromDB uses the first-page limit,
	 * GetDataTask shows the progress dialog and asks for the first page, and server rows are
	 * inserted with save() instead of being upserted.
	 */
	private boolean isFirstLoad = true;

	private boolean isLoadMore;// 是否是上拉加载
	private boolean isRefresh;// 是否是下拉刷新
	/**
	 * Set for refreshes started in code rather than by a pull, so that onPreExecute of GetDataTask
	 * shows the refresh header itself.
	 */
	private boolean isAutoRefresh;// 是否自动刷新

	/**
	 * Created only when GetDataTask starts during the first load, so it can be null on later
	 * passes.
	 */
	private ProgressDialog pd;
	private ListView dataListView;

	private TaskAdapter adapter;

	/**
	 * Index into list of the row last tapped, -1 until a tap. Dialog handlers, activity results
	 * and the edit, close, release and resend tasks all read the task at this index, so they
	 * assume list has not shifted since the tap.
	 */
	private int clickLocate = -1;// 记录页面点击的位置

	/**
	 * Menu for an unsent task, built once in initShade; draftShade is the menu for a draft, built
	 * in initDraftShade.
	 */
	private Dialog shade;
	private Dialog draftShade;

	/**
	 * First visible row, saved before an adapter is replaced so that the scroll position can be
	 * restored after setAdapter.
	 */
	private int location;

	/**
	 * Unsent releases, whose taskId is Integer.MAX_VALUE, always go into this list whatever their
	 * isComplete value.
	 */
	private List<Object> entityList0;// 未完成任务
	private List<Object> entityList1;// 已完成任务

	/**
	 * Bounds recomputed by getMaxMinId after each rebuild. minId is the cursor for load more: rows
	 * with a smaller taskId are read locally and requested from the server.
	 */
	private int maxId;
	private int minId;

	/**
	 * The same loader instance is handed to the PauseOnScrollListener in initView, so scrolling
	 * pauses the loads this adapter starts.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;

	private Map<Integer, TaskEntityVo> failSend = new HashMap<Integer, TaskEntityVo>();

	/**
	 * Factory that returns a new fragment with no arguments.
	 */
	public static TaskListFragment instantiation() {
		return new TaskListFragment();
	}

	/**
	 * Builds the views and first shows whatever the table already holds, so rows appear before the
	 * network answers. It then starts a background refresh, or handles a pending relayed release
	 * or draft instead.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.task_list_fragment, container,
				false);

		// The three lists are created here, before getListFromDB, groupForList and initList below
		// fill them.
		list = new ArrayList<Object>();
		entityList0 = new ArrayList<Object>();
		entityList1 = new ArrayList<Object>();

		initView(view);
		initListener();
		initShade();
		initDraftShade();
		// The default head picture stands in while loading, for an empty URL and on a failed load,
		// so rows without a portrait still show an image.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.head_default)// 加载等待
				.showImageForEmptyUri(R.drawable.head_default)// url为空
				.showImageOnFail(R.drawable.head_default)// 图片加载或解码过程错误
				.cacheOnDisc(true)// 本地缓存
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)// 缩放类型
				.build();

		dataListView = pullListView.getRefreshableView();
		dataListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		ImageView bgImg = new ImageView(getActivity());
		bgImg.setImageResource(R.drawable.listview_nodata);
		// The empty view shows only when the adapter count is 0. Headers count as rows, so this
		// happens only when both sections are empty.
		dataListView.setEmptyView(bgImg);

		adapter = new TaskAdapter();
		dataListView.setAdapter(adapter);

		// The listener is set on the pull-to-refresh wrapper, whose positions include a header
		// row; onItemClick accounts for that.
		pullListView.setOnItemClickListener(this);

		// isFirstLoad is still true and both bounds are 0, so this reads the newest
		// MyConstant.INIT_NUM rows with no taskId bound.
		List<TaskEntityVo> tempItem = getListFromDB(isFirstLoad, 0, 0);
		if (tempItem != null && tempItem.size() > 0) {

			groupForList(tempItem);
			initList();

			adapter.notifyDataSetChanged();

			// Each call scans list again. index 0 holds the largest real taskId and index 1 the
			// smallest.
			maxId = getMaxMinId()[0];
			minId = getMaxMinId()[1];

			// The cached page counts as the first load, so the follow-up runs as an automatic
			// pull-down refresh. It shows no progress dialog, shows the refresh header, and
			// replaces the whole first page.
			isFirstLoad = false;
			isRefresh = true;
			isAutoRefresh = true;

			// toTaskList 1 means a release or draft was handed over through SharedPreferences.
			// Both branches of releaseOrDraft start a reload themselves: the draft branch
			// directly, the release branch through ReleaseTask. So no GetDataTask is started here.
			if (((MyApp) getActivity().getApplication()).toTaskList == 1) {
				((MyApp) getActivity().getApplication()).toTaskList = 0;
				releaseOrDraft();
			} else {
				GetDataTask gdt = new GetDataTask();
				gdt.execute();
			}
		} else {
			// With an empty table, isFirstLoad stays true. GetDataTask therefore shows the
			// progress dialog and stores the server's first page with save().
			isAutoRefresh = true;
			GetDataTask gdt = new GetDataTask();
			gdt.execute();
		}

		// getCurrentMode tells which end was pulled. The isRefresh and isLoadMore flags stay set
		// until onProgressUpdate of the running GetDataTask clears them.
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// 下拉更新 pullListView.getCurrentMode()表示当前刷新模式
				if (PullToRefreshBase.Mode.PULL_FROM_START == pullListView.getCurrentMode()) {
					// 更新刷新时间到TextView
					String strCurrentTime = DateFormat.format(
							"yyyy-MM-dd kk:mm", new Date()).toString();
					// 获得LoadingLayoutProxy, 从而设置最后更新时间
					refreshView.getLoadingLayoutProxy(true, false)
							.setLastUpdatedLabel(strCurrentTime);
					// 正在刷新时不重复加载
					if (isRefresh) {
						// Empty statement: a refresh is already running, and its own completion
						// closes the header.
						;
					} else {
						isRefresh = true;
						GetDataTask gdt = new GetDataTask();
						gdt.execute();
					}
				}
				// 上拉加载更多
				else if (PullToRefreshBase.Mode.PULL_FROM_END == pullListView.getCurrentMode()) {
					// 正在加载时不重复加载
					if (isLoadMore) {
						// Empty statement: a load more is already running and will clear
						// isLoadMore when it finishes.
						;
					} else {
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
		pullListView = (PullToRefreshListView) view
				.findViewById(R.id.task_list_act_list);
		// BOTH makes either end call onRefresh, which then tells refresh from load more by the
		// current mode.
		pullListView.setMode(PullToRefreshBase.Mode.BOTH);// 上下拉刷新
		// 默认风格
		pullListView.getLoadingLayoutProxy(false, true).setPullLabel("向上滑动加载更多");
		pullListView.getLoadingLayoutProxy(false, true).setReleaseLabel(
				"松开加载更多");
		// 拖动列表时不显示图片
		pullListView.setOnScrollListener(new PauseOnScrollListener(imageLoader,
				true, true));// 滑动时停止加载图片

		addTask = (ImageButton) view.findViewById(R.id.task_list_act_add);
		int isAdmin = ((MainActivity) getActivity()).myApp.getIsAdmin();
		// The add button is made visible only when getIsAdmin returns 1. For any other value it
		// keeps the visibility from the layout.
		if (isAdmin == 1) {
			addTask.setVisibility(View.VISIBLE);
		}
		// The back arrow is wired in initListener and hands control back to MainActivity through
		// switchHome.
		backBtn = (ImageView) view.findViewById(R.id.task_list_back);
	}

	public void initListener() {
		addTask.setOnClickListener(this);
		backBtn.setOnClickListener(this);
	}

	/**
	 * Registers TaskListItems as the model of the database named MyConstant.DB_NAME on the
	 * application-wide adapter instance.
	 */
	public void initDB() {
		// 创建用于处理数据库的模板Model的对象
		List<Class<? extends Model>> models = new ArrayList<Class<? extends Model>>();
		models.add(TaskListItems.class);

		// 设置数据库名称
		DatabaseAdapter.setDatabaseName(MyConstant.DB_NAME);

		// 创建数据库
		DatabaseAdapter adapter = DatabaseAdapter.getInstance(getActivity()
				.getApplicationContext());
		adapter.setModels(models);
	}

	/**
	 * Rebuilds list from the two sections, adding a header only before a section that has rows.
	 * Example: two unfinished and one finished task give unfinished header, t1, t2, finished
	 * header, t3, which is five rows.
	 */
	public void initList() {
		System.out.println("************maxid = " + maxId);
		System.out.println("************minid = " + minId);
		list.clear();
		if (entityList0.size() > 0) {
			list.add(new NavigateVo("未完成", false));
			list.addAll(entityList0);
		}
		if (entityList1.size() > 0) {
			list.add(new NavigateVo("已完成", true));
			list.addAll(entityList1);
		}

		// Any rebuild ends the first-load mode, including one fed from the cache in onCreateView.
		if (isFirstLoad) {
			isFirstLoad = false;
		}

		// Debug output only. Each row's taskId or header is printed to the console.
		for (Object obj : list) {
			if (obj.getClass() == TaskEntityVo.class) {
				System.out.println("************taskId = "
						+ ((TaskEntityVo) obj).getTaskId());
			} else if (obj.getClass() == NavigateVo.class) {
				System.err.println("************taskId = " + obj);
			}
		}

	}

	/**
	 * 从数据库得到数据
	 */
	public List<TaskEntityVo> getListFromDB(boolean isFirstPage, int maxId,
			int minId) {

		// The database name is set before getInstance here, as at every table access in this
		// class.
		DatabaseAdapter.setDatabaseName(MyConstant.DB_NAME);
		DatabaseAdapter adapter = DatabaseAdapter.getInstance(getActivity()
				.getApplicationContext());

		SelectStatement ss = new SelectStatement();
		ss.select("*");
		ss.from("tasklistitems");
		// A bound of 0 means none. maxId > 0 adds taskId > maxId and minId > 0 adds taskId <
		// minId. Example: minId 120 selects only rows whose taskId is below 120, which load more
		// uses to page backwards.
		if (maxId > 0 || minId > 0) {
			Where where = new Where();
			if (maxId > 0) {
				where.and(new Statement("taskId", ">", maxId));
			}
			if (minId > 0) {
				where.and(new Statement("taskId", "<", minId));
			}

			ss.where(where);
		}

		// Orders rows by lastDoTime; the minus prefix asks for descending order.
		OrderBy ob = new OrderBy("-lastDoTime");
		ss.orderBy(ob);

		// Reads the isRefresh field as well as the parameter. A first page or a refresh takes
		// MyConstant.INIT_NUM rows, and anything else takes MyConstant.PULL_MORE_NUM.
		if (isFirstPage || isRefresh) {
			Limit limit = new Limit(MyConstant.INIT_NUM);
			ss.limit(limit);
		} else {
			Limit limit = new Limit(MyConstant.PULL_MORE_NUM);
			ss.limit(limit);
		}

		// The adapter is opened only around the query. The cursor and adapter are closed once the
		// rows are mapped into TaskEntityVo objects.
		adapter.open();
		Cursor cs = adapter.query(ss);
		List<TaskEntityVo> list = CreateVoBySqlite.cursor2VOList(cs,
				TaskEntityVo.class);

		cs.close();
		adapter.close();

		return list;
	}

	/**
	 * On a refresh, both sections are emptied and refilled in query order. Otherwise rows are
	 * appended for load more, except unsent releases, which go to the top of the unfinished
	 * section. Rows that are not unsent releases and whose isComplete is neither 0 nor 1 are left
	 * out.
	 */
	public void groupForList(List<TaskEntityVo> list) {
		if (isRefresh) {
			entityList0.clear();
			entityList1.clear();
		}
		for (TaskEntityVo tev : list) {
			System.out.println("************name = " + tev.getTaskTo());

			if (isRefresh) {
				if (tev.getTaskId() == Integer.MAX_VALUE) {
					entityList0.add(tev);
				} else if (tev.getTaskId() != Integer.MAX_VALUE
						&& tev.getIsComplete() == 0) {
					entityList0.add(tev);
				} else if (tev.getTaskId() != Integer.MAX_VALUE
						&& tev.getIsComplete() == 1) {
					entityList1.add(tev);
				}
			} else {
				if (tev.getTaskId() == Integer.MAX_VALUE) {
					entityList0.add(0, tev);
				} else if (tev.getTaskId() != Integer.MAX_VALUE
						&& tev.getIsComplete() == 0) {
					entityList0.add(tev);
				} else if (tev.getTaskId() != Integer.MAX_VALUE
						&& tev.getIsComplete() == 1) {
					entityList1.add(tev);
				}
			}
		}
		// Portraits are filled after grouping, so every row of both sections, new or old, is
		// checked.
		addPortrait();
	}

	/**
	 * 返回动态最小id
	 */
	public int getMinId() {
		// Takes the taskId of the last row of each section and returns the smaller of the two when
		// both are positive. If only one is positive it returns that one, and 0 when neither is.
		// Example: last ids 80 and 95 give 80, and 80 with an empty finished section gives 80.
		int min = 0;
		int temp = 0;
		if (entityList0.size() > 0) {
			min = ((TaskEntityVo) entityList0.get(entityList0.size() - 1))
					.getTaskId();
		}
		if (entityList1.size() > 0) {
			temp = ((TaskEntityVo) entityList1.get(entityList1.size() - 1))
					.getTaskId();
		}
		if (min > 0 && temp > 0) {
			min = min > temp ? temp : min;
		} else if (min == 0 && temp == 0) {
			min = temp;
		} else if (min > 0 && temp == 0) {
			min = min;
		} else if (min == 0 && temp > 0) {
			min = temp;
		}
		return min;
	}

	/**
	 * 返回list中最大id和最小id
	 */
	public int[] getMaxMinId() {

		// Only task rows count. maxId skips Integer.MAX_VALUE so that unsent releases do not
		// become the maximum, but minId skips nothing. Example: ids 50, 42 and MAX_VALUE give {50,
		// 42}. With no task rows the result is {0, Integer.MAX_VALUE}.
		int maxId = 0, minId = Integer.MAX_VALUE;
		for (Object item : list) {
			if (item.getClass() == TaskEntityVo.class) {
				int temp = ((TaskEntityVo) item).getTaskId();
				if (temp > maxId && temp != Integer.MAX_VALUE) {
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
	 * 从员工表添加头像
	 */
	public void addPortrait() {
		// Looks up the other party of each task in noticestaff: toUserId when isMine is 0,
		// otherwise fromUserId. One SelectStatement is reused with its where replaced per row, and
		// the adapter stays open across both loops.
		DatabaseAdapter.setDatabaseName(MyConstant.DB_NAME);
		DatabaseAdapter adapter = DatabaseAdapter.getInstance(getActivity()
				.getApplicationContext());
		SelectStatement ss = new SelectStatement();
		ss.select("*");
		ss.from("noticestaff");
		adapter.open();
		for (Object item : entityList0) {
			Where where = new Where();
			if (((TaskEntityVo) item).getIsMine() == 0) {
				where.and(new Statement("staffId", ((TaskEntityVo) item)
						.getToUserId()));
			} else {
				where.and(new Statement("staffId", ((TaskEntityVo) item)
						.getFromUserId()));
			}

			ss.where(where);
			Cursor cs = adapter.query(ss);

			// The first matching staff row supplies portraitUrl, and only when the task has none
			// yet. With no match the URL stays as it was, and a null URL shows the default head
			// picture.
			if (cs.moveToNext() && ((TaskEntityVo) item).getPortraitUrl() == null) {
				((TaskEntityVo) item).setPortraitUrl(cs.getString(cs.getColumnIndex("portraitUrl")));
			}
			cs.close();
		}

		for (Object item : entityList1) {
			Where where = new Where();
			if (((TaskEntityVo) item).getIsMine() == 0) {
				where.and(new Statement("staffId", ((TaskEntityVo) item)
						.getToUserId()));
			} else {
				where.and(new Statement("staffId", ((TaskEntityVo) item)
						.getFromUserId()));
			}

			ss.where(where);
			Cursor cs = adapter.query(ss);

			if (cs.moveToNext() && ((TaskEntityVo) item).getPortraitUrl() == null) {
				((TaskEntityVo) item).setPortraitUrl(cs.getString(cs.getColumnIndex("portraitUrl")));
			}
			cs.close();
		}
		adapter.close();
	}

	/**
	 * Item indexes 0, 1 and 2 of R.array.shade_array map in the switch below to resend, modify and
	 * delete of the unsent task at clickLocate.
	 */
	public void initShade() {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("请选择");
		builder.setItems(R.array.shade_array,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						switch (item) {
						case 0:
							// 重新发送
							ResendTask task = new ResendTask();
							task.execute();
							break;
						case 1:
							// 修改任务
							Intent intent = new Intent(getActivity(),
									NewTaskActivity.class);
							// The whole row object is sent as editInfo. The reply arrives as
							// MODIFY_TASK with NewTaskActivity.EDIT_TASK and is matched back by
							// mId.
							intent.putExtra("editInfo",
									(TaskEntityVo) list.get(clickLocate));
							startActivityForResult(intent, MODIFY_TASK);
							break;
						case 2:
							// 删除
							AlertDialog.Builder builder = new AlertDialog.Builder(
									getActivity());
							builder.setIcon(android.R.drawable.ic_dialog_alert)
									.setTitle("提醒").setMessage("确定删除？")
									.setNegativeButton("取消", null)
									.setPositiveButton("确定", new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											TaskEntityVo tev = (TaskEntityVo) list
													.get(clickLocate);
											DatabaseAdapter
													.setDatabaseName(MyConstant.DB_NAME);
											DatabaseAdapter adapterDB = DatabaseAdapter
													.getInstance(getActivity()
															.getApplicationContext());
											// Deletion is keyed by mId, the local row id, because
											// unsent rows all share the sentinel taskId.
											Where where = new Where();
											where.and(new Statement("mId", tev
													.getmId()));
											adapterDB.delete("tasklistitems",
													where);
											// list is a List<Object>, so an int argument removes
											// by index. The row is also taken out of entityList0
											// so that a later initList does not bring it back.
											list.remove(clickLocate);
											for (int i = 0; i < entityList0
													.size(); i++) {
												if (((TaskEntityVo) entityList0
														.get(i)).getmId() == tev
														.getmId()) {
													entityList0.remove(i);
												}
											}

											// A fresh adapter is set and the view scrolled to the
											// top after the row vanishes.
											adapter = new TaskAdapter();
											dataListView.setAdapter(adapter);
											dataListView.setSelection(0);
										}
									}).show();
							break;
						default:
							break;
						}
					}
				});
		shade = builder.create();
		shade.setCanceledOnTouchOutside(true);
	}

	/**
	 * Item indexes 0 and 1 of R.array.draf_shade_array map in the switch below to edit and delete
	 * of the draft at clickLocate.
	 */
	public void initDraftShade() {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("请选择");
		builder.setItems(R.array.draf_shade_array,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						switch (item) {
						case 0:
							// 编辑草稿
							TaskEntityVo tev = (TaskEntityVo) list.get(clickLocate);
							Intent intent = new Intent(getActivity(),
									NewTaskActivity.class);
							intent.putExtra("editInfo", tev);
							// The isDraftEdit flag marks the launch as a draft edit. The reply
							// comes back under EDIT_DRAFT as either a saved draft or a release.
							intent.putExtra("isDraftEdit", true);
							startActivityForResult(intent, EDIT_DRAFT);
							break;
						case 1:
							// 删除草稿
							AlertDialog.Builder builder = new AlertDialog.Builder(
									getActivity());
							builder.setIcon(android.R.drawable.ic_dialog_alert)
									.setTitle("提醒").setMessage("确定删除？")
									.setNegativeButton("取消", null)
									.setPositiveButton("确定", new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											TaskEntityVo tev = (TaskEntityVo) list
													.get(clickLocate);
											DatabaseAdapter
													.setDatabaseName(MyConstant.DB_NAME);
											DatabaseAdapter adapterDB = DatabaseAdapter
													.getInstance(getActivity()
															.getApplicationContext());
											Where where = new Where();
											where.and(new Statement("mId", tev
													.getmId()));
											adapterDB.delete("tasklistitems",
													where);
											list.remove(clickLocate);
											for (int i = 0; i < entityList0
													.size(); i++) {
												if (((TaskEntityVo) entityList0
														.get(i)).getmId() == tev
														.getmId()) {
													entityList0.remove(i);
												}
											}

											// Unlike the unsent-task menu, the existing adapter is
											// only notified here, so the scroll position is kept.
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
	 * Returns the index at which a row with the given mId was removed, or -1 when none matched.
	 * Callers put the updated object back at that index, so the row keeps its place in the
	 * section. Every element is cast to TaskEntityVo, so only a section list without headers may
	 * be passed.
	 */
	public int removeObjInList(List<Object> list, int mId) {
		int location = -1;
		for (int i = 0; i < list.size(); i++) {
			TaskEntityVo tev = (TaskEntityVo) list.get(i);
			if (tev.getmId() == mId) {
				location = i;
				list.remove(i);
			}
		}
		return location;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The refreshable list reports positions shifted by one header row, so position - 1 indexes
		// list. Section header rows are ignored.
		Object item = list.get(position - 1);
		if (item.getClass() == TaskEntityVo.class) {
			TaskEntityVo task = (TaskEntityVo) item;
			// lastDoTime selects the action. Integer.MAX_VALUE is an unsent release and opens
			// shade, MyConstant.MAX_1 is a draft and opens draftShade, and any other value is a
			// sent task, opened in TaskDetailActivity by taskId.
			if (task.getLastDoTime() == Integer.MAX_VALUE) {
				shade.show();
				// The dialog handlers run only on a later click, so setting clickLocate after show
				// still comes before them.
				clickLocate = position - 1;
			} else if (task.getLastDoTime() == MyConstant.MAX_1) {
				draftShade.show();
				clickLocate = position - 1;
			} else {
				clickLocate = position - 1;
				Intent intent = new Intent(getActivity(),
						TaskDetailActivity.class);
				intent.putExtra("taskId", task.taskId);
				startActivityForResult(intent, READ_TASK);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The add button opens an empty NewTaskActivity, and back asks MainActivity to switch to
		// the home page.
		if (v.getId() == R.id.task_list_act_add) {
			Intent intent = new Intent(getActivity(), NewTaskActivity.class);
			startActivityForResult(intent, ADD_TASK);
		} else if (v.getId() == R.id.task_list_back) {
			MainActivity mainActivity = (MainActivity) getActivity();
			mainActivity.switchHome();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request and result codes pair up as follows. ADD_TASK: 10 release, 12 save draft.
		// MODIFY_TASK: 11 modified unsent task. READ_TASK: 10 completed, 11 edited, 12 closed.
		// EDIT_DRAFT: 13 saved draft, 10 released draft.
		if (requestCode == ADD_TASK && resultCode == NewTaskActivity.RELEASE_TASK) {
			// ReleaseTask shows the task at once as a pending row and posts it in the background.
			TaskEntityVo tev = (TaskEntityVo) data
					.getSerializableExtra("releaseInfo");
			ReleaseTask task = new ReleaseTask(tev, false);
			task.execute();
		} else if (requestCode == MODIFY_TASK && resultCode == NewTaskActivity.EDIT_TASK) {
			TaskEntityVo tev = (TaskEntityVo) data
					.getSerializableExtra("editInfo");
			// taskTo is rebuilt from the receiver name because the row title shows that text.
			tev.setTaskTo("我指派给" + tev.getToUserName());

			DatabaseAdapter.setDatabaseName(MyConstant.DB_NAME);
			DatabaseAdapter adapterDB = DatabaseAdapter.getInstance(
					getActivity().getApplicationContext());
			Where where = new Where();
			where.and(new Statement("mId", tev.getmId()));// 通过mId来进行数据的更改操作
			ContentValues values = new ContentValues();
			values.put("toUserId", tev.getToUserId());
			values.put("toUserName", tev.getToUserName());
			values.put("taskTo", tev.getTaskTo());
			values.put("lastDoTime", tev.getLastDoTime());
			values.put("endTime", tev.getEndTime());
			values.put("taskTitle", tev.getTaskTitle());
			values.put("taskCon", tev.getTaskCon());
			// Writes the changed fields to the row matched by mId. The object then replaces the
			// entry at clickLocate and at the same index in entityList0, so no reload is needed.
			adapterDB.doInsertOrUpdate("tasklistitems", values, where);
			list.set(clickLocate, tev);

			int loct = removeObjInList(entityList0, tev.getmId());
			if (loct >= 0) {
				entityList0.add(loct, tev);
			}
			adapter.notifyDataSetChanged();
		} else if (requestCode == READ_TASK && resultCode == TaskDetailActivity.RESULT_REMARK) {
			// Marking as finished acts only on a task that is still unfinished. It writes
			// isComplete and taskMark to taskdetail, writes isComplete to tasklistitems, and then
			// moves the object to the top of the finished section.
			TaskEntityVo ne = (TaskEntityVo) list.get(clickLocate);
			if (ne.getIsComplete() == 0) {
				TaskDetailVo tdv = (TaskDetailVo) data
						.getSerializableExtra("taskDetail");
				ne.setIsComplete(1);

				DatabaseAdapter.setDatabaseName(MyConstant.DB_NAME);
				DatabaseAdapter adapterDB = DatabaseAdapter.getInstance(
						getActivity().getApplicationContext());
				Where where = new Where();
				where.and(new Statement("taskId", tdv.getTaskId()));
				ContentValues values = new ContentValues();
				values.put("isComplete", 1);
				values.put("taskMark", tdv.getTaskMark());
				adapterDB.doInsertOrUpdate("taskdetail", values, where);

				ContentValues values1 = new ContentValues(1);
				values1.put("isComplete", 1);
				Where where2 = new Where();
				where2.and(new Statement("taskId", ne.taskId));
				adapterDB.doInsertOrUpdate("tasklistitems", values1, where2);

				// remove(Object) finds the same instance that list holds at clickLocate, so the
				// move does not rely on equals being overridden.
				entityList0.remove(ne);
				entityList1.add(0, ne);
				initList();

				adapter.notifyDataSetChanged();
			}
		} else if (requestCode == READ_TASK && resultCode == TaskDetailActivity.RESULT_EDIT) {
			TaskDetailVo tdv = (TaskDetailVo) data
					.getSerializableExtra("editInfo");
			EditTask et = new EditTask(tdv);
			et.execute();
		} else if (requestCode == READ_TASK && resultCode == TaskDetailActivity.RESULT_CLOSE) {
			// taskId falls back to 0 when the extra is missing.
			int taskId = data.getIntExtra("taskId", 0);

			CloseTask ct = new CloseTask(taskId);
			ct.execute();
		} else if(requestCode == ADD_TASK && resultCode == NewTaskActivity.SAVE_DRAFT){
			// The draft is saved as a new row with taskId and lastDoTime set to MyConstant.MAX_1,
			// and a refresh then reads it back. The adapter draws it with the draft label and the
			// click handler opens draftShade.
			TaskEntityVo draft = (TaskEntityVo) data.getSerializableExtra("draft");

			DatabaseAdapter.setDatabaseName(MyConstant.DB_NAME);
			DatabaseAdapter.getInstance(getActivity()
					.getApplicationContext());

			TaskListItems item = new TaskListItems();
			item.setTaskId(MyConstant.MAX_1);
			item.setPostTime(0);
			item.setLastDoTime(MyConstant.MAX_1);
			item.setToUserId(draft.getToUserId());
			item.setToUserName(draft.getToUserName());
			item.setTaskTo("我指派给" + draft.getToUserName());
			item.setIsMine(0);
			// endTime is narrowed from long to int to fit TaskListItems.
			item.setEndTime((int) draft.getEndTime());
			item.setTaskTitle(draft.getTaskTitle());
			item.setTaskCon(draft.getTaskCon());

			item.save(getActivity().getApplicationContext());

			isRefresh = true;
			isAutoRefresh = true;
			GetDataTask gdt = new GetDataTask();
			gdt.execute();
		} else if(requestCode == EDIT_DRAFT && resultCode == NewTaskActivity.EDIT_DRAFT){

			TaskEntityVo draft = (TaskEntityVo) data.getSerializableExtra("draft");

			// Updated in place by mId like a modified unsent task, keeping its place in
			// entityList0.
			draft.setTaskTo("我指派给" + draft.getToUserName());

			DatabaseAdapter.setDatabaseName(MyConstant.DB_NAME);
			DatabaseAdapter adapterDB = DatabaseAdapter.getInstance(
					getActivity().getApplicationContext());
			Where where = new Where();
			where.and(new Statement("mId", draft.getmId()));// 通过mId来进行数据的更改操作
			ContentValues values = new ContentValues();
			values.put("toUserId", draft.getToUserId());
			values.put("toUserName", draft.getToUserName());
			values.put("taskTo", draft.getTaskTo());
			values.put("lastDoTime", draft.getLastDoTime());
			values.put("endTime", draft.getEndTime());
			values.put("taskTitle", draft.getTaskTitle());
			values.put("taskCon", draft.getTaskCon());
			adapterDB.doInsertOrUpdate("tasklistitems", values, where);
			list.set(clickLocate, draft);

			int loct = removeObjInList(entityList0, draft.getmId());
			if (loct >= 0) {
				entityList0.add(loct, draft);
			}
			adapter.notifyDataSetChanged();
		} else if (requestCode == EDIT_DRAFT && resultCode == NewTaskActivity.RELEASE_TASK) {
			TaskEntityVo nev = (TaskEntityVo) data.getSerializableExtra("releaseInfo");
			// With isDraftEdit true, ReleaseTask first deletes the draft at clickLocate from the
			// table and from entityList0.
			boolean isDraftEdit = data.getBooleanExtra("isDraftEdit", false);
			ReleaseTask task = new ReleaseTask(nev, isDraftEdit);
			task.execute();
		}
	}

	/**
	 * 发布或者存草稿
	 */
	public void releaseOrDraft() {
		// Consumes a release or draft handed over through the ValueRelay preferences. saveType
		// chooses the branch and is reset to 0 afterwards, so the same handover is not handled
		// twice. Missing keys yield null names and 0 for ids and times.
		SharedPreferences valueRelay = getActivity().getSharedPreferences(
				"ValueRelay", Context.MODE_PRIVATE);
		if (valueRelay.getInt("saveType", 0) == MyConstant.RELAY_RELEASE_TYPE) {
			TaskEntityVo releaseInfo = new TaskEntityVo();
			releaseInfo.setTaskTo("我指派给"
					+ valueRelay.getString("receiveName", null));
			releaseInfo.setToUserId(valueRelay.getInt(
					"int_receiveManId", 0));
			releaseInfo.setToUserName(valueRelay.getString(
					"receiveName", null));
			releaseInfo.setEndTime(valueRelay
					.getLong("targetTe", 0));
			releaseInfo.setTaskTitle(valueRelay.getString("title",
					null));
			releaseInfo.setTaskCon(valueRelay.getString("content",
					null));
			ReleaseTask task = new ReleaseTask(releaseInfo, false);
			task.execute();
			// Reset right after the task starts; the release itself completes asynchronously.
			valueRelay.edit().putInt("saveType", 0).commit();
		} else if (valueRelay.getInt("saveType", 0) == MyConstant.RELAY_DRAFT_TYPE) {
			DatabaseAdapter.setDatabaseName(MyConstant.DB_NAME);
			DatabaseAdapter.getInstance(getActivity()
					.getApplicationContext());

			TaskListItems item = new TaskListItems();
			item.setTaskId(MyConstant.MAX_1);
			item.setPostTime(0);
			item.setLastDoTime(MyConstant.MAX_1);
			item.setToUserId(valueRelay.getInt(
					"int_receiveManId", 0));
			item.setToUserName(valueRelay.getString(
					"receiveName", null));
			item.setTaskTo("我指派给"
					+ valueRelay.getString("receiveName", null));
			item.setIsMine(0);
			// targetTe is stored as a long but narrowed to int for TaskListItems, as in the other
			// draft path.
			item.setEndTime((int)valueRelay
					.getLong("targetTe", 0));
			item.setTaskTitle(valueRelay.getString("title",
					null));
			item.setTaskCon(valueRelay.getString("content",
					null));

			item.save(getActivity().getApplicationContext());

			isRefresh = true;
			isAutoRefresh = true;
			GetDataTask gdt = new GetDataTask();
			gdt.execute();
			valueRelay.edit().putInt("saveType", 0).commit();
		}
	}

	/**
	 * The host toggles this as its visibility callback. It hides any open menu and shows or hides
	 * the root view. When the fragment becomes visible with TaskRefreshOrNo set, it clears the
	 * flag and runs an automatic refresh. A pending relay is handled on any call once the view
	 * exists.
	 */
	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		// Before onCreateView has run there is no view and none of the fields below are set, so
		// nothing is done.
		if (getView() != null) {
			if ((shade != null && shade.isShowing())||(draftShade != null && draftShade.isShowing())) {
				shade.hide();
				draftShade.hide();
			}
			getView().setVisibility(menuVisible ? View.VISIBLE : View.GONE);
			if (menuVisible && ((MainActivity) getActivity()).myApp.TaskRefreshOrNo) {
				((MainActivity) getActivity()).myApp.TaskRefreshOrNo = false;
				isRefresh = true;
				isAutoRefresh = true;
				GetDataTask gdt = new GetDataTask();
				gdt.execute();
			}
			if (((MyApp) getActivity().getApplication()).toTaskList == 1) {
				((MyApp) getActivity().getApplication()).toTaskList = 0;
				releaseOrDraft();
			}
			System.out.println("************TaskListFragment_setMenuVisibility");
		}
	}

	/**
	 * These lifecycle overrides only log and defer to the superclass.
	 */
	@Override
	public void onPause() {
		super.onPause();
		System.out.println("************TaskListFragment_onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		System.out.println("************TaskListFragment_onStop");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		System.out.println("************TaskListFragment_onDestroy");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		System.out.println("************TaskListFragment_onDestroyView");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		System.out.println("************TaskListFragment_onDetach");
	}

	/**
	 * Locks a task through task/locktask with lock set to 1. On success it sets isLock to 1 in
	 * taskdetail, in tasklistitems and on the row at clickLocate. doInBackground returns 0 for
	 * success and 2 for failure.
	 */
	class CloseTask extends AsyncTask<Void, Integer, Integer> {

		private int taskId;

		public CloseTask(int taskId) {
			this.taskId = taskId;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			ClientRequest client = new ClientRequest(getActivity()
					.getApplicationContext());
			ServiceUrl su = new ServiceUrl(getActivity(), "task", "locktask");
			su.setServiceKey("user_id", "rand_code",
					"taskid", "lock");
			su.setServiceValue(MyConstant.USER_ID, MyConstant.RAND_CODE,
					taskId + "", "1");

			String json = client.getJson(su.getServiceValue());
			// A null reply and any code other than 80200 both count as failure.
			if (json == null) {
				return 2;
			} else {
				try {
					JSONObject jsonObj = new JSONObject(json);
					int nCode = jsonObj.optInt("code");
					if (nCode != 80200) {
						return 2;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result == 0) {
				DatabaseAdapter.setDatabaseName(MyConstant.DB_NAME);
				DatabaseAdapter adapterDB = DatabaseAdapter.getInstance(getActivity()
						.getApplicationContext());
				Where where = new Where();
				where.and(new Statement("taskId", taskId));
				ContentValues values = new ContentValues();
				values.put("isLock", 1);
				adapterDB.doInsertOrUpdate("taskdetail", values, where);

				where.and(new Statement("taskId", taskId));
				ContentValues values1 = new ContentValues();
				values1.put("isLock", 1);
				adapterDB.doInsertOrUpdate("tasklistitems", values1, where);

				// The row is the one the user opened, since the detail screen was started from
				// clickLocate.
				TaskEntityVo tev = (TaskEntityVo) list.get(clickLocate);
				tev.setIsLock(1);
				list.set(clickLocate, tev);

				// Putting the object back at the same index keeps entityList0 in step with list
				// for the next initList.
				int loct = removeObjInList(entityList0, tev.getmId());
				if (loct >= 0) {
					entityList0.add(loct, tev);
				}
				adapter.notifyDataSetChanged();
			} else if (result == 2) {
				Toast.makeText(getActivity(), "关闭失败", 3000).show();
			}
		}

	}

	/**
	 * Posts edited title, content, end time and receiver to task/edittask. On success it writes
	 * them to taskdetail and tasklistitems by taskId and updates the row at clickLocate in place.
	 * 0 is success, 2 failure.
	 */
	class EditTask extends AsyncTask<Void, Integer, Integer> {

		private TaskDetailVo tdv;

		public EditTask(TaskDetailVo tdv) {
			this.tdv = tdv;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			ClientRequest client = new ClientRequest(getActivity()
					.getApplicationContext());
			ServiceUrl su = new ServiceUrl(getActivity(), "task", "edittask");
			su.setServiceKey("user_id", "rand_code",
					"taskid", "task_value[title]",
					"task_value[content]", "task_value[endtime]",
					"task_value[toid]");
			su.setServiceValue(MyConstant.USER_ID, MyConstant.RAND_CODE,
					tdv.getTaskId() + "", tdv.getTaskTitle(),
					tdv.getTaskContent(), tdv.getEndTime() + "",
					tdv.getReceiveManId() + "");

			String json = client.getJson(su.getServiceValue());
			if (json == null) {
				return 2;
			} else {
				try {
					JSONObject jsonObj = new JSONObject(json);
					int nCode = jsonObj.optInt("code");
					if (nCode != 80200) {
						return 2;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result == 0) {
				DatabaseAdapter.setDatabaseName(MyConstant.DB_NAME);
				DatabaseAdapter adapterDB = DatabaseAdapter.getInstance(getActivity()
						.getApplicationContext());
				Where where = new Where();
				where.and(new Statement("taskId", tdv.getTaskId()));
				ContentValues values = new ContentValues();
				values.put("receiveMan", tdv.getReceiveMan());
				values.put("receiveManId", tdv.getReceiveManId());
				values.put("endTime", tdv.getEndTime());
				values.put("taskTitle", tdv.getTaskTitle());
				values.put("taskContent", tdv.getTaskContent());
				adapterDB.doInsertOrUpdate("taskdetail", values, where);

				where.and(new Statement("taskId", tdv.getTaskId()));
				ContentValues values1 = new ContentValues();
				values1.put("toUserName", tdv.getReceiveMan());
				values1.put("toUserId", tdv.getReceiveManId());
				values1.put("endTime", tdv.getEndTime());
				values1.put("taskTitle", tdv.getTaskTitle());
				values1.put("taskCon", tdv.getTaskContent());
				// The list row shows taskTo, so it is rebuilt from the new receiver name in both
				// the table and the object.
				values1.put("taskTo", "我指派给" + tdv.getReceiveMan());
				adapterDB.doInsertOrUpdate("tasklistitems", values1, where);

				TaskEntityVo tev = (TaskEntityVo) list.get(clickLocate);
				tev.setToUserName(tdv.getReceiveMan());
				tev.setToUserId(tdv.getReceiveManId());
				tev.setEndTime(tdv.getEndTime());
				tev.setTaskTitle(tdv.getTaskTitle());
				tev.setTaskCon(tdv.getTaskContent());
				tev.setTaskTo("我指派给" + tdv.getReceiveMan());
				list.set(clickLocate, tev);

				int loct = removeObjInList(entityList0, tev.getmId());
				if (loct >= 0) {
					entityList0.add(loct, tev);
				}
				adapter.notifyDataSetChanged();
			} else if (result == 2) {
				Toast.makeText(getActivity(), "编辑失败", 3000).show();
			}
		}

	}

	/**
	 * Loads one page of tasks. The mode comes from the fields: isFirstLoad, isRefresh (pull down
	 * or a refresh started in code) or isLoadMore (pull up). doInBackground returns 0 when the
	 * tasklistitems table was written and must be re-read. It returns 1 when stored rows were
	 * read, which rebuild the list on the main thread, and 2 on failure.
	 */
	class GetDataTask extends AsyncTask<Void, Integer, Integer> {
		/**
		 * Rows read in doInBackground for result 1, which onProgressUpdate groups on the main
		 * thread.
		 */
		private List<TaskEntityVo> storedLists;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// ProgressDialog.show is called with cancelable false, so the dialog ignores the back
			// key, but it can still be dismissed by touching outside.
			if (isFirstLoad) {
				pd = ProgressDialog.show(getActivity(), null,
						getResources().getString(R.string.loading_list), true,
						false);
				pd.setCanceledOnTouchOutside(true);
			}
			// A pull already shows the header. This covers refreshes started in code.
			if (isAutoRefresh) {
				pullListView.setRefreshing();
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			System.out.println("************maxid = " + maxId);
			
			// Load more tries the table first, and rows already stored below minId are used
			// without a request. Example: minId 120 with rows 119 to 110 stored returns 1 with
			// those rows. Only when none are stored does it ask the server.
			if(isLoadMore){
				List<TaskEntityVo> lists = getListFromDB(isFirstLoad, 0, minId);
				if(lists != null){
					if(lists.size() > 0){
						storedLists = lists;
						return 1;
					}
				}
			}
			
			ServiceUrl su = new ServiceUrl(getActivity(), "task", "get_list");
			su.setServiceKey("user_id", "rand_code",
					"limit", "offset",
					"minid", "maxid", "is_end");
			// A first page or refresh asks for limit 15 from offset 0 with every id 0. Load more
			// asks for limit 10 and sends the current minId as the maxid key, so the server
			// returns tasks below the smallest id shown.
			if (isFirstLoad || isRefresh) {
				su.setServiceValue(MyConstant.USER_ID, MyConstant.RAND_CODE,
						"15", "0", "0", "0", "0");
			} else {
				if (isLoadMore) {
					System.out.println("************isLoadMore = "
							+ minId
							+ "*****************" + maxId);
					su.setServiceValue(MyConstant.USER_ID, MyConstant.RAND_CODE,
							"10", "0", "0", minId + "", "0");
				}
			}
			ClientRequest client = new ClientRequest(getActivity()
					.getApplicationContext());

			String json = client.getJson(su.getServiceValue());
			// On a network failure during a refresh, the stored first page is shown instead
			// (result 1). Otherwise the result is 2.
			if (json == null) {
				if(isRefresh){
					List<TaskEntityVo> lists = getListFromDB(isFirstLoad, 0, 0);
					if(lists != null){
						if(lists.size() > 0){
							storedLists = lists;
							return 1;
						}
					}
				}
				return 2;
			} else {
				try {
					JSONObject jsonObj = new JSONObject(json);
					int nCode = jsonObj.optInt("code");
					if (nCode != 80200) {
						return 2;
					}
					// list_info is itself a JSON object whose values are task objects. Key order
					// does not matter, because the order shown comes from the later query.
					String strList = jsonObj.optString("list_info");
					JSONObject jsonObj1 = new JSONObject(strList);
					Iterator<?> it = jsonObj1.keys();
					// First load and load more insert new rows with save(). A refresh upserts each
					// row matched on taskId, so tasks already stored are updated in place.
					if (isLoadMore || isFirstLoad) {
						while (it.hasNext()) {
							TaskListItems task = new TaskListItems();

							String keyCode = it.next().toString();
							String innerStr = jsonObj1.getString(keyCode);
							JSONObject innerObj = new JSONObject(innerStr);

							task.setEndTime(innerObj
									.optInt("endtime"));
							task.setIsComplete(innerObj
									.optInt("is_end"));
							task.setIsLock(innerObj
									.optInt("is_lock"));
							task.setIsMine(innerObj
									.optInt("ismine"));
							task.setIsRead(innerObj
									.optInt("is_read"));
							task.setLastDoTime(innerObj
									.optInt("lastdotime"));
							task.setPostTime(innerObj
									.optInt("posttime"));
							task.setTaskId(innerObj
									.optInt("taskid"));
							task.setTaskTitle(innerObj
									.optString("title"));
							task.setTaskTo(innerObj
									.optString("taskto"));
							task.setToUserId(innerObj
									.optInt("tomuserid"));
							task.setToUserName(innerObj
									.optString("tomusername"));
							task.setFromUserId(innerObj
									.optInt("frommuserid"));
							task.setFromUserName(innerObj
									.optString("frommusername"));

							// Saved on the background thread; nothing touches the views here.
							task.save(getActivity());
						}
					} else {
						DatabaseAdapter.setDatabaseName(MyConstant.DB_NAME);
						DatabaseAdapter adapter = DatabaseAdapter
								.getInstance(getActivity()
										.getApplicationContext());
						while (it.hasNext()) {
							// 下拉更新
							String keyCode = it.next().toString();
							String innerStr = jsonObj1.getString(keyCode);
							JSONObject innerObj = new JSONObject(innerStr);

							Where where = new Where();
							where.and("taskId", innerObj.optInt("taskid"));
							ContentValues values = new ContentValues();
							values.put("taskId", innerObj.optInt("taskid"));
							values.put("taskTitle", innerObj.optString("title"));
							values.put("taskTo", innerObj.optString("taskto"));
							values.put("postTime", innerObj.optInt("posttime"));
							values.put("lastDoTime", innerObj.optInt("lastdotime"));
							values.put("isComplete", innerObj.optInt("is_end"));
							values.put("isRead", innerObj.optInt("is_read"));
							values.put("isLock", innerObj.optInt("is_lock"));
							values.put("endTime", innerObj.optInt("endtime"));
							values.put("isMine", innerObj.optInt("ismine"));
							values.put("fromUserId", innerObj.optInt("frommuserid"));
							values.put("fromUserName", innerObj.optString("frommusername"));
							values.put("toUserId", innerObj.optInt("tomuserid"));
							values.put("toUserName", innerObj.optString("tomusername"));
							adapter.doInsertOrUpdate("tasklistitems", values, where);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// 0 means the table was written. Reading it back and rebuilding happen in
			// onProgressUpdate on the main thread.
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result == 0) {
				// Each result code is handed to onProgressUpdate, where all of this task's UI work
				// is done.
				publishProgress(0);
			} else if (result == 1){
				publishProgress(1);
			} else if (result == 2) {
				publishProgress(2);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if (values[0] == 0) {
				System.out.println("************result = " + minId
						+ "*****************" + maxId);
				List<TaskEntityVo> lists = null;
				// A refresh re-reads the first page with no bound. Load more and the first load
				// read below minId, and during the first load minId is still 0, so no bound
				// applies.
				if (isRefresh) {
					lists = getListFromDB(isFirstLoad, 0, 0);
				} else if (isLoadMore) {
					lists = getListFromDB(isFirstLoad, 0, minId);
				} else if (isFirstLoad) {
					lists = getListFromDB(isFirstLoad, 0, minId);
					// Only the first-load path dismisses the dialog here; the failure path checks
					// pd for null.
					pd.dismiss();
				}
				if (lists != null) {

					// An empty page leaves the sections as they were but still completes the
					// header and recomputes the ids.
					if (lists.size() > 0) {
						groupForList(lists);
						initList();
					}

					adapter.notifyDataSetChanged();
					pullListView.onRefreshComplete();

					// Recomputed after each rebuild so that the next load more continues below the
					// new smallest id. Example: ids 130 down to 121 give minId 121, and the next
					// load asks for taskId < 121.
					maxId = getMaxMinId()[0];
					minId = getMaxMinId()[1];

					// Load more is checked first, so only one flag is cleared per pass.
					if (isLoadMore) {
						isLoadMore = false;
					} else if (isRefresh) {
						isRefresh = false;
						isAutoRefresh = false;
					}
				}
			} else if(values[0] == 1){
				// Stored rows go through the same grouping and id bookkeeping as freshly saved
				// ones.
				groupForList(storedLists);
				initList();
				maxId = getMaxMinId()[0];
				minId = getMaxMinId()[1];
				// Result 1 means stored rows were read in doInBackground. A fresh adapter is set,
				// and the scroll position is restored: the first visible row for load more, the
				// top for refresh.
				if (isLoadMore) {
					location = dataListView.getFirstVisiblePosition();
					adapter = new TaskAdapter();
					pullListView.setAdapter(adapter);// 重设adapter，须在设置位置之前
					dataListView.setSelection(location);
					pullListView.onRefreshComplete();
					isLoadMore = false;
				} else if (isRefresh) {
					adapter = new TaskAdapter();
					pullListView.setAdapter(adapter);// 重设adapter，须在设置位置之前
					dataListView.setSelection(0);
					adapter.notifyDataSetChanged();
					pullListView.onRefreshComplete();
					isRefresh = false;
					isAutoRefresh = false;
				}
			}
			else if (values[0] == 2) {
				// pd is null unless the dialog was created during the first load.
				if (pd != null) {
					pd.dismiss();
				}
				pullListView.onRefreshComplete();
				if (isLoadMore) {
					isLoadMore = false;
				} else if (isRefresh) {
					isRefresh = false;
					isAutoRefresh = false;
				}
			}
			// A handover that arrived while this load ran is handled after any outcome.
			if (((MyApp) getActivity().getApplication()).toTaskList == 1) {
				((MyApp) getActivity().getApplication()).toTaskList = 0;
				releaseOrDraft();
			}
		}

	}

	/**
	 * Posts a new task to task/addtask. Before the request the task appears at the top of the
	 * unfinished section as an unsent row in state 1. Afterwards a row is saved with the server's
	 * id and times on success, or with the unsent sentinels on failure. A refresh then reloads the
	 * list from the table.
	 */
	class ReleaseTask extends AsyncTask<Void, Integer, Integer> {

		private TaskEntityVo releaseTask;
		private boolean isDraftEdit;

		public ReleaseTask(TaskEntityVo releaseTask, boolean isDraftEdit) {
			this.releaseTask = releaseTask;
			this.isDraftEdit = isDraftEdit;
		}

		/**
		 * Server message sent with code 99999, shown in a dialog after the failure; null
		 * otherwise.
		 */
		private String tips;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// When a draft is being released, its row is removed from the table and from
			// entityList0 so that the pending row replaces it.
			if (isDraftEdit) {
				TaskEntityVo temp = (TaskEntityVo) list.get(clickLocate);

				DatabaseAdapter.setDatabaseName(MyConstant.DB_NAME);
				DatabaseAdapter adapterDB = DatabaseAdapter.getInstance(getActivity()
						.getApplicationContext());
				Where where = new Where();
				where.and(new Statement("mId", temp.getmId()));
				adapterDB.delete("tasklistitems", where);

				entityList0.remove(temp);
			}
			// Integer.MAX_VALUE in both fields marks the row as unsent. State 1 makes the adapter
			// show the send indicator instead of the time.
			releaseTask.setTaskId(Integer.MAX_VALUE);
			releaseTask.setLastDoTime(Integer.MAX_VALUE);
			releaseTask.setState(1);
			entityList0.add(0, releaseTask);

			initList();

			adapter.notifyDataSetChanged();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			ServiceUrl su = new ServiceUrl(getActivity(), "task", "addtask");
			su.setServiceKey("user_id", "rand_code",
					"task_value[title]", "task_value[content]",
					"task_value[endtime]", "task_value[toid]");
			su.setServiceValue(MyConstant.USER_ID, MyConstant.RAND_CODE,
					releaseTask.getTaskTitle(), releaseTask.getTaskCon(),
					releaseTask.getEndTime() + "",
					releaseTask.getToUserId() + "");

			ClientRequest client = new ClientRequest(getActivity()
					.getApplicationContext());
			String json = client.getJson(su.getServiceValue());
			if (json == null) {
				return 2;
			} else {
				try {
					JSONObject jsonObj = new JSONObject(json);
					int nCode = jsonObj.optInt("code");
					if (nCode == 80200) {
						// postTime is set from the lastdotime field of the reply as well.
						releaseTask.setTaskId(jsonObj.optInt("id"));
						releaseTask.setLastDoTime(jsonObj.optInt("lastdotime"));
						releaseTask.setPostTime(jsonObj.optInt("lastdotime"));
					} else if (jsonObj.optInt("code") == 99999) {
						tips = jsonObj.optString("msg");
						return 2;
					} else {
						return 2;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result == 0) {
				TaskListItems item = new TaskListItems();
				item.setTaskId(releaseTask.getTaskId());
				// Times are narrowed from long to int for TaskListItems.
				item.setPostTime((int) releaseTask.getPostTime());
				item.setLastDoTime((int) releaseTask.getLastDoTime());
				item.setToUserId(releaseTask.getToUserId());
				item.setToUserName(releaseTask.getToUserName());
				item.setTaskTo("我指派给" + releaseTask.getToUserName());
				item.setIsMine(0);
				item.setEndTime((int)releaseTask.getEndTime());
				item.setTaskTitle(releaseTask.getTaskTitle());
				item.setTaskCon(releaseTask.getTaskCon());

				item.save(getActivity()
						.getApplicationContext());

				publishProgress(0);
			} else if (result == 2) {
				// On failure the task is still saved, with the sentinel id and time, so after the
				// reload it appears as an unsent row that the click handler offers to resend,
				// modify or delete.
				TaskListItems item = new TaskListItems();
				item.setTaskId(Integer.MAX_VALUE);
				item.setPostTime(0);
				item.setLastDoTime(Integer.MAX_VALUE);
				item.setToUserId(releaseTask.getToUserId());
				item.setToUserName(releaseTask.getToUserName());
				item.setTaskTo("我指派给" + releaseTask.getToUserName());
				item.setIsMine(0);
				item.setEndTime((int)releaseTask.getEndTime());
				item.setTaskTitle(releaseTask.getTaskTitle());
				item.setTaskCon(releaseTask.getTaskCon());

				item.save(getActivity()
						.getApplicationContext());
				publishProgress(2);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Both outcomes start an automatic refresh that replaces the sections from the table.
			// On failure the server's message, if any, is also shown.
			if (values[0] == 0) {

				isRefresh = true;
				isAutoRefresh = true;
				GetDataTask task = new GetDataTask();
				task.execute();
			} else if (values[0] == 2) {
				isRefresh = true;
				isAutoRefresh = true;
				GetDataTask task = new GetDataTask();
				task.execute();
				if (tips != null) {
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
	 * Retries an unsent row. The object at clickLocate is captured in the constructor, so the task
	 * works on the instance the list shows.
	 */
	class ResendTask extends AsyncTask<Void, Integer, Integer> {

		TaskEntityVo task;

		public ResendTask() {
			this.task = (TaskEntityVo) list.get(clickLocate);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// State 1 shows the send indicator. A new adapter is set and the saved scroll position
			// restored so the row redraws in that state.
			task.setState(1);
			location = dataListView.getFirstVisiblePosition();
			adapter = new TaskAdapter();
			dataListView.setAdapter(adapter);
			dataListView.setSelection(location);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			ServiceUrl su = new ServiceUrl(getActivity(), "task", "addtask");
			su.setServiceKey("user_id", "rand_code",
					"task_value[title]", "task_value[content]",
					"task_value[endtime]", "task_value[toid]");
			su.setServiceValue(MyConstant.USER_ID, MyConstant.RAND_CODE,
					task.getTaskTitle(), task.getTaskCon(),
					task.getEndTime() + "", task.getToUserId() + "");

			ClientRequest client = new ClientRequest(getActivity()
					.getApplicationContext());
			String json = client.getJson(su.getServiceValue());
			if (json == null) {
				return 2;
			} else {
				try {
					JSONObject jsonObj = new JSONObject(json);
					int nCode = jsonObj.optInt("code");
					// On success the in-memory object gets the server's taskId and times, so it no
					// longer matches the unsent sentinel and will be drawn as a sent task.
					if (nCode == 80200) {
						task.setTaskId(jsonObj.optInt("id"));
						task.setLastDoTime(jsonObj.optInt("lastdotime"));
						task.setPostTime(jsonObj.optInt("lastdotime"));
					} else {
						return 2;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result == 0) {
				DatabaseAdapter.setDatabaseName(MyConstant.DB_NAME);

				DatabaseAdapter adapter = DatabaseAdapter
						.getInstance(getActivity()
								.getApplicationContext());
				// The row is matched by mId because its stored taskId is still the shared
				// sentinel.
				Where where = new Where();
				where.and(new Statement("mId", task
						.getmId()));// 通过mId来进行数据的更改操作

				// The argument only sizes the map for the three values below.
				ContentValues values = new ContentValues(3);
				values.put("taskId", task.getTaskId());
				values.put("postTime", task.getPostTime());
				values.put("lastDoTime", task.getLastDoTime());
				adapter.doInsertOrUpdate("tasklistitems", values,
						where);

				publishProgress(0);
			} else if (result == 2) {
				publishProgress(2);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Both outcomes redraw the same way. The object already carries the new values on
			// success, and its state returns to 0 on failure so the fail indicator shows.
			if (values[0] == 0) {
				location = dataListView.getFirstVisiblePosition();
				adapter = new TaskAdapter();
				dataListView.setAdapter(adapter);
				dataListView.setSelection(location);
			} else if (values[0] == 2) {
				task.setState(0);
				location = dataListView.getFirstVisiblePosition();
				adapter = new TaskAdapter();
				dataListView.setAdapter(adapter);
				dataListView.setSelection(location);
			}
		}

	}

	/**
	 * Draws list with two view types: 0 for NavigateVo headers and 1 for task rows. Because
	 * getViewTypeCount returns 2, the ListView recycles each kind separately, so convertView
	 * always carries the matching holder.
	 */
	class TaskAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null for positions past the end.
			return position < getCount() ? list.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			System.out.println("getView::" + position);

			Object item = list.get(position);

			// If classifying the row throws, it is drawn as a task row.
			int type = 1;
			try {
				type = getItemType(list.get(position));
			} catch (Exception e) {
				e.printStackTrace();
			}

			Holder holder = null;

			// A new view gets the holder for its type. EntityHolder extends Holder, so both kinds
			// are stored under the same tag and cast back by type.
			if (convertView == null) {
				switch (type) {
				case 0:// 标题栏
					holder = new Holder();
					convertView = View.inflate(getActivity(),
							R.layout.home_fragment_item0, null);
					holder.content = (TextView) convertView
							.findViewById(R.id.home_fragment_item0_text);
					break;
				case 1:
					holder = new EntityHolder();
					convertView = View.inflate(getActivity(),
							R.layout.task_list_act_item, null);

					((EntityHolder) holder).title = (TextView) convertView
							.findViewById(R.id.task_list_act_item_title);
					((EntityHolder) holder).content = (TextView) convertView
							.findViewById(R.id.task_list_act_item_content);
					((EntityHolder) holder).time = (TextView) convertView
							.findViewById(R.id.task_list_act_item_time);
					((EntityHolder) holder).send = (LinearLayout) convertView
							.findViewById(R.id.task_list_act_item_send);
					((EntityHolder) holder).fail = (LinearLayout) convertView
							.findViewById(R.id.task_list_act_item_fail);
					((EntityHolder) holder).draft = (TextView) convertView
							.findViewById(R.id.task_list_act_item_draft);
					((EntityHolder) holder).img = (ImageView) convertView
							.findViewById(R.id.task_list_act_item_icon);
					break;
				default:
					break;
				}
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// Headers use one text color for the unfinished section and another for the finished
			// one, chosen by isComplete.
			if (type == 0) {
				holder.content.setText(((NavigateVo) item).getText());
				if (!((NavigateVo) item).isComplete()) {
					holder.content.setTextColor(Color.parseColor("#ff6767"));
				} else {
					holder.content.setTextColor(Color.parseColor("#009944"));
				}
				holder.content.setText(((NavigateVo) item).getText());
			} else if (type == 1) {
				((EntityHolder) holder).title
						.setText(((TaskEntityVo) item).getTaskTo());
				((EntityHolder) holder).content
						.setText(((TaskEntityVo) item).getTaskTitle());
				// Each branch sets all four indicators, because a recycled view may still show
				// another row's state. Unsent rows show fail for state 0 and send for state 1,
				// drafts show the draft label, and other rows show the time.
				if (((TaskEntityVo) item).getLastDoTime() == Integer.MAX_VALUE) {
					if (((TaskEntityVo) item).getState() == 0) {
						((EntityHolder) holder).fail.setVisibility(View.VISIBLE);
						((EntityHolder) holder).send.setVisibility(View.GONE);
						((EntityHolder) holder).time.setVisibility(View.GONE);
						((EntityHolder) holder).draft.setVisibility(View.GONE);
					} else if (((TaskEntityVo) item).getState() == 1) {
						((EntityHolder) holder).send.setVisibility(View.VISIBLE);
						((EntityHolder) holder).fail.setVisibility(View.GONE);
						((EntityHolder) holder).time.setVisibility(View.GONE);
						((EntityHolder) holder).draft.setVisibility(View.GONE);
					}
				} else if (((TaskEntityVo) item).getLastDoTime() == MyConstant.MAX_1) {
					((EntityHolder) holder).draft.setVisibility(View.VISIBLE);
					((EntityHolder) holder).fail.setVisibility(View.GONE);
					((EntityHolder) holder).time.setVisibility(View.GONE);
					((EntityHolder) holder).send.setVisibility(View.GONE);
				} else {
					((EntityHolder) holder).time.setVisibility(View.VISIBLE);
					((EntityHolder) holder).send.setVisibility(View.GONE);
					((EntityHolder) holder).fail.setVisibility(View.GONE);
					((EntityHolder) holder).draft.setVisibility(View.GONE);
					// An unfinished task shows TimeUtil.getDayNum of its end time. A finished one
					// shows the end date, with seconds multiplied by 1000L to get milliseconds.
					// The long literal keeps large values such as 1,700,000,000 seconds from
					// overflowing int.
					if (((TaskEntityVo) item).getIsComplete() == 0) {
						((EntityHolder) holder).time.setTextColor(Color.parseColor("#ff6767"));
						((EntityHolder) holder).time.setText(TimeUtil.getDayNum(((TaskEntityVo) item).getEndTime()));
					} else {
						((EntityHolder) holder).time.setTextColor(getResources().getColor(R.color.content_gray));
						((EntityHolder) holder).time.setText(TimeUtil.getStrTimeFromLong(((TaskEntityVo) item).getEndTime()*1000L,"yyyy-MM-dd"));
					}
				}
				// A null portraitUrl falls back to the default head picture set in options.
				imageLoader.displayImage(((TaskEntityVo) item).portraitUrl, ((EntityHolder) holder).img, options);
			}

			return convertView;
		}

		@Override
		public int getItemViewType(int position) {
			// If classifying the row throws, the superclass value is kept.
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
			return 2;
		}

		/**
		 * Compares exact classes, so anything that is not exactly a TaskEntityVo, subclasses
		 * included, is treated as a header.
		 */
		public int getItemType(Object item) {
			int type = 0;

			if (item.getClass() == NavigateVo.class) {
				type = 0;
			} else if (item.getClass() == TaskEntityVo.class) {
				type = 1;
			}
			return type;
		}

		/**
		 * The header holder keeps only the text view; EntityHolder adds the views of a task row.
		 */
		class Holder {
			TextView content;
		}

		class EntityHolder extends Holder {
			TextView title;
			TextView time;
			LinearLayout send;
			LinearLayout fail;
			TextView draft;

			ImageView img;

		}
	}

}
