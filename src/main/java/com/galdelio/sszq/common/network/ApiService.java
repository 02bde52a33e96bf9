/*
 * Declares the server endpoints the app calls: sign-in and sign-up, SMS verification codes,
 * account binding, attendance, tasks, messages, ads, upload tokens and device registration, plus
 * two requests to outside map services. Calls made after sign-in pass access_token as a query or
 * form value, while the sign-in calls pass device_id and device_name instead. @FormUrlEncoded
 * methods send their @Field arguments as a form body, and @Body methods send a RequestBody the
 * caller builds. The remaining methods carry their arguments in the URL query string.
 */
package com.galdelio.sszq.common.network;

import com.google.gson.JsonObject;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Retrofit interface; each method returns an rx.Observable that wraps the raw JSON response, so callers
 * parse the fields themselves. Relative paths resolve against the Retrofit base URL, and a path
 * with a leading slash replaces any path segments of that base URL.
 */
public interface ApiService {
    /**
     * Shares its path with signInWithSms. It differs only in sending password instead of
     * sms_verify_id and verify_code, with sign_in_type set by the caller.
     */
    @POST("v3/user/sign_in")
    @FormUrlEncoded
    rx.Observable<JsonObject> signInWithPassword(@Field("username") String userName,
                                       @Field("sign_in_type") String signInType,
                                       @Field("password") String password,
                                       @Field("device_id") String deviceId,
                                       @Field("device_name") String deviceName);


    @POST("v3/user/sign_in")
    @FormUrlEncoded
    rx.Observable<JsonObject> signInWithSms(@Field("username") String userName,
                                  @Field("sign_in_type") String signInType,
                                  @Field("sms_verify_id") String smsVerifyId,
                                  @Field("verify_code") String verifyCode,
                                  @Field("device_id") String deviceId,
                                  @Field("device_name") String deviceName);

    /**
     * Sends the new password together with an SMS verify id and code; invitation_code is passed
     * through as given.
     */
    @POST("v3/user/sign_up")
    @FormUrlEncoded
    rx.Observable<JsonObject> signUp(@Field("username") String username,
                           @Field("password") String password,
                           @Field("sms_verify_id") String smsVerifyId,
                           @Field("verify_code") String verifyCode,
                           @Field("device_id") String deviceId,
                           @Field("device_name") String deviceName,
                           @Field("invitation_code") String invitationCode);

    /**
     * There is no form encoding here: the request's content type comes from the media type of the
     * RequestBody the caller builds, and with no access_token parameter, anything the server needs
     * must go inside that body.
     */
    @POST("v2/user/wechat_sign_in")
    rx.Observable<JsonObject> signInWithWechat(@Body RequestBody body);

    @POST("v2/user/wechat_bind")
    rx.Observable<JsonObject> bindWechatAccount(@Body RequestBody body);


    @GET("v2/user/default_jobs")
    rx.Observable<JsonObject> getDefaultJobs(@Query("access_token") String accessToken,
                                     @Query("language_code") String languageCode);

    @FormUrlEncoded
    @POST("v2/user/staff_sign_in")
    rx.Observable<JsonObject> staffSignIn(@Field("username") String username,
                                @Field("password") String password);

    /**
     * There are two code senders. This v2 one is keyed by access_token and phone, while
     * sendSmsVerifyCode below sends username and request_type instead of a token.
     */
    @FormUrlEncoded
    @POST("v2/sms/verify_code")
    rx.Observable<JsonObject> sendVerifyCode(@Field("access_token") String accessToken,
                                   @Field("phone") String phone);

    @FormUrlEncoded
    @POST("v3/sms/verify_code")
    rx.Observable<JsonObject> sendSmsVerifyCode(@Field("username") String phone,
                                      @Field("request_type") String requestType);


    /**
     * The URL is absolute, so the request goes to this host whatever base URL Retrofit was built
     * with; the caller supplies the key.
     */
    @GET("https://maps.googleapis.com/maps/api/geocode/json?")
    rx.Observable<JsonObject> reverseGeocode(@Query("latlng") String latlng,
                                          @Query("key") String key,
                                          @Query("result_type") String resultType);

    /**
     * Also absolute; from and to are passed through unchanged, and the caller supplies ak.
     */
    @GET("http://api.map.baidu.com/geoconv/v1/?")
    rx.Observable<JsonObject> convertCoordinates(@Query("coords") String coords,
                                       @Query("from") String from,
                                       @Query("to") String to,
                                       @Query("ak") String ak);

    @FormUrlEncoded
    @POST("user/authenticate")
    rx.Observable<JsonObject> authenticate(@Field("access_token") String accessToken);

    @GET("/user/app_info")
    rx.Observable<JsonObject> getAppInfo(@Query("access_token")String access_token,
                               @Query("app_edition")String app_edition);

    @GET("token/image/upload")
    rx.Observable<JsonObject> getImageUploadToken(@Query("access_token")String access_token);

    /**
     * Unlike getImageUploadToken, it also sends mp3_key.
     */
    @GET("/token/media/upload")
    rx.Observable<JsonObject> getMediaUploadToken(@Query("access_token")String access_token,
                                        @Query("mp3_key")String mp3_key);

    /**
     * Same path as getDailyAttendanceToday, with only the HTTP method differing. The token rides
     * in the query string, and Retrofit sends an empty body.
     */
    @POST("v2/user/daily_attendance/today")
    rx.Observable<JsonObject> submitDailyAttendance(@Query("access_token") String access_token);

    @GET("v2/user/daily_attendance/today")
    rx.Observable<JsonObject> getDailyAttendanceToday(@Query("access_token") String access_token);

    /**
     * app_version_code is an int and goes into the query as decimal text, so 42 becomes
     * app_version_code=42.
     */
    @GET("v2/user/task_brief")
    rx.Observable<JsonObject> getTaskBrief(@Query("access_token")String access_token,
                                   @Query("adcode")String adcode,
                                   @Query("device_type")String device_type,
                                   @Query("app_version_code")int app_version_code);

    @FormUrlEncoded
    @POST("/v2/user/scan_qrcode")
    rx.Observable<JsonObject> scanQrcode(@Field("access_token") String access_token,
                               @Field("qrcode_id") String qrcode_id);

    /**
     * Like updateBaseInfo below, it takes no access_token parameter, so anything the server needs
     * goes in the caller's body.
     */
    @POST("v2/user/update_user_location")
    rx.Observable<JsonObject> updateUserLocation(@Body RequestBody body);

    @GET("v2/user/activity/rankings")
    rx.Observable<JsonObject> getActivityRankings(@Query("access_token")String access_token);

    @GET("v2/user/activity/rewards")
    rx.Observable<JsonObject> getActivityRewards(@Query("access_token")String access_token);

    /**
     * Offset paging: with pages of 20, the third page is skip_count=40 and limit=20.
     */
    @GET("v2/user/message_list")
    rx.Observable<JsonObject> getMessageList(@Query("access_token")String access_token,
                                   @Query("skip_count")int skip_count,
                                   @Query("limit")int limit);

    @FormUrlEncoded
    @POST("v2/user/message/update/read")
    rx.Observable<JsonObject> markMessageRead(@Field("access_token")String access_token,
                                    @Field("message_id")String message_id);

    @FormUrlEncoded
    @POST("/v2/user/mobile_device_info")
    rx.Observable<JsonObject> uploadMobileDeviceInfo(@Field("access_token") String access_token,
                                           @Field("mobile_soft_release") String mobile_soft_release,
                                           @Field("mobile_manufacturer") String mobile_manufacturer,
                                           @Field("mobile_model") String mobile_model);

    @POST("v2/user/update_base_info")
    rx.Observable<JsonObject> updateBaseInfo(@Body RequestBody body);


    @FormUrlEncoded
    @POST("v2/user/invitation_code")
    rx.Observable<JsonObject> submitInvitationCode(@Field("access_token")String access_token,
                                           @Field("invitation_code")String invitation_code);


    @GET("v2/user/group_ads")
    rx.Observable<JsonObject> getGroupAds(@Query("access_token")String access_token);

    /**
     * Takes a code together with username and the device fields, with no access_token.
     */
    @FormUrlEncoded
    @POST("v3/user/sign_in/wechat_authorize")
    rx.Observable<JsonObject> authorizeWechatSignIn(@Field("code")String code,
                                          @Field("username")String username,
                                          @Field("device_id")String device_id,
                                          @Field("device_name")String device_name);

    @FormUrlEncoded
    @POST("v2/sms/valid_verify_code")
    rx.Observable<JsonObject> validateVerifyCode(@Field("access_token")String access_token,
                                       @Field("code")String code,
                                       @Field("sms_verify_id")String sms_verify_id);

    @FormUrlEncoded
    @POST("user/device_registration")
    rx.Observable<JsonObject> registerDevice(@Field("access_token")String access_token,
                                       @Field("registration_id")String registration_id,
                                       @Field("device_name")String device_name);

    /**
     * Token-based counterpart of signInReplaceWechatUser, which sends username and device_id
     * instead.
     */
    @FormUrlEncoded
    @POST("v3/user/replace_wechatuser")
    rx.Observable<JsonObject> replaceWechatUser(@Field("access_token")String access_token,
                                          @Field("user_id")String user_id);

    @GET("v2/user/message/count/unread")
    rx.Observable<JsonObject> getUnreadMessageCount(@Query("access_token")String access_token);

    /**
     * is_replace is a boolean, and Retrofit writes it into the form as the text true or false.
     */
    @FormUrlEncoded
    @POST("v3/user/sign_in/replace_wechatuser")
    rx.Observable<JsonObject> signInReplaceWechatUser(@Field("is_replace")boolean is_replace,
                                          @Field("username")String username,
                                          @Field("user_id")String user_id,
                                            @Field("device_id")String device_id);

    @GET("v2/user/slaves")
    rx.Observable<JsonObject> getSlaves(@Query("access_token")String access_token);

    /**
     * Needs only the device fields, with no username, password or token.
     */
    @FormUrlEncoded
    @POST("v2/user/device_sign_in")
    rx.Observable<JsonObject> deviceSignIn(@Field("device_id")String device_id,
                             @Field("device_name")String device_name);

    /**
     * A POST with only a query parameter, so, as with submitDailyAttendance, the body is empty.
     */
    @POST("v2/user/clear_today_attendance")
    rx.Observable<JsonObject> clearTodayAttendance(@Query("access_token")String access_token);

    @FormUrlEncoded
    @POST("v2/user/bind_phone")
    rx.Observable<JsonObject> bindPhone(@Field("access_token")String access_token,
                              @Field("phone")String phone);

    /**
     * Sends a code with access_token, unlike authorizeWechatSignIn, which sends it with username
     * and the device fields.
     */
    @FormUrlEncoded
    @POST("v3/user/bind_wechat")
    rx.Observable<JsonObject> bindWechat(@Field("access_token")String access_token,
                           @Field("code")String code);

}
