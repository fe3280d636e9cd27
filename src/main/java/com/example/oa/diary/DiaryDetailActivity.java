/*
 * Shows one diary report in full and lets the user post text replies to it. The screen is filled
 * either from a DiaryVo passed in the intent or, when that object is incomplete or a push only
 * supplies an id, from a GetDiaryThread request. Both worker threads report back by sending
 * message codes to DiaryDetailHandler on the UI looper, which then fills views, shows toasts or
 * appends a reply. fillData builds the header, form rows and reply list from the local diaryform
 * and diaryreply tables. The replyNum, stateChange and newDiaryVo fields carry state between the
 * threads, the handler and setIntentResult, which hands the updated diary back to the caller when
 * the screen closes.
 */
package com.example.oa.diary;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.oa.R;
import com.example.oa.bean.DiaryReply;
import com.example.oa.util.JSONHelper;
import com.example.oa.util.MyApp;
import com.example.oa.util.NetworkUtil;
import com.example.oa.util.SoftKeyboardUtil;
import com.example.oa.util.TimeUtil;
import com.example.oa.vo.DiaryFormVo;
import com.example.oa.vo.DiaryImageVo;
import com.example.oa.vo.DiaryReplyVo;
import com.example.oa.vo.DiaryVo;
import com.example.oa.vo.ReplyVo;
import com.example.oa.vo.StaffItemVo;
import com.example.oa.widget.BaseFragmentActivity;
import com.example.oa.widget.NoScrollGridView;
import com.orm.androrm.DatabaseAdapter;
import com.orm.androrm.OrderBy;
import com.orm.androrm.Where;
import com.orm.androrm.statement.SelectStatement;
import com.orm.androrm.statement.Statement;
import com.orm.androrm.tovo.CreateVoBySqlite;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * @ClassName: DiaryDetailActivity
 * @Description: 进入信息汇报详情
 */
public class DiaryDetailActivity extends BaseFragmentActivity {
    /**
     * Message codes sent to msgHandler; the GET_* values come only from GetDiaryThread and the
     * POST_* values only from PostReplyThread, so every value must stay distinct for the handler's
     * switch to pick the right branch.
     */
    private static final int GET_FAIL = 0;
    private static final int GET_ERROR = 1;
    private static final int GET_NO_ID = 2;
    private static final int GET_UNKNOWN = 3;
    private static final int GET_OVER = 4;
    private static final int GET_VERSION_UPDATE = 5;
    private static final int GET_TIME_OUT = 6;
    /**
     * POST_TEST_TIP carries a server-supplied text in msg.obj, and the two *_VERSION_UPDATE codes
     * carry a URL string the same way.
     */
    private static final int POST_FAIL = 7;
    private static final int POST_ERROR = 8;
    private static final int POST_UNKNOWN = 9;
    private static final int POST_OVER = 10;
    private static final int POST_VERSION_UPDATE = 11;
    private static final int POST_TIME_OUT = 12;
    private static final int POST_TEST_TIP = 13;

    /**
     * Bound to the looper of the thread that ran onCreate (the UI thread), so worker threads can
     * hand results back for view updates.
     */
    private Handler msgHandler;
    /**
     * A single shared spinner reused for both loading and posting; the handler dismisses it on
     * every message, whatever the code.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Application context, used for toasts and database helpers so they do not hold the activity
     * itself.
     */
    private Context mContext;
    /**
     * Maps each clickable checkbox row view to its form definition so the shared click listener
     * can find which field was tapped.
     */
    private HashMap<Object, DiaryFormVo> multiChoiceMap = new HashMap<Object, DiaryFormVo>();
    /**
     * Keyed by form id; holds every option of a checkbox field whose value split into more than
     * three parts, for the full-list screen.
     */
    private SparseArray<ArrayList<String>> mMultiResultArray = new SparseArray<ArrayList<String>>();
    /**
     * Assigned only in addReply, so it stays null for report types whose form does not allow
     * replies.
     */
    private EditText edtReply;
    private ScrollView mScrollView;
    /**
     * Current reply count shown in the header; seeded from the diary or local rows and raised by
     * one after each successful post.
     */
    private int replyNum = 0;
    /**
     * Set when a reply is posted or when loading finds a changed read flag; returned to the caller
     * so its list can refresh.
     */
    private boolean stateChange = false;
    /**
     * Stays null until a fetch completes or a reply is posted; when null, setIntentResult returns
     * no data.
     */
    private DiaryVo newDiaryVo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diary_activity_detail);
        // Application context is kept so toasts and database calls made later, including from the
        // handler, do not depend on this window.
        mContext = this.getApplicationContext();
        Looper looper = Looper.myLooper();
        // The handler holds the activity weakly, so a message arriving after the activity is gone
        // is simply dropped.
        msgHandler = new DiaryDetailHandler(this, looper);
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Cancelling only hides the spinner; a running thread still finishes and posts its
        // message.
        mProgressDialog.setCancelable(true);
        mProgressDialog.setCanceledOnTouchOutside(true);
        mScrollView = (ScrollView) findViewById(R.id.diary_detail_activity_scroll);
        // Chooses between showing local data at once and fetching the report from the server.
        DiaryDetailBundle();// 获得传过来的bundle
    }

    @Override
    public void onBackPressed() {
        // Routes the back key through setIntentResult so the caller gets the same result as with
        // the on-screen back button; finish() there closes the screen.
        setIntentResult();
    }

    // 返回
    public void onClick_diary_detail_activity_back(View v) {
        setIntentResult();
    }

    private void setIntentResult() {
        // Results are skipped for push launches and when nothing was loaded or changed; finish()
        // alone leaves the default cancelled result.
        boolean isFromPush = this.getIntent().getBooleanExtra("isFromPush", false);
        if (!isFromPush && newDiaryVo != null) {
            Intent intent = new Intent();
            intent.putExtra("DiaryVo", newDiaryVo);
            intent.putExtra("StateChange", stateChange);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    private void DiaryDetailBundle() {
        // A push launch carries only an id under "infoReplay"; -1 is used when that extra is
        // absent.
        boolean isFromPush = this.getIntent().getBooleanExtra("isFromPush", false);
        // 如果是从Push中过来，只传了个d_id
        if (isFromPush) {
            // Only the id is set on the stub, so GetDiaryThread reads getIsMine() and getIsRead()
            // as whatever DiaryVo defaults to.
            int d_id = this.getIntent().getIntExtra("infoReplay", -1);
            if (NetworkUtil.isNetworkConnected(getApplicationContext())) {
                mProgressDialog.setMessage("正在加载信息汇报详情...");
                mProgressDialog.show();
                DiaryVo dv = new DiaryVo();
                dv.setDiaryId(d_id);
                new GetDiaryThread(dv).start();
            } else {
                // Without a network nothing is drawn; the scroll view stays hidden because only
                // fillData makes it visible.
                Toast.makeText(mContext, "网络不可用，无法更新日志详情!", Toast.LENGTH_SHORT).show();
            }
        }
        // 正常过来,传了DiaryVo过来
        else {
            // A normal launch must supply a DiaryVo under "Diary"; the code does not check for
            // null here.
            DiaryVo dv = (DiaryVo) this.getIntent().getSerializableExtra("Diary");
            // Even a diary marked full is fetched again when compareLastDoTime returns 0; any
            // other result renders the passed object straight away.
            if (dv.getIsFull() == 1) {
                if (DiaryDBHelper.compareLastDoTime(mContext, dv.getDiaryId()) == 0) {
                    if (NetworkUtil.isNetworkConnected(getApplicationContext())) {
                        mProgressDialog.setMessage("正在加载信息汇报详情...");
                        mProgressDialog.show();
                        new GetDiaryThread(dv).start();
                    } else {
                        Toast.makeText(mContext, "网络不可用，无法更新日志详情!", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // In this branch newDiaryVo stays null, so closing without posting a reply
                    // returns no result.
                    fillData(dv);
                }
            } else {
                // A diary not marked full always needs a server fetch before it can be shown.
                if (NetworkUtil.isNetworkConnected(getApplicationContext())) {
                    mProgressDialog.setMessage("正在加载信息汇报详情...");
                    mProgressDialog.show();
                    new GetDiaryThread(dv).start();
                } else {
                    Toast.makeText(mContext, "网络不可用，无法更新日志详情!", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Draws everything for one diary, in order: header info, one row per form field, then the
     * reply area when the form type allows replies.
     */
    private void fillData(final DiaryVo dv) {
        LinearLayout llForm = (LinearLayout) findViewById(R.id.diary_detail_activity_ll_form);
        // Field values of this diary keyed by form name; form fields missing from this map produce
        // no row.
        HashMap<String, String> tagMap = DiaryDBHelper.getTagMap(mContext, dv);
        Cursor cursor = null;
        DatabaseAdapter dba = DatabaseAdapter.getInstance(getApplicationContext());
        try {
            dba.open();
            // All form definitions for this diary's type in form_id order; the first row also
            // carries the type-wide flags and title.
            String strQuery = "SELECT * FROM diaryform WHERE form_type=" + dv.getFormType() + " ORDER BY form_id ASC";
            cursor = dba.query(strQuery);
            // An empty result for this form type skips the whole body, leaving only the
            // now-visible empty scroll view.
            if (cursor.moveToFirst()) {
                int is_map = cursor.getInt(cursor.getColumnIndexOrThrow("is_map"));
                int is_image = cursor.getInt(cursor.getColumnIndexOrThrow("is_image"));
                int is_reply = cursor.getInt(cursor.getColumnIndexOrThrow("is_reply"));
                String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                // Steps back before the first row so the list conversion below also picks up the
                // first form row that was just read for flags.
                cursor.moveToPrevious();
                // Header info is set before the form rows so it shows even if a later row throws.
                setInfo(title, is_map, is_image, dv);
                // Each cursor row becomes one DiaryFormVo describing one field of the report.
                List<DiaryFormVo> formList = CreateVoBySqlite.cursor2VOList(cursor, DiaryFormVo.class);
                if (formList != null && !formList.isEmpty()) {
                    int size = formList.size();
                    for (int i = 0; i < size; i++) {
                        DiaryFormVo dfv = formList.get(i);
                        // Returns null for unknown box types or fields with no value, and those
                        // are skipped without a separator.
                        View view = iniFormView(dfv, tagMap);
                        if (view != null) {
                            llForm.addView(view);
                            // A separator is added after each shown row except the last index; if
                            // the last field itself has no view, the previous row keeps its
                            // trailing line.
                            if (i < size - 1) {
                                // 添加分割线
                                addLine(llForm);
                            }
                        }
                    }
                }
                // The reply list and reply bar appear only when the form type allows replies.
                if (is_reply == 1) {
                    addReply(dv);
                }
            }
        } catch (Exception e) {
            // Any failure while building rows, such as an unparsable date, stops the remaining
            // rows but the finally block still closes the cursor and database.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (dba != null) {
                dba.close();
            }
        }
        // Made visible even after an exception, so a partly built form is still shown.
        mScrollView.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the title, poster, time, receivers, address and image grid from the diary and the
     * form-type flags.
     */
    private void setInfo(String title, int is_map, int is_image, final DiaryVo dv) {
        TextView tvTitle = (TextView) findViewById(R.id.diary_detail_activity_tv_title);
        if (!TextUtils.isEmpty(title)) {
            tvTitle.setText(title + "详情");
        }
        TextView tvPoster = (TextView) findViewById(R.id.diary_detail_activity_tv_poster);
        RelativeLayout rlPhone = (RelativeLayout) findViewById(R.id.diary_detail_activity_rl_phone);
        // For someone else's diary the sender's name is shown and a tap on the phone row offers to
        // dial them; for one's own diary the own name is shown and the phone row is hidden.
        if (dv.getIsMine() == 0) {
            if (!TextUtils.isEmpty(dv.getFromUserName())) {
                tvPoster.setText(dv.getFromUserName());
            }
            rlPhone.setVisibility(View.VISIBLE);
            rlPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dv != null) {
                        showAlertDialogForDial(dv);
                    }
                }
            });
        } else {
            if (!TextUtils.isEmpty(dv.getName())) {
                tvPoster.setText(dv.getName());
            }
            rlPhone.setVisibility(View.GONE);
        }
        TextView tvTime = (TextView) findViewById(R.id.diary_detail_activity_tv_time);
        String strPostTime = dv.getPostTime();
        // The post time is in seconds, so three zeros are appended to get milliseconds; for
        // example "1500" becomes "1500000" before formatting. Non-digit values leave the time text
        // untouched.
        if (!TextUtils.isEmpty(strPostTime) && TextUtils.isDigitsOnly(strPostTime)) {
            String strTime = TimeUtil.getStrTime(strPostTime + "000", "yyyy.MM.dd kk:mm");
            tvTime.setText(strTime);
        }

        TextView tvReceiver = (TextView) findViewById(R.id.diary_detail_activity_tv_receiver);
        StringBuilder sbReceiver = new StringBuilder();
        // With no receiver list the receiver text keeps its layout default.
        if (dv.getToUserNameList() != null) {
            ArrayList<StaffItemVo> receiverList = dv.getToUserNameList();
            final ArrayList<String> nameList = new ArrayList<>();
            int listSize = receiverList.size();
            int displaySize;
            // At most three names are written out; the rest are counted in a suffix.
            if (listSize > 3) {
                displaySize = 3;
            } else {
                displaySize = listSize;
            }
            // All names go into nameList, while only the first displaySize ones go into the
            // visible text.
            for (int i = 0; i < listSize; i++) {
                StaffItemVo siv = receiverList.get(i);
                if (i < displaySize) {
                    sbReceiver.append(siv.name);
                }
                // Commas go only between shown names: for three names the text is "A,B,C" with no
                // trailing comma.
                if (i < displaySize - 1) {
                    sbReceiver.append(',');
                }
                nameList.add(siv.name);
            }
            // With more than three receivers the text is made tappable and shows a count, plus
            // icons on the left, top and right.
            if (listSize > 3) {
                Drawable drbLetter = getResources().getDrawable(R.drawable.icon_letter);
                Drawable drbLine = getResources().getDrawable(R.drawable.line);
                Drawable drbArrowRight = getResources().getDrawable(R.drawable.arrow_right_grey_selector);
                tvReceiver.setCompoundDrawablesWithIntrinsicBounds(drbLetter, drbLine, drbArrowRight, null);
                // Example with five receivers A to E: "A,B,C...等" has length 9, then "5人" makes
                // the full text "A,B,C...等5人" of length 11.
                sbReceiver.append("...等");
                String strNames = sbReceiver.toString();
                int namesLength = strNames.length();
                sbReceiver.append(listSize);
                sbReceiver.append("人");
                String strReceiver = sbReceiver.toString();
                int receiverLength = strReceiver.length();
                SpannableStringBuilder ssb = new SpannableStringBuilder(strReceiver);
                int black = getResources().getColor(R.color.content_black);
                ForegroundColorSpan blackSpan = new ForegroundColorSpan(black);
                int blue = getResources().getColor(R.color.quick);
                ForegroundColorSpan blueSpan = new ForegroundColorSpan(blue);
                // Using the example: chars 0 to 9 stay black, 9 to 10 (the count "5") are blue,
                // and 10 to 11 (the last character "人") is black; the one-character end span means
                // a count of two or more digits is blue except its last character.
                ssb.setSpan(blackSpan, 0, namesLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(blueSpan, namesLength, receiverLength - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(blackSpan, receiverLength - 1, receiverLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvReceiver.setText(ssb);
                // Opens the list screen with every receiver name, not only the three shown.
                tvReceiver.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(DiaryDetailActivity.this, DiaryDetailMultiChoiceActivity.class);
                        intent.putExtra("Title", "发送人");
                        intent.putStringArrayListExtra("Result_List", nameList);
                        startActivity(intent);
                    }
                });
            } else {
                // Three or fewer receivers are shown as plain text with no click action; an empty
                // list leaves the text unchanged.
                if (!TextUtils.isEmpty(sbReceiver)) {
                    tvReceiver.setText(sbReceiver);
                }
            }
        }

        TextView tvAddress = (TextView) findViewById(R.id.diary_detail_activity_tv_address);
        if (is_map != 0) {
            String address = dv.getAddress();
            // The literal "(null)" is treated like a missing address, so the address view stays
            // hidden.
            if (!TextUtils.isEmpty(address) && !"(null)".equalsIgnoreCase(address)) {
                tvAddress.setVisibility(View.VISIBLE);
                tvAddress.setText(dv.getAddress());
            }
        }
        NoScrollGridView gridView = (NoScrollGridView) findViewById(R.id.diary_detail_activity_gridView);
        // The image grid is shown only when the form type enables images and the diary has at
        // least one image.
        if (is_image != 0) {
            if (dv.getDiaryImageList() != null) {
                ArrayList<DiaryImageVo> imageList = dv.getDiaryImageList();
                if (!imageList.isEmpty()) {
                    int size = imageList.size();
                    if (size >= 1) {
                        gridView.setVisibility(View.VISIBLE);
                        DiaryDetailImageAdapter adapter = new DiaryDetailImageAdapter(this, imageLoader, imageList);
                        gridView.setAdapter(adapter);
                    }
                }
            }
        }
    }

    private void showAlertDialogForDial(DiaryVo dv) {
        // The phone number is looked up locally by sender id and may be empty, in which case the
        // dialog item still shows but tapping it does nothing.
        final String mobile = DiaryDBHelper.queryMobileById(mContext, dv.getFromUserId());
        String fromUserName = dv.getFromUserName();
        final String[] items = new String[1];
        // One item of the form "number（name）"; its index 0 is the only case handled below.
        items[0] = mobile + "（" + fromUserName + "）";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("拨打电话");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        // ACTION_DIAL opens the dialer with the number filled in and does not
                        // place the call itself.
                        if (!TextUtils.isEmpty(mobile)) {
                            Uri uri = Uri.parse("tel:" + mobile);
                            Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                            startActivity(intent);
                        }
                        break;
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Builds one read-only row for a form field, choosing the layout by box type; returns null for
     * unknown types or when tagMap has no value for the field's name.
     */
    private View iniFormView(DiaryFormVo dfv, HashMap<String, String> tagMap) {
        View view = null;
        // These four box types share the plain label-and-text layout and show the stored value as
        // is.
        if ("field".equalsIgnoreCase(dfv.getTextBox()) || "namebox".equalsIgnoreCase(dfv.getTextBox())
                || "mobilebox".equalsIgnoreCase(dfv.getTextBox()) || "select".equalsIgnoreCase(dfv.getTextBox())) {
            if (tagMap.containsKey(dfv.getFormName())) {
                String strContent = tagMap.get(dfv.getFormName());
                view = getLayoutInflater().inflate(R.layout.diary_detail_form_normal, null);
                TextView tvDescription = (TextView) view.findViewById(R.id.diary_detail_form_normal_tv_description);
                tvDescription.setText(dfv.getHeader() + "：");
                TextView tvContent = (TextView) view.findViewById(R.id.diary_detail_form_normal_tv_content);
                tvContent.setText(strContent);
            }
        } else if ("number".equalsIgnoreCase(dfv.getTextBox())) {
            if (tagMap.containsKey(dfv.getFormName())) {
                String strNum = tagMap.get(dfv.getFormName());
                view = getLayoutInflater().inflate(R.layout.diary_detail_form_amount, null);
                TextView tvDescription = (TextView) view.findViewById(R.id.diary_detail_form_amount_tv_description);
                tvDescription.setText(dfv.getHeader() + "：");
                TextView tvNum = (TextView) view.findViewById(R.id.diary_detail_form_amount_tv_num);
                tvNum.setText(strNum);
                TextView tvUnit = (TextView) view.findViewById(R.id.diary_detail_form_amount_tv_unit);
                tvUnit.setText(dfv.getUnit());
            }
        } else if ("checkbox".equalsIgnoreCase(dfv.getTextBox())) {
            if (tagMap.containsKey(dfv.getFormName())) {
                String strContent = tagMap.get(dfv.getFormName());
                view = getLayoutInflater().inflate(R.layout.diary_detail_form_multi_choice, null);
                TextView tvDescription = (TextView) view.findViewById(R.id.diary_detail_form_choice_multi_tv_description);
                tvDescription.setText(dfv.getHeader() + "：");
                TextView tvContent = (TextView) view.findViewById(R.id.diary_detail_form_choice_multi_tv_content);
                tvContent.setText(strContent);
                // 加入到mMultiResultArray中
                ArrayList<String> multiResultList = new ArrayList<String>();
                // Checkbox values are stored as one comma-joined string; for example "a,b,c,d"
                // gives four entries.
                String[] multiArray = strContent.split(",");
                int length = multiArray.length;
                for (int i = 0; i < length; i++) {
                    multiResultList.add(multiArray[i]);
                }
                // More than three entries shows an arrow and makes the row open the full list;
                // with three or fewer the row is plain text and nothing is stored in the two maps.
                if (length > 3) {
                    ImageView ivArrow = (ImageView) view.findViewById(R.id.diary_detail_form_choice_multi_iv);
                    ivArrow.setVisibility(View.VISIBLE);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The clicked view is the key, so each checkbox row resolves to its
                            // own field and option list.
                            DiaryFormVo dfv = multiChoiceMap.get(v);
                            Intent intent = new Intent();
                            intent.setClass(DiaryDetailActivity.this, DiaryDetailMultiChoiceActivity.class);
                            intent.putExtra("Title", dfv.getHeader());
                            ArrayList<String> multiResultList = mMultiResultArray.get(Integer.valueOf(dfv.getFormId()));
                            intent.putStringArrayListExtra("Result_List", multiResultList);
                            startActivity(intent);
                        }
                    });
                    // Both maps must be filled here, because the click listener reads them rather
                    // than the local variables.
                    multiChoiceMap.put(view, dfv);
                    mMultiResultArray.put(Integer.valueOf(dfv.getFormId()), multiResultList);
                }
            }
        } else if ("view".equalsIgnoreCase(dfv.getTextBox())) {
            if (tagMap.containsKey(dfv.getFormName())) {
                String strContent = tagMap.get(dfv.getFormName());
                view = getLayoutInflater().inflate(R.layout.diary_detail_form_multi_txt, null);
                TextView tvDescription = (TextView) view.findViewById(R.id.diary_detail_form_multi_tv_description);
                tvDescription.setText(dfv.getHeader() + "：");
                TextView tvContent = (TextView) view.findViewById(R.id.diary_detail_form_multi_tv_content);
                tvContent.setText(strContent);
            }
        } else if ("datePicker".equalsIgnoreCase(dfv.getTextBox())) {
            if (tagMap.containsKey(dfv.getFormName())) {
                String strContent = tagMap.get(dfv.getFormName());
                view = getLayoutInflater().inflate(R.layout.diary_detail_form_normal, null);
                TextView tvDescription = (TextView) view.findViewById(R.id.diary_detail_form_normal_tv_description);
                tvDescription.setText(dfv.getHeader() + "：");
                // Date values are stored as seconds and multiplied by 1000 for milliseconds; a
                // non-numeric value throws, which ends row building in fillData.
                long lgDate = Long.parseLong(strContent) * 1000;
                String strDate = TimeUtil.getStrTimeFromLong(lgDate, "yyyy.MM.dd");
                TextView tvContent = (TextView) view.findViewById(R.id.diary_detail_form_normal_tv_content);
                tvContent.setText(strDate);
            }
        }
        return view;
    }

    /**
     * Shows the reply list when the diary has replies or is marked as replied, then always wires
     * up the reply bar.
     */
    private void addReply(DiaryVo dv) {
        LinearLayout llReply = (LinearLayout) findViewById(R.id.diary_detail_activity_ll_reply);
        if (dv.getReplyNum() > 0 || dv.getIsReply() == 1) {
            llReply.setVisibility(View.VISIBLE);
            // 获得数据库中的回复信息记录
            if (dv.getReplyNum() > 0) {
                // Server count is used first so the header has a number even when no reply rows
                // are stored locally.
                replyNum = dv.getReplyNum();
            }
            Cursor cursor = null;
            DatabaseAdapter dba = DatabaseAdapter.getInstance(getApplicationContext());
            try {
                // Local replies for this diary, oldest first, so new posts appended at the bottom
                // stay in time order.
                String strRawQuery = "SELECT * FROM diaryreply WHERE d_id=" + dv.getDiaryId() + " ORDER BY reply_time ASC";
                dba.open();
                cursor = dba.query(strRawQuery);
                if (cursor != null) {
                    List<DiaryReplyVo> replyList = CreateVoBySqlite.cursor2VOList(cursor, DiaryReplyVo.class);
                    if (!replyList.isEmpty()) {
                        int size = replyList.size();
                        // When local rows exist their count replaces the server count; for example
                        // a server count of 5 with 3 local rows shows 3.
                        replyNum = size;
                        for (int i = 0; i < size; i++) {
                            DiaryReplyVo drv = replyList.get(i);
                            if (drv != null) {
                                // 加载回复视图
                                View view = iniReplyView(drv);
                                llReply.addView(view);
                                // Separators sit only between reply views, not after the last one.
                                if (i < size - 1) {
                                    // 添加分割线
                                    addLine(llReply);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (dba != null) {
                    dba.close();
                }
            }
            // 跟新回复数量
            setReplyNum(replyNum);
        }

        // The input bar is shown for every reply-enabled form, even when the reply list itself
        // stays hidden.
        RelativeLayout rlBottom = (RelativeLayout) findViewById(R.id.diary_detail_activity_rl_bottom);
        rlBottom.setVisibility(View.VISIBLE);
        TextView tvQuick = (TextView) findViewById(R.id.diary_detail_activity_tv_quick);
        tvQuick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden first so the quick-reply dialog is not covered.
                SoftKeyboardUtil.hideSoftKeyboard(DiaryDetailActivity.this);
                showAlertDialogForQuickReply();
            }
        });
        edtReply = (EditText) findViewById(R.id.diary_detail_activity_edt_reply);
        edtReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        TextView tvReply = (TextView) findViewById(R.id.diary_detail_activity_tv_reply);
        tvReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoftKeyboardUtil.hideSoftKeyboard(DiaryDetailActivity.this);
                final String strReply = edtReply.getText().toString();
                // An empty reply is rejected locally and no request is made.
                if (TextUtils.isEmpty(strReply)) {
                    Toast.makeText(mContext, "请填写回复内容", Toast.LENGTH_SHORT).show();
                } else {
                    mProgressDialog.setMessage("正在提交回复...");
                    mProgressDialog.show();
                    // The text is captured before the thread starts, so later edits do not change
                    // what is sent.
                    new PostReplyThread(strReply).start();
                }
            }
        });
    }

    private void scrollToBottom() {
        // Posted so the scroll happens after the newly added reply view has been laid out;
        // scrolling at once could stop short of it.
        mScrollView.post(new Runnable() {
            public void run() {
            	//让scrollView自动滑到底部
                mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    /**
     * Inflates one reply row; fields that are empty keep the layout's default text.
     */
    private View iniReplyView(DiaryReplyVo drv) {
        View view = getLayoutInflater().inflate(R.layout.diary_detail_reply, null);
        if (!TextUtils.isEmpty(drv.reply)) {
            TextView tvReply = (TextView) view.findViewById(R.id.diary_detail_reply_tv_content);
            tvReply.setText(drv.reply);
        }
        if (!TextUtils.isEmpty(drv.replier)) {
            TextView tvReplier = (TextView) view.findViewById(R.id.diary_detail_reply_tv_replier);
            tvReplier.setText(drv.replier);
        }
        if (!TextUtils.isEmpty(drv.reply_time)) {
            // Reply time is in seconds and scaled to milliseconds; a non-numeric value throws to
            // the caller.
            long lgReplyTime = Long.parseLong(drv.reply_time) * 1000;
            String strReplyTime = TimeUtil.getStrTimeFromLong(lgReplyTime, "yyyy.MM.dd kk:mm:ss");
            TextView tvReply = (TextView) view.findViewById(R.id.diary_detail_reply_tv_time);
            tvReply.setText(strReplyTime);
        }
        return view;
    }

    private void showAlertDialogForQuickReply() {
        // Reads the user's saved quick replies; an empty list, also returned after a database
        // error, shows a hint toast instead of the dialog.
        List<ReplyVo> replyList = queryAllCustomReplyList();
        if (!replyList.isEmpty()) {
            final int size = replyList.size();
            final String[] items = new String[size];
            for (int i = 0; i < size; i++) {
                ReplyVo rv = replyList.get(i);
                items[i] = rv.getCustomReply();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("快捷回复");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    // Picking an item only copies its text into the input; the user must still
                    // press send.
                    if (item < size) {
                        String strQuickReply = items[item];
                        if (!TextUtils.isEmpty(strQuickReply)) {
                            // Empty quick-reply entries are ignored and leave the current input
                            // unchanged.
                            edtReply.setText(strQuickReply);
                        }
                    }
                }
            });
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } else {
            Toast.makeText(DiaryDetailActivity.this, "暂无自定义回复，请添加", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Loads every row of the reply table through OrderBy("+mId"); on any error the empty list
     * created first is returned, never null.
     */
    private List<ReplyVo> queryAllCustomReplyList() {
        Cursor cursor = null;
        List<ReplyVo> replyList = new ArrayList<>();
        DatabaseAdapter dba = DatabaseAdapter.getInstance(this);
        try {
            SelectStatement ss = new SelectStatement();
            ss.from("reply");
            OrderBy ob = new OrderBy("+mId");
            ss.orderBy(ob);
            dba.open();
            cursor = dba.query(ss);
            if (cursor != null) {
                // A null cursor keeps the empty list.
                replyList = CreateVoBySqlite.cursor2VOList(cursor, ReplyVo.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (dba != null) {
                dba.close();
            }
        }
        return replyList;
    }

    private void setReplyNum(int replyNum) {
        TextView tvReplyNum = (TextView) findViewById(R.id.diary_detail_activity_tv_reply_num);
        StringBuilder sb = new StringBuilder();
        // Count is shown inside full-width brackets, for example 3 becomes "（3）".
        sb.append("（");
        sb.append(replyNum);
        sb.append("）");
        tvReplyNum.setText(sb);
    }

    private void addLine(LinearLayout linear) {
        ImageView ivLine = new ImageView(this);
        // A full-width view one pixel high, filled with the separator colour, used as a divider
        // line.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        ivLine.setImageResource(R.color.separate_line);
        linear.addView(ivLine, lp);
    }

    /**
     * Static so it holds no hidden reference to the activity; all UI work for both worker threads
     * runs here on the UI looper.
     */
    private static class DiaryDetailHandler extends Handler {
        /**
         * Weak reference lets the activity be collected while a request is still running.
         */
        WeakReference<DiaryDetailActivity> mActivity;

        public DiaryDetailHandler(DiaryDetailActivity activity, Looper looper) {
            super(looper);
            mActivity = new WeakReference<DiaryDetailActivity>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            // A message arriving after the activity is collected is ignored.
            DiaryDetailActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            // Every outcome ends the current load or post, so the spinner is closed before the
            // specific handling.
            if (theActivity.mProgressDialog != null && theActivity.mProgressDialog.isShowing()) {
                theActivity.mProgressDialog.dismiss();
            }
            switch (msg.what) {
                case GET_FAIL:
                    Toast.makeText(theActivity.getApplicationContext(), "获取单篇信息汇报失败", Toast.LENGTH_SHORT).show();
                    break;
                case GET_ERROR:
                    Toast.makeText(theActivity.getApplicationContext(), "用户校验错误，请重新登录", Toast.LENGTH_SHORT).show();
                    break;
                // The server reported the report missing and the thread already deleted the local
                // copy, so the screen closes.
                case GET_NO_ID:
                    Toast.makeText(theActivity.getApplicationContext(), "服务器无此篇信息汇报", Toast.LENGTH_SHORT).show();
                    theActivity.finish();
                    break;
                case GET_UNKNOWN:
                    Toast.makeText(theActivity.getApplicationContext(), "未知错误，无法获取单篇信息汇报", Toast.LENGTH_SHORT).show();
                    break;
                // Fill runs first, then the fetched object is kept so closing the screen returns
                // it.
                case GET_OVER:
                    DiaryVo dv = (DiaryVo) msg.obj;
                    theActivity.fillData(dv);
                    theActivity.newDiaryVo = dv;
                    break;
                // The server URL is opened, preferring the stock browser by component name.
                case GET_VERSION_UPDATE:
                    Toast.makeText(theActivity.getApplicationContext(), "你的版本号过低，请升级到最新版本", Toast.LENGTH_SHORT).show();
                    String strUrl = (String) msg.obj;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
                    intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
                    // When the stock browser does not resolve, the component is cleared so the
                    // system chooses any app that can view the URL.
                    if (theActivity.getPackageManager().resolveActivity(intent, 0) == null) intent.setComponent(null);
                    theActivity.startActivity(intent);
                    break;
                case GET_TIME_OUT:
                    Toast.makeText(theActivity.getApplicationContext(), "获取信息汇报详情超时", Toast.LENGTH_SHORT).show();
                    break;
                case POST_FAIL:
                    Toast.makeText(theActivity.getApplicationContext(), "提交回复失败", Toast.LENGTH_SHORT).show();
                    break;
                case POST_ERROR:
                    Toast.makeText(theActivity.getApplicationContext(), "用户校验错误，请重新登录", Toast.LENGTH_SHORT).show();
                    break;
                case POST_UNKNOWN:
                    Toast.makeText(theActivity.getApplicationContext(), "未知错误，无法提交回复", Toast.LENGTH_SHORT).show();
                    break;
                // A successful post updates the count, adds a separator and the new reply row,
                // clears the input and scrolls to it.
                case POST_OVER:
                    theActivity.replyNum = theActivity.replyNum + 1;
                    theActivity.setReplyNum(theActivity.replyNum);
                    LinearLayout llReply = (LinearLayout) theActivity.findViewById(R.id.diary_detail_activity_ll_reply);
                    // The separator goes before the new row so it divides it from the previous
                    // last reply.
                    theActivity.addLine(llReply);
                    DiaryReplyVo drv = (DiaryReplyVo) msg.obj;
                    View view = theActivity.iniReplyView(drv);
                    llReply.addView(view);
                    llReply.setVisibility(View.VISIBLE);
                    EditText edtReply = (EditText) theActivity.findViewById(R.id.diary_detail_activity_edt_reply);
                    edtReply.setText("");
                    theActivity.scrollToBottom();
                    // msg.arg1 holds the diary id; the new count is saved and the re-read diary
                    // becomes the result for the caller.
                    theActivity.newDiaryVo = theActivity.updateReplyNum(theActivity.replyNum, msg.arg1);
                    // Marks a change so setIntentResult reports it even for a diary shown from
                    // local data.
                    theActivity.stateChange = true;
                    break;
                case POST_VERSION_UPDATE:
                    Toast.makeText(theActivity.getApplicationContext(), "你的版本号过低，请升级到最新版本", Toast.LENGTH_SHORT).show();
                    String szURL = (String) msg.obj;
                    Intent itnt = new Intent(Intent.ACTION_VIEW, Uri.parse(szURL));
                    itnt.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
                    if (theActivity.getPackageManager().resolveActivity(itnt, 0) == null) itnt.setComponent(null);
                    theActivity.startActivity(itnt);
                    break;
                case POST_TIME_OUT:
                    Toast.makeText(theActivity.getApplicationContext(), "提交回复超时", Toast.LENGTH_SHORT).show();
                    break;
                case POST_TEST_TIP:
                    String strTip = (String) msg.obj;
                    Toast.makeText(theActivity.getApplicationContext(), strTip, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Saves the reply count for one diary and returns that diary read back from the database.
     */
    private DiaryVo updateReplyNum(int replyNum, int d_id) {
        DatabaseAdapter dba = DatabaseAdapter.getInstance(this);
        ContentValues cv = new ContentValues();
        cv.put("reply_num", replyNum);
        Where where = new Where();
        where.and(new Statement("d_id", "=", d_id));
        // Insert-or-update on the diary table matched by d_id, writing only reply_num.
        dba.doInsertOrUpdate("diary", cv, where);
        // The returned object reflects the row after the update and is what setIntentResult hands
        // back.
        return DiaryDBHelper.queryDiaryVoById(mContext, d_id);
    }

    /**
     * Fetches one diary from the server off the UI thread and reports the outcome to msgHandler by
     * message code.
     */
    private class GetDiaryThread extends Thread {
        private DiaryVo mDiaryVo;

        public GetDiaryThread(DiaryVo dv) {
            mDiaryVo = dv;
        }

        @Override
        public void run() {
            // The id comes from the passed or push-built DiaryVo and is sent as the request's id
            // parameter.
            int d_id = mDiaryVo.getDiaryId();
            Cursor cursor = null;
            MyApp myApp = (MyApp) getApplication();
            try {
                StringBuilder sb = new StringBuilder();
                sb.append("http://rest.oa.example/");
                sb.append("?mod=diary&fun=get");
                sb.append("&user_id=");
                sb.append(myApp.getUserID());
                sb.append("&rand_code=");
                sb.append(myApp.getRandCode());
                sb.append("&versions=");
                sb.append(myApp.getVersion());
                sb.append("&id=");
                sb.append(d_id);
                sb.append("&stype=");
                sb.append(3);
                // The request carries the user id, rand code and app version from MyApp together
                // with the diary id.
                JSONObject jsonObjResult = JSONHelper.getJSONObject(sb.toString());
                // A null result is reported as a timeout rather than a failure.
                if (jsonObjResult == null) {
                    Message msg = msgHandler.obtainMessage();
                    msg.what = GET_TIME_OUT;
                    msgHandler.sendMessage(msg);
                } else {
                    // On this code the diary_info object is parsed into a new DiaryVo, keeping the
                    // isMine value of the passed object.
                    if (jsonObjResult.getString("code").equals("30200")) {
                        JSONObject jsonObjDiaryInfo = jsonObjResult.getJSONObject("diary_info");
                        DiaryVo dv = new DiaryVo();
                        dv = ParseDiaryJsonData.parseDiaryInfo(getApplicationContext(), jsonObjDiaryInfo,
                                mDiaryVo.getIsMine());
                        // A push launch has no original object to compare with, so the read-state
                        // check is skipped.
                        boolean isFromPush = getIntent().getBooleanExtra("isFromPush", false);
                        if (isFromPush) {

                        } else {
                            // For someone else's diary, a read flag that differs from the passed
                            // object marks the state as changed for the caller.
                            if (mDiaryVo.getIsMine() == 0 && (mDiaryVo.getIsRead() != dv.getIsRead())) {
                                stateChange = true;
                            }
                        }
                        Message msg = msgHandler.obtainMessage();
                        msg.obj = dv;
                        msg.what = GET_OVER;
                        msgHandler.sendMessage(msg);
                    }
                    // 用户校验错误
                    else if (jsonObjResult.getString("code").equals("30403")) {
                        Message msg = msgHandler.obtainMessage();
                        msg.what = GET_ERROR;
                        msgHandler.sendMessage(msg);
                    }
                    // 返回服务器无此信息汇报，即日志已经被删除
                    else if (jsonObjResult.getString("code").equals("30404")) {
                        // The local copy is removed before the handler closes the screen.
                        DiaryDBHelper.deleteDiaryById(getApplicationContext(), d_id);
                        Message msg = msgHandler.obtainMessage();
                        msg.what = GET_NO_ID;
                        msgHandler.sendMessage(msg);
                    } else if (jsonObjResult.getString("code").equals("50501")) {
                        Message msg = msgHandler.obtainMessage();
                        msg.what = GET_VERSION_UPDATE;
                        // The URL to open is taken from "newsurl"; if that key is missing,
                        // getString throws and GET_FAIL is sent instead.
                        msg.obj = jsonObjResult.getString("newsurl");
                        msgHandler.sendMessage(msg);
                    }
                    // 未知错误
                    else {
                        Message msg = msgHandler.obtainMessage();
                        msg.what = GET_UNKNOWN;
                        msgHandler.sendMessage(msg);
                    }
                }
            } catch (Exception e) {
                // Any exception, including a missing "code" key, reports GET_FAIL.
                e.printStackTrace();
                Message msg = msgHandler.obtainMessage();
                msg.what = GET_FAIL;
                msgHandler.sendMessage(msg);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Sends one reply to the server, saves it locally on success and hands a view object back to
     * the handler.
     */
    private class PostReplyThread extends Thread {
        private String strReply;

        public PostReplyThread(String strReply) {
            this.strReply = strReply;
        }

        @Override
        public void run() {
            // The diary id is taken from the launch intent the same way the screen was loaded, so
            // it matches the displayed diary.
            int d_id = -1;
            boolean isFromPush = getIntent().getBooleanExtra("isFromPush", false);
            if (isFromPush) {
                d_id = getIntent().getIntExtra("infoReplay", -1);
            } else {
                // A normal launch re-reads the DiaryVo extra only to get the diary id.
                DiaryVo dv = (DiaryVo) getIntent().getSerializableExtra("Diary");
                d_id = dv.getDiaryId();
            }
            Cursor cursor = null;
            MyApp myApp = (MyApp) getApplication();
            DatabaseAdapter dba = DatabaseAdapter.getInstance(getApplicationContext());
            try {
                StringBuilder sb = new StringBuilder();
                sb.append("http://rest.oa.example/");
                sb.append("?mod=diary&fun=replypost");
                sb.append("&versions=");
                sb.append(myApp.getVersion());
                sb.append("&user_id=");
                sb.append(myApp.getUserID());
                sb.append("&rand_code=");
                sb.append(myApp.getRandCode());
                sb.append("&id=");
                sb.append(d_id);
                sb.append("&diary_value[reply]=");
                // The reply text is URL-encoded as UTF-8 so spaces, ampersands and non-ASCII text
                // survive in the query string.
                sb.append(URLEncoder.encode(strReply, "UTF-8"));
                sb.append("&stype=");
                sb.append(3);
                // A null result is reported as a timeout.
                JSONObject jsonObjResult = JSONHelper.getJSONObject(sb.toString());
                // 返回失败，超时
                if (jsonObjResult == null) {
                    Message msg = msgHandler.obtainMessage();
                    msg.what = POST_TIME_OUT;
                    msgHandler.sendMessage(msg);
                }
                // 返回成功
                else if ("30200".equals(jsonObjResult.optString("code"))) {
                    DiaryReply dr = new DiaryReply();
                    dr.setDiaryId(d_id);
                    dr.setReplier(myApp.getName());
                    dr.setReply(strReply);
                    // The stored reply time is the server's posttime, an empty string if the key
                    // is missing.
                    String strReplyTime = jsonObjResult.optString("posttime");
                    dr.setReplyTime(strReplyTime);
                    // The local row is saved before the UI message, so addReply shows this reply
                    // the next time the screen is built.
                    dr.save(getApplicationContext());

                    // A separate view object with the same values is built for the handler to draw
                    // the new row.
                    DiaryReplyVo drv = new DiaryReplyVo();
                    drv.setDiaryId(d_id);
                    drv.setReplier(myApp.getName());
                    drv.setReply(strReply);
                    drv.setReplyTime(strReplyTime);
                    Message msg = msgHandler.obtainMessage();
                    msg.what = POST_OVER;
                    msg.obj = drv;
                    // arg1 carries the diary id so the handler can update that diary's reply
                    // count.
                    msg.arg1 = d_id;
                    msgHandler.sendMessage(msg);
                }
                // 用户校验错误
                else if ("30403".equals(jsonObjResult.optString("code"))) {
                    Message msg = msgHandler.obtainMessage();
                    msg.what = POST_ERROR;
                    msgHandler.sendMessage(msg);
                } else if ("50501".equals(jsonObjResult.optString("code"))) {
                    Message msg = msgHandler.obtainMessage();
                    msg.what = POST_VERSION_UPDATE;
                    // "newsurl" is read with getString, so if it is missing the exception path
                    // sends POST_FAIL instead.
                    msg.obj = jsonObjResult.getString("newsurl");
                    msgHandler.sendMessage(msg);
                } else if ("99999".equals(jsonObjResult.optString("code"))) {
                    Message msg = msgHandler.obtainMessage();
                    msg.what = POST_TEST_TIP;
                    // The server's "msg" text is shown as a toast.
                    msg.obj = jsonObjResult.getString("msg");
                    msgHandler.sendMessage(msg);
                } else {
                    // 未知错误
                    Message msg = msgHandler.obtainMessage();
                    msg.what = POST_UNKNOWN;
                    msgHandler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception while building, sending or parsing reports POST_FAIL.
                Message msg = msgHandler.obtainMessage();
                msg.what = POST_FAIL;
                msgHandler.sendMessage(msg);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (dba != null) {
                    dba.close();
                }
            }
        }
    }
}
