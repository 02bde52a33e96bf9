/*
 * Saves UserActivity objects to the local LitePal database and reads them back with their papers.
 * saveActivity writes each attached object that is not yet saved, passes the regular and training
 * papers to PaperDao keyed by activity_id, and saves the activity row last. deleteActivity removes
 * the activity's upload files, poi, submitted poi info and both papers before removing the
 * activity row. The read methods load the activity eagerly, then attach papers either through
 * PaperDao or from Paper rows queried directly. replaceActivity runs a delete and then a save.
 */
package com.galdelio.sszq.common.data;

import android.text.TextUtils;

import com.galdelio.sszq.common.entities.Paper;
import com.galdelio.sszq.common.entities.ResourceFile;
import com.galdelio.sszq.common.entities.TimeSchedule;
import com.galdelio.sszq.common.entities.UploadFile;
import com.galdelio.sszq.common.entities.UserActivity;

import java.util.List;

import org.litepal.crud.DataSupport;

public class ActivityStore {
    private static ActivityStore instance;
    private ActivityStore(){}

    /**
     * Creates the single instance lazily and checks for null again inside the class lock, so two
     * threads that both pass the first check still create only one instance.
     */
    public static ActivityStore getInstance() {
        if (instance == null) {
            synchronized (ActivityStore.class) {
                if (instance == null) {
                    instance = new ActivityStore();
                }
            }
        }
        return instance;
    }

    /**
     * Dependents are saved before ua.saveThrows() so the activity's own save can link rows that
     * already exist. Each saveThrows throws on failure and stops the remaining steps, and objects
     * saved earlier in the method stay saved. getTime_schedules and getResource_files must not
     * return null, because size() is called on them directly.
     */
    public void saveActivity(UserActivity ua) {
        long tem = System.currentTimeMillis();
        //poi
        if (ua.getPoi() != null && !ua.getPoi().isSaved()) {
            ua.getPoi().saveThrows();
        }
        //time_schedules
        if (ua.getTime_schedules().size() > 0) {
            // Only the first schedule's saved flag is checked. If it is unsaved, the whole list is
            // written with one saveAll; if it is saved, no schedule in the list is written.
            TimeSchedule ts = ua.getTime_schedules().get(0);
            if (!ts.isSaved()) {
                TimeSchedule.saveAll(ua.getTime_schedules());
            }
        }
        //description_audio
        if (ua.getDescription_audio() != null) {
            // An audio object with an empty or null key is not saved at all.
            if (!TextUtils.isEmpty(ua.getDescription_audio().getKey())) {
                if (!ua.getDescription_audio().isSaved()) {
                    ua.getDescription_audio().saveThrows();
                }
            }
        }
        //user_submit_poi_info
        if (ua.getUser_submit_poi_info() != null && !ua.getUser_submit_poi_info().isSaved()) {
            ua.getUser_submit_poi_info().saveThrows();
        }
        //resource_files
        if (ua.getResource_files().size() > 0) {
            // Same rule as the schedules: the first resource file's flag decides whether the whole
            // list is saved.
            ResourceFile rf = ua.getResource_files().get(0);
            if (!rf.isSaved()) {
                ResourceFile.saveAll(ua.getResource_files());
            }
        }
        //photo_quality
        if (ua.getPhoto_quality() != null && !ua.getPhoto_quality().isSaved()) {
            ua.getPhoto_quality().saveThrows();
        }
        //description_video
        if (ua.getDescription_video() != null) {
            // The video is saved only when it has a non-empty video key and is not already saved.
            if (!TextUtils.isEmpty(ua.getDescription_video().getVideo_key())) {
                if (!ua.getDescription_video().isSaved()) {
                    ua.getDescription_video().saveThrows();
                }
            }
        }
        //paper
        if (ua.getPaper() != null) {
            // Papers are not saved through the activity. PaperDao stores them under activity_id,
            // with false marking the regular paper and true marking the training paper (see the
            // next call).
            PaperDao.getInstance().savePaper(ua.getActivity_id(), ua.getPaper(), false);
        }
        //training_paper
        if (ua.getTraining_paper() != null) {
            PaperDao.getInstance().savePaper(ua.getActivity_id(), ua.getTraining_paper(), true);
        }
        ua.saveThrows();
        System.out.println("save ua time :" + (System.currentTimeMillis() - tem));
    }

    /**
     * 删除活动
     */
    public void deleteActivity(String activity_id){
        long tem = System.currentTimeMillis();
        // Upload files are deleted by activity_id even when no activity row exists. Every other
        // deletion runs only when the row exists.
        if (!TextUtils.isEmpty(activity_id)) {
            DataSupport.deleteAll(UploadFile.class, "activity_id = ?", activity_id);
            if (DataSupport.isExist(UserActivity.class, "activity_id=?", activity_id)) {
                // getActivity loads the associations and both papers so that each one can be
                // deleted. Besides the upload files, only the poi, the submitted poi info and the
                // two papers are deleted explicitly before the activity row.
                UserActivity activity = getActivity(activity_id);
                if (activity != null) {
                    if (activity.getPoi() != null) {
                        activity.getPoi().delete();
                    }
                    if (activity.getUser_submit_poi_info() != null) {
                        activity.getUser_submit_poi_info().delete();
                    }
                    PaperDao.getInstance().deletePaper(activity.getPaper(), activity.getActivity_id());
                    PaperDao.getInstance().deletePaper(activity.getTraining_paper(), activity.getActivity_id());
                    activity.delete();
                    System.out.println("delete ua time :" + (System.currentTimeMillis() - tem));
                }
            }
        }
    }

    /**
     * 获取一个activity，把所有的对象都取出来并且做最终的赋值
     */
    public UserActivity getActivity(String activity_id) {
        long tem = System.currentTimeMillis();
        UserActivity ua = null;
        if (activity_id == null){
            return null;
        }else{
            // Passing true to findLast loads associated objects eagerly. If several rows share the
            // activity_id, the last one is returned.
            ua = DataSupport.where("activity_id=?", activity_id).findLast(UserActivity.class, true);
            if (ua == null) {
                return  null;
            }else {
                // The papers are looked up through PaperDao by activity_id and the training flag,
                // not taken from the eager load.
                ua.setPaper(PaperDao.getInstance().findPaper(activity_id, false));
                ua.setTraining_paper(PaperDao.getInstance().findPaper(activity_id, true));
                System.out.println("get ua time :" + (System.currentTimeMillis() - tem));
                return ua;
            }
        }
    }

    public UserActivity findWithPapers(String activity_id) {
        UserActivity ua = DataSupport.where("activity_id=?", activity_id).findLast(UserActivity.class, true);
        List<Paper> papers = DataSupport.where("activity_id=?", activity_id).find(Paper.class, true);
        // Papers are assigned only when one or two rows match. With three or more, neither field
        // is set here. Each paper is routed by its training flag, so one training row and one
        // regular row fill one field each; if both rows carry the same flag, the later row wins.
        if (papers.size() > 0 && papers.size() <= 2) {
            for (Paper paper : papers) {
                if (paper.is_training_paper()) {
                    ua.setTraining_paper(paper);
                } else {
                    ua.setPaper(paper);
                }
            }
        }
        return ua;
    }

    /**
     * 根据id取得活动,并取出相关的试卷
     */
    public UserActivity findFromPaperStore(String activity_id) {
        UserActivity ua = null;
        if(activity_id == null){
            return null;
        }else{
            // Works like getActivity, but the papers are fetched through findPaperWithQuestions
            // and keyed by the loaded activity's own id.
            ua = DataSupport.where("activity_id=?", activity_id).findLast(UserActivity.class, true);
            if (ua == null) {
                return  null;
            }else {
                ua.setPaper(PaperDao.getInstance().findPaperWithQuestions(ua.getActivity_id(), false));
                ua.setTraining_paper(PaperDao.getInstance().findPaperWithQuestions(ua.getActivity_id(), true));
                return ua;
            }
        }
    }

    /**
     * 重置答题状态
     */
    public void resetAnswerState(long temp_id){
        // A fresh object is used so update(temp_id) writes only the fields set here onto the row
        // with that id; update skips default values, so the cleared ones are named in setToDefault.
        // temp_id is the LitePal row id, not activity_id.
        UserActivity ua = new UserActivity();
        ua.setTraining_paper_completed(true);
        ua.setToDefault("start_answer_time");
        ua.setToDefault("end_answer_time");
        ua.setToDefault("answer_location");
        ua.update(temp_id);
    }

    /**
     * 替换一个活动
     * @param activity_id 原活动的id
     * @param activity 要替换的活动
     */
    public void replaceActivity(String activity_id, UserActivity activity) {
        // An empty or null id skips the delete, and the activity is simply saved.
        if (!TextUtils.isEmpty(activity_id)) {
            deleteActivity(activity_id);
        }
        saveActivity(activity);
    }
}
