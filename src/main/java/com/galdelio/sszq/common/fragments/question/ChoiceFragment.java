/*
 * Choice question page: a grid of branches the user selects or clears, and a second grid of every
 * photo attached to any branch. BranchAdapter reports taps as message 999 to the handler built in
 * initData. That handler toggles selection and clears the other branches for single-answer types.
 * For branches that need a photo it opens the camera or the full-screen viewer instead.
 * selectedBranch carries the tapped branch across those steps: onPhotosSelected attaches a
 * returned photo to it, and the viewer's delete message clears it. Each change marks dataChanged
 * and calls updateAnswerState.
 */
package com.galdelio.sszq.common.fragments.question;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.PropertyValuesHolder;
import com.galdelio.sszq.common.R;
import com.galdelio.common.view.InScrollViewGridView;
import com.galdelio.sszq.common.activities.CustomCameraActivity;
import com.galdelio.sszq.common.adapters.BranchAdapter;
import com.galdelio.sszq.common.adapters.TakePhotoAdapter;
import com.galdelio.sszq.common.entities.Branch;
import com.galdelio.sszq.common.entities.TakePhotoObject;
import com.galdelio.sszq.common.entities.UploadFile;
import com.galdelio.sszq.common.widgets.DialogUtils;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

public class ChoiceFragment extends BaseQFragment {
    InScrollViewGridView branchGrid;
    BranchAdapter branchAdapter;

    InScrollViewGridView takePhotoGrid2;
    TakePhotoAdapter takePhotoAdapter2;

    /**
     * Must be set before launchScanner or reloadTakePhotos runs, because the viewer's delete
     * handler and onPhotosSelected act on it later.
     */
    private Branch selectedBranch;

    private List<Branch> branches;
    /**
     * Flat copy of every branch's photo objects in the order takePhotoGrid2 shows them, so a grid
     * position indexes it directly.
     */
    private List<TakePhotoObject> takePhotoObjects;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fm_question_choice, container, false);
        }
        branchGrid = (InScrollViewGridView) rootView.findViewById(R.id.gvBranches);
        // Returning false consumes no touch, so the grid's own touch handling still runs.
        branchGrid.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return false;
            }
        });
        takePhotoGrid2 = (InScrollViewGridView) rootView.findViewById(R.id.gvBranchTakePhotos);

        setupViews(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRedoStarted() {
        branchAdapter.setAnswered(true);
    }

    @Override
    public void initData() {
        // With a null or empty branch list nothing is bound: both adapters stay null and both
        // grids show nothing.
        if (question.getBranches() != null && question.getBranches().size() > 0) {
            branches = question.getBranches();

            branchAdapter = new BranchAdapter(getContext(), question, question.getStatus(), question.isStartRedo(), new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // BranchAdapter's tap message: arg1 is the branch position and obj is the
                    // tapped item view, which is animated.
                    if (msg.what == 999) {
                        int position = msg.arg1;
                        View view = (View) msg.obj;

                        // Taps act only when the question needs an answer, the page is not a
                        // preview, the status is "redo" or "none", and a "redo" question has
                        // started its redo.
                        if (question.isNeedAnswer() && !isPreview
                                && (question.getStatus().equals("redo") || question.getStatus().equals("none"))
                                && (!question.getStatus().equals("redo") || question.isStartRedo())) {
                            final Branch branch = (Branch) branches.get(position);

                            // 添加点触效果
                            ObjectAnimator.ofPropertyValuesHolder(view,
                                    PropertyValuesHolder.ofFloat("scaleX", 1.0f, 1.05f, 1.0f),
                                    PropertyValuesHolder.ofFloat("scaleY", 1.0f, 1.05f, 1.0f)
                            ).setDuration(100).start();

                            // Remembered before either branch below, since launchScanner and a
                            // later camera result both read it.
                            selectedBranch = branch;

                            // A selected branch that has a photo is not cleared here: the viewer
                            // opens, and only its delete message deselects the branch.
                            if (branch.isSelected()) {
                                if (branch.getTake_photo_objects().size() > 0) {
                                    launchScanner();
                                }
                                else {
                                    dataChanged = true;

                                    branch.setSelected(false);

                                    branchAdapter.notifyDataSetChanged();

                                    updateAnswerState();
                                }
                            }
                            else {
                                // An unselected branch that needs a photo opens the camera, and it
                                // becomes selected only when onPhotosSelected receives the shot.
                                if (branch.getTake_photo_count() > 0) {
                                    reloadTakePhotos();
                                }
                                else {
                                    dataChanged = true;

                                    // For the three single-answer types every branch is cleared
                                    // first. Example: with A selected, tapping B leaves only B
                                    // selected; in any other type A and B both stay selected.
                                    if (question.getType().equals("single")
                                            || question.getType().equals("picture_single")
                                            || question.getType().equals("logic_single")) {
                                        for (Branch b : branches) {
                                            b.setSelected(false);
                                        }
                                    }

                                    branch.setSelected(true);

                                    branchAdapter.notifyDataSetChanged();

                                    updateAnswerState();
                                }
                            }
                        }
                    }
                 }
            });

            branchGrid.setAdapter(branchAdapter);

            // Rebuilt from the branches on each initData call, so photos already held by the
            // question appear in the second grid.
            takePhotoObjects = new ArrayList<>();
            for (Branch b : branches) {
                if (b.getTake_photo_objects() != null && b.getTake_photo_objects().size() > 0) {
                    takePhotoObjects.addAll(b.getTake_photo_objects());
                }
            }
            takePhotoAdapter2 = new TakePhotoAdapter(getContext(), fileDir, takePhotoObjects);
            takePhotoGrid2.setAdapter(takePhotoAdapter2);
            takePhotoGrid2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The tapped photo's owning branch is found by key. The first branch holding
                    // that key wins, and if no branch holds it the tap does nothing.
                    TakePhotoObject takePhotoObject = takePhotoObjects.get(position);

                    Branch branch = null;

                    for (Branch b : branches) {
                        if (b.getTake_photo_objects() != null && b.getTake_photo_objects().size() > 0) {
                            for (TakePhotoObject takePhotoObject1 : b.getTake_photo_objects()) {
                                if (takePhotoObject1.getKey().equals(takePhotoObject.getKey())) {
                                    branch = b;
                                    break;
                                }
                            }
                        }

                        if (branch != null) {
                            selectedBranch = branch;

                            launchScanner();

                            return;
                        }
                    }
                }
            });
        }
    }

    /**
     * Shows the first photo of selectedBranch full screen, so that branch must hold at least one
     * photo.
     */
    private void launchScanner() {
        // In preview mode the photo gets no delete handler unless redo has started
        Handler handler = null;
        if (!isPreview || question.isStartRedo()) {
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // Message 0 from the viewer deletes the photo. Its UploadFile rows are removed
                    // by file_key, both of the branch's photo lists are cleared and the branch is
                    // deselected. The matching flat-list entry is then deleted and removed, and
                    // both grids refresh.
                    if (msg.what == 0) {
                        dataChanged = true;

                        // Only the key at index 0 is removed from storage and from the flat list,
                        // while the branch's own lists are cleared entirely.
                        String deletedKey = selectedBranch.getTake_photo_objects().get(0).getKey();

                        DataSupport.deleteAll(UploadFile.class, "file_key = ?", deletedKey);

                        selectedBranch.getTake_photo_objects().clear();
                        selectedBranch.getTake_photos().clear();
                        selectedBranch.setSelected(false);

                        branchAdapter.notifyDataSetChanged();

                        for (TakePhotoObject takePhotoObject : takePhotoObjects) {
                            if (takePhotoObject.getKey().equals(deletedKey)) {
                                takePhotoObject.delete();
                                takePhotoObjects.remove(takePhotoObject);
                                // Leaving right after the removal keeps the for-each from going on
                                // over the list it just changed.
                                break;
                            }
                        }

                        takePhotoAdapter2.notifyDataSetChanged();

                        dataChanged = true;

                        updateAnswerState();
                    }
                }
            };
        }

        DialogUtils.showFullScreenImage(getContext(), fileDir, selectedBranch.getTake_photo_objects().get(0).getKey(), handler);
    }

    @Override
    public void onPhotosSelected(List<String> photos) {
        // Exactly one path is accepted; null, empty or multi-photo results are ignored, in line
        // with the one-photo limit that reloadTakePhotos requests.
        if (photos != null && photos.size() == 1) {
            String photo = photos.get(0);

            TakePhotoObject takePhotoObject = new TakePhotoObject();
            takePhotoObject.setKey(photo);
            takePhotoObject.setServerActivityId(activityId);
            // The capture time is the number after the last underscore of the path; for
            // "img_12345" it is 12345. A suffix that is not numeric throws NumberFormatException.
            takePhotoObject.setTime(Long.parseLong(photo.substring(photo.lastIndexOf("_") + 1)));
            takePhotoObjects.add(takePhotoObject);
            takePhotoAdapter2.notifyDataSetChanged();

            // The photo goes into both the flat list and selectedBranch so the grid and the branch
            // agree, and the branch becomes selected.
            selectedBranch.getTake_photo_objects().add(takePhotoObject);
            selectedBranch.getTake_photos().add(photo);
            selectedBranch.setSelected(true);

            branchAdapter.notifyDataSetChanged();

            updateAnswerState();
        }
    }

    @Override
    public void onAnswerChanged(boolean newAnswered) {}

    // Opens the camera to take a single photo for the selected branch
    protected void reloadTakePhotos() {
        isBatchResult = true;

        Intent intent = new Intent(getContext(), CustomCameraActivity.class);
        intent.putExtra("file_dir", fileDir);
        intent.putExtra("activity_id", activityId);
        intent.putExtra("question_id", question.getQuestion_id());
        intent.putExtra("ua_name", uaName);
        intent.putExtra("poi_name", poiName);
        intent.putExtra("question_type", question.getType());
        intent.putExtra("question_title", question.getTitle());
        intent.putExtra("photo_size", photoMaxSize);
        intent.putExtra("is_create_price_row", false);
        // Asks for at most one photo per launch; the result comes back under request code 10.
        intent.putExtra("most_take_photo_number", 1);
        startActivityForResult(intent, 10);
    }
}
