/*
 * Defines each backend endpoint as an enum constant holding a path under BASE_URL and a Volley
 * method, and sends it either asynchronously through one shared queue (execute) or while blocking
 * the caller (executeSameThread). A caller configures a constant with routeParams and
 * duringTaskDo, then executes it with an input map that becomes parameters: getUrl puts them in
 * the query string for GET, and RequeteVolley returns them as params otherwise. Path, parameters,
 * indicator and busy flag are fields of the constant, shared by every caller of that route. A
 * logged-in async call answered NO with "Login needed" triggers tryToRelog.
 */
package com.belvidex.model.requete;

import android.content.Context;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;
import com.belvidex.MainActivity;
import com.belvidex.R;
import com.belvidex.model.SessionManager;
import com.belvidex.model.databases.DatabaseClients;
import com.belvidex.model.helper.AlertDialogHelper;
import com.belvidex.model.helper.ConversionHashmapHelper;
import com.belvidex.model.helper.ErrorHelper;
import com.belvidex.model.helper.StringHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

//backend
public enum Router{
    loginFB("users/login/facebook", Request.Method.POST),
    login("users/login", Request.Method.POST),
    loginGoogle("users/login/google", Request.Method.POST),
    updateFcmToken("users/fcmtoken", Request.Method.POST),
    updateLanguage("users/language", Request.Method.POST),
    syncNotifs("users/sync_notifs", Request.Method.GET),
    minversion("version/android/min", Request.Method.GET),
    helpChat("chat/help", Request.Method.POST),
    infoRoom("rooms/list", Request.Method.GET),
    leaveRoom("users/webrtc/leave",Request.Method.POST),
    offerSignal("users/webrtc/offer",Request.Method.POST),
    refuseInvitation("users/webrtc/offer/refuse",Request.Method.POST),
    answerSignal("users/webrtc/answer",Request.Method.POST),
    newIceCandidate("users/webrtc/icecandidate/new",Request.Method.POST),
    closeConnection("users/webrtc/close", Request.Method.POST),
    heartBeat("users/fcm/heartbeat",Request.Method.POST),
    sendInvitation("rooms/invitation",Request.Method.POST),
    acceptInvitation("rooms/invitation/accept",Request.Method.POST),
    deleteRelation("users/relation/delete",Request.Method.POST),
    detectChange("users/detection",Request.Method.POST),
    detectSMTHG("users/detection/notifs", Request.Method.POST),
    updateTimeTable("users/timetable/update", Request.Method.POST),
    batteryLow("users/battery/low",Request.Method.POST),
    memoryLow("users/memory/low",Request.Method.POST),
    limitVideos("users/videos/limit", Request.Method.POST),
    helpVideo("users/help/video", Request.Method.GET),
    deleteIceCandidate("users/webrtc/icecandidate/delete", Request.Method.POST);

    /**
     * One Volley queue for the async requests of every route, created by prepareQueue from the
     * context of the first call that needs it.
     */
    private static RequestQueue requestQueue;

    /**
     * Shared by all routes: cleared when a no-connection dialog opens and set again by that
     * dialog's callback, so failures arriving while it is open do not open another.
     */
    private static boolean shouldDisplayInternetWarning = true;

    private String route;
    public int method;
    /**
     * Path after routeParams substitution; it stays in place for later executes of the route until
     * routeParams is called again.
     */
    private String routeWithParam;
    /**
     * Last URL built by getUrl, without any query string; the async callbacks read it for their
     * log messages.
     */
    private String url;
    /**
     * Read once when the enum is initialised, from the belvidex.base_url system property or the
     * default; it must end with "/" because routes are concatenated to it directly.
     */
    public static final String BASE_URL = System.getProperty("belvidex.base_url", "https://api.example/beta/testroutes/");
    private Router(String route, int method)
    {
        this.route = route;
        this.method = method;
        this.routeWithParam = new String(route);
    }

    /**
     * Replaced on each execute or executeSameThread; getUrl reads it for GET query strings and
     * RequeteVolley returns it from getParams.
     */
    public HashMap<String, String> parameters = new HashMap<>();
    /**
     * Stays set on the constant across calls, so a route keeps the indicator from its last
     * duringTaskDo call.
     */
    public DuringTaskDo duringTaskDo = DuringTaskDo.nothing;
    /**
     * True while the route is idle: execute sets it false when it sends, and the response or error
     * listener sets it back; executeSameThread leaves it alone.
     */
    public AtomicBoolean hasFinishedWork = new AtomicBoolean(true);

    private static void prepareQueue(Context context)
    {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context);
    }

    /**
     * Rebuilds url from BASE_URL and the current path on each call. For GET it appends the
     * parameters as a URL-encoded query, so {q: "a b"} on path "x" gives BASE_URL + "x?q=a+b".
     * Other methods get the bare URL.
     */
    public String getUrl()
    {
        url = BASE_URL + routeWithParam;
        if(method == Request.Method.GET) {
            String urlt = new String(url);
            int i = 0;
            // The first key gets "?" and the rest "&", in HashMap iteration order rather than
            // insertion order.
            for (String key : parameters.keySet()) {
                if (i == 0) {
                    urlt += "?";
                    try {
                        urlt += key + "=" + URLEncoder.encode(parameters.get(key), "UTF-8");
                    }
                    catch (UnsupportedEncodingException e){
                        e.printStackTrace();
                        urlt += key + "=" + parameters.get(key) ;
                    }

                } else {
                    try {
                        urlt += "&" + key + "=" + URLEncoder.encode(parameters.get(key), "UTF-8");
                    }
                    catch (UnsupportedEncodingException e){
                        e.printStackTrace();
                        urlt += "&" + key + "=" + parameters.get(key);
                    }
                }
                i++;
            }
            ErrorHelper.logError("url modification for get", urlt);
            return urlt;
        }
        return url;
    }

    public Router routeParams(String[] params)
    {
        routeWithParam = new String(route);
        for (int i = 0; i < params.length; i++)
            routeWithParam = StringHelper.replaceOnce("*", params[i], routeWithParam);
        return this;
    }


    /**
     * Closes whatever indicator the route used before switching, so a spinner left from an earlier
     * call does not stay open.
     */
    public Router duringTaskDo(DuringTaskDo duringTaskDo)
    {
        this.duringTaskDo.finished();
        this.duringTaskDo = duringTaskDo;
        return this;
    }

    /**
     * Synchronized on the constant, so two threads executing the same route run this setup one
     * after the other; the request itself completes later in Volley's callbacks.
     */
    synchronized public void execute(final Context context, final HashMap<String, Object> input, final ResponseRoute responseRoute)
    {
        // Waits for the route's previous async request, polling every 200 ms and blocking the
        // calling thread. After 25 polls (5000 ms) the flag is forced back to true and the new
        // request goes out anyway.
        int time = 0;
       while (!hasFinishedWork.get()) {
           try {
               Thread.sleep(200);
           } catch (InterruptedException e) {
               e.printStackTrace();
           }
           time += 200;
           if (time >= 5000)
               hasFinishedWork.set(true);
       }

        // Set before the queue is touched, because RequeteVolley's constructor calls getUrl, which
        // reads these parameters for GET routes.
        parameters = ConversionHashmapHelper.toHashMap(input);
        hasFinishedWork.set(false);
        if (this == Router.offerSignal)
            ErrorHelper.logError("hasFinsied set to false");
        // Records which login method the session last used; tryToRelog logs this value before it
        // logs in again.
        if(this == loginFB){
            SessionManager.getSession(context).setString("type_login","type_fb");
        }
        if (this == loginGoogle){
            SessionManager.getSession(context).setString("type_login","type_google");
        }
        if (this == login){
            SessionManager.getSession(context).setString("type_login","type_simple");
        }
        prepareQueue(context);
        duringTaskDo.start(context);
        if (duringTaskDo == DuringTaskDo.progressDial)
            ErrorHelper.logError("debut request async avec progressDial", getUrl());
        else
            ErrorHelper.logError("debut request async", getUrl());
        requestQueue.add(new RequeteVolley(context, this, parameters, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    ErrorHelper.logError("retour asyncc ", response + " " + url);
                    // Marked finished before parsing, so a malformed body still frees the route
                    // and closes the indicator.
                    hasFinishedWork.set(true);
                    if (Router.this == Router.offerSignal)
                        ErrorHelper.logError("hasFinsied set to true");
                    duringTaskDo.finished();
                    // A body that is not JSON throws here; the catch only logs it, and
                    // responseRoute is not called.
                    JSONObject object = new JSONObject(response);
                    responseRoute.onResponseJSON(object);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    ErrorHelper.logError("error response " + url, e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // An error frees the route too, so the next execute does not wait out the 5000 ms.
                hasFinishedWork.set(true);
                // A NetworkError means no answer from the server. The warning dialog appears only
                // for a MainActivity, when no other warning is open and the client table is empty.
                if (error instanceof NetworkError) {
                    if (context instanceof MainActivity && shouldDisplayInternetWarning) {
                        //si on a pas de liste de clients affichées
                        DatabaseClients mDatabaseHelper = new DatabaseClients(context);
                        if (mDatabaseHelper.numberOfRows() <= 0) {
                            shouldDisplayInternetWarning = false;
                            // The callback re-enables the warning for later failures.
                            AlertDialogHelper.createAlertDialogNoInputDrawable(context, new Callable() {
                                        @Override
                                        public Object call() throws Exception {
                                            shouldDisplayInternetWarning = true;
                                            return null;
                                        }
                                    }, context.getString(R.string.connexionproblemetryagain),
                                    context.getString(R.string.ok),
                                    false, context.getString(R.string.informations), SweetAlertDialog.ERROR_TYPE);
                        }
                    }
                }
                duringTaskDo.finished();
                try {
                    // error.networkResponse is null when the server gave no answer, and the
                    // resulting exception lands in the catch. So responseRoute is called only for
                    // error bodies that parse as JSON.
                    String panswer = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers, "utf-8"));
                    ErrorHelper.logError("error requete", panswer);
                    responseRoute.onResponseJSON(new JSONObject(panswer));
                    // Only a logged-in session checks for an expired login; the body is parsed a
                    // second time for that check.
                    if(SessionManager.getSession(context).getIsLogged()){
                        checkIfShouldRelog(context, new JSONObject(panswer), responseRoute);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }));
    }

    /**
     * Blocks the caller until the callback has run, so it must not be called on the main thread or
     * on Volley's delivery thread. A request that fails without an answer is thrown to the caller.
     */
    public void executeSameThread(final Context context, HashMap<String, Object> input, final ResponseRoute responseRoute)
    {
        // Neither waits for nor sets hasFinishedWork, so it can run while an async execute of the
        // same route is pending, sharing the same parameters field.
        parameters = ConversionHashmapHelper.toHashMap(input);
        prepareQueue(context);
        // The indicator is started on the UI thread only for a MainActivity. With any other
        // context it is never started, though the listeners still call finished.
        if(context instanceof MainActivity){
            ((MainActivity)context).runOnUiThread(new Runnable(){
                @Override
                public void run(){
                    duringTaskDo.start(context);
                }
            });
        }
        ErrorHelper.logError("debut request same thread", getUrl());
        // Starts with no permits, so the acquire below waits for the single release made by
        // whichever listener runs.
        final Semaphore semaphore = new Semaphore(0);
        // Lets the error thread hand a failed request back to this thread, which rethrows it after
        // the wait.
        final VolleyError[] failure = new VolleyError[1];
        // Uses a new queue rather than the shared one, so this request does not wait behind async
        // requests; it is stopped once the request is done.
        RequestQueue sameThreadQueue = Volley.newRequestQueue(context);
        sameThreadQueue.add(new RequeteVolley(context, this, parameters, new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                ErrorHelper.logError("retour same thread", getUrl() + response);
                duringTaskDo.finished();
                // Parsing and responseRoute run on a new thread rather than the delivery thread.
                // The release comes after responseRoute returns, so the caller resumes only once
                // the callback is done.
                Thread t = new Thread(new Runnable(){

                    @Override
                    public void run(){
                        try {
                            JSONObject json = new JSONObject(response);
                            responseRoute.onResponseJSON(json);

                            semaphore.release();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            ErrorHelper.logError("error same thread " + getUrl(), e.toString());
                            // Released on failure as well, so a bad body or a throwing callback
                            // does not leave the caller waiting forever.
                            semaphore.release();
                        }

                    }
                });
                t.start();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error)
            {

                // Unlike execute, this warning does not check the client table, and its callback
                // also recreates the app.
                if (error instanceof NetworkError) {
                    if (context instanceof MainActivity && shouldDisplayInternetWarning) {
                        shouldDisplayInternetWarning = false;
                        AlertDialogHelper.createAlertDialogNoInputDrawable(context, new Callable() {
                            @Override
                            public Object call() throws Exception {
                                shouldDisplayInternetWarning = true;
                                ((MainActivity)context).recreateApp();
                                return null;
                            }
                        },context.getString(R.string.connexionproblemetryagain),
                                context.getString(R.string.ok),
                                false, context.getString(R.string.informations), SweetAlertDialog.ERROR_TYPE);
                    }
                }
                duringTaskDo.finished();
                Thread t = new Thread(new Runnable(){
                    @Override
                    public void run() {
                        try {
                            // With no networkResponse this throws; the error is stored in failure,
                            // and executeSameThread rethrows it wrapped in a RuntimeException.
                            String response = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers, "utf-8"));
                            ErrorHelper.logError("error requete " + getUrl() + ":", response);
                            JSONObject json = new JSONObject(response);
                            responseRoute.onResponseJSON(json);
                            checkIfShouldRelogSameThread(context, new JSONObject(response), responseRoute);
                            semaphore.release();
                        } catch (final Exception e) {
                            e.printStackTrace();
                            failure[0] = error;
                            semaphore.release();
                        }
                    }
                });
                t.start();
            }
        }));
        try {
            // If interrupted, the wait ends early; failure is still unset, so the method returns
            // normally without the answer.
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Stops the private queue so its threads do not outlive this call.
        sameThreadQueue.stop();
        if (failure[0] != null)
            throw new RuntimeException(failure[0]);
    }



    /**
     * Matches the same NO and "Login needed" answer as checkIfShouldRelog but does not log in
     * again. It logs the route and, for a MainActivity context, sleeps 100 ms on the worker thread
     * that called it.
     */
    private void checkIfShouldRelogSameThread(Context context, JSONObject result, ResponseRoute responseRoute)
    {
        String answerCode = result.optString("answer");
        switch (answerCode) {
            case "NO":
                if (result.has("msg") && result.optString("msg").equals("Login needed")) {
                    ErrorHelper.logError("relog same thread route", getUrl());
                    if (context instanceof MainActivity) {
                        MainActivity mainActivity = (MainActivity) context;
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
        }
    }
    /**
     * A missing answer matches no case. Only answer "NO" together with msg "Login needed", as in
     * {"answer":"NO","msg":"Login needed"}, leads to tryToRelog.
     */
    private void checkIfShouldRelog(Context context, final JSONObject result, final ResponseRoute responseRoute)
    {
        String answerCode = result.optString("answer");
        switch (answerCode)
        {
            case "NO":
                if(result.has("msg") && result.optString("msg").equals("Login needed")){
                    ErrorHelper.logError("relog async route", getUrl());
                    tryToRelog(context, responseRoute);
                }
                break;
        }
    }

    /**
     * Logs in with the stored credentials and, on OK, re-runs this route with the input it was
     * executed with.
     */
    public void tryToRelog(final Context context, final ResponseRoute responseRoute){
        SessionManager sessionManager = SessionManager.getSession(context);
        // Credentials come from the session. The copy of parameters is taken now, so the re-run
        // uses this call's input even if the route is executed again before the login answers.
        HashMap<String, Object> loginParameters = SessionManager.getLoginParameters(context);
        ErrorHelper.logError("try to relog user with login",SessionManager.getSession(context).getString("type_login",""));
        final HashMap<String, Object> finalParameters = new HashMap<>(parameters);
        // Going through execute records the session's login type as simple, and
        // duringTaskDo(nothing) first closes any indicator login had.
        Router.login.duringTaskDo(DuringTaskDo.nothing).execute(context, loginParameters, new ResponseRoute() {
            @Override
            public void onResponseJSON(JSONObject json) {
                ErrorHelper.logError("try to relog user retour", json.toString());
                switch (json.optString("answer")) {
                    case "OK":
                        // Only an OK answer stores the new bearer, which RequeteVolley then sends,
                        // and re-runs this route with the same callback.
                        sessionManager.setString("accesstoken", json.optString("bearer"));
                        execute(context, finalParameters, responseRoute);
                        break;
                    case "NO":
                        if (context instanceof MainActivity) {
                        }
                        break;
                    default:
                        if (context instanceof MainActivity) {
                        }
                }
            }
        });
    }
        /**
         * Blocks until the login answers, whatever the answer.
         */
        public static void tryToRelogSameThread(final Context context){

        final Semaphore semaphore = new Semaphore(0);

        SessionManager sessionManager = SessionManager.getSession(context);
        HashMap<String, Object> loginParameters = SessionManager.getLoginParameters(context);
        // Blocks inside executeSameThread; if the login fails without a readable body, its
        // RuntimeException leaves this method before the wait below.
        Router.login.duringTaskDo(DuringTaskDo.nothing).executeSameThread(context, loginParameters, new ResponseRoute() {
            @Override
            public void onResponseJSON(JSONObject json) {
                switch (json.optString("answer")) {
                    case "OK":
                        // The OK release happens on yet another thread, so executeSameThread may
                        // return first; the acquire below waits for it.
                        Thread t = new Thread(new Runnable(){
                            @Override
                            public void run(){
                                try {
                                    semaphore.release();
                                }
                                catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });
                        t.start();
                        break;
                    case "NO":
                        if (context instanceof MainActivity) {
                            try {
                                semaphore.release();
                            }
                            catch (Exception e){
                                ErrorHelper.logError("error login router",e.toString());
                            }
                        }
                        else
                            semaphore.release();
                        break;
                    default:
                        semaphore.release();
                        break;
                }
            }
        });
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
