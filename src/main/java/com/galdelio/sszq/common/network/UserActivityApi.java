/*
 * Wraps the remote activity, training, SKU and order-task endpoints as RxJava calls. Each public
 * method reads the access token from NetworkManager, calls the matching method on the
 * Retrofit-created ActivityApi service, and maps the JsonObject reply into an ErrorInfo for the
 * caller's Subscriber. A reply with an "err" member becomes an ErrorInfo parsed from that member.
 * Any other reply is marked "success" and, where the endpoint returns data, gets the parsed entity
 * or list in its object field. The mapping runs before observeOn, so the local writes some methods
 * make on success (ActivityStore, OrderContentDao, UserActivity and Question updates) happen off
 * the main thread, and results reach the main thread in every method except updateSkuProcess. The
 * shared service and Gson are static fields set by getInstance, so getInstance has to run before
 * any request method can use them.
 */
package com.galdelio.sszq.common.network;

import android.util.Log;

import com.galdelio.sszq.common.data.ActivityStore;
import com.galdelio.sszq.common.data.OrderContentDao;
import com.galdelio.sszq.common.entities.Comment;
import com.galdelio.sszq.common.entities.ErrorInfo;
import com.galdelio.sszq.common.entities.PriceRow;
import com.galdelio.sszq.common.entities.Question;
import com.galdelio.sszq.common.entities.TaskPoi;
import com.galdelio.sszq.common.entities.UserActivity;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class UserActivityApi {
    /**
     * Lazily created singleton; null until the first getInstance call and null again after reset.
     */
    protected static UserActivityApi instance;
    /**
     * Retrofit proxy for ActivityApi that every request method goes through; it is assigned
     * together with gson inside getInstance, and reset leaves it in place until the next creation
     * overwrites it.
     */
    protected static ActivityApi service;

    /**
     * Gson taken from NetworkManager; it parses every reply and also serialises Question objects
     * into the org.json request bodies built by the submit and order methods.
     */
    protected static Gson gson;

    /**
     * Double-checked creation: the outer null test skips the lock once an instance exists, and the
     * inner test under the class lock stops two threads that both saw null from building the
     * service, Gson and instance twice.
     */
    public static UserActivityApi getInstance() {
        if (instance == null) {
            synchronized (UserActivityApi.class) {
                if (instance == null) {
                    service = NetworkManager.getRetrofit().create(ActivityApi.class);
                    gson = NetworkManager.getGson();
                    instance = new UserActivityApi();
                }
            }
        }
        return instance;
    }

    /**
     * Only the instance is cleared, so the next getInstance call runs creation again and reassigns
     * service and gson from NetworkManager; objects already handed out keep using the static
     * fields.
     */
    public static void reset() {
        instance = null;
    }

    /**
     * The token is read when this method is called, so a token changed afterwards does not affect
     * a request already under way.
     */
    public void grabUserActivity(String activityId
            , Subscriber<ErrorInfo> subscriber) {
        String accessToken = NetworkManager.getAccessToken();
        // throttleFirst sits after observeOn, so it passes the first mapped result to the
        // subscriber and drops any further emission within the following second.
        service.grabActivity(accessToken, activityId)
                .map(new Func1<JsonObject, ErrorInfo<UserActivity>>() {
                    @Override
                    public ErrorInfo<UserActivity> call(JsonObject s) {
                        ErrorInfo<UserActivity> errorInfo = new ErrorInfo<>();
                        // The server signals failure with an "err" member. Gson's parse of that
                        // member replaces the fresh ErrorInfo entirely, so on this path the
                        // subscriber gets the server's error fields and this code sets no
                        // "success" type.
                        if(s.has("err")) {
                            Log.e("grabUA", s.toString());
                            JsonObject json = s.getAsJsonObject("err");
                            errorInfo = gson.fromJson(json, ErrorInfo.class);
                        } else {
                            // If "activity" is absent, getAsJsonObject returns null and the
                            // toString call below throws; an exception inside map goes to the
                            // subscriber's onError rather than onNext.
                            JsonObject activityJsonObj = s.getAsJsonObject("activity");

                            Type type = new TypeToken<UserActivity>(){}.getType();

                            // Writing the tree out as text and parsing it again with the TypeToken
                            // gives the same UserActivity as parsing the tree directly with the
                            // class, as the detail methods below do.
                            UserActivity userActivity = (UserActivity) gson.fromJson(activityJsonObj.toString(), type);

                            errorInfo.object = userActivity;

                            errorInfo.setType("success");

                            // The parsed activity is stored under the id the caller passed, not an
                            // id read from the reply, and the store call finishes before the
                            // result is handed to the subscriber.
                            ActivityStore.getInstance().replaceActivity(activityId, userActivity);
                        }

                        return errorInfo;
                    }
                })

                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(subscriber)
                ;
    }

    /**
     * offset and limit are passed to the service as given; this method does no range checking.
     */
    public void getMyUserActivities(int offset, int limit
            , Subscriber<ErrorInfo> subscriber) {
        String accessToken = NetworkManager.getAccessToken();
        service.getMyActivities(accessToken, offset, limit)
                .map(new Func1<JsonObject, ErrorInfo<List<UserActivity>>>() {
                    @Override
                    public ErrorInfo<List<UserActivity>> call(JsonObject s) {
                        ErrorInfo<List<UserActivity>> errorInfo = new ErrorInfo<>();
                        if(s.has("err")) {
                            Log.e("getMyUAs", s.toString());
                            JsonObject json = s.getAsJsonObject("err");
                            errorInfo = gson.fromJson(json, ErrorInfo.class);
                        } else {
                            // The "activities" array is parsed with a TypeToken for
                            // List<UserActivity>, so Gson builds UserActivity elements instead of
                            // untyped maps.
                            JsonArray activityJsonArr = s.getAsJsonArray("activities");

                            Type type = new TypeToken<List<UserActivity>>(){}.getType();

                            List<UserActivity> activities = (List<UserActivity>) gson.fromJson(activityJsonArr.toString(), type);

                            errorInfo.object = activities;

                            errorInfo.setType("success");
                        }

                        return errorInfo;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber)
                ;
    }

    /**
     * Builds the submission body on the caller's thread before any request starts. A JSONException
     * from put escapes to the caller. A null paper, or an answer location list with fewer than two
     * entries, throws at this stage, so no request is sent.
     */
    public void submitUserActivity(UserActivity userActivity
            , Subscriber<ErrorInfo> subscriber) throws JSONException {
        //准备question的json数组
        ArrayList<JSONObject> questions = new ArrayList<>();

        // Each Question goes through Gson to text and back into an org.json object so it can be
        // placed in a JSONArray. A question whose text fails to parse is logged and skipped, so
        // the array can hold fewer entries than the paper has questions.
        for (Question question : userActivity.getPaper().getQuestions()) {
            try {
                JSONObject questionJsonObj = new JSONObject(gson.toJson(question));

                questions.add(questionJsonObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The cast applies to the millisecond difference before the division, and the integer
        // division truncates: a 4,500 ms span gives 4,500 / 1000 = 4 seconds, and 999 ms gives 0.
        int duration = (int) (userActivity.getEnd_answer_time() - userActivity.getStart_answer_time())/1000;

        // A zero or negative result (a span under one second, or an end before the start) is sent
        // as 1, so answer_duration is at least 1.
        if(duration<=0){
            duration = 1;
        }

        JSONObject userActivityJsonObj = new JSONObject();
        // Here the token goes inside the JSON body, not as a separate argument to the service
        // method as in the simpler calls.
        userActivityJsonObj.put("access_token", NetworkManager.getAccessToken());
        userActivityJsonObj.put("activity_id", userActivity.getActivity_id());
        JSONArray jsonArrayQuestions = new JSONArray();
        for (JSONObject questionJsonObject : questions) {
            jsonArrayQuestions.put(questionJsonObject);
        }
        userActivityJsonObj.put("questions", jsonArrayQuestions);
        userActivityJsonObj.put("answer_duration", duration);
        // The raw start and end times are sent unchanged, next to the rounded duration derived
        // from them.
        userActivityJsonObj.put("actual_start_answer_time", userActivity.getStart_answer_time());
        userActivityJsonObj.put("actual_end_answer_time", userActivity.getEnd_answer_time());

        JSONArray locationJsonArr = new JSONArray();
        // Only the first two entries of the location list are sent, in list order; any further
        // entries are ignored.
        locationJsonArr.put(userActivity.getAnswer_location().get(0));
        locationJsonArr.put(userActivity.getAnswer_location().get(1));

        userActivityJsonObj.put("answer_location", locationJsonArr);

        //创建RequestBody
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8")
                , userActivityJsonObj.toString());

        // The body is posted as UTF-8 JSON. submitActivity receives no separate token because the
        // token is already in the body.
        service.submitActivity(requestBody)
                .map(new Func1<JsonObject, ErrorInfo>() {
                    @Override
                    public ErrorInfo call(JsonObject s) {
                        ErrorInfo errorInfo = new ErrorInfo();
                        if(s.has("err")) {
                            Log.e("submitUA", s.toString());
                            JsonObject json = s.getAsJsonObject("err");
                            errorInfo = gson.fromJson(json, ErrorInfo.class);
                        } else {
                            // Only update_time is read from the returned activity; the rest of the
                            // reply is not parsed.
                            JsonObject activityJsonObj = s.get("activity").getAsJsonObject();
                            String update_time = activityJsonObj.get("update_time").getAsString();

                            //更新user_activity的update_time字段, 将状态修改为已提交
                            UserActivity userActivityUpdate = new UserActivity();
                            userActivityUpdate.setUpdate_time(update_time);
                            userActivityUpdate.setStatus("submit");
                            // A fresh UserActivity holding only update_time and status "submit" is
                            // passed to update with the local id of the submitted activity. The
                            // caller's own userActivity object is left with its old status and
                            // update time.
                            userActivityUpdate.update(userActivity.getId());

                            //更新paper对应的所有question的状态
                            Question question = new Question();
                            question.setStatus("submit");
                            // Every question whose paper_id matches this activity's paper gets
                            // status "submit"; prefixing "" turns the id into the String the
                            // placeholder needs.
                            question.updateAll("paper_id = ?", ""+userActivity.getPaper().getId());

                            // Success is set only after both local updates return. If either
                            // throws, map fails and the subscriber's onError is called instead.
                            errorInfo.setType("success");
                        }

                        return errorInfo;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(subscriber);
    }

    /**
     * Fetches one activity and only returns it. Unlike grabUserActivity and getGrabbedResult, it
     * does not write the result into ActivityStore.
     */
    public void getUserActivityDetail(String activity_id
            , Subscriber<ErrorInfo> subscriber) {
        String accessToken = NetworkManager.getAccessToken();
        service.getActivity(accessToken, activity_id)
                .map(new Func1<JsonObject, ErrorInfo<UserActivity>>() {
                    @Override
                    public ErrorInfo<UserActivity> call(JsonObject s) {
                        ErrorInfo<UserActivity> errorInfo = new ErrorInfo<>();
                        if(s.has("err")) {
                            Log.e("getUADetail", s.toString());
                            JsonObject json = s.getAsJsonObject("err");
                            errorInfo = gson.fromJson(json, ErrorInfo.class);
                        } else {
                            JsonObject activityJsonObj = s.getAsJsonObject("activity");

                            UserActivity userActivity = (UserActivity) gson.fromJson(activityJsonObj, UserActivity.class);

                            errorInfo.object = userActivity;

                            errorInfo.setType("success");
                        }

                        return errorInfo;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber)
                ;
    }

    /**
     * A successful give-up reply carries no payload that is read here; object stays unset and only
     * the type is marked.
     */
    public void giveUpUserActivity(String activity_id
            , Subscriber<ErrorInfo> subscriber) {
        String accessToken = NetworkManager.getAccessToken();
        service.giveUpActivity(accessToken, activity_id)
                .map(new Func1<JsonObject, ErrorInfo>() {
                    @Override
                    public ErrorInfo call(JsonObject s) {
                        ErrorInfo errorInfo = new ErrorInfo();
                        if(s.has("err")) {
                            Log.e("giveUpUA", s.toString());
                            JsonObject json = s.getAsJsonObject("err");
                            errorInfo = gson.fromJson(json, ErrorInfo.class);
                        } else {
                            errorInfo.setType("success");
                        }

                        return errorInfo;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber)
                ;
    }

    /**
     * The code is passed to the service before the token, the reverse of the order in the other
     * service calls in this class.
     */
    public void getFreshmanUserActivity(String code
            , Subscriber<ErrorInfo> subscriber) {
        String accessToken = NetworkManager.getAccessToken();
        service.getFreshmanActivity(code, accessToken)
                .map(new Func1<JsonObject, ErrorInfo<UserActivity>>() {
                    @Override
                    public ErrorInfo<UserActivity> call(JsonObject s) {
                        ErrorInfo<UserActivity> errorInfo = new ErrorInfo<>();
                        if(s.has("err")) {
                            Log.e("getFreshmanUA", s.toString());
                            JsonObject json = s.getAsJsonObject("err");
                            errorInfo = gson.fromJson(json, ErrorInfo.class);
                        } else {
                            JsonObject activityJsonObj = s.getAsJsonObject("activity");

                            UserActivity userActivity = gson.fromJson(activityJsonObj, UserActivity.class);

                            errorInfo.object = userActivity;

                            errorInfo.setType("success");
                        }

                        return errorInfo;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber)
                ;
    }

    /**
     * Comments are read from the "activity_comments" array and parsed into a List<Comment>.
     */
    public void getComments(String activity_id
            , Subscriber<ErrorInfo> subscriber) {
        String accessToken = NetworkManager.getAccessToken();
        service.getComments(accessToken, activity_id)
                .map(new Func1<JsonObject, ErrorInfo<List<Comment>>>() {
                    @Override
                    public ErrorInfo<List<Comment>> call(JsonObject s) {
                        ErrorInfo<List<Comment>> errorInfo = new ErrorInfo<>();
                        if(s.has("err")) {
                            Log.e("getComments", s.toString());
                            JsonObject json = s.getAsJsonObject("err");
                            errorInfo = gson.fromJson(json, ErrorInfo.class);
                        } else {
                            JsonArray commentsJsonArr = s.getAsJsonArray("activity_comments");

                            Type type = new TypeToken<List<Comment>>(){}.getType();

                            List<Comment> comments = (List<Comment>) gson.fromJson(commentsJsonArr.toString(), type);

                            errorInfo.object = comments;

                            errorInfo.setType("success");
                        }

                        return errorInfo;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber)
                ;
    }

    /**
     * Posts the content as given, with no trimming or empty check here; success causes no local
     * state change.
     */
    public void setComment(String activity_id, String content
            , Subscriber<ErrorInfo> subscriber) {
        String accessToken = NetworkManager.getAccessToken();
        service.postComment(accessToken, activity_id, content)
                .map(new Func1<JsonObject, ErrorInfo>() {
                    @Override
                    public ErrorInfo call(JsonObject s) {
                        ErrorInfo errorInfo = new ErrorInfo();
                        if(s.has("err")) {
                            Log.e("setComment", s.toString());
                            JsonObject json = s.getAsJsonObject("err");
                            errorInfo = gson.fromJson(json, ErrorInfo.class);
                        } else {
                            errorInfo.setType("success");
                        }

                        return errorInfo;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber)
                ;
    }

    /**
     * version_code is sent as text by appending "", together with the fixed platform value
     * "android". offset, limit, city and tag are passed through unchanged, in the order the
     * service expects.
     */
    public void getSurveyUserActivities(String city, int offset, int limit, String tag
            , int version_code, Subscriber<ErrorInfo> subscriber) {
        String accessToken = NetworkManager.getAccessToken();
        service.getActivityTemplates(accessToken, offset, limit, city, tag, "android", version_code+"")
                .map(new Func1<JsonObject, ErrorInfo<List<UserActivity>>>() {
                    @Override
                    public ErrorInfo<List<UserActivity>> call(JsonObject s) {
                        ErrorInfo<List<UserActivity>> errorInfo = new ErrorInfo<>();
                        if(s.has("err")) {
                            Log.e("getSurveyUAs", s.toString());
                            JsonObject json = s.getAsJsonObject("err");
                            errorInfo = gson.fromJson(json, ErrorInfo.class);
                        } else {
                            // Templates from "activity_templates" are parsed into UserActivity
                            // objects, the same type as real activities, and the JsonArray goes
                            // straight to Gson without a round trip through text.
                            JsonArray activiiesJsonArr = s.getAsJsonArray("activity_templates");

                            Type type = new TypeToken<List<UserActivity>>() {
                            }.getType();

                            List<UserActivity> templates = (List<UserActivity>) gson.fromJson(activiiesJsonArr, type);

                            errorInfo.object = templates;

                            errorInfo.setType("success");
                        }

                        return errorInfo;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber)
                ;
    }

    /**
     * Reads the "activity_template" member instead of "activity", parsing it into a UserActivity.
     */
    public void getUserActivityTemplateDetail(String template_id
            , Subscriber<ErrorInfo> subscriber) {
        String accessToken = NetworkManager.getAccessToken();
        service.getActivityTemplate(accessToken, template_id)
                .map(new Func1<JsonObject, ErrorInfo<UserActivity>>() {
                    @Override
                    public ErrorInfo<UserActivity> call(JsonObject s) {
                        ErrorInfo<UserActivity> errorInfo = new ErrorInfo<>();
                        if(s.has("err")) {
                            Log.e("getUATemplateDetail", s.toString());
                            JsonObject json = s.getAsJsonObject("err");
                            errorInfo = gson.fromJson(json, ErrorInfo.class);
                        } else {
                            JsonObject activityJsonObj = s.getAsJsonObject("activity_template");

                            UserActivity userActivity = gson.fromJson(activityJsonObj, UserActivity.class);

                            errorInfo.object = userActivity;

                            errorInfo.setType("success");
                        }

                        return errorInfo;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber)
                ;
    }

    /**
     * Returns the activity as it stands after a grab attempt and stores it locally, as
     * grabUserActivity does.
     */
    public void getGrabbedResult(String activity_id
            , Subscriber<ErrorInfo> subscriber) {
        String accessToken = NetworkManager.getAccessToken();
        service.getGrabbedResult(accessToken, activity_id)
                .map(new Func1<JsonObject, ErrorInfo<UserActivity>>() {
                    @Override
                    public ErrorInfo<UserActivity> call(JsonObject s) {
                        ErrorInfo<UserActivity> errorInfo = new ErrorInfo<>();
                        if(s.has("err")) {
                            Log.e("grabbedResult", s.toString());
                            JsonObject json = s.getAsJsonObject("err");
                            errorInfo = gson.fromJson(json, ErrorInfo.class);
                        } else {
                            // The type is set to "success" before parsing. If parsing or the store
                            // call then throws, map fails and onError receives the exception, so
                            // the earlier assignment has no effect.
                            errorInfo.setType("success");
                            JsonObject activityJsonObj = s.getAsJsonObject("activity");
                            UserActivity userActivity = gson.fromJson(activityJsonObj, UserActivity.class);
                            errorInfo.object = userActivity;

                            // Replaces the stored activity under the caller's activity_id, the
                            // same key grabUserActivity uses.
                            ActivityStore.getInstance().replaceActivity(activity_id, userActivity);
                        }

                        return errorInfo;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber)
                ;
    }

    /**
     * Each map entry becomes an object {"key": name, "value": error} in photo_resource_errors.
     * HashMap iteration order is unspecified, so the array order can differ from insertion order,
     * and an empty map sends an empty array.
     */
    public void uploadPhotoResourceErrors(String activity_id, HashMap<String, String> imageErrors
            , Subscriber<ErrorInfo> subscriber) throws JSONException {
        JSONObject bodyObject = new JSONObject();
        bodyObject.put("access_token", NetworkManager.getAccessToken());
        bodyObject.put("activity_id", activity_id);

        JSONArray imageErrorsArr = new JSONArray();

        for (Map.Entry<String, String> entry : imageErrors.entrySet()) {

            String name = entry.getKey();
            String error = entry.getValue();
            JSONObject errorObj = new JSONObject();
            errorObj.put("key", name);
            errorObj.put("value", error);

            imageErrorsArr.put(errorObj);
        }

        bodyObject.put("photo_resource_errors", imageErrorsArr);

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8")
                , bodyObject.toString());

        // The token and activity_id travel in the JSON body; no local state changes on success.
        service.submitPhotoResult(requestBody)
                .map(new Func1<JsonObject, ErrorInfo>() {
                    @Override
                    public ErrorInfo call(JsonObject s) {
                        ErrorInfo errorInfo = new ErrorInfo();
                        if(s.has("err")) {
                            Log.e("photoResourceResult", s.toString());
                            JsonObject json = s.getAsJsonObject("err");
                            errorInfo = gson.fromJson(json, ErrorInfo.class);
                        } else {
                            errorInfo.setType("success");
                        }

                        return errorInfo;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber)
                ;
    }

    /**
     * Mirrors submitUserActivity but reads the training paper, sends the duration under "duration"
     * instead of "answer_duration", and sends no answer times or location.
     */
    public void submitTrainingPaper(UserActivity userActivity
            , Subscriber<ErrorInfo> subscriber) throws JSONException {
        //准备question的json数组
        ArrayList<JSONObject> questions = new ArrayList<>();

        for (Question question : userActivity.getTraining_paper().getQuestions()) {
            try {
                JSONObject questionJsonObj = new JSONObject(gson.toJson(question));

                questions.add(questionJsonObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Derived the same way as in submitUserActivity: 2,300 ms becomes 2 seconds, and any
        // result of 0 or less becomes 1.
        int duration = (int) (userActivity.getEnd_answer_time() - userActivity.getStart_answer_time())/1000;

        if(duration<=0){
            duration = 1;
        }

        JSONObject userActivityJsonObj = new JSONObject();
        userActivityJsonObj.put("access_token", NetworkManager.getAccessToken());
        userActivityJsonObj.put("activity_id", userActivity.getActivity_id());
        JSONArray jsonArrayQuestions = new JSONArray();
        for (JSONObject questionJsonObject : questions) {
            jsonArrayQuestions.put(questionJsonObject);
        }
        userActivityJsonObj.put("questions", jsonArrayQuestions);
        userActivityJsonObj.put("duration", duration);

        //创建RequestBody
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8")
                , userActivityJsonObj.toString());

        service.submitTrainingPaper(requestBody)
                .map(new Func1<JsonObject, ErrorInfo>() {
                    @Override
                    public ErrorInfo call(JsonObject s) {
                        ErrorInfo errorInfo = new ErrorInfo();
                        // On success, ActivityStore resets the answer state for the activity's
                        // local id before the type is set, so a failure there reaches onError. The
                        // anonymous class captures userActivity, which therefore has to stay
                        // effectively final.
                        if(s.has("err")) {
                            Log.e("submitTrainingPaper", s.toString());
                            JsonObject json = s.getAsJsonObject("err");
                            errorInfo = gson.fromJson(json, ErrorInfo.class);
                        } else {

                            //重置用户答题数据
                            ActivityStore.getInstance().resetAnswerState(userActivity.getId());
                            errorInfo.setType("success");
                        }

                        return errorInfo;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(subscriber);
    }

    /**
     * Looks up prices by sku_name; the "sku_list" array is parsed into PriceRow entries.
     */
    public void searchSku(String sku_name
            , Subscriber<ErrorInfo> subscriber) {
        String accessToken = NetworkManager.getAccessToken();
        service.searchLatestSkuPrice(accessToken, sku_name)
                .map(new Func1<JsonObject, ErrorInfo<List<PriceRow>>>() {
                    @Override
                    public ErrorInfo<List<PriceRow>> call(JsonObject s) {
                        ErrorInfo<List<PriceRow>> errorInfo = new ErrorInfo<>();
                        if(s.has("err")) {
                            Log.e("searchSKU", s.toString());
                            JsonObject json = s.getAsJsonObject("err");
                            errorInfo = gson.fromJson(json, ErrorInfo.class);
                        } else {
                            JsonArray skuJsonArr = s.getAsJsonArray("sku_list");

                            Type type = new TypeToken<List<PriceRow>>(){}.getType();

                            List<PriceRow> skus = (List<PriceRow>) gson.fromJson(skuJsonArr.toString(), type);

                            errorInfo.object = skus;

                            errorInfo.setType("success");
                        }

                        return errorInfo;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(subscriber);
    }

    /**
     * Unlike the other methods, results are observed on the io scheduler, so the subscriber's
     * callbacks run on a background thread and cannot update Android views directly.
     */
    public void updateSkuProcess(String sku_name, int percent
            , Subscriber<ErrorInfo> subscriber) {
        String accessToken = NetworkManager.getAccessToken();
        service.updateSkuProcess(accessToken, sku_name, percent)
                .map(new Func1<JsonObject, ErrorInfo>() {
                    @Override
                    public ErrorInfo call(JsonObject s) {
                        ErrorInfo errorInfo = new ErrorInfo();
                        if(s.has("err")) {
                            Log.e("updateSKUProcess", s.toString());
                            JsonObject json = s.getAsJsonObject("err");
                            errorInfo = gson.fromJson(json, ErrorInfo.class);
                        } else {
                            errorInfo.setType("success");
                        }

                        return errorInfo;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(subscriber)
                ;
    }

    /**
     * The map is declared to return a raw ErrorInfo, while the value built inside is typed
     * ErrorInfo<List<UserActivity>>; the subscriber sees the same object either way.
     */
    public void getOrderTaskUserActivities(int offset, int limit
            , Subscriber<ErrorInfo> subscriber) {

        service.getOrderTasks(NetworkManager.getAccessToken(), offset, limit)
                .map(new Func1<JsonObject, ErrorInfo>() {
                    @Override
                    public ErrorInfo call(JsonObject response) {
                        ErrorInfo<List<UserActivity>> errorInfo = new ErrorInfo<>();
                        if(response.has("err")) {
                            Log.e("getOrderTaskUAs", response.toString());
                            JsonObject errJson = response.getAsJsonObject("err");
                            // Assigning Gson's raw ErrorInfo to the typed variable is an unchecked
                            // conversion; the error object carries no task list.
                            errorInfo = gson.fromJson(errJson, ErrorInfo.class);
                        } else {
                            JsonArray tasksJsonArr = response.getAsJsonArray("activities");

                            Type type = new TypeToken<List<UserActivity>>(){}.getType();
                            List<UserActivity> tasks = gson.fromJson(tasksJsonArr, type);

                            errorInfo.object = tasks;
                            errorInfo.setType("success");
                        }

                        return errorInfo;
                    }
                })

                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    /**
     * On success, the detail is passed to ActivityStore.saveActivity. The grab methods use
     * replaceActivity keyed by the caller's id instead.
     */
    public void getOrderTaskDetail(String activity_id
            , Subscriber<ErrorInfo> subscriber) {
        String accessToken = NetworkManager.getAccessToken();
        service.getOrderTaskDetail(accessToken, activity_id)
                .map(new Func1<JsonObject, ErrorInfo>() {
                    @Override
                    public ErrorInfo call(JsonObject s) {
                        ErrorInfo<UserActivity> errorInfo = new ErrorInfo<>();
                        if(s.has("err")) {
                            Log.e("getOrderTaskDetail", s.toString());
                            JsonObject json = s.getAsJsonObject("err");
                            errorInfo = gson.fromJson(json, ErrorInfo.class);
                        } else {
                            JsonObject activityJsonObj = s.getAsJsonObject("activity");

                            UserActivity userActivity = gson.fromJson(activityJsonObj, UserActivity.class);

                            ActivityStore.getInstance().saveActivity(userActivity);
                            errorInfo.object = userActivity;

                            errorInfo.setType("success");
                        }

                        return errorInfo;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber)
                ;
    }

    /**
     * Fetches task POIs for one order task and publish id, filtered by the given position, status,
     * price and task type.
     */
    public void getOrderTaskPois(String order_task_id, String publish_id
            , double lat, double lon, int status, double price, String taskType
            , Subscriber<ErrorInfo> subscriber) {

        //从服务端
        String token = NetworkManager.getAccessToken();
        // The coordinates go to the service as lon then lat, the reverse of this method's own lat,
        // lon parameter order.
        service.getOrderTaskPois(token, order_task_id, publish_id, status, lon, lat, price, taskType)
                .map(new Func1<JsonObject, ErrorInfo>() {
                    @Override
                    public ErrorInfo call(JsonObject response) {
                        ErrorInfo<List<TaskPoi>> errorInfo = new ErrorInfo<>();
                        if(response.has("err")) {
                            Log.e("getOrderTaskPois", response.toString());
                            JsonObject errJson = response.getAsJsonObject("err");
                            errorInfo = gson.fromJson(errJson, ErrorInfo.class);
                        } else {
                            // The "task_pois" array is parsed into TaskPoi objects with a
                            // TypeToken.
                            JsonArray poisJsonArr = response.getAsJsonArray("task_pois");
                            Type type = new TypeToken<List<TaskPoi>>(){}.getType();
                            List<TaskPoi> pois = gson.fromJson(poisJsonArr, type);

                            errorInfo.object = pois;
                            errorInfo.setType("success");
                        }

                        return errorInfo;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    /**
     * The caller builds the whole request body, which is sent unchanged as UTF-8 JSON; no token is
     * added here.
     */
    public void claimTaskPoi(final JSONObject jsonObject
            , Subscriber<ErrorInfo> subscriber) {
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8")
                , jsonObject.toString());
        service.claimTaskPoi(requestBody)
                .map(new Func1<JsonObject, ErrorInfo>() {
                    @Override
                    public ErrorInfo call(JsonObject response) {
                        ErrorInfo errorInfo = new ErrorInfo();
                        if(response.has("err")) {
                            Log.e("claimTaskPoi", response.toString());
                            JsonObject errJson = response.getAsJsonObject("err");
                            errorInfo = gson.fromJson(errJson, ErrorInfo.class);
                        } else {
                            // private_poi_id is optional in the reply. When it is absent, object
                            // is left unset and the result is still marked "success", so callers
                            // have to check object before using it.
                            JsonElement privatePoiIdElement = response.get("private_poi_id");

                            if(privatePoiIdElement!=null) {
                                errorInfo.object = privatePoiIdElement.getAsString();
                            }

                            errorInfo.setType("success");
                        }

                        return errorInfo;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber)
                ;
    }

    /**
     * Creates the user activity for an order task and a claimed private POI, then returns the
     * created activity.
     */
    public void createOrderTaskUserActivity(String order_task_id, String private_poi_id
            , Subscriber<ErrorInfo> subscriber) {
        String accessToken = NetworkManager.getAccessToken();
        service.createOrder(accessToken, order_task_id, private_poi_id)
                .map(new Func1<JsonObject, ErrorInfo>() {
                    @Override
                    public ErrorInfo call(JsonObject s) {
                        ErrorInfo errorInfo = new ErrorInfo();
                        if(s.has("err")) {
                            Log.e("createOrderTaskUA", s.toString());
                            JsonObject json = s.getAsJsonObject("err");
                            errorInfo = gson.fromJson(json, ErrorInfo.class);
                        } else {
                            JsonObject activityJsonObj = s.getAsJsonObject("activity");

                            UserActivity userActivity = gson.fromJson(activityJsonObj, UserActivity.class);

                            errorInfo.object = userActivity;

                            errorInfo.setType("success");

                            // The created activity is saved after the success type is set. If
                            // saving throws, the subscriber gets onError and never sees the
                            // success result.
                            ActivityStore.getInstance().saveActivity(userActivity);
                        }

                        return errorInfo;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber)
                ;
    }

    /**
     * Releases a claimed POI; success carries no payload and changes nothing locally.
     */
    public void cancelClaim(String order_task_id, String poi_id
            , Subscriber<ErrorInfo> subscriber) {
        String accessToken = NetworkManager.getAccessToken();
        service.cancelClaimTaskPoi(accessToken, order_task_id, poi_id)
                .map(new Func1<JsonObject, ErrorInfo>() {
                    @Override
                    public ErrorInfo call(JsonObject s) {
                        ErrorInfo errorInfo = new ErrorInfo();
                        if(s.has("err")) {
                            Log.e("cancelClaim", s.toString());
                            JsonObject json = s.getAsJsonObject("err");
                            errorInfo = gson.fromJson(json, ErrorInfo.class);
                        } else {
                            errorInfo.setType("success");
                        }

                        return errorInfo;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber)
                ;
    }

    /**
     * Same paging and parsing as getMyUserActivities, but against the order-activity endpoint.
     */
    public void getMyOrderTaskList(int offset, int limit
            , Subscriber<ErrorInfo> subscriber) {
        String accessToken = NetworkManager.getAccessToken();
        service.getMyOrderActivities(accessToken, offset, limit)
                .map(new Func1<JsonObject, ErrorInfo<List<UserActivity>>>() {
                    @Override
                    public ErrorInfo<List<UserActivity>> call(JsonObject s) {
                        ErrorInfo<List<UserActivity>> errorInfo = new ErrorInfo<>();
                        if(s.has("err")) {
                            Log.e("getMyOrderTaskList", s.toString());
                            JsonObject json = s.getAsJsonObject("err");
                            errorInfo = gson.fromJson(json, ErrorInfo.class);
                        } else {
                            JsonArray activityJsonArr = s.getAsJsonArray("activities");

                            Type type = new TypeToken<List<UserActivity>>(){}.getType();

                            List<UserActivity> activities = (List<UserActivity>) gson.fromJson(activityJsonArr.toString(), type);

                            errorInfo.object = activities;

                            errorInfo.setType("success");
                        }

                        return errorInfo;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber)
                ;
    }

    /**
     * Places an order from one answered question. Building the body and sending the request both
     * sit inside one try block, so a JSONException while building means no request is made.
     */
    public void placeOrder(Question question, String order_task_id, String private_poi_id
            , long actualStartTime, long actualEndTime, List<Double> answerLocation
            , Subscriber<ErrorInfo> subscriber) {
        //准备question的json数组
        try {
            // The duration is derived as in the submit methods: 61,000 ms gives 61 seconds, and a
            // zero or negative span gives 1.
            int duration = (int) (actualEndTime - actualStartTime)/1000;

            if(duration<=0){
                duration = 1;
            }

            JSONObject orderJsonObject = new JSONObject();

            ArrayList<JSONObject> questions = new ArrayList<>();

            // The single question is serialised through Gson and wrapped in a one-element array,
            // giving the same "questions" shape as the multi-question submissions.
            JSONObject questionJsonObj = new JSONObject(gson.toJson(question));

            questions.add(questionJsonObj);

            JSONArray jsonArrayQuestions = new JSONArray();
            for (JSONObject questionJsonObject : questions) {
                jsonArrayQuestions.put(questionJsonObject);
            }

            orderJsonObject.put("access_token", NetworkManager.getAccessToken());
            orderJsonObject.put("order_task_id", order_task_id);
            orderJsonObject.put("private_poi_id", private_poi_id);
            orderJsonObject.put("questions", jsonArrayQuestions);
            orderJsonObject.put("answer_duration", duration);
            orderJsonObject.put("actual_start_answer_time", actualStartTime);
            orderJsonObject.put("actual_end_answer_time", actualEndTime);

            JSONArray locationJsonArr = new JSONArray();
            // A location list with fewer than two entries throws IndexOutOfBoundsException. The
            // catch below does not handle it, so it escapes to the caller before any request.
            locationJsonArr.put(answerLocation.get(0));
            locationJsonArr.put(answerLocation.get(1));

            orderJsonObject.put("answer_location", locationJsonArr);

            //创建RequestBody
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8")
                    , orderJsonObject.toString());

            service.placeOrder(requestBody)
                    .map(new Func1<JsonObject, ErrorInfo>() {
                        @Override
                        public ErrorInfo call(JsonObject s) {
                            ErrorInfo errorInfo = new ErrorInfo();
                            // On success, the order content for this order_task_id and the
                            // question's order content is reset through OrderContentDao before the
                            // type is set; order_task_id and question are captured by the
                            // anonymous class, so they have to stay effectively final.
                            if(s.has("err")) {
                                Log.e("placeOrder", s.toString());
                                JsonObject json = s.getAsJsonObject("err");
                                errorInfo = gson.fromJson(json, ErrorInfo.class);
                            } else {

                                //重置用户答题数据
                                OrderContentDao.getInstance().resetOrderContent(order_task_id, question.getOrder_content());
                                errorInfo.setType("success");
                            }

                            return errorInfo;
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(subscriber);
        } catch (JSONException e) {
            // Only JSONException from building the body lands here. It is printed, nothing is
            // subscribed, and the subscriber gets no callback at all.
            e.printStackTrace();
        }

    }
}
