// Stand-in for the igalata Bubble Picker library (no registry serves its OpenGL renderer): a
// scrolling view group that shows one round, tappable bubble per adapter item in wrapping rows
// of three; a tap on a bubble tells the listener the item was selected.
package com.igalata.bubblepicker.rendering;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.igalata.bubblepicker.BubblePickerListener;
import com.igalata.bubblepicker.adapter.BubblePickerAdapter;
import com.igalata.bubblepicker.model.BubbleGradient;
import com.igalata.bubblepicker.model.PickerItem;

import java.util.ArrayList;
import java.util.List;

public class BubblePicker extends FrameLayout {

    private static final int BUBBLES_PER_ROW = 3;
    private static final int MARGIN_DP = 8;

    private final LinearLayout rows;
    private final List<PickerItem> items = new ArrayList<PickerItem>();
    private int bubbleSizeDp = 60;
    private BubblePickerListener listener;

    public BubblePicker(Context context) {
        this(context, null);
    }

    public BubblePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        ScrollView scroll = new ScrollView(context);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        rows.setGravity(Gravity.CENTER_HORIZONTAL);
        scroll.addView(rows, new ScrollView.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Reads every item from the adapter right away and shows one bubble per item. */
    public void setAdapter(BubblePickerAdapter adapter) {
        items.clear();
        if (adapter != null) {
            int count = adapter.getTotalCount();
            for (int i = 0; i < count; i++) {
                items.add(adapter.getItem(i));
            }
        }
        buildBubbles();
    }

    /** Bubble diameter in dp. */
    public void setBubbleSize(int sizeDp) {
        bubbleSizeDp = sizeDp;
        buildBubbles();
    }

    public void setListener(BubblePickerListener listener) {
        this.listener = listener;
    }

    private int dp(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }

    private void buildBubbles() {
        rows.removeAllViews();
        LinearLayout row = null;
        for (int i = 0; i < items.size(); i++) {
            if (i % BUBBLES_PER_ROW == 0) {
                row = new LinearLayout(getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_HORIZONTAL);
                rows.addView(row, new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            row.addView(createBubble(items.get(i)));
        }
    }

    private View createBubble(final PickerItem item) {
        int size = dp(bubbleSizeDp);
        TextView bubble = new TextView(getContext());
        bubble.setGravity(Gravity.CENTER);
        bubble.setMaxLines(2);
        bubble.setTextSize(TypedValue.COMPLEX_UNIT_PX, size / 7f);
        bubble.setText(item.getTitle());
        bubble.setTextColor(item.getTextColor());
        if (item.getTypeface() != null) {
            bubble.setTypeface(item.getTypeface());
        }

        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        BubbleGradient gradient = item.getGradient();
        if (gradient != null) {
            circle.setOrientation(gradient.getDirection() == BubbleGradient.HORIZONTAL
                    ? GradientDrawable.Orientation.LEFT_RIGHT
                    : GradientDrawable.Orientation.TOP_BOTTOM);
            circle.setColors(new int[]{gradient.getStartColor(), gradient.getEndColor()});
        } else {
            circle.setColor(Color.GRAY);
        }
        bubble.setBackground(circle);

        Drawable icon = item.getIcon() != null ? item.getIcon() : item.getBackgroundImage();
        if (icon != null) {
            int iconSize = size * 2 / 5;
            icon.setBounds(0, 0, iconSize, iconSize);
            if (item.isIconOnTop()) {
                bubble.setCompoundDrawables(null, icon, null, null);
            } else {
                bubble.setCompoundDrawables(null, null, null, icon);
            }
        }

        int pad = size / 10;
        bubble.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        int margin = dp(MARGIN_DP);
        params.setMargins(margin, margin, margin, margin);
        bubble.setLayoutParams(params);

        bubble.setClickable(true);
        bubble.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every tap reports the item as selected again, and no bubble keeps a selected
                // state, unlike the library, where a tap toggles the bubble and a second tap calls
                // onBubbleDeselected.
                if (listener != null) {
                    listener.onBubbleSelected(item);
                }
            }
        });
        return bubble;
    }
}
