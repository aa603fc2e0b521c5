/*
 * Checks that the adapter's suggestions follow the text typed into an EmailView, and that its
 * filter reports the view's own list instead of matching the constraint it is given. filteredCount
 * runs the filter and then pumps the main looper until the listener has been called, because the
 * count is published on that thread.
 */
package com.lenovo.homecloudpad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.Filter;

import com.lenovo.homecloudpad.view.EmailView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AutoTextViewAdapterTest {

    /** Filters for the constraint and gives the count the drop-down is told, once published. */
    private static int filteredCount(AutoTextViewAdapter adapter, String constraint) throws InterruptedException {
        final List<Integer> counts = new ArrayList<Integer>();
        adapter.getFilter().filter(constraint, new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                counts.add(count);
            }
        });
        // Up to 200 rounds of 5 ms, about one second, idling the main looper each time so the
        // filter's result is delivered. If no result arrives, get(0) throws.
        for (int i = 0; i < 200 && counts.isEmpty(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return counts.get(0);
    }

    @Test
    public void suggestionsFollowTheTypedTextAndTheFilterPassesThemThrough() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        EmailView view = new EmailView(context);
        AutoTextViewAdapter adapter = new AutoTextViewAdapter(context, 10);
        view.setAdapter(adapter);

        view.setText("bob");
        assertEquals(3, adapter.getCount());
        assertEquals("bob@vendor.example", adapter.getItem(0));
        assertEquals("bob@gmail.com", adapter.getItem(2));
        // The filter keeps the view's own list, whatever the constraint.
        assertEquals(3, filteredCount(adapter, "x"));

        // Once the domain part has been started, only the matching suggestion is left. A domain
        // that matches nothing, as in the last case, leaves the adapter empty.
        view.setText("bob@ho");
        assertEquals(1, filteredCount(adapter, "bob@ho"));
        assertEquals("bob@hotmail.com", adapter.getItem(0));
        // The second constructor argument appears as the left padding of each row.
        assertEquals(10, adapter.getView(0, null, null).getPaddingLeft());

        view.setText("bob@q");
        assertEquals(0, filteredCount(adapter, "bob@q"));
        assertEquals(0, adapter.getCount());
    }
}
