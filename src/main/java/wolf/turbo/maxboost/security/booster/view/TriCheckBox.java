/*
 * An ImageView that shows one of three check states by swapping drawables; a click toggles between
 * checked and unchecked and tells an optional listener. XML attributes can replace the drawables
 * and set the starting state, and the half state is reached only through setCheckStatus or that
 * attribute.
 */
package wolf.turbo.maxboost.security.booster.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

import wolf.turbo.maxboost.security.booster.R;

public class TriCheckBox extends ImageView {
    // Status 1 = checked, 2 = half checked, 3 = unchecked
    private Map<Integer, Integer> statusDrawables = new HashMap<Integer, Integer>() {{
        put(1, R.drawable.ic_checkbox_on);
        put(2, R.drawable.ic_checkbox_half);
        put(3, R.drawable.ic_checkbox_off);
    }};


    /**
     * Starts unchecked; built without attributes, it shows no image until setCheckStatus or a
     * click.
     */
    private int checkStatus = 3;

    private OnStatusChangedListener listener;

    public interface OnStatusChangedListener {
        void onStatusChanged(TriCheckBox triCheckBox, int previousStatus, int nextStatus);
    }

    public void setListener(OnStatusChangedListener listener) {
        this.listener = listener;
    }

    public TriCheckBox(Context context) {
        super(context);
        initAttributes(context, null, 0);
    }

    public TriCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }


    public TriCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    public void setCheckStatus(int checkStatus) {
        // Updates the image without notifying the listener; the status must be a key of
        // statusDrawables, 1 to 3.
        this.checkStatus = checkStatus;
        setImageResource(statusDrawables.get(this.checkStatus));
    }

    public int getCheckStatus() {
        return checkStatus;
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TriCheckBox, defStyleAttr, 0);
            if (typedArray != null) {
                int checkOnRes = typedArray.getResourceId(R.styleable.TriCheckBox_tcb_checked, R.drawable.ic_checkbox_on);
                int checkHalfRes = typedArray.getResourceId(R.styleable.TriCheckBox_tcb_half, R.drawable.ic_checkbox_half);
                int checkOffRes = typedArray.getResourceId(R.styleable.TriCheckBox_tcb_unchecked, R.drawable.ic_checkbox_off);
                // Attribute drawables replace the map entries, so every later state change uses
                // them; absent attributes fall back to the default drawables.
                statusDrawables.put(1, checkOnRes);
                statusDrawables.put(2, checkHalfRes);
                statusDrawables.put(3, checkOffRes);

                checkStatus = typedArray.getInteger(R.styleable.TriCheckBox_tcb_status, 3);
                typedArray.recycle();
                setImageResource(statusDrawables.get(checkStatus));
            }
        }
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int previousStatus = checkStatus;
                // Checked goes to unchecked; unchecked and half both go to checked, so a click
                // never gives the half state.
                if (1 == checkStatus) {
                    checkStatus = 3;
                } else if (3 == checkStatus || 2 == checkStatus) {
                    checkStatus = 1;
                }
                // The listener runs after the status field changes but before the image is
                // swapped.
                if (listener != null) {
                    listener.onStatusChanged(TriCheckBox.this, previousStatus, checkStatus);
                }
                setImageResource(statusDrawables.get(checkStatus));
            }
        });
    }
}
