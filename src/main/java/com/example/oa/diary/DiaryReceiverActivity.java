/*
 * Lets the user pick diary receivers from a department-grouped staff list or from a name search
 * box, then returns the chosen staff ids and staff objects to the caller. onCreate loads the
 * previous selection from the launching intent and builds the list adapter and the search adapter.
 * It also publishes the running activity in a static field, so that list rows can report taps
 * through doMultiChoice. The selection lives in two parallel lists, ids and staff objects, which
 * each path changes together. The adapter keeps its own copy of the ids and must be handed the new
 * list after a search. Tapping the count label sends both lists back with RESULT_OK.
 */
package com.example.oa.diary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.oa.R;
import com.example.oa.util.Category;
import com.example.oa.vo.StaffItemVo;
import com.example.oa.widget.SearchAdapter;
import com.example.oa.widget.XListView;

import java.util.ArrayList;
import java.util.List;

public class DiaryReceiverActivity extends Activity {
	/**
	 * Set in onCreate and read by DiaryReceiverAdapter's row click listener, so rows can only
	 * report taps after onCreate has run.
	 */
	public static DiaryReceiverActivity instance = null;

	private TextView tvComplete;

	/**
	 * Selected staff ids, changed together with mReceiverResultList, which holds the matching
	 * staff objects.
	 */
	private ArrayList<Integer> mIdList = new ArrayList<Integer>();
	private ArrayList<StaffItemVo> mReceiverResultList = new ArrayList<StaffItemVo>();
	
	private DiaryReceiverAdapter adapterReceiver;
	private SearchAdapter<String> adapterACTV;
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.diary_activity_receiver);

		instance = this;

		tvComplete = (TextView) this.findViewById(R.id.diary_activity_receiver_tv_complete);
		tvComplete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doMultiComplete();
			}
		});
		
		Intent it = getIntent();

		// The caller must supply this extra, because the size call below fails on a missing list;
		// it uses the same key doMultiComplete returns, so an earlier selection can be passed back
		// in.
		mIdList = it.getIntegerArrayListExtra("Id_Result_List");
		int idListSize = mIdList.size();
		// Hides the confirm label when the incoming selection is empty.
		setCompleteText(idListSize);
		
		mReceiverResultList = (ArrayList<StaffItemVo>) it.getSerializableExtra("Receiver_Result_List");

		ArrayList<Category> categoryList = DiaryDBHelper.queryAllStaffWithCategoryByDepartment(this);
		// The adapter clones the id list, so later changes here reach it only through
		// setIdResultList.
		adapterReceiver = new DiaryReceiverAdapter(this, mIdList, categoryList);

		XListView listView = (XListView) findViewById(R.id.diary_activity_receiver_lv);
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(false);
		listView.setAdapter(adapterReceiver);
		
		// 搜索栏
		final AutoCompleteTextView actv = (AutoCompleteTextView) findViewById(R.id.diary_receiver_activit_actv_search);

		// 从数据库获取除本人外的员工信息
		final List<StaffItemVo> staffList = DiaryDBHelper.queryAllStaffWithoutMyself(this);
		// With no other staff the search box gets no adapter, so adapterACTV stays null, and that
		// also blocks additions in the click handler below.
		if (!staffList.isEmpty()) {
			
			// 获取员工姓名列表
            String[] sList = new String[staffList.size()];
            for (int i=0; i < staffList.size(); ++i) {
                    StaffItemVo siv = new StaffItemVo();
                    siv = staffList.get(i);
                    sList[i] = siv.name;
            }

            adapterACTV = new SearchAdapter<String>(this, R.layout.list_item_receiver, R.id.list_item_chooser_receiver_tv_name, sList, -1);
            actv.setAdapter(adapterACTV);
		}

		// 选中搜索结果后加入接收人列表
		actv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            		// 先取选中的姓名，清空搜索框会重置候选列表
            		String strName = parent.getItemAtPosition(position).toString();
            		actv.setText("");
            		
            		// 隐藏输入法
                    InputMethodManager imManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imManager != null && imManager.isActive()) {
                            if(getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null)
                                    imManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    
                    // 增加选择对号
                    ImageView iv = (ImageView) view.findViewById(R.id.list_item_choose_receiver_iv);
                    // The dropdown row is inflated from list_item_receiver, the same layout the
                    // list rows use, so it carries the check image.
                    iv.setImageResource(R.drawable.check_selected);

                    try {
                            Thread.sleep(500);
                    } catch (InterruptedException e) {
                            e.printStackTrace();
                    }
                    
                    Integer nId = 0;
                    StaffItemVo sivSelected = new StaffItemVo();
                    
                    if (!TextUtils.isEmpty(strName)) {
                    	if (!staffList.isEmpty()) {
                    		int staffListSize = staffList.size();
                    		// The first name that matches ignoring case wins, so when two staff
                    		// share a name only the earlier one can be picked here.
                    		for (int i = 0; i < staffListSize; i++) {
                    			StaffItemVo siv = new StaffItemVo();
                     			siv = staffList.get(i);
                    			
                    			if (strName.equalsIgnoreCase(siv.name)) {
                    				nId = siv.staffId;
                    				sivSelected = siv;
                    				break;
                    			}
                    		}
                    	}
                    }
                    
                    if (adapterACTV != null && nId != null) {
                    	// A staff member who is already selected is not added twice; unlike a row
                    	// tap, a search pick never deselects.
                    	if (!mIdList.contains(nId)) {
                    		mIdList.add(nId);
                    		mReceiverResultList.add(sivSelected);
                    		
                    		if (adapterReceiver != null) {
                    			// Pushes the grown list into the adapter's own copy so the rows
                    			// redraw with the new check marks.
                    			adapterReceiver.setIdResultList(mIdList);
                    			adapterReceiver.notifyDataSetChanged();
                    			
                    			int size = mIdList.size();
                				setCompleteText(size);
                            }
                    	}
                    }
            }
		});
	}
	public void onClick_diary_activity_receiver_back(View v) {
		finish();
	}

	private void doMultiComplete() {
		Intent intent = new Intent();
		// Uses the same extra keys that onCreate reads, so the returned lists can be passed in
		// again next time.
		intent.putIntegerArrayListExtra("Id_Result_List", mIdList);
		intent.putExtra("Receiver_Result_List", mReceiverResultList);

		intent.setClass(this, NewDiaryActivity.class);
		setResult(RESULT_OK, intent);

		finish();
	}

	/**
	 * Called by the adapter after a row tap, it toggles the given staff in both selection lists,
	 * so two taps on the same row leave both lists as they were.
	 */
	public void doMultiChoice(StaffItemVo siv) {
		// 先处理mReceiverResultList
		doStaffVo(siv);

		// 再处理mIdList
		int user_id = siv.staffId;

		if (mIdList.contains(user_id)) {
			// The Integer cast makes this remove(Object), which removes by value; a plain int
			// would be taken as an index.
			mIdList.remove((Integer) user_id);
		}
		else {
			mIdList.add(user_id);
		}

		int size = mIdList.size();
		setCompleteText(size);
	}
	
	/**
	 * Removes the entry with the same staffId if present, else appends the given object; matching
	 * is by id, so another object for the same staff still removes it.
	 */
	private void doStaffVo(StaffItemVo sivOriginal) {
		boolean isContain = false;
		
		int user_id = sivOriginal.staffId;
		int size = mReceiverResultList.size();
		for (int i = 0; i < size; i++) {
			StaffItemVo siv = mReceiverResultList.get(i);
			
			if (user_id == siv.staffId) {
				mReceiverResultList.remove(i);
				isContain = true;
				break;
			}
		}

		if (!isContain) {
			mReceiverResultList.add(sivOriginal);
		}
	}

	/**
	 * For example, size 3 shows the label with "（3）" appended, while size 0 hides it, so the empty
	 * selection cannot be confirmed.
	 */
	private void setCompleteText(int size) {
		if (size == 0) {
			tvComplete.setVisibility(View.GONE);
		} else if (size >= 1) {
			StringBuilder sb = new StringBuilder();
			sb.append("确定（");
			sb.append(size);
			sb.append("）");

			tvComplete.setVisibility(View.VISIBLE);
			tvComplete.setText(sb);
		}
	}
}
