package com.galdelio.sszq.common.network;

import com.google.gson.JsonObject;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import rx.Observable;

/**
 * 公用Api
 */
public interface CommonApi {
    /**
     * 获取服务器时间
     * @return 服务器时间戮
     */
    @GET("app/server_time")
    Observable<JsonObject> getServerTime();

    /**
     * 下载文件
     * @param url url
     * @return 文件流
     */
    @Streaming
    @GET
    Observable<ResponseBody> downloadFile(@Url String url);

    /**
     * 获取预览题
     */
    @GET("v2/task/preview_paper")
    Observable<JsonObject> getPreviewPaper(@Query("task_id") String task_id, @Query("is_training") boolean online);
}
