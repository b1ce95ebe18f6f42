package com.solvito.cloud.offline;

import android.util.Log;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class Test {
    public String convertStringToObject(String str) {
        Object object = null;
        JSONParser parser = new JSONParser();
        try {
            // The input is JSON text wrapped in a JSON string literal: the first parse yields the
            // inner text, the second the object.
            String oldString = (String) parser.parse(str);
            object = parser.parse(oldString);
        } catch (Exception e) {
            Log.e("error", e.toString());
        }
        // Text that does not parse to a wrapped object gives null, so readJSONObject returns no data.
        return object instanceof JSONObject ? ((JSONObject) object).toString() : null;
    }
}
