/*
 * Reads a form-layout JSON response and stores each form field as a DiaryForm row. The summary
 * string inside list_info takes one of two shapes: a JSON array whose first element describes one
 * layout, or a JSON object keyed by numeric form type, where each layout may hold a form object of
 * fields keyed by numeric field id. Only the object branch empties the diaryform table before
 * saving, so its rows replace the old ones, while the array branch adds rows. Errors are printed
 * and parsing goes on with the next entry, and the database adapter is closed in finally.
 */
package com.example.oa;

import android.app.Activity;
import android.text.TextUtils;

import com.example.oa.bean.DiaryForm;
import com.orm.androrm.DatabaseAdapter;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 根据服务器返回的Json数据解析日志表单
 */
public class ParseFormJsonData
{

	public static void parseFormList(Activity activity,JSONObject jsonObjFormResult)
	{
		// Obtained before the try so that finally can close it on every path.
		DatabaseAdapter dba = DatabaseAdapter.getInstance(activity);

		try
		{
			int nFormVersion = jsonObjFormResult.optInt("formversion");// when
																		// there
																		// is
																		// no
																		// value
																		// for
																		// this
																		// key,
																		// return
																		// 0.
			JSONObject jsonObjFormListInfo = jsonObjFormResult
					.getJSONObject("list_info");
			String strSummary = jsonObjFormListInfo.optString("summary");
			// An empty summary makes substring throw; the outer catch prints the error and nothing
			// is saved.
			String sFirst = strSummary.substring(0, 1);
			String sEnd = strSummary.substring(strSummary.length() - 1);
			// Either bracket is enough to take the array branch, e.g. a summary starting with "["
			// is parsed as an array.
			if (sFirst.equals("[") || sEnd.equals("]")) {
				JSONObject jsonObjFormInfo;
				JSONArray jsonArraySummary = new JSONArray(strSummary);
				// Only the first element of the array is read; any others are ignored.
				JSONObject jsonObjLayoutInfo = jsonArraySummary.getJSONObject(0);
				String strTitle = jsonObjLayoutInfo.optString("title");
				int nLine = jsonObjLayoutInfo.optInt("is_line");
				int nMap = jsonObjLayoutInfo.optInt("is_map");
				jsonObjFormInfo = jsonObjLayoutInfo.getJSONObject("form");

				Iterator<?> ite = jsonObjFormInfo.keys();
				while (ite.hasNext())
				{

					try
					{
						// A key that is not a number makes Integer.valueOf throw below, which
						// skips only that field.
						String strFormID = ite.next().toString();
						String strCtrlInfo = jsonObjFormInfo
								.getString(strFormID);
						JSONObject jsonObjCtrlInfo = new JSONObject(strCtrlInfo);

						DiaryForm df = new DiaryForm();
						df.setFormId(Integer.valueOf(strFormID));
						df.setHeader(jsonObjCtrlInfo.optString("header"));
						df.setTextBox(jsonObjCtrlInfo.optString("textbox"));
						df.setUnit(jsonObjCtrlInfo.optString("unit"));
						df.setIsNeed(jsonObjCtrlInfo.optInt("is_need"));
						df.setFormName(jsonObjCtrlInfo.optString("formname"));
						// This branch always marks fields as checked and gives them form type 0.
						df.setIsCheck(1);
						df.setFormType(0);
						df.setTitle(strTitle);
						df.setIsLine(nLine);
						df.setIsMap(nMap);
						df.setVersion(nFormVersion);
						// Holds the layout's myorder value, which is the same for every field of
						// the layout.
						df.setDefaultValue(jsonObjLayoutInfo.optInt("myorder"));
						

						df.save(activity);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
		
			
			} else {

				JSONObject jsonObjDiaryLayout = new JSONObject(strSummary);
				Iterator<?> it = jsonObjDiaryLayout.keys();
				JSONObject jsonObjFormInfo;

				// Every row of diaryform is deleted (null where clause) before this branch
				// inserts, so the table ends up holding only this response.
				dba.open();
				dba.delete("diaryform", null);
				
				
				while (it.hasNext()) {

					try {
						
						
						String strFormType = it.next().toString();// 日志类型
						// A type key that is not a number throws here and skips that whole layout.
						int nFormType = Integer.valueOf(strFormType);
						
						
						

						String strFormInfo = jsonObjDiaryLayout
								.getString(strFormType);
						JSONObject jsonObjLayoutInfo = new JSONObject(
								strFormInfo);
						String strTitle = jsonObjLayoutInfo.optString("title");
						int isLine = jsonObjLayoutInfo.optInt("is_line");
						int isShow = jsonObjLayoutInfo.optInt("checked");
						int isReply = jsonObjLayoutInfo.optInt("is_reply");
						int isMap = jsonObjLayoutInfo.optInt("is_map");
						int isImage = jsonObjLayoutInfo.optInt("is_mage");
						String strUrl = jsonObjLayoutInfo.optString("formpicurl");
						int myOrder = jsonObjLayoutInfo.optInt("myorder");
						
						
						
						
						
					
						// optString gives an empty string for a missing key, so a layout with no
						// fields saves a single row of layout data without a field id, and
						// continue skips the field loop.
						if(TextUtils.isEmpty(jsonObjLayoutInfo.optString("form")))
						{
							
							DiaryForm df = new DiaryForm();
							df.setFormType(nFormType);
							df.setTitle(strTitle);
							df.setIsLine(isLine);
							df.setIsShow(isShow);
							df.setIsReply(isReply);
							df.setIsMap(isMap);
							df.setIsImage(isImage);
							df.setFormPicUrl(strUrl);

							df.setVersion(nFormVersion);
							df.save(activity);
							
							
							
							continue;
						}
						
						
						
						jsonObjFormInfo = jsonObjLayoutInfo
								.getJSONObject("form");
						Iterator<?> ite = jsonObjFormInfo.keys();
						while (ite.hasNext()) {
							try {
								
								String strFormID = ite.next().toString();
								String strCtrlInfo = jsonObjFormInfo
										.getString(strFormID);
								JSONObject jsonObjCtrlInfo = new JSONObject(
										strCtrlInfo);


								
								

								DiaryForm df = new DiaryForm();

								df.setFormType(nFormType);
								df.setTitle(strTitle);
								df.setIsLine(isLine);
								df.setIsShow(isShow);
								df.setIsReply(isReply);
								df.setIsMap(isMap);
								df.setIsImage(isImage);
								df.setFormPicUrl(strUrl);
								// 相对应formlist传来的info，
								df.setFormId(Integer.valueOf(strFormID));
								df.setHeader(jsonObjCtrlInfo.optString("header"));
								String strTextBox = jsonObjCtrlInfo
										.optString("textbox");
								df.setTextBox(strTextBox);
								df.setUnit(jsonObjCtrlInfo.optString("unit"));
								df.setFormName(jsonObjCtrlInfo.optString("formname"));
								df.setIsNeed(jsonObjCtrlInfo.optInt("is_need"));
								// Fields of type "0" are always checked; in other types each field
								// takes its own checked value, or 0 when it is missing.
								if ("0".equals(strFormType))
								{
									df.setIsCheck(1);
								}
								else
								{
									df.setIsCheck(jsonObjCtrlInfo.optInt("checked"));
								}
								

								// Matched ignoring case. A select or checkbox field without a
								// formvalue array throws here and is skipped without being saved.
								if ("select".equalsIgnoreCase(strTextBox) || "checkbox".equalsIgnoreCase(strTextBox)) {
									
									JSONArray jsonArrayFormValue = jsonObjCtrlInfo
											.getJSONArray("formvalue");
									int length = jsonArrayFormValue.length();
									ArrayList<String> list = new ArrayList<String>();
									for (int i = 0; i < length; i++) {
										String strValue = jsonArrayFormValue
												.getString(i);
										list.add(strValue);
									}
									df.setChoice(list);
								}

								df.setVersion(nFormVersion);
								
								// Every field of a layout gets the layout's myorder value.
								df.setDefaultValue(myOrder);
								

								df.save(activity);
								
								
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}

					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		finally
		{
			if (dba != null)
			{
				dba.close();
			}
		}
	}
}
