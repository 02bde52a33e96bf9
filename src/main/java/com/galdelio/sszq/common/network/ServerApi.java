/*
 * Wraps each ApiService endpoint in an RxJava chain that turns the server's JSON reply into an
 * ErrorInfo result, which most methods hand to a caller-supplied Subscriber. A lazily built
 * singleton keeps the Retrofit-generated service and the Gson instance in static fields that every
 * method reads. In each chain except clearAttendance's, the request runs and the reply is parsed
 * on the io scheduler. A reply with an "err" object becomes the ErrorInfo itself; any other reply
 * yields a fresh ErrorInfo typed "success" that may carry a payload in its object field.
 * deviceSignIn, signup and bindPhone also persist the user or access token while parsing, so that
 * is done before the subscriber sees the result.
 */
package com.galdelio.sszq.common.network;

import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.entities.ADInfo;
import com.galdelio.sszq.common.entities.ErrorInfo;
import com.galdelio.sszq.common.entities.Message;
import com.galdelio.sszq.common.entities.User;
import com.galdelio.sszq.common.entities.UserJob;
import com.galdelio.sszq.common.preferences.SpUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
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

public class ServerApi {
    /**
     * Singleton created by getInstance and dropped by clearInstance; it is protected so subclasses
     * can reach it.
     */
    protected static ServerApi instance;
    /**
     * Retrofit proxy for ApiService that every request method in this class calls. It is static,
     * so all instances share it, and getInstance replaces it whenever it builds a new instance.
     */
    protected static ApiService service;
    /**
     * Gson used to turn "err" objects and payload arrays into entity classes; getInstance takes it
     * from NetworkManager together with service.
     */
    protected static Gson gson;

    /**
     * Double-checked lazy creation: the outer null test skips the lock once an instance exists,
     * and the inner test stops two threads that both saw null from each building one. Each build
     * fetches a fresh service and gson from NetworkManager, so after clearInstance the next call
     * picks up NetworkManager's current Retrofit and Gson.
     */
    public static ServerApi getInstance() {
        if (instance == null) {
            synchronized (ServerApi.class) {
                if (instance == null) {
                    service = NetworkManager.getRetrofit().create(ApiService.class);
                    gson = NetworkManager.getGson();
                    instance = new ServerApi();
                }
            }
        }
        return instance;
    }

    /**
     * Only the instance reference is cleared; service and gson keep their old values until the
     * next getInstance overwrites them, so static use of them in between still sees the previous
     * objects.
     */
    public static void clearInstance() {
        instance = null;
    }

    /**
     * Sends the registration id and app version with the current access token. Every method below
     * follows this shape: the service call, a map that turns the reply into an ErrorInfo,
     * subscribeOn io so the network call and the parsing happen off the caller's thread, then
     * delivery to the subscriber. Here delivery is on the main thread, and throttleFirst(500 ms)
     * passes the first item of this chain and drops any others within half a second. The window
     * applies only inside this one chain, because each call builds a new one.
     */
    public void updateRegistrationId(String registrationId, String appVersion, Subscriber<ErrorInfo> callback) {
        // NetworkManager.getAccessToken() is evaluated here, on the caller's thread, when the
        // request is built, not when the io scheduler runs it.
        service.registerDevice(NetworkManager.getAccessToken(), registrationId, appVersion)
                .map(new Func1() {
                    @Override
                    public Object call(Object o) {
                        // The cast expects the service to emit a JsonObject. RxJava routes any
                        // exception thrown here or inside parse to callback.onError, not to
                        // onNext.
                        return parse((JsonObject) o);
                    }

                    public ErrorInfo parse(JsonObject jelm) {
                        ErrorInfo error = new ErrorInfo();
                        // An "err" member means failure. The default ErrorInfo is discarded and
                        // replaced by the Gson-mapped contents of err, so its type is whatever the
                        // server sent rather than "success".
                        if (jelm.has("err")) {
                            // The whole reply body goes to logcat at error level, not just the err
                            // part.
                            Log.e("updateRegistrationId", jelm.toString());
                            JsonObject jerr = jelm.getAsJsonObject("err");
                            error = gson.fromJson(jerr, ErrorInfo.class);
                        } else {
                            // "success" is the marker subscribers test for. No payload is attached
                            // for this call.
                            error.setType("success");
                        }
                        return error;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribe(callback);
    }

    /**
     * Signs in by device id and name. No access token is sent, because this call is what obtains
     * one. On success the ErrorInfo object is the saved User. Results arrive on the main thread,
     * throttled to the first item within one second of this chain.
     */
    public void deviceSignIn(String deviceId, String deviceName, Subscriber<ErrorInfo> callback) {
        service.deviceSignIn(deviceId, deviceName)
                .map(new Func1() {
                    @Override
                    public Object call(Object o) {
                        return parse((JsonObject) o);
                    }

                    public ErrorInfo parse(JsonObject jelm) {
                        ErrorInfo error = new ErrorInfo();
                        if (jelm.has("err")) {
                            // Same failure branch as the other methods: log the body and return
                            // the server's err as the ErrorInfo.
                            Log.e("deviceSignIn", jelm.toString());
                            JsonObject jerr = jelm.getAsJsonObject("err");
                            error = gson.fromJson(jerr, ErrorInfo.class);
                        } else {
                            // getAsJsonObject returns null when "user" is absent, and Gson maps a
                            // null element to null, so user.saveThrows() below would throw and the
                            // subscriber would get onError instead of a result.
                            JsonObject jusr = jelm.getAsJsonObject("user");
                            User user = gson.fromJson(jusr, User.class);
                            // The user is stored before the flag and token writes. If a later step
                            // throws, the user record is already saved even though the subscriber
                            // sees an error.
                            user.saveThrows();
                            // Records that this account already has a parent invitation code. A
                            // null or empty code leaves the flag untouched rather than writing
                            // false.
                            if (!TextUtils.isEmpty(user.getParent_invitation_code())) {
                                SpUtils.putBoolean2("isCommitInputInvite", true);
                            }
                            // The new token is written under "access_token". If the field is
                            // missing, get returns null and getAsString throws, after the user has
                            // already been saved.
                            SpUtils.putString2("access_token", jelm.get("access_token").getAsString());
                            error.setType("success");
                            // Subscribers receive the deserialized User, not the raw JSON.
                            error.object = user;
                        }
                        return error;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(callback);
    }

    /**
     * Fetches an upload token for images. uiCallback picks the delivery thread: true delivers on
     * the main thread, false keeps delivery on io, for callers that go on to upload without
     * touching views.
     */
    public void getImageToken(boolean uiCallback, Subscriber<ErrorInfo> callback) {
        service.getImageUploadToken(NetworkManager.getAccessToken())
                .map(new Func1() {
                    @Override
                    public Object call(Object o) {
                        return parse((JsonObject) o);
                    }

                    public ErrorInfo parse(JsonObject jelm) {
                        ErrorInfo error = new ErrorInfo();
                        if (jelm.has("err")) {
                            Log.e("getImageToken", jelm.toString());
                            JsonObject jerr = jelm.getAsJsonObject("err");
                            error = gson.fromJson(jerr, ErrorInfo.class);
                        } else {
                            // A reply without "token" makes get return null, and getAsString then
                            // throws, which turns into onError.
                            String token = jelm.get("token").getAsString();
                            error.setType("success");
                            error.object = token;
                        }
                        return error;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(uiCallback ? AndroidSchedulers.mainThread() : Schedulers.io())
                .subscribe(callback);
    }

    /**
     * Requests one page of messages; page and perPage go to the service unchanged, and no range
     * check is done here. Delivery is on the main thread, throttled to the first item within one
     * second.
     */
    public void getMessageList(int page, int perPage, Subscriber<ErrorInfo> callback) {
        service.getMessageList(NetworkManager.getAccessToken(), page, perPage)
                .map(new Func1() {
                    @Override
                    public Object call(Object o) {
                        return parse((JsonObject) o);
                    }

                    public ErrorInfo parse(JsonObject jelm) {
                        ErrorInfo error = new ErrorInfo();
                        if (jelm.has("err")) {
                            Log.e("getMessageList", jelm.toString());
                            JsonObject jerr = jelm.getAsJsonObject("err");
                            error = gson.fromJson(jerr, ErrorInfo.class);
                        } else {
                            // If "messages" is absent, jmsgs is null and toString() below throws,
                            // so the subscriber gets onError rather than an empty list.
                            JsonArray jmsgs = jelm.getAsJsonArray("messages");
                            // The anonymous TypeToken subclass keeps the generic element type,
                            // List<Message>, so Gson builds Message objects instead of untyped
                            // maps.
                            Type listType = new TypeToken<List<Message>>() {
                            }.getType();
                            // The array is turned back into a string and parsed again into the
                            // typed list; an empty array gives an empty list.
                            List<Message> messageList = gson.fromJson(jmsgs.toString(), listType);
                            error.object = messageList;
                            error.setType("success");
                        }
                        return error;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(callback);
    }

    /**
     * Reads the unread-message count, delivered on the main thread as an Integer in the ErrorInfo
     * object.
     */
    public void getUnreadMessageCount(Subscriber<ErrorInfo> callback) {
        service.getUnreadMessageCount(NetworkManager.getAccessToken())
                .map(new Func1() {
                    @Override
                    public Object call(Object o) {
                        return parse((JsonObject) o);
                    }

                    public ErrorInfo parse(JsonObject jelm) {
                        ErrorInfo error = new ErrorInfo();
                        if (jelm.has("err")) {
                            Log.e("getUnreadMessageCount", jelm.toString());
                            JsonObject jerr = jelm.getAsJsonObject("err");
                            error = gson.fromJson(jerr, ErrorInfo.class);
                        } else {
                            // The count is read as text and parsed. A reply of {"count":7} gives
                            // the Integer 7, a reply with no count gives 0, and a value such as
                            // "7.5" makes Integer.valueOf throw NumberFormatException, which
                            // reaches onError.
                            error.object = jelm.has("count") ? Integer.valueOf(jelm.get("count").getAsString()) : 0;
                            error.setType("success");
                        }
                        return error;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    /**
     * Marks one message as read. Unlike most methods, the result is delivered on the io scheduler,
     * so the subscriber runs off the main thread and must not touch views directly. It is
     * throttled to the first item within one second.
     */
    public void setReaded(String msgId, Subscriber<ErrorInfo> callback) {
        service.markMessageRead(NetworkManager.getAccessToken(), msgId)
                .map(new Func1() {
                    @Override
                    public Object call(Object o) {
                        return parse((JsonObject) o);
                    }

                    public ErrorInfo parse(JsonObject jelm) {
                        ErrorInfo error = new ErrorInfo();
                        if (jelm.has("err")) {
                            Log.e("setReaded", jelm.toString());
                            JsonObject jerr = jelm.getAsJsonObject("err");
                            error = gson.fromJson(jerr, ErrorInfo.class);
                        } else {
                            error.setType("success");
                        }
                        return error;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(callback);
    }

    /**
     * Loads the account's reward info. On success the object is the "reward_info" JsonObject, or
     * null when the reply has no such member.
     */
    public void getMyRewardInfo(Subscriber<ErrorInfo> callback) {
        service.getActivityRewards(NetworkManager.getAccessToken())
                .map(new Func1() {
                    @Override
                    public Object call(Object o) {
                        return parse((JsonObject) o);
                    }

                    public ErrorInfo parse(JsonObject jelm) {
                        ErrorInfo error = new ErrorInfo();
                        if (jelm.has("err")) {
                            Log.e("getMyRewardInfo", jelm.toString());
                            JsonObject jerr = jelm.getAsJsonObject("err");
                            error = gson.fromJson(jerr, ErrorInfo.class);
                        } else {
                            error.setType("success");
                            // The payload is handed over as raw Gson JSON; subscribers do their
                            // own field lookups.
                            error.object = jelm.getAsJsonObject("reward_info");
                        }
                        return error;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    /**
     * Loads rankings; on success the entire reply object is passed through as the payload,
     * unparsed.
     */
    public void getRankings(Subscriber<ErrorInfo> callback) {
        service.getActivityRankings(NetworkManager.getAccessToken())
                .map(new Func1() {
                    @Override
                    public Object call(Object o) {
                        return parse((JsonObject) o);
                    }

                    public ErrorInfo parse(JsonObject jelm) {
                        ErrorInfo error = new ErrorInfo();
                        if (jelm.has("err")) {
                            Log.e("getRankings", jelm.toString());
                            JsonObject jerr = jelm.getAsJsonObject("err");
                            error = gson.fromJson(jerr, ErrorInfo.class);
                        } else {
                            error.object = jelm;
                            error.setType("success");
                        }
                        return error;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    /**
     * Sends the app version and hands the whole reply object to the subscriber on the main thread;
     * this method reads no field of it.
     */
    public void getAppInfo(String appVersion, Subscriber<ErrorInfo> callback) {
        service.getAppInfo(NetworkManager.getAccessToken(), appVersion)
                .map(new Func1() {
                    @Override
                    public Object call(Object o) {
                        return parse((JsonObject) o);
                    }

                    public ErrorInfo parse(JsonObject jelm) {
                        ErrorInfo error = new ErrorInfo();
                        if (jelm.has("err")) {
                            Log.e("getAppInfo", jelm.toString());
                            JsonObject jerr = jelm.getAsJsonObject("err");
                            error = gson.fromJson(jerr, ErrorInfo.class);
                        } else {
                            error.object = jelm;
                            error.setType("success");
                        }
                        return error;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    /**
     * Same flow as getImageToken, with an extra targetDir sent to the server. uiCallback again
     * chooses between main-thread and io delivery.
     */
    public void getMediaToken(boolean uiCallback, String targetDir, Subscriber<ErrorInfo> callback) {
        service.getMediaUploadToken(NetworkManager.getAccessToken(), targetDir)
                .map(new Func1() {
                    @Override
                    public Object call(Object o) {
                        return parse((JsonObject) o);
                    }

                    public ErrorInfo parse(JsonObject jelm) {
                        ErrorInfo error = new ErrorInfo();
                        if (jelm.has("err")) {
                            Log.e("getMediaToken", jelm.toString());
                            JsonObject jerr = jelm.getAsJsonObject("err");
                            error = gson.fromJson(jerr, ErrorInfo.class);
                        } else {
                            // As with the image token, a missing "token" raises an exception
                            // inside map and becomes onError.
                            String token = jelm.get("token").getAsString();
                            error.setType("success");
                            error.object = token;
                        }
                        return error;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(uiCallback ? AndroidSchedulers.mainThread() : Schedulers.io())
                .subscribe(callback);
    }

    /**
     * Requests an SMS code for the phone number while sending the current access token. The
     * returned sms_verify_id is the payload; validVerifyCode needs it later alongside the code the
     * user types.
     */
    public void getVerifyCode(String phone, Subscriber<ErrorInfo> callback) {
        service.sendVerifyCode(NetworkManager.getAccessToken(), phone)
                .map(new Func1() {
                    @Override
                    public Object call(Object o) {
                        return parse((JsonObject) o);
                    }

                    public ErrorInfo parse(JsonObject jelm) {
                        ErrorInfo error = new ErrorInfo();
                        if (jelm.has("err")) {
                            Log.e("getVerifyCode", jelm.toString());
                            JsonObject jerr = jelm.getAsJsonObject("err");
                            error = gson.fromJson(jerr, ErrorInfo.class);
                        } else {
                            // Held in a variable named token, but the value is the sms_verify_id
                            // string from the reply.
                            String token = jelm.get("sms_verify_id").getAsString();
                            error.setType("success");
                            error.object = token;
                        }
                        return error;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    /**
     * Checks a user-entered code against the smsVerifyId from getVerifyCode. Success carries no
     * payload; a rejected code comes back through the err branch.
     */
    public void validVerifyCode(String code, String smsVerifyId, Subscriber<ErrorInfo> callback) {
        service.validateVerifyCode(NetworkManager.getAccessToken(), code, smsVerifyId)
                .map(new Func1() {
                    @Override
                    public Object call(Object o) {
                        return parse((JsonObject) o);
                    }

                    public ErrorInfo parse(JsonObject jelm) {
                        ErrorInfo error = new ErrorInfo();
                        if (jelm.has("err")) {
                            Log.e("validVerifyCode", jelm.toString());
                            JsonObject jerr = jelm.getAsJsonObject("err");
                            error = gson.fromJson(jerr, ErrorInfo.class);
                        } else {
                            error.setType("success");
                        }
                        return error;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    /**
     * Submits an invitation code for the signed-in account. The result is only success or the
     * server's err, delivered on the main thread.
     */
    public void invitationCode(String invitationCode, Subscriber<ErrorInfo> callback) {
        service.submitInvitationCode(NetworkManager.getAccessToken(), invitationCode)
                .map(new Func1() {
                    @Override
                    public Object call(Object o) {
                        return parse((JsonObject) o);
                    }

                    public ErrorInfo parse(JsonObject jelm) {
                        ErrorInfo error = new ErrorInfo();
                        if (jelm.has("err")) {
                            Log.e("invitationCode", jelm.toString());
                            JsonObject jerr = jelm.getAsJsonObject("err");
                            error = gson.fromJson(jerr, ErrorInfo.class);
                        } else {
                            error.setType("success");
                        }
                        return error;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    /**
     * Checks the stored access token with the server. On success the payload is the raw "user"
     * JsonObject (null if absent); unlike deviceSignIn, nothing is saved here.
     */
    public void authenticate(Subscriber<ErrorInfo> callback) {
        service.authenticate(NetworkManager.getAccessToken())
                .map(new Func1() {
                    @Override
                    public Object call(Object o) {
                        return parse((JsonObject) o);
                    }

                    public ErrorInfo parse(JsonObject jelm) {
                        ErrorInfo error = new ErrorInfo();
                        if (jelm.has("err")) {
                            Log.e("authenticate", jelm.toString());
                            JsonObject jerr = jelm.getAsJsonObject("err");
                            error = gson.fromJson(jerr, ErrorInfo.class);
                        } else {
                            JsonObject juser = jelm.getAsJsonObject("user");
                            error.setType("success");
                            error.object = juser;
                        }
                        return error;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    /**
     * Asks whether today's attendance has been recorded. The payload is a Boolean taken from
     * "is_signed".
     */
    public void isCheckToday(Subscriber<ErrorInfo> callback) {
        service.getDailyAttendanceToday(NetworkManager.getAccessToken())
                .map(new Func1() {
                    @Override
                    public Object call(Object o) {
                        return parse((JsonObject) o);
                    }

                    public ErrorInfo parse(JsonObject jelm) {
                        ErrorInfo error = new ErrorInfo();
                        if (jelm.has("err")) {
                            Log.e("isCheckToday", jelm.toString());
                            JsonObject jerr = jelm.getAsJsonObject("err");
                            error = gson.fromJson(jerr, ErrorInfo.class);
                        } else {
                            error.setType("success");
                            // getAsBoolean throws if "is_signed" is missing, because get returns
                            // null, so a reply without it arrives as onError, not false.
                            if (jelm.get("is_signed").getAsBoolean()) {
                                error.object = true;
                            } else {
                                error.object = false;
                            }
                        }
                        return error;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    /**
     * Records today's attendance and passes the whole reply object to the subscriber on the main
     * thread.
     */
    public void checkToday(Subscriber<ErrorInfo> callback) {
        service.submitDailyAttendance(NetworkManager.getAccessToken())
                .map(new Func1() {
                    @Override
                    public Object call(Object o) {
                        return parse((JsonObject) o);
                    }

                    public ErrorInfo parse(JsonObject jelm) {
                        ErrorInfo error = new ErrorInfo();
                        if (jelm.has("err")) {
                            Log.e("checkToday", jelm.toString());
                            JsonObject jerr = jelm.getAsJsonObject("err");
                            error = gson.fromJson(jerr, ErrorInfo.class);
                        } else {
                            error.setType("success");
                            error.object = jelm;
                        }
                        return error;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    /**
     * Sends the clear request. The map logs the reply and emits null, so the subscriber's onNext
     * receives null whatever the server returned.
     */
    public void clearAttendance(Subscriber<ErrorInfo> callback) {
        service.clearTodayAttendance(NetworkManager.getAccessToken())
                .map(new Func1() {
                    @Override
                    public Object call(Object o) {
                        return parse((JsonObject) o);
                    }

                    public ErrorInfo parse(JsonObject jelm) {
                        // This parse has no err check; success and error replies are both only
                        // logged.
                        Log.e("clearAttendance", jelm.toString());
                        return null;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    /**
     * Fetches the account's slave list and delivers the entire reply object unparsed on the main
     * thread.
     */
    public void getSlaves(Subscriber<ErrorInfo> callback) {
        service.getSlaves(NetworkManager.getAccessToken())
                .map(new Func1() {
                    @Override
                    public Object call(Object o) {
                        return parse((JsonObject) o);
                    }

                    public ErrorInfo parse(JsonObject jelm) {
                        ErrorInfo error = new ErrorInfo();
                        if (jelm.has("err")) {
                            Log.e("getSlaves", jelm.toString());
                            JsonObject jerr = jelm.getAsJsonObject("err");
                            error = gson.fromJson(jerr, ErrorInfo.class);
                        } else {
                            error.setType("success");
                            error.object = jelm;
                        }
                        return error;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    /**
     * Binds a phone number to the account. On success the stored current user is updated and saved
     * on the io thread before the subscriber is told. Delivery is on the main thread, throttled to
     * the first item within one second.
     */
    public void bindPhone(String phone, Subscriber<ErrorInfo> callback) {
        service.bindPhone(NetworkManager.getAccessToken(), phone)
                .map(new Func1() {
                    @Override
                    public Object call(Object o) {
                        return parse((JsonObject) o);
                    }

                    public ErrorInfo parse(JsonObject jelm) {
                        ErrorInfo error = new ErrorInfo();
                        if (jelm.has("err")) {
                            Log.e("bindPhone", jelm.toString());
                            JsonObject jerr = jelm.getAsJsonObject("err");
                            error = gson.fromJson(jerr, ErrorInfo.class);
                        } else {
                            error.setType("success");
                            // The phone is taken from the method argument, not from the reply, so
                            // the local user gets exactly the value that was sent.
                            User user = SSZQBaseApplication.getCurrentUser();
                            user.setMobile_phone(phone);
                            user.saveThrows();
                            // The user is saved before being set as current again, so the stored
                            // copy and the in-memory one both carry the new number.
                            SSZQBaseApplication.setCurrentUser(user);
                        }
                        return error;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(callback);
    }

    /**
     * Updates profile fields through a JSON body rather than form parameters. Fields that fail
     * their checks are left out, not sent as null, and JSONException from building the body
     * reaches the caller, because this part runs on the calling thread.
     */
    public void updateBaseInfo(List<String> jobKeys, String sex, int age, Subscriber<ErrorInfo> callback) throws JSONException {

        JSONObject json = new JSONObject();
        // The access token travels inside the JSON body here, not as a separate argument.
        json.put("access_token", NetworkManager.getAccessToken());
        // A null list omits job_keys altogether; an empty list sends an empty array, which is a
        // different request.
        if (jobKeys != null) {
            JSONArray jobKeyJSONArray = new JSONArray();
            for (String key : jobKeys) {
                jobKeyJSONArray.put(key);
            }
            json.put("job_keys", jobKeyJSONArray);
        }
        // Only the exact lowercase strings "male" and "female" are sent; "Male" or null is dropped
        // silently.
        if (sex != null && (sex.equals("male") || sex.equals("female"))) {
            json.put("sex", sex);
        }
        // Only ages from 1 to 99 are sent. For example, 25 is included, while 0 (often an unset
        // int) and 100 are left out.
        if (age > 0 && age < 100) {
            json.put("age", age);
        }
        // The body is labelled as UTF-8 JSON so the server parses it as a JSON document.
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody requestBody = RequestBody.create(JSON, json.toString());

        service.updateBaseInfo(requestBody)
                .map(new Func1() {
                    @Override
                    public Object call(Object o) {
                        return parse((JsonObject) o);
                    }

                    public ErrorInfo parse(JsonObject jelm) {
                        ErrorInfo error = new ErrorInfo();
                        if (jelm.has("err")) {
                            Log.e("updateBaseInfo", jelm.toString());
                            JsonObject jerr = jelm.getAsJsonObject("err");
                            error = gson.fromJson(jerr, ErrorInfo.class);
                        } else {
                            error.setType("success");
                        }
                        return error;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    /**
     * Loads the default job list for a sex value and delivers it on the main thread as a
     * List<UserJob>.
     */
    public void getUserJobs(@NonNull String sex, Subscriber<ErrorInfo> callback) {
        service.getDefaultJobs(NetworkManager.getAccessToken(), sex)
                .map(new Func1() {
                    @Override
                    public Object call(Object o) {
                        return parse((JsonObject) o);
                    }

                    public ErrorInfo parse(JsonObject jelm) {
                        ErrorInfo error = new ErrorInfo();
                        if (jelm.has("err")) {
                            // The log tag here is "updateBaseInfo", so failures from this call
                            // show up under that tag in logcat.
                            Log.e("updateBaseInfo", jelm.toString());
                            JsonObject jerr = jelm.getAsJsonObject("err");
                            error = gson.fromJson(jerr, ErrorInfo.class);
                        } else {
                            // A missing "jobs" array leaves jelms null, and toString() below then
                            // throws into onError.
                            JsonArray jelms = jelm.getAsJsonArray("jobs");
                            // The TypeToken keeps the List<UserJob> element type for Gson, in the
                            // same way as the message list.
                            Type listType = new TypeToken<List<UserJob>>() {
                            }.getType();
                            List<UserJob> jobList = gson.fromJson(jelms.toString(), listType);
                            error.object = jobList;
                            error.setType("success");
                        }
                        return error;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    /**
     * Fetches group ads and delivers them as a List<ADInfo>; a missing "group_ads" array ends in
     * onError, as with the other lists.
     */
    public void getGroupADs(Subscriber<ErrorInfo> callback) {
        service.getGroupAds(NetworkManager.getAccessToken())
                .map(new Func1() {
                    @Override
                    public Object call(Object o) {
                        return parse((JsonObject) o);
                    }

                    public ErrorInfo parse(JsonObject jelm) {
                        ErrorInfo error = new ErrorInfo();
                        if (jelm.has("err")) {
                            Log.e("getGroupADs", jelm.toString());
                            JsonObject jerr = jelm.getAsJsonObject("err");
                            error = gson.fromJson(jerr, ErrorInfo.class);
                        } else {
                            JsonArray jelms = jelm.getAsJsonArray("group_ads");
                            Type listType = new TypeToken<List<ADInfo>>() {
                            }.getType();
                            List<ADInfo> groupADs = gson.fromJson(jelms.toString(), listType);
                            error.object = groupADs;
                            error.setType("success");
                        }
                        return error;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    /**
     * Reports the device model, brand and OS release with the access token. No subscriber is taken
     * from the caller, so the outcome is handled only by the inline subscriber below, on the io
     * scheduler.
     */
    public void updateDeviceInfo() {
        // These come from android.os.Build and describe the device this app runs on.
        String deviceModel = Build.MODEL;
        String deviceBrand = Build.BRAND;
        String osVersion = Build.VERSION.RELEASE;
        service.uploadMobileDeviceInfo(NetworkManager.getAccessToken(), osVersion, deviceBrand, deviceModel)
                .map(new Func1() {
                    @Override
                    public Object call(Object o) {
                        return parse((JsonObject) o);
                    }

                    public ErrorInfo parse(JsonObject jelm) {
                        ErrorInfo error = new ErrorInfo();
                        if (jelm.has("err")) {
                            Log.e("updateDeviceInfo", jelm.toString());
                            JsonObject jerr = jelm.getAsJsonObject("err");
                            error = gson.fromJson(jerr, ErrorInfo.class);
                        } else {
                            error.setType("success");
                        }
                        return error;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new Subscriber<ErrorInfo>() {
                    // Each callback of this inner subscriber has an empty body, so the result, and
                    // any error including a network failure, ends here without further effect.
                    @Override
                    public void onNext(ErrorInfo result) {
                        handleResult(result);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    public void handleResult(ErrorInfo errorInfo) {

                    }
                });
    }

    /**
     * Sends a scanned QR code value with the access token; success carries no payload, and failure
     * carries the server's err.
     */
    public void scanQRCodeToEntry(String qrcodeValue, Subscriber<ErrorInfo> callback) {
        service.scanQrcode(NetworkManager.getAccessToken(), qrcodeValue)
                .map(new Func1() {
                    @Override
                    public Object call(Object o) {
                        return parse((JsonObject) o);
                    }

                    public ErrorInfo parse(JsonObject jelm) {
                        ErrorInfo error = new ErrorInfo();
                        if (jelm.has("err")) {
                            Log.e("scanQRCodeToEntry", jelm.toString());
                            JsonObject jerr = jelm.getAsJsonObject("err");
                            error = gson.fromJson(jerr, ErrorInfo.class);
                        } else {
                            error.setType("success");
                        }
                        return error;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    /**
     * Requests an SMS code without an access token, for flows where the user may not be signed in.
     * codeType is passed through to the server, and the payload is the sms_verify_id that
     * signByCode and signup take.
     */
    public void getSMSCode(@NonNull String phone, @NonNull String codeType, @NonNull Subscriber<ErrorInfo> callback) {
        service.sendSmsVerifyCode(phone, codeType)
                .map(new Func1() {
                    @Override
                    public Object call(Object o) {
                        return parse((JsonObject) o);
                    }

                    public ErrorInfo parse(JsonObject jelm) {
                        ErrorInfo error = new ErrorInfo();
                        if (jelm.has("err")) {
                            Log.e("getSMSCode", jelm.toString());
                            JsonObject jerr = jelm.getAsJsonObject("err");
                            error = gson.fromJson(jerr, ErrorInfo.class);
                        } else {
                            // The reply's sms_verify_id becomes the payload; a reply without it
                            // raises an exception and the subscriber gets onError.
                            String token = jelm.get("sms_verify_id").getAsString();
                            error.setType("success");
                            error.object = token;
                        }
                        return error;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    /**
     * Signs in with an SMS code, sending the fixed sign-in type "sms_valid" together with the id
     * from getSMSCode. Nothing is persisted here; the whole reply object goes to the subscriber,
     * which must take out the token and user itself.
     */
    public void signByCode(@NonNull String phone, @NonNull String smsTokenId, @NonNull String code
            , @NonNull String deviceId, String appVersion, @NonNull Subscriber<ErrorInfo> callback) {
        service.signInWithSms(phone, "sms_valid", smsTokenId, code, deviceId, appVersion)
                .map(new Func1() {
                    @Override
                    public Object call(Object o) {
                        return parse((JsonObject) o);
                    }

                    public ErrorInfo parse(JsonObject jelm) {
                        ErrorInfo error = new ErrorInfo();
                        if (jelm.has("err")) {
                            Log.e("signByCode", jelm.toString());
                            JsonObject jerr = jelm.getAsJsonObject("err");
                            error = gson.fromJson(jerr, ErrorInfo.class);
                        } else {
                            error.setType("success");
                            error.object = jelm;
                        }
                        return error;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    /**
     * Password sign-in with the fixed type "password". Like signByCode, it stores nothing and
     * passes the raw reply object on to the subscriber.
     */
    public void loginByPwd(@NonNull String phone, @NonNull String pwd
            , @NonNull String deviceId, String appVersion, @NonNull Subscriber<ErrorInfo> callback) {
        service.signInWithPassword(phone, "password", pwd, deviceId, appVersion)
                .map(new Func1() {
                    @Override
                    public Object call(Object o) {
                        return parse((JsonObject) o);
                    }

                    public ErrorInfo parse(JsonObject jelm) {
                        ErrorInfo error = new ErrorInfo();
                        if (jelm.has("err")) {
                            Log.e("loginByPwd", jelm.toString());
                            JsonObject jerr = jelm.getAsJsonObject("err");
                            error = gson.fromJson(jerr, ErrorInfo.class);
                        } else {
                            error.setType("success");
                            error.object = jelm;
                        }
                        return error;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    /**
     * Creates an account from a phone number, a password and a verified SMS code. On success the
     * new user is saved, the token stored and the current user set, all on io, before the
     * main-thread subscriber runs; the payload itself is left empty.
     */
    public void signup(@NonNull String phone, @NonNull String password, @NonNull String smsVerifyId
            , @NonNull String verifyCode, @NonNull String deviceId, String deviceName, String invite_code, @NonNull Subscriber<ErrorInfo> callback) {
        // deviceName and invite_code may be null. They are passed through to the service as they
        // are.
        service.signUp(phone, password, smsVerifyId, verifyCode, deviceId, deviceName, invite_code)
                .map(new Func1() {
                    @Override
                    public Object call(Object o) {
                        return parse((JsonObject) o);
                    }

                    public ErrorInfo parse(JsonObject jelm) {
                        ErrorInfo error = new ErrorInfo();
                        if (jelm.has("err")) {
                            Log.e("signup", jelm.toString());
                            JsonObject jerr = jelm.getAsJsonObject("err");
                            error = gson.fromJson(jerr, ErrorInfo.class);
                        } else {
                            // The success type is set before the user fields are read. If reading
                            // "user" or "access_token" then throws, the whole result still turns
                            // into onError.
                            error.setType("success");
                            JsonObject jusr = jelm.getAsJsonObject("user");
                            // This uses NetworkManager.getGson() directly rather than the static
                            // gson field that the other parsers use.
                            User newUser = NetworkManager.getGson().fromJson(jusr, User.class);
                            String accessToken = jelm.get("access_token").getAsString();
                            // The order is save the user, store the token, then set the current
                            // user. If the save throws, nothing after it runs, so neither a token
                            // nor a current user is written.
                            newUser.save();
                            SpUtils.putString2("access_token", accessToken);
                            SSZQBaseApplication.setCurrentUser(newUser);
                        }
                        return error;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    /**
     * Fetches a task summary for the given position, sending the fixed platform value "android"
     * and the caller's accessedCount. The whole reply object is delivered on the main thread.
     */
    public void getCountAndFreshmanUrl(String position, int accessedCount, Subscriber<ErrorInfo> callback) {
        service.getTaskBrief(NetworkManager.getAccessToken(), position, "android", accessedCount)
                .map(new Func1() {
                    @Override
                    public Object call(Object o) {
                        return parse((JsonObject) o);
                    }

                    public ErrorInfo parse(JsonObject jelm) {
                        ErrorInfo error = new ErrorInfo();
                        if (jelm.has("err")) {
                            Log.e("getCountAndFreshmanUrl", jelm.toString());
                            JsonObject jerr = jelm.getAsJsonObject("err");
                            error = gson.fromJson(jerr, ErrorInfo.class);
                        } else {
                            error.setType("success");
                            error.object = jelm;
                        }
                        return error;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

}
