/*
 * Shows a read-only list of the choices passed in the "Result_List" extra, using the "Title" extra
 * as both the heading and the description.
 */
package com.example.oa.diary;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.oa.R;

import java.util.ArrayList;

public class DiaryDetailMultiChoiceActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.diary_activity_detail_multi_choice);
		
		TextView tvTitle = (TextView) findViewById(R.id.diary_detail_multi_choice_activity_tv_title);
		TextView tvDescription = (TextView) findViewById(R.id.diary_detail_multi_choice_activity_tv_description);
		
		// With a missing or empty title, both text views keep the text from the layout.
		String strTitle = getIntent().getStringExtra("Title");
		if(!TextUtils.isEmpty(strTitle)){
			tvTitle.setText(strTitle);
			tvDescription.setText(strTitle);
		}
		
		ListView listView = (ListView) findViewById(R.id.diary_detail_multi_choice_activity_lv);
		
		ArrayList<String> choiceList = getIntent().getStringArrayListExtra("Result_List");
		
		DiaryDetailMultiChoiceAdapter adapter = new DiaryDetailMultiChoiceAdapter(getApplicationContext(), choiceList);
		listView.setAdapter(adapter);
		
	}
	
	
	/**
	 * Back button handler; finishing the activity returns to the screen that started it.
	 */
	public void onClick_diary_detail_multi_choice_activity_back(View v){
		finish();
	}
}
