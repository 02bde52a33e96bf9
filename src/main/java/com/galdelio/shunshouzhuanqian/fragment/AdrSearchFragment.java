/*
 * Address search screen: it inflates a search box, a result list and a cancel label, and hands
 * each a listener object built with this fragment. Input tips reach onGetInputtips, which refills
 * tipList in place; because TipAdapter was built on that same list, notifying it redraws the
 * results. The map service language follows the device language each time the view is built. On
 * resume a FocusRunnable is posted through a DelayHandler; on pause the soft keyboard is hidden.
 * The POI search callbacks do nothing.
 */
package com.galdelio.shunshouzhuanqian.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.ServiceSettings;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.Tip;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.activity.MapActivity;
import com.galdelio.shunshouzhuanqian.adapter.TipAdapter;
import com.galdelio.shunshouzhuanqian.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class AdrSearchFragment extends Fragment implements Inputtips.InputtipsListener, PoiSearch.OnPoiSearchListener {

    View rootView;
    EditText searchInput;
    ListView resultList;
    TipAdapter tipAdapter;
    /**
     * Shared with tipAdapter, so it must be cleared and refilled rather than replaced, or the
     * adapter would keep showing the old list.
     */
    List<Tip> tipList;
    TextView cancelButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(com.galdelio.shunshouzhuanqian.R.layout.fm_addr_search, container, false);
        searchInput = (EditText) rootView.findViewById(com.galdelio.shunshouzhuanqian.R.id.etSearch);
        searchInput.addTextChangedListener(new SearchTextWatcher(this));
        searchInput.setOnEditorActionListener(new SearchEditorActionListener(this));
        resultList = (ListView) rootView.findViewById(com.galdelio.shunshouzhuanqian.R.id.lvSearchResults);
        resultList.setOnItemClickListener(new TipItemClickListener(this));
        tipList = new ArrayList<>();
        tipAdapter = new TipAdapter(getContext(), tipList);
        resultList.setAdapter(tipAdapter);
        cancelButton = (TextView) rootView.findViewById(R.id.tvCancel);
        cancelButton.setOnClickListener(new CancelClickListener(this));

        // Set before any request can be made from this view, so tips come back in Chinese on
        // Chinese devices and in English otherwise.
        if(AppUtils.isChineseLanguage(getContext())) {
            ServiceSettings.getInstance().setLanguage("zh-CN");
        } else {
            ServiceSettings.getInstance().setLanguage("en");
        }

        return rootView;
    }

    @Override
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
        // Posted 200 ms after resume rather than at once, giving the view time to settle before
        // the FocusRunnable runs.
        new DelayHandler(this).postDelayed(new FocusRunnable(this), 200);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Uses the root view's window token, so this relies on onCreateView having run; flag 0
        // hides the keyboard however it was opened.
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(),0);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onGetInputtips(List<Tip> tips, int i) {
        // 1000 is the only code handled as success; any other code is shown to the user as a toast
        // with the bare number, and the old tips stay on screen.
        if (i == 1000) {
            tipList.clear();
            tipList.addAll(tips);
            tipAdapter.notifyDataSetChanged();
        } else {
            ((MapActivity)getActivity()).showToast(i+"", 0);
        }
    }

    @Override
    public void onPoiSearched(PoiResult poiResult, int i) {

    }

    @Override
    public void onPoiItemSearched(PoiItem poiItem, int i) {

    }

    /**
     * Contract for whoever receives the result: either a picked position with its address text, or
     * a cancellation with no data.
     */
    public interface AddressPickListener {
        void onAddressPicked(LatLng latLng, String addr);
        void onPickCancelled();
    }
}
