/*
 * Turns JSON text into nested HashMaps and Vectors by recursing through org.json values; array
 * order is kept, while object key order is not, as HashMap has none. Scalars come back as org.json
 * parsed them.
 */
package net.pritenia.adaptation.elements;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class MHJSON {
    /** JSON text to Java: objects become Maps, arrays Vectors, null null. */
    public static class JSON2Java {
        /** Throws when the text is not a JSON object. */
        public Map<Object, Object> getMap(String aJson) throws Exception {
            return map(new JSONObject(aJson));
        }

        private Map<Object, Object> map(JSONObject aObj) throws Exception {
            Map<Object, Object> m = new HashMap<Object, Object>();
            for (Iterator<String> i = aObj.keys(); i.hasNext();) {
                String k = i.next();
                m.put(k, value(aObj.get(k)));
            }
            return m;
        }

        private Object value(Object aValue) throws Exception {
            if (aValue instanceof JSONObject)
                return map((JSONObject) aValue);
            if (aValue instanceof JSONArray) {
                Vector<Object> v = new Vector<Object>();
                for (int i = 0; i < ((JSONArray) aValue).length(); i++)
                    v.add(value(((JSONArray) aValue).get(i)));
                return v;
            }
            // JSONObject.NULL is a sentinel object, not Java null, so it is swapped here; any
            // other scalar is returned unchanged.
            return aValue == JSONObject.NULL ? null : aValue;
        }
    }
}
