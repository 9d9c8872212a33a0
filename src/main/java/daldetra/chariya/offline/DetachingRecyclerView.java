/*
 * Removes and recycles the adapter's views by swapping in a null adapter each time the list leaves
 * the window, after the normal detach work.
 */
package daldetra.chariya.offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The true argument removes and recycles the existing item views along with dropping the
        // adapter.
        swapAdapter(null, true);
    }
}
