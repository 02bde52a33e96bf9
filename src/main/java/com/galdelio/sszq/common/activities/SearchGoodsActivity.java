/*
 * Lists the price rows of one price-check question and lets the user narrow them by a two-level
 * category taken from each row's filter types, by a keyword search, or by opening a scanner.
 * loadData reads the question and its sorted rows on a worker thread and builds per-category name
 * sets and counts there. A Handler on the calling thread then wires the category popups, scan
 * button and labels. allRows holds every loaded row, while displayRows is the list given to the
 * adapter, which filterRows, searchRows and resetFilter refill in place. Opening a row starts a
 * price-check screen whose result either removes that row or triggers a reload that reapplies the
 * current filter or search.
 */
package com.galdelio.sszq.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.galdelio.sszq.common.R;
import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.common.view.xListView.PullToRefreshSwipeMenuListView;
import com.galdelio.sszq.common.adapters.PriceRowAdapter;
import com.galdelio.sszq.common.data.PriceRowDao;
import com.galdelio.sszq.common.data.QuestionManager;
import com.galdelio.sszq.common.entities.PriceRow;
import com.galdelio.sszq.common.entities.Question;
import com.galdelio.sszq.common.widgets.ClassPopupWindow;
import com.galdelio.sszq.common.widgets.LoadingDialog;
import com.galdelio.common.util.ScreenUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SearchGoodsActivity extends SSZQBaseActivity implements PullToRefreshSwipeMenuListView.XListViewListener {

    /**
     * Both request codes get the same handling in onActivityResult; any other code is passed to
     * the superclass.
     */
    private static final int REQUEST_SCANNER = 101;
    private static final int REQUEST_PRICE_CHECK = 100;

    private String activityId;
    private long questionPrimaryKey;
    private Question question;

    private String uaName;
    private String fileDir;
    private int photoSize;
    private boolean isPreview;
    private boolean disableOperation;

    /**
     * Every row of the question in the DAO's sorted order; a reload reassigns it, and only a row
     * deletion changes it in place.
     */
    private List<PriceRow> allRows = new ArrayList<>();
    /**
     * Handed to the adapter in initViews, so it is only cleared and refilled in place, each time
     * followed by notifyDataSetChanged.
     */
    private List<PriceRow> displayRows = new ArrayList<>();
    private PriceRowAdapter adapter;

    /**
     * Parallel to firstClassCounts: index i of that list holds the number of rows whose first
     * filter type is the name at index i here.
     */
    private List<String> firstClassNames;
    private List<Integer> firstClassCounts;
    private String selectedFirstClass;
    /**
     * Class display name plus total row count, such as "Brand(42)"; written back to the view
     * whenever the category selection is cleared.
     */
    private String firstClassLabel;
    ClassPopupWindow firstClassPopup;
    /**
     * First class name to a map of second class name to row count; a first class with no
     * second-level rows has no entry.
     */
    private HashMap<String, HashMap<String, Integer>> secondClassCounts;
    private String selectedSecondClass;
    private String secondClassLabel;
    ClassPopupWindow secondClassPopup;
    /**
     * Set once any row has a non-null second filter type; decides whether the second-level
     * selector is shown.
     */
    private boolean hasSecondClass;
    /**
     * First class name to its set of second class names; every first class seen has an entry, even
     * an empty one, and its keys become firstClassNames.
     */
    private HashMap<String, Set> firstToSecondNames;

    TextView backButton;
    TextView scanButton;
    TextView titleView;
    EditText searchInput;
    TextView clearSearchView;
    ImageView searchButton;
    TextView firstClassView;
    TextView secondClassView;
    ImageView maskView;
    LinearLayout categoryLayout;

    PullToRefreshSwipeMenuListView goodsList;

    View footerView;

    @Override
    public void readIntent() {
        // Not cancelable, so the back key cannot dismiss it while the background load is still
        // running.
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCancelable(false);

        activityId = getIntent().getStringExtra("activity_id");
        questionPrimaryKey = getIntent().getLongExtra("questionPrimaryKey", 0);
        uaName = getIntent().getStringExtra("ua_name");
        // Missing extras fall back to a photo size of 150, a key of 0, and the current isPreview
        // value, which is false on a fresh instance.
        photoSize = getIntent().getIntExtra("photo_size", 150);
        isPreview = getIntent().getBooleanExtra("isPreview", isPreview);
        fileDir = getIntent().getStringExtra("file_dir");
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.act_goods_search);

        categoryLayout = (LinearLayout) findViewById(R.id.llCategory);
        backButton = (TextView) findViewById(R.id.tvDefaultHeaderLeft);
        backButton.setBackgroundResource(R.drawable.button_back_light);
        backButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                finish();
            }
        });
        titleView = (TextView) findViewById(R.id.tvDefaultHeaderTitle);
        titleView.setText(R.string.goods_list);
        firstClassView = (TextView) findViewById(R.id.tvFirstClass);
        secondClassView = (TextView) findViewById(R.id.tvSecondClass);

        goodsList = (PullToRefreshSwipeMenuListView) findViewById(R.id.lvGoods);
        goodsList.setXListViewListener(this);
        adapter = new PriceRowAdapter(this, displayRows);
        goodsList.setAdapter(adapter);

        goodsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions are one ahead of displayRows indexes, so position 1 maps to index
                // 0; position 0 and the footer position past the end are ignored.
                if (displayRows.size() > 0 && position > 0 && position <= displayRows.size()) {
                    // 如果是重答状态，则需判断是否开启重做
                    if (question.getStatus().equals("redo") && !question.isStartRedo()) {
                        Toast.makeText(context, getString(R.string.click_redo_button), Toast.LENGTH_SHORT).show();
                    } else {
                        // Undo the one-position offset to reach the tapped row.
                        PriceRow displayPriceRow = displayRows.get(position - 1);
                        // 确保当前的priceRow为最新版本
                        PriceRow priceRow = PriceRowDao.getInstance().findMatchingRow(displayPriceRow, activityId, question.getQuestion_id());

                        Intent intent = new Intent(context, PriceCheckActivity.class);
                        intent.putExtra("activity_id", activityId);
                        intent.putExtra("question_id", question.getQuestion_id());
                        intent.putExtra("ua_name", uaName);
                        if (location != null) intent.putExtra("poi_name", location);
                        intent.putExtra("photo_size", photoSize);
                        // Same rule as disableOperation: preview mode or a submit, passed or
                        // unpassed status makes the next screen read-only.
                        intent.putExtra("isDisableOperation", isPreview || question.getStatus().equals("submit")
                                || question.getStatus().equals("passed") || question.getStatus().equals("unpassed"));
                        intent.putExtra("file_dir", fileDir);
                        intent.putExtra("isScan", false);
                        intent.putExtra("priceRow", priceRow);
                        intent.putExtra("currentIndex", position - 1);

                        // Ids of the rows currently displayed, in display order, so that
                        // currentIndex points into this list and the next screen can step through
                        // the filtered set; each id is narrowed to int for the integer list extra.
                        ArrayList<Integer> priceRowIdList = new ArrayList<>();
                        for (PriceRow pr : displayRows) {
                            priceRowIdList.add((int) pr.getId());
                        }
                        intent.putIntegerArrayListExtra("priceRowIdList", priceRowIdList);

                        startActivityForResult(intent, REQUEST_PRICE_CHECK);
                    }
                }
            }
        });

        searchInput = (EditText) findViewById(R.id.etSearchKey);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action runs a search; returning false for other
                // actions leaves their default handling in place.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchRows();
                    return true;
                }
                return false;
            }
        });
        clearSearchView = (TextView) findViewById(R.id.tvClearSearch);
        clearSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the search also drops any category choice and shows every row again.
                resetFilter();
            }
        });
        searchButton = (ImageView) findViewById(R.id.ivSearch);
        searchButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                searchRows();
            }
        });
        scanButton = (TextView) findViewById(R.id.tvDefaultHeaderRight);
        maskView = (ImageView) findViewById(R.id.ivMask);

        // Inflated with the list as parent only for its layout params, then added as the footer
        // that the item-click guard skips.
        footerView = LayoutInflater.from(this).inflate(R.layout.divider, goodsList, false);
        goodsList.addFooterView(footerView);
    }

    @Override
    public void loadData() {
        // Shown before the worker starts and dismissed at the end of handleMessage once the views
        // are set up.
        loadingDialog.show();
        // Created on the thread that calls loadData, so handleMessage runs on that thread's looper
        // after the worker has assigned question and allRows.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (isPreview || question.getStatus().equals("submit")
                        || question.getStatus().equals("passed")
                        || question.getStatus().equals("unpassed")) {
                    disableOperation = true;
                } else {
                    disableOperation = false;
                }

                resetFilter();

                // The category bar appears only when the question defines class display names;
                // otherwise it is hidden and no popups are opened.
                if (question.getPrice_content().getClass_display_names().size() > 0) {
                    firstClassView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The drop-down sits 10 dp below the view, converted to pixels; at
                            // density 2.0 that is 20 px.
                            firstClassPopup.showAsDropDown(firstClassView, 0, (int) (10 * ScreenUtil.getDensity(context)));
                            maskView.setVisibility(View.VISIBLE);
                        }
                    });
                    secondClassView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The second popup opens only after a first class is chosen, since its
                            // data is filled in by that choice.
                            if (!TextUtils.isEmpty(selectedFirstClass)) {
                                secondClassPopup.showAsDropDown(secondClassView, 0, (int) (10 * ScreenUtil.getDensity(context)));
                                maskView.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                } else {
                    categoryLayout.setVisibility(View.GONE);
                }

                // Scanning and category popups are set up only when manual row creation is off,
                // the same case in which the worker built the category collections that
                // setupPopups reads.
                if (!question.getPrice_content().isAllow_manual_create_row()) {
                    if (!isPreview) {
                        scanButton.setVisibility(View.VISIBLE);
                        scanButton.setBackgroundResource(R.drawable.button_scan);
                        scanButton.setOnClickListener(new OnSingleClickListener() {
                            @Override
                            public void onSingleClick(View v) {
                                Intent intent = new Intent(context, ScannerActivity.class);
                                intent.putExtra("scanType", 2);
                                intent.putExtra("activity_id", activityId);
                                intent.putExtra("question_id", question.getQuestion_id());
                                intent.putExtra("photo_size", photoSize);
                                intent.putExtra("ua_name", uaName);
                                intent.putExtra("question_title", question.getTitle());
                                intent.putExtra("isDisableOperation", disableOperation);
                                intent.putExtra("file_dir", fileDir);
                                startActivityForResult(intent, REQUEST_SCANNER);
                            }
                        });
                    }

                    if (hasSecondClass) {
                        secondClassView.setVisibility(View.VISIBLE);
                    } else {
                        secondClassView.setVisibility(View.GONE);
                    }

                    setupPopups();

                    List<String> classNames = question.getPrice_content().getClass_display_names();
                    if (classNames .size() > 0) {
                        // With display names ["Brand", "Series"] and 42 rows, the labels become
                        // "Brand(42)" and "Series(42)".
                        firstClassLabel = classNames.get(0)+"("+allRows.size()+")";
                        firstClassView.setText(firstClassLabel);
                    }
                    if (classNames.size() > 1) {
                        secondClassLabel = classNames.get(1)+"("+allRows.size()+")";
                        secondClassView.setText(secondClassLabel);
                    }
                }

                loadingDialog.dismiss();
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Database reads run here, off the thread that owns the views.
                question = QuestionManager.getInstance().loadQuestion(questionPrimaryKey, activityId,false);
                allRows = PriceRowDao.getInstance().findSortedPriceRows(activityId, question.getQuestion_id());

                if (!question.getPrice_content().isAllow_manual_create_row()) {
                    firstClassNames = new ArrayList<>();
                    firstToSecondNames = new HashMap<>();
                    firstClassCounts = new ArrayList<>();
                    secondClassCounts = new HashMap<>();
                    HashMap<String, Integer> firstClassTemp = new HashMap<>();

                    // Rows with filter types [A,x], [A,y], [A,x] and [B] give first counts A=3,
                    // B=1, second names A={x,y}, B={}, second counts A={x:2, y:1}, and set
                    // hasSecondClass.
                    for (PriceRow row : allRows) {
                        if (row.getFilter_types().size() > 0) {
                            String name1 = row.getFilter_types().get(0);

                            // Counts every row under its first filter type, whether or not it has
                            // a second.
                            int firstCount = firstClassTemp.containsKey(name1) ? firstClassTemp.get(name1) + 1 : 1;
                            firstClassTemp.put(name1, firstCount);

                            HashSet<String> hashSet;
                            // Makes sure each first class has a name set so firstClassNames
                            // includes classes with no second level.
                            if (!firstToSecondNames.containsKey(name1)) {
                                hashSet = new HashSet<>();
                                firstToSecondNames.put(row.getFilter_types().get(0), hashSet);
                            }
                            if (row.getFilter_types().size() > 1) {
                                String name2 = row.getFilter_types().get(1);
                                // A null second filter type is treated like a missing one: it adds
                                // no name, no count and does not set hasSecondClass.
                                if (name2 != null) {
                                    firstToSecondNames.get(name1).add(name2);
                                    hasSecondClass = true;

                                    if (secondClassCounts.containsKey(name1)) {
                                        HashMap<String, Integer> secondClassTemp = secondClassCounts.get(name1);
                                        int count = secondClassTemp.containsKey(name2) ? secondClassTemp.get(name2) + 1 : 1;
                                        secondClassTemp.put(name2, count);
                                    } else {
                                        HashMap<String, Integer> secondClassTemp = new HashMap<>();
                                        secondClassTemp.put(name2, 1);
                                        secondClassCounts.put(name1, secondClassTemp);
                                    }
                                }
                            }
                        }
                    }

                    // Order follows HashMap key iteration, not row order; names and counts are
                    // added in the same pass so their indexes stay aligned.
                    for (String name1 : firstToSecondNames.keySet()) {
                        firstClassNames.add(name1);
                        firstClassCounts.add(firstClassTemp.get(name1));
                    }
                }

                // Passes control to the handler, which finishes setup on its own thread.
                handler.sendEmptyMessage(0);
            }
        }).start();
    }

    @Override
    public void onRefresh() {
        // All rows are loaded at once, so pull-to-refresh and load-more only stop their
        // indicators.
        goodsList.stopRefresh();
    }

    @Override
    public void onLoadMore() {
        goodsList.stopLoadMore();
    }

    /**
     * Must run after the worker has filled the class collections. The first popup's handler uses
     * secondClassPopup, which is created further down, before any selection can reach it.
     */
    private void setupPopups() {
        /**
         * First Class Popup
         */
        firstClassPopup = new ClassPopupWindow(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                selectedFirstClass = (String) msg.obj;

                // Picking the "all" entry clears every category choice instead of filtering.
                if (selectedFirstClass.equals(getString(R.string.all))) {
                    resetFilter();
                } else {
                    // Selecting A with names {x,y} and counts {x:2, y:1} passes the second popup
                    // parallel lists such as [x,y] and [2,1], in the set's iteration order.
                    List<String> secondClassesClone = new ArrayList<>();
                    Set<String> secondClasses = firstToSecondNames.get(selectedFirstClass);

                    List<Integer> secondClassCountsList = new ArrayList<>();
                    HashMap<String, Integer> secondClassCountsTemp = secondClassCounts.get(selectedFirstClass);

                    for (String sc : secondClasses) {
                        secondClassesClone.add(sc);
                        secondClassCountsList.add(secondClassCountsTemp.get(sc));
                    }
                    secondClassPopup.setData(secondClassesClone, secondClassCountsList);

                    // 重置所有二级分类filter
                    selectedSecondClass = null;
                    // A new first class drops any earlier second-level choice, so the second label
                    // returns to its default text.
                    if (!TextUtils.isEmpty(secondClassLabel)) secondClassView.setText(secondClassLabel);

                    firstClassView.setText(selectedFirstClass);

                    filterRows();
                }
            }
        });
        firstClassPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                maskView.setVisibility(View.GONE);
            }
        });
        firstClassPopup.setData(firstClassNames,firstClassCounts);

        /**
         * Second Class Popup
         */
        secondClassPopup = new ClassPopupWindow(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String sc = (String) msg.obj;
                // "All" at the second level keeps the first-class filter and removes only the
                // second-level one.
                if (sc.equals(getString(R.string.all))) {
                    selectedSecondClass = null;
                    secondClassView.setText(secondClassLabel);
                } else {
                    selectedSecondClass = sc;
                    secondClassView.setText(selectedSecondClass);
                }

                filterRows();
            }
        });
        secondClassPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                maskView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Category filters and keyword search are exclusive: applying a category empties the search
     * box, and searching clears the categories.
     */
    private void filterRows() {
        // 清空搜索框
        searchInput.setText("");

        // 筛选
        List<PriceRow> filteredRows = new ArrayList<>();
        for (PriceRow row : allRows) {
            // Every row is expected to have at least one filter type; when a second class is
            // selected, matching also reads the row's second filter type.
            if (row.getFilter_types().get(0).equals(selectedFirstClass)) {
                if (!TextUtils.isEmpty(selectedSecondClass)) {
                    if (selectedSecondClass.equals(row.getFilter_types().get(1))) {
                        filteredRows.add(row);
                    }
                } else {
                    filteredRows.add(row);
                }
            }
        }
        displayRows.clear();
        displayRows.addAll(filteredRows);
        adapter.notifyDataSetChanged();
    }

    /**
     * An empty query only shows a hint and leaves the current list unchanged.
     */
    private void searchRows() {
        String input = searchInput.getText().toString();
        if (TextUtils.isEmpty(input)) {
            showShortToast(getString(R.string.pls_input_search_key));
        } else {
            // 还原所有分类filter
            if (!TextUtils.isEmpty(selectedFirstClass)) {
                selectedFirstClass = null;
                selectedSecondClass = null;
                if (!TextUtils.isEmpty(firstClassLabel)) firstClassView.setText(firstClassLabel);
                if (!TextUtils.isEmpty(secondClassLabel)) secondClassView.setText(secondClassLabel);
            }

            displayRows.clear();
            // Results come from the DAO query rather than from allRows in memory, so they do not
            // depend on the category selection just cleared.
            List<PriceRow> filteredRows = PriceRowDao.getInstance().searchPriceRows(input, activityId, question.getQuestion_id());
            displayRows.addAll(filteredRows);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the screen to its unfiltered state: no category choice, every row, an empty search
     * box and default labels.
     */
    private void resetFilter() {
        // 还原所有分类filter
        selectedFirstClass = null;
        selectedSecondClass = null;

        // 显示全部条目
        displayRows.clear();
        displayRows.addAll(allRows);
        adapter.notifyDataSetChanged();

        // 清空搜索框
        searchInput.setText("");

        // 还原分类文字
        firstClassView.setText(firstClassLabel);
        secondClassView.setText(secondClassLabel);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Only OK results from the scanner or price-check screen are handled here; everything else
        // goes to the superclass.
        if ((requestCode == REQUEST_SCANNER || requestCode == REQUEST_PRICE_CHECK) && resultCode == RESULT_OK) {
             final String checkType = data.getStringExtra("checkType");
            // A deletion removes the matching row from both lists without reloading; a missing id,
            // read as -1, changes nothing.
            if (checkType.equals("rowDelete")) {
                long priceRowId = data.getLongExtra("priceRowId", -1);
                if (priceRowId != -1) {
                    for (PriceRow p : allRows) {
                        if (p.getId() == priceRowId) {
                            // Stopping right after the removal keeps the for-each loop from
                            // advancing over the list it just modified, which could throw
                            // ConcurrentModificationException.
                            allRows.remove(p);
                            displayRows.remove(p);
                             adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
            } else if (checkType.equals("rowChange")) {
                // A changed row triggers a full reload of allRows in the background before the
                // list is rebuilt.
                loadingDialog.show();

                final Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // The view is rebuilt in order of priority: an active category filter
                        // first, then a non-empty search text, otherwise every row.
                        if (!TextUtils.isEmpty(selectedFirstClass) && !selectedFirstClass.equals(getString(R.string.all))) {
                            filterRows();
                        } else {
                            if (!TextUtils.isEmpty(searchInput.getText().toString())) {
                                searchRows();
                            } else {
                                displayRows.clear();
                                displayRows.addAll(allRows);
                                adapter.notifyDataSetChanged();
                            }
                        }

                        loadingDialog.dismiss();
                    }
                };

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Replaces allRows with a freshly sorted copy from the database, then
                        // signals the handler.
                        allRows = PriceRowDao.getInstance().findSortedPriceRows(activityId, question.getQuestion_id());
                        handler.sendEmptyMessage(0);
                    }
                }).start();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
