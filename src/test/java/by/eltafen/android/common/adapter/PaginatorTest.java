/*
 * Checks how Paginator turns list scroll events into page requests. It uses an adapter over a
 * three-item list and a Paginator subclass that records every nextPage, load and addToList call in
 * calls. The scroll arguments are the first visible position, the visible count and the total
 * count. A page is requested once these reach the end, updateAdapter merges the page into the
 * adapter's own list, and an empty page stops further requests.
 */
package by.eltafen.android.common.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.database.DataSetObserver;
import android.widget.ListView;

import by.eltafen.android.common.CoreApplication;
import by.eltafen.android.common.XFragment;
import by.eltafen.android.common.http.json.BaseModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = CoreApplication.class)
public class PaginatorTest {

    @Test
    public void nearTheEndItStepsThenLoadsAndMergesEachPageUntilAnEmptyOne() {
        Context context = RuntimeEnvironment.getApplication();
        final List<String> calls = new ArrayList<String>();
        List<String> items = new ArrayList<String>(Arrays.asList("a", "b", "c"));
        AbstractAdapterWithViewHolder<String> adapter = new AbstractAdapterWithViewHolder<String>(context, android.R.layout.simple_list_item_1, items) {
            @Override
            public void init(ViewHolder holder, String item) {
            }
        };
        // Counts data-set notifications, so the test can see that one merged page notifies once.
        final int[] changes = {0};
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        Paginator<String> paginator = new Paginator<String>(new XFragment(), listView, adapter) {
            private int page;

            @Override
            public String nextPage() {
                calls.add("nextPage");
                // Pages are numbered p1, p2 and so on, one per call.
                return "p" + ++page;
            }

            @Override
            public void load(String pageItem) {
                calls.add("load " + pageItem);
            }

            @Override
            public BaseModel.ICreator<String> getModelCreator() {
                return null;
            }

            @Override
            public void addToList(List<String> list, List<String> add) {
                calls.add("add " + add);
                super.addToList(list, add);
            }
        };

        // 0 + 1 is short of the 3 items, so nothing is requested.
        paginator.onScroll(listView, 0, 1, 3);
        assertEquals(Collections.emptyList(), calls);
        // 1 + 2 reaches the total of 3 and requests p1; the identical second call asks for nothing
        // while p1 is out.
        paginator.onScroll(listView, 1, 2, 3);
        paginator.onScroll(listView, 1, 2, 3);
        assertEquals(Arrays.asList("nextPage", "load p1"), calls);

        // The page is appended to the adapter's original list object and reported through
        // addToList.
        paginator.updateAdapter(Arrays.asList("d"));
        assertSame(items, adapter.getList());
        assertEquals(Arrays.asList("a", "b", "c", "d"), items);
        assertEquals(1, changes[0]);

        // After the merge, 2 + 2 reaches the new total of 4 and requests p2.
        paginator.onScroll(listView, 2, 2, 4);
        // The empty page never reaches addToList, and the scroll after it requests no further
        // page.
        paginator.updateAdapter(Collections.<String>emptyList());
        paginator.onScroll(listView, 2, 2, 4);
        assertEquals(Arrays.asList("nextPage", "load p1", "add [d]", "nextPage", "load p2"), calls);
    }

}
