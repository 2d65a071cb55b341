/*
 * Runs ModelCacheManager against an Item model whose creator names the table "item" and three
 * columns. getDate and isNotify copy the date and notify fields, while DATE stores the date
 * negated. The tests show three things: the order, where and limit strings given to getModelList
 * reach the query as written, putModel replaces a row with the same id, and an empty or cleared
 * table reads back as null.
 */
package by.eltafen.android.common.cache.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;

import by.eltafen.android.common.CoreApplication;
import by.eltafen.android.common.cache.model.ICacheModel;
import by.eltafen.android.common.http.json.BaseModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = CoreApplication.class)
public class ModelCacheManagerTest {

    public static class Item extends BaseModel implements ICacheModel {

        public static final BaseModel.ICreator<Item> MODEL_CREATOR = new BaseModel.Creator<Item>() {
            @Override
            public Item create(JSONObject json) {
                return new Item(json);
            }

            @Override
            public String getTableName() {
                return "item";
            }

            @Override
            public String[] getColumns() {
                return new String[]{"getDate INTEGER", "isNotify INTEGER", "DATE INTEGER"};
            }

            @Override
            public void putColumns(Item item, ContentValues values) {
                values.put("getDate", item.getLong("date"));
                // Booleans are stored as 1 and 0, so where clauses such as isNotify = 1 can test
                // them.
                values.put("isNotify", item.getBoolean("notify") ? 1 : 0);
                // Negating the date makes ascending DATE mean newest first. Dates 100, 300 and 200
                // become -100, -300 and -200, so DATE ASC gives ids 2, 3, 1, the same as getDate
                // desc.
                values.put("DATE", -item.getLong("date"));
            }
        };

        Item(JSONObject json) {
            super(json);
        }

        static Item of(long id, long date, boolean notify) {
            // getID reads the id field set here, and putModel replaces rows by that id.
            Item item = new Item(null);
            item.put("id", id);
            item.put("date", date);
            item.put("notify", notify);
            return item;
        }

        @Override
        public long getID() {
            return getLong("id");
        }
    }

    private final ModelCacheManager cache = new ModelCacheManager(RuntimeEnvironment.getApplication());

    /**
     * Takes a raw list because getModelList is used untyped here; each element is cast to Item.
     */
    private static List<Long> ids(List models) {
        List<Long> ids = new ArrayList<Long>();
        for (Object model : models) {
            ids.add(((Item) model).getID());
        }
        return ids;
    }

    @Test
    public void queriesTakeTheAppsSqlAsGiven() {
        // An empty table reads back as null rather than an empty list.
        assertNull(cache.getModelList(Item.MODEL_CREATOR));
        cache.putModelList(Arrays.asList(Item.of(1, 100, true), Item.of(2, 300, false), Item.of(3, 200, false)));

        assertEquals(Arrays.asList(2L, 3L, 1L), ids(cache.getModelList(Item.MODEL_CREATOR, "getDate desc", null, null)));
        // With 1 and 1 as the last two arguments, one row is skipped and one returned: id 3, the
        // second by date.
        assertEquals(Arrays.asList(3L), ids(cache.getModelList(Item.MODEL_CREATOR, "getDate desc", "1", "1")));
        assertEquals(Arrays.asList(2L, 3L, 1L), ids(cache.getModelList(Item.MODEL_CREATOR, "DATE ASC", null, null)));
        // In the six-argument form the where clause comes first and the order last. Only ids 2 and
        // 3 have notify false, and ascending date puts 3 (200) before 2 (300).
        assertEquals(Arrays.asList(3L, 2L), ids(cache.getModelList(Item.MODEL_CREATOR, "isNotify = 0", null, null, null, "getDate asc")));
    }

    @Test
    public void putReplacesByIdAndClearDataEmpties() throws Exception {
        cache.putModel(Item.of(1, 100, false));
        // Same id 1, so this replaces the first row: date 500, and the isNotify column is now 1.
        cache.putModel(Item.of(1, 500, true));
        assertEquals(Arrays.asList(1L), ids(cache.getModelList(Item.MODEL_CREATOR)));
        assertEquals(500L, ((Item) cache.getModelById(Item.MODEL_CREATOR, 1L)).getJSONObject().getLong("date"));
        assertEquals(Arrays.asList(1L), ids(cache.getModelList(Item.MODEL_CREATOR, "isNotify = 1", null, null, null, null)));
        assertNull(cache.getModelById(Item.MODEL_CREATOR, 2L));

        // Clearing the table makes the list read return null again.
        cache.clearData(Item.MODEL_CREATOR);
        assertNull(cache.getModelList(Item.MODEL_CREATOR));
    }

}
