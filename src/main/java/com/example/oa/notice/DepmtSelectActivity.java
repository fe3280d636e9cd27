/*
 * Lets the user choose notice recipients either by department or by individual staff, switching
 * between the two modes with a radio group that shares one list view. Departments and each
 * department's staff are read from the local SQLite database through androrm, and a whole-company
 * row is put at the front of the department list. The staff list is flattened with a header row
 * before each department's staff. Whenever the mode changes or confirm is pressed, selections are
 * carried across (depm2Staff, staff2Depm), and confirm returns both full lists as Serializable
 * extras.
 */
package com.example.oa.notice;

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
import android.widget.RadioGroup;
import android.widget.TextView;

import com.example.oa.R;
import com.example.oa.bean.NoticeDepm;
import com.example.oa.bean.NoticeStaff;
import com.example.oa.common.MyConstant;
import com.example.oa.vo.DepmItemVo;
import com.example.oa.vo.NavigateVo;
import com.example.oa.vo.StaffItemVo;
import com.example.oa.widget.XListView;
import com.orm.androrm.DatabaseAdapter;
import com.orm.androrm.Model;
import com.orm.androrm.OrderBy;
import com.orm.androrm.Where;
import com.orm.androrm.statement.SelectStatement;
import com.orm.androrm.statement.Statement;
import com.orm.androrm.tovo.CreateVoBySqlite;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DepmtSelectActivity extends Activity implements View.OnClickListener {

	private EditText search;
	private XListView listView;
	private RadioGroup group;
	private TextView confirm;
	private ImageView backBtn;
	/**
	 * Department rows; once getListFromDB has run, index 0 is the whole-company entry with depmId
	 * -100 and no staff of its own.
	 */
	private List<DepmItemVo> depmItems = new ArrayList<DepmItemVo>();
	/**
	 * Rows shown in staff mode, mixing NavigateVo headers with StaffItemVo rows; the search filter
	 * narrows this list.
	 */
	private List<Object> staffItems = new ArrayList<Object>();
	/**
	 * Full, unfiltered staff list used for filtering, propagation and the result; it holds the
	 * same StaffItemVo objects as staffItems, so a check made through either list shows in both.
	 */
	private List<Object> staffRelayItems = new ArrayList<Object>();
	private List<StaffItemVo> staffContent0, staffContent1;
	private Map<Integer, List<StaffItemVo>> staffMap;
	/**
	 * depmId to 1 once that department row was toggled in department mode; staff2Depm resets every
	 * entry to 0.
	 */
	private Map<Integer, Integer> isClick;
	private DepmtSelectAdapter depmAdapter;
	private StaffSelectAdapter staffAdapter;
	/**
	 * depmId to number of checked staff, rebuilt by staff2Depm.
	 */
	private Map<Integer, Integer> staffNumMap;
	private String[] isSelectItems;
	private final int DEPM = 0, STAFF = 1;
	/**
	 * Starts at 0 (DEPM), so the screen opens in department mode.
	 */
	private int depmOrStaff;
	private int depmNum, staffNum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Comma-separated names of an earlier selection, applied by initIsSelect below.
		String scopeCon = getIntent().getStringExtra("scopeCon");
		setContentView(R.layout.notice_depmsel_act);
		// Order matters: initData creates the maps and adapters, and initView finds listView,
		// before getListFromDB uses both. initIsSelect needs the loaded lists.
		initData();
		initView();
		initListener();
		getListFromDB();
		initIsSelect(scopeCon);
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(false);
		listView.setAdapter(depmAdapter);
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The mode test makes re-checking the current button a no-op, so propagation is
				// not run twice.
				if (checkedId == R.id.notice_depmsel_act_depm
						&& depmOrStaff != DEPM) {
					depmOrStaff = DEPM;
					search.setVisibility(View.GONE);
					// Department checks are recomputed from the staff picked in staff mode before
					// the count is shown.
					staff2Depm();
					setSelectedDepmText();
					listView.setAdapter(depmAdapter);
					depmAdapter.notifyDataSetChanged();
				} else if (checkedId == R.id.notice_depmsel_act_staff
						&& depmOrStaff != STAFF) {
					depmOrStaff = STAFF;
					search.setVisibility(View.VISIBLE);
					depm2Staff();
					setSelectedStaffText();
					listView.setAdapter(staffAdapter);
					staffAdapter.notifyDataSetChanged();
				}

			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// positions are offset by one for the list header
				switch (depmOrStaff) {
				case DEPM:
					// Row 0 of depmItems is the synthetic whole-company entry, so position - 1 == 0
					// means the whole-company box was toggled.
					DepmItemVo item = depmItems.get(position - 1);
					// Marking the department as clicked lets depm2Staff clear its staff if it ends
					// up unchecked.
					item.isCheck = !item.isCheck;
					isClick.put(item.depmId, 1);
					// A normal department changed, so the whole-company box is recomputed: it is
					// cleared at the first unchecked department and set only when the loop reaches
					// the last index. Example: with three departments all checked, i runs 1..3 and
					// entry 0 becomes true.
					if (position - 1 != 0) {
						for (int i = 1; i < depmItems.size(); i++) {
							if (!depmItems.get(i).isCheck) {
								depmItems.get(0).isCheck = false;
								break;
							}
							if (i == depmItems.size() - 1) {
								depmItems.get(0).isCheck = true;
							}
						}
					} else {
						// The whole-company box cascades to every department, and each one is
						// flagged as clicked.
						if (depmItems.get(0).isCheck) {
							for (DepmItemVo its : depmItems) {
								its.isCheck = true;
								isClick.put(its.depmId, 1);
							}
						} else {
							for (DepmItemVo its : depmItems) {
								its.isCheck = false;
								isClick.put(its.depmId, 1);
							}
						}
					}
					setSelectedDepmText();
					depmAdapter.notifyDataSetChanged();
					break;
				case STAFF:
					// Header rows match no class test here, so a click on one only refreshes the
					// count.
					Object obj = staffItems.get(position - 1);
					if (obj.getClass() == StaffItemVo.class) {
						((StaffItemVo) obj).isCheck = !((StaffItemVo) obj).isCheck;
					}
					// Only rows in staffItems are counted, so while a search is active the number
					// covers the visible rows.
					setSelectedStaffText();
					staffAdapter.notifyDataSetChanged();
					break;
				default:
					break;
				}
			}
		});
	}

	public void initView() {
		search = (EditText) findViewById(R.id.notice_depmsel_act_search);
		listView = (XListView) findViewById(R.id.notice_depmsel_act_list);
		group = (RadioGroup) findViewById(R.id.notice_depmsel_act_group);
		confirm = (TextView) findViewById(R.id.notice_depmsel_act_confirm);
		confirm.setText(getResources().getString(R.string.notice_confirm, 0));
		backBtn = (ImageView) findViewById(R.id.notice_depmsel_back);
	}

	public void initListener() {
		confirm.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		search.addTextChangedListener(textWatcher);
	}

	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// A non-empty query keeps staff whose name contains it (case-sensitive) and drops
			// every header. An empty query restores the full list with headers.
			String tempStr = s.toString();
			if (tempStr.length() > 0) {
				staffItems.clear();
				for (Object item : staffRelayItems) {
					if (item.getClass() == StaffItemVo.class) {
						if (((StaffItemVo) item).name.contains(tempStr)) {
							staffItems.add(item);
						}
					}
				}
				staffAdapter.notifyDataSetChanged();
			} else {
				staffItems.clear();
				staffItems.addAll(staffRelayItems);
				staffAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * 根据部门列表为员工列表做处理，添加<导航项>
	 */
	public void initList() {
		// The whole-company row has no staffMap entry and departments with no staff get no header,
		// so neither adds rows. staffItems is appended to, not cleared.
		for (DepmItemVo depm : depmItems) {
			List<StaffItemVo> tempStaff = staffMap.get(depm.depmId);
			if (tempStaff != null && tempStaff.size() > 0) {
				staffItems.add(new NavigateVo(depm.name));
				staffItems.addAll(tempStaff);
			}
		}
		staffRelayItems.clear();
		staffRelayItems.addAll(staffItems);
	}

	public void setSelectedDepmText() {
		// The whole-company row is counted too: three checked departments plus that row give 4.
		depmNum = 0;
		for (DepmItemVo depm : depmItems) {
			if (depm.isCheck) {
				depmNum++;
			}
		}
		confirm.setText(getResources().getString(R.string.notice_confirm,
				depmNum));
	}

	public void setSelectedStaffText() {
		staffNum = 0;
		for (Object item : staffItems) {
			if (item.getClass() == StaffItemVo.class
					&& ((StaffItemVo) item).isCheck) {
				staffNum++;
			}
		}
		confirm.setText(getResources().getString(R.string.notice_confirm,
				staffNum));

	}

	public void depm2Staff() {
		// A checked department checks all of its staff. An unchecked one clears its staff only if
		// it was clicked since the last staff2Depm, so staff chosen one by one survive a switch.
		// Runs over staffRelayItems so filtered-out staff are included.
		for (DepmItemVo depm : depmItems) {
			for (Object item : staffRelayItems) {
				if (item.getClass() == StaffItemVo.class) {
					if (((StaffItemVo) item).depmId == depm.depmId) {
						if (depm.isCheck) {
							((StaffItemVo) item).isCheck = true;
						} else {
							if (isClick.containsKey(depm.depmId)) {
								if (isClick.get(depm.depmId) == 1) {
									((StaffItemVo) item).isCheck = false;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 把<部门对应已选员工数>map清空
	 */
	public void initStaffNumMap() {
		// Keys are kept and every value is set to 0, so departments with no checked staff still
		// read 0 below.
		Iterator<Integer> itor = staffNumMap.keySet().iterator();
		while (itor.hasNext()) {
			staffNumMap.put(itor.next(), 0);
		}
	}

	/**
	 * A department becomes checked only if every one of its staff is checked. Example: depm 5 has
	 * 3 staff and 2 are checked, so 2 != 3 and it is unchecked. Departments without staff keep
	 * their current state.
	 */
	public void staff2Depm() {
		initStaffNumMap();
		for (Object item : staffRelayItems) {
			if (item.getClass() == StaffItemVo.class) {
				StaffItemVo temp = (StaffItemVo) item;
				if (!staffNumMap.containsKey(temp.depmId)) {
					staffNumMap.put(temp.depmId, 0);
				}
				if (((StaffItemVo) item).isCheck) {
					int num = staffNumMap.get(temp.depmId);
					num++;
					staffNumMap.put(temp.depmId, num);
				}
			}
		}
		for (DepmItemVo depm : depmItems) {
			// Every click flag is reset, so later depm2Staff calls leave individual staff picks
			// alone until a department is toggled again.
			isClick.put(depm.depmId, 0);
			if (staffMap.containsKey(depm.depmId)
					&& staffMap.get(depm.depmId).size() != 0) {
				if (staffNumMap.get(depm.depmId) != staffMap.get(depm.depmId)
						.size()) {
					depm.isCheck = false;
				} else if (staffNumMap.get(depm.depmId) == staffMap.get(
						depm.depmId).size()) {
					depm.isCheck = true;
				}
			}
		}
		// Same whole-company rule as in the click handler.
		for (int i = 1; i < depmItems.size(); i++) {
			if (!depmItems.get(i).isCheck) {
				depmItems.get(0).isCheck = false;
				break;
			}
			if (i == depmItems.size() - 1) {
				depmItems.get(0).isCheck = true;
			}
		}
	}

	/**
	 * Reads every noticedepm row ordered on depmId, opening and closing the adapter around the
	 * single query.
	 */
	public List<DepmItemVo> getListFromDepm() {
		DatabaseAdapter.setDatabaseName(MyConstant.DB_NAME);
		DatabaseAdapter adapter = DatabaseAdapter
				.getInstance(getApplicationContext());
		SelectStatement ss = new SelectStatement();
		ss.select("*");
		ss.from("noticedepm");
		OrderBy ob = new OrderBy("-depmId");
		ss.orderBy(ob);
		adapter.open();
		Cursor cs = adapter.query(ss);
		List<DepmItemVo> list = CreateVoBySqlite.cursor2VOList(cs,
				DepmItemVo.class);
		cs.close();
		adapter.close();
		return list;
	}

	/**
	 * One query per department, filtered on depmId and ordered on staffId.
	 */
	public List<StaffItemVo> getListFromStaff(int depmId) {
		DatabaseAdapter.setDatabaseName(MyConstant.DB_NAME);
		DatabaseAdapter adapter = DatabaseAdapter
				.getInstance(getApplicationContext());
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
		List<StaffItemVo> list = CreateVoBySqlite.cursor2VOList(cs,
				StaffItemVo.class);
		cs.close();
		adapter.close();
		return list;
	}

	/**
	 * Issues one staff query per department, then prepends the whole-company entry after staffMap
	 * is filled, so that entry never has staff.
	 */
	public void getListFromDB() {
		depmItems = getListFromDepm();
		for (DepmItemVo depm : depmItems) {
			staffMap.put(depm.depmId, getListFromStaff(depm.depmId));
		}
		if (depmOrStaff == DEPM) {
			listView.setAdapter(depmAdapter);
			depmAdapter.notifyDataSetChanged();
		} else if (depmOrStaff == STAFF) {
			listView.setAdapter(staffAdapter);
			staffAdapter.notifyDataSetChanged();
		}
		DepmItemVo depmTemp = new DepmItemVo();
		depmTemp.setName("全公司");
		depmTemp.setDepmId(-100);
		depmItems.add(0, depmTemp);
		initList();

	}

	/**
	 * Each token is matched exactly against department names and staff names. A whole-company
	 * token checks every department and returns at once, ignoring the tokens after it, including
	 * staff names.
	 */
	public void initIsSelect(String scopeCon) {
		if (scopeCon == null || scopeCon.length() <= 0) {
			return;
		}
		isSelectItems = scopeCon.split(",");
		for (String str : isSelectItems) {
			if (str.equals("全公司")) {
				for (DepmItemVo depm : depmItems) {
					depm.isCheck = true;
				}
				setSelectedDepmText();
				return;
			}
			for (DepmItemVo depm : depmItems) {
				if (str.equals(depm.name)) {
					depm.isCheck = true;
				}
			}
			for (Object obj : staffItems) {
				if (obj.getClass() == StaffItemVo.class) {
					if (((StaffItemVo) obj).name.equals(str)) {
						((StaffItemVo) obj).isCheck = true;
					}
				}
			}
		}
		// The count shows departments, matching the department mode the screen starts in.
		setSelectedDepmText();
	}

	public void initData() {
		isClick = new HashMap<Integer, Integer>();
		staffMap = new HashMap<Integer, List<StaffItemVo>>();
		staffNumMap = new HashMap<Integer, Integer>();
		depmAdapter = new DepmtSelectAdapter();
		staffAdapter = new StaffSelectAdapter();
	}

	/**
	 * Registers the two model classes with the shared androrm adapter for MyConstant.DB_NAME.
	 */
	public void initDB() {
		List<Class<? extends Model>> models = new ArrayList<Class<? extends Model>>();
		models.add(NoticeDepm.class);
		models.add(NoticeStaff.class);
		DatabaseAdapter.setDatabaseName(MyConstant.DB_NAME);
		DatabaseAdapter adapter = DatabaseAdapter
				.getInstance(getApplicationContext());
		adapter.setModels(models);
	}

	@Override
	public void onClick(View v) {
		// The mode not on screen is brought up to date first, so both lists agree. The staff
		// result is the full list with NavigateVo headers, and the department result includes the
		// whole-company row.
		if (v.getId() == R.id.notice_depmsel_act_confirm) {
			Intent intent = new Intent();
			if (depmOrStaff == DEPM) {
				depm2Staff();
			} else {
				staff2Depm();
			}
			intent.putExtra("StaffList", (Serializable) staffRelayItems);
			intent.putExtra("DepmList", (Serializable) depmItems);
			setResult(RESULT_OK, intent);
			finish();
		} else if (v.getId() == R.id.notice_depmsel_back) {
			finish();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		setResult(RESULT_CANCELED);
	}

	/**
	 * Uses two view types: position 0 inflates the whole-company layout and the other positions
	 * inflate the department item layout. Recycled views reuse the Holder stored in their tag.
	 */
	class DepmtSelectAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return depmItems.size();
		}

		@Override
		public Object getItem(int position) {
			return position < getCount() ? depmItems.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return position > 0 ? 1 : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);

			Holder holder = null;
			if (convertView == null) {
				switch (type) {
				case 0:
					holder = new Holder();
					convertView = View.inflate(DepmtSelectActivity.this,
							R.layout.notice_depmsel_act_allitem, null);
					holder.checkBox = (CheckBox) convertView
							.findViewById(R.id.notice_depmsel_act_allitem_checkbox);
					break;
				case 1:
					holder = new Holder();
					convertView = View.inflate(DepmtSelectActivity.this,
							R.layout.notice_depmsel_act_item, null);
					holder.checkBox = (CheckBox) convertView
							.findViewById(R.id.notice_depmsel_act_item_checkbox);
					break;
				}
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			holder.checkBox.setChecked(depmItems.get(position).isCheck);
			holder.checkBox.setText(depmItems.get(position).name);
			return convertView;
		}

		class Holder {
			CheckBox checkBox;
		}

	}

	/**
	 * Type 0 rows are NavigateVo headers with a text view, and type 1 rows are staff with a
	 * checkbox and a position label. StaffHolder extends Holder so the tag cast below works for
	 * both.
	 */
	class StaffSelectAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return staffItems.size();
		}

		@Override
		public Object getItem(int position) {
			return position < getCount() ? staffItems.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// If the lookup throws, the base adapter's type is kept.
			int type = super.getItemViewType(position);
			try {
				type = getItemType(staffItems.get(position));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return type;
		}

		public int getItemType(Object item) {
			// Classes other than NavigateVo fall back to type 1.
			int type = 1;
			if (item.getClass() == NavigateVo.class) {
				type = 0;
			} else if (item.getClass() == StaffItemVo.class) {
				type = 1;
			}
			return type;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object item = staffItems.get(position);
			// Defaults to the header type if the lookup throws.
			int type = 0;
			try {
				type = getItemType(staffItems.get(position));
			} catch (Exception e) {
				e.printStackTrace();
			}

			Holder holder = null;
			if (convertView == null) {
				switch (type) {
				case 0:
					holder = new Holder();
					convertView = View.inflate(DepmtSelectActivity.this,
							R.layout.home_fragment_item0, null);
					holder.content = (TextView) convertView
							.findViewById(R.id.home_fragment_item0_text);
					break;
				case 1:
					holder = new StaffHolder();
					convertView = View.inflate(DepmtSelectActivity.this,
							R.layout.notice_staffsel_act_item, null);
					((StaffHolder) holder).checkBox = (CheckBox) convertView
							.findViewById(R.id.notice_staffsel_act_item_checkbox);
					((StaffHolder) holder).position = (TextView) convertView
							.findViewById(R.id.notice_staffsel_act_position);

					break;
				}
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// The holder cast matches the row because recycled views are handed back only for the
			// same view type.
			if (type == 0) {
				holder.content.setText(((NavigateVo) item).getText());
			} else if (type == 1) {
				((StaffHolder) holder).checkBox
						.setChecked(((StaffItemVo) item).isCheck);
				((StaffHolder) holder).checkBox
						.setText(((StaffItemVo) item).name);
				((StaffHolder) holder).position.setText(getResources()
						.getString(R.string.notice_role,
								((StaffItemVo) item).positionName));
			}
			return convertView;
		}

		class Holder {
			private TextView content;
		}

		class StaffHolder extends Holder {
			CheckBox checkBox;
			TextView position;
		}
	}
}
