package by.eltafen.android.vk.common.view.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ListView;

import by.eltafen.android.common.adapter.Paginator;

/**
 * View helpers.
 */
public class ViewUtils {

    /**
     * Makes the EditText searchFilterId (inside root) filter the adapter as the text changes; the
     * paginator of the list (@android:id/list) pages only while the text is empty. The restored
     * text, if any, is filled in and applied; watcher, if given, also hears the changes, and
     * clearButton, if given, empties the text.
     */
    public static void initSearchInput(View root, final Filterable adapter, final Paginator<?> paginator, String restoredText,
            final TextWatcher watcher, final View clearButton, int searchFilterId) {
        final EditText searchInput = (EditText) root.findViewById(searchFilterId);
        final ListView listView = (ListView) root.findViewById(android.R.id.list);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (listView != null && paginator != null) {
                    listView.setOnScrollListener(s.length() == 0 ? paginator : null);
                }
                adapter.getFilter().filter(s.toString());
            }
        });
        if (watcher != null) {
            searchInput.addTextChangedListener(watcher);
        }
        if (clearButton != null) {
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchInput.setText("");
                }
            });
        }
        if (restoredText != null && restoredText.length() > 0) {
            searchInput.setText(restoredText);
        }
    }
}
