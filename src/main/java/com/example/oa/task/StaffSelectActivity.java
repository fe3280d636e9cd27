/*
 * Shows a staff picker built from the local database: departments from "noticedepm" and each
 * department's staff from "noticestaff", flattened into one list in which a NavigateVo header row
 * comes before each non-empty department's StaffItemVo rows. staffItems backs the adapter, and
 * staffRelayItems keeps the full flattened list so the search box can filter by name and then
 * restore it. Tapping a row returns the chosen id and name with RESULT_OK and closes; the confirm
 * button instead returns the current list and the departments.
 */
package com.example.oa.task;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.oa.R;
import com.example.oa.common.MyConstant;
import com.example.oa.vo.DepmItemVo;
import com.example.oa.vo.NavigateVo;
import com.example.oa.vo.StaffItemVo;
import com.example.oa.widget.XListView;
import com.orm.androrm.DatabaseAdapter;
import com.orm.androrm.OrderBy;
import com.orm.androrm.Where;
import com.orm.androrm.statement.SelectStatement;
import com.orm.androrm.statement.Statement;
import com.orm.androrm.tovo.CreateVoBySqlite;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StaffSelectActivity extends Activity implements View.OnClickListener {
	private EditText search;
	private XListView listView;
	private TextView confirm;
	private List<DepmItemVo> depmItems = new ArrayList<DepmItemVo>();
	/**
	 * Mixed list of NavigateVo headers and StaffItemVo rows; it is both what the adapter shows and
	 * what the search filter rewrites.
	 */
	private List<Object> staffItems = new ArrayList<Object>();
	/**
	 * Full unfiltered copy made by initList; it holds the same object references as staffItems, so
	 * check flags are shared between the two.
	 */
	private List<Object> staffRelayItems = new ArrayList<Object>();
	/**
	 * Staff of each department, keyed by depmId.
	 */
	private Map<Integer, List<StaffItemVo>> staffMap;
	private StaffSelectAdapter staffAdapter;
	private ImageView backBtn;
	private int receiveManId; // 选中的人
	private String receiveName;
	private int staffNum = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Defaults to 0, which the check further down treats as no preselection.
		receiveManId = getIntent().getIntExtra("receiveManId", 0);

		setContentView(R.layout.task_staffsel_act);
		// Order matters: initData creates staffMap and the adapter before getListFromDB fills them
		// and setAdapter uses them.
		initData();
		initView();
		initListener();
		getListFromDB();
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(false);
		listView.setAdapter(staffAdapter);
		staffAdapter.notifyDataSetChanged();
		if (receiveManId > 0) {
			for (Object obj : staffItems) {
				// getClass() equality matches StaffItemVo exactly, so subclasses are ignored here
				// and in the other type checks.
				if (obj.getClass() == StaffItemVo.class) {
					if (((StaffItemVo) obj).staffId == receiveManId) {
						((StaffItemVo) obj).isCheck = true;
					}
				}
			}
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked position is reduced by one before indexing, so position 1 maps to
				// staffItems.get(0).
				Object obj = staffItems.get(position - 1);
				if (obj.getClass() == StaffItemVo.class) {
					((StaffItemVo) obj).isCheck = !((StaffItemVo) obj).isCheck;
					// The id is taken even when the toggle has just unchecked the row; tapping a
					// header leaves the id and name as they were, and they are still returned.
					receiveManId = ((StaffItemVo) obj).staffId;
					receiveName = ((StaffItemVo) obj).name;
				}
				setSelectedStaffText();
				staffAdapter.notifyDataSetChanged();

				Intent intent = new Intent();
				intent.putExtra("receiveManId", receiveManId);
				intent.putExtra("receiveName", receiveName);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	public void initView() {
		search = (EditText) this.findViewById(R.id.task_staffsel_act_search);
		listView = (XListView) this.findViewById(R.id.task_staffsel_act_list);
		confirm = (TextView) this.findViewById(R.id.task_staffsel_act_confirm);
		confirm.setText(getResources().getString(R.string.notice_confirm, 0));
		backBtn = (ImageView) this.findViewById(R.id.task_staffsel_act_head_back);
	}

	public void initListener() {
		confirm.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		search.addTextChangedListener(textWatcher);
	}

	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			String tempStr = s.toString();
			// Non-empty text keeps only staff whose name contains it (case-sensitive), drops all
			// headers and clears the matches' checks; typing "Li" keeps "Li Na" without its
			// department header.
			if (tempStr.length() > 0) {
				staffItems.clear();
				for (Object item : staffRelayItems) {
					if (item.getClass() == StaffItemVo.class) {
						if (((StaffItemVo) item).name.contains(tempStr)) {
							((StaffItemVo) item).isCheck = false;
							staffItems.add(item);
						}
					}
				}
				staffAdapter.notifyDataSetChanged();
			} else {
				// Empty text restores the full list with headers, keeping any check changes,
				// because the objects are shared.
				staffItems.clear();
				staffItems.addAll(staffRelayItems);
				staffAdapter.notifyDataSetChanged();
			}
		}
	};

	public void initList() {
		// Departments whose staff list is null or empty get no header; departments A with two
		// staff and B with none give [A header, staff, staff].
		for (DepmItemVo depm : depmItems) {
			List<StaffItemVo> tempStaff = staffMap.get(depm.depmId);
			if (tempStaff != null && tempStaff.size() > 0) {
				staffItems.add(new NavigateVo(depm.name));
				staffItems.addAll(tempStaff);
			}
		}

		// initList appends without clearing staffItems, so it expects an empty list and runs once,
		// from getListFromDB.
		staffRelayItems.clear();
		staffRelayItems.addAll(staffItems);
	}

	public void setSelectedStaffText() {

		// Recounted from zero on each call, over the visible (possibly filtered) list only.
		staffNum = 0;
		for (Object item : staffItems) {
			if (item.getClass() == StaffItemVo.class) {
				if (((StaffItemVo) item).isCheck) {
					staffNum++;
				}
			}
		}

		confirm.setText(getResources().getString(R.string.notice_confirm, staffNum));
	}

	public List<DepmItemVo> getListFromDepm() {
		// Each query sets the database name and opens and closes the shared adapter instance
		// itself, so the two query methods can be called in any order.
		DatabaseAdapter.setDatabaseName(MyConstant.DB_NAME);
		DatabaseAdapter adapter = DatabaseAdapter.getInstance(getApplicationContext());
		SelectStatement ss = new SelectStatement();
		ss.select("*");
		ss.from("noticedepm");
		OrderBy ob = new OrderBy("-depmId");
		ss.orderBy(ob);
		adapter.open();
		Cursor cs = adapter.query(ss);
		List<DepmItemVo> list = CreateVoBySqlite.cursor2VOList(cs, DepmItemVo.class);
		cs.close();
		adapter.close();
		return list;
	}

	/**
	 * Called once per department by getListFromDB, so loading costs one query per department plus
	 * the department query.
	 */
	public List<StaffItemVo> getListFromStaff(int depmId) {
		DatabaseAdapter.setDatabaseName(MyConstant.DB_NAME);
		DatabaseAdapter adapter = DatabaseAdapter.getInstance(getApplicationContext());
		SelectStatement ss = new SelectStatement();
		ss.select("*");
		ss.from("noticestaff");

		Where where = new Where();
		where.and(new Statement("depmId", depmId));
		ss.where(where);

		OrderBy ob = new OrderBy("-staffId");
		ss.orderBy(ob);
		adapter.open();
		Cursor cs = adapter.query(ss);
		List<StaffItemVo> list = CreateVoBySqlite.cursor2VOList(cs, StaffItemVo.class);
		cs.close();
		adapter.close();
		return list;
	}

	public void getListFromDB() {

		depmItems = getListFromDepm();
		for (DepmItemVo depm : depmItems) {
			// A repeated depmId would overwrite the earlier entry and show that department's staff
			// under each of its headers.
			staffMap.put(depm.depmId, getListFromStaff(depm.depmId));
		}

		initList();
	}

	public void initData() {
		staffMap = new HashMap<Integer, List<StaffItemVo>>();
		staffAdapter = new StaffSelectAdapter();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.task_staffsel_act_confirm) {
			Intent intent = new Intent();
			// Returns the current list, which is the filtered one if a search is active.
			intent.putExtra("StaffList", (Serializable) staffItems);
			intent.putExtra("DepmList", (Serializable) depmItems);
			setResult(RESULT_OK, intent);
			finish();
		} else if (v.getId() == R.id.task_staffsel_act_head_back) {
			finish();
		}
	}

	class StaffSelectAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return staffItems.size();
		}

		@Override
		public Object getItem(int position) {
			// Past the end this returns null instead of throwing.
			return position < getCount() ? staffItems.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object item = staffItems.get(position);
			int type = 0;
			try {
				// If the type lookup throws, type stays 0 and the row is treated as a header.
				type = getItemType(staffItems.get(position));
			} catch (Exception e) {
				e.printStackTrace();
			}

			Holder holder = null;
			// Views are inflated only when none is recycled; getItemViewType keeps recycled views
			// with the same type, so the tag's holder kind matches.
			if (convertView == null) {
				switch (type) {
				case 0:
					holder = new Holder();
					convertView = View.inflate(StaffSelectActivity.this, R.layout.home_fragment_item0, null);
					holder.content = (TextView) convertView.findViewById(R.id.home_fragment_item0_text);
					break;
				case 1:
					holder = new StaffHolder();
					convertView = View.inflate(StaffSelectActivity.this, R.layout.notice_staffsel_act_item, null);
					((StaffHolder) holder).checkBox = (CheckBox) convertView
							.findViewById(R.id.notice_staffsel_act_item_checkbox);
					((StaffHolder) holder).position = (TextView) convertView
							.findViewById(R.id.notice_staffsel_act_position);
					break;
				default:
					break;
				}
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			if (type == 0) {
				holder.content.setText(((NavigateVo) item).getText());
			} else if (type == 1) {
				((StaffHolder) holder).checkBox.setChecked(((StaffItemVo) item).isCheck);
				((StaffHolder) holder).checkBox.setText(((StaffItemVo) item).name);
				((StaffHolder) holder).position.setText(getResources().getString(R.string.notice_role,
						((StaffItemVo) item).positionName));
			}
			return convertView;
		}

		@Override
		public int getItemViewType(int position) {
			int type = super.getItemViewType(position);
			try {
				type = getItemType(staffItems.get(position));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return type;
		}

		@Override
		public int getViewTypeCount() {
			// Type 0 is a department header and type 1 is a staff row, matching getItemType.
			return 2;
		}

		public int getItemType(Object item) {
			// Any class other than NavigateVo, including StaffItemVo, yields 1.
			int i = 1;
			if (item.getClass() == NavigateVo.class) {
				i = 0;
			} else if (item.getClass() == StaffItemVo.class) {
				i = 1;
			}

			return i;
		}

		class Holder {
			private TextView content;
		}

		/**
		 * Extends Holder so getView can read every tag as a Holder and cast it to StaffHolder only
		 * for type 1 rows.
		 */
		class StaffHolder extends Holder {
			CheckBox checkBox;
			TextView position;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		setResult(RESULT_CANCELED);
	}
}
