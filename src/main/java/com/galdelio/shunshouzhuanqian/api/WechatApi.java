/*
 * Wraps the account-binding, location-upload and coordinate-conversion endpoints in RxJava
 * pipelines whose results go to a caller's Subscriber. Most methods turn a JSON reply that holds
 * "err" into an ErrorInfo deserialized from that member. Other replies become a "success"
 * ErrorInfo, and several of them carry the whole reply object as their payload. queryCoordinates
 * works differently: it emits a flat list of coordinate strings. Requests run on the io scheduler,
 * and getInstance3 must be called first to set the inherited static service and gson.
 */
package com.galdelio.shunshouzhuanqian.api;

import android.support.annotation.NonNull;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.galdelio.sszq.common.entities.ErrorInfo;
import com.galdelio.sszq.common.network.ApiService;
import com.galdelio.sszq.common.network.NetworkManager;
import com.galdelio.sszq.common.network.ServerApi;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Func1;
import rx.Subscriber;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;

public class WechatApi extends ServerApi {
    /**
     * Lazily created singleton; stays null until the first call to getInstance3.
     */
    private static WechatApi instance3 = null;

    /**
     * Only the first call creates the ApiService proxy and the Gson instance and stores them in
     * the inherited static fields; later calls just return the cached object.
     */
    public static WechatApi getInstance3() {
        if (instance3 == null) {
            service = NetworkManager.getRetrofit().create(ApiService.class);
            gson = NetworkManager.getGson();
            instance3 = new WechatApi();
        }
        return instance3;
    }

    /**
     * Binds using the stored token plus the access_token argument; on success the whole reply
     * object is passed on as errorInfo.object for the caller to read.
     */
    public void bindWechat(String access_token, Subscriber<ErrorInfo> rxSubscriber){
        service.bindWechat(NetworkManager.getAccessToken(),access_token)
                .map(new Func1<JsonObject, ErrorInfo>() {
                    @Override
                    public ErrorInfo call(JsonObject  jsonObject) {
                        return parse(jsonObject);
                    }

                    public ErrorInfo parse(JsonObject object) {
                        ErrorInfo errorInfo = new ErrorInfo();
                        if(object.has("err")){
                            Log.e("wechatBind", object.toString());
                            JsonObject err = object.getAsJsonObject("err");
                            errorInfo = gson.fromJson(err, ErrorInfo.class);
                        }else{
                            errorInfo.setType("success");
                            errorInfo.object = object;
                        }
                        return errorInfo;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(rxSubscriber);
    }

    /**
     * The raw Subscriber receives a List<String>, not an ErrorInfo, and no err member is checked
     * for.
     */
    public void queryCoordinates(final String p1lng, final String p1lat, final String p2lng, final String p2lat, Subscriber rxSubscriber){
        String p1Loc = p1lng + "," + p1lat;
        String p2Loc = p2lng + "," + p2lat;
        // Both points are joined as "lng,lat;lng,lat", so ("116.1","39.9","116.2","40.0") becomes
        // "116.1,39.9;116.2,40.0".
        String p = p1Loc + ";" + p2Loc;
        service.convertCoordinates(p,"3","5","YOUR_API_KEY")
                .map(new Func1<JsonObject, List<String>>() {
                    @Override
                    public List<String> call(JsonObject  jsonObject) {
                        return parse(jsonObject);
                    }

                    // Returns an empty list unless the text of the status element equals "0"; the
                    // list is never null.
                    public List<String> parse(JsonObject object) {
                        String status = object.get("status").toString();
                        List<String> coordinateList = new ArrayList<String>();
                        if(status.equals("0")){
                            JsonArray jsonArray = object.getAsJsonArray("result");
                            // Each result adds its x and then its y, giving a flat list [x1, y1,
                            // x2, y2] whose values are the elements' toString text.
                            for(int i = 0; i < jsonArray.size(); i++){
                                JsonObject json = (JsonObject)jsonArray.get(i);
                                String x = json.get("x").toString();
                                String y = json.get("y").toString();
                                coordinateList.add(x);
                                coordinateList.add(y);
                            }
                        }
                        return coordinateList;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(rxSubscriber);
    }

    /**
     * Posts the current location as a JSON body; unlike submitPoi it sends the city and district
     * as they are, with no fallback from the province.
     */
    public void updateLocation(AMapLocation aMapLocation, Subscriber<ErrorInfo> rxSubscriber) throws JSONException{
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("access_token",NetworkManager.getAccessToken());
        JSONArray jsonArray = new JSONArray();
        // Location is ordered [longitude, latitude].
        jsonArray.put(aMapLocation.getLongitude());
        jsonArray.put(aMapLocation.getLatitude());
        jsonObject.put("location",jsonArray);
        jsonObject.put("province_name",aMapLocation.getProvince());
        jsonObject.put("city_name",aMapLocation.getCity());
        jsonObject.put("district_name",aMapLocation.getDistrict());
        jsonObject.put("adcode",aMapLocation.getAdCode());

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        service.updateUserLocation(body)
                .map(new Func1<JsonObject, ErrorInfo>() {
                    @Override
                    public ErrorInfo call(JsonObject  jsonObject) {
                        return parse(jsonObject);
                    }

                    public ErrorInfo parse(JsonObject object) {
                        ErrorInfo errorInfo = new ErrorInfo();
                        if(object.has("err")){
                            Log.e("updateLocation", object.toString());
                            JsonObject err = object.getAsJsonObject("err");
                            errorInfo = gson.fromJson(err, ErrorInfo.class);
                        }else{
                            errorInfo.setType("success");
                        }
                        return errorInfo;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(rxSubscriber);
    }

    /**
     * Uses only the access_token argument, not the stored token, and also sends type, mobile
     * number and SMS token; on success the whole reply becomes errorInfo.object.
     */
    public void authorizeWechat(@NonNull String access_token, @NonNull String type, @NonNull String mobile_number, @NonNull String sms_token, @NonNull Subscriber<ErrorInfo> rxSubscriber) {
        service.authorizeWechatSignIn(access_token, type, mobile_number, sms_token)
                .map(new Func1<JsonObject, ErrorInfo>() {
                    @Override
                    public ErrorInfo call(JsonObject  jsonObject) {
                        return parse(jsonObject);
                    }

                    public ErrorInfo parse(JsonObject object) {
                        ErrorInfo errorInfo = new ErrorInfo();
                        if(object.has("err")){
                            Log.e("wechatAuthorize", object.toString());
                            JsonObject err = object.getAsJsonObject("err");
                            errorInfo = gson.fromJson(err, ErrorInfo.class);
                        }else{
                            errorInfo.setType("success");
                            errorInfo.object = object;
                        }
                        return errorInfo;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(rxSubscriber);
    }

    /**
     * The infoExist flag is passed as the first argument of signInReplaceWechatUser, ahead of the
     * token; the stored token is not used.
     */
    public void replaceWechatUserOfLogin(@NonNull String access_token, @NonNull String type, @NonNull boolean infoExist, @NonNull String mobileNumber, @NonNull Subscriber<ErrorInfo> rxSubscriber) {
        service.signInReplaceWechatUser(infoExist, access_token, type, mobileNumber)
                .map(new Func1<JsonObject, ErrorInfo>() {
                    @Override
                    public ErrorInfo call(JsonObject  jsonObject) {
                        return parse(jsonObject);
                    }

                    public ErrorInfo parse(JsonObject object) {
                        ErrorInfo errorInfo = new ErrorInfo();
                        if(object.has("err")){
                            Log.e("replaceWechatUserOfLogin", object.toString());
                            JsonObject err = object.getAsJsonObject("err");
                            errorInfo = gson.fromJson(err, ErrorInfo.class);
                        }else{
                            errorInfo.setType("success");
                            errorInfo.object = object;
                        }
                        return errorInfo;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(rxSubscriber);
    }

    /**
     * Sends the stored token together with the access_token argument, and throttles the result
     * like bindWechat does.
     */
    public void replaceWechatUserOfNormal(@NonNull String access_token, @NonNull Subscriber<ErrorInfo> rxSubscriber) {
        service.replaceWechatUser(NetworkManager.getAccessToken(), access_token)
                .map(new Func1<JsonObject, ErrorInfo>() {
                    @Override
                    public ErrorInfo call(JsonObject  jsonObject) {
                        return parse(jsonObject);
                    }

                    public ErrorInfo parse(JsonObject object) {
                        ErrorInfo errorInfo = new ErrorInfo();
                        if(object.has("err")){
                            Log.e("replaceWechatUserOfNormal", object.toString());
                            JsonObject err = object.getAsJsonObject("err");
                            errorInfo = gson.fromJson(err, ErrorInfo.class);
                        }else{
                            errorInfo.setType("success");
                            // The full reply object is passed on as the payload so the caller can
                            // read whatever fields the server returns.
                            errorInfo.object = object;
                        }
                        return errorInfo;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(rxSubscriber);
    }
}
