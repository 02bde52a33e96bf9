/*
 * Shows a fixed help list of question-and-answer pairs and slides a single answer panel in over it
 * when an item is tapped. The pairs are built from two parallel string-array resources off the
 * main thread and copied into the list the adapter already holds, so the adapter is never
 * replaced. One answer fragment is created on the first tap and then reused by hiding and showing
 * it. The header back button and the hardware back key follow the same rule: close the panel when
 * it is visible, otherwise finish the screen.
 */
package com.galdelio.sszq.common.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.galdelio.sszq.common.R;
import com.galdelio.common.view.xListView.PullToRefreshSwipeMenuListView;
import com.galdelio.sszq.common.adapter.QAndAAdapter;
import com.galdelio.sszq.common.entities.QAndA;
import com.galdelio.sszq.common.fragments.HelpCenterAnswerFragment;
import com.galdelio.sszq.common.preferences.DateUtils;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class HelpCenterActivity extends SSZQBaseActivity {

    PullToRefreshSwipeMenuListView listView;

    /**
     * Backing list shared with the adapter; loadData refills it in place rather than reassigning
     * it, so the adapter keeps seeing the same object.
     */
    List<QAndA> qAndAList;
    QAndAAdapter adapter;
    private FragmentManager fragmentManager;
    /**
     * Null until the first item tap; after that it is kept for the life of the screen and toggled
     * between shown and hidden.
     */
    private HelpCenterAnswerFragment answerFragment;

    @Override
    public void readIntent() {
        // Created here because initViews hands this list to the adapter, so readIntent has to run
        // before initViews.
        qAndAList = new ArrayList<>();
        fragmentManager = getSupportFragmentManager();
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.act_help_center);

        listView = (PullToRefreshSwipeMenuListView) findViewById(R.id.lv);
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(false);
        adapter = new QAndAAdapter(this, qAndAList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // A tap is ignored while the answer panel is already showing or when DateUtils reports
            // a rapid repeat click, so a quick second tap does not start a second transaction.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position 0 is the list header
                if (!DateUtils.isRapidClick() && (answerFragment == null || !answerFragment.isVisible()))
                    showAnswer(qAndAList.get(position - 1));
            }
        });

        findViewById(R.id.tvDefaultHeaderLeft).setBackgroundResource(R.drawable.button_back_dark);
        findViewById(R.id.tvDefaultHeaderLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as the back key in onKeyDown: hide a visible answer panel, otherwise
                // leave the screen.
                if (answerFragment == null || !answerFragment.isVisible()) {
                    finish();
                }else {
                    fragmentManager.beginTransaction()
                            .setCustomAnimations(R.anim.in_from_right, R.anim.out_to_right,
                                    R.anim.in_from_right, R.anim.out_to_right)
                            .hide(answerFragment)
                            .commit();
                }
            }
        });
        ((TextView) findViewById(R.id.tvDefaultHeaderTitle)).setText(R.string.help_center);
    }

    @Override
    public void loadData() {
        // Reads both arrays on an IO thread and delivers the built list on the main thread, where
        // the adapter may be touched; onNext is emitted once.
        Observable.create(new Observable.OnSubscribe<List<QAndA>>() {
            @Override
            public void call(Subscriber<? super List<QAndA>> subscriber) {

                List<QAndA> list = new ArrayList<>();

                String[] question = getResources().getStringArray(R.array.q_and_a_question);
                String[] answer = getResources().getStringArray(R.array.q_and_a_answer);

                // Pairs by index, so the answer array must have at least as many entries as the
                // question array; with 3 questions, entries 0 to 2 of each array become 3 QAndA
                // items.
                for (int i = 0; i < question.length; i++) {
                    String q = question[i];
                    String a = answer[i];

                    QAndA qAndA = new QAndA();
                    qAndA.setQuestion(q);
                    qAndA.setAnswer(a);
                    list.add(qAndA);
                }

                subscriber.onNext(list);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<QAndA>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(List<QAndA> list) {
                        updateList(list);
                    }

                    // Clears and refills the shared list, then notifies the adapter so the view
                    // redraws from the new contents.
                    private void updateList(List<QAndA> list) {
                        qAndAList.clear();
                        qAndAList.addAll(list);
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    /**
     * On the first call the fragment is built with the pair in its arguments under "qAndA" and
     * added to the fmAnswer container; on later calls the existing fragment receives the new pair
     * through setQAndA and is shown again. The enter and exit animations match the ones used when
     * hiding, so the panel slides in and out from the right.
     */
    private void showAnswer(QAndA qAndA) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_right,
                R.anim.in_from_right, R.anim.out_to_right);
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

        boolean flag = false;

        // The back key is consumed here by returning true in both branches, so the default back
        // handling never runs; every other key goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (answerFragment == null || !answerFragment.isVisible()) {
                finish();
            }else {
                fragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.in_from_right, R.anim.out_to_right,
                                R.anim.in_from_right, R.anim.out_to_right)
                        .hide(answerFragment)
                        .commit();
            }

            flag = true;

        } else {
            flag = super.onKeyDown(keyCode, event);
        }

        return flag;
    }
}
