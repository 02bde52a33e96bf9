/*
 * Provides a search panel with two modes, address and task, chosen from a popup and remembered
 * through LocationHelper under "lastSelectSearchType". In address mode each edit of the input
 * sends an asynchronous AMap input-tip request. onGetInputtips then refills the tips list behind
 * the adapter, and tapping a tip that has coordinates hands them to the host. In task mode the
 * typed word goes to the host through SearchCallback, from either the keyboard's search action or
 * the search button. The soft keyboard is raised shortly after onResume and hidden in onPause.
 */
package com.galdelio.shunshouzhuanqian.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.ServiceSettings;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.common.util.DeviceInfo;
import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.adapter.SearchTipAdapter;
import com.galdelio.shunshouzhuanqian.activities.MapActivity;
import com.galdelio.shunshouzhuanqian.util.LocationHelper;
import com.galdelio.sszq.common.widgets.SearchTypePopup;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends Fragment implements View.OnTouchListener, Inputtips.InputtipsListener, PoiSearch.OnPoiSearchListener {

    /**
     * Argument key whose string seeds the input when the view is created; the arguments bundle
     * itself must be set, because onCreateView reads it without a null check.
     */
    public static final String SEARCH_KEY_ARG = "searchKey";

    // 100: 搜索地址, 101: 搜索任务
    private int searchType;

    /**
     * These view references are assigned in onCreateView and read by the listeners and lifecycle
     * methods, so none of them is usable before it runs.
     */
    View rootView;
    EditText searchInput;
    ListView resultList;
    TextView cancelView;
    TextView searchTypeView;
    ImageView searchButton;

    /**
     * Backing list shared by reference with tipAdapter; it is cleared and refilled in place rather
     * than replaced, so the adapter keeps seeing the current suggestions.
     */
    private List<Tip> tips;
    SearchTipAdapter tipAdapter;

    /**
     * Created on the first tap of the type label and reused for every later tap.
     */
    SearchTypePopup typePopup;

    /**
     * Consumes every touch that reaches the root layout, the only view this listener is attached
     * to.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    @Override
    public void onPoiSearched(PoiResult poiResult, int i) {

    }

    @Override
    public void onPoiItemSearched(PoiItem poiItem, int i) {

    }

    @Override
    public void onGetInputtips(List<Tip> tipList, int rCode) {
        // Only result code 1000 refreshes the list; any other code is shown raw as a toast through
        // the host, which this cast requires to be a MapActivity.
        if (rCode == 1000) {
            this.tips.clear();
            this.tips.addAll(tipList);
            this.tipAdapter.notifyDataSetChanged();
        } else {
            ((MapActivity) getActivity()).showToast2(rCode+"", Toast.LENGTH_SHORT);
        }

    }

    /**
     * Implemented by the host activity; in every path that calls moveToLocation or searchTask,
     * closeSearch is called first.
     */
    public interface SearchCallback {
        void moveToLocation(LatLng location, String addrName);
        void searchTask(String searchWord);
        void closeSearch();
    }

    public SearchFragment() {
        // Required empty public constructor
    }
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fm_addr_search, container, false);

        //拦截顶层view的touch事件, 防止传递给父view.
        rootView.setOnTouchListener(this);

        searchInput = (EditText) rootView.findViewById(R.id.etSearch);
        // Turns off the widget's own state saving, so after recreation the text comes only from
        // the search key argument set near the end of this method.
        searchInput.setSaveEnabled(false);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Tips are fetched only in address mode; in task mode typing does nothing until a
                // search is submitted.
                if (searchType == 100) {
                    String newText = s.toString().trim();
                    // Whitespace-only text sends no request and leaves the previous tips showing.
                    if (TextUtils.isEmpty(newText)) {
                        return;
                    } else {
                        // The trimmed text is the keyword, while the untrimmed raw text is passed
                        // as the query's second argument.
                        InputtipsQuery inputquery = new InputtipsQuery(newText, searchInput.getText().toString());
                        Inputtips inputTips = new Inputtips(getContext(), inputquery);
                        inputTips.setInputtipsListener(SearchFragment.this);
                        // The reply arrives later in onGetInputtips; each edit starts a new
                        // request of its own.
                        inputTips.requestInputtipsAsyn();
                    }
                }
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL covers Enter reported as a plain key event, so both it and the
                // keyboard's search action submit.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
                    InputMethodManager inputMethodManager = (InputMethodManager) (v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
                    // 隐藏软键盘
                    if (inputMethodManager.isActive()) {
                        inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }
                    String searchWord = searchInput.getText().toString();
                    // In address mode, submitting does not navigate; it only warns when no tips
                    // have arrived, and the user must pick a row instead.
                    if (searchType == 100) {
                        //从服务器返回这次搜索到的地址结果
                        if ( tips.size() == 0) {
                            Toast.makeText(getContext(), getString(R.string.un_search_address), Toast.LENGTH_SHORT).show();
                        }
                    } else if (searchType == 101) {
                        // Empty text in task mode is ignored, but the action is still consumed by
                        // returning true.
                        if (!TextUtils.isEmpty(searchWord)) {
                            ((SearchCallback) getActivity()).closeSearch();
                            ((SearchCallback) getActivity()).searchTask(searchWord);
                        }
                    }
                    return true;
                }
                return false;
            }
        });

        resultList = (ListView) rootView.findViewById(R.id.lvSearchResults);
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Guards against a detached fragment and an empty list before indexing by
                // position.
                if (getActivity() == null || tips.size() == 0) {
                    return;
                }
                Tip addrInfo = tips.get(position);
                // Tips whose point is null are ignored, so tapping them does nothing.
                if (addrInfo.getPoint() != null) {
                    if (getActivity() instanceof SearchCallback) {
                        LatLng latLng = new LatLng(addrInfo.getPoint().getLatitude(), addrInfo.getPoint().getLongitude());
                        ((SearchCallback) getActivity()).closeSearch();
                        ((SearchCallback) getActivity()).moveToLocation(latLng, addrInfo.getName());
                    }
                }
            }
        });
        // The list is created after the listeners are registered but before any of them can fire,
        // since the watcher first runs on the setText near the end of this method.
        tips = new ArrayList<>();
        this.tipAdapter = new SearchTipAdapter(getContext(), tips);
        resultList.setAdapter(tipAdapter);

        cancelView = (TextView) rootView.findViewById(R.id.tvCancel);
        cancelView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (getActivity() instanceof SearchCallback) {
                    ((SearchCallback) getActivity()).closeSearch();
                }
            }
        });

        searchTypeView = (TextView) rootView.findViewById(R.id.tvSearchType);
        searchTypeView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                showTypeMenu();
            }
        });

        searchButton = (ImageView) rootView.findViewById(R.id.ivSearch);
        searchButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                String searchWord = searchInput.getText().toString();
                if (!TextUtils.isEmpty(searchWord)) {
                    if (getActivity() instanceof SearchCallback) {
                        ((SearchCallback) getActivity()).closeSearch();
                        ((SearchCallback) getActivity()).searchTask(searchWord);
                    }
                }
            }
        });

        // 恢复上次选择的搜索类型
        searchType = LocationHelper.getInt2("lastSelectSearchType", 101);
        if (searchType == 100) {
            searchButton.setVisibility(View.GONE);
            searchTypeView.setText(R.string.address);
            resultList.setVisibility(View.VISIBLE);
            searchInput.setHint(R.string.search_address);
        } else {
            searchButton.setVisibility(View.VISIBLE);
            searchTypeView.setText(R.string.task);
            resultList.setVisibility(View.GONE);
            searchInput.setHint(R.string.search_task);
        }
        // Sets the language of AMap service replies from the device locale: zh-CN for Chinese, en
        // otherwise.
        if (DeviceInfo.isChinese(getContext())) {
            ServiceSettings.getInstance().setLanguage("zh-CN");
        } else {
            ServiceSettings.getInstance().setLanguage("en");
        }

        Bundle args = getArguments();
        String searchKey = args.getString(SEARCH_KEY_ARG);
        // An empty or missing key still calls setText(""), which clears any text; the watcher then
        // ignores it as empty.
        if (TextUtils.isEmpty(searchKey)) {
            searchInput.setText("");
        } else {
            searchInput.setText(searchKey);
        }

        return rootView;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is created here on the main thread, so the runnable runs there after 200 ms.
        // toggleSoftInput flips the keyboard state, so it shows the keyboard only if the keyboard
        // was hidden.
        Handler handler = new Handler() {
        };
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                searchInput.requestFocus();
                InputMethodManager inputManager =
                        (InputMethodManager) searchInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 200);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Uses the root view's window token so the keyboard does not stay open once the fragment
        // is paused.
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    }

    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    /**
     * Shows the type popup under the search bar; the popup reports the chosen type in msg.what,
     * which the branches below handle for 100 and 101.
     */
    private void showTypeMenu() {
        if (typePopup == null) {
            typePopup = new SearchTypePopup(getActivity(), new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    typePopup.dismiss();
                    // 如果是在当前类型下再次点击, 就不需要处理了
                    if (searchType != msg.what) {
                            // On a change, the type is stored and persisted before the input is
                            // cleared, so the watcher runs under the new type and sees empty text.
                            // A value other than 100 or 101 is still stored and persisted, but no
                            // view changes.
                            searchType = msg.what;
                            LocationHelper.putInt2("lastSelectSearchType", msg.what);
                            searchInput.setText("");
                        // These view states match the ones set in onCreateView for the same type:
                        // address mode shows the list and hides the search button, and task mode
                        // does the reverse.
                        if (msg.what == 100) {
                            resultList.setVisibility(View.VISIBLE);
                            searchTypeView.setText(R.string.address);
                            searchButton.setVisibility(View.GONE);
                            searchInput.setHint(R.string.search_address);
                        } else if (msg.what == 101){
                            //存放搜索到的地址
                            tips.clear();
                            resultList.setVisibility(View.GONE);
                            searchTypeView.setText(R.string.task);
                            searchButton.setVisibility(View.VISIBLE);
                            searchInput.setHint(R.string.search_task);
                        }

                    }
                }
            });
        }

        // Anchored under the rlSearch layout with no offset.
        typePopup.showAsDropDown(rootView.findViewById(R.id.rlSearch), 0,0);
    }
}
