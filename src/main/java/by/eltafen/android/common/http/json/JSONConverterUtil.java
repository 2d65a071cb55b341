package by.eltafen.android.common.http.json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns JSON arrays into model lists.
 */
public class JSONConverterUtil {

    public static <T> List<T> convertArrayToList(JSONArray array, BaseModel.ICreator<T> creator) {
        return convertArrayToList(0, array, creator);
    }

    /**
     * Converts the JSON objects from index start on; other elements are skipped. A null array
     * gives null.
     */
    public static <T> List<T> convertArrayToList(int start, JSONArray array, BaseModel.ICreator<T> creator) {
        if (array == null) {
            return null;
        }
        List<T> list = new ArrayList<T>();
        for (int i = start; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null) {
                list.add(creator.create(json));
            }
        }
        return list;
    }

}
