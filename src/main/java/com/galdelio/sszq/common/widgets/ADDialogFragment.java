/*
 * Shows a bottom-anchored dialog that pages through ad entries, one ADFragment per entry, under a
 * row of gray dots with a red dot that slides across them as the pager scrolls. Callers get the
 * dialog through getInstance, which keeps one shared instance and stores its context, entries,
 * image server address and Handler. getInstance must run before the view is created, because
 * onCreateView reads what it stores. onCreateView builds the pages and hands them to
 * AdPagerAdapter, then measures the dot spacing on layout so the page listener can place the red
 * dot. onDismiss clears the shared instance.
 */
package com.galdelio.sszq.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galdelio.sszq.common.R;
import com.galdelio.common.util.ScreenUtil;
import com.galdelio.sszq.common.entities.ADInfo;
import com.galdelio.sszq.common.fragments.ADFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能描述:广告弹出层
 */

public class ADDialogFragment extends DialogFragment {
    public final static String TAG = ADDialogFragment.class.getName();

    public final static int MODE_PRIMARY = 1;
    public final static int MODE_SECONDARY = 2;

    /**
     * Shared instance handed out by getInstance; it is reset to null in onDismiss so the next
     * getInstance call builds a fresh dialog with new arguments.
     */
    private static ADDialogFragment instance;
    private Context context;
    private int selectedIndex = 0;

    private List<ADInfo> adInfos;
    private List<ADFragment> fragments;
    private String imgServerAddress;

    ViewPager viewPager;
    AdPagerAdapter adapter;
    View redPoint;
    LinearLayout pointsLayout;
    /**
     * Distance in pixels between the left edges of the first two dots, measured by the layout
     * listener; it stays 0 until that listener runs with at least two dots present.
     */
    private int pointSpacing;
    /**
     * Static, so it outlives the dialog instance and is replaced only when getInstance builds a
     * new dialog.
     */
    private static Handler callbackHandler;

    public ADDialogFragment() {
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onStart() {
        super.onStart();

        // The window is set up in onStart because the dialog window exists by then: full screen
        // width, content height, bottom gravity, over a half-transparent black background.
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.half_trans_black)));

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        window.setAttributes(params);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_ads, container);

        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        redPoint = view.findViewById(R.id.v_redpoint);
        pointsLayout = (LinearLayout) view.findViewById(R.id.llPoints);

        fragments = new ArrayList<>();

        // One page per entry, in list order; each ADFragment receives its entry under "adInfo" and
        // the server address under "img_server_address". adInfos is set only through getInstance.
        for(ADInfo adInfo : adInfos){
            ADFragment adFragment = new ADFragment();
            Bundle args = new Bundle();
            args.putParcelable("adInfo",adInfo);
            args.putString("img_server_address", imgServerAddress);
            adFragment.setArguments(args);
            fragments.add(adFragment);
        }

        // The child fragment manager makes the pages belong to this dialog rather than to the host
        // activity.
        adapter = new AdPagerAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(adapter);

        // The listener stays registered, so the spacing is recomputed on every global layout; with
        // fewer than two dots the previous value is kept.
        redPoint.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (pointsLayout.getChildCount() > 1) {
                    // 计算小红点之间的偏移量
                    pointSpacing = pointsLayout.getChildAt(1).getLeft() - pointsLayout.getChildAt(0).getLeft();
                }
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // With one page or none, the red dot is not moved.
                if (fragments.size() > 1) {

                    position = position % fragments.size();
                    // The red dot's left margin follows the fractional page position. Example:
                    // spacing 60px, position 1 and offset 0.5 give 90, and the margin becomes 89
                    // after rounding and subtracting 1.
                    float offset = pointSpacing * (positionOffset + position);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) redPoint.getLayoutParams();
                    params.leftMargin = Math.round(offset) - 1;
                    redPoint.setLayoutParams(params);

                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Leaves a 10dp gap between pages and keeps up to 3 pages on each side alive offscreen.
        viewPager.setPageMargin(ScreenUtil.dp2px(context, 10));//设置page间间距
        viewPager.setOffscreenPageLimit(3);
        // Adds one gray dot per page, so it must run after the fragments list is built.
        addIndicatorDots();

        return view;
    }

    /**
     * Only a call made while no instance exists applies its arguments; later calls return the
     * existing dialog and ignore the new context, entries, address and Handler until a dismissal
     * resets it.
     */
    public static ADDialogFragment getInstance(Context context, List<ADInfo> adInfos, String imgServerAddress, Handler callbackHandler){
        if(instance == null){
            Bundle args1 = new Bundle();
            instance = new ADDialogFragment();
            instance.setArguments(args1);
            instance.context = context;
            instance.adInfos = adInfos;
            instance.imgServerAddress = imgServerAddress;
            ADDialogFragment.callbackHandler = callbackHandler;
        }
        return instance;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Clears the page list and the shared instance, so the next getInstance call creates a new
        // dialog.
        fragments.clear();
        instance = null;
    }

    public static Handler getHandler() {
        return callbackHandler != null ? callbackHandler : null;
    }

    /**
     * Each dot is 10dp square, and every dot after the first gets a 10dp left margin, so in a
     * horizontal row the left edges are 20dp apart; this is the spacing the layout listener
     * measures.
     */
    private void addIndicatorDots() {
        for (int i = 0; i < fragments.size(); i++) {
            View v = new View(context);
            v.setBackgroundResource(R.drawable.gray_circle);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ScreenUtil.dp2px(context, 10), ScreenUtil.dp2px(context, 10));
            if (i != 0) {
                params.leftMargin = ScreenUtil.dp2px(context, 10);
            }
            v.setLayoutParams(params);
            pointsLayout.addView(v);
        }
    }

    /**
     * Backed by the same fragments list built in onCreateView, so the page count follows that
     * list's size; getPageWidth keeps the default full width.
     */
    public class AdPagerAdapter extends FragmentPagerAdapter {
        private List<ADFragment> fragments;
        @Override
        public Fragment getItem(int position) {
            return getFragmentAt(position);
        }

        public AdPagerAdapter(FragmentManager fm, List<ADFragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        public ADFragment getFragmentAt(int position) {
            return fragments.get(position);
        }

        /**
         * 返回页面的宽度
         */
        @Override
        public float getPageWidth(int position) {
            return super.getPageWidth(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

}
