/*
 * Shows one colleague's profile from the StaffItemVo extra of the launching intent, filling
 * avatar, name, account, mobile, department and position only where a value is non-empty. The
 * activity is the click handler for three views. The avatar opens AvatarDetailActivity with a
 * fade, and the mobile row opens a dialog to call, text or copy the number. The assign-task button
 * passes the same staff object to NewTaskActivity and closes this screen. onClick reads the staff
 * object from the intent again rather than from a field.
 */
package com.example.oa.contact;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.oa.R;
import com.example.oa.task.NewTaskActivity;
import com.example.oa.util.MyApp;
import com.example.oa.vo.StaffItemVo;
import com.example.oa.widget.BaseFragmentActivity;
import com.example.oa.widget.RoundImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class ContactDetailActivity extends BaseFragmentActivity implements View.OnClickListener
{
	private Context mContext;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_activity_detail);

		mContext = getApplicationContext();

		// The default head stands in while loading, for an empty address and on failure.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.head_default)
				.showImageForEmptyUri(R.drawable.head_default)
				.showImageOnFail(R.drawable.head_default).cacheOnDisc(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();

		// 获得传递过来的 StaffItemVo 信息
		Intent intent = getIntent();
		// The caller must supply this extra; every field read below assumes it is present.
		StaffItemVo siv = (StaffItemVo)intent.getSerializableExtra("StaffItemVo");
		RoundImageView ivAvatar = (RoundImageView)findViewById(R.id.contact_detail_iv_avatar);
		// With no portrait address the view keeps its current image, but a click still opens the
		// avatar screen.
		if (!TextUtils.isEmpty(siv.portraitUrl))
		{
			imageLoader.displayImage(siv.portraitUrl, ivAvatar, options);
		}
		ivAvatar.setOnClickListener(this);

		TextView tvName = (TextView)findViewById(R.id.contact_detail_tv_name);

		if (!TextUtils.isEmpty(siv.name))
		{
			tvName.setText(siv.name);
		}

		TextView tvUser = (TextView)findViewById(R.id.contact_detail_tv_user);
		if (!TextUtils.isEmpty(siv.account))
		{
			StringBuilder sb = new StringBuilder();
			sb.append("帐号：");
			sb.append(siv.account);
			tvUser.setText(sb);
		}

		TextView tvMobile = (TextView)findViewById(R.id.contact_detail_tv_mobile);
		if (!TextUtils.isEmpty(siv.mobile))
		{
			tvMobile.setText(siv.mobile);

			// The row becomes clickable only when a number exists, so the dialog below is only
			// opened for a non-empty mobile.
			RelativeLayout rlMobile = (RelativeLayout)findViewById(R.id.contact_detail_ll_mobile);
			rlMobile.setOnClickListener(this);
		}

		TextView tvDepartment = (TextView)findViewById(R.id.contact_detail_tv_department);
		if (!TextUtils.isEmpty(siv.depmName))
		{
			tvDepartment.setText(siv.depmName);
		}

		TextView tvPosition = (TextView)findViewById(R.id.contact_detail_tv_position);
		if (!TextUtils.isEmpty(siv.positionName))
		{
			tvPosition.setText(siv.positionName);
		}

		Button btnAssignTask = (Button)findViewById(R.id.contact_detail_btn_assign_task);
		MyApp myApp = (MyApp)getApplication();

		// Any other value leaves the button as the layout sets it, with no listener.
		if (myApp.getIsAdmin() == 1)
		{
			btnAssignTask.setVisibility(View.VISIBLE);
			btnAssignTask.setOnClickListener(this);
		}
	}


	/**
	 * 单击事件，用于返回上一个 Activity。
	 * 
	 * @param view
	 */
	public void onClick_contact_detail_back(View view)
	{
		finish();
	}

	public void onClick(View v)
	{
		final StaffItemVo siv = (StaffItemVo)getIntent().getSerializableExtra("StaffItemVo");
		switch (v.getId())
		{
			case R.id.contact_detail_iv_avatar:
			{
				Intent intent = new Intent();
				intent.setClass(mContext, AvatarDetailActivity.class);
				intent.putExtra("Avatar_Url", siv.portraitUrl);
				startActivity(intent);

				// Called right after startActivity so the avatar screen opens with a fade,
				// matching the fade it uses when closing.
				int version = Integer.valueOf(Build.VERSION.SDK_INT);
				if (Build.VERSION_CODES.ECLAIR <= version)
				{
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
				break;
			}
			case R.id.contact_detail_ll_mobile:
			{
				showAlertDialogForContact(siv);
				break;
			}
			case R.id.contact_detail_btn_assign_task:
			{
				Intent intent = new Intent();
				intent.putExtra("StaffItemVo", siv);
				intent.setClass(mContext, NewTaskActivity.class);
				startActivity(intent);
				// Finishing here means that leaving the new task screen doesn't return to this
				// profile.
				finish();
				break;
			}
			default:
				break;
		}
	}

	/**
	 * The annotation only silences API-level checks for the API 11 clipboard calls; the SDK_INT
	 * branch below decides what runs on older systems.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showAlertDialogForContact(final StaffItemVo siv)
	{
		if (siv != null)
		{
			// Index 0 dials, 1 texts and 2 copies, matching the cases of the listener's switch;
			// with an empty mobile all three stay null.
			String[] items = new String[3];
			if (!TextUtils.isEmpty(siv.mobile))
			{
				StringBuilder sb = new StringBuilder();
				sb.append("打电话给 ");
				sb.append(siv.name);
				sb.append("（");
				sb.append(siv.mobile);
				sb.append("）");
				items[0] = sb.toString();

				// The builder is cleared and reused for each label: name Li and mobile 123 give
				// 打电话给 Li（123）, 发短信给 Li（123） and 复制号码 123.
				sb.delete(0, sb.length());
				sb.append("发短信给 ");
				sb.append(siv.name);
				sb.append("（");
				sb.append(siv.mobile);
				sb.append("）");
				items[1] = sb.toString();

				sb.delete(0, sb.length());
				sb.append("复制号码 ");
				sb.append(siv.mobile);
				items[2] = sb.toString();
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(siv.name);
			builder.setItems(items, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int item)
				{
					switch (item)
					{
						case 0:
						{
							// ACTION_DIAL only opens the dialer with the number filled in; the
							// user still places the call.
							if (!TextUtils.isEmpty(siv.mobile))
							{
								Uri uri = Uri.parse("tel:" + siv.mobile);
								Intent intent = new Intent(Intent.ACTION_DIAL, uri);
								startActivity(intent);
							}
							else
							{
								return;
							}
							break;
						}
						case 1:
						{
							// The smsto address opens a messaging app with the number as
							// recipient.
							if (!TextUtils.isEmpty(siv.mobile))
							{
								Uri uri = Uri.parse("smsto:" + siv.mobile);
								Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
								startActivity(intent);
							}
							else
							{
								return;
							}
							break;
						}
						case 2:
						{
							// 根据系统版本选择剪切板接口
							android.content.ClipboardManager cbm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
							if (cbm != null)
							{
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
								{
									// 使用旧剪切板
									cbm.setText(siv.mobile);
								}
								else
								{
									// 使用新版剪切板
									android.content.ClipData clip = ClipData.newPlainText(
											"Simple Text", siv.mobile);
									cbm.setPrimaryClip(clip);
								}

								// Shown only when a clipboard service was returned.
								Toast.makeText(mContext, "号码已复制到剪贴板",
										Toast.LENGTH_LONG).show();
							}
							break;
						}
						default:
							break;
					}
				}
			});

			AlertDialog dialog = builder.create();
			// Tapping outside closes the list without running any item.
			dialog.setCanceledOnTouchOutside(true);

			dialog.show();
		} // END if(siv != null)
	}
}
