/*
 * Flattens a list of Category groups into one ListView sequence in which each group takes
 * getItemCount() rows, the first of them a header. getItemViewType and getItem both walk the
 * groups, subtracting each group's size until the position falls inside one. Header rows show
 * their String item as a title, and the other rows show a StaffItemVo with avatar, name, position,
 * department and a dial button. The adapter keeps its own shallow clone of the list passed in.
 */
package com.example.oa.contact;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.example.oa.R;
import com.example.oa.util.Category;
import com.example.oa.vo.StaffItemVo;
import com.example.oa.widget.RoundImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 按首字母分类的同事列表数据适配器。
 * 
 */
public class ContactAdapter extends BaseAdapter
{
	/**
	 * Shallow copy: adding or removing groups in the caller's list doesn't reach the adapter, but
	 * changes inside a shared Category do.
	 */
	private ArrayList<Category> mCategoryList;
	private Activity mActivity;

	private DisplayImageOptions options;
	/**
	 * The constructor replaces this default instance with its argument.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	public ContactAdapter(Activity activity, ArrayList<Category> categoryList,
			ImageLoader imageLoader, DisplayImageOptions options)
	{
		super();
		mActivity = activity;
		mCategoryList = (ArrayList<Category>)categoryList.clone();

		this.options = options;
		this.imageLoader = imageLoader;
	}

	/**
	 * Sum of every group's count; groups of 3 and 5 give 8 positions, 0 to 7.
	 */
	public int getCount()
	{
		int nCount = 0;
		if (mCategoryList != null)
		{
			for (Category category : mCategoryList)
			{
				nCount += category.getItemCount();
			}
			return nCount;
		}
		else
		{
			return nCount;
		}
	}

	@Override
	public int getViewTypeCount()
	{
		return 2;
	}

	// 列表项类型
	public final int ITEM_TYPE_CATEGORY = 0;
	public final int ITEM_TYPE_STAFF = 1;

	@Override
	public int getItemViewType(int position)
	{
		int i = ITEM_TYPE_STAFF;
		// Tracks the first row of each group: with sizes 3 and 5, positions 0 and 3 are headers
		// and the rest are staff. A position equal to getCount() passes the bound check but
		// matches no header, so it reports staff.
		if (mCategoryList != null && position >= 0 && position <= getCount())
		{
			int categoryFirstIndex = 0;
			for (Category category : mCategoryList)
			{
				int size = category.getItemCount();
				int categoryIndex = position - categoryFirstIndex;
				if (categoryIndex == 0) // 等于0，表示是 category
				{
					return ITEM_TYPE_CATEGORY;
				}
				categoryFirstIndex += size;
			}
			return i;
		}
		else
		{
			return i;
		}
	}

	/**
	 * 获取分类列表。
	 * 
	 * @return 分类列表。
	 */
	public ArrayList<Category> getCategoryList()
	{
		return mCategoryList;
	}

	public Object getItem(int position)
	{
		Object o = null;
		// With sizes 3 and 5, position 4 is not below 3 in the first group, so it moves on and
		// becomes index 1 in the second group, whose item 1 is returned. Position 8 fits no group
		// and yields null.
		if (mCategoryList != null && position >= 0 && position <= getCount())
		{
			int categoryFirstIndex = 0;
			for (Category category : mCategoryList)
			{
				int size = category.getItemCount();
				int categoryIndex = position - categoryFirstIndex;
				if (categoryIndex < size)
				{
					return category.getItem(categoryIndex);
				}
				categoryFirstIndex += size;
			}
			return o;
		}
		else
		{
			return o;
		}
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder = null;
		
		final int type = getItemViewType(position);
		switch (type)
		{
			case ITEM_TYPE_CATEGORY:
			{
				// Header rows use no holder, so the title view is looked up on every bind.
				if (convertView == null)
				{
					convertView = LayoutInflater.from(mActivity).inflate(R.layout.list_item_category,
							null);
				}
				TextView tvCategory = (TextView)convertView
						.findViewById(R.id.list_item_category_tv_title);
				// The cast needs each group to hold its title as a String at index 0.
				String itemValue = (String)getItem(position);
				tvCategory.setText(itemValue);
				break;
			}
			case ITEM_TYPE_STAFF:
			{
				if (convertView == null)
				{
					convertView = LayoutInflater.from(mActivity).inflate(
							R.layout.contact_fragment_item, null);
					viewHolder = new ViewHolder();
					viewHolder.ivAvatar = (RoundImageView)convertView
							.findViewById(R.id.contact_fragment_item_iv_avatar);
					viewHolder.tvName = (TextView)convertView
							.findViewById(R.id.contact_fragment_item_tv_name);
					viewHolder.tvPosition = (TextView)convertView
							.findViewById(R.id.contact_fragment_item_tv_position);
					viewHolder.tvDepartment = (TextView)convertView
							.findViewById(R.id.contact_fragment_item_tv_department);
					viewHolder.ibPhone = (ImageButton)convertView
							.findViewById(R.id.contact_fragment_item_ib_phone);

					convertView.setTag(viewHolder);
				}
				else
				{
					viewHolder = (ViewHolder)convertView.getTag();
				}
				StaffItemVo siv = (StaffItemVo)getItem(position);
				
				// Each field, the avatar included, is reset when empty, because a recycled row
				// still shows the previous person's values.
				if (!TextUtils.isEmpty(siv.portraitUrl))
				{
					imageLoader.displayImage(siv.portraitUrl, viewHolder.ivAvatar, options);
				}
				else
				{
					viewHolder.ivAvatar.setImageResource(R.drawable.head_default);
				}

				if (!TextUtils.isEmpty(siv.name))
				{
					viewHolder.tvName.setText(siv.name);
				}
				else
				{
					viewHolder.tvName.setText("");
				}
				if (!TextUtils.isEmpty(siv.positionName))
				{
					StringBuilder sb = new StringBuilder();
					sb.append("（");
					sb.append(siv.positionName);
					sb.append("）");
					viewHolder.tvPosition.setText(sb);
				}
				else
				{
					viewHolder.tvPosition.setText("");
				}
				if (!TextUtils.isEmpty(siv.depmName))
				{
					viewHolder.tvDepartment.setText(siv.depmName);
				}
				else
				{
					viewHolder.tvDepartment.setText("");
				}
				// A fresh listener on each bind replaces the recycled one. It fetches the row
				// again by the captured position and opens the dialer, without placing the call,
				// only when a mobile number exists.
				viewHolder.ibPhone.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						StaffItemVo siv = (StaffItemVo)getItem(position);
						if (!TextUtils.isEmpty(siv.mobile))
						{
							Uri uri = Uri.parse("tel:" + siv.mobile);
							Intent intent = new Intent(Intent.ACTION_DIAL, uri);
							mActivity.startActivity(intent);
						}
						else
						{
							return;
						}

					}
				});
			}
			default: // Due to ITEM_TYPE_CATEGORY = 0 and ITEM_TYPE_STAFF = 1, so now use default is acceptable.
				break;
		}

		return convertView;
	}

	/**
	 * Kept in the staff row's tag so its child views are looked up only when the row is first
	 * inflated.
	 */
	private static class ViewHolder
	{
		RoundImageView ivAvatar;
		TextView tvName;
		TextView tvPosition;
		TextView tvDepartment;
		ImageButton ibPhone;
	}
}
