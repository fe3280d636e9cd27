/*
 * Shows the user's sign-in records in a pull-to-refresh list, grouped into this month, last month
 * and earlier. The local "registration" table acts as the list's source. Server data is first
 * merged into that table, and the list is always rebuilt from the table, not from the response.
 * GetSignListTask does the first load (local rows first, then the server) and the pull-down
 * reload. PullUpTask pages older rows, first from the table and then from the server, using the
 * oldest time and sign id recorded by the last read. SendSignTask uploads a new or resent record,
 * writes its sync state (1 sent, 2 failed) back to the table, and redraws the list. All three
 * tasks share alCategory, the paging cursor fields and the mIsRefreshing guard, which are touched
 * on the UI thread in the callbacks and read by the database helpers on background threads.
 */
package com.example.oa.sign;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.oa.MainActivity;
import com.example.oa.R;
import com.example.oa.bean.Registration;
import com.example.oa.util.Category;
import com.example.oa.util.DateUtil;
import com.example.oa.util.MyApp;
import com.example.oa.util.TimeUtil;
import com.example.oa.vo.RegistrationVo;
import com.example.oa.widget.RoundImageView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.orm.androrm.DatabaseAdapter;
import com.orm.androrm.Limit;
import com.orm.androrm.OrderBy;
import com.orm.androrm.Where;
import com.orm.androrm.statement.SelectStatement;
import com.orm.androrm.statement.Statement;
import com.orm.androrm.tovo.CreateVoBySqlite;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lifecycle order matters: onCreateView creates actualListView and the pull view, and
 * onActivityCreated then fills mContext, DbAdapter and oaApp and starts the first load. Every task
 * and helper below depends on those fields, so none of them can run before onActivityCreated.
 */
public class SignFragmentMain extends Fragment {
    private static final String TAG = SignFragmentMain.class.getSimpleName();
    private PopupWindow popupWindow;
    private PullToRefreshListView mPullRefreshListView;
    private ListView actualListView;
    private ImageView ivPullRotate;
    private DatabaseAdapter DbAdapter = null;
    private Context mContext = null;
    private List<Category> alCategory = new ArrayList<Category>();
    private boolean isDataEmpty = false;
    /**
     * Codes that the background tasks send through publishProgress to onProgressUpdate on the UI
     * thread. Each task handles only the codes in its own switch. Any other code falls to default
     * and does nothing; for example, GET_LIST_SUCCESS has no case in any task.
     */
    private static final int GET_LIST_SUCCESS = 1;
    private static final int NETWORK_ERROR = 2;
    private static final int WRONG_CODE = 3;
    private static final int SERVER_ERROR = 5;
    private static final int REFRESH_LIST = 6;
    private static final int WRONG_VERSION = 7;
    private static final int SET_PROGRESSBAR = 8;
    private static final int NO_DATA = 9;
    private static final int TEST_CODE = 10;
    private static final int CANCELLED = 11;
    /**
     * Sign id of the oldest row placed in the list by the last database read. PullUpTask sends it
     * as maxid. Both getListFromDB and addListForPullUp overwrite it for every row they read,
     * newest first, so the value left behind is the oldest row's id.
     */
    private String mStrMinSignId = "";
    // 已显示最早一条的时间,本地上拉按列表排序的lgTime分页
    private long mLgMinTime;
    /**
     * Adapter index (list position minus one) of the record whose resend/delete dialog is open.
     * The click handler sets it together with mPerson just before showPopupWindow.
     */
    private int mItemPosition = 0;
    private MyAdapter adapter;
    /**
     * Set while a gesture-started or setMenuVisibility-started list task runs. onRefresh starts no
     * second task while it is true, and both list tasks clear it in onPostExecute. The first load
     * from onActivityCreated does not set it.
     */
    private boolean mIsRefreshing = false;
    private boolean mSendSign = false;
    private MyApp oaApp;
    /**
     * Milliseconds: 8000 to open a connection and 7000 to wait for data on the socket. Every
     * HttpClient built by the tasks uses these.
     */
    private static final int REQUEST_TIMEOUT = 8 * 1000;
    private static final int SO_TIMEOUT = 7 * 1000;
    /**
     * Record the action dialog works on. addNewSign also stores its record here when the list is
     * empty.
     */
    private RegistrationVo mPerson;
    private RelativeLayout rlLoading;
    /**
     * Gate for PullUpTask. It stays false until GetSignListTask finishes with a non-null list, and
     * it becomes false again when either task receives NO_DATA. While it is false, a pull-up runs
     * no query at all.
     */
    private boolean mLoadMore = false;
    /**
     * Row that PullUpTask scrolls to when it finishes. It grows by 10 per pull-up and is reset to
     * 0 after each GetSignListTask. For example, two pull-ups after a reload select row 20.
     */
    private int mListPosition = 0;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;

    /**
     * Factory that returns a new instance without arguments.
     */
    public static SignFragmentMain instantiation() {
        return new SignFragmentMain();
    }

    /**
     * 将新签到加入列表并发送到服务器
     */
    public void addNewSign(RegistrationVo personVo) {
        // With no groups there is no adapter yet, so a single "本月" group holding this record is
        // built and bound.
        if (alCategory.size() == 0) {
            Log.d(TAG, "list为空");
            mSendSign = true;
            mPerson = personVo;
            Category categoryThisMonth = new Category("本月");
            categoryThisMonth.addItem(personVo);
            alCategory.add(categoryThisMonth);
            adapter = new MyAdapter(mContext, alCategory);
            actualListView.setAdapter(adapter);
        } else {
            // The group objects in alCategory are the same ones the current adapter was built on,
            // even when the adapter was built on a task's result list. Changing group 0 and
            // notifying is therefore enough to show the record at the front of the first group.
            alCategory.get(0).addItem(0, personVo);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        Log.d(TAG, String.valueOf(personVo.getIsSync()));
        // The task's onPostExecute rebuilds the list from the table, which replaces this in-memory
        // insertion with whatever the table then holds.
        SendSignTask signTask = new SendSignTask();
        signTask.execute(personVo);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Inflates the list screen and wires the gestures. Mode.BOTH lets the user pull from the top
     * (reload) and from the bottom (load older rows), and only the bottom labels are changed here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sign_fragment_main, container,
                false);
        mPullRefreshListView = (PullToRefreshListView) view
                .findViewById(R.id.publishSign_ListView);
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        mPullRefreshListView.getLoadingLayoutProxy(false, true)
                .setPullLabel("向上滑动加载更多");
        mPullRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel(
                "松开加载更多");

        // listview在滚动时停止加载图片，停止滚动时才加载图片
        mPullRefreshListView.setOnScrollListener(new PauseOnScrollListener(
                imageLoader, true, true));

        ImageButton btnBack = (ImageButton) view
                .findViewById(R.id.publishSign_title_btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToHomeFragment();
            }
        });

        ImageButton btnNew = (ImageButton) view
                .findViewById(R.id.publishSign_bottom_btnNewSign);
        // Request code 7 is the one onActivityResult checks to receive the new record.
        btnNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 跳转到新建签到界面
                if (getActivity() != null) {
                    Intent mIntent = new Intent(getActivity(),
                            SignActivityNew.class);
                    startActivityForResult(mIntent, 7);
                }
            }
        });

        mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            @SuppressLint("ResourceAsColor")
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The adapter index is taken as the clicked list position minus one; every adapter
                // lookup in this handler uses that shifted value.
                if (!isDataEmpty) {
                    int itemViewType = adapter.getItemViewType(position - 1);
                    // Title rows do nothing when clicked; only record rows react.
                    if (itemViewType == adapter.TYPE_PERSON_ITEM) {
                        RegistrationVo person = (RegistrationVo) adapter
                                .getItem(position - 1);
                        // Sync states 2 and 0 are treated as not uploaded and open the
                        // resend/delete dialog. States 1 and 3 open the detail screen with the
                        // record attached.
                        if (person.getIsSync() == 2 || person.getIsSync() == 0) {
                            mItemPosition = position - 1;
                            mPerson = person;
                            showPopupWindow();
                        } else {
                            // 跳转到详情界面
                            Bundle mBundle = new Bundle();
                            mBundle.putBoolean("isFromHome", false);
                            mBundle.putSerializable("personVo", person);
                            if (getActivity() != null) {
                                Intent mIntent = new Intent(getActivity(),
                                        SignActivityDetail.class);
                                mIntent.putExtras(mBundle);
                                startActivity(mIntent);
                            }

                        }
                    }
                }
            }
        });

        // 下拉刷新和上拉加载更多
        mPullRefreshListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

                    @Override
                    public void onRefresh(PullToRefreshBase<ListView> refreshView) {

                        // getCurrentMode tells which end the user pulled. The top end reloads from
                        // the server, and the bottom end pages older rows.
                        if (PullToRefreshBase.Mode.PULL_FROM_START == mPullRefreshListView
                                .getCurrentMode()) {
                            // The label shows the current time formatted as year-month-day and
                            // 24-hour clock minutes, using "kk" from Android's DateFormat.
                            String strCurrentTime = DateFormat.format(
                                    "yyyy-MM-dd kk:mm", new Date()).toString();
                            refreshView.getLoadingLayoutProxy(true, false)
                                    .setLastUpdatedLabel(strCurrentTime);
                            if (!mIsRefreshing) {
                                Log.d(TAG, "下拉刷新");
                                mIsRefreshing = true;
                                // Passing an argument makes params.length non-zero, so the task
                                // skips the local preload and keeps the current list until the
                                // server answers.
                                GetSignListTask listTask = new GetSignListTask();
                                listTask.execute("xiala");
                            }
                        } else if (PullToRefreshBase.Mode.PULL_FROM_END == mPullRefreshListView
                                .getCurrentMode()) {
                            if (!mIsRefreshing) {
                                Log.d(TAG, "上拉加载");
                                mIsRefreshing = true;
                                PullUpTask listTask = new PullUpTask();
                                listTask.execute();
                            }
                        }
                    }
                });

        // The adapter, the choice mode and the empty view all go on the inner ListView, not on the
        // pull-to-refresh wrapper.
        actualListView = mPullRefreshListView.getRefreshableView();
        actualListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        rlLoading = (RelativeLayout) view.findViewById(R.id.sign_fragment_loading);

        ivPullRotate = (ImageView) view.findViewById(R.id.pull_to_refresh_image);
        return view;
    }

    /**
     * Image options use the default head drawable while loading, for an empty URI and on failure,
     * and they cache on disk. mContext is the application context, and it is used for toasts, the
     * adapter and the database adapter.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 初始化imageloader的options
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.head_default)
                .showImageForEmptyUri(R.drawable.head_default)
                .showImageOnFail(R.drawable.head_default).cacheOnDisc(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

        if (getActivity() != null) {
            mContext = getActivity().getApplicationContext();
            DbAdapter = DatabaseAdapter.getInstance(mContext);
            oaApp = (MyApp) getActivity().getApplication();
        }


        // An image shown by the ListView whenever the adapter has no rows.
        ImageView iv = new ImageView(mContext);
        iv.setImageDrawable(getResources().getDrawable(R.drawable.listview_nodata));
        actualListView.setEmptyView(iv);

        // execute() with no arguments gives an empty params array, which selects the local-first
        // path in doInBackground.
        GetSignListTask listTask = new GetSignListTask();
        listTask.execute();
    }

    /**
     * 获取intent中返回的数据
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "获取到activity返回的数据");
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {

                case 7:// 签到添加
                    RegistrationVo personVo = (RegistrationVo) data
                            .getSerializableExtra("personVo");
                    if (alCategory.size() == 0) {
                        Category categoryThisMonth = new Category("本月");
                        categoryThisMonth.addItem(personVo);
                        alCategory.add(categoryThisMonth);
                        adapter = new MyAdapter(mContext, alCategory);
                        actualListView.setAdapter(adapter);
                    } else {
                        alCategory.get(0).addItem(0, personVo);
                    }
                    if (adapter != null) {
                        Log.d(TAG, "新建签到更新列表");
                        adapter.notifyDataSetChanged();
                    }

                    SendSignTask signTask = new SendSignTask();
                    signTask.execute(personVo);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Relies on mPerson and mItemPosition having been set by the click handler. "重发" sets state 3,
     * so getView shows the spinning icon until SendSignTask reloads the list with the stored
     * state. "删除" first removes the table rows that have the record's lgTime and then removes the
     * adapter row.
     */
    private void showPopupWindow() {

        String[] items = new String[]{"重发", "删除"};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("请选择");
        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:// 重发
                        mPerson.setIsSync(3);
                        if (adapter != null) {
                            adapter.setItem(mItemPosition, mPerson);
                            adapter.notifyDataSetChanged();
                        }
                        SendSignTask sss = new SendSignTask();
                        sss.execute(mPerson);
                        break;
                    case 1:// 删除
                        delDate(mPerson);
                        if (adapter != null) {
                            adapter.removeItem(mItemPosition);
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    // 适配器
    private class MyAdapter extends BaseAdapter {
        private List<Category> mListData;
        private Context m_Context;

        public final int TYPE_CATEGORY_ITEM = 0;
        public final int TYPE_PERSON_ITEM = 1;

        public MyAdapter(Context context, List<Category> data) {
            mListData = data;
            m_Context = context;
        }

        /**
         * Total of all group counts; for example, groups of 3 and 2 give 5 rows.
         */
        @Override
        public int getCount() {
            int nCount = 0;
            if (mListData != null) {
                for (Category category : mListData) {
                    nCount += category.getItemCount();
                }
            }
            return nCount;
        }

        /**
         * Walks the groups, keeping the offset at which each one starts. With groups of sizes 3
         * and 2, position 4 leaves the first group (4 is not below 3), so the offset becomes 3,
         * and in the second group 4 - 3 = 1, which returns that group's item 1. Returns null when
         * no group covers the position.
         */
        @Override
        public Object getItem(int position) {
            Object obj = null;
            if (mListData != null && (position >= 0 && position <= getCount())) {
                int categoryFirstIndex = 0;
                for (Category category : mListData) {
                    int size = category.getItemCount();
                    int categoryIndex = position - categoryFirstIndex;
                    if (categoryIndex < size) {
                        return category.getItem(categoryIndex);
                    }
                    categoryFirstIndex += size;
                }

            }

            return obj;
        }

        /**
         * Finds the group the same way as getItem, then lowers the in-group index by one before
         * calling Category.removeItem. An index of 0 (the title row) is therefore never passed on;
         * for example, position 1 in the first group passes index 0.
         */
        public void removeItem(int position) {
            if (mListData != null && (position >= 0 && position <= getCount())) {
                int categoryFirstIndex = 0;
                for (Category category : mListData) {
                    int size = category.getItemCount();
                    int categoryIndex = position - categoryFirstIndex;
                    if (categoryIndex < size) {
                        if (--categoryIndex >= 0)// 坐标--,标题不删除
                            category.removeItem(categoryIndex);
                        return;
                    }
                    categoryFirstIndex += size;
                }

            }

        }

        /**
         * Uses the same lookup and the same one-step index shift as removeItem, so a title row is
         * never replaced.
         */
        public void setItem(int position, RegistrationVo personVo) {
            if (mListData != null && (position >= 0 && position <= getCount())) {
                int categoryFirstIndex = 0;
                for (Category category : mListData) {
                    int size = category.getItemCount();
                    int categoryIndex = position - categoryFirstIndex;
                    if (categoryIndex < size) {
                        if (--categoryIndex >= 0)
                            category.setItem(categoryIndex, personVo);
                        return;
                    }
                    categoryFirstIndex += size;
                }

            }

        }

        /**
         * A position is a title exactly when it equals the offset where a group starts. With
         * groups of 3 and 2, positions 0 and 3 are titles and 1, 2 and 4 are records. Positions
         * outside the checked range also report a record row.
         */
        @Override
        public int getItemViewType(int position) {

            if (mListData != null && (position >= 0 && position <= getCount())) {
                int categoryFirstIndex = 0;
                for (Category category : mListData) {
                    int size = category.getItemCount();
                    int categoryIndex = position - categoryFirstIndex;
                    if (categoryIndex == 0) {
                        return TYPE_CATEGORY_ITEM;
                    }

                    categoryFirstIndex += size;
                }
            }
            return TYPE_PERSON_ITEM;

        }

        /**
         * Two types make the ListView keep separate recycle pools, so the convertView received in
         * each case below always comes from the matching layout.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Title rows only set their text. Record rows reuse a ViewHolder stored as the view's tag
         * and rebind every field, because recycled views still carry the previous record's state.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int itemViewType = getItemViewType(position);
            switch (itemViewType) {
                case TYPE_CATEGORY_ITEM:
                    if (convertView == null) {
                        convertView = LayoutInflater.from(m_Context).inflate(
                                R.layout.list_item_category, null);
                    }

                    TextView tvCategory = (TextView) convertView
                            .findViewById(R.id.list_item_category_tv_title);
                    String itemValue = (String) getItem(position);

                    tvCategory.setText(itemValue);
                    break;

                case TYPE_PERSON_ITEM:
                    ViewHolder holder;
                    if (convertView == null) {
                        holder = new ViewHolder();

                        convertView = LayoutInflater.from(m_Context).inflate(
                                R.layout.sign_fragment_main_item, parent, false);

                        holder.tvName = (TextView) convertView
                                .findViewById(R.id.sign_item_name);
                        holder.tvTime = (TextView) convertView
                                .findViewById(R.id.sign_item_time);
                        holder.tvAddr = (TextView) convertView
                                .findViewById(R.id.sign_item_addr);

                        holder.ivState = (ImageView) convertView
                                .findViewById(R.id.sign_item_state);
                        holder.ivHead = (RoundImageView) convertView
                                .findViewById(R.id.sign_item_photo);

                        holder.tvState = (TextView) convertView
                                .findViewById(R.id.sign_item_state_text);

                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }
                    RegistrationVo person = (RegistrationVo) getItem(position);

                    // Clears any background left on a recycled state icon.
                    holder.ivState.setBackgroundResource(0);
                    // State 3 (sending) starts the rotating icon only when no animation is already
                    // running. This way, a notifyDataSetChanged during an upload does not restart
                    // the spin on the same view.
                    if (person.getIsSync() == 3) {
                        Animation Anim = holder.ivState.getAnimation();
                        if (Anim == null || !Anim.hasStarted()) {
                            holder.ivState.setImageResource(R.drawable.sending);
                            Animation operatingAnim = AnimationUtils.loadAnimation(
                                    m_Context, R.anim.sending);
                            LinearInterpolator lin = new LinearInterpolator();
                            operatingAnim.setInterpolator(lin);

                            holder.ivState.startAnimation(operatingAnim);
                            holder.ivState.setVisibility(View.VISIBLE);
                            holder.tvState.setVisibility(View.VISIBLE);
                            holder.tvState.setText(R.string.sending);
                        }

                    } else if (person.getIsSync() == 1) {
                        Animation operatingAnim = holder.ivState.getAnimation();
                        if (operatingAnim != null && operatingAnim.hasStarted()) {// 防止动画未结束
                            holder.ivState.clearAnimation();
                        }

                        holder.ivState.setVisibility(View.INVISIBLE);
                        holder.tvState.setVisibility(View.INVISIBLE);
                    } else if (person.getIsSync() == 2 || person.getIsSync() == 0) {
                        Animation operatingAnim = holder.ivState.getAnimation();
                        if (operatingAnim != null && operatingAnim.hasStarted()) {// 防止动画未结束
                            holder.ivState.clearAnimation();
                        }

                        holder.ivState.setVisibility(View.VISIBLE);
                        holder.ivState.setImageResource(R.drawable.sendfail);
                        holder.tvState.setVisibility(View.VISIBLE);
                        holder.tvState.setText(R.string.send_fail);
                    }


                    // Records of the logged-in user use the app's own picture URL. Other users'
                    // records use the head URL copied from the noticestaff table when the record
                    // was stored, and no load is started when that URL is empty.
                    int nId = Integer.valueOf(person.getUserId());
                    if (oaApp.getUserID() == nId) {
                        imageLoader.displayImage(oaApp.getUserPicUrl(),
                                holder.ivHead, options);
                    } else {
                        if (!TextUtils.isEmpty(person.getHeadUrl())) {
                            imageLoader.displayImage(person.getHeadUrl(),
                                    holder.ivHead, options);
                        }
                    }

                    // getTime holds milliseconds (the tasks store server seconds times 1000), so
                    // it is divided by 1000 before TimeUtil.convertTime.
                    String strTime = TimeUtil.convertTime(person.getTime() / 1000);
                    holder.tvTime.setText(strTime);
                    holder.tvName.setText(person.getName());
                    // A record with an empty or null address shows "无地址".
                    if (TextUtils.isEmpty(person.getAddr())) {
                        holder.tvAddr.setText("无地址");
                    } else {
                        holder.tvAddr.setText(person.getAddr());
                    }

                    break;
            }

            return convertView;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.notifyDataSetChanged();

        }

    }

    /**
     * Does nothing when the fragment is detached, because getActivity then returns null.
     */
    private void backToHomeFragment() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.switchHome();
        }
    }

    /**
     * 从数据库中获取数据
     */
    private List<Category> getListFromDB(int limit) {
        // 分离日期
        String[] szCategory = new String[3];
        szCategory[0] = "本月";
        // The middle group's title comes from TimeUtil.getLastMonth; the other two titles are
        // fixed.
        szCategory[1] = TimeUtil.getLastMonth();
        szCategory[2] = "更早";

        Category categoryThisMonth = new Category(szCategory[0]);
        Category categoryLastMonth = new Category(szCategory[1]);
        Category categoryEarlier = new Category(szCategory[2]);
        List<Category> arrayList = new ArrayList<Category>();


        // 从数据中读取,时间(本月,上个月,更早)
        long lgToday = System.currentTimeMillis();

        // Month boundaries as timestamps, compared directly with the millisecond lgTime of each
        // row.
        long lgThisMonth = DateUtil.getFirstDayOfThisMonthTimeStamp();
        long lgLastMonth = DateUtil.getFirstDayOfLastMonthTimeStamp();

        SelectStatement ss = new SelectStatement();
        ss.from("registration");


        // The leading minus orders rows by lgTime from newest to oldest. The loop below relies on
        // this so that the last row it sees is the oldest.
        OrderBy orderBy = new OrderBy("-lgTime");
        ss.orderBy(orderBy);


        Limit dbLimit = new Limit(limit);
        ss.limit(dbLimit);

        try {
            if (DbAdapter != null) {
                DbAdapter.open();
                Cursor cursor = DbAdapter.query(ss);
                List<RegistrationVo> alPersons = CreateVoBySqlite.cursor2VOList(
                        cursor, RegistrationVo.class);
                if (cursor != null) {
                    cursor.close();
                }
                DbAdapter.close();

                if (alPersons.size() == 0) {
                    return null;
                } else {
                    // A row later than the start of this month and before now goes to 本月. A row
                    // between the start of last month and the start of this month goes to the
                    // last-month group. Everything else, such as older rows, goes to 更早.
                    for (RegistrationVo person : alPersons) {
                        long nTime = person.getTime();
                        if (nTime > lgThisMonth && nTime < lgToday) {
                            categoryThisMonth.addItem(person);
                        } else if (nTime > lgLastMonth && nTime < lgThisMonth) {
                            categoryLastMonth.addItem(person);
                        } else {
                            categoryEarlier.addItem(person);
                        }

                        // These are overwritten on every pass, so the values kept come from the
                        // oldest row read.
                        mStrMinSignId = person.getSignId();
                        mLgMinTime = person.getTime();
                    }
                }

            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        // The group order is fixed, and addListForPullUp reads the groups back by index 0, 1 and
        // 2.
        arrayList.add(categoryThisMonth);
        arrayList.add(categoryLastMonth);
        arrayList.add(categoryEarlier);

        return arrayList;
    }

    /**
     * 服务器获取签到列表AsyncTask
     */
    class GetSignListTask extends
            AsyncTask<String, Integer, List<Category>> {
        /**
         * Shared by doInBackground and the REFRESH_LIST case in onProgressUpdate. REFRESH_LIST is
         * published only after alist has been checked to be non-null.
         */
        private List<Category> alist = new ArrayList<Category>();
        /**
         * Shown only when the first load finds the table empty, and dismissed in onPostExecute.
         */
        private ProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected List<Category> doInBackground(String... params) {

            // Each task builds its own client with the timeouts above and shuts it down in
            // finally, so tasks never share connections.
            BasicHttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, REQUEST_TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
            HttpClient httpClient = new DefaultHttpClient(httpParams);
            HttpContext localContext = new BasicHttpContext();
            StringBuffer sbUrl = new StringBuffer();
            sbUrl.append("http://rest.oa.example/");
            sbUrl.append("?mod=location&fun=get_list&versions=");
            sbUrl.append(oaApp.getVersion());
            sbUrl.append("&user_id=");
            sbUrl.append(oaApp.getUserID());
            sbUrl.append("&rand_code=");
            sbUrl.append(oaApp.getRandCode());
            sbUrl.append("&limit=5");// 下拉刷新只加载5条
            sbUrl.append("&stype=");
            sbUrl.append(3);

            String url = sbUrl.toString();

            try {
                // Waits 200 ms before any database or network work.
                Thread.sleep(200);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            // 如果是第一次获取数据。先从数据库中获取
            if (params.length == 0) {
                alist = getListFromDB(20);
                if (alist == null) {
                    // 数据为空,显示ProgressBar
                    publishProgress(SET_PROGRESSBAR);
                }
            } else {
                alist = null;
            }

            // 提示本地数据加载完毕
            if (alist != null) {
                Log.d(TAG, "本地加载数据");
                publishProgress(REFRESH_LIST);
            }

            HttpGet httpGet = new HttpGet(url);
            // A cancelled task skips the request and returns null, so onPostExecute keeps the
            // current list.
            if (isCancelled()) {
                publishProgress(CANCELLED);
                return null;
            }
            try {
                HttpResponse response = httpClient.execute(httpGet,
                        localContext);
                // On a non-200 status the request is aborted and alist is returned. That is the
                // cached list on a first load, or null on a pull-down, which leaves the list
                // unchanged.
                if (response.getStatusLine().getStatusCode() != 200) {
                    httpGet.abort();
                } else {
                    try {
                        // 根据返回的code值来判断如何显示内容
                        String HttpReturn = EntityUtils.toString(response
                                .getEntity());
                        JSONObject objCode = new JSONObject(HttpReturn);
                        int nCode = objCode.optInt("code");

                        // list_info is an object keyed by server sign id. Each entry is merged
                        // into the table, and the list is then re-read from the table, so locally
                        // stored records of any sync state stay in the list beside the server
                        // ones.
                        if (nCode == 40200) {
                            // 获取签到列表成功
                            String strList = objCode.optString("list_info");

                            Log.d(TAG, "下拉线程成功获取数据");

                            try {
                                JSONObject objList = new JSONObject(strList);
                                // The key becomes the record's sign id. The value is read as a
                                // string and parsed again into its own object.
                                for (Iterator<?> it = objList.keys(); it.hasNext(); ) {
                                    Registration rs = new Registration();
                                    String key = it.next().toString();
                                    String value = objList.getString(key);
                                    JSONObject obj = new JSONObject(value);

                                    // The server sends seconds and the table keeps milliseconds,
                                    // so for example 1500 becomes 1500000.
                                    long lgTime = obj.optLong("time") * 1000;
                                    rs.setSignId(key);
                                    rs.setTime(lgTime);
                                    rs.setTitle(obj.optString("title"));
                                    rs.setAddr(obj.optString("address"));
                                    rs.setName(obj.optString("username"));
                                    rs.setUserId(obj.optString("user_id"));

                                    // Copied from the local staff table; the result is null when
                                    // that staff member is not stored.
                                    String head_url = queryHeadUrlById(rs.getUserId());
                                    rs.setHeadUrl(head_url);
                                    rs.setIsFull(0);
                                    rs.setIsSync(1);// 1表示已提交成功
                                    // A missing latitude comes back from optString as an empty
                                    // string, and Double.valueOf then throws, so 0 is stored
                                    // instead. Longitude is handled the same way.
                                    try {
                                        rs.setLatitude(Double.valueOf(obj
                                                .optString("latitude")));
                                    } catch (Exception e) {
                                        rs.setLatitude(Double.valueOf(0));
                                    }
                                    try {
                                        rs.setLongitude(Double.valueOf(obj
                                                .optString("longitude")));
                                    } catch (Exception e) {
                                        rs.setLongitude(Double.valueOf(0));
                                    }
                                    // A new sign id is saved as a new row; a sign id already in
                                    // the table only has its head URL updated.
                                    insertDb(rs);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // 获取成功才做此操作
                            alist = getListFromDB(20);

                            // This code has no case in onProgressUpdate; the list change happens
                            // in onPostExecute with the returned alist.
                            publishProgress(GET_LIST_SUCCESS);
                        } else if (nCode == 50501) {
                            // 请升级
                            publishProgress(WRONG_VERSION);
                        } else if (nCode == 40300) {
                            // 错误验证码,要重新登录
                            publishProgress(WRONG_CODE);
                        } else if (nCode == 40201) {
                            // 清空数据库
                            clearTable();
                            publishProgress(NO_DATA);

                        } else if (nCode == 40403) {
                            publishProgress(WRONG_CODE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "下拉线程捕获到异常,return");
                        publishProgress(SERVER_ERROR);
                        return null;
                    }

                }

            } catch (UnknownHostException e1) {
                e1.printStackTrace();
                Log.e(TAG, "下拉线程捕获到未知异常,return");
                publishProgress(NETWORK_ERROR);
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "下拉线程捕获到异常,return");
                publishProgress(SERVER_ERROR);
                return null;
            } finally {
                // Runs on every path, including the early returns, so each task's client always
                // releases its connections.
                httpClient.getConnectionManager().shutdown();
            }

            return alist;
        }

        /**
         * Runs on the UI thread. In this task WRONG_CODE and SERVER_ERROR show the same text.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            switch (progress[0]) {
                case WRONG_VERSION:
                    Toast.makeText(mContext, "版本错误", Toast.LENGTH_LONG).show();
                    break;
                case WRONG_CODE:
                    Toast.makeText(mContext, "网络连接错误", Toast.LENGTH_LONG).show();
                    break;
                case NETWORK_ERROR:
                    Toast.makeText(mContext, "网络错误", Toast.LENGTH_LONG).show();
                    break;
                case SERVER_ERROR:
                    Toast.makeText(mContext, "网络连接错误", Toast.LENGTH_LONG).show();
                    break;
                // Rebinds a new adapter over the cached groups. setRefreshing shows the refresh
                // header while the network part is still running.
                case REFRESH_LIST:
                    alCategory.clear();
                    alCategory.addAll(alist);
                    adapter = new MyAdapter(mContext, alCategory);
                    actualListView.setAdapter(adapter);
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                    // 保证数据在最上面,并不影响
                    mPullRefreshListView.setRefreshing();
                    break;
                // Uses getActivity(), because a dialog needs an activity window; the application
                // context held in mContext cannot host it.
                case SET_PROGRESSBAR:
                    // 显示progressBar
                    mProgressDialog = ProgressDialog.show(getActivity(), "",
                            "正在加载...", true);
                    break;
                // Turns off pull-up after the server reports no records.
                case NO_DATA:

                    mLoadMore = false;
                    Toast.makeText(mContext, "无数据", Toast.LENGTH_LONG).show();
                    break;
                case CANCELLED:
                default:
                    break;
            }
        }

        /**
         * A null result (errors, cancellation, or a pull-down that got no list) keeps the current
         * list. The refresh header, the guard flag, the pull-up scroll row and the progress dialog
         * are always reset.
         */
        @Override
        protected void onPostExecute(List<Category> result) {

            if (result != null) {
                Log.d(TAG, "下拉刷新更新列表");
                alCategory.clear();
                alCategory.addAll(result);
                adapter = new MyAdapter(mContext, alCategory);
                actualListView.setAdapter(adapter);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                // Pull-up paging is enabled only after a successful full list, because only then
                // is the paging cursor set.
                mLoadMore = true;
            }
            mPullRefreshListView.onRefreshComplete();
            mIsRefreshing = false;
            mListPosition = 0;

            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    // 根据id获取头像url
    public String queryHeadUrlById(String id) {
        String url = null;
        SelectStatement ss = new SelectStatement();
        ss.from("noticestaff");

        Where where = new Where();
        where.and(new Statement("staffId", "=", id));
        ss.where(where);
        if (DbAdapter != null) {
            DbAdapter.open();
            Cursor cursor = DbAdapter.query(ss);
            if (cursor != null && cursor.moveToFirst()) {
                url = cursor.getString(cursor
                        .getColumnIndexOrThrow("portraitUrl"));
            }

            if (cursor != null) {
                cursor.close();
            }
            DbAdapter.close();

        }
        return url;
    }

    /**
     * Looks up the sign id first, so fetching the same record again never adds a second row. An
     * existing row only gets its head URL rewritten; its other stored fields keep their values.
     */
    public void insertDb(Registration person) {
        SelectStatement ss = new SelectStatement();
        ss.from("registration");

        Where where = new Where();
        where.and(new Statement("strSignId", "=", person.getSignId()));
        ss.where(where);
        if (DbAdapter != null) {
            DbAdapter.open();
            Cursor cs = DbAdapter.query(ss);
            if (cs.moveToNext()) {
                cs.close();
                ContentValues cv = new ContentValues();
                cv.put("strHeadUrl", person.getHeadUrl());
                DbAdapter.doInsertOrUpdate("registration", cv, where);

                DbAdapter.close();
            } else {
                cs.close();
                person.save(mContext);
                DbAdapter.close();
            }
        }
    }

    /**
     * 清空表
     */
    public void clearTable() {

        Where where = new Where();
        where.and(new Statement("mId", ">", 0));

        DbAdapter.open();
        DbAdapter.delete("registration", where);
        DbAdapter.close();
    }

    /**
     * 根据时间戳删除
     */
    public void delDate(RegistrationVo person) {
        Where where = new Where();
        where.and(new Statement("lgTime", "=", String.valueOf(person.getTime())));

        DbAdapter.open();
        DbAdapter.delete("registration", where);
        DbAdapter.close();
    }

    /**
     * 上拉加载更多
     */
    class PullUpTask extends
            AsyncTask<String, Integer, List<Category>> {
        private List<Category> alist = new ArrayList<Category>();

        @Override
        protected void onPreExecute() {
            mListPosition += 10;
        }

        @Override
        protected List<Category> doInBackground(String... params) {
            // With pull-up disabled, no query runs and the result is null, but onPostExecute still
            // ends the refresh and scrolls.
            if (mLoadMore) {
                BasicHttpParams httpParams = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParams, REQUEST_TIMEOUT);
                HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
                HttpClient httpClient = new DefaultHttpClient(httpParams);
                HttpContext localContext = new BasicHttpContext();
                StringBuffer sbUrl = new StringBuffer();
                sbUrl.append("http://rest.oa.example/");
                sbUrl.append("?mod=location&fun=get_list&versions=");
                sbUrl.append(oaApp.getVersion());
                sbUrl.append("&user_id=");
                sbUrl.append(oaApp.getUserID());
                sbUrl.append("&rand_code=");
                sbUrl.append(oaApp.getRandCode());

                sbUrl.append("&stype=");
                sbUrl.append(3);

                sbUrl.append("&limit=10");
                sbUrl.append("&maxid=");
                // Sends the oldest sign id loaded so far, taken from the last database read.
                sbUrl.append(mStrMinSignId);
                String url = sbUrl.toString();

                // The local query comes first; a null return means no rows older than mLgMinTime
                // are stored, and only then is the server asked.
                alist = addListForPullUp();
                if (alist == null) {//alist为null从服务器获取数据
                    HttpGet httpGet = new HttpGet(url);
                    try {
                        HttpResponse response = httpClient.execute(httpGet,
                                localContext);
                        if (response.getStatusLine().getStatusCode() != 200) {
                            httpGet.abort();
                        } else {

                            // A cancelled task stops before the body is read and returns null.
                            if (isCancelled()) {
                                publishProgress(CANCELLED);
                                return null;
                            } else {
                                try {
                                    String HttpReturn = EntityUtils.toString(response
                                            .getEntity());
                                    JSONObject objCode = new JSONObject(HttpReturn);
                                    int nCode = objCode.optInt("code");

                                    if (nCode == 40200) {
                                        // 获取签到列表成功
                                        String strList = objCode
                                                .optString("list_info");

                                        Log.d(TAG, "上拉增多线程成功获取数据");

                                        try {
                                            JSONObject objList = new JSONObject(
                                                    strList);
                                            for (Iterator<?> it = objList.keys(); it.hasNext(); ) {
                                                Registration rs = new Registration();
                                                String key = it.next().toString();
                                                String value = objList.getString(key);
                                                JSONObject obj = new JSONObject(
                                                        value);
                                                long lgTime = obj.optLong("time") * 1000;
                                                rs.setSignId(key);
                                                rs.setTime(lgTime);
                                                rs.setTitle(obj.optString("title"));
                                                rs.setAddr(obj.optString("address"));
                                                rs.setName(obj.optString("username"));
                                                rs.setUserId(obj
                                                        .optString("user_id"));

                                                String head_url = queryHeadUrlById(rs
                                                        .getUserId());
                                                rs.setHeadUrl(head_url);
                                                rs.setIsFull(0);
                                                rs.setIsSync(1);// 1表示已提交成功
                                                try {
                                                    rs.setLatitude(Double.valueOf(obj.optString("latitude")));
                                                } catch (Exception e) {
                                                    rs.setLatitude(Double.valueOf(0));
                                                }
                                                try {
                                                    rs.setLongitude(Double.valueOf(obj.optString("longitude")));
                                                } catch (Exception e) {
                                                    rs.setLongitude(Double.valueOf(0));
                                                }
                                                insertDb(rs);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        // 获取成功才做此操作
                                        alist = addListForPullUp();

                                        publishProgress(GET_LIST_SUCCESS);

                                    } else if (nCode == 50501) {
                                        // 请升级
                                        publishProgress(WRONG_VERSION);
                                    } else if (nCode == 40300) {
                                        // 错误验证码
                                        publishProgress(WRONG_CODE);
                                    } else if (nCode == 40201) {
                                        // 40201 returns null. The NO_DATA case turns off pull-up
                                        // and changes the bottom label, so later pulls run no
                                        // query. Any other code publishes nothing and returns
                                        // null, because alist is still null from the first query.
                                        publishProgress(NO_DATA);
                                        return null;
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "上拉线程捕获到异常,return");
                                    e.printStackTrace();
                                    publishProgress(SERVER_ERROR);
                                    return null;
                                }
                            }

                        }

                    } catch (UnknownHostException e1) {
                        e1.printStackTrace();
                        Log.e(TAG, "上拉线程捕获到未知异常,return");
                        publishProgress(NETWORK_ERROR);
                        return null;
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "上拉线程捕获到异常,return");
                        publishProgress(SERVER_ERROR);
                        return null;
                    } finally {
                        httpClient.getConnectionManager().shutdown();
                    }
                }
            } else {
                alist = null;
            }


            return alist;
        }

        /**
         * Runs on the UI thread; unlike GetSignListTask, this task's WRONG_CODE text asks the user
         * to log out.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            switch (progress[0]) {
                case WRONG_VERSION:
                    Toast.makeText(mContext, "版本错误", Toast.LENGTH_LONG).show();
                    break;
                case WRONG_CODE:
                    Toast.makeText(mContext, "验证码错误,请登出", Toast.LENGTH_LONG)
                            .show();
                    break;
                case SERVER_ERROR:
                    Toast.makeText(mContext, "网络错误", Toast.LENGTH_LONG).show();
                    break;
                case NETWORK_ERROR:
                    Toast.makeText(mContext, "网络错误", Toast.LENGTH_LONG).show();
                    break;
                case NO_DATA:
                    mLoadMore = false;
                    mPullRefreshListView.getLoadingLayoutProxy(false, true)
                            .setPullLabel("已显示全部内容");
                    break;
                case CANCELLED:
                default:
                    break;
            }
        }

        /**
         * The result holds copies of the shown groups with older rows appended. alCategory is
         * refilled with those group objects and the adapter is built on the result. The scroll to
         * mListPosition happens even when the result is null.
         */
        @Override
        protected void onPostExecute(List<Category> result) {
            if (result != null) {

                alCategory.clear();
                alCategory.addAll(result);
                adapter = new MyAdapter(mContext, result);
                actualListView.setAdapter(adapter);

                if (adapter != null) {
                    Log.d(TAG, "上拉增多更新列表");
                    adapter.notifyDataSetChanged();

                }
            }

            mPullRefreshListView.onRefreshComplete();
            actualListView.setSelection(mListPosition);

            mIsRefreshing = false;
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * 上拉获取过去数据
     */
    public List<Category> addListForPullUp() {
        List<Category> arrayList = new ArrayList<Category>();
        // 复制分组再追加，列表正在显示的分组不在后台线程中修改
        for (Category category : alCategory) {
            Category copy = new Category(category.getmCategoryName());
            for (int i = 1; i < category.getItemCount(); i++) {
                copy.addItem(category.getItem(i));
            }
            arrayList.add(copy);
        }
        Category categoryThisMonth = arrayList.get(0);
        Category categoryLastMonth = arrayList.get(1);
        Category categoryEarlier = arrayList.get(2);

        // 从数据中读取,时间(本月,上个月,更早)
        long lgToday = System.currentTimeMillis();

        long lgThisMonth = DateUtil.getFirstDayOfThisMonthTimeStamp();
        long lgLastMonth = DateUtil.getFirstDayOfLastMonthTimeStamp();

        SelectStatement ss = new SelectStatement();
        ss.from("registration");

        Where where = new Where();
        where.and(new Statement("lgTime", "<", mLgMinTime));
        ss.where(where);

        OrderBy orderBy = new OrderBy("-lgTime");
        ss.orderBy(orderBy);

        Limit limit = new Limit(10);
        ss.limit(limit);

        if (DbAdapter != null) {
            DbAdapter.open();
            Cursor cursor = DbAdapter.query(ss);
            List<RegistrationVo> alPersons = CreateVoBySqlite.cursor2VOList(
                    cursor, RegistrationVo.class);
            if (cursor != null) {
                cursor.close();
            }
            DbAdapter.close();

            if (alPersons.size() <= 0) {
                return null;
            }

            for (RegistrationVo person : alPersons) {
                long nTime = person.getTime();
                if (nTime > lgThisMonth && nTime < lgToday) {
                    categoryThisMonth.addItem(person);
                } else if (nTime > lgLastMonth && nTime < lgThisMonth) {
                    categoryLastMonth.addItem(person);
                } else {
                    categoryEarlier.addItem(person);
                }

                mStrMinSignId = person.getSignId();
                mLgMinTime = person.getTime();
            }
        }


        return arrayList;
    }

    /**
     * Holds a record row's views in the row's tag, so rebinding skips the findViewById lookups.
     */
    static class ViewHolder {
        public TextView tvTime;
        public ImageView ivState;
        public ImageView ivGps;
        public RoundImageView ivHead;
        public TextView tvAddr;
        public TextView tvName;
        public TextView tvState;
    }


    /**
     * 拼接发送签到记录到服务器的url
     */
    public String getSendSignUrl(RegistrationVo sign) {
        StringBuffer sbUrl = new StringBuffer();
        sbUrl.append("http://rest.oa.example/");
        sbUrl.append("?mod=location&fun=addsign&versions=");
        sbUrl.append(oaApp.getVersion());
        sbUrl.append("&user_id=");
        sbUrl.append(oaApp.getUserID());
        sbUrl.append("&rand_code=");
        sbUrl.append(oaApp.getRandCode());

        sbUrl.append("&location_value[title]=");
        try {
            sbUrl.append(URLEncoder.encode(String.valueOf(sign.getTitle()),
                    "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        sbUrl.append("&location_value[time]=");
        long lTime = sign.getTime() / 1000;
        sbUrl.append(lTime);
        sbUrl.append("&location_value[latitude]=");
        sbUrl.append(sign.getLatitude());
        sbUrl.append("&location_value[longitude]=");
        sbUrl.append(sign.getLongitude());
        sbUrl.append("&location_value[address]=");
        try {
            sbUrl.append(URLEncoder.encode(sign.getAddr() == null ? "" : sign.getAddr(),
                    "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        sbUrl.append("&location_value[content]=");
        try {
            sbUrl.append(URLEncoder.encode(String.valueOf(sign.strRemarks),
                    "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        sbUrl.append("&stype=");
        sbUrl.append(3);

        // URLEncoder already turns a space into "+" and a newline into "%0A", so these
        // replacements only act on the parts added without encoding, such as the version, the rand
        // code and the coordinates.
        return sbUrl.toString().replaceAll(" ", "%20")
                .replace("\n", "%0A");
    }

    /**
     * 发送签到记录到服务器AsyncTask
     */
    class SendSignTask extends
            AsyncTask<RegistrationVo, Integer, List<Category>> {
        private RegistrationVo person;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected List<Category> doInBackground(
                RegistrationVo... params) {
            // 0 means the upload succeeded; any failure path sets 1, which later marks the row as
            // failed.
            int nReturn = 0;
            person = params[0];

            BasicHttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, REQUEST_TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
            HttpClient httpClient = new DefaultHttpClient(httpParams);
            HttpContext localContext = new BasicHttpContext();

            String url = getSendSignUrl(person);
            final HttpGet httpGet = new HttpGet(url);
            try {
                HttpResponse response = httpClient.execute(httpGet, localContext);
                if (response.getStatusLine().getStatusCode() != 200) {
                    httpGet.abort();
                    nReturn = 1;
                } else {
                    try {
                        String HttpReturn = EntityUtils.toString(response
                                .getEntity());
                        JSONObject objCode = new JSONObject(HttpReturn);
                        int nCode = objCode.optInt("code");

                        // On 40200 the id returned by the server becomes the record's sign id, and
                        // updateSign stores it with state 1.
                        if (nCode == 40200) {
                            String result = objCode.optString("id");
                            person.setSignId(result);

                            // 如果发送到服务器成功,将本地数据库中的同步状态变更为 ：已同步
                            updateSign(person);
                        } else if (nCode == 50501) {
                            // 请升级
                            nReturn = 1;
                            publishProgress(WRONG_VERSION);
                        } else if (nCode == 40300) {
                            // 错误验证码
                            nReturn = 1;
                            publishProgress(WRONG_CODE);
                        } else if (nCode == 99999) {
                            nReturn = 1;
                            publishProgress(TEST_CODE);
                        } else {
                            nReturn = 1;
                            publishProgress(NETWORK_ERROR);
                        }

                    } catch (JSONException e) {

                        e.printStackTrace();
                        nReturn = 1;
                    }
                }

            } catch (UnknownHostException e1) {
                e1.printStackTrace();
                Log.e(TAG, "发送线程捕获到未知异常,return");
                nReturn = 1;

                publishProgress(NETWORK_ERROR);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "发送线程捕获到异常,return");
                publishProgress(SERVER_ERROR);
                nReturn = 1;
            } finally {
                httpClient.getConnectionManager().shutdown();
            }

            //添加签到的后台任务 上传服务器失败,更改表内的状态值
            if (nReturn == 1) {
                updateSignFail(person);
            }


            // The table read replaces the in-memory state, including the state 3 that a resend
            // set, with the stored state. It returns null when the table is empty, and in that
            // case onPostExecute keeps the list.
            return getListFromDB(20);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            switch (progress[0]) {
                case WRONG_VERSION:
                    Toast.makeText(mContext, "版本错误", Toast.LENGTH_LONG).show();
                    break;
                case WRONG_CODE:
                    Toast.makeText(mContext, "验证码错误,请登出", Toast.LENGTH_LONG)
                            .show();
                    break;
                case NETWORK_ERROR:
                    Toast.makeText(mContext, "网络错误", Toast.LENGTH_LONG).show();
                    break;
                case SERVER_ERROR:
                    Toast.makeText(mContext, "网络错误", Toast.LENGTH_LONG).show();
                    break;
                case TEST_CODE:
                    Toast.makeText(mContext, "对不起,您使用的是体验账号,不可以添加,删除或修改信息!", Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }

        /**
         * Does not touch mIsRefreshing or the refresh header, because an upload is not a pull
         * gesture.
         */
        @Override
        protected void onPostExecute(List<Category> result) {
            if (result != null) {

                alCategory.clear();
                alCategory.addAll(result);
                adapter = new MyAdapter(mContext, result);
                actualListView.setAdapter(adapter);

                if (adapter != null) {
                    Log.d(TAG, "发送签到更新列表");
                    adapter.notifyDataSetChanged();

                }
            }

        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Rows are matched by lgTime rather than by sign id, because the sign id written here is the
     * one just returned by the server. The sync state becomes 1.
     */
    public void updateSign(RegistrationVo person) {
        ContentValues cv = new ContentValues();
        cv.put("strSignId", person.getSignId());
        // 1表示已提交成功
        cv.put("nIsSync", "1");
        Where where = new Where();
        where.and(new Statement("lgTime", "=", String.valueOf(person.getTime())));

        if (DbAdapter != null) {
            DbAdapter.open();
            DbAdapter.doInsertOrUpdate("registration", cv, where);
            DbAdapter.close();
        }
    }

    /**
     * Changes only nIsSync, to 2, on every row with the record's lgTime.
     */
    public void updateSignFail(RegistrationVo person) {
        ContentValues cv = new ContentValues();
        // 2表示发送失败
        cv.put("nIsSync", "2");
        Where where = new Where();
        where.and(new Statement("lgTime", "=", String.valueOf(person.getTime())));
        if (DbAdapter != null) {
            DbAdapter.open();
            DbAdapter.doInsertOrUpdate("registration", cv, where);
            DbAdapter.close();
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (this.getView() != null) {
            this.getView().setVisibility(menuVisible ? View.VISIBLE : View.GONE);

            if (menuVisible && ((MainActivity) getActivity()).myApp.SignRefreshOrNo == true) {
                ((MainActivity) getActivity()).myApp.SignRefreshOrNo = false;
                mIsRefreshing = true;
                GetSignListTask listTask = new GetSignListTask();
                listTask.execute();
            }
        }
    }

}
