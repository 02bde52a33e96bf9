/*
 * Opens the help center and checks three things: its question list, the answer pane a tap shows,
 * and how back closes that pane before it finishes the screen. The list's rows and the answer
 * fragment's texts are compared with entry 1 of the question and answer string arrays.
 */
package com.galdelio.sszq.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.ServerTestBase;
import com.galdelio.sszq.common.fragments.HelpCenterAnswerFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class HelpCenterActivityTest extends ServerTestBase {

    private static void back(HelpCenterActivity help) {
        // Only key-down is dispatched, and the looper is then drained so any fragment change it
        // starts has run.
        help.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsTheQuestionsAndShowsAnAnswerUntilBack() {
        HelpCenterActivity help = Robolectric.buildActivity(HelpCenterActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HelpCenterActivity.class)).setup().get();
        String[] questions = help.getResources().getStringArray(R.array.q_and_a_question);
        String[] answers = help.getResources().getStringArray(R.array.q_and_a_answer);
        ListView list = (ListView) help.findViewById(R.id.lv);
        // Waits until the adapter holds one row per question.
        await(() -> help.adapter.getCount() == questions.length);
        TextView second = (TextView) help.adapter.getView(1, null, list).findViewById(R.id.tvQuestion);
        assertEquals(questions[1], second.getText().toString());

        // Position 2 is the second question, index 1 in the arrays.
        list.performItemClick(null, 2, 2); // the list's header is position 0
        shadowOf(Looper.getMainLooper()).idle();
        HelpCenterAnswerFragment answer = (HelpCenterAnswerFragment) help.getSupportFragmentManager().findFragmentById(R.id.fmAnswer);
        assertTrue(answer.isVisible());
        assertEquals(questions[1], ((TextView) answer.getView().findViewById(R.id.tvQuestion)).getText().toString());
        assertEquals(answers[1], ((TextView) answer.getView().findViewById(R.id.tvAnswer)).getText().toString());

        // The first back hides the answer and keeps the screen open; the second back finishes it.
        back(help);
        assertFalse(answer.isVisible());
        assertFalse(help.isFinishing());
        back(help);
        assertTrue(help.isFinishing());
    }
}
