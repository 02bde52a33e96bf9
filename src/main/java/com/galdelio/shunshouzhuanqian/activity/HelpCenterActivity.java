/*
 * Help-centre screen: a list of questions plus an answer fragment that slides in over the list.
 * loadData hands QAndAOnSubscribe and QAndASubscriber to an rx chain. Item clicks reach
 * showAnswer, which creates HelpCenterAnswerFragment on first use and later reuses it by swapping
 * its QAndA and showing it again. The back key hides a visible answer instead of closing the
 * screen.
 */
package com.galdelio.shunshouzhuanqian.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.widget.TextView;

import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.adapter.QAndAAdapter;
import com.galdelio.shunshouzhuanqian.entity.QAndA;
import com.galdelio.shunshouzhuanqian.fragment.HelpCenterAnswerFragment;
import com.galdelio.shunshouzhuanqian.view.xListView.PullToRefreshSwipeMenuListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 帮助中心
 */
public class HelpCenterActivity extends BaseActivity {

    FragmentManager fragmentManager;

    /**
     * listview 主体
     */
    PullToRefreshSwipeMenuListView listView;

    /**
     * 适配器
     */
    QAndAAdapter adapter;

    HelpCenterAnswerFragment answerFragment;

    List<QAndA> answers;

    @Override
    public void initData() {
        // The adapter receives this same list instance in initView. The list must therefore be
        // changed in place, not replaced, for the adapter to see new items.
        answers = new ArrayList<>();
        fragmentManager = getSupportFragmentManager();
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        setContentView(R.layout.act_help_center);
        listView = (PullToRefreshSwipeMenuListView) findViewById(R.id.lv);
        // Both pull gestures are turned off, so the list gets its content only from loadData.
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(false);
        adapter = new QAndAAdapter(this, answers);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new QAndAItemClickListener(this));
        findViewById(R.id.tvLeft).setBackgroundResource(R.drawable.button_back_dark);
        findViewById(R.id.tvLeft).setOnClickListener(new HelpCenterBackClickListener(this));
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.help_center);
    }

    @Override
    public void loadData() {
        rx.bg.a(new QAndAOnSubscribe(this)).d(rx.g.c_2.e()).a(rx.a.b.a_2.a()).b(new QAndASubscriber(this));
    }

    /**
     * 显示答案页面
     */
    private void showAnswer(QAndA qAndA) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // These are the same four animations used for the hide in onKeyDown, so the answer slides
        // in from the right and leaves to the right.
        transaction.setCustomAnimations(
                R.anim.in_from_right,
                R.anim.out_to_right,
                R.anim.in_from_right,
                R.anim.out_to_right);
        // The first call adds the fragment with the item as a Parcelable argument. Later calls
        // skip the argument bundle, pass the item to setQAndA and show the hidden fragment.
        if (answerFragment == null) {
            answerFragment = new HelpCenterAnswerFragment();
            Bundle args = new Bundle();
            args.putParcelable("qAndA", qAndA);
            answerFragment.setArguments(args);
            transaction.add(R.id.fmAnswer, answerFragment);
        } else {
            answerFragment.setQAndA(qAndA);
            transaction.show(answerFragment);
        }
        transaction.commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isHandled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back with the answer visible only hides it, keeping it for reuse; back from the list
            // finishes the activity. In both cases the key is consumed.
            if (answerFragment != null && answerFragment.isVisible()) {
                fragmentManager.beginTransaction()
                        .setCustomAnimations(
                                R.anim.in_from_right,
                                R.anim.out_to_right,
                                R.anim.in_from_right,
                                R.anim.out_to_right)
                        .hide(answerFragment)
                        .commit();
            } else {
                finish();
            }
            isHandled = true;
        } else {
            isHandled = super.onKeyDown(keyCode, event);
        }
        return isHandled;
    }
}
