/*
 * Stands in for the household server the app logs in to and syncs with, which can't be had here.
 * A small working replacement on the JDK's HTTP server, written from the protocol the app speaks
 * (survey/SERVER.md): it keeps households, logins, devices and the posted data in memory and
 * answers from what it stored; envelope and account balances are computed from the transactions
 * and from the account balances a device changes.
 * Listens on 127.0.0.1, port from the first argument or -Dport (default 8080, as the app's URL
 * strings). Start: java stubs/server/com/soltario/server/HouseholdServer.java [port]
 * Password resets: POST email=... to /api/forgot_password; the link is printed (there is no mail).
 */
package com.soltario.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;

/**
 * Requests touch the server's state only inside synchronized (this) in handle, and the two public
 * helpers that change state are synchronized too, so all of them share one lock.
 */
@SuppressWarnings("unchecked")
public class HouseholdServer {
    public static final int DEFAULT_PORT = 8080;
    /**
     * The most transaction trees one sync/fetch returns, counted by their heads; children come
     * along uncounted.
     */
    static final int BATCH = 200;
    /**
     * Households by uuid, in creation order; create also derives the next login name from this
     * map's size.
     */
    public final Map<String, Household> households = new LinkedHashMap<>();
    /**
     * The most recent sync_timings report, decoded from JSON; each report replaces the one before.
     */
    public Map<String, Object> lastTimingReport;
    public final Map<String, byte[]> uploads = new HashMap<>(); // household uuid -> database file sent for support (E15)
    /**
     * A reset token is removed on its first use, valid or not; a web token stays and is checked
     * against its expiry each time.
     */
    final Map<String, Object[]> tokens = new HashMap<>(); // token -> {kind, household, valid until}
    /**
     * deviceCount numbers devices across all households from 1; idCount numbers envelopes and
     * accounts together from 1000001.
     */
    int deviceCount, idCount;
    /**
     * Used only to build password reset links.
     */
    int port;
    HttpServer http;

    public static void main(String[] args) throws IOException {
        // Example: with no argument and no -Dport the server listens on 8080.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("port", DEFAULT_PORT);
        new HouseholdServer().start(port);
        System.out.println("Household server on http://127.0.0.1:" + port);
    }

    public HouseholdServer start(int port) throws IOException {
        this.port = port;
        // Binds to the loopback address only, so only the same machine can connect; backlog 0
        // leaves the queue length to the system default.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // One context for every path; handle tells API calls from website pages by the /api/ part
        // of the path.
        http.createContext("/", this::handle);
        http.start();
        // Returns itself so a caller can chain new HouseholdServer().start(port).
        return this;
    }

    public void stop() {
        // Stops at once, without waiting for exchanges in progress.
        http.stop(0);
    }

    /** One household: its login, devices, settings and the objects its devices posted, by uuid. */
    public static class Household {
        public final String uuid = UUID.randomUUID().toString(), login;
        public String email, password; // password: MD5 hex of the plain text
        public boolean paid;
        /**
         * Settings from creation and from household_info posts; a household_info fetch returns
         * them merged with computed keys.
         */
        public final Map<String, Object> info = new LinkedHashMap<>();
        /**
         * Android id to device number; its size counts against the login limit of 2 or 5.
         */
        public final Map<String, Integer> devices = new LinkedHashMap<>();
        public final Set<String> blocked = new HashSet<>();
        /**
         * Object kind, then uuid, to the stored row; rows keep insertion order within a kind.
         */
        public final Map<String, Map<String, Map<String, Object>>> data = new HashMap<>();
        /**
         * Counter behind modified_id for transactions and quick transactions; each such post and
         * each postNow raises it by one.
         */
        long modified;

        Household(String login) {
            this.login = login;
        }

        /**
         * Creates the kind's map on first use, so reading an unknown kind leaves an empty entry
         * behind.
         */
        public Map<String, Map<String, Object>> rows(String kind) {
            return data.computeIfAbsent(kind, k -> new LinkedHashMap<>());
        }
    }

    /** Blocks a device, as the household's owner would on the website. */
    public synchronized void blockDevice(String householdUuid, String androidId) {
        // An unknown household uuid throws NullPointerException here; answer checks the blocked
        // set before every household call.
        households.get(householdUuid).blocked.add(androidId);
    }

    /** Issues a one-time reset token for a registered e-mail; returns the link the mail would carry. */
    public synchronized String requestPasswordReset(String email) {
        Household h = byEmail(email);
        // Null for an unregistered e-mail; otherwise the token lives 24 hours (24 * 60 minutes).
        return h == null ? null : "http://127.0.0.1:" + port + "/reset?token=" + token("reset", h, 24 * 60);
    }

    void handle(HttpExchange ex) throws IOException {
        // Query parameters go in first and form body parameters second, so a body value wins over
        // a query value with the same name.
        Map<String, String> p = new HashMap<>();
        form(ex.getRequestURI().getRawQuery(), p);
        String path = ex.getRequestURI().getPath();
        // A database upload keeps its raw body under the query's uuid; nothing is parsed from that
        // body.
        if (path.endsWith("/upload-database.php")) synchronized (this) { uploads.put(p.get("uuid"), ex.getRequestBody().readAllBytes()); }
        else form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        // Example: /x/api/login gives op "login"; a path without /api/ is served as a website
        // page.
        int api = path.indexOf("/api/");
        Object reply;
        synchronized (this) {
            try {
                reply = api < 0 ? page(path, p) : answer(path.substring(api + 5), p);
            } catch (RuntimeException e) {
                reply = map("status", 400, "reason", String.valueOf(e));
            }
        }
        // A String reply is an HTML page; maps and lists are written as JSON.
        byte[] body = (reply instanceof String ? (String) reply : json(reply)).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply instanceof String ? "text/html" : "application/json");
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    Object answer(String op, Map<String, String> p) {
        // A missing household_id gives null; the ops in the first switch don't need a household.
        Household h = households.get(p.getOrDefault("household_id", ""));
        switch (op) {
            case "household/create":
                h = create(p);
                // The creating device becomes the household's first device.
                device(h, p.get("android_id"));
                return map("household_uuid", h.uuid, "household_login", h.login, "nonce", h.info.get("nonce"));
            case "login":
                return login(p);
            case "register":
                return register(p);
            case "forgot_password":
                String link = requestPasswordReset(p.getOrDefault("email", ""));
                System.out.println("Password reset link for " + p.get("email") + ": " + link);
                return map("success", link != null);
            case "reset_password":
                // Removed before it is checked, so a token works at most once, even when the
                // password is empty.
                Object[] t = tokens.remove(p.getOrDefault("token", ""));
                boolean ok = valid(t, "reset") && !p.getOrDefault("password", "").isEmpty();
                if (ok) ((Household) t[1]).password = md5(p.get("password"));
                return map("success", ok);
            case "sync_timings": // the household is named inside the report
                // The report names its household itself, so it is not checked against households.
                lastTimingReport = (Map<String, Object>) new Json(decode(p.get("d"))).value();
                return map();
            case "version":
                return map("version", 0);
            case "products": // E9: the two plans the plans screen offers, the same for every household
                return map("options", Arrays.asList(plan("plus_monthly", "monthly", "1"), plan("plus_annual", "annual", "12")));
        }
        // Every op below needs a known household and a device that is not blocked; a missing
        // android_id is checked as the text "null".
        if (h == null) return map("status", 400, "reason", "unknown household");
        if (h.blocked.contains(String.valueOf(p.get("android_id")))) return map("status", 400, "device_blocked", 1);
        switch (op) {
            case "sync/fetch":
                return fetch(h, p.get("o"), num(p.get("last_mod_id")), p.get("android_id"));
            case "sync/post":
                return post(h, p.get("o"), p.get("id"), (Map<String, Object>) new Json(decode(p.get("d"))).value());
            case "subscription":
            case "subdetails":
                return subscription(h);
            case "in_app_order":
                Object order = new Json(decode(p.get("purchase_data"))).value();
                // The |= keeps a household paid once any order with a purchaseToken came in; a
                // later failed order doesn't undo it.
                h.paid |= order instanceof Map && ((Map<?, ?>) order).get("purchaseToken") != null;
                return map("status", h.paid ? "success" : "failed");
            case "post_now":
                return postNow(h, p.get("uuid"));
            case "login_token":
                // Duration in minutes, 20 by default; a fractional value is cut off by the cast.
                return map("token", token("web", h, (int) num(p.getOrDefault("duration", "20"))));
        }
        return map("status", 404);
    }

    /** The household website: the page a login token opens, else the start page. */
    String page(String path, Map<String, String> p) {
        // The login token arrives under a fixed query parameter; only an unexpired web token opens
        // the household page, and viewing doesn't use it up.
        Object[] t = tokens.get(p.getOrDefault("mmOcC8Sz2d", ""));
        return valid(t, "web") ? "<html><body>Household " + ((Household) t[1]).login + " " + p.getOrDefault("r", "")
                + "</body></html>" : "<html><body>Please log in.</body></html>";
    }

    Household create(Map<String, String> p) {
        // Example: with three households stored, the new login is H100003.
        Household h = new Household("H" + (100000 + households.size()));
        households.put(h.uuid, h);
        h.info.put("budget_period", p.getOrDefault("budget_period", "MON"));
        h.info.put("budget_period_extra", p.getOrDefault("budget_period_extra", "1"));
        h.info.put("timezone_id", p.get("timezone_id"));
        // A fresh nonce marks this version of the settings; each household_info post replaces it.
        h.info.put("nonce", nonce());
        // The special envelopes the app looks up but never creates (SERVER.md 6.5)
        special(h, "ENV_INC", "Unallocated");
        special(h, "ENV_NO_ENV", "Uncategorized");
        return h;
    }

    void special(Household h, String type, String name) {
        // Goes through post so the envelope gets its id, envelope_type and other stored fields the
        // same way a device's envelope would.
        post(h, "envelope", UUID.randomUUID().toString(), map("name", name, "type", type, "period",
                h.info.get("budget_period"), "period_extra", h.info.get("budget_period_extra"), "visible", 1,
                "local_visible", 1, "local_weight", 0, "weight", 0, "start_amount", 0, "annual_amount", 0));
    }

    int device(Household h, String androidId) {
        // A known id keeps its number; a new one takes the next number across all households, e.g.
        // 1 for the first device on the server.
        return h.devices.computeIfAbsent(String.valueOf(androidId), k -> ++deviceCount);
    }

    Object login(Map<String, String> p) {
        String user = p.getOrDefault("username", "");
        // E-mail is tried first; only if no household has it is the name matched against login
        // names, ignoring case.
        Household h = byEmail(user);
        for (Household x : households.values()) if (h == null && x.login.equalsIgnoreCase(user)) h = x;
        // The posted password is compared with the stored MD5 hex as is, so the client must post
        // the digest, while register and reset_password hash the plain text they receive.
        if (h == null || h.password == null || !h.password.equals(p.get("password"))) return map("reason", "login_failed");
        // Example: a free household with devices A and B refuses device C with limit_num 2, yet A
        // and B can still log in.
        int limit = h.paid ? 5 : 2;
        if (!h.devices.containsKey(String.valueOf(p.get("android_id"))) && h.devices.size() >= limit)
            return map("reason", "over_device_limit", "limit_num", limit);
        device(h, p.get("android_id"));
        return map("household_uuid", h.uuid, "preferred_name", h.info.get("preferred_name"),
                "use_accounts", Boolean.TRUE.equals(h.info.get("use_accounts")));
    }

    /** Attaches an e-mail and password to the device's household (a new one if it has none). */
    Object register(Map<String, String> p) {
        String email = p.getOrDefault("email", "").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return map("error", 4001);
        if (byEmail(email) != null) return map("error", 4002);
        Household h = households.get(p.getOrDefault("household_uuid", ""));
        // A household that already has an e-mail keeps it, and a new household is created for the
        // new address.
        if (h == null || h.email != null) h = create(p);
        h.email = email;
        h.password = md5(p.getOrDefault("password", ""));
        h.info.put("preferred_name", email.substring(0, email.indexOf('@')));
        device(h, p.get("android_id"));
        return map("household_uuid", h.uuid);
    }

    Household byEmail(String email) {
        // A household without an e-mail never matches, since equalsIgnoreCase(null) is false.
        for (Household h : households.values()) if (email.equalsIgnoreCase(h.email)) return h;
        return null;
    }

    static Map<String, Object> plan(String id, String type, String months) {
        // Fixed data: only the id, subscription type and month count differ between the two plans.
        return map("product-id", id, "product-type", "subs", "subscription-level-id", 50, "subscription-name", "Plus",
                "subscription-type", type, "subscription-is-active", false, "subscription-is-long-term", false,
                "subscription-is-current", false, "subscription-has-ever-paid", false, "subscription-end-date", "",
                "subscription-eligibility", "", "button-title-id-name", "plan_button_title", "button-title-freq-number", months,
                "accounts-available", "true", "envelope-limit", 1000, "account-limit", 1000, "use-envelopes", true,
                "use-accounts", true, "use-unified-budget", false, "use-scheduled-transactions", true, "usda-zone", "",
                "currency", "USD", "language-country", "en_US");
    }

    Map<String, Object> subscription(Household h) {
        // A paid household reports the Plus level 50 as an annual plan, any other the Free level
        // 10.
        return map("level_id", h.paid ? 50 : 10, "name", h.paid ? "Plus" : "Free", "is_active", h.paid,
                "is_long_term", h.paid, "is_current", h.paid, "has_ever_paid", h.paid, "type", h.paid ? "annual" : "free",
                "first_renew_date", "", "end_date", "", "eligibility", "");
    }

    Object fetch(Household h, String o, double last, String androidId) {
        // Recomputes every envelope amount and account balance first, so each fetch returns
        // balances that match the stored transactions.
        balances(h);
        switch (o) {
            case "household_info":
                Map<String, Object> r = map("use_accounts", false, "device_nickname", "", "date_order", "m/d", "currency", "USD");
                // Defaults first, then stored settings override them, then the computed keys
                // override both.
                r.putAll(h.info);
                // device() here also adds the fetching device to the household if it is new.
                r.putAll(map("accounts_available", true, "envelope_limit", h.paid ? 1000 : 10, "account_limit", h.paid ? 1000 : 1,
                        "subscription", subscription(h), "device_id", device(h, androidId), "show_rate", "n",
                        "show_rate_condition_num_envelopes", 0, "show_rate_condition_num_incomes", 0,
                        "show_rate_condition_num_transactions", 0));
                return r;
            case "envelope":
            case "account":
            case "income":
                // Envelopes, accounts and incomes are sent whole each time; last_mod_id only
                // filters quick transactions and transactions.
                return map(o + "s", new ArrayList<>(h.rows(o).values()));
            case "quick_transaction":
                List<Object> quick = new ArrayList<>();
                // Strictly greater, so a row whose modified_id equals the checkpoint is left out.
                for (Map<String, Object> q : h.rows(o).values()) if (num(q.get("modified_id")) > last) quick.add(q);
                return map("quick_transactions", quick);
            case "transaction":
                // Whole trees above the checkpoint, oldest change first, each parent before its children
                List<Map<String, Object>> heads = new ArrayList<>();
                for (Map<String, Object> t : h.rows(o).values())
                    if (t.get("parent_uuid") == null && num(t.get("modified_id")) > last) heads.add(t);
                // Each head has its own modified_id, since every transaction post and postNow
                // raises the counter, and children share their head's value.
                heads.sort(Comparator.comparingDouble(t -> num(t.get("modified_id"))));
                List<Object> rows = new ArrayList<>();
                // Example: with last 5 and heads modified 6 to 300, this returns heads 6 to 205;
                // fetching again with last 205 gives 206 to 300.
                for (Map<String, Object> head : heads.subList(0, Math.min(BATCH, heads.size()))) {
                    rows.add(head);
                    // Children follow their head in stored order; only rows whose parent_uuid is
                    // this head's uuid are added.
                    for (Map<String, Object> t : h.rows(o).values()) if (head.get("uuid").equals(t.get("parent_uuid"))) rows.add(t);
                }
                return map("transactions", rows);
        }
        return map(o + "s", new ArrayList<>()); // debt_info, remembered_set: the app never posts them
    }

    Object post(Household h, String o, String id, Map<String, Object> d) {
        if ("household_info".equals(o)) {
            // Posted keys overwrite stored settings; keys not posted keep their values.
            h.info.putAll(d);
            h.info.put("nonce", nonce());
            return map("status", 204);
        }
        Map<String, Map<String, Object>> rows = h.rows(o);
        // old is read before any change, so it alone decides between 202 for a new object and 204
        // for an update.
        Map<String, Object> old = rows.get(id), row = map("uuid", id, "nonce", nonce());
        if ("transaction".equals(o)) {
            // Drops the tree's old children so children missing from the new post disappear; store
            // then replaces the head.
            rows.values().removeIf(t -> id.equals(t.get("parent_uuid")));
            // The whole tree gets one new modified_id.
            store(h, d, null, ++h.modified, rows);
        } else if ("envelope".equals(o)) {
            row.putAll(d);
            // The posted "type" is stored as envelope_type, the name balances and account posts
            // look for.
            row.put("envelope_type", row.remove("type"));
            // id and opening survive updates; a new envelope starts with opening 0 and the next
            // id, e.g. 1000001 for the first envelope or account.
            row.putAll(map("local_visible", num(d.get("local_visible")) != 0, "reset_date", null, "downgraded", 0,
                    "id", old == null ? 1000000 + ++idCount : old.get("id"), "opening", old == null ? 0 : old.get("opening")));
        } else if ("account".equals(o)) {
            // A posted balance that differs from the computed one is kept as an opening adjustment, and so on
            // the unallocated envelope, where the device booked the same change (envelope posts carry no balance).
            balances(h);
            // Example: computed balance 100 and posted 120 give change 20, added to this account's
            // opening and to each ENV_INC envelope's opening; a new account takes its posted
            // balance as opening, with change 0.
            double change = old == null ? 0 : num(d.get("current_balance")) - num(old.get("current_balance"));
            for (Map<String, Object> e : h.rows("envelope").values())
                if ("ENV_INC".equals(e.get("envelope_type"))) e.put("opening", num(e.get("opening")) + change);
            row.putAll(d);
            row.putAll(map("local_visible", num(d.get("local_visible")) != 0, "id", old == null ? 1000000 + ++idCount : old.get("id"),
                    "opening", old == null ? num(d.get("current_balance")) : num(old.get("opening")) + change));
        } else if ("quick_transaction".equals(o)) {
            // The device's envelope_id and account_id are stored as envelope_uuid and
            // account_uuid; the new modified_id puts the row above earlier checkpoints.
            row.putAll(map("receiver", d.get("receiver"), "envelope_uuid", d.get("envelope_id"), "account_uuid", d.get("account_id"),
                    "last_amount", d.get("last_amount"), "latitude", num(d.get("latitude")), "longitude", num(d.get("longitude")),
                    "maidenhead", d.get("maidenhead"), "visible", d.get("visible"), "modified_id", ++h.modified));
        } else {
            row.putAll(d); // income
        }
        // A posted row replaces the old one whole, so fields the device left out are gone.
        if (!"transaction".equals(o)) rows.put(id, row);
        return map("status", old == null ? 202 : 204);
    }

    /** Flattens a posted transaction tree into rows with parent_uuid, under the names the fetch uses. */
    void store(Household h, Map<String, Object> t, Object parent, long modified, Map<String, Map<String, Object>> rows) {
        // A copy, so renaming keys leaves the posted map intact for the recursion over its
        // children.
        Map<String, Object> row = new LinkedHashMap<>(t);
        row.remove("children");
        // The renames leave the new key present even when the device sent no value, e.g. a missing
        // ofxId stores ofx as null.
        row.put("trans_type", row.remove("type"));
        row.put("description", row.remove("note"));
        row.put("ofx", row.remove("ofxId"));
        if ("0".equals(String.valueOf(row.get("ofx")))) row.put("ofx", null); // the app posts 0 for none
        if ("".equals(row.get("envelope"))) row.put("envelope", null);
        // parent is null for the head and the direct parent's uuid for each child; all rows of one
        // post share modified.
        row.putAll(map("parent_uuid", parent, "modified_id", modified, "nonce", nonce()));
        rows.put((String) row.get("uuid"), row);
        // Recursion follows the children as deep as they nest, each level pointing to its own
        // parent.
        for (Object c : (List<?>) t.getOrDefault("children", List.of())) store(h, (Map<String, Object>) c, t.get("uuid"), modified, rows);
    }

    /** Books a scheduled (PENDING) transaction now. */
    Object postNow(Household h, String uuid) {
        Map<String, Map<String, Object>> rows = h.rows("transaction");
        Map<String, Object> head = rows.get(uuid);
        // Only a PENDING head qualifies; a child's uuid or an already booked tree gives 404.
        if (head == null || !"PENDING".equals(head.get("status"))) return map("status", 404);
        // A new modified_id puts the tree above any checkpoint taken before, so a transaction
        // fetch from such a checkpoint returns it.
        long modified = ++h.modified;
        // Formatted in the server's local time zone.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        for (Map<String, Object> t : rows.values())
            if (t == head || uuid.equals(t.get("parent_uuid"))) t.putAll(map("status", "", "created", now, "modified_id", modified, "nonce", nonce()));
        return map("status", 202);
    }

    /**
     * SERVER.md 6.2 (a positive amount is money leaving): envelopes from their opening adjustment and the
     * leaf rows; accounts from their opening balance and each counted head with an account, or else that
     * head's children.
     * Deleted and scheduled trees don't count.
     */
    void balances(Household h) {
        Map<String, Map<String, Object>> env = h.rows("envelope"), acc = h.rows("account"), tx = h.rows("transaction");
        // Starts from the openings each time, so repeated calls give the same result.
        for (Map<String, Object> e : env.values()) e.put("amount", num(e.get("opening")));
        for (Map<String, Object> a : acc.values()) a.put("current_balance", a.get("opening"));
        // Uuids that some row names as parent; a row is a leaf when its uuid is absent here.
        Set<Object> parents = new HashSet<>();
        for (Map<String, Object> t : tx.values()) parents.add(t.get("parent_uuid"));
        for (Map<String, Object> t : tx.values()) {
            // A child's head is its parent row; a row whose parent is gone is skipped.
            Map<String, Object> head = t.get("parent_uuid") == null ? t : tx.get(t.get("parent_uuid"));
            if (head == null || "DEL".equals(t.get("status")) || "DEL".equals(head.get("status")) || "PENDING".equals(head.get("status")))
                continue;
            double amount = num(t.get("amount"));
            Map<String, Object> e = env.get(t.get("envelope")), a = acc.get(t.get("account"));
            // Example: a head of 50 on account A with children 20 on E1 and 30 on E2: E1 falls by
            // 20 and E2 by 30, the head being a parent, and A falls by 50 once, through the head.
            if (e != null && !parents.contains(t.get("uuid"))) e.put("amount", num(e.get("amount")) - amount);
            // When the head has no account or amount 0, each child with an account counts instead
            // and the head doesn't.
            boolean byHead = head.get("account") != null && num(head.get("amount")) != 0;
            if (a != null && (t == head) == byHead) a.put("current_balance", num(a.get("current_balance")) - amount);
        }
    }

    String token(String kind, Household h, int minutes) {
        String t = nonce();
        // Expiry in epoch milliseconds; the long literal keeps minutes * 60000 from int overflow.
        tokens.put(t, new Object[] {kind, h, System.currentTimeMillis() + minutes * 60000L});
        return t;
    }

    static boolean valid(Object[] t, String kind) {
        // The kind must match, so a reset token can't open the website and a web token can't reset
        // a password.
        return t != null && t[0].equals(kind) && (long) t[2] > System.currentTimeMillis();
    }

    static String nonce() {
        // 32 hex digits of the MD5 of a random UUID followed by eight zeros, 40 characters in all.
        return md5(UUID.randomUUID().toString()) + "00000000";
    }

    static String md5(String s) {
        try {
            // Signum 1 makes the digest a positive number, and %032x restores the leading zeros
            // the number drops.
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static double num(Object o) {
        // null, "" and the text "null" count as 0; other non-numeric text throws
        // NumberFormatException, which handle turns into a 400 reply.
        return o == null || "".equals(o) || "null".equals(o) ? 0 : o instanceof Number ? ((Number) o).doubleValue() : Double.parseDouble(o.toString());
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Arguments are key, value pairs; a repeated key keeps the last value, and a key that
        // isn't a String fails the cast.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            // A pair with no '=' or an empty name is skipped; decoding turns '+' into a space,
            // which decode undoes.
            if (eq > 0) p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** Base64 of the JSON text, read leniently: '+' that arrived as a space, missing padding. */
    static String decode(String d) {
        // Puts back the '+' signs form decoding turned into spaces, then drops line breaks and
        // other whitespace.
        String s = String.valueOf(d).replace(' ', '+').replaceAll("\\s", "");
        while (s.length() % 4 != 0) s += "=";
        // Example: 10 characters get two '=' to reach 12, a multiple of 4.
        return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
    }

    static String json(Object o) {
        // Keys go through json too, so String keys come out quoted.
        if (o instanceof Map) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) j.add(json(e.getKey()) + ":" + json(e.getValue()));
            return j.toString();
        }
        if (o instanceof List) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            for (Object x : (List<?>) o) j.add(json(x));
            return j.toString();
        }
        if (!(o instanceof String)) return String.valueOf(o); // numbers, booleans, null
        StringBuilder b = new StringBuilder("\"");
        for (char c : ((String) o).toCharArray()) b.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.append('"').toString();
    }

    /** A small JSON reader: objects become maps, arrays lists, numbers Long or Double. */
    static final class Json {
        final String s;
        /**
         * Read position, advanced by value and ws; a reader is good for one parse.
         */
        int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            ws();
            // Running past the end of malformed input throws StringIndexOutOfBoundsException,
            // which handle turns into a 400 reply.
            char c = s.charAt(i);
            if (c == '{' || c == '[') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                // Both containers are made; only the one matching the opening bracket is filled
                // and returned.
                List<Object> l = new ArrayList<>();
                ws();
                // An empty object or array ends right after its closing bracket.
                if (s.charAt(i) == (c == '{' ? '}' : ']')) i++;
                else do {
                    if (c == '[') {
                        l.add(value());
                    } else {
                        // A key is read by value as a string; a non-string key fails the cast.
                        String k = (String) value();
                        ws();
                        i++; // ':'
                        m.put(k, value());
                    }
                    // The loop condition then consumes the separator: a comma continues, anything
                    // else, normally the closing bracket, ends the container.
                    ws();
                } while (s.charAt(i++) == ',');
                return c == '{' ? m : l;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                // Reads up to the next unescaped quote; an escape replaces ch with its character
                // before it is appended.
                for (char ch; (ch = s.charAt(++i)) != '"'; b.append(ch)) {
                    if (ch != '\\') continue;
                    ch = s.charAt(++i);
                    if (ch == 'u') {
                        ch = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                        i += 4;
                    } else {
                        // Maps the escape letter to its character, e.g. n to a newline.
                        ch = "\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(ch));
                    }
                }
                // Steps past the closing quote.
                i++;
                return b.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \n\r\t".indexOf(s.charAt(i)) < 0) i++;
            // A bare word runs to the next comma, closing bracket or whitespace.
            String w = s.substring(start, i);
            if (w.equals("null") || w.equals("true") || w.equals("false")) return w.equals("null") ? null : Boolean.valueOf(w);
            // Example: "42" gives Long 42, while "-1.5" or "1e3" gives a Double.
            return w.matches("-?\\d+") ? (Object) Long.valueOf(w) : (Object) Double.valueOf(w);
        }

        void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }
    }
}
