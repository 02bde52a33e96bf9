/*
 * Generic server error or result wrapper holding a type code, a message and an optional payload.
 * Its main job is getPromptMsg, which turns the type code into a localized prompt string from app
 * resources. The public constants name some of the codes that callers compare against.
 */
package com.galdelio.shunshouzhuanqian.entity;

import android.content.Context;

import com.galdelio.shunshouzhuanqian.R;

public class ErrorInfo<T> {

    /**
     * Type codes the code can compare getType() against. SUCCESS and ERR have no case in
     * getPromptMsg, so they fall through to the unknown-error prompt.
     */
    public static final String SUCCESS = "success";
    public static final String UNDEFINED_ACCESS_TOKEN = "undefined_access_token";
    public static final String INVALID_ACCESS_TOKEN = "invalid_access_token";
    public static final String TASK_LIMIT_OUT = "task_limit_out";
    public static final String ERR = "err";
    /**
     * Unlike its neighbours, this is user-facing message text rather than a lowercase code, and
     * getPromptMsg has no case for it.
     */
    public static final String DATA_ERR = "您的数据有误，请重新答题";
    public static final String ACTIVITY_TIMEOUT = "activity_timeout";
    public static final String TASK_DELETED = "task_deleted";
    public static final String ACTIVITY_GRABBED = "activity_grabbed";
    public static final String WECHAT_BIND_USER = "wechat_bind_user";
    private String type;
    private String message;
    /**
     * Public payload of type T; it may be null, which toString handles.
     */
    public T object;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Maps the type code to a resource string through a switch, with several codes sharing one
     * message and any unlisted code giving unknown_err. The message field is not used. Because
     * Java throws NullPointerException when switching on a null String, type must be set before
     * this is called.
     */
    public String getPromptMsg(Context context) {
        String promptMsg;
        // Case labels must stay unique: "task_deleted" and "activity_grabbed" appear here as
        // literals with the same values as TASK_DELETED and ACTIVITY_GRABBED, so also adding those
        // constants as labels would fail to compile as duplicate cases.
        switch (type) {
            case "account_deleted":
                promptMsg = context.getString(R.string.account_deleted);
                break;
            case "account_existed":
                promptMsg = context.getString(R.string.account_existed);
                break;
            case "account_not_exist":
                promptMsg = context.getString(R.string.account_not_exist);
                break;
            case "account_not_match":
                promptMsg = context.getString(R.string.account_not_match);
                break;
            case "invalid_password":
                promptMsg = context.getString(R.string.invalid_password);
                break;
            case "invalid_account":
                promptMsg = context.getString(R.string.invalid_account);
                break;
            case "task_deleted":
                promptMsg = context.getString(R.string.task_deleted);
                break;
            case "activity_not_opening":
                promptMsg = context.getString(R.string.activity_not_opening);
                break;
            case "activity_grabbed":
                promptMsg = context.getString(R.string.activity_grabbed);
                break;
            case "activity_not_ordered":
                promptMsg = context.getString(R.string.activity_not_ordered);
                break;
            case "activity_user_not_match":
                promptMsg = context.getString(R.string.activity_user_not_match);
                break;
            case "activity_submitted":
                promptMsg = context.getString(R.string.activity_submitted);
                break;
            case "activity_not_submitted":
                promptMsg = context.getString(R.string.activity_not_submitted);
                break;
            case "activity_reviewed":
                promptMsg = context.getString(R.string.activity_reviewed);
                break;
            case "activity_has_no_paper":
                promptMsg = context.getString(R.string.activity_has_no_paper);
                break;
            case "activity_paper_not_match":
                promptMsg = context.getString(R.string.activity_paper_not_match);
                break;
            // A stopped task and a stopped activity show the same prompt.
            case "activity_stopped":
            case "task_stopped":
                promptMsg = context.getString(R.string.activity_stopped);
                break;
            case "activity_time_over":
                promptMsg = context.getString(R.string.activity_time_over);
                break;
            case "internal_system_error":
                promptMsg = context.getString(R.string.internal_system_error);
                break;
            // Constant labels are allowed because these are compile-time String constants.
            case TASK_LIMIT_OUT:
                promptMsg = context.getString(R.string.task_limit_out);
                break;
            case ACTIVITY_TIMEOUT:
                promptMsg = context.getString(R.string.activity_timeout);
                break;
            // Invalid and undefined access tokens both map to the undefined-token prompt.
            case INVALID_ACCESS_TOKEN:
            case UNDEFINED_ACCESS_TOKEN:
                promptMsg = context.getString(R.string.undefined_access_token);
                break;
            case "null_error":
                promptMsg = context.getString(R.string.null_error);
                break;
            case "param_null_error":
                promptMsg = context.getString(R.string.param_null_error);
                break;
            case "network_error":
                promptMsg = context.getString(R.string.network_err);
                break;
            case "data_is_null":
                promptMsg = context.getString(R.string.data_is_null);
                break;
            case "data_param_error":
                promptMsg = context.getString(R.string.data_param_error);
                break;
            case "activity_id_null":
                promptMsg = context.getString(R.string.activity_id_null);
                break;
            case "invalid_activity_id":
                promptMsg = context.getString(R.string.invalid_activity_id);
                break;
            case "activity_not_exist":
                promptMsg = context.getString(R.string.activity_not_exist);
                break;
            case "activity_deleted":
                promptMsg = context.getString(R.string.activity_deleted);
                break;
            case "database_save_error":
                promptMsg = context.getString(R.string.database_save_error);
                break;
            case "invalid_location":
                promptMsg = context.getString(R.string.invalid_location);
                break;
            case "database_query_error":
                promptMsg = context.getString(R.string.database_query_error);
                break;
            case "activity_status_must_be_answering":
                promptMsg = context.getString(R.string.activity_status_must_be_answering);
                break;
            case "question_count_error":
                promptMsg = context.getString(R.string.question_count_error);
                break;
            case "activity_is_recycled":
                promptMsg = context.getString(R.string.activity_is_recycled);
                break;
            case "invalid_question_id":
                promptMsg = context.getString(R.string.invalid_question_id);
                break;
            // All answer-validation codes in this group show the generic data_err prompt; for
            // example "branch_not_select" gives data_err.
            case "invalid_questions":
            case "take_photos_count_wrong":
            case "picker_photos_count_wrong":
            case "barcodes_count_wrong":
            case "branch_count_error":
            case "invalid_branch_id":
            case "branch_photo_error":
            case "branch_not_select":
            case "table_row_count_error":
            case "row_not_match":
            case "row_cell_count_error":
            case "row_cell_not_match":
            case "number_answer_invalid":
            case "string_answer_empty":
            case "audio_answer_empty":
            case "audio_duration_empty":
                promptMsg = context.getString(R.string.data_err);
                break;
            // An unknown user and a missing or invalid invitation code all show the
            // invalid-invitation-code prompt.
            case "user_not_exist":
            case "invitation_code_not_exist":
            case "invalid_invitation_code":
                promptMsg = context.getString(R.string.invalid_invitation_code);
                break;
            case "invitation_code_exist":
                promptMsg = context.getString(R.string.invitation_code_exist);
                break;
            case "not_invite_each_other":
                promptMsg = context.getString(R.string.not_invite_each_other);
                break;
            case "already_sign_in":
                promptMsg = context.getString(R.string.already_sign_in);
                break;
            case "sms_limit_error":
                promptMsg = context.getString(R.string.sms_limit_error);
                break;
            case "sms_verify_timeout":
                promptMsg = context.getString(R.string.sms_verify_timeout);
                break;
            case "sms_verify_code_wrong":
                promptMsg = context.getString(R.string.sms_verify_code_wrong);
                break;
            case "freshman_activity_exist":
                promptMsg = context.getString(R.string.freshman_activity_exist);
                break;
            case WECHAT_BIND_USER:
                promptMsg = context.getString(R.string.wechat_bind_user);
                break;
            case "invalid_phone":
                promptMsg = context.getString(R.string.invalid_phone);
                break;
            case "invalid_activity_template_id":
                promptMsg = context.getString(R.string.invalid_activity_template_id);
                break;
            case "activity_template_deleted":
                promptMsg = context.getString(R.string.activity_template_deleted);
                break;
            case "activity_template_grabbed":
                promptMsg = context.getString(R.string.activity_template_grabbed);
                break;
            case "activity_template_not_exist":
                promptMsg = context.getString(R.string.activity_template_not_exist);
                break;
            case "has_answering_activity":
                promptMsg = context.getString(R.string.has_answering_activity);
                break;
            case "poi_info_null":
                promptMsg = context.getString(R.string.poi_info_null);
                break;
            // Phone limits and grab restrictions on sex, phones or age share one prompt.
            case "mobile_phone_limit":
            case "grab_failed_for_visible_sex":
            case "grab_failed_for_visible_phones":
            case "grab_failed_for_visible_min_age":
            case "grab_failed_for_visible_max_age":
                promptMsg = context.getString(R.string.the_ua_dont_grab);
                break;
            // Any other code, including "success" and "err", gives unknown_err, so new server
            // codes need a case here before they get a specific message.
            default:
                promptMsg = context.getString(R.string.unknown_err);
                break;
        }
        return promptMsg;
    }

    @Override
    public String toString() {
        // object.toString() is called only when object is non-null; otherwise the payload is left
        // out of the text.
        if (object != null) {
            return "ErrorInfo{" +
                    "type='" + type + '\'' +
                    ", message='" + message + '\'' +
                    ", object=" + object.toString() +
                    '}';
        } else {
            return "ErrorInfo{" +
                    "type='" + type + '\'' +
                    ", message='" + message + '\'' +
                    '}';
        }

    }
}
