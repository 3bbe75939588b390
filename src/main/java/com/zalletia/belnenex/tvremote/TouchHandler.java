/*
 * Listens to touches on one view and passes them to a CommandHanler. Each event first notifies the
 * optional down/up listener, then feeds a GestureDetector whose only acting callback sends long
 * presses. Next comes the optional position filter, and finally the event is sent as a raw touch
 * unless RemoteMainActivityPro reports its paint overlay as visible.
 */
package com.zalletia.belnenex.tvremote;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public final class TouchHandler implements View.OnTouchListener {

    private GestureDetector gestureDetector;

    private CommandHanler commandHandler;


    /**
     * Every callback except onLongPress returns false or does nothing; onTouch ignores the
     * detector's result anyway.
     */
    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Log.e("belnenex","this long press........");
            commandHandler.sendTouchLogPress(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    };
    private TransferPosionFilter transferFilter;
    private TouchUpEventInterfaces touchUpListener;

    /**
     * A null view registers nothing, leaving this object idle unless onTouch is called directly.
     */
    public TouchHandler(View view, CommandHanler commandHandler) {

        this.commandHandler = commandHandler;

        if (view != null) {
            view.setOnTouchListener(this);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {

        // Only plain ACTION_DOWN and ACTION_UP reach the listener; moves, cancels and
        // extra-pointer events do not.
        if(touchUpListener != null){
            switch (ev.getAction()){
                case MotionEvent.ACTION_DOWN:
                    touchUpListener.onTouchDown();
                    break;
                case MotionEvent.ACTION_UP:
                    touchUpListener.onTouchUp();
                    break;
            }
        }

        // Built on the first touch because it needs the view's Context.
        if (gestureDetector == null) {
            gestureDetector = new GestureDetector(v.getContext(), gestureListener);
            gestureDetector.setIsLongpressEnabled(true);
        }

        gestureDetector.onTouchEvent(ev);

        // The filter sees every event, including those held back by the overlay check below.
        if(transferFilter != null){
            transferFilter.filterTouch(ev);
        }
        // While the paint overlay is shown, touches are not forwarded
        if((RemoteMainActivityPro.getInstance() != null)&&(RemoteMainActivityPro.getInstance().paintVisible)){
            return true;
        }
        commandHandler.sendTouch(ev);

        // Every event is consumed, so the view keeps receiving the rest of each gesture.
        return true;
    }

    public void setTouchInterface(TouchUpEventInterfaces touchUpListener){
        this.touchUpListener = touchUpListener;
    }

    public void setTransferPosionFilter(TransferPosionFilter filter) {
        this.transferFilter = filter;
    }

    /**
     * Receives each raw event after gesture detection.
     */
    public interface TransferPosionFilter{
        void filterTouch(MotionEvent ev);
    }
    public interface TouchUpEventInterfaces{
        void onTouchUp();
        void onTouchDown();
    }
}
