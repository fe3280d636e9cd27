/*
 * Shows each selected option string in its own row using diary_detail_multi_choice_item, which
 * ArrayAdapter expects to be a TextView layout.
 */
package com.example.oa.diary;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.example.oa.R;

import java.util.ArrayList;

/**
 * 日志详情中多选项的结果列表，每项一行文字
 */
public class DiaryDetailMultiChoiceAdapter extends ArrayAdapter<String> {

	public DiaryDetailMultiChoiceAdapter(Context context, ArrayList<String> list) {
		super(context, R.layout.diary_detail_multi_choice_item, list);
	}
}
