// Stand-in for com.aspsine.swipetoloadlayout.SwipeTrigger (SwipeToLoadLayout, 1.0.x API), which no
// registry here serves: the hooks a header gets while it is swiped out and back.
package com.aspsine.swipetoloadlayout;

public interface SwipeTrigger {

    void onPrepare();

    void onSwipe(int y, boolean isComplete);

    void onRelease();

    void onComplete();

    void onReset();
}
