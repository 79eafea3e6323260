/*
 * Stand-in for the SwipeRevealLayout library's ViewBinderHelper (see SwipeRevealLayout): remembers
 * which rows are open by the id they are bound with, so a recycled row view shows its row's state.
 */
package com.chauthai.swipereveallayout;

import java.util.HashSet;
import java.util.Set;

public class ViewBinderHelper {

    private final Set<String> openIds = new HashSet<>();

    public void bind(SwipeRevealLayout layout, String id) {
        layout.stateListener = null;
        if (openIds.contains(id)) {
            layout.open(false);
        } else {
            layout.close(false);
        }
        layout.stateListener = opened -> {
            if (opened) {
                openIds.add(id);
            } else {
                openIds.remove(id);
            }
        };
    }
}
