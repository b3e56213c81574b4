package app.util;

import android.content.res.Resources;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ViewUtils {

    /**
     * Convert the given dps to pixels that would have the same relative physical size on this device
     *
     * @param dp - dps to convert
     * @return integer pixels equivalent of dps
     */
    public static int dpToPx(int dp) {
        // The result is truncated toward zero. For example, 5 dp at density 2.75 is 13.75, which
        // becomes 13 px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * A method to measure the height of a list view when encapsulated within a scroll view
     *
     * @param listView  - list view to measure
     * @param maxHeight - the maximum list view height allowed
     * @return actual required height of the list view
     */
    public static int measureListViewHeight(ListView listView, int maxHeight) {

        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return 0;
        }

        int totalHeight = 0;
        // In UNSPECIFIED mode the width is only a hint, so items measure at their natural width.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < adapter.getCount(); i++) {
            // No view is offered for reuse: the list's own children are rows on screen, and
            // rebinding one here would show another position's data in it.
            View listItem = adapter.getView(i, null, listView);
            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }

        // Dividers sit only between items. For example, 3 items of 48 px with 2 px dividers give
        // 144 + 4 = 148. An empty list has no divider.
        totalHeight += listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
        if (totalHeight <= maxHeight) {
            return totalHeight;
        } else {
            return maxHeight;
        }
    }
}
