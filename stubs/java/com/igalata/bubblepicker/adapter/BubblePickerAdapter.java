// Stand-in for the igalata Bubble Picker library (no registry serves it): supplies the picker's
// items by position.
package com.igalata.bubblepicker.adapter;

import com.igalata.bubblepicker.model.PickerItem;

public interface BubblePickerAdapter {

    int getTotalCount();

    PickerItem getItem(int position);
}
