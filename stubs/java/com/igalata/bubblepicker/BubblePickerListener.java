// Stand-in for the igalata Bubble Picker library (no registry serves it): callbacks for taps on
// the picker's bubbles.
package com.igalata.bubblepicker;

import com.igalata.bubblepicker.model.PickerItem;

public interface BubblePickerListener {

    void onBubbleSelected(PickerItem item);

    void onBubbleDeselected(PickerItem item);
}
