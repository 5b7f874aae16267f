/*
 * FrameLayout whose children may size themselves in percentages and, when enabled, can be dragged
 * and flung. Percent sizes go through PercentLayoutHelper: onMeasure turns them into pixel params
 * and onLayout restores the originals, so each measure starts from the XML values. When the
 * setting setings_videocalldrag_enable is 1 at attach time, a ViewDragHelper captures any child,
 * clamps it inside the layout and settles it at the top or bottom on release, with computeScroll
 * driving the animation. A touch that ends with under three pixels of horizontal travel inside the
 * static localRender view toggles the video views of the static callid through CSCall.
 */
package com.ca.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.percent.PercentLayoutHelper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import com.ca.wrapper.CSCall;
import com.calbelia.db.CallDatabase;
import com.calbelia.common.AppConstants;

public class CSPercentFrameLayout extends FrameLayout {

    /**
     * Pixel offset added to every edge of the localRender hit box in isIndicatorTarget and
     * processTouchToswitchlayouts.
     */
    int DRAG_INPUT_PADDING = 2;
    /**
     * Stays null unless drag is enabled at attach time; while it is null, touches are neither
     * intercepted nor handled.
     */
    ViewDragHelper mDragHelper = null;

    /**
     * Static, so it is shared by every instance; no member of this class assigns callid or
     * localRender, yet both are read when a tap ends.
     */
    public static String callid = "";
    public static CSSurfaceViewRenderer localRender = null;
    private float mInitialMotionX;
    private float mInitialMotionY;

    private int mDragRange;
    private int mTop;
    private float mDragOffset;

    private int childindex = 1;

    public static int mVdhleft = 0;
    public static int mVdhtop = 0;

    public static boolean isviewreleaed = false;

    private class DragHelperCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Any child may be captured, so with several children the one under the finger moves.
            return true;
        }

        //this method handles only vertical drag
        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            try {
                final int topBound = 0;
                // Example: layout height 1000 and child height 300 turn a proposed top of 1200
                // into 700 and -50 into 0. If the lookup throws, the unclamped top is used.
                final int bottomBound = getHeight() - child.getHeight();
                return Math.max(Math.min(top, bottomBound), topBound);
            }catch (Exception e){e.printStackTrace();}
            return top;
        }

        //this method handles only horizontal drag
        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            Log.d("DragLayout", "clampViewPositionHorizontal " + left + "," + dx);
            try {
                final int leftBound = getPaddingLeft();
                // Example: width 720, child width 240 and left padding 0 turn a proposed left of
                // 600 into 480 and -20 into 0.
                final int rightBound = getWidth() - child.getWidth();
                return Math.min(Math.max(left, leftBound), rightBound);
            }catch (Exception e){e.printStackTrace();}
            return left;
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            try {
                // A range above zero lets ViewDragHelper capture the child vertically even when
                // the child consumes clicks; the full height is the fallback.
                return getHeight() - child.getMeasuredHeight();
            }catch (Exception e){e.printStackTrace();}
            return getHeight();
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            try {
                return getWidth() - child.getMeasuredWidth();
            }catch (Exception e){e.printStackTrace();}
            return getWidth();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            super.onViewReleased(releasedChild, xvel, yvel);

            // A positive yvel is downward on screen; the child keeps its left position and only
            // its top is settled, animated through computeScroll.
            try {
                // Settle at the bottom when flung downwards, otherwise at the top
                if(yvel >0)
                    mDragHelper.settleCapturedViewAt(releasedChild.getLeft(),getHeight()-releasedChild.getMeasuredHeight());
                else mDragHelper.settleCapturedViewAt(releasedChild.getLeft(),0);
            }catch (Exception e){e.printStackTrace();}
        }

    }

    public CSPercentFrameLayout(Context context) {
        super(context);
    }

    public CSPercentFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CSPercentFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children added without params fill the layout.
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Used during XML inflation, so each child's percent attributes are read into its params.
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            AppConstants.log.info("RenderLayout: onMeasure called");

            // Percent values become pixel sizes in the children's params before measuring; if a
            // child then needs more space than it got, the helper reports it and a second pass
            // runs.
            mHelper.adjustChildren(widthMeasureSpec, heightMeasureSpec);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            if (mHelper.handleMeasuredStateTooSmall()) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }catch (Exception e){e.printStackTrace();}
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            AppConstants.log.info("RenderLayout: onAttachedToWindow");
            // Read once per attach, so a changed setting takes effect the next time the view is
            // attached.
            if (CallDatabase.getIntSetting("setings_videocalldrag_enable") == 1)
            {
                mDragHelper = ViewDragHelper.create(this, 1f, new DragHelperCallback());
                mDragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT | ViewDragHelper.EDGE_RIGHT);
            }
        }catch (Exception e){e.printStackTrace();}
    }

    @Override
    public void computeScroll() {
        try {
            // continueSettling advances the animation by one frame, and posting another invalidate
            // brings computeScroll back until it returns false.
            if (mDragHelper != null && mDragHelper.continueSettling(true)) {
                ViewCompat.postInvalidateOnAnimation(this);
            }
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Example: down at x 150 and up at x 152 gives 2, which is under 3, so it is a tap; up at 153
     * is not.
     */
    private static final int MIN_SWIPE_DISTANCE = 3;

    private float oldX;
    private float newX;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        try {
            // Restores the params that adjustChildren changed, so the next measure starts again
            // from the percent values and not from the last pass's pixels.
            mHelper.restoreOriginalParams();
        }catch (Exception e){e.printStackTrace();}
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            if(mDragHelper != null) {
                // Lets the helper take a gesture away from the children once it turns into a drag.
                return mDragHelper.shouldInterceptTouchEvent(ev);
            }
        }
        catch (Exception e){e.printStackTrace();}
        return false;
    }

    public boolean onTouchEvent( MotionEvent ev ) {
        try {
            // Returning false on ACTION_DOWN stops the rest of the gesture from arriving, so
            // without drag the tap toggle never runs either; returning true keeps ACTION_UP coming
            // for processTouchToswitchlayouts.
            if(mDragHelper == null) return false;
            mDragHelper.processTouchEvent(ev);
            processTouchToswitchlayouts(ev);
            return true;
        }
        catch (Exception e){e.printStackTrace();}
        return false;
    }

    public boolean isIndicatorTarget( MotionEvent ev ) {
        try {
            int[] indicatorLocation = new int[2];

            localRender.getLocationOnScreen(indicatorLocation);
            // Example: localRender at screen position (100, 200), measured 240 by 320, needs a raw
            // x between 102 and 342 and a raw y between 202 and 522, both exclusive. A null
            // localRender throws inside the try and gives false.
            final int indicatorBottom = indicatorLocation[1] + localRender.getMeasuredHeight() + DRAG_INPUT_PADDING;
            final int indicatorTop = indicatorLocation[1] + DRAG_INPUT_PADDING;
            final int indicatorLeft = indicatorLocation[0] + DRAG_INPUT_PADDING;
            final int indicatorRight = indicatorLocation[0] + localRender.getMeasuredWidth() + DRAG_INPUT_PADDING;

            final int mActiveY = (int) ev.getRawY();
            final int mActiveX = (int) ev.getRawX();
            return mActiveY > indicatorTop && mActiveY < indicatorBottom && mActiveX > indicatorLeft && mActiveX < indicatorRight;
        }
        catch (Exception e){e.printStackTrace();}
        return false;
    }

    public boolean processTouchToswitchlayouts( MotionEvent ev ) {
        try {
            if(ev.getAction() == MotionEvent.ACTION_DOWN)
            {
                // The local x is kept from ACTION_DOWN to compare with ACTION_UP, while the raw
                // screen coordinates are used only for the hit test.
                oldX = ev.getX();
            }
            else if(ev.getAction() == MotionEvent.ACTION_UP)
            {
                AppConstants.log.info("RenderLayout: action up");
                newX = ev.getX();

                // A short horizontal movement counts as a tap
                if( Math.abs(newX - oldX) < MIN_SWIPE_DISTANCE)
                {
                    AppConstants.log.info("RenderLayout: action up onclick");
                    int[] indicatorLocation = new int[2];

                    localRender.getLocationOnScreen(indicatorLocation);
                    final int indicatorBottom = indicatorLocation[1] + localRender.getMeasuredHeight() + DRAG_INPUT_PADDING;
                    final int indicatorTop = indicatorLocation[1] + DRAG_INPUT_PADDING;
                    final int indicatorLeft = indicatorLocation[0] + DRAG_INPUT_PADDING;
                    final int indicatorRight = indicatorLocation[0] + localRender.getMeasuredWidth() + DRAG_INPUT_PADDING;

                    final int mActiveY = (int) ev.getRawY();
                    final int mActiveX = (int) ev.getRawX();
                    // Same bounds as in isIndicatorTarget.
                    if(mActiveY > indicatorTop && mActiveY < indicatorBottom && mActiveX > indicatorLeft && mActiveX < indicatorRight) {
                        AppConstants.log.info("RenderLayout: toggleVideocallViews switching callid:" + callid);
                        new CSCall().toggleVideocallViews(callid);
                    }
                }
            }

            return true;
        }catch (Exception e){e.printStackTrace();}
        return false;
    }

    /**
     * Created at construction and used in every measure and layout pass.
     */
    private final PercentLayoutHelper mHelper =
            new PercentLayoutHelper(this);

    public static class LayoutParams extends FrameLayout.LayoutParams
            implements PercentLayoutHelper.PercentLayoutParams {

        private PercentLayoutHelper.PercentLayoutInfo
                mPercentLayoutInfo;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            mPercentLayoutInfo =
                    PercentLayoutHelper.getPercentLayoutInfo(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(int width, int height, int gravity) {
            super(width, height, gravity);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(LayoutParams source) {
            this((FrameLayout.LayoutParams) source);
            // Shares the source's percent info object rather than copying it.
            mPercentLayoutInfo = source.mPercentLayoutInfo;
        }

        public LayoutParams(FrameLayout.LayoutParams source) {
            super(source);
            gravity = source.gravity;
        }

        /**
         * A Percent.PercentLayoutInfo is stored in a LayoutParams,
         * so the Percent can look for the Info.
         */
        @Override
        public PercentLayoutHelper.PercentLayoutInfo getPercentLayoutInfo() {
            // Params built in code have no info, so an empty one is created on first request and
            // kept.
            if (mPercentLayoutInfo == null) {
                mPercentLayoutInfo = new PercentLayoutHelper.PercentLayoutInfo();
            }
            return mPercentLayoutInfo;
        }

        /**
         * Reads the layout width and height through the percent helper.
         */
        @Override
        protected void setBaseAttributes(TypedArray a,
                                         int widthAttr, int heightAttr) {
            // Lets layout_width or layout_height be left out of the XML without throwing, so a
            // percent attribute alone can size the child.
            PercentLayoutHelper.fetchWidthAndHeight(this, a, widthAttr, heightAttr);
        }
    }
}
