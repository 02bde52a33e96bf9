/*
 * Wraps CommonApi calls in Rx chains that turn the server's JSON into ErrorInfo results or write a
 * downloaded file to disk. getInstance builds the service from NetworkManager's Retrofit and takes
 * its Gson, so NetworkManager.initRetrofit must run first. reset drops the instance so the next
 * getInstance rebuilds against a new Retrofit. A response containing an "err" object becomes that
 * object deserialized as ErrorInfo. Any other response gets type "success" with the payload in the
 * object field.
 */
package com.galdelio.sszq.common.network;

import android.util.Log;

import com.galdelio.common.util.FileUtil;
import com.galdelio.sszq.common.entities.ErrorInfo;
import com.galdelio.sszq.common.entities.UserActivity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.ResponseBody;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.Subscriber;
import rx.schedulers.Schedulers;

/**
 * 公用api client
 */
public class ApiClient {
    private static ApiClient instance;
    private static Gson gson;
    /**
     * Static and replaced on each rebuild in getInstance. reset clears only the instance, so the
     * old api and gson remain until the next getInstance call.
     */
    private static CommonApi api;

    public static ApiClient getInstance() {
        if (instance == null) {
            synchronized (ApiClient.class) {
                if (instance == null) {
                    api = NetworkManager.getRetrofit().create(CommonApi.class);
                    gson = NetworkManager.getGson();
                    instance = new ApiClient();
                }
            }
        }

        return instance;
    }

    public static void reset() {
        instance = null;
    }

    /**
     * 获取服务器时间
     * @param subscriber onSubscribe
     */
    public void fetchServerTime(Subscriber<ErrorInfo> subscriber) {
        // Both subscribeOn and observeOn use the io scheduler, so the subscriber runs off the main
        // thread and must not touch views directly.
        api.getServerTime()
                .map(new Func1<JsonObject, ErrorInfo>() {
                    @Override
                    public ErrorInfo call(JsonObject data) {
                        ErrorInfo error = new ErrorInfo<>();
                        if (data.has("err")) {
                            Log.e("getServerTime", data.toString());
                            JsonObject errData = data.getAsJsonObject("err");
                            error = gson.fromJson(errData, ErrorInfo.class);
                        } else {
                            error.setType("success");
                            // If time_stamp is missing, get returns null and getAsLong throws. The
                            // map operator then sends that exception to the subscriber's onError.
                            error.object = data.get("time_stamp").getAsLong();
                        }

                        return error;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(subscriber);
    }

    /**
     * 下载文件
     * @param url url
     * @param file 保存文件
     * @param subscriber onSubscribe
     */
    public void downloadFileTo(String url, final File file, Subscriber subscriber) {
        // The request runs on io, the file write on computation, and the subscriber on the main
        // thread. The subscriber receives the InputStream after the write attempt. An IOException
        // is caught and printed inside doOnNext, so it does not reach onError.
        api.downloadFile(url)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .map(new Func1<ResponseBody, InputStream>() {
                    @Override
                    public InputStream call(ResponseBody responseBody) {
                        return responseBody.byteStream();
                    }
                })
                .observeOn(Schedulers.computation())
                .doOnNext(new Action1<InputStream>() {
                    @Override
                    public void call(InputStream inputStream) {
                        try {
                            FileUtil.writeStreamToFile(inputStream, file);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    /**
     * 获取预览题
     */
    public void fetchPreviewPaper(String task_id, boolean online, Subscriber<ErrorInfo> subscriber) {
        // The online flag is sent as the is_training query. On success, the "activity" object is
        // parsed into a UserActivity and delivered on the main thread.
        api.getPreviewPaper(task_id, online)
                .map(new Func1<JsonObject, ErrorInfo>() {
                    @Override
                    public ErrorInfo call(JsonObject data) {
                        ErrorInfo error = new ErrorInfo<>();
                        if (data.has("err")) {
                            Log.e("getPreviewPaper", data.toString());
                            JsonObject errData = data.getAsJsonObject("err");
                            error = gson.fromJson(errData, ErrorInfo.class);
                        } else {
                            JsonObject temp = data.getAsJsonObject("activity");
                            UserActivity task = gson.fromJson(temp, UserActivity.class);
                            error.object = task;
                            error.setType("success");
                        }

                        return error;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }
}
