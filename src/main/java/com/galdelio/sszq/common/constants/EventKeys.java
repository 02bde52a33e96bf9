/*
 * Collects string keys for tracked events: numbered type codes, start and commit steps for WeChat
 * and Facebook login, an answer upload error, three share events and saving upload file data. The
 * values mix snake_case and camelCase, so each must be matched exactly as written.
 */
package com.galdelio.sszq.common.constants;

public class EventKeys {

    public static final String TYPE_001 = "001";
    public static final String TYPE_002 = "002";
    public static final String TYPE_003 = "003";

    public static final String TYPE_101 = "101";

    public static final String START_WECHAT_LOGIN = "start_wechat_login";
    public static final String COMMIT_WECHAT_LOGIN = "commit_wechat_login";

    public static final String UPLOAD_ANSWER_ERR = "upload_answer_err";

    public static final String SHARE_TASK = "shareTask";
    public static final String SHARE_ACHIEVEMENT = "shareAchievement";
    public static final String SHARE_INVITATION = "shareInvitation";

    public static final String SAVE_UPLOAD_FILE_DATA = "save_upload_file_data";

    public static final String START_FACEBOOK_LOGIN = "start_facebook_login";
    public static final String COMMIT_FACEBOOK_LOGIN = "commit_facebook_login";
}
