/*
 * Holds an error as a type code, two texts (message and zh_message) and a payload of the generic
 * type T, and turns it into a prompt for the user. getPromptMsg switches on the type. Most known
 * codes read a string resource through the given Context, four codes return fixed Chinese text,
 * and any other code falls back to zh_message or message depending on the app's package name. The
 * public constants name codes that callers can compare with getType. Some of them also serve as
 * case labels, either directly or through an equal string literal.
 */
package com.galdelio.sszq.common.entities;

import android.content.Context;

import com.galdelio.sszq.common.R;

/**
 * T is the payload type carried in the public object field, which has no accessor and is read or
 * set directly.
 */
public class ErrorInfo<T> {

    /**
     * Type codes for comparison with getType. The values err, success, user_poi_has_submitted,
     * wechat_authorize and wechat_binded have no case in getPromptMsg, so their prompt comes from
     * the default branch. Others, such as TASK_DELETED, are matched there by an identical literal
     * rather than by the constant, so changing a constant's value also needs the matching literal
     * changed.
     */
    public static final String ERR = "err";
    public static final String SUCCESS = "success";
    public static final String ACTIVITY_GRABBED = "activity_grabbed";
    public static final String TASK_DELETED = "task_deleted";
    public static final String ACTIVITY_TIMEOUT = "activity_timeout";
    public static final String UNDEFINED_ACCESS_TOKEN = "undefined_access_token";
    public static final String INVALID_ACCESS_TOKEN = "invalid_access_token";
    public static final String USER_POI_HAS_SUBMITTED = "user_poi_has_submitted";
    public static final String TASK_POI_NOT_EXIST = "task_poi_not_exist";
    public static final String TASK_POI_REFUSE_CLAIM = "task_poi_refuse_claim";
    public static final String TASK_POI_CLAIMED = "task_poi_claimed";
    public static final String NOT_SUPPORT_TO_CREATE_ORDER = "not_support_to_create_order";
    public static final String WECHAT_BIND_USER = "wechat_bind_user";
    public static final String WECHAT_AUTHORIZE = "wechat_authorize";
    public static final String ACTIVITY_PAUSED = "activity_paused";
    public static final String WECHAT_BINDED = "wechat_binded";
    public static final String SMS_VERIFY_TIMEOUT = "sms_verify_timeout";
    public static final String TASK_LIMIT_OUT = "task_limit_out";
    public static final String HAS_ANSWERING_ACTIVITY = "has_answering_activity";

    /**
     * The code getPromptMsg switches on. It must be set before that call, since a switch on a null
     * String throws NullPointerException.
     */
    private String type;
    /**
     * Fallback prompt for unknown codes when the app's package is not one of the two checked in
     * getPromptMsg; it is returned as null if never set.
     */
    private String message;
    /**
     * Fallback prompt for unknown codes when the package name is exactly one of the two checked in
     * getPromptMsg.
     */
    private String zh_message;
    /**
     * Payload whose type is fixed by T; toString prints it through its own toString.
     */
    public T object;

    public String getType() {
        return type;
    }

    /**
     * Setting type chooses which branch getPromptMsg takes on its next call; the value is not
     * checked against the constants.
     */
    public void setType(String type) {
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getZh_message() {
        return zh_message;
    }

    public void setZh_message(String zh_message) {
        this.zh_message = zh_message;
    }

    /**
     * Returns the prompt text for type. The Context supplies the string resources, so the text
     * follows the app's current resource configuration, and it also supplies the package name used
     * in the default branch. Each case sets msg and breaks, so exactly one branch decides the
     * result. Labels stacked without a body share the next branch's message.
     */
    public String getPromptMsg(Context context) {
        String msg;
        // 加工提示信息
        switch (type) {
            case "account_not_match":
                msg = context.getString(R.string.account_not_match);
                break;
            case "account_not_exist":
                msg = context.getString(R.string.account_not_exist);
                break;
            case "account_existed":
                msg = context.getString(R.string.account_existed);
                break;
            case "account_deleted":
                msg = context.getString(R.string.account_deleted);
                break;
            case "invalid_password":
                msg = context.getString(R.string.invalid_password);
                break;
            case "invalid_account":
                msg = context.getString(R.string.invalid_account);
                break;
            case "task_deleted":
                msg = context.getString(R.string.task_deleted);
                break;
            case "activity_not_opening":
                msg = context.getString(R.string.activity_not_opening);
                break;
            case "activity_grabbed":
                msg = context.getString(R.string.activity_grabbed);
                break;
            case "activity_not_ordered":
                msg = context.getString(R.string.activity_not_ordered);
                break;
            case "activity_user_not_match":
                msg = context.getString(R.string.activity_user_not_match);
                break;
            case "activity_submitted":
                msg = context.getString(R.string.activity_submitted);
                break;
            case "activity_not_submitted":
                msg = context.getString(R.string.activity_not_submitted);
                break;
            case "activity_reviewed":
                msg = context.getString(R.string.activity_reviewed);
                break;
            case "activity_has_no_paper":
                msg = context.getString(R.string.activity_has_no_paper);
                break;
            case "activity_paper_not_match":
                msg = context.getString(R.string.activity_paper_not_match);
                break;
            // Three stop codes all show the same activity_stopped text.
            case "activity_stopped":
            case "task_stopped":
            case "activity_template_stopped":
                msg = context.getString(R.string.activity_stopped);
                break;
            case ACTIVITY_TIMEOUT:
                msg = context.getString(R.string.activity_timeout);
                break;
            case "activity_time_over":
                msg = context.getString(R.string.activity_time_over);
                break;
            case "internal_system_error":
                msg = context.getString(R.string.internal_system_error);
                break;
            case TASK_LIMIT_OUT:
                msg = context.getString(R.string.task_limit_out);
                break;
            // An invalid token and a missing token produce the same undefined_access_token prompt,
            // so the user cannot tell them apart from the text.
            case INVALID_ACCESS_TOKEN:
            case UNDEFINED_ACCESS_TOKEN:
                msg = context.getString(R.string.undefined_access_token);
                break;
            case "null_error":
                msg = context.getString(R.string.null_error);
                break;
            case "param_null_error":
                msg = context.getString(R.string.param_null_error);
                break;

            // 网络请求异常
            case "network_error":
                msg = context.getString(R.string.network_err);
                break;
            // 返回值中的data 为 null
            case "data_is_null":
                msg = context.getString(R.string.data_is_null);
                break;

            case "data_param_error":
                msg = context.getString(R.string.data_param_error);
                break;

            case "activity_id_null":
                msg = context.getString(R.string.activity_id_null);
                break;

            case "invalid_activity_id":
                msg = context.getString(R.string.invalid_activity_id);
                break;

            case "activity_not_exist":
                msg = context.getString(R.string.activity_not_exist);
                break;

            case "activity_deleted":
                msg = context.getString(R.string.activity_deleted);
                break;

            // 数据库存储异常
            case "database_save_error":
                msg = context.getString(R.string.database_save_error);
                break;

            case "invalid_location":
                msg = context.getString(R.string.invalid_location);
                break;

            // 数据库查询异常
            case "database_query_error":
                msg = context.getString(R.string.database_query_error);
                break;

            case "activity_status_must_be_answering":
                msg = context.getString(R.string.activity_status_must_be_answering);
                break;

            case "question_count_error":
                msg = context.getString(R.string.question_count_error);
                break;

            case "activity_is_recycled":
                msg = context.getString(R.string.activity_is_recycled);
                break;

            case "invalid_question_id":
                msg = context.getString(R.string.invalid_question_id);
                break;
            // Every answer-validation code from here down to audio_duration_empty shares the
            // generic data_err prompt; a code added to this group gets no specific text.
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
                msg = context.getString(R.string.data_err);
                break;

            case "invalid_invitation_code":
            case "invitation_code_not_exist":
                msg = context.getString(R.string.invalid_invitation_code);
                break;

            case "invitation_code_exist":
                msg = context.getString(R.string.invitation_code_exist);
                break;

            case "not_invite_each_other":
                msg = context.getString(R.string.not_invite_each_other);
                break;

            case "already_sign_in":
                msg = context.getString(R.string.already_sign_in);
                break;

            case "sms_limit_error":
                msg = context.getString(R.string.sms_limit_error);
                break;

            case "freshman_activity_exist":
                msg = context.getString(R.string.freshman_activity_exist);
                break;

            case "wechat_bind_user":
                msg = context.getString(R.string.wechat_bind_user);
                break;

            case "invalid_phone":
                msg = context.getString(R.string.invalid_phone);
                break;

            case "invalid_activity_template_id":
                msg = context.getString(R.string.invalid_activity_template_id);
                break;
            case "activity_template_deleted":
                msg = context.getString(R.string.activity_template_deleted);
                break;
            case "activity_template_grabbed":
                msg = context.getString(R.string.activity_template_grabbed);
                break;
            case "activity_template_not_exist":
                msg = context.getString(R.string.activity_template_not_exist);
                break;
            case "has_answering_activity":
                msg = context.getString(R.string.has_answering_activity);
                break;
            case "poi_info_null":
                msg = context.getString(R.string.poi_info_null);
                break;
            // Phone and visibility limits (sex, phone, min and max age) that block grabbing all
            // map to one can_not_grab_the_ua prompt.
            case "mobile_phone_limit":
            case "grab_failed_for_visible_sex":
            case "grab_failed_for_visible_phones":
            case "grab_failed_for_visible_min_age":
            case "grab_failed_for_visible_max_age":
                msg = context.getString(R.string.can_not_grab_the_ua);
                break;
            case "no_header_photo":
                msg = context.getString(R.string.no_header_photo);
                break;

            case "activity_paused":
                msg = context.getString(R.string.activity_paused);
                break;
            case "task_not_exist":
                msg = context.getString(R.string.the_task_is_undefined);
                break;
            case "user_exist":
                msg = context.getString(R.string.user_exist);
                break;
            case "user_not_exist":
                msg = context.getString(R.string.user_not_exist);
                break;
            // This label is upper case and String switch matching is case-sensitive, so only that
            // exact spelling hits it; mobile_phone_invalid in lower case goes to the default
            // branch.
            case "MOBILE_PHONE_INVALID":
                msg = context.getString(R.string.must_input_phone_number);
                break;
            // A missing verify id or a missing code reuses the wrong-code prompt rather than
            // having text of its own.
            case "sms_verify_id_null":
            case "verify_code_null":
                msg = context.getString(R.string.sms_verify_code_wrong);
                break;
            case "sms_verify_timeout":
                msg = context.getString(R.string.sms_verify_timeout);
                break;

            case "sms_verify_code_wrong":
                msg = context.getString(R.string.sms_verify_code_wrong);
                break;
            case "sign_in_type_invalid":
                msg = context.getString(R.string.sign_in_type_invalid);
                break;
            // These four return fixed Chinese text instead of a resource, so they read the same in
            // every locale and package.
            case "task_poi_not_exist":
                msg = "该任务门店不存在";
                break;
            case "task_poi_refuse_claim":
                msg = "该任务门店不允许认领";
                break;
            case "task_poi_claimed":
                msg = "该任务门店已经被其他业务员认领";
                break;
            case "not_support_to_create_order":
                msg = "该门店不允许你下单";
                break;
            // Unknown codes use the stored text. For example, type err in the package
            // com.galdelio.shunshouzhuanqian returns zh_message, while the same error in any other
            // package returns message.
            default:
                String packageName = context.getPackageName();
                // These are exact equals checks, so a package name that only starts with one of
                // these two still takes the message branch.
                if (packageName.equals("com.galdelio.shunshouzhuanqian")
                        || packageName.equals("com.galdelio.shunshouzhuanqian_pro")) {
                    msg = getZh_message();
                } else {
                    msg = getMessage();
                }
                break;
        }

        return msg;
    }

    @Override
    public String toString() {
        // Lists all four fields for logging; object is concatenated, so a null payload prints as
        // null.
        return "ErrorInfo{" +
                "type='" + type + '\'' +
                ", message='" + message + '\'' +
                ", zh_message='" + zh_message + '\'' +
                ", object=" + object +
                '}';
    }
}
