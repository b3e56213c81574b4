// Stand-in for com.aspsine.swipetoloadlayout.SwipeRefreshTrigger (SwipeToLoadLayout, 1.0.x API),
// which no registry here serves: the hook a refresh header gets when the refresh starts.
package com.aspsine.swipetoloadlayout;

public interface SwipeRefreshTrigger {

    void onRefresh();
}
