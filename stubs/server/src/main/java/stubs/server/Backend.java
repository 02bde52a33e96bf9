// Stand-in for the app's REST server, which can't be had: the state (seeded from a JSON file) and
// the endpoints the app calls. Replies are HTTP 200 JSON; failures are {"err": {type, message,
// zh_message}} with the error codes the app's ErrorInfo knows.
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

final class Backend {
    interface Handler {
        Object run(Req r);
    }

    /** A failure the app reads as ErrorInfo. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String type;
        final String zh;

        Fail(String type, String zh) {
            super(type);
            this.type = type;
            this.zh = zh;
        }
    }

    /** A finished HTTP reply. */
    static final class Raw {
        final int status;
        final String type;
        final byte[] body;

        Raw(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Raw json(int status, Object value) {
            return new Raw(status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Request parameters: query, form and JSON-body fields merged; repeated keys keep every value. */
    static final class Req {
        final Map<String, List<Object>> p;

        Req(Map<String, List<Object>> p) {
            this.p = p;
        }

        Object o(String k) {
            List<Object> l = p.get(k);
            return l == null || l.isEmpty() ? null : l.get(0);
        }

        String s(String k) {
            Object v = o(k);
            if (v == null || v instanceof String) {
                return (String) v;
            }
            return v instanceof Map || v instanceof List || v instanceof Double ? Json.write(v) : v.toString();
        }

        String need(String k) {
            String v = s(k);
            failIf(v == null || v.isEmpty(), "param_null_error", "缺少参数 " + k);
            return v;
        }

        double d(String k, double def) {
            try {
                return o(k) == null ? def : num(o(k));
            } catch (NumberFormatException e) {
                throw fail("data_param_error", "参数格式错误 " + k);
            }
        }

        int i(String k, int def) {
            return (int) d(k, def);
        }

        boolean b(String k) {
            return "true".equalsIgnoreCase(s(k));
        }

        @SuppressWarnings("unchecked")
        List<Object> list(String k) {
            List<Object> l = p.get(k);
            if (l == null) {
                return new ArrayList<>();
            }
            return l.size() == 1 && l.get(0) instanceof List ? (List<Object>) l.get(0) : l;
        }

        /** A [lng, lat] pair sent as a repeated field or as a JSON array; null if absent. */
        double[] loc(String k) {
            List<Object> l = list(k);
            return l.size() < 2 ? null : new double[] {num(l.get(0)), num(l.get(1))};
        }
    }

    static final class U {
        final String id;
        final Map<String, Object> j;
        String password;
        String openid;
        String pendingOpenid;
        String verifiedPhone;
        LocalDate lastSign;
        LocalDate prevSign;
        int streak;
        int lastPoints;
        long invitedAt;
        final Set<String> scanned = new HashSet<>();
        final Map<String, Object> info = new LinkedHashMap<>();
        final List<Map<String, Object>> messages = new ArrayList<>();

        U(String id, Map<String, Object> j) {
            this.id = id;
            this.j = j;
        }
    }

    /** Any task-like row: kind is pool, template, copy (of a template), order_task, order or freshman. */
    static final class A {
        final String id;
        final String kind;
        Map<String, Object> j;
        Map<String, Object> orig;
        String holder;
        String parent;
        List<Object> adcodes = new ArrayList<>();
        int quota = -1;
        int copies;
        List<Object> pois = new ArrayList<>();
        final Set<String> trained = new HashSet<>();

        A(String id, String kind, Map<String, Object> j) {
            this.id = id;
            this.kind = kind;
            this.j = j;
        }
    }

    static final class Sms {
        String id;
        String phone;
        String code;
        String userId;
        long expires;
        boolean used;
    }

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final String[] USER_STRINGS = {"username", "nickname", "sex", "job", "mobile_phone", "head_photo", "avatar",
            "my_invitation_code", "parent_invitation_code", "payment_id", "third_party_account_id", "device_registration_id", "freshman_city_tag"};

    private final Map<String, Object> seed;
    private final SecureRandom rnd = new SecureRandom();
    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, U> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> deviceUsers = new HashMap<>();
    private final Map<String, String> pendingWechat = new HashMap<>();
    private final Set<String> usedWechatCodes = new HashSet<>();
    private final Map<String, Sms> sms = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private final Map<String, A> acts = new LinkedHashMap<>();
    private final Map<String, List<Map<String, Object>>> comments = new HashMap<>();
    private final List<Map<String, Object>> broadcast = new ArrayList<>();
    private final List<Object> privatePois;
    private final Map<String, Long> uploadTokens = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private long seq;
    private long clock;

    Backend(Map<String, Object> seed) {
        this.seed = seed;
        for (Object m : list(seed.get("messages"))) {
            if (map(m).get("user_id") == null) {
                broadcast.add(map(m));
            }
        }
        list(seed.get("users")).forEach(u -> addUser(copyMap(map(u))));
        for (Object m : list(seed.get("messages"))) {
            U u = users.get(str(map(m), "user_id"));
            if (u != null) {
                addMessage(u, copyMap(map(m)));
            }
        }
        list(seed.get("activities")).forEach(a -> add("pool", copyMap(map(a))));
        list(seed.get("activity_templates")).forEach(a -> add("template", copyMap(map(a))));
        list(seed.get("order_tasks")).forEach(a -> add("order_task", copyMap(map(a))));
        if (map(seed.get("freshman_activity")) != null) {
            add("freshman", copyMap(map(seed.get("freshman_activity"))));
        }
        for (Object c : list(seed.get("comments"))) {
            comments.computeIfAbsent(str(map(c), "activity_id"), k -> new ArrayList<>()).add(copyMap(map(c)));
        }
        privatePois = list(Json.copy(seed.get("private_pois")));
        routes();
    }

    private void routes() {
        // users and sign-in
        on("POST", "v3/user/sign_in", this::signIn);
        on("POST", "v3/user/sign_up", this::signUp);
        on("POST", "v2/user/device_sign_in", this::deviceSignIn);
        on("POST", "v3/sms/verify_code", this::smsForSignIn);
        on("POST", "v2/sms/verify_code", this::smsForPhone);
        on("POST", "v2/sms/valid_verify_code", this::validVerifyCode);
        on("POST", "v2/user/bind_phone", this::bindPhone);
        on("POST", "user/authenticate", r -> obj("user", auth(r).j));
        on("POST", "v3/user/sign_in/wechat_authorize", this::wechatAuthorize);
        on("POST", "v3/user/sign_in/replace_wechatuser", this::wechatReplaceOnSignIn);
        on("POST", "v3/user/bind_wechat", this::bindWechat);
        on("POST", "v3/user/replace_wechatuser", this::replaceWechatUser);
        on("GET", "v2/user/default_jobs", r -> {
            auth(r);
            return obj("jobs", jobs(r.s("language_code")));
        });
        on("POST", "v2/user/update_base_info", this::updateBaseInfo);
        on("POST", "v2/user/invitation_code", this::invitationCode);
        on("GET", "v2/user/slaves", this::slaves);
        on("POST", "user/device_registration", r -> {
            auth(r).j.put("device_registration_id", r.need("registration_id"));
            return obj();
        });
        on("POST", "v2/user/mobile_device_info", r -> {
            auth(r).info.put("device", obj("release", r.s("mobile_soft_release"), "manufacturer", r.s("mobile_manufacturer"),
                    "model", r.s("mobile_model")));
            return obj();
        });
        on("POST", "v2/user/update_user_location", this::updateLocation);
        on("POST", "v2/user/scan_qrcode", r -> {
            U u = auth(r);
            String id = r.need("qrcode_id");
            failIf(!acts.containsKey(id), "activity_not_exist", "任务不存在");
            u.scanned.add(id);
            return obj();
        });
        // check-in, rewards, rankings, messages, misc
        on("POST", "v2/user/daily_attendance/today", this::checkIn);
        on("GET", "v2/user/daily_attendance/today", r -> {
            U u = auth(r);
            return obj("is_signed", LocalDate.now().equals(u.lastSign), "continuous_days", u.streak);
        });
        on("POST", "v2/user/clear_today_attendance", this::clearCheckIn);
        on("GET", "v2/user/activity/rewards", r -> {
            U u = auth(r);
            return obj("reward_info", obj("total_bonus", u.j.get("total_bonus"), "total_points", u.j.get("total_points")));
        });
        on("GET", "v2/user/activity/rankings", this::rankings);
        on("GET", "v2/user/message_list", r -> obj("messages", page(auth(r).messages, r)));
        on("GET", "v2/user/message/count/unread", r -> obj("count", auth(r).messages.stream().filter(m -> !"read".equals(m.get("status"))).count()));
        on("POST", "v2/user/message/update/read", this::readMessage);
        on("GET", "v2/user/group_ads", r -> {
            auth(r);
            return obj("group_ads", list(seed.get("group_ads")));
        });
        on("GET", "user/app_info", r -> obj("app_info", seed.getOrDefault("app_info", obj())));
        on("GET", "v2/user/task_brief", this::taskBrief);
        on("GET", "app/server_time", r -> obj("time_stamp", System.currentTimeMillis()));
        on("GET", "token/image/upload", r -> obj("token", uploadToken(auth(r))));
        on("GET", "token/media/upload", r -> obj("token", uploadToken(auth(r))));
        on("GET", "v2/task/preview_paper", this::previewPaper);
        // tasks
        on("GET", "v2/user/activity_list/nearby", this::nearby);
        on("GET", "v2/activity/nearest_province_activity", this::nearest);
        on("GET", "v2/user/activity_list/my", r -> {
            U u = auth(r);
            return obj("activities", page(views(mine(u, a -> a.kind.equals("pool") || a.kind.equals("copy")), u), r));
        });
        on("GET", "v2/activity_templates", this::templates);
        on("GET", "v2/activity_template", r -> {
            auth(r);
            return obj("activity_template", template(r.need("activity_template_id")).j);
        });
        on("GET", "v2/user/activity", r -> {
            U u = auth(r);
            A a = act(r.need("activity_id"));
            failIf(a.holder != null && !a.holder.equals(u.id), "activity_grabbed", "任务已被他人抢走");
            return obj("activity", view(a, u));
        });
        on("POST", "v2/user/activity/grab", this::grab);
        on("POST", "v2/activity_template/push_to_order", this::pushToOrder);
        on("GET", "v2/activity_template/grabbed_result", this::grabbedResult);
        on("POST", "v2/user/activity/give_up", this::giveUp);
        on("POST", "v2/user/activity/submit", this::submit);
        on("POST", "v2/activity/submit_training_paper", this::submitTraining);
        on("POST", "v2/user/activity/update_sku_process", r -> {
            held(auth(r), r.need("activity_id")).j.put("complete_sku_count", (long) r.i("complete_sku_count", 0));
            return obj();
        });
        on("POST", "v2/activity/photo_resource_result", r -> {
            held(auth(r), r.need("activity_id")).j.put("photo_resource_errors", r.list("photo_resource_errors"));
            return obj();
        });
        on("POST", "v2/activity/submit_poi", this::submitPoi);
        on("GET", "v2/nearby_private_pois", this::nearbyPrivatePois);
        on("GET", "v2/activity_comment", r -> {
            auth(r);
            return obj("activity_comments", comments.getOrDefault(r.need("activity_id"), new ArrayList<>()));
        });
        on("POST", "v2/activity_comment", this::addComment);
        on("GET", "v2/user/freshman_activity", this::freshman);
        on("POST", "v2/firm_user/group_sku_price/search_latest", this::searchSku);
        // salesman order tasks
        on("GET", "v2/salesman/order_tasks", r -> {
            U u = auth(r);
            List<A> l = acts.values().stream().filter(a -> a.kind.equals("order_task") && isSalesman(u)).collect(Collectors.toList());
            return obj("activities", page(views(l, u), r));
        });
        on("GET", "v2/salesman/order_task_detail", r -> {
            U u = auth(r);
            return obj("activity", view(orderTask(r.need("order_task_id")), u));
        });
        on("GET", "v2/salesman/order_task_pois", this::orderTaskPois);
        on("POST", "v2/salesman/claim_task_poi", this::claimTaskPoi);
        on("POST", "v2/salesman/cancel_claim_task_poi", this::cancelClaim);
        on("POST", "v2/salesman/create_order", r -> {
            U u = salesman(auth(r));
            return obj("activity", view(order(u, r), u));
        });
        on("POST", "v2/salesman/place_an_order", this::placeOrder);
        on("GET", "v2/user/my_order_activity_list", r -> {
            U u = auth(r);
            return obj("activities", page(views(mine(u, a -> a.kind.equals("order")), u), r));
        });
        // pages the app opens in a WebView on the base URL
        on("GET", "home/user_select_cover_areas", r -> html("<h3>Select cover areas</h3>"));
        on("GET", "video", r -> html("<video controls src=\"" + esc(r.s("url")) + "\"></video>"));
    }

    private void on(String method, String path, Handler h) {
        routes.put(method + " " + path, h);
    }

    synchronized Raw handle(String method, String path, Req r) {
        Handler h = routes.get(method + " " + path);
        if (h == null) {
            if ("GET".equals(method) && files.containsKey(path)) {
                return new Raw(200, contentType(path), files.get(path));
            }
            boolean known = routes.containsKey("GET " + path) || routes.containsKey("POST " + path);
            return Raw.json(known ? 405 : 404, error(known ? "method_not_allowed" : "not_found", path));
        }
        try {
            Object out = h.run(r);
            return out instanceof Raw ? (Raw) out : Raw.json(200, out);
        } catch (Fail f) {
            return Raw.json(200, error(f.type, f.zh));
        } catch (NumberFormatException e) {
            return Raw.json(200, error("data_param_error", "参数格式错误"));
        } catch (RuntimeException e) {
            e.printStackTrace();
            return Raw.json(500, error("internal_system_error", String.valueOf(e)));
        }
    }

    synchronized String lastSmsCode(String phone) {
        return lastCodes.get(phone);
    }

    // ---- sign-in, sign-up, SMS ----

    private Object signIn(Req r) {
        String name = r.need("username");
        String type = r.need("sign_in_type");
        U u = byPhone(name);
        if ("password".equals(type)) {
            failIf(u == null, "account_not_exist", "账号不存在");
            failIf(u.password == null || !u.password.equals(r.s("password")), "invalid_password", "密码错误");
            return session(u);
        }
        failIf(!"sms_valid".equals(type), "sign_in_type_invalid", "登录方式无效");
        Sms s = checkSms(r.s("sms_verify_id"), r.s("verify_code"), name);
        failIf(u == null, "account_not_exist", "账号不存在");
        s.used = true;
        if (u.openid == null) {
            // The app asks the user to authorise WeChat, then calls wechat_authorize with the phone.
            pendingWechat.put(name, u.id);
            return obj("result_code", "wechat_authorize", "user_id", u.id);
        }
        return session(u);
    }

    private Object signUp(Req r) {
        String phone = phone(r.s("username"));
        failIf(byPhone(phone) != null, "account_existed", "账号已存在");
        String password = r.s("password");
        failIf(password == null || password.length() < 6, "invalid_password", "密码至少六位");
        Sms s = checkSms(r.s("sms_verify_id"), r.s("verify_code"), phone);
        String code = r.s("invitation_code");
        U parent = empty(code) ? null : byInvite(code);
        failIf(!empty(code) && parent == null, "invitation_code_not_exist", "邀请码不存在");
        s.used = true;
        U u = addUser(obj("username", phone, "mobile_phone", phone, "nickname", "用户" + phone.substring(7)));
        u.password = password;
        u.info.put("device", obj("device_id", r.s("device_id"), "device_name", r.s("device_name")));
        if (parent != null) {
            u.j.put("parent_invitation_code", parent.j.get("my_invitation_code"));
            u.invitedAt = System.currentTimeMillis();
        }
        return session(u);
    }

    private Object deviceSignIn(Req r) {
        String device = r.need("device_id");
        U u = users.get(deviceUsers.get(device));
        if (u == null) {
            u = addUser(obj("nickname", "游客" + device.substring(Math.max(0, device.length() - 4))));
            deviceUsers.put(device, u.id);
        }
        return session(u);
    }

    private Object smsForSignIn(Req r) {
        String phone = phone(r.s("username"));
        boolean exists = byPhone(phone) != null;
        failIf("sign_up".equals(r.s("request_type")) && exists, "account_existed", "账号已存在");
        failIf(!"sign_up".equals(r.s("request_type")) && !exists, "account_not_exist", "账号不存在");
        return obj("sms_verify_id", sendSms(phone, null).id);
    }

    private Object smsForPhone(Req r) {
        U u = auth(r);
        String phone = phone(r.s("phone"));
        U other = byPhone(phone);
        failIf(other != null && other != u, "user_exist", "该手机号已被其他账号使用");
        return obj("sms_verify_id", sendSms(phone, u.id).id);
    }

    private Object validVerifyCode(Req r) {
        U u = auth(r);
        Sms s = checkSms(r.s("sms_verify_id"), r.s("code"), null);
        failIf(!u.id.equals(s.userId), "sms_verify_code_wrong", "验证码错误");
        s.used = true;
        u.verifiedPhone = s.phone;
        return obj();
    }

    private Object bindPhone(Req r) {
        U u = auth(r);
        String phone = phone(r.s("phone"));
        failIf(!phone.equals(u.verifiedPhone), "sms_verify_code_wrong", "手机号未通过短信验证");
        U other = byPhone(phone);
        failIf(other != null && other != u, "user_exist", "该手机号已被其他账号使用");
        u.j.put("mobile_phone", phone);
        if (empty(str(u.j, "username"))) {
            u.j.put("username", phone);
        }
        u.verifiedPhone = null;
        return obj("user", u.j);
    }

    private Sms sendSms(String phone, String userId) {
        Sms s = new Sms();
        s.id = newId();
        s.phone = phone;
        s.code = String.format("%06d", rnd.nextInt(1000000));
        s.userId = userId;
        s.expires = System.currentTimeMillis() + 10 * 60 * 1000;
        sms.put(s.id, s);
        lastCodes.put(phone, s.code);
        System.out.println("[sms] phone=" + phone + " sms_verify_id=" + s.id + " code=" + s.code);
        System.out.flush();
        return s;
    }

    private Sms checkSms(String id, String code, String phone) {
        failIf(empty(id), "sms_verify_id_null", "缺少短信验证编号");
        failIf(empty(code), "verify_code_null", "缺少验证码");
        Sms s = sms.get(id);
        failIf(s == null || s.used || System.currentTimeMillis() > s.expires, "sms_verify_timeout", "验证码已失效");
        failIf(!s.code.equals(code) || (phone != null && !phone.equals(s.phone)), "sms_verify_code_wrong", "验证码错误");
        return s;
    }

    // ---- WeChat ----

    /** Each code is accepted once; "openid.anything" keeps one WeChat identity across codes. */
    private String openid(String code) {
        failIf(empty(code), "param_null_error", "缺少微信授权码");
        failIf(!usedWechatCodes.add(code), "data_param_error", "微信授权码已使用");
        int dot = code.indexOf('.');
        return dot > 0 ? code.substring(0, dot) : "wx_" + code;
    }

    private U byOpenid(String openid) {
        return users.values().stream().filter(u -> openid.equals(u.openid)).findFirst().orElse(null);
    }

    private void linkWechat(U u, String openid) {
        U old = byOpenid(openid);
        if (old != null && old != u) {
            old.openid = null;
            old.j.putAll(obj("third_party_account_id", "", "payment_id", "", "is_bindwechat", false));
        }
        u.openid = openid;
        u.pendingOpenid = null;
        u.j.putAll(obj("third_party_account_id", openid, "payment_id", "pay_" + openid, "is_bindwechat", true));
    }

    private Object wechatAuthorize(Req r) {
        String openid = openid(r.s("code"));
        U owner = byOpenid(openid);
        String phone = r.s("username");
        U u = empty(phone) ? null : byPhone(phone);
        if (u == null || !u.id.equals(pendingWechat.get(phone))) {
            failIf(owner == null, "wechat_bind_user", "该微信尚未绑定账号");
            return session(owner);
        }
        if (owner == null || owner == u) {
            linkWechat(u, openid);
            pendingWechat.remove(phone);
            return session(u);
        }
        u.pendingOpenid = openid;
        return obj("result_code", "replace", "user_id", owner.id, "user_nickname", str(owner.j, "nickname"));
    }

    private Object wechatReplaceOnSignIn(Req r) {
        String phone = r.need("username");
        U u = byPhone(phone);
        failIf(u == null || !u.id.equals(pendingWechat.get(phone)) || u.pendingOpenid == null, "wechat_authorize", "请先授权微信");
        U owner = users.get(r.s("user_id"));
        failIf(owner == null || !u.pendingOpenid.equals(owner.openid), "user_not_exist", "用户不存在");
        if (r.b("is_replace")) {
            linkWechat(u, u.pendingOpenid);
        }
        u.pendingOpenid = null;
        pendingWechat.remove(phone);
        return session(u);
    }

    private Object bindWechat(Req r) {
        U u = auth(r);
        String openid = openid(r.s("code"));
        failIf(u.openid != null, "wechat_binded", "已绑定微信");
        U owner = byOpenid(openid);
        if (owner == null) {
            linkWechat(u, openid);
            return obj("result_code", "success", "user", u.j);
        }
        u.pendingOpenid = openid;
        return obj("result_code", "replace", "user_id", owner.id, "bind_mobile_phone", str(owner.j, "mobile_phone"), "user", u.j);
    }

    private Object replaceWechatUser(Req r) {
        U u = auth(r);
        U owner = users.get(r.s("user_id"));
        failIf(u.pendingOpenid == null || owner == null || !u.pendingOpenid.equals(owner.openid), "wechat_authorize", "请先授权微信");
        linkWechat(u, u.pendingOpenid);
        return obj("user", u.j);
    }

    // ---- profile ----

    private List<Object> jobs(String lang) {
        Map<String, Object> all = map(seed.get("jobs"));
        if (all == null) {
            return new ArrayList<>();
        }
        return list(all.containsKey(lang) ? all.get(lang) : all.get("zh_CN"));
    }

    private Object updateBaseInfo(Req r) {
        U u = auth(r);
        if (r.p.containsKey("job_keys")) {
            Set<Object> keys = new HashSet<>(r.list("job_keys"));
            u.j.put("job", jobs("zh_CN").stream().filter(x -> keys.contains(map(x).get("key")))
                    .map(x -> str(map(x), "value")).collect(Collectors.joining(",")));
        }
        String sex = r.s("sex");
        if (sex != null) {
            failIf(!sex.equals("male") && !sex.equals("female"), "data_param_error", "性别无效");
            u.j.put("sex", sex);
        }
        if (r.o("age") != null) {
            int age = r.i("age", 0);
            failIf(age < 1 || age > 99, "data_param_error", "年龄无效");
            u.j.put("age", (long) age);
        }
        return obj();
    }

    private Object invitationCode(Req r) {
        U u = auth(r);
        String code = r.need("invitation_code");
        failIf(!empty(str(u.j, "parent_invitation_code")), "invitation_code_exist", "已填写过邀请码");
        U parent = byInvite(code);
        failIf(parent == null, "invitation_code_not_exist", "邀请码不存在");
        failIf(parent == u, "invalid_invitation_code", "不能填写自己的邀请码");
        failIf(str(u.j, "my_invitation_code").equals(str(parent.j, "parent_invitation_code")), "not_invite_each_other", "不能互相邀请");
        u.j.put("parent_invitation_code", parent.j.get("my_invitation_code"));
        u.invitedAt = System.currentTimeMillis();
        return obj();
    }

    private Object slaves(Req r) {
        U u = auth(r);
        String code = str(u.j, "my_invitation_code");
        List<Object> l = users.values().stream().filter(x -> code.equals(x.j.get("parent_invitation_code")))
                .map(x -> (Object) obj("invitation_time", iso(x.invitedAt), "nickname", x.j.get("nickname"),
                        "head_photo", x.j.get("head_photo"), "total_bonus", x.j.get("total_bonus")))
                .collect(Collectors.toList());
        return obj("slaves", l, "current_time", iso(System.currentTimeMillis()));
    }

    private Object updateLocation(Req r) {
        U u = auth(r);
        double[] c = r.loc("location");
        u.info.put("location", obj("location", c == null ? null : Arrays.asList(c[0], c[1]), "province_name", r.s("province_name"),
                "city_name", r.s("city_name"), "district_name", r.s("district_name"), "adcode", r.s("adcode")));
        if (empty(str(u.j, "freshman_city_tag")) && !empty(r.s("city_name"))) {
            u.j.put("freshman_city_tag", r.s("city_name"));
        }
        return obj();
    }

    // ---- check-in, rankings, messages, brief ----

    private long points(int day) {
        List<Object> table = list(seed.get("attendance_points"));
        if (table.isEmpty()) {
            return 5L * Math.min(day, 7);
        }
        return (long) num(table.get(Math.min(day, table.size()) - 1));
    }

    private void addPoints(U u, double p) {
        u.j.put("total_points", num(u.j.get("total_points")) + p);
    }

    private Object checkIn(Req r) {
        U u = auth(r);
        LocalDate today = LocalDate.now();
        failIf(today.equals(u.lastSign), "already_sign_in", "今天已签到");
        u.streak = today.minusDays(1).equals(u.lastSign) ? u.streak + 1 : 1;
        u.prevSign = u.lastSign;
        u.lastSign = today;
        u.lastPoints = (int) points(u.streak);
        addPoints(u, u.lastPoints);
        return obj("today_points", (long) u.lastPoints, "tomorrow_points", points(u.streak + 1), "continuous_days", (long) u.streak);
    }

    private Object clearCheckIn(Req r) {
        U u = auth(r);
        if (LocalDate.now().equals(u.lastSign)) {
            addPoints(u, -u.lastPoints);
            u.lastSign = u.prevSign;
            u.streak = Math.max(0, u.streak - 1);
        }
        return obj();
    }

    private Object rankings(Req r) {
        U me = auth(r);
        List<U> l = users.values().stream().sorted(Comparator.comparingDouble((U x) -> -num(x.j.get("total_bonus")))).collect(Collectors.toList());
        List<Object> out = new ArrayList<>();
        Object mine = null;
        for (int k = 0; k < l.size(); k++) {
            U x = l.get(k);
            Map<String, Object> row = obj("_id", x.id, "number", (long) k + 1, "total_bonus", x.j.get("total_bonus"),
                    "total_points", x.j.get("total_points"),
                    "user_info", obj("nickname", x.j.get("nickname"), "head_photo", x.j.get("head_photo"), "mobile_phone", x.j.get("mobile_phone")));
            out.add(row);
            if (x == me) {
                mine = row;
            }
        }
        return obj("rankings", out, "my_ranking", mine);
    }

    private Object readMessage(Req r) {
        U u = auth(r);
        String id = r.need("message_id");
        Map<String, Object> m = u.messages.stream().filter(x -> id.equals(x.get("msg_id"))).findFirst().orElse(null);
        failIf(m == null, "data_param_error", "消息不存在");
        m.put("status", "read");
        return obj();
    }

    private void addMessage(U u, Map<String, Object> m) {
        m.remove("user_id");
        m.put("msg_id", newId());
        m.putIfAbsent("status", "unread");
        m.putIfAbsent("extra", obj());
        u.messages.add(0, m);
    }

    private Object taskBrief(Req r) {
        U u = auth(r);
        String adcode = r.s("adcode");
        long online = acts.values().stream().filter(a -> available(a, adcode) && mine(u, c -> a.id.equals(c.parent)).isEmpty()).count();
        long processing = mine(u, a -> !a.kind.equals("order") && answering(a)).size();
        long orders = mine(u, a -> a.kind.equals("order")).size();
        String video = first(str(map(seed.get("app_info")), "app_video_key"), "");
        return obj("online_task_count", online, "my_processing_task_count", processing, "my_order_activity_count", orders,
                "app_video_key", video, "is_salesman", isSalesman(u));
    }

    // ---- uploads ----

    private String uploadToken(U u) {
        long deadline = System.currentTimeMillis() / 1000 + 3600;
        // Shaped like a Qiniu token (ak:sign:policy), which the Qiniu SDK parses before uploading.
        byte[] policy = Json.write(obj("scope", "sszq", "deadline", deadline)).getBytes(StandardCharsets.UTF_8);
        String token = "standin:" + random("0123456789abcdef", 20) + ":" + Base64.getUrlEncoder().encodeToString(policy);
        uploadTokens.put(token, deadline);
        return token;
    }

    /** The Qiniu form upload: multipart fields token, key (optional), file, x:... params. */
    synchronized Raw upload(Map<String, Object> parts) {
        Object token = parts.get("token");
        // Tokens only need to be in the issued map and are never signature-checked, unlike Qiniu,
        // which verifies the signature part against the account's secret key.
        Long deadline = uploadTokens.get(token);
        if (deadline == null) {
            return qiniu(401, obj("error", "bad token"));
        }
        if (deadline < System.currentTimeMillis() / 1000) {
            return qiniu(401, obj("error", "expired token"));
        }
        if (!(parts.get("file") instanceof byte[])) {
            return qiniu(400, obj("error", "file is empty"));
        }
        byte[] data = (byte[]) parts.get("file");
        String hash = etag(data);
        String key = parts.get("key") instanceof String ? (String) parts.get("key") : hash;
        if (files.containsKey(key) && !Arrays.equals(files.get(key), data)) {
            return qiniu(614, obj("error", "file exists"));
        }
        files.put(key, data);
        System.out.println("[upload] key=" + key + " bytes=" + data.length);
        return qiniu(200, obj("hash", hash, "key", key));
    }

    private static Raw qiniu(int status, Object body) {
        return new Raw(status, "application/json", Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * This always hashes the whole body once behind the 0x16 prefix. Qiniu's etag does that only
     * for files up to 4 MB; above that it uses another prefix and a hash of per-block SHA-1s.
     */
    private static String etag(byte[] data) {
        try {
            byte[] sha = MessageDigest.getInstance("SHA-1").digest(data);
            byte[] out = new byte[21];
            out[0] = 0x16;
            System.arraycopy(sha, 0, out, 1, 20);
            return Base64.getUrlEncoder().encodeToString(out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String contentType(String key) {
        String t = java.net.URLConnection.guessContentTypeFromName(key);
        return t == null ? "application/octet-stream" : t;
    }

    // ---- tasks ----

    private Object previewPaper(Req r) {
        String task = r.need("task_id");
        A a = acts.values().stream().filter(x -> task.equals(x.j.get("task")) || task.equals(x.id)).findFirst().orElse(null);
        failIf(a == null, "task_not_exist", "任务不存在");
        failIf(map(a.j.get(r.b("is_training") ? "training_paper" : "paper")) == null, "activity_has_no_paper", "任务没有试卷");
        return obj("activity", Json.copy(a.j));
    }

    private Object nearby(Req r) {
        U u = auth(r);
        double[] c = r.loc("center_location");
        double radius = r.d("radius", -1);
        String key = r.s("search_key");
        List<A> l = acts.values().stream().filter(a -> a.kind.equals("pool") && a.holder == null && "opening".equals(a.j.get("status")))
                .filter(a -> radius <= 0 || c == null || distance(c, loc(a)) <= radius * 1000)
                .filter(a -> matches(a.j, key)).collect(Collectors.toList());
        sort(l, r.s("sort_key"), c);
        return obj("activities", page(views(l, u), r));
    }

    private Object nearest(Req r) {
        U u = auth(r);
        double[] c = r.loc("center_location");
        String province = r.s("province_name");
        A best = acts.values().stream().filter(a -> a.kind.equals("pool") && a.holder == null && "opening".equals(a.j.get("status")))
                .filter(a -> empty(province) || a.j.get("province_name") == null || province.equals(a.j.get("province_name")))
                .min(Comparator.comparingDouble(a -> c == null ? 0 : distance(c, loc(a)))).orElse(null);
        return best == null ? obj() : obj("activity", view(best, u));
    }

    private Object templates(Req r) {
        U u = auth(r);
        String adcode = r.s("adcode");
        List<A> l = acts.values().stream().filter(a -> available(a, adcode)).collect(Collectors.toList());
        sort(l, r.s("sort_key"), null);
        return obj("activity_templates", page(views(l, u), r));
    }

    private boolean available(A a, String adcode) {
        if (!a.kind.equals("template") || (a.quota >= 0 && a.copies >= a.quota)) {
            return false;
        }
        return empty(adcode) || a.adcodes.isEmpty() || a.adcodes.stream().anyMatch(p -> adcode.startsWith(String.valueOf(p)));
    }

    private Object grab(Req r) {
        U u = auth(r);
        A a = act(r.need("activity_id"));
        failIf(!a.kind.equals("pool"), "invalid_activity_id", "该任务不能直接抢");
        if (u.id.equals(a.holder)) {
            return obj("activity", view(a, u));
        }
        failIf(a.holder != null, "activity_grabbed", "任务已被他人抢走");
        failIf(!"opening".equals(a.j.get("status")), "activity_not_opening", "任务未开放");
        String end = str(a.j, "end_time");
        failIf(!empty(end) && Instant.parse(end).toEpochMilli() < System.currentTimeMillis(), "activity_timeout", "任务已过期");
        a.holder = u.id;
        a.j.put("status", "answering");
        a.j.put("grabbed_count", num(a.j.get("grabbed_count")) + 1);
        touch(a);
        return obj("activity", view(a, u));
    }

    private Object pushToOrder(Req r) {
        U u = auth(r);
        A t = template(r.need("activity_template_id"));
        failIf(!mine(u, c -> t.id.equals(c.parent) && answering(c)).isEmpty(), "activity_template_grabbed", "已抢到该任务");
        failIf(t.quota >= 0 && t.copies >= t.quota, "task_limit_out", "任务名额已满");
        failIf(t.j.get("visible_sex") != null && !t.j.get("visible_sex").equals(u.j.get("sex")), "grab_failed_for_visible_sex", "性别不符");
        Map<String, Object> j = derived(t);
        j.put("status", "answering");
        j.put("activity_template_id", t.id);
        double[] c = r.loc("answer_location");
        if (c != null) {
            j.put("answer_location", Arrays.asList(c[0], c[1]));
        }
        j.put("answer_province_name", first(r.s("answer_province_name"), r.s("province_long_name")));
        j.put("answer_city_name", first(r.s("answer_city_name"), r.s("city_long_name")));
        j.put("answer_district_name", first(r.s("answer_district_name"), ""));
        j.put("find_poi_adcode", first(r.s("answer_adcode"), ""));
        A copy = add("copy", j);
        copy.parent = t.id;
        copy.holder = u.id;
        t.copies++;
        t.j.put("grabbed_count", num(t.j.get("grabbed_count")) + 1);
        return obj();
    }

    private Object grabbedResult(Req r) {
        U u = auth(r);
        String tid = r.need("activity_template_id");
        List<A> l = mine(u, c -> tid.equals(c.parent));
        failIf(l.isEmpty(), "activity_not_exist", "尚未抢到任务");
        return obj("activity", view(l.get(0), u));
    }

    private Object giveUp(Req r) {
        U u = auth(r);
        A a = held(u, r.need("activity_id"));
        failIf(!answering(a), "activity_submitted", "任务已提交，不能放弃");
        if (a.kind.equals("pool")) {
            long grabbed = (long) num(a.j.get("grabbed_count"));
            a.j = copyMap(a.orig);
            a.j.put("grabbed_count", grabbed);
            a.holder = null;
            touch(a);
        } else {
            acts.remove(a.id);
            A parent = acts.get(a.parent);
            if (parent != null && a.kind.equals("copy")) {
                parent.copies--;
            }
        }
        return obj();
    }

    private Object submit(Req r) {
        U u = auth(r);
        A a = held(u, r.need("activity_id"));
        failIf(!answering(a), "activity_status_must_be_answering", "任务不在答题状态");
        Map<String, Object> paper = map(a.j.get("paper"));
        failIf(paper == null, "activity_has_no_paper", "任务没有试卷");
        List<Object> qs = r.list("questions");
        Set<Object> ids = list(paper.get("questions")).stream().map(q -> map(q).get("_id")).collect(Collectors.toSet());
        failIf(qs.isEmpty(), "invalid_questions", "没有答案");
        failIf(qs.size() != ids.size(), "question_count_error", "题目数量不符");
        for (Object q : qs) {
            failIf(!(q instanceof Map) || !ids.contains(map(q).get("_id")), "invalid_question_id", "题目编号无效");
            map(q).put("status", "submit");
        }
        paper.put("questions", qs);
        answered(a, r);
        return obj("activity", view(a, u));
    }

    private void answered(A a, Req r) {
        double[] c = r.loc("answer_location");
        if (c != null) {
            a.j.put("answer_location", Arrays.asList(c[0], c[1]));
        }
        a.j.put("answer_duration", (long) r.i("answer_duration", 0));
        a.j.put("actual_start_answer_time", (long) r.d("actual_start_answer_time", 0));
        a.j.put("actual_end_answer_time", (long) r.d("actual_end_answer_time", 0));
        a.j.put("status", "submit");
        touch(a);
    }

    private Object submitTraining(Req r) {
        U u = auth(r);
        A a = act(r.need("activity_id"));
        Map<String, Object> paper = map(a.j.get("training_paper"));
        failIf(paper == null, "activity_has_no_paper", "任务没有培训试卷");
        failIf(r.list("questions").isEmpty(), "invalid_questions", "没有答案");
        a.trained.add(u.id);
        if (u.id.equals(a.holder)) {
            paper.put("questions", r.list("questions"));
            touch(a);
        }
        return obj();
    }

    private Object submitPoi(Req r) {
        U u = auth(r);
        A a = held(u, r.need("activity_id"));
        failIf(Boolean.TRUE.equals(a.j.get("is_submit_poi")), "user_poi_has_submitted", "已提交过门店");
        failIf(r.list("header_photos").isEmpty(), "no_header_photo", "缺少门头照");
        double[] c = r.loc("location");
        failIf(c == null, "invalid_location", "位置无效");
        a.j.put("is_submit_poi", true);
        a.j.put("user_submit_poi_info", obj("header_photos", r.list("header_photos"), "location", Arrays.asList(c[0], c[1]),
                "province_name", r.s("province_name"), "city_name", r.s("city_name"), "district_name", r.s("district_name"),
                "adcode", r.s("adcode")));
        touch(a);
        return obj();
    }

    private Object nearbyPrivatePois(Req r) {
        auth(r);
        double[] c = r.loc("center_location");
        List<Object> l = privatePois.stream().filter(p -> c == null || distance(c, xy(map(p).get("location"))) <= 5000)
                .sorted(Comparator.comparingDouble(p -> c == null ? 0 : distance(c, xy(map(p).get("location")))))
                .limit(20).collect(Collectors.toList());
        return obj("pois", l);
    }

    private Object addComment(Req r) {
        U u = auth(r);
        String id = r.need("activity_id");
        act(id);
        String text = r.need("comment");
        String name = first(str(u.j, "nickname"), str(u.j, "mobile_phone"));
        Map<String, Object> comment = obj("nickname", name, "content", text, "create_time", iso(System.currentTimeMillis()));
        comments.computeIfAbsent(id, k -> new ArrayList<>()).add(comment);
        return obj();
    }

    private Object freshman(Req r) {
        U u = auth(r);
        A a = acts.values().stream().filter(x -> x.kind.equals("freshman")).findFirst()
                .orElseThrow(() -> fail("activity_not_exist", "没有新手任务"));
        failIf(Boolean.TRUE.equals(u.j.get("not_freshman")), "freshman_activity_exist", "已完成新手任务");
        return obj("activity", view(a, u));
    }

    private Object searchSku(Req r) {
        auth(r);
        String code = r.need("sku_code").trim().toLowerCase();
        List<Object> l = list(seed.get("price_rows")).stream().filter(p -> first(str(map(p), "sku_code"), "").toLowerCase().contains(code)
                || first(str(map(p), "goods_name"), "").toLowerCase().contains(code)).collect(Collectors.toList());
        return obj("sku_list", l);
    }

    // ---- salesman order tasks ----

    private Object orderTaskPois(Req r) {
        U u = salesman(auth(r));
        A t = orderTask(r.need("order_task_id"));
        String type = first(r.s("request_type"), "all_pois");
        double[] c = r.loc("center_location");
        double radius = r.d("radius", -1);
        String key = r.s("search_key");
        List<Object> l = t.pois.stream().filter(tp -> !type.startsWith("my") || u.id.equals(map(tp).get("user_id")))
                .filter(tp -> radius <= 0 || c == null || distance(c, poiLoc(tp)) <= radius * 1000)
                .filter(tp -> matches(map(map(tp).get("poi")), key))
                .sorted(Comparator.comparingDouble(tp -> c == null ? 0 : distance(c, poiLoc(tp)))).collect(Collectors.toList());
        int skip = Math.max(0, r.i("skip_count", 0));
        int limit = type.endsWith("map") ? Integer.MAX_VALUE : 20;
        return obj("task_pois", l.stream().skip(skip).limit(limit).collect(Collectors.toList()));
    }

    private Object claimTaskPoi(Req r) {
        U u = salesman(auth(r));
        A t = orderTask(r.need("order_task_id"));
        String pid = r.s("private_poi_id");
        Map<String, Object> tp;
        if (!empty(pid)) {
            tp = taskPoi(t, pid);
            failIf(Boolean.TRUE.equals(tp.get("refuse_claim")), "task_poi_refuse_claim", "该任务门店不允许认领");
            failIf(tp.get("user_id") != null && !u.id.equals(tp.get("user_id")), "task_poi_claimed", "该任务门店已经被其他业务员认领");
        } else {
            pid = newId();
            tp = obj("_id", newId(), "poi", obj("_id", newId(), "poi_id", pid, "library_type", "private", "location", new ArrayList<>(),
                    "header_photos", new ArrayList<>()), "refuse_claim", false, "user_id", null);
            t.pois.add(tp);
            privatePois.add(tp.get("poi"));
        }
        Map<String, Object> poi = map(tp.get("poi"));
        for (String k : new String[] {"name", "address", "contact_name", "contact_phone", "size_description", "adcode"}) {
            if (r.s(k) != null) {
                poi.put(k, r.s(k));
            }
        }
        if (r.p.containsKey("header_photos")) {
            poi.put("header_photos", r.list("header_photos"));
        }
        double[] c = r.loc("location");
        if (c != null) {
            poi.put("location", Arrays.asList(c[0], c[1]));
        }
        tp.put("user_id", u.id);
        return obj("private_poi_id", pid);
    }

    private Object cancelClaim(Req r) {
        U u = salesman(auth(r));
        Map<String, Object> tp = taskPoi(orderTask(r.need("order_task_id")), r.need("private_poi_id"));
        failIf(!u.id.equals(tp.get("user_id")), "activity_user_not_match", "该门店不是你认领的");
        tp.put("user_id", null);
        return obj();
    }

    /** The user's open order for a claimed POI of an order task, made on first use. */
    private A order(U u, Req r) {
        A t = orderTask(r.need("order_task_id"));
        String pid = r.need("private_poi_id");
        Map<String, Object> tp = taskPoi(t, pid);
        failIf(!u.id.equals(tp.get("user_id")), "not_support_to_create_order", "该门店不允许你下单");
        List<A> open = mine(u, a -> a.kind.equals("order") && pid.equals(a.j.get("private_poi_id")) && "answering".equals(a.j.get("status")));
        if (!open.isEmpty()) {
            return open.get(0);
        }
        Map<String, Object> j = derived(t);
        Map<String, Object> poi = copyMap(map(tp.get("poi")));
        j.putAll(obj("status", "answering", "order_task_id", t.id, "private_poi_id", pid, "poi", poi, "poi_id", pid,
                "poi_location", poi.get("location"), "order_is_pay", false, "order_is_arrival", false));
        A o = add("order", j);
        o.parent = t.id;
        o.holder = u.id;
        return o;
    }

    private Object placeOrder(Req r) {
        U u = salesman(auth(r));
        A o = order(u, r);
        List<Object> qs = r.list("questions");
        failIf(qs.isEmpty(), "invalid_questions", "没有订单内容");
        failIf(map(o.j.get("paper")) == null, "activity_has_no_paper", "任务没有订单题");
        List<Object> paper = list(map(o.j.get("paper")).get("questions"));
        List<Object> ids = paper.stream().map(q -> map(q).get("_id")).collect(Collectors.toList());
        for (Object q : qs) {
            int k = q instanceof Map ? ids.indexOf(map(q).get("_id")) : -1;
            failIf(k < 0, "invalid_question_id", "题目编号无效");
            map(q).put("status", "submit");
            paper.set(k, q);
        }
        answered(o, r);
        return obj("activity", view(o, u));
    }

    // ---- lookups and helpers ----

    private U auth(Req r) {
        String token = r.s("access_token");
        failIf(empty(token), "undefined_access_token", "缺少访问令牌");
        U u = users.get(tokens.get(token));
        failIf(u == null, "invalid_access_token", "访问令牌无效");
        return u;
    }

    private U salesman(U u) {
        failIf(!isSalesman(u), "invalid_account", "仅业务员可用");
        return u;
    }

    private static boolean answering(A a) {
        return "answering".equals(a.j.get("status")) || "redo".equals(a.j.get("status"));
    }

    private static boolean isSalesman(U u) {
        return list(u.j.get("roles")).contains("salesman");
    }

    private Map<String, Object> session(U u) {
        String token = random("0123456789abcdef", 32);
        tokens.put(token, u.id);
        return obj("result_code", "success", "user", u.j, "access_token", token);
    }

    private U byPhone(String phone) {
        return empty(phone) ? null : users.values().stream()
                .filter(u -> phone.equals(u.j.get("mobile_phone")) || phone.equals(u.j.get("username"))).findFirst().orElse(null);
    }

    private U byInvite(String code) {
        return users.values().stream().filter(u -> code.equalsIgnoreCase(str(u.j, "my_invitation_code"))).findFirst().orElse(null);
    }

    private static String phone(String phone) {
        failIf(phone == null || !phone.matches("1\\d{10}"), "invalid_phone", "手机号无效");
        return phone;
    }

    private A act(String id) {
        A a = acts.get(id);
        failIf(a == null, "activity_not_exist", "任务不存在");
        return a;
    }

    private A held(U u, String id) {
        A a = act(id);
        failIf(!u.id.equals(a.holder), "activity_user_not_match", "这不是你的任务");
        return a;
    }

    private A template(String id) {
        A a = acts.get(id);
        failIf(a == null || !a.kind.equals("template"), "invalid_activity_template_id", "任务模板不存在");
        return a;
    }

    private A orderTask(String id) {
        A a = acts.get(id);
        failIf(a == null || !a.kind.equals("order_task"), "task_not_exist", "任务不存在");
        return a;
    }

    private Map<String, Object> taskPoi(A t, String privatePoiId) {
        return t.pois.stream().map(Backend::map).filter(tp -> privatePoiId.equals(map(tp.get("poi")).get("poi_id"))).findFirst()
                .orElseThrow(() -> fail("task_poi_not_exist", "该任务门店不存在"));
    }

    /** The user's rows of the given kinds, most recently changed first. */
    private List<A> mine(U u, Predicate<A> p) {
        return acts.values().stream().filter(a -> u.id.equals(a.holder) && p.test(a))
                .sorted(Comparator.comparing((A a) -> str(a.j, "update_time")).reversed()).collect(Collectors.toList());
    }

    /** A new row's fields taken from a template or order task; add() gives it its own id and stamp. */
    private Map<String, Object> derived(A from) {
        Map<String, Object> j = copyMap(from.j);
        j.remove("_id");
        j.remove("update_time");
        return j;
    }

    /** What the user sees of a row: per-user training state added to a copy. */
    private Map<String, Object> view(A a, U u) {
        Map<String, Object> m = copyMap(a.j);
        if (Boolean.TRUE.equals(m.get("has_training_paper"))) {
            A p = a.parent == null ? null : acts.get(a.parent);
            m.put("training_paper_completed", a.trained.contains(u.id) || (p != null && p.trained.contains(u.id)));
        }
        return m;
    }

    private List<Object> views(List<A> l, U u) {
        return l.stream().map(a -> (Object) view(a, u)).collect(Collectors.toList());
    }

    private static List<Object> page(List<?> l, Req r) {
        int skip = Math.max(0, r.i("skip_count", 0));
        int limit = r.i("limit", -1);
        return l.stream().skip(skip).limit(limit <= 0 ? Long.MAX_VALUE : limit).collect(Collectors.toList());
    }

    private void sort(List<A> l, String key, double[] c) {
        if ("bonus".equals(key)) {
            l.sort(Comparator.comparingDouble(a -> -num(a.j.get("bonus"))));
        } else if ("time".equals(key)) {
            l.sort(Comparator.comparing(a -> first(str(a.j, "end_time"), "9")));
        } else if (c != null) {
            l.sort(Comparator.comparingDouble(a -> distance(c, loc(a))));
        }
    }

    private static boolean matches(Map<String, Object> j, String key) {
        if (empty(key)) {
            return true;
        }
        Map<String, Object> poi = map(j.get("poi"));
        String text = String.join(" ", first(str(j, "title"), ""), first(str(j, "name"), ""), first(str(j, "address"), ""),
                first(str(poi, "name"), ""), first(str(poi, "address"), ""));
        return text.toLowerCase().contains(key.toLowerCase());
    }

    private static double[] loc(A a) {
        double[] p = xy(a.j.get("poi_location"));
        Map<String, Object> poi = map(a.j.get("poi"));
        return p != null || poi == null ? p : xy(poi.get("location"));
    }

    private static double[] poiLoc(Object taskPoi) {
        return xy(map(map(taskPoi).get("poi")).get("location"));
    }

    private static double[] xy(Object o) {
        List<Object> l = list(o);
        return l.size() < 2 ? null : new double[] {num(l.get(0)), num(l.get(1))};
    }

    /** Metres between two [lng, lat] points; unknown positions count as far away. */
    private static double distance(double[] a, double[] b) {
        if (a == null || b == null) {
            return Double.MAX_VALUE;
        }
        double dLat = Math.toRadians(b[1] - a[1]);
        double dLng = Math.toRadians(b[0] - a[0]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[1])) * Math.cos(Math.toRadians(b[1])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** Stamps a change; stamps never repeat, so the app's "changed since" checks see every change. */
    private void touch(A a) {
        clock = Math.max(System.currentTimeMillis(), clock + 1);
        a.j.put("update_time", iso(clock));
    }

    private U addUser(Map<String, Object> j) {
        String id = first(str(j, "_id"), newId());
        j.put("_id", id);
        for (String k : USER_STRINGS) {
            j.putIfAbsent(k, "");
        }
        j.putIfAbsent("age", 0L);
        j.putIfAbsent("not_freshman", false);
        j.putIfAbsent("roles", new ArrayList<>());
        j.putIfAbsent("total_bonus", 0L);
        j.putIfAbsent("total_points", 0L);
        if (empty(str(j, "my_invitation_code"))) {
            String code;
            do {
                code = random("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 6);
            } while (byInvite(code) != null);
            j.put("my_invitation_code", code);
        }
        U u = new U(id, j);
        u.password = (String) j.remove("password");
        u.openid = (String) j.remove("wechat_openid");
        if (u.openid != null && empty(str(j, "third_party_account_id"))) {
            j.put("third_party_account_id", u.openid);
        }
        j.put("is_bindwechat", u.openid != null);
        Object invited = j.remove("invitation_time");
        u.invitedAt = invited != null ? Instant.parse(invited.toString()).toEpochMilli() : System.currentTimeMillis();
        String device = (String) j.remove("device_id");
        if (device != null) {
            deviceUsers.put(device, id);
        }
        users.put(id, u);
        broadcast.forEach(m -> addMessage(u, copyMap(m)));
        return u;
    }

    /** Registers a task-like row, filling the fields the app reads without null checks. */
    private A add(String kind, Map<String, Object> j) {
        String id = first(str(j, "_id"), newId());
        j.put("_id", id);
        j.put("activity_id", id);
        j.putIfAbsent("status", "opening");
        j.putIfAbsent("grabbed_count", 0L);
        j.putIfAbsent("time_schedules", new ArrayList<>());
        j.putIfAbsent("resource_files", new ArrayList<>());
        j.putIfAbsent("has_training_paper", j.get("training_paper") != null);
        j.putIfAbsent("training_paper_completed", false);
        paper(j, "paper", id);
        paper(j, "training_paper", id);
        A a = new A(id, kind, j);
        // A seeded task can already be someone's (e.g. reviewed and passed).
        a.holder = (String) j.remove("holder");
        a.adcodes = list(j.remove("adcodes"));
        a.quota = j.containsKey("quota") ? (int) num(j.remove("quota")) : -1;
        for (Object tp : list(j.remove("task_pois"))) {
            Map<String, Object> t = map(tp);
            Map<String, Object> poi = map(t.get("poi"));
            t.putIfAbsent("_id", newId());
            t.putIfAbsent("refuse_claim", false);
            t.putIfAbsent("user_id", null);
            poi.putIfAbsent("_id", newId());
            poi.putIfAbsent("poi_id", poi.get("_id"));
            a.pois.add(t);
        }
        if (!j.containsKey("update_time")) {
            touch(a);
        }
        a.orig = copyMap(j);
        acts.put(id, a);
        return a;
    }

    private void paper(Map<String, Object> j, String key, String activityId) {
        Map<String, Object> p = map(j.get(key));
        if (p == null) {
            return;
        }
        p.putIfAbsent("_id", newId());
        List<Object> qs = list(p.get("questions"));
        p.put("questions", qs);
        for (Object q : qs) {
            map(q).putIfAbsent("_id", newId());
            map(q).put("activity_id", activityId);
            map(q).putIfAbsent("status", "none");
        }
        p.put("question_count", (long) qs.size());
        p.put("activity_id", activityId);
        p.put("is_training_paper", key.equals("training_paper"));
    }

    private String random(String alphabet, int length) {
        StringBuilder b = new StringBuilder();
        while (b.length() < length) {
            b.append(alphabet.charAt(rnd.nextInt(alphabet.length())));
        }
        return b.toString();
    }

    private String newId() {
        return String.format("%08x%016x", System.currentTimeMillis() / 1000, ++seq * 7919 + rnd.nextInt(7919));
    }

    static Fail fail(String type, String zh) {
        return new Fail(type, zh);
    }

    static void failIf(boolean condition, String type, String zh) {
        if (condition) {
            throw fail(type, zh);
        }
    }

    private static Map<String, Object> error(String type, String zh) {
        return obj("err", obj("type", type, "message", type, "zh_message", zh));
    }

    private static Raw html(String body) {
        byte[] page = ("<!DOCTYPE html><html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
        return new Raw(200, "text/html; charset=utf-8", page);
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    static String iso(long ms) {
        return ISO.format(Instant.ofEpochMilli(ms));
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) {
            m.put((String) kv[k], kv[k + 1]);
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : null;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> copyMap(Map<String, Object> m) {
        return (Map<String, Object>) Json.copy(m);
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    static String str(Map<String, Object> m, String k) {
        Object v = m == null ? null : m.get(k);
        return v == null ? null : v.toString();
    }

    static double num(Object o) {
        if (o == null) {
            return 0;
        }
        return o instanceof Number ? ((Number) o).doubleValue() : Double.parseDouble(o.toString().trim());
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static String first(String a, String b) {
        return empty(a) ? b : a;
    }
}
