// Stand-in for chthai64's ViewBinderHelper: keeps each row's open state by id, so a recycled
// SwipeRevealLayout shows the state of the row it is bound to.
package com.chauthai.swipereveallayout;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * None of these methods takes a lock, unlike the library's helper, which changes its maps inside a
 * synchronized block.
 */
public class ViewBinderHelper {
    private final Map<String, Boolean> openStates = new HashMap<>();
    private final Map<String, SwipeRevealLayout> layouts = new HashMap<>();
    private final Set<String> lockedIds = new HashSet<>();
    private boolean openOnlyOne;

    public void bind(SwipeRevealLayout layout, String id) {
        if (layout.binderId != null && layouts.get(layout.binderId) == layout) {
            layouts.remove(layout.binderId);
        }
        layout.binder = this;
        layout.binderId = id;
        layouts.put(id, layout);
        layout.setLockDrag(lockedIds.contains(id));
        // An id bound for the first time gets no entry in openStates here, while the library
        // records it as closed.
        if (Boolean.TRUE.equals(openStates.get(id))) {
            layout.open(false);
        } else {
            layout.close(false);
        }
    }

    public void openLayout(String id) {
        openStates.put(id, true);
        SwipeRevealLayout layout = layouts.get(id);
        if (layout != null) {
            layout.open(true);
        } else if (openOnlyOne) {
            closeOthers(id);
        }
    }

    public void closeLayout(String id) {
        openStates.put(id, false);
        SwipeRevealLayout layout = layouts.get(id);
        if (layout != null) {
            layout.close(true);
        }
    }

    public void lockSwipe(String... ids) {
        lockedIds.addAll(Arrays.asList(ids));
        for (String id : ids) {
            SwipeRevealLayout layout = layouts.get(id);
            if (layout != null) {
                layout.setLockDrag(true);
            }
        }
    }

    public void setOpenOnlyOne(boolean openOnlyOne) {
        this.openOnlyOne = openOnlyOne;
    }

    /**
     * Called by a bound layout whenever it turns open or closed.
     */
    void onStateChanged(SwipeRevealLayout layout, boolean open) {
        openStates.put(layout.binderId, open);
        if (open && openOnlyOne) {
            closeOthers(layout.binderId);
        }
    }

    private void closeOthers(String openId) {
        for (Map.Entry<String, Boolean> entry : openStates.entrySet()) {
            if (entry.getValue() && !entry.getKey().equals(openId)) {
                entry.setValue(false);
                SwipeRevealLayout other = layouts.get(entry.getKey());
                if (other != null) {
                    other.close(true);
                }
            }
        }
    }
}
