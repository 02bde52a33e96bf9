/*
 * Wraps the location-based activity endpoints in RxJava calls and hands each outcome to a caller's
 * Subscriber as an ErrorInfo. Every method sends a request through the shared static service proxy
 * and maps the JSON reply in the same way. A reply with an "err" member becomes an ErrorInfo
 * deserialized from that member. Any other reply becomes a fresh ErrorInfo typed "success",
 * sometimes with a parsed payload in its object field. Network work runs on the io scheduler and
 * results arrive on the Android main thread. getInstance2 must run first, because it is what
 * assigns the inherited service and gson.
 */
package com.galdelio.shunshouzhuanqian.api;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps2d.model.LatLng;
import com.galdelio.sszq.common.entities.ErrorInfo;
import com.galdelio.sszq.common.entities.Poi;
import com.galdelio.sszq.common.entities.UserActivity;
import com.galdelio.sszq.common.network.NetworkManager;
import com.galdelio.sszq.common.network.UserActivityApi;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Func1;
import rx.Subscriber;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;

public class ActivityApi extends UserActivityApi {
    /**
     * Lazily created singleton; stays null until getInstance2 runs for the first time.
     */
    private static ActivityApi instance2 = null;

    /**
     * Only the first call creates the Retrofit proxy and the Gson instance and stores them in the
     * inherited static fields, so later calls return the cached object and leave those fields
     * alone.
     */
    public static ActivityApi getInstance2() {
        if (instance2 == null) {
            service = NetworkManager.getRetrofit().create(com.galdelio.sszq.common.network.ActivityApi.class);
            gson = NetworkManager.getGson();
            instance2 = new ActivityApi();
        }
        return instance2;
    }

    /**
     * Requests one page of nearby activities around latLng; when latLng is null nothing is sent
     * and rxSubscriber is never called.
     */
    public void getNormalUserActivities(LatLng latLng, int pageNumber, int pageSize, String tag, double radius, String deviceId, Subscriber<ErrorInfo> rxSubscriber){
        if(latLng != null) {
            // Longitude is passed before latitude, and the constants "android" and 202039 (sent as
            // a string) go along with every request.
            service.getNearbyActivities(NetworkManager.getAccessToken(), pageNumber,pageSize,latLng.longitude,latLng.latitude, tag,"android",202039+"",radius,deviceId)
                    .map(new Func1<JsonObject, ErrorInfo>() {
                        @Override
                        public ErrorInfo call(JsonObject  jsonObject) {
                            return parse(jsonObject);
                        }

                        // On success the "activities" array becomes a List<UserActivity> stored in
                        // errorInfo.object; an error reply carries no list.
                        public ErrorInfo parse(JsonObject object) {
                            ErrorInfo errorInfo = new ErrorInfo();
                            if (object.has("err")) {
                                Log.e("getNormalUserActivities", object.toString());
                                JsonObject err = object.getAsJsonObject("err");
                                errorInfo = gson.fromJson(err, ErrorInfo.class);
                            } else {
                                JsonArray jsonArray = object.getAsJsonArray("activities");
                                // The anonymous TypeToken subclass keeps the generic
                                // List<UserActivity> type, which Gson needs to build typed
                                // elements rather than raw maps.
                                Type type = new TypeToken<List<UserActivity>>() {
                                }.getType();
                                errorInfo.object = gson.fromJson(jsonArray, type);
                                errorInfo.setType("success");
                            }
                            return errorInfo;
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(rxSubscriber);
        }
    }

    /**
     * Sends the activity's id, adcode, coordinates and answer province, city and district names,
     * all read from the given activity; the reply holds no payload, only success or the err
     * details.
     */
    public void grabSurvey(UserActivity activity, Subscriber<ErrorInfo> rxSubscriber){
        service.pushToOrderWithAnswerLocation(NetworkManager.getAccessToken(),activity.getActivity_id(),activity.getFind_poi_adcode(),activity.getFind_poi_lng(),
                activity.getFind_poi_lat(),activity.getAnswer_province_name(),activity.getAnswer_city_name(),activity.getAnswer_district_name())
                .map(new Func1<JsonObject, ErrorInfo>() {
                    @Override
                    public ErrorInfo call(JsonObject  jsonObject) {
                        return parse(jsonObject);
                    }

                    public ErrorInfo parse(JsonObject object) {
                        ErrorInfo errorInfo = new ErrorInfo();
                        if (object.has("err")) {
                            Log.e("ZHGrabSurveyUA", object.toString());
                            JsonObject err = object.getAsJsonObject("err");
                            errorInfo = gson.fromJson(err, ErrorInfo.class);
                        } else {
                            errorInfo.setType("success");
                        }
                        return errorInfo;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(rxSubscriber);

    }

    /**
     * Looks up nearby pois for key and type at latLng; unlike getNormalUserActivities, a null
     * latLng is not checked here.
     */
    public void getPois(String key, String type, LatLng latLng, Subscriber<ErrorInfo> rxSubscriber){
        service.getNearbyPrivatePois(NetworkManager.getAccessToken(), key, type, latLng.longitude, latLng.latitude)
                .map(new Func1<JsonObject, ErrorInfo>() {
                    @Override
                    public ErrorInfo call(JsonObject  jsonObject) {
                        return parse(jsonObject);
                    }

                    public ErrorInfo parse(JsonObject object) {
                        ErrorInfo errorInfo = new ErrorInfo();
                        if(object.has("err")){
                            Log.e("getPois", object.toString());
                            JsonObject err = object.getAsJsonObject("err");
                            errorInfo = gson.fromJson(err, ErrorInfo.class);
                        }else {
                            // On success errorInfo.object holds a List<Poi> parsed from the "pois"
                            // array.
                            JsonArray jsonArray = object.getAsJsonArray("pois");
                            Type type = new TypeToken<List<Poi>>(){}.getType();
                            errorInfo.object = gson.fromJson(jsonArray,type);
                            errorInfo.setType("success");
                        }
                        return errorInfo;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(rxSubscriber);

    }

    /**
     * Builds the JSON body by hand and posts it as application/json, instead of using form
     * parameters like the other calls.
     */
    public void submitPoi
            (@NonNull String activity_id, List<String> photoIdList, AMapLocation aMapLocation, Subscriber<ErrorInfo> rxSubscriber) throws JSONException{
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("access_token",NetworkManager.getAccessToken());
        jsonObject.put("activity_id",activity_id);
        JSONArray photoArray = new JSONArray();
        // Null or empty photo ids are skipped, so ["a", "", null, "b"] is sent as ["a","b"].
        for(String photo:photoIdList){
            if(!TextUtils.isEmpty(photo)){
                photoArray.put(photo);
            }
        }
        jsonObject.put("header_photos",photoArray);
        // Location is a two-element array ordered [longitude, latitude].
        JSONArray locationArray = new JSONArray();
        locationArray.put(aMapLocation.getLongitude());
        locationArray.put(aMapLocation.getLatitude());
        jsonObject.put("location",locationArray);
        jsonObject.put("province_name",aMapLocation.getProvince());
        // Empty names fall back level by level and are written back into the caller's
        // aMapLocation: with an empty city and an empty district, the city becomes the province
        // and the district then becomes that same province.
        if(TextUtils.isEmpty(aMapLocation.getCity())){
            aMapLocation.setCity(aMapLocation.getProvince());
        }
        // This check must come after the city fallback, so that the district copies the
        // already-filled city.
        if(TextUtils.isEmpty(aMapLocation.getDistrict())){
            aMapLocation.setDistrict(aMapLocation.getCity());
        }
        jsonObject.put("city_name",aMapLocation.getCity());
        jsonObject.put("district_name",aMapLocation.getDistrict());
        jsonObject.put("adcode",aMapLocation.getAdCode());

        // Any JSONException from the put calls above is thrown before this point, so a failed
        // build sends nothing and never reaches rxSubscriber.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),jsonObject.toString());
        service.submitPoi(body)
                .map(new Func1<JsonObject, ErrorInfo>() {
                    @Override
                    public ErrorInfo call(JsonObject  jsonObject) {
                        return parse(jsonObject);
                    }

                    public ErrorInfo parse(JsonObject object) {
                        ErrorInfo errorInfo = new ErrorInfo();
                        if(object.has("err")){
                            Log.e("submitPoi", object.toString());
                            JsonObject err = object.getAsJsonObject("err");
                            errorInfo = gson.fromJson(err, ErrorInfo.class);
                        }else {
                            errorInfo.setType("success");
                        }
                        return errorInfo;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(rxSubscriber);
    }

    /**
     * Sends both the stored access token and the access_token argument, with longitude before
     * latitude.
     */
    public void getNearestProvinceActivity(String access_token, LatLng latLng, Subscriber<ErrorInfo> rxSubscriber){
        service.getNearestProvinceActivity(NetworkManager.getAccessToken(),access_token,latLng.longitude,latLng.latitude)
                .map(new Func1<JsonObject, ErrorInfo>() {
                    @Override
                    public ErrorInfo call(JsonObject  jsonObject) {
                        return parse(jsonObject);
                    }

                    public ErrorInfo parse(JsonObject object) {
                        ErrorInfo errorInfo = new ErrorInfo();
                        if(object.has("err")){
                            Log.e("nearestProvinceUA", object.toString());
                            JsonObject err = object.getAsJsonObject("err");
                            errorInfo = gson.fromJson(err, ErrorInfo.class);
                        }else {
                            // The "activity" member is optional: if it is missing or not an
                            // object, the result is still "success" and errorInfo.object stays
                            // null, so callers must check for null.
                            if(object.has("activity") && object.get("activity").isJsonObject()) {
                                JsonObject json = object.getAsJsonObject("activity");
                                Type type = new TypeToken<UserActivity>() {
                                }.getType();
                                // The activity is serialized back to a string and parsed with a
                                // TypeToken for the single UserActivity type.
                                errorInfo.object = gson.fromJson(json.toString(), type);
                            }
                            errorInfo.setType("success");
                        }
                        return errorInfo;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(rxSubscriber);
    }
}
