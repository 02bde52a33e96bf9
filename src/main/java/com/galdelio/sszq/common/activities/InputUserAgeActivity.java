/*
 * Edits the current user's age and stores it first on the server and then locally. A text watcher
 * keeps the field within 1 to 99 as the user types. The header save button sends the number
 * through ServerApi.updateBaseInfo, with the other two profile fields passed as null. Only when
 * the server answers "success" is the cached user updated, saved, set back as current and the
 * screen finished with RESULT_OK, so a caller that started it for a result can tell a saved change
 * from a cancel.
 */
package com.galdelio.sszq.common.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galdelio.sszq.common.R;
import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.common.listener.SimpleTextWatcher;
import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.entities.ErrorInfo;
import com.galdelio.sszq.common.entities.User;
import com.galdelio.sszq.common.network.NetworkManager;
import com.galdelio.sszq.common.network.ServerApi;
import com.galdelio.sszq.common.widgets.LoadingDialog;

import org.json.JSONException;

import rx.Subscriber;

public class InputUserAgeActivity extends SSZQBaseActivity {

    EditText ageEdit;

    private User user;

    @Override
    public void readIntent() {
        // Cached once; the success path writes the new age into this same object before saving it
        // and setting it back as current.
        user = SSZQBaseApplication.getCurrentUser();

        loadingDialog = new LoadingDialog(this);
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.act_input_user_age);
        findViewById(R.id.rlDefaultHeaderParent).setBackgroundResource(R.color.bg_light_gray);

        findViewById(R.id.tvDefaultHeaderLeft).setBackgroundResource(R.drawable.button_back_dark);
        findViewById(R.id.tvDefaultHeaderLeft).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.tvDefaultHeaderTitle)).setText(R.string.age);

        ((TextView) findViewById(R.id.tvDefaultHeaderRight)).setText(R.string.save);
        findViewById(R.id.tvDefaultHeaderRight).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {

                final String ageStr = ageEdit.getText().toString();

                // Empty input is the only case caught here; the watcher below has already pulled
                // any typed number into 1..99.
                if (TextUtils.isEmpty(ageStr)) {
                    showToast2(getString(R.string.must_0_to_100), Toast.LENGTH_SHORT);
                } else {
                    loadingDialog.show();

                    // Final because the subscriber's handleResult reads it later to store the age
                    // the server accepted.
                    final int age = Integer.valueOf(ageStr);

                    // The try covers only the updateBaseInfo call, which declares JSONException;
                    // that exception is printed and nothing else.
                    try {
                        ServerApi.getInstance().updateBaseInfo(null, null, age, new Subscriber() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();

                                loadingDialog.dismiss();

                                NetworkManager.handleNetworkError(e, activity, null, false);
                            }

                            @Override
                            public void onNext(Object o) {
                                handleResult((ErrorInfo) o);
                            }

                            private void handleResult(ErrorInfo errorInfo) {
                                loadingDialog.dismiss();

                                // Local state changes only after the server confirms, so the saved
                                // user matches what the server accepted.
                                if (errorInfo.getType().equals("success")) {
                                    user.setAge(age);
                                    user.saveThrows();
                                    SSZQBaseApplication.setCurrentUser(user);

                                    showToast2(getString(R.string.update_info_success), Toast.LENGTH_SHORT);

                                    setResult(RESULT_OK);
                                    finish();
                                } else {
                                    showToast2(errorInfo.getPromptMsg(context), Toast.LENGTH_SHORT);
                                    NetworkManager.handleAuthError(context, errorInfo);
                                }
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        ageEdit = (EditText) findViewById(R.id.etInputAge);
        // Corrects the number as each edit lands rather than rejecting it on save.
        ageEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String str = ageEdit.getText().toString().trim();
                if (!TextUtils.isEmpty(str)) {
                    int age = Integer.valueOf(str);
                    // A value below 1, such as "0" or "00", is replaced with "1" and the cursor
                    // placed after it; setText runs this watcher again, but 1 is in range, so the
                    // second pass changes nothing.
                    if (age < 1) {
                        ageEdit.setText("1");
                        ageEdit.setSelection(1);
                        showToast2(getString(R.string.must_0_to_100), Toast.LENGTH_SHORT);
                    } else if (age > 99) {
                        // Removes the character just before the cursor, the one just typed, then
                        // puts the cursor at position 2: typing "6" after "45" gives "456" with
                        // the cursor at 3, and delete(2, 3) leaves "45".
                        s.delete(ageEdit.getSelectionStart() - 1, ageEdit.getSelectionEnd());
                        ageEdit.setText(s);
                        ageEdit.setSelection(2);
                        showToast2(getString(R.string.must_0_to_100), Toast.LENGTH_SHORT);
                    }
                }
            }
        });
    }

    @Override
    public void loadData() {

    }
}
