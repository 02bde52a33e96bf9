/*
 * Saves, loads and deletes Branch records with LitePal through a lazily created singleton. The
 * saving path writes the take-photo objects of all branches first and the branches after that, so
 * the photo rows already exist when the branch rows are stored.
 */
package com.galdelio.sszq.common.data;

import com.galdelio.sszq.common.entities.Branch;
import com.galdelio.sszq.common.entities.TakePhotoObject;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

public class BranchDao {
    private static BranchDao instance;
    public static BranchDao getInstance(){
        if(instance==null){
            synchronized (BranchDao.class){
                if(instance==null){
                    instance = new BranchDao();
                }
            }
        }
        return instance;
    }

    private BranchDao(){
        super();
    }

    public void saveBranches(List<Branch> branches){
        // Gathers the take-photo objects of every branch into one list so they can be written in a
        // single batch.
        List<TakePhotoObject> takePhotoObjects = new ArrayList<>();
        for(Branch branch : branches){

            if(branch.getTake_photo_objects().size()>0) {
                takePhotoObjects.addAll(branch.getTake_photo_objects());
            }
        }
        // The batch is only skipped when there are no branches at all, not when the branches hold
        // no photo objects.
        if(branches.size()>0) {
            TakePhotoObject.saveAll(takePhotoObjects);
        }
        DataSupport.saveAll(branches);
    }

    public Branch findBranch(long id){
        // Passing true loads the branch eagerly, together with its directly associated records.
        return DataSupport.find(Branch.class,id,true);
    }

    public void deleteBranch(Branch branch){
        // A null branch, or one never saved and so without a row id, is ignored, and nothing is
        // deleted.
        if(branch==null||!branch.isSaved()) return;
        DataSupport.delete(Branch.class,branch.getId());
    }
}
