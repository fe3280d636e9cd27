/*
 * mObjects holds the full item set and is never changed. mMatches is the list that rows are drawn
 * from. The Filter builds a new match list off the UI thread in performFiltering, and
 * publishResults swaps it in on the UI thread. Until the first filter run, every item is shown.
 */
package com.example.oa.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Suggestions for an AutoCompleteTextView: the items whose text contains the typed text, ignoring
 * case. Each row is the layout resource, its text shown in textViewResourceId (0: the row itself
 * is the TextView). maxMatch limits the suggestions; a negative value shows them all.
 */
public class SearchAdapter<T> extends BaseAdapter implements Filterable {

	private final Context mContext;
	private final int mResource;
	private final int mTextViewResourceId;
	private final T[] mObjects;
	private final int mMaxMatch;
	/**
	 * Replaced as a whole by publishResults, never edited in place.
	 */
	private List<T> mMatches;
	private Filter mFilter;

	public SearchAdapter(Context context, int resource, int textViewResourceId, T[] objects, int maxMatch) {
		mContext = context;
		mResource = resource;
		mTextViewResourceId = textViewResourceId;
		mObjects = objects;
		mMaxMatch = maxMatch;
		// Arrays.asList is a view backed by the caller's array, not a copy.
		mMatches = Arrays.asList(objects);
	}

	@Override
	public int getCount() {
		return mMatches.size();
	}

	@Override
	public T getItem(int position) {
		return mMatches.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions in the current match list, so they change after each filtering.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused as they are, so every row must come from the same layout.
		View view = convertView != null ? convertView
				: LayoutInflater.from(mContext).inflate(mResource, parent, false);
		// With id 0 the whole row must be a TextView, or the cast throws ClassCastException.
		TextView text = (TextView) (mTextViewResourceId == 0 ? view : view.findViewById(mTextViewResourceId));
		// toString gives both the shown text and the text that is matched.
		text.setText(getItem(position).toString());
		return view;
	}

	@Override
	public Filter getFilter() {
		// Created once and reused for every query.
		if (mFilter == null) {
			mFilter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					// A null constraint becomes "", which every string contains, so all items
					// match up to the limit. Lower-casing uses the default locale on both sides.
					String typed = constraint == null ? "" : constraint.toString().toLowerCase();
					List<T> matches = new ArrayList<T>();
					for (T item : mObjects) {
						// Checked before each item. A negative maxMatch never equals the size, so
						// there is no limit, while 0 stops at once with no matches. With 3, the
						// loop ends at the item after the third match.
						if (matches.size() == mMaxMatch) {
							break;
						}
						// "Beijing" matches a typed "JIN".
						if (item.toString().toLowerCase().contains(typed)) {
							matches.add(item);
						}
					}
					FilterResults results = new FilterResults();
					results.values = matches;
					results.count = matches.size();
					return results;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					mMatches = (List<T>) results.values;
					// An empty result invalidates the data instead of reporting it changed.
					if (results.count > 0) {
						notifyDataSetChanged();
					} else {
						notifyDataSetInvalidated();
					}
				}
			};
		}
		return mFilter;
	}
}
