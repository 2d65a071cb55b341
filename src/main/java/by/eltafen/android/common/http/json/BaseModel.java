package by.eltafen.android.common.http.json;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Array;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A model kept as the JSON object it was read from; it travels in a Parcel as that JSON text.
 */
public abstract class BaseModel implements Parcelable {

    protected JSONObject jo;

    public BaseModel() {
        this(null);
    }

    public BaseModel(JSONObject jo) {
        setJO(jo);
    }

    public JSONObject getJSONObject() {
        return jo;
    }

    public void setJO(JSONObject jo) {
        this.jo = jo == null ? new JSONObject() : jo;
    }

    protected String getString(String name) {
        return jo.isNull(name) ? null : jo.optString(name);
    }

    protected Long getLong(String name) {
        return jo.isNull(name) ? null : jo.optLong(name);
    }

    protected Integer getInt(String name) {
        return jo.isNull(name) ? null : jo.optInt(name);
    }

    /**
     * True for JSON true or 1.
     */
    protected boolean getBoolean(String name) {
        return jo.optBoolean(name) || jo.optInt(name) == 1;
    }

    /**
     * Sets the value; null removes the key.
     */
    protected void put(String name, Object value) {
        if (value == null) {
            jo.remove(name);
            return;
        }
        try {
            jo.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(jo.toString());
    }

    /**
     * Makes models from JSON and describes their cache table: its name, and extra columns
     * ("name TYPE") filled by putColumns, which queries may sort and select on.
     */
    public interface ICreator<T> extends Parcelable.Creator<T> {

        T create(JSONObject json);

        String getTableName();

        String[] getColumns();

        void putColumns(T model, ContentValues values);

    }

    /**
     * An ICreator with no extra columns, reading models back from a Parcel.
     */
    public abstract static class Creator<T> implements ICreator<T> {

        @Override
        public T createFromParcel(Parcel source) {
            try {
                return create(new JSONObject(source.readString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public T[] newArray(int size) {
            return (T[]) Array.newInstance(create(new JSONObject()).getClass(), size);
        }

        @Override
        public String[] getColumns() {
            return new String[0];
        }

        @Override
        public void putColumns(T model, ContentValues values) {
        }

    }

}
