// Stands in for the app's backend (the server behind Router's BASE_URL, and the push service that
// carried its notifications): the routes the app calls, users, invitations, relations and help
// chat kept in memory (and in the file of the setting backend.data when the process ends, as a
// server keeps its users through a restart), and the push channel of model.fcm.CSocket (GET <base>push).
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;

/**
 * A small HTTP/1.1 server on 127.0.0.1. Each route answers JSON {"answer":"OK"|"NO", ...}; every
 * route but login and minversion needs "Authorization: Bearer <token>" and otherwise answers 401
 * {"answer":"NO","msg":"Login needed"}. A call that concerns another user becomes a push to that
 * user: one JSON line on its open push channel, or, with no channel open, a queued notif that
 * users/sync_notifs or the next channel hands over.
 */
public class BackendServer {

    // The route part after the base URL, the same strings as Router's constants.
    private static final String[] ROUTES = {"users/login", "users/login/facebook", "users/login/google",
            "users/fcmtoken", "users/language", "users/sync_notifs", "version/android/min", "chat/help",
            "users/webrtc/offer", "users/webrtc/offer/refuse", "users/webrtc/answer",
            "users/webrtc/icecandidate/new", "users/webrtc/icecandidate/delete", "rooms/invitation",
            "rooms/invitation/accept", "users/relation/delete", "users/detection", "users/detection/notifs",
            "users/timetable/update", "users/battery/low", "users/videos/limit", "users/help/video",
            "push", "admin/chat"};

    // Sender id of the support's chat messages (not one of the app's special ids 0, -1, -9).
    public static final String ID_SUPPORT = "support";
    // YouTube id of the help video (users/help/video answers it as "url").
    public static final String HELP_VIDEO = "belvidex-help";

    /**
     * One user's record. idUser is a decimal string from lastIdUser, idRoom is the 6-character
     * code others invite with, key is the tel_id or fcm_token that login matches, and token is the
     * current bearer. notifs holds pushes queued while no channel is open, helpChat holds messages
     * in both directions, and pushSocket is the open push channel or null.
     */
    private static class Member {
        String idUser, idRoom, key, nom, token, fcmToken, language;
        ArrayList<JSONObject> notifs = new ArrayList<>();
        ArrayList<JSONObject> helpChat = new ArrayList<>();
        Socket pushSocket;
    }

    /**
     * Keyed by idUser. Members are only added, by login or load, and never removed.
     */
    private final HashMap<String, Member> users = new HashMap<>();
    /**
     * Pending invitations as "inviter>invitee", e.g. "3>7" when user 3 invited user 7. A set, so
     * repeating an invitation keeps one entry; accepting or refusing removes it.
     */
    private final HashSet<String> invitations = new HashSet<>();
    /**
     * One entry per pair, built by relation() with the lower numeric id first, so users 7 and 3
     * both give "3-7".
     */
    private final HashSet<String> relations = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    /**
     * The last id handed out. login increments it before use, so the first user is "1"; save and
     * load carry it over so ids are not reused.
     */
    private int lastIdUser = 0;
    /**
     * Volatile because setMinVersion writes it without the server's lock, while answer reads it
     * under that lock. Starts from the system property backend.min_version, or 1.
     */
    private volatile int minVersion = Integer.getInteger("backend.min_version", 1);
    private ServerSocket serverSocket;
    /**
     * 0 asks the system for any free port; start() replaces it with the port actually bound.
     */
    private int port;

    public BackendServer(int port) {
        this.port = port;
    }

    public static void main(String[] args) throws Exception {
        // args[0] is the port (none means 0, any free port), and args[1], if given, is the minimum
        // version.
        BackendServer server = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        if (args.length > 1)
            server.setMinVersion(Integer.parseInt(args[1]));
        final String dataPath = System.getProperty("backend.data");
        if (dataPath != null) {
            final File data = new File(dataPath);
            // A missing file is not an error: the first run starts with no users, and the hook
            // below creates the file.
            if (data.exists())
                server.load(new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8)));
            // The hook runs on a normal JVM exit or an interrupt, so the state written is the
            // state at the end of the process.
            Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Files.write(data.toPath(), server.save().toString().getBytes(StandardCharsets.UTF_8));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }));
        }
        server.start();
        // Printed after start() so that, with port 0, a caller learns the real port from standard
        // output.
        System.out.println(server.port());
        // The server's threads are daemons: main stays until the process is ended.
        Thread.currentThread().join();
    }

    public void start() throws IOException {
        // Bound to the loopback address only, with a backlog of 50 pending connections.
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        port = serverSocket.getLocalPort();
        // Each start listens on its own socket, so a stop and a new start keep the users.
        final ServerSocket listening = serverSocket;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // stop() closes this socket, which makes accept() throw; the catch swallows that
                // and the loop condition then ends the thread.
                while (!listening.isClosed()) {
                    try {
                        final Socket socket = listening.accept();
                        // One thread per connection. A push channel keeps its thread in
                        // waitForClose for as long as the channel stays open.
                        Thread c = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                handle(socket);
                            }
                        }, "backend-connection");
                        c.setDaemon(true);
                        c.start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        }, "backend-accept");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return port;
    }

    /**
     * Only listening stops: users, invitations and relations stay in memory, so a later start() on
     * the same object carries on with them. Every open push channel is closed.
     */
    public synchronized void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        for (Member m : users.values())
            closePush(m);
    }

    /**
     * Users (with their tokens, queued pushes and help chat), invitations and relations.
     */
    synchronized JSONObject save() throws Exception {
        // org.json's put drops a key whose value is null, so a member without key, token,
        // fcm_token or language is saved without that field. For this reason load reads those
        // fields with optString.
        JSONArray members = new JSONArray();
        for (Member m : users.values())
            members.put(new JSONObject().put("id_user", m.idUser).put("id_room", m.idRoom).put("key", m.key)
                    .put("nom", m.nom).put("token", m.token).put("fcm_token", m.fcmToken).put("language", m.language)
                    .put("notifs", new JSONArray(m.notifs)).put("help_chat", new JSONArray(m.helpChat)));
        return new JSONObject().put("last_id_user", lastIdUser).put("users", members)
                .put("invitations", new JSONArray(invitations)).put("relations", new JSONArray(relations));
    }

    /**
     * Adds to the current state without clearing it, and a saved id_user replaces any member
     * already held under that id. main calls it before start().
     */
    synchronized void load(JSONObject saved) throws Exception {
        lastIdUser = saved.getInt("last_id_user");
        JSONArray members = saved.getJSONArray("users");
        for (int i = 0; i < members.length(); i++) {
            JSONObject o = members.getJSONObject(i);
            Member m = new Member();
            m.idUser = o.getString("id_user");
            m.idRoom = o.getString("id_room");
            // optString with a null fallback gives null for a field that save left out.
            m.key = o.optString("key", null);
            m.nom = o.optString("nom", "");
            m.token = o.optString("token", null);
            m.fcmToken = o.optString("fcm_token", null);
            m.language = o.optString("language", null);
            addAll(o.getJSONArray("notifs"), m.notifs);
            addAll(o.getJSONArray("help_chat"), m.helpChat);
            users.put(m.idUser, m);
        }
        addAll(saved.getJSONArray("invitations"), invitations);
        addAll(saved.getJSONArray("relations"), relations);
    }

    @SuppressWarnings("unchecked")
    private static <T> void addAll(JSONArray from, Collection<T> to) throws Exception {
        for (int i = 0; i < from.length(); i++)
            to.add((T) from.get(i));
    }

    /**
     * The min_version answered by version/android/min; the app asks to upgrade when it is above
     * its Config.VERSION.
     */
    public void setMinVersion(int minVersion) {
        this.minVersion = minVersion;
    }

    /**
     * Whether the user's push channel is open, so that a push to it is written at once.
     */
    public synchronized boolean pushChannelOpen(String idUser) {
        // Only true while the server holds the socket. After losePushChannels or a failed write
        // this is false, even if the phone still has a connection.
        Member m = users.get(idUser);
        return m != null && m.pushSocket != null;
    }

    /**
     * Forgets the open push channels without closing them, as a lost network does: the phones
     * see nothing, and later pushes are queued until a phone opens its channel again.
     */
    public synchronized void losePushChannels() {
        // The sockets stay open, and their threads keep waiting in waitForClose. When a phone
        // later closes its channel, that thread finds no member holding the socket and only closes
        // it.
        for (Member m : users.values())
            m.pushSocket = null;
    }

    /**
     * A help-chat message from the support to a user: kept with the user's chat and pushed.
     */
    public synchronized boolean sendChat(String idUser, String text) {
        // An unknown user gives false, which admin/chat answers as "Unknown user". The stored
        // message is the same map as the push, with type and chat fields included.
        Member m = users.get(idUser);
        if (m == null)
            return false;
        HashMap<String, String> push = new HashMap<>();
        push.put("type", "chat");
        push.put("chat", "help");
        push.put("id_room", "help");
        push.put("id_sender", ID_SUPPORT);
        push.put("msg", text);
        push.put("date", now());
        m.helpChat.add(new JSONObject(push));
        push(m, push);
        return true;
    }

    /**
     * keepOpen becomes true only for a push channel, whose socket waitForClose then closes itself.
     * Every other connection gets one answer and is closed in the finally block.
     */
    private void handle(Socket socket) {
        boolean keepOpen = false;
        try {
            InputStream in = socket.getInputStream();
            // "POST /base/users/login HTTP/1.1" splits into method, target and version. Only the
            // target is used.
            String[] requestLine = readLine(in).split(" ");
            HashMap<String, String> headers = new HashMap<>();
            String line;
            // Headers are read up to the empty line. Names are lowercased for lookup; a line with
            // no colon, or one starting with a colon, is skipped, and a repeated header keeps its
            // last value.
            while ((line = readLine(in)).length() > 0) {
                int i = line.indexOf(':');
                if (i > 0)
                    headers.put(line.substring(0, i).trim().toLowerCase(), line.substring(i + 1).trim());
            }
            String target = requestLine.length > 1 ? requestLine[1] : "/";
            String path = target;
            HashMap<String, String> params = new HashMap<>();
            // Query parameters are parsed first and body parameters second, so a key in both keeps
            // the body's value.
            int q = target.indexOf('?');
            if (q >= 0) {
                path = target.substring(0, q);
                parseForm(target.substring(q + 1), params);
            }
            // With no Content-Length the body is empty. A value that is not a number throws, and
            // the catch below closes the socket without an answer.
            int length = headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0;
            byte[] body = new byte[length];
            int read = 0;
            // If the connection ends early, only the bytes that arrived are used.
            while (read < length) {
                int n = in.read(body, read, length - read);
                if (n < 0)
                    break;
                read += n;
            }
            // The body is always parsed as a URL-encoded form, whatever the Content-Type says.
            parseForm(new String(body, 0, read, StandardCharsets.UTF_8), params);

            String route = null;
            // Matched by suffix so that any base path works: "/api/v1/users/detection" gives
            // "users/detection". There is no break, so a later entry in ROUTES that also matches
            // wins. No match leads to 404.
            for (String r : ROUTES)
                if (path.equals("/" + r) || path.endsWith("/" + r))
                    route = r;
            String auth = headers.get("authorization");
            // "Bearer abc" gives "abc"; any other header gives "", and answer and openPush never
            // match an empty token to a user.
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";

            // The push channel is answered by openPush instead of respond, so it never goes
            // through answer.
            if ("push".equals(route)) {
                keepOpen = openPush(socket, token);
                if (!keepOpen)
                    respond(socket, 401, loginNeeded());
                else
                    waitForClose(socket, in);
                return;
            }
            // An array so that answer can change the status to 401 when the token is unknown.
            int[] status = {200};
            JSONObject answer = route == null ? no("Unknown route") : answer(route, params, token, status);
            if (route == null)
                status[0] = 404;
            respond(socket, status[0], answer);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (!keepOpen) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Synchronized, like push, openPush and stop, so every read and write of users, invitations
     * and relations happens under the server's lock. Routes are checked in stages: no token
     * needed, caller only, caller plus a known id_user_cible, and finally a relation between the
     * two.
     */
    private synchronized JSONObject answer(String route, HashMap<String, String> p, String token, int[] status) throws Exception {
        switch (route) {
            // These routes are answered before the token check, so admin/chat, the two provider
            // logins and the version check need no bearer.
            case "users/login":
                return login(p);
            case "users/login/facebook":
            case "users/login/google":
                return no("No sign-in provider");
            case "version/android/min":
                return ok().put("min_version", minVersion);
            case "admin/chat":
                return sendChat(p.get("id_user"), p.get("msg")) ? ok() : no("Unknown user");
        }
        Member me = null;
        // The caller is found by comparing the bearer with every member's current token. A token
        // replaced by a newer login matches no one.
        for (Member m : users.values())
            if (token.length() > 0 && token.equals(m.token))
                me = m;
        if (me == null) {
            status[0] = 401;
            return loginNeeded();
        }
        String idCible = p.get("id_user_cible");
        // A missing or unknown id_user_cible leaves cible null. That matters only for the routes
        // after the next switch.
        Member cible = idCible == null ? null : users.get(idCible);
        switch (route) {
            case "users/fcmtoken":
                me.fcmToken = p.get("fcm_token");
                return ok();
            case "users/language":
                me.language = p.get("language");
                return ok();
            case "users/sync_notifs":
                // The queue is handed over and cleared, so each queued push is delivered once,
                // either here or when openPush opens a channel.
                JSONArray notifs = new JSONArray(me.notifs);
                me.notifs.clear();
                return ok().put("notifs", notifs);
            case "users/help/video":
                return ok().put("url", HELP_VIDEO);
            // A missing or empty msg is refused. The stored message carries the caller's id as
            // sender, and the answer returns the same date so the app can show it.
            case "chat/help":
                if (p.get("msg") == null || p.get("msg").length() == 0)
                    return no("Empty message");
                String date = now();
                me.helpChat.add(new JSONObject().put("id_sender", me.idUser).put("msg", p.get("msg")).put("date", date));
                return ok().put("date", date);
            case "rooms/invitation":
                // The invited user is the member whose idRoom equals id_room. Without an id_room
                // no member matches.
                Member room = null;
                for (Member m : users.values())
                    if (m.idRoom.equals(p.get("id_room")))
                        room = m;
                if (room == me)
                    return no("This is your id");
                // An unknown room still answers OK, but with a JSON null id_user_cible.
                if (room == null)
                    return ok().put("id_user_cible", JSONObject.NULL);
                // The push goes to the invited user and carries the inviter's id and room.
                invitations.add(me.idUser + ">" + room.idUser);
                HashMap<String, String> invitation = pushFrom(me, "new-invitation");
                invitation.put("id_room_cible", me.idRoom);
                push(room, invitation);
                return ok().put("id_user_cible", room.idUser);
        }
        // Every route from here needs the target user to exist.
        if (cible == null)
            return no("Unknown user");
        switch (route) {
            case "rooms/invitation/accept":
                // Only an invitation from the target to the caller can be accepted. Removing it
                // means a second accept answers "No invitation".
                if (!invitations.remove(cible.idUser + ">" + me.idUser))
                    return no("No invitation");
                // The relation is what the forwarded routes below require. The push gives the
                // inviter the caller's room and name, with an empty prenom_cible.
                relations.add(relation(me, cible));
                HashMap<String, String> accepted = pushFrom(me, "accepted-invitation");
                accepted.put("id_room_cible", me.idRoom);
                accepted.put("nom_cible", me.nom);
                accepted.put("prenom_cible", "");
                push(cible, accepted);
                return ok();
            case "users/webrtc/offer/refuse":
                // Removes the same target>caller invitation that accept would remove, so after a
                // refusal the invitation can be neither accepted nor refused again.
                if (!invitations.remove(cible.idUser + ">" + me.idUser))
                    return no("No invitation");
                push(cible, pushFrom(me, "refuse-invitation"));
                return ok();
            case "users/relation/delete":
                // Answers OK even when there was no relation, but only pushes when one was
                // actually removed.
                if (relations.remove(relation(me, cible)))
                    push(cible, pushFrom(me, "delete-relation"));
                return ok();
        }
        // Every forwarded route requires an existing relation between caller and target.
        if (!relations.contains(relation(me, cible)))
            return no("No relation");
        // Pairs of route and push name.
        String[] forward = {
                "users/detection", "detect-change", "users/timetable/update", "update-timetable",
                "users/detection/notifs", "detect-something", "users/battery/low", "battery-low",
                "users/videos/limit", "limit-videos", "users/webrtc/offer", "offer",
                "users/webrtc/answer", "answer", "users/webrtc/icecandidate/new", "candidate",
                "users/webrtc/icecandidate/delete", "remove-candidate"};
        for (int i = 0; i < forward.length; i += 2) {
            if (forward[i].equals(route)) {
                // The push copies every request parameter, then sets type and replaces
                // id_user_cible with the caller's id. For example, user 3 calling
                // users/webrtc/answer with id_user_cible=7 pushes to user 7 with type "web-rtc",
                // web-rtc "answer" and id_user_cible "3".
                HashMap<String, String> push = new HashMap<>(p);
                if (route.startsWith("users/webrtc/")) {
                    push.put("type", "web-rtc");
                    push.put("web-rtc", forward[i + 1]);
                } else {
                    push.put("type", forward[i + 1]);
                }
                push.put("id_user_cible", me.idUser);
                push(cible, push);
                return ok();
            }
        }
        return no("Unknown route");
    }

    /**
     * A known tel_id (or, without one, a known fcm_token) logs its user in again with a new
     * token; any other login creates a user with a new id_room.
     */
    private JSONObject login(HashMap<String, String> p) throws Exception {
        // With neither tel_id nor fcm_token, key stays null. Such a login always creates a new
        // user, and that user can never be found again by login.
        String key = p.get("tel_id");
        if (key == null || key.length() == 0)
            key = p.get("fcm_token");
        Member me = null;
        for (Member m : users.values())
            if (key != null && key.length() > 0 && key.equals(m.key))
                me = m;
        if (me == null) {
            me = new Member();
            me.idUser = String.valueOf(++lastIdUser);
            me.key = key;
            // 6 characters from a 31-character alphabet, drawn again until no member has them.
            do {
                me.idRoom = randomString("abcdefghjkmnpqrstuvwxyz23456789", 6);
            } while (roomTaken(me.idRoom));
            users.put(me.idUser, me);
        }
        // Each login overwrites name, FCM token and language, setting them to "" or null when a
        // parameter is missing.
        me.nom = p.containsKey("tel_nom") ? p.get("tel_nom") : "";
        me.fcmToken = p.get("fcm_token");
        me.language = p.get("language");
        // A new 32-hex-digit token on each login, so the bearer from any earlier login stops
        // matching.
        me.token = randomString("0123456789abcdef", 32);
        return ok().put("id_user", me.idUser).put("bearer", me.token).put("id_room", me.idRoom);
    }

    private boolean roomTaken(String idRoom) {
        for (Member m : users.values())
            if (m.idRoom.equals(idRoom))
                return true;
        return false;
    }

    /**
     * In a push, id_user_cible holds the sender's id, so the receiver knows who it came from.
     */
    private HashMap<String, String> pushFrom(Member from, String type) {
        HashMap<String, String> push = new HashMap<>();
        push.put("type", type);
        push.put("id_user_cible", from.idUser);
        return push;
    }

    private String relation(Member a, Member b) {
        // Compared as numbers, so "10" and "9" give "9-10"; a string comparison would have put
        // "10" first.
        return Integer.parseInt(a.idUser) < Integer.parseInt(b.idUser) ? a.idUser + "-" + b.idUser : b.idUser + "-" + a.idUser;
    }

    /**
     * Writes the push on the user's open channel, or queues it for users/sync_notifs.
     */
    private synchronized void push(Member m, HashMap<String, String> values) {
        JSONObject push = new JSONObject(values);
        if (m.pushSocket != null) {
            try {
                OutputStream out = m.pushSocket.getOutputStream();
                out.write((push.toString() + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                return;
            } catch (IOException e) {
                closePush(m);
            }
        }
        m.notifs.add(push);
    }

    /**
     * Only a current token opens a channel, and it replaces any earlier channel of the same user.
     * If a write throws, the queue is not cleared and pushSocket is not set, and handle closes the
     * socket.
     */
    private synchronized boolean openPush(Socket socket, String token) throws IOException {
        for (Member m : users.values()) {
            if (token.length() > 0 && token.equals(m.token)) {
                closePush(m);
                OutputStream out = socket.getOutputStream();
                // No length and no chunks: the body ends when the channel closes. (The JDK's chunked
                // reader holds a lock while it blocks, so the app could not close the channel.)
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json; charset=utf-8\r\n"
                        + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                // Pushes queued while the phone had no channel are handed over on it.
                for (JSONObject push : m.notifs)
                    out.write((push.toString() + "\n").getBytes(StandardCharsets.UTF_8));
                m.notifs.clear();
                out.flush();
                m.pushSocket = socket;
                return true;
            }
        }
        return false;
    }

    /**
     * The app sends nothing more on its push request, so a read returns only when it closes the
     * channel; the channel is then dropped at once and later pushes are queued.
     */
    private void waitForClose(Socket socket, InputStream in) {
        try {
            while (in.read() >= 0) {
            }
        } catch (IOException e) {
            // closed
        }
        // Only a member still holding this exact socket is cleared, so a channel that a newer one
        // replaced, or that losePushChannels forgot, leaves the current state untouched.
        synchronized (this) {
            for (Member m : users.values())
                if (m.pushSocket == socket)
                    closePush(m);
        }
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every caller holds the server's lock. Calling it with no channel open does nothing.
     */
    private void closePush(Member m) {
        if (m.pushSocket == null)
            return;
        try {
            m.pushSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        m.pushSocket = null;
    }

    private void respond(Socket socket, int status, JSONObject answer) throws IOException {
        byte[] data = answer.toString().getBytes(StandardCharsets.UTF_8);
        // Only 200, 401 and 404 are ever passed in, and any status other than 200 or 401 is
        // labelled "Not Found".
        String reason = status == 200 ? "OK" : status == 401 ? "Unauthorized" : "Not Found";
        OutputStream out = socket.getOutputStream();
        // Content-Length counts the UTF-8 bytes, not the characters.
        out.write(("HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: application/json; charset=utf-8\r\n"
                + "Content-Length: " + data.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.flush();
    }

    /**
     * Reads bytes up to '\n' and drops every '\r'. At the end of the stream it returns what it
     * has, possibly "", which also ends the header loop.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r')
                line.write(c);
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * "a=1&b&=x" gives a="1", b="" and an empty key holding "x". URLDecoder turns '+' into a
     * space, a bad '%' escape throws to handle's catch, and a repeated key keeps its last value.
     */
    private static void parseForm(String form, HashMap<String, String> params) throws IOException {
        for (String pair : form.split("&")) {
            if (pair.length() == 0)
                continue;
            int i = pair.indexOf('=');
            String key = URLDecoder.decode(i >= 0 ? pair.substring(0, i) : pair, "UTF-8");
            params.put(key, i >= 0 ? URLDecoder.decode(pair.substring(i + 1), "UTF-8") : "");
        }
    }

    private String randomString(String alphabet, int length) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++)
            s.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return s.toString();
    }

    // The date form the app's chat reads: UTC "yyyy-MM-dd HH:mm:ss".
    private static String now() {
        // A new formatter on each call, since SimpleDateFormat instances are not safe to share
        // between threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("answer", "OK");
    }

    private static JSONObject no(String msg) throws Exception {
        return new JSONObject().put("answer", "NO").put("msg", msg);
    }

    private static JSONObject loginNeeded() throws Exception {
        return no("Login needed");
    }
}
