/*
 * Edits or adds a single custom reply text of at most 20 characters. The incoming intent picks the
 * mode through its "Edit_Custom_Reply" or "New_Custom_Reply" flag. A new reply is saved as a Reply
 * row. An edit updates the "reply" table rows whose strReply equals the old text. Either way, the
 * activity returns RESULT_OK with the same intent.
 */
package com.example.oa.setting;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.oa.R;
import com.example.oa.bean.Reply;
import com.orm.androrm.DatabaseAdapter;
import com.orm.androrm.Where;
import com.orm.androrm.statement.Statement;

public class NewCustomReplyActivity extends Activity {

	private EditText edtReply;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_custom_reply_activity);
		
		TextView tvTitle = (TextView) findViewById(R.id.new_custom_reply_tv_title);		
		edtReply = (EditText) findViewById(R.id.new_custom_reply_edit);
		Intent intent = getIntent();		
		// Edit mode is checked first, so if both flags are set the screen shows as an edit.
		if(intent.getBooleanExtra("Edit_Custom_Reply", false)){//编辑自定义回复语
			tvTitle.setText("编辑自定义回复");
			String replyForEdit = intent.getStringExtra("Reply_For_Edit");
			if(!TextUtils.isEmpty(replyForEdit))		     
				edtReply.setText(replyForEdit);
		}
		else if(intent.getBooleanExtra("New_Custom_Reply", false)){//新建自定义回复语
			tvTitle.setText("添加自定义回复");
		}		
	}
	
	public void onClick_NewCostumReply_back(View v){
		finish();
	}
	
	public void onClick_NewCostumReply_complete(View v){
		String strReply = edtReply.getText().toString();
		if(TextUtils.isEmpty(strReply)){
			Toast.makeText(getApplicationContext(), "请输入新的回复语！", Toast.LENGTH_SHORT).show();
		}
		else if(strReply.length() > 20){
			Toast.makeText(getApplicationContext(), "请输入不超过20个字的回复语！", Toast.LENGTH_SHORT).show();
		}
		else{
			// The incoming intent is reused as the result, so the caller gets back its own extras
			// plus "New_Reply" in new mode.
			Intent intent = getIntent();
			if(intent.getBooleanExtra("New_Custom_Reply", false)){//新建自定义回复语
				Reply reply = new Reply();
				reply.setCustomReply(strReply);
				reply.save(this);
				intent.putExtra("New_Reply", strReply);
			}else if(intent.getBooleanExtra("Edit_Custom_Reply", false)){//编辑自定义回复语
				String replyForEdit = intent.getStringExtra("Reply_For_Edit");
				DatabaseAdapter dba = DatabaseAdapter.getInstance(this);
				ContentValues cv = new ContentValues();
				cv.put("strReply", strReply);
				// Matches rows by the old reply text, so every row holding that same text is
				// changed together.
				Where where = new Where();
				where.and(new Statement("strReply","=",replyForEdit));
				dba.doInsertOrUpdate("reply", cv, where);
				dba.close();				
			}
			// RESULT_OK is returned in both modes, but only new mode adds the reply text to the
			// intent.
			intent.setClass(this, CustomReplyActivity.class);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
