/*
 * Mutable message object pairing a UserActivity with a string type taken from the six constants.
 * These cover removing or updating an activity, changing the online id, and file upload progress
 * for one activity or for all of them.
 */
package com.galdelio.sszq.common.entities.eventBus;

import com.galdelio.sszq.common.entities.UserActivity;

public class UAEvent {
    public static final String REMOVE_USER_ACTIVITY = "removeUA";
    public static final String UPDATE_USER_ACTIVITY = "updateUA";
    public static final String UPDATE_ONLINE_USER_ACTIVITY_ID = "updateOnlineUAId";
    public static final String HAVE_UAS_FILES_UPLOADING = "haveUAsFilesUploading";
    public static final String ALL_UAS_ALL_FILES_UPLOADED = "allUAsAllFilesUploaded";
    public static final String SINGLE_UA_ALL_FILES_UPLOADED = "singleUAAllFilesUploaded";

    /**
     * Null when built with the no-argument constructor until setUserActivity is called.
     */
    private UserActivity userActivity;
    /**
     * Held as a String, so receivers should compare it against the constants with equals rather
     * than ==.
     */
    private String type;

    public UAEvent(){}

    public UAEvent(UserActivity userActivity, String type) {
        this.userActivity = userActivity;
        this.type = type;
    }

    public UserActivity getUserActivity() {
        return userActivity;
    }

    public void setUserActivity(UserActivity userActivity) {
        this.userActivity = userActivity;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
