/*
 * Collects feedback text and sends it in the background as a GET request to the REST endpoint. The
 * query string carries the app version, user ID, rand code and URL-encoded title, content and note
 * fields. A blocking progress dialog covers the request. On a success code the activity finishes;
 * otherwise a failure toast appears and the typed text stays in place.
 */
package com.example.oa.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.example.oa.R;
import com.example.oa.util.JSONHelper;
import com.example.oa.util.MyApp;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 意见反馈
 */
public class FeedbackActivity extends Activity {

	private EditText editPost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_activity);

		editPost = (EditText) findViewById(R.id.Feedback_edit_suggestion);
	}

	/** 返回 */
	public void onClick_Feedback_back(View v) {
		finish();
	}

	/** 完成 */
	public void onClick_Feedback_complete(View v) {
		String strContent = editPost.getText().toString().trim();
		// The text is trimmed first, so input made only of whitespace is rejected too.
		if ("".equals(strContent)) {
			Toast.makeText(this, "请填写反馈内容！", Toast.LENGTH_SHORT).show();
		} else {
			PostFeedbackThread postTask = new PostFeedbackThread();
			postTask.execute(strContent);
		}
	}

	/**
	 * 意见反馈
	 */
	private class PostFeedbackThread extends AsyncTask<String, Integer, Integer> {

		private ProgressDialog mProgressDialog;
		private String strContent;

		@Override
		protected void onPreExecute() {
			// Indeterminate and non-cancelable, so the user cannot act until onPostExecute
			// dismisses it.
			mProgressDialog = ProgressDialog.show(FeedbackActivity.this, "", "",
					true);
			mProgressDialog.setCancelable(false);
		}

		@Override
		protected Integer doInBackground(String... params) {
			strContent = params[0];

			JSONObject jsonObjResult;
			try {
				MyApp oaApp = (MyApp) getApplication();
				StringBuilder sb = new StringBuilder();
				sb.append("http://rest.app.example/");
				sb.append("?mod=question&fun=post");
				sb.append("&versions=").append(oaApp.getVersion());
				sb.append("&user_id=").append(oaApp.getUserID());
				sb.append("&rand_code=").append(oaApp.getRandCode());
				// The non-ASCII values are encoded as UTF-8 so they survive in the query string.
				sb.append("&question_value[title]=").append(
						URLEncoder.encode("意见反馈", "UTF-8"));
				sb.append("&question_value[date]=");
				sb.append("&question_value[content]=").append(
						URLEncoder.encode(strContent, "UTF-8"));
				sb.append("&question_value[beizhu]=").append(
						URLEncoder.encode(
								"安卓手机端" + oaApp.getVersion(),
								"UTF-8"));
				sb.append("&stype=").append(3);
				// Yields 1 only when the response code is "12200"; any other code, a null response
				// or an exception falls through to null.
				jsonObjResult = JSONHelper.getJSONObject(sb.toString());
				if (jsonObjResult != null) {
					if (jsonObjResult.getString("code").equals("12200")) {
						return 1;
					} else if (jsonObjResult.getString("code").equals("12403")) {
					} else if (jsonObjResult.getString("code").equals("50501")) {
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		protected void onProgressUpdate(Integer... progress) {
			Toast.makeText(FeedbackActivity.this, "反馈结束", Toast.LENGTH_LONG)
					.show();
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The dialog is dismissed before the toast or finish so it does not outlive the
			// request.
			if (mProgressDialog != null && mProgressDialog.isShowing())
				mProgressDialog.dismiss();

			// On a null result the activity stays open, so the user keeps the text and can send it
			// again.
			if (result == null) {
				Toast.makeText(FeedbackActivity.this, "反馈失败", Toast.LENGTH_SHORT).show();
				return;
			}
			finish();
		}
	}
}
