/*
 * A Volley StringRequest built from a Router constant: the route supplies the method and URL, and
 * the parameter map is returned as the request's params. Each request carries the session's bearer
 * token when a context is given. Caching is off and a custom retry policy applies.
 */
package com.belvidex.model.requete;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.belvidex.model.SessionManager;

import java.util.HashMap;
import java.util.Map;

public class RequeteVolley extends StringRequest {

    private HashMap<String,String> parameters;
    private Router router;
    private Context context;

    public RequeteVolley(Context context, Router router, HashMap<String, String> parameters, Response.Listener<String> listener, Response.ErrorListener errorListener)
    {
        // router.getUrl() runs here, so for GET the query string reflects the router's parameters
        // at construction time.
        super(router.method, router.getUrl(), listener, errorListener);
        setShouldCache(false);
        this.context = context;
        this.router = router;
        this.parameters = parameters;
        // 10000 ms timeout and one retry; with multiplier 1.0 the timeout grows by itself, so the
        // retry waits up to 20000 ms.
        setRetryPolicy(new DefaultRetryPolicy(5000 * 2,
                1,
                1.0f));
    }

    @Override
    protected Response parseNetworkResponse(NetworkResponse response) {
        return super.parseNetworkResponse(response);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Copied into a new HashMap so the token can be added even when the parent's map cannot be
        // modified.
        Map<String, String>  params = new HashMap<String, String>(super.getHeaders());
        SessionManager session = null;
        if (context != null) {
            session = SessionManager.getSession(context);
        }
        if (session != null)
            params.put("Authorization", "Bearer "+session.getString("accesstoken", ""));
        return params;
    }

    @Override
    public Map<String, String> getParams() {
        return parameters;
    }
}
