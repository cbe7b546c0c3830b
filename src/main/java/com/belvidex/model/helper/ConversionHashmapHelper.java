/*
 * Turns a JSONObject or a map of mixed values into a map of strings, keeping the keys unchanged.
 * The JSON version copies every key, and the map version copies only values of a few known types.
 */
package com.belvidex.model.helper;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ConversionHashmapHelper {



    public static HashMap<String, String> toHashMap(JSONObject object)  {
        HashMap<String, String> map = new HashMap<String, String>();
        Iterator keys = object.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            // If getString throws, the error is printed and the key is still stored, with a null
            // value.
            String value = null;
            try {
                value = object.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            map.put(key, value);
        }return map;
    }
    /**
     * Copies only String, Integer, Double and Float values and drops any other type or null. For
     * example, {a=3, b=true, c=2.5} becomes {a="3", c="2.5"}.
     */
    public static HashMap<String, String> toHashMap(HashMap<String, Object> hashMap)  {
        HashMap<String, String> map = new HashMap<String, String>();
        for(String s:hashMap.keySet()){
            if(hashMap.get(s) instanceof String) {
                map.put(s, (String) hashMap.get(s));
            }
            else  if(hashMap.get(s) instanceof Integer) {
                map.put(s,Integer.toString((Integer) hashMap.get(s)));
            }
            else  if(hashMap.get(s) instanceof Double) {
                map.put(s,Double.toString((Double) hashMap.get(s)));
            }
            else  if(hashMap.get(s) instanceof Float) {
                map.put(s,Float.toString((Float) hashMap.get(s)));
            }

        }return map;
    }
}
