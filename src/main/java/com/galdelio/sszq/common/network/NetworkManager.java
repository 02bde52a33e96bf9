/*
 * Holds the shared Retrofit, Gson, base URLs and cached access token as static state, and turns
 * network and token failures into UI responses. setBaseUrls must run before initRetrofit, because
 * Retrofit reads getBaseUrl only when it is built. reset rebuilds Retrofit and clears the API
 * client singletons so they recreate their services from the new instance. handleNetworkError
 * chooses between a no-network layout and a toast. handleAuthError clears the stored user and
 * preferences, then opens the login screen.
 */
package com.galdelio.sszq.common.network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galdelio.common.util.DeviceStateChecker;
import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.entities.ErrorInfo;
import com.galdelio.sszq.common.entities.User;
import com.galdelio.sszq.common.preferences.SpUtils;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.litepal.crud.DataSupport;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.HttpException;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 网络管理公共类
 */
public class NetworkManager {
    private static Retrofit retrofit;
    /**
     * Cached after the first read from preferences. clearAccessToken forces the next
     * getAccessToken to read it again.
     */
    private static String accessToken;
    private static String baseUrl = null;
    private static String debugBaseUrl = null;
    private static Gson gson;


    /**
     * 初始化网路访问工具
     */
    public static void initRetrofit() {
        // Does nothing once retrofit exists, which is why reset sets it to null first. The Gson
        // field is rebuilt only on this path.
        if (retrofit == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // Only the connect timeout is set, so reads and writes use OkHttp's default timeouts.
            builder.connectTimeout(60, TimeUnit.SECONDS);

            // The converter here uses GsonConverterFactory's default Gson. The Gson configured
            // below is used only where callers ask for it through getGson.
            retrofit = new Retrofit.Builder()
                    .baseUrl(getBaseUrl())
                    .client(builder.build())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build();

            GsonBuilder gsonBuilder = new GsonBuilder();
            // Null fields are written as JSON null instead of being left out.
            gsonBuilder.serializeNulls();
            gsonBuilder.setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes f) {
                    // Skips any field whose name contains baseObjId, matching by substring on
                    // every class.
                    return f.getName().contains("baseObjId");
                }

                @Override
                public boolean shouldSkipClass(Class<?> clazz) {
                    return false;
                }
            }).create();
            gson = gsonBuilder.create();
        }
    }

    /**
     * update base url
     */
    public static void reset() {
        // Order matters: Retrofit is rebuilt before the clients are reset, so their next
        // getInstance creates services from the new Retrofit and base URL.
        retrofit = null;
        initRetrofit();
        ApiClient.reset();
        UserActivityApi.reset();
        ServerApi.clearInstance();
    }

    /**
     * Takes effect only on the next initRetrofit, which runs only when retrofit is null, for
     * example after reset.
     */
    public static void setBaseUrls(String base, String debug) {
        baseUrl = base;
        debugBaseUrl = debug;
    }

    public static Retrofit getRetrofit() {
        return retrofit;
    }

    public static Gson getGson() {
        return gson;
    }

    public static void clearAccessToken() {
        accessToken = null;
    }

    public static String getAccessToken() {
        // If the preference is absent, the token stays null and the preference is read again on
        // the next call.
        if (accessToken == null) {
            accessToken = SpUtils.getString2("access_token", null);
        }

        return accessToken;
    }

    public static String getBaseUrl() {
        // Release builds use baseUrl. Debug builds use the "debugUrl" preference when it is
        // non-empty and fall back to debugBaseUrl otherwise, so an empty preference gives
        // debugBaseUrl.
        if (!SSZQBaseApplication.isDebug()) {
            return baseUrl;
        } else {
            return TextUtils.isEmpty(SpUtils.getString2("debugUrl", "")) ? debugBaseUrl : SpUtils.getString2("debugUrl", debugBaseUrl);
        }
    }

    /**
     * 根据错误是否有网络提示
     *
     * @param throwable 错误
     * @param activity 当前activity
     * @param no_network 无网络layout
     * @param first_error 是否为第一次访问出错
     *
     * @return true if handle
     */
    public static boolean handleNetworkError(Throwable throwable, Activity activity, LinearLayout no_network, boolean first_error) {
        boolean handled = true;
        // Lack of connectivity is checked first and wins over the throwable's type. On a first
        // error with a layout, the layout is shown; otherwise a toast appears.
        if (!DeviceStateChecker.isNetworkAvailable(activity)) {
            if (first_error && no_network != null) {
                no_network.setVisibility(View.VISIBLE);
            } else {
                Toast.makeText(activity, R.string.no_open_internet, Toast.LENGTH_SHORT).show();
            }
        } else if (throwable instanceof SocketTimeoutException ||
                throwable instanceof ConnectException ||
                throwable instanceof UnknownHostException) {
            //超时错误
            if (first_error && no_network != null) {
                no_network.setVisibility(View.VISIBLE);
            } else {
                Toast.makeText(activity, R.string.conn_timeout, Toast.LENGTH_SHORT).show();
            }
        } else if (throwable instanceof HttpException) {
            int code = ((HttpException) throwable).code();
            // HTTP 408 is treated like a timeout. Every other HTTP code shows the network_err
            // toast, even on a first error.
            if (code == 408) {
                if (first_error && no_network != null) {
                    no_network.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(activity, R.string.conn_timeout, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(activity, R.string.network_err, Toast.LENGTH_SHORT).show();
            }
        } else {
            // Any other throwable returns false and is left for the caller.
            handled = false;
        }

        return handled;
    }

    /**
     * token失效后，删除用户、清空本地配置
     * 跳转到登录界面，重新登录获取Token
     *
     * @param ctx Context
     * @param e   错误信息
     * @return true if handle
     */
    public static boolean handleAuthError(Context ctx, ErrorInfo e) {
        boolean ret = false;
        // Only these two error types count. Any other type returns false without side effects.
        if (e.getType().equals("invalid_access_token")
                || e.getType().equals("undefined_access_token")) {

            Activity current = SSZQBaseApplication.getCurrentActivity();
            // If the login screen is already in front, nothing is cleared and no screen opens, but
            // the method still returns true.
            if(current == null || current.getClass() != SSZQBaseApplication.loginActivityClass){
                SSZQBaseApplication.setCurrentUser(null);
                DataSupport.deleteAll(User.class);
                SpUtils.clear2();
                // Set again right after clear2, so the isInstalled flag survives the wipe.
                SpUtils.putBoolean2("isInstalled", true);
                clearAccessToken();
                Intent i = new Intent(ctx, SSZQBaseApplication.loginActivityClass);
                ctx.startActivity(i);
            }
            ret = true;
        }
        return ret;
    }

    /**
     * Returns the configured debug default, not the "debugUrl" preference override that getBaseUrl
     * can use.
     */
    public static String getDebugBaseUrl() {
        return debugBaseUrl;
    }
}
