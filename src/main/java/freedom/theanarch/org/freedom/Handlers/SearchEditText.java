/*
 * An EditText that accepts no drag and drop. The four constructors pass straight through, so it
 * can be built in code or inflated from layouts.
 */
package freedom.theanarch.org.freedom.Handlers;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.widget.EditText;

public class SearchEditText extends EditText {

    public SearchEditText(Context context) {
        super(context);
    }

    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public SearchEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    /**
     * Returning false when a drag starts tells the framework that this view takes no drop, so it
     * gets no further events for that drag.
     */
    @Override
    public boolean onDragEvent(DragEvent event) {
        return false;
    }
}
