/*
 * Shows the staff directory as a categorized list with a name search box, and opens
 * ContactDetailActivity for a chosen staff member. onCreate stores the fragment in the static
 * instance field and builds the avatar image options. onCreateView wires the back button, the list
 * and the search box. onActivityCreated starts ContactTask, which later calls LoadContactList
 * through that static field to install the ContactAdapter, so the adapter field stays null until
 * then. List taps and search picks both end in startContactDetailActivity.
 */
package com.example.oa.contact;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;

import com.example.oa.MainActivity;
import com.example.oa.R;
import com.example.oa.util.Category;
import com.example.oa.util.PinYinUtil;
import com.example.oa.vo.StaffItemVo;
import com.example.oa.widget.SearchAdapter;
import com.example.oa.widget.XListViewMenu;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

public class ContactFragment extends Fragment implements View.OnClickListener {
	/**
	 * Holds the most recently created fragment, and ContactTask delivers its loaded list to
	 * whatever this refers to when it finishes.
	 */
	public static ContactFragment instance = null;

	private XListViewMenu listView;
	private ContactAdapter adapter;

	private Context mContext;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;

	public static ContactFragment instantiation() {
		return new ContactFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		instance = this;
		// The application context is used for the search adapter and the detail Intent;
		// getActivity() must be non-null here, which holds once the fragment is attached.
		mContext = getActivity().getApplicationContext();

		// Loading, empty-URI and failed states all show the default head image, and decoded images
		// are downsampled by powers of two.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.head_default) // resource or drawable
				.showImageForEmptyUri(R.drawable.head_default) // resource or drawable
				.showImageOnFail(R.drawable.head_default) // resource or drawable
				.cacheOnDisc(true).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View convertView = inflater.inflate(R.layout.contact_fragment, container, false);

		// 返回home按钮
		ImageButton ibBack = (ImageButton) convertView.findViewById(R.id.contact_fragment_ib_back);
		ibBack.setOnClickListener(this);

		// 列表
		listView = (XListViewMenu) convertView.findViewById(R.id.contact_fragment_lv);
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// view type 1 is a staff row
				if (adapter.getItemViewType(position - 1) == adapter.ITEM_TYPE_STAFF) {
					StaffItemVo siv = (StaffItemVo) adapter.getItem(position - 1);

					startContactDetailActivity(siv);
				}

			}
		});

		AutoCompleteTextView actv = (AutoCompleteTextView) convertView.findViewById(R.id.contact_fragment_actv_search);
		// Suggestions come from a separate query that leaves out the current user; when it returns
		// nothing, no adapter is attached and the box suggests nothing.
		List<StaffItemVo> staffList = ContactDBHelper.queryAllStaffWithoutMyself(getActivity());
		if (!staffList.isEmpty()) {
			int size = staffList.size();
			String[] nameArray = new String[size];
			for (int i = 0; i < size; ++i) {
				StaffItemVo siv = staffList.get(i);

				nameArray[i] = siv.name;
			}
			SearchAdapter<String> adapterACTV = new SearchAdapter<String>(mContext,
					R.layout.simple_list_item_1, 0, nameArray, -1);
			actv.setAdapter(adapterACTV);
		}
		actv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				String strName = parent.getItemAtPosition(position).toString();
				// A picked name can only be resolved after LoadContactList has run, because the
				// categories live in the adapter.
				if (!TextUtils.isEmpty(strName) && adapter != null) {
					searchContactByName(adapter.getCategoryList(), strName);
				}
			}
		});

		return convertView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// 开始执行加载联系人数据的异步任务
		ContactTask task = new ContactTask(getActivity());
		task.execute();
	}

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		// getView() is null before onCreateView, so the root view is hidden or shown only once it
		// exists.
		if (getView() != null) {
			getView().setVisibility(menuVisible ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.contact_fragment_ib_back:
			BackToHome();
			break;
		}
	}

	private void BackToHome() {
		if (getActivity() != null) {

			MainActivity mainActivity = (MainActivity) getActivity();
			mainActivity.switchHome();
		}
	}

	/**
	 * 加载成员列表
	 * 
	 * @param categoryList
	 */
	public void LoadContactList(ArrayList<Category> categoryList) {
		// Each call builds a new adapter, replacing any earlier list contents.
		adapter = new ContactAdapter(getActivity(), categoryList, imageLoader, options);
		listView.setAdapter(adapter);
	}
	
	/**
	 * 根据名字进入联系人详细信息界面
	 * @param categoryList
	 * @param name
	 */
	private void searchContactByName(ArrayList<Category> categoryList, String name) {
		if (categoryList == null || categoryList.isEmpty()) {
			return;
		}
		int size = categoryList.size();
		for (int i = 0; i < size; ++i) {
			Category category = categoryList.get(i);
			if (category.isEmpty()) {
				continue;
			}
			String categoryName = category.getmCategoryName();
			// Only the category whose name equals the PinYinUtil first spelling of the name is
			// searched; for example, a name whose first spelling is "Z" is looked for only in
			// category "Z".
			String firstLetter = PinYinUtil.getFirstSpell(name);
			if (!categoryName.equals(firstLetter)) {
				continue;
			}
			int itemCount = category.getItemCount();
			if (itemCount <= 1){
				continue;
			}

			// Item 0 of a category is skipped, so with itemCount 3 only items 1 and 2 are
			// compared.
			for (int j = 1; j < itemCount; ++j) {
				StaffItemVo siv = (StaffItemVo) category.getItem(j);
				if (name.equals(siv.name)) {
					startContactDetailActivity(siv);
					// This break ends the scan of the current category only, and the outer loop
					// goes on to the next category.
					break;
				}
			}
		}
	}
	
	/**
	 * 显示成员详细信息
	 */
	private void startContactDetailActivity(StaffItemVo siv) {
		Intent intent = new Intent();
		intent.setClass(mContext, ContactDetailActivity.class);

		intent.putExtra("StaffItemVo", siv);

		startActivity(intent);
	}
}
