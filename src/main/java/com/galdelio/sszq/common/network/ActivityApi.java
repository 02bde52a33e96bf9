/*
 * Declares the Retrofit endpoints for activities, activity templates, salesman order tasks,
 * comments and submissions. Every method returns an RxJava Observable of the raw JSON object, and
 * callers read the fields themselves. The access token is passed as a parameter on each call that
 * needs it. Form-encoded POSTs send separate fields, while the methods that take @Body expect the
 * caller to build the RequestBody. Paging lists take skip_count and limit; location-based lists
 * also take a center point, and some take a radius and a search key.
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

import rx.Observable;

/**
 * Where one name is placed on two parameters, as center_location on latitude and then longitude,
 * Retrofit sends that key twice in parameter order. For example, a call with 31.2 and 121.4 sends
 * center_location=31.2&center_location=121.4, so swapping the arguments swaps the coordinates on
 * the server. The answer_location and location form fields follow the same rule. pushToOrder and
 * pushToOrderWithAnswerLocation post to the same path with different field sets: one sends
 * country, province and city names plus gps_accuracy, and the other sends an adcode plus province,
 * city and district names.
 */
public interface ActivityApi {
    //获取问答列表
    @GET("v2/user/activity_list/my")
    Observable<JsonObject> getMyActivities(@Query("access_token") String access_token,@Query("skip_count")int skip_count,@Query("limit")int limit);

    //获取问答列表
    @GET("v2/user/activity_list/nearby")
    Observable<JsonObject> getNearbyActivities(@Query("access_token") String access_token,@Query("skip_count")int skip_count,@Query("limit")int limit,@Query("center_location")double latitude,@Query("center_location")double longitude,@Query("sort_key") String sort_key,@Query("device_type") String device_type,@Query("app_version_code") String app_version_code,@Query("radius") double radius,@Query("search_key") String search_key);

    //获取活动模板列表
    @GET("v2/activity_templates")
    Observable<JsonObject> getActivityTemplates(@Query("access_token") String access_token,@Query("skip_count")int skip_count,@Query("limit")int limit,@Query("adcode")String adcode,@Query("sort_key") String sort_key,@Query("device_type") String device_type,@Query("app_version_code") String app_version_code);

    //抢问答接口
    @FormUrlEncoded
    @POST("v2/user/activity/grab")
    Observable<JsonObject> grabActivity(@Field("access_token") String access_token, @Field("activity_id") String activity_id);

    //请求一个活动，返回当前位置最近的活动
    @GET("v2/activity/nearest_province_activity")
    Observable<JsonObject> getNearestProvinceActivity(@Query("access_token") String access_token, @Query("province_name") String province_name, @Query("center_location") double latitude, @Query("center_location") double longitude);

    //push 活动模板到快速发单队列
    @FormUrlEncoded
    @POST("v2/activity_template/push_to_order")
    Observable<JsonObject> pushToOrder(@Field("access_token") String access_token, @Field("activity_template_id") String activity_template_id, @Field("answer_location") double lat, @Field("answer_location") double lng, @Field("country_short_name") String country_short_name, @Field("country_long_name") String country_long_name, @Field("province_short_name") String province_short_name, @Field("province_long_name") String province_long_name, @Field("city_short_name") String city_short_name, @Field("city_long_name") String city_long_name, @Field("gps_accuracy") float gps_accuracy);

    //提交答题数据到服务器
    @POST("v2/user/activity/submit")
    Observable<JsonObject> submitActivity(@Body RequestBody body);

    //更新sku完成度
    @FormUrlEncoded
    @POST("v2/user/activity/update_sku_process")
    Observable<JsonObject> updateSkuProcess(@Field("access_token") String access_token, @Field("activity_id") String activity_id, @Field("complete_sku_count") int sku_count);

    //任务中心列表
    @GET("v2/salesman/order_tasks")
    Observable<JsonObject> getOrderTasks(@Query("access_token") String access_token, @Query("skip_count")int skip_count,@Query("limit")int limit);

    //任务详情
    @GET("v2/salesman/order_task_detail")
    Observable<JsonObject> getOrderTaskDetail(@Query("access_token") String access_token,@Query("order_task_id") String order_task_id);

    //获取一个活动
    @GET("v2/user/activity")
    Observable<JsonObject> getActivity(@Query("access_token")String access_token,@Query("activity_id") String activity_id);

    //取消领取某个店铺
    @FormUrlEncoded
    @POST("v2/salesman/cancel_claim_task_poi")
    Observable<JsonObject> cancelClaimTaskPoi(@Field("access_token") String access_token,@Field("order_task_id") String order_task_id,@Field("private_poi_id") String private_poi_id);


    //活动评论列表
    @GET("v2/activity_comment")
    Observable<JsonObject> getComments(@Query("access_token")String access_token,@Query("activity_id")String activity_id);

    //评论
    @FormUrlEncoded
    @POST("v2/activity_comment")
    Observable<JsonObject> postComment(@Field("access_token")String access_token,@Field("activity_id")String activity_id,@Field("comment")String content);

    //获取图片质检结果
    @POST("v2/activity/photo_resource_result")
    Observable<JsonObject> submitPhotoResult(@Body RequestBody body);

    //获取新手任务
    @GET("v2/user/freshman_activity")
    Observable<JsonObject> getFreshmanActivity(@Query("language_code") String language_code, @Query("access_token") String access_token);

    //获取抢到的活动模板
    @GET("v2/activity_template/grabbed_result")
    Observable<JsonObject> getGrabbedResult(@Query("access_token") String access_token, @Query("activity_template_id") String activity_template_id);

    //获取我的订单列表
    @GET("v2/user/my_order_activity_list")
    Observable<JsonObject> getMyOrderActivities(@Query("access_token") String access_token,@Query("skip_count")int skip_count,@Query("limit")int limit);

    //获取某个活动模板的详情
    @GET("v2/activity_template")
    Observable<JsonObject> getActivityTemplate(@Query("access_token") String access_token, @Query("activity_template_id") String activity_template_id);

    //获取附近的私有店铺
    @GET("v2/nearby_private_pois")
    Observable<JsonObject> getNearbyPrivatePois(@Query("access_token") String access_token, @Query("activity_id") String activity_id, @Query("activity_template_id") String activity_template_id, @Query("center_location") double lat, @Query("center_location") double lng);

    //获取临时任务店铺列表
    @GET("v2/salesman/order_task_pois")
    Observable<JsonObject> getOrderTaskPois(@Query("access_token") String access_token, @Query("request_type") String request_type, @Query("order_task_id") String order_task_id, @Query("skip_count") int skip_count, @Query("center_location") double lat, @Query("center_location") double lng,@Query("radius") double radius, @Query("search_key") String search_key);

    //领取单个店铺
    @POST("v2/salesman/claim_task_poi")
    Observable<JsonObject> claimTaskPoi(@Body RequestBody body);

    //下单
    @POST("v2/salesman/place_an_order")
    Observable<JsonObject> placeOrder(@Body RequestBody body);

    //生成一个订单
    @FormUrlEncoded
    @POST("v2/salesman/create_order")
    Observable<JsonObject> createOrder(@Field("access_token") String access_token,@Field("order_task_id")String order_task_id,@Field("private_poi_id")String private_poi_id);

    //根据商品的SKU号码去查找最新的商品价格
    @FormUrlEncoded
    @POST("v2/firm_user/group_sku_price/search_latest ")
    Observable<JsonObject> searchLatestSkuPrice(@Field("access_token") String access_token, @Field("sku_code") String sku_code);

    //提交训练集
    @POST("v2/activity/submit_training_paper")
    Observable<JsonObject> submitTrainingPaper(@Body RequestBody body);

    //提交店铺
    @POST("v2/activity/submit_poi")
    Observable<JsonObject> submitPoi(@Body RequestBody body);

    /**
     * 新手任务
     * @param lat 位置
     * @param lng 位置
     * @param city_tag 城市名称
     * @param phone 电话号码
     * @param answer_duration 答题时长
     */
    @FormUrlEncoded
    @POST("v2/user/submit_freshman_activity")
    Observable<JsonObject> submitFreshmanActivity(@Field("access_token") String access_token, @Field("language_code") String language_code, @Field("questions") String skip_questions, @Field("location") double lat, @Field("location") double lng, @Field("city_tag") String city_tag, @Field("phone") String phone, @Field("answer_duration") int answer_duration);

    //放弃接单
    @FormUrlEncoded
    @POST("/v2/user/activity/give_up")
    Observable<JsonObject> giveUpActivity(@Field("access_token") String access_token, @Field("activity_id") String activity_id);

    //push 活动模板到快速发单队列（带行政区信息）
    @FormUrlEncoded
    @POST("v2/activity_template/push_to_order")
    Observable<JsonObject> pushToOrderWithAnswerLocation(@Field("access_token") String access_token, @Field("activity_template_id") String activity_template_id, @Field("answer_adcode") String answer_adcode, @Field("answer_location") double lat, @Field("answer_location") double lng, @Field("answer_province_name") String province_name, @Field("answer_city_name") String city_name, @Field("answer_district_name") String district_name);
}
