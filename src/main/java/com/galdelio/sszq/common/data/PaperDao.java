/*
 * Saves, loads and deletes papers, each tied to an activity id and a training flag, and hands
 * their questions to QuestionManager. A saved paper is expected to be unique per activity and
 * flag: both finders return null unless exactly one paper matches. One finder reloads the
 * questions in bulk by paper and activity, and the other reloads each question with its branches
 * by primary key. Deleting goes question by question through QuestionManager before the paper
 * itself is removed.
 */
package com.galdelio.sszq.common.data;

import com.galdelio.sszq.common.entities.Paper;
import com.galdelio.sszq.common.entities.Question;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

public class PaperDao {
    private static PaperDao instance;
    public static PaperDao getInstance(){
        if(instance==null){
            synchronized (PaperDao.class){
                if(instance==null){
                    instance = new PaperDao();
                }
            }
        }
        return instance;
    }

    private PaperDao(){
        super();
    }

    /**
     * The activity id and training flag are set before saving, so findPaper can query by them
     * later.
     */
    public void savePaper(String activityId, Paper paper, boolean isTrainingPaper){
        paper.setActivity_id(activityId);
        paper.setIs_training_paper(isTrainingPaper);
        if(paper.getQuestions().size()>0) {
            // The questions are stored through QuestionManager before the paper is saved.
            // saveThrows then raises an exception when the save fails, instead of returning false.
            QuestionManager.getInstance().saveQuestions(activityId, paper.getQuestions());
        }
        paper.saveThrows();
    }
    public Paper findPaper(String activityId,boolean isTrainingPaper){
        // The boolean flag is stored as 1 or 0, so true is queried as "1". Example: a training
        // paper of activity "42" is matched by activity_id='42' and is_training_paper='1'.
        List<Paper> papers = DataSupport.where("activity_id=? and is_training_paper=?",activityId,isTrainingPaper?"1":"0").find(Paper.class, true);
        // Zero matches, or duplicate matches for the same activity and flag, both give null.
        if(papers.size()==1){
            Paper paper = papers.get(0);
            if(paper.getQuestions().size()>0) {
                // The eagerly loaded questions are replaced by the ones QuestionManager loads for
                // this paper id and activity.
                paper.setQuestions(QuestionManager.getInstance().loadQuestions(paper.getId(), activityId));
            }
            return paper;
        }
        return null;
    }

    //逐个按主键重新加载问题
    public Paper findPaperWithQuestions(String activityId,boolean isTrainingPaper){
        // This runs the same query and the same uniqueness rule as findPaper, but rebuilds the
        // question list one id at a time.
        List<Paper> papers = DataSupport.where("activity_id=? and is_training_paper=?",activityId,isTrainingPaper?"1":"0").find(Paper.class, true);
        if(papers.size()==1){
            Paper paper = papers.get(0);
            if(paper.getQuestions().size()>0) {
                List<Question> questions = new ArrayList<>();
                for(Question question : paper.getQuestions()){
                    // Each question is reloaded by its primary key together with its branches,
                    // keeping the original order.
                    questions.add(QuestionManager.getInstance().loadQuestionWithBranches(question.getId()));
                }
                paper.setQuestions(questions);
            }
            return paper;
        }
        return null;
    }

    public void deletePaper(Paper paper,String activityId){
        // A null paper, or one that was never saved, is ignored.
        if(paper==null||!paper.isSaved()) return;
        for(Question question : paper.getQuestions()){
            // Questions are deleted through QuestionManager first, with the activity id passed on,
            // and the paper row is deleted last.
            QuestionManager.getInstance().deleteQuestion(question, activityId);
        }
        paper.delete();
    }
}
