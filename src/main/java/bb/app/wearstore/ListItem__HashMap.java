/*
 * Wraps one item's fields as a name-to-string map held by reference. getItemParams returns null
 * for an absent name, and setItemParam returns the value just stored.
 */
package bb.app.wearstore;

import java.util.HashMap;

public class ListItem__HashMap {
    HashMap<String, String> params;

    public ListItem__HashMap(HashMap<String, String> params){
        this.params = params;
    }

    public String getItemParams(String param) {
        return this.params.get(param);
    }

    public String setItemParam(String key, String value){
        this.params.put(key, value);

        return this.params.get(key);
    }
}
