// Stand-in for Cloud Firestore's DocumentSnapshot (see FirebaseFirestore): fields as a map, lists
// as ArrayList.
package com.google.firebase.firestore;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DocumentSnapshot {
    private final JSONObject mDocument;

    DocumentSnapshot(JSONObject document) {
        mDocument = document;
    }

    public boolean exists() {
        return mDocument != null;
    }

    /**
     * For a missing document this throws, whereas Firestore returns null; nested objects also stay
     * JSONObject here.
     */
    public Map<String, Object> getData() {
        Map<String, Object> data = new HashMap<String, Object>();
        for (Iterator<String> keys = mDocument.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = mDocument.opt(key);
            if (value instanceof JSONArray) {
                ArrayList<Object> list = new ArrayList<Object>();
                for (int i = 0; i < ((JSONArray) value).length(); i++) {
                    list.add(((JSONArray) value).opt(i));
                }
                value = list;
            }
            data.put(key, value);
        }
        return data;
    }
}
