/*
 * Parses a reply text into a list of lists of Result entries, keeping the reply's nesting and
 * order.
 */
package com.evvetia.tv.remote.control.sonysmart.ui.main.sony;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A reply of the TV's /sony/system interface: {"result":[[{...},...],...],"id":N}. */
public class SystemResponse {

    private final List<List<Result>> result = new ArrayList<>();

    public static SystemResponse parse(String json) throws JSONException {
        SystemResponse response = new SystemResponse();
        // A missing or non-array "result", an inner element that is not an array, or an entry that
        // is not an object throws JSONException from the getters.
        JSONArray lists = new JSONObject(json).getJSONArray("result");
        for (int i = 0; i < lists.length(); i++) {
            List<Result> entries = new ArrayList<>();
            JSONArray list = lists.getJSONArray(i);
            for (int j = 0; j < list.length(); j++) {
                JSONObject entry = list.getJSONObject(j);
                // An entry without function or value keeps null for it.
                entries.add(new Result(entry.optString("function", null), entry.optString("value", null)));
            }
            response.result.add(entries);
        }
        return response;
    }

    public List<List<Result>> getResult() {
        return result;
    }
}
