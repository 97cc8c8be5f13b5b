/*
 * A plain View subclass that adds no behavior; each constructor forwards to the matching View
 * constructor.
 */
package free.vpn.proxy.secure.dialogs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class TestView extends View {
    public TestView(Context context) {
        super(context);
    }

    /**
     * This attribute-set form is the one that layout inflation uses when the view appears in XML.
     */
    public TestView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TestView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TestView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
