/*
 * Lays its children out in one horizontal row, each one layout width wide. Touches go through
 * onInterceptTouchEvent, which takes over a gesture once it becomes a horizontal drag.
 * onTouchEvent then scrolls with the finger and, on release, picks a page. snapToScreen starts the
 * Scroller, and computeScroll advances it frame by frame. currentScreen is shared by all of these
 * and by onLayout.
 */
package cn.xiaoneng.t2dui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Pages side by side, each child one page the size of this layout, moved between by swiping. A
 * fast swipe goes to the next page in its direction; a slow one settles on the page that fills
 * most of the screen. Taps still reach the pages' buttons.
 */
public class MyScrollLayout extends ViewGroup
{

	/** Pixels per second above which a swipe turns the page whatever its distance. */
	private static final int SNAP_VELOCITY = 600;

	private final Scroller scroller;
	private final int touchSlop;
	private VelocityTracker velocityTracker;
	/**
	 * This is the page last snapped to. The fling checks step from it, and onLayout realigns to
	 * it.
	 */
	private int currentScreen;
	private float lastMotionX;
	private boolean dragging;
	private OnPageChangeListener pageChangeListener;

	public MyScrollLayout(Context context)
	{
		this(context, null);
	}

	public MyScrollLayout(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public MyScrollLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnPageChangeListener(OnPageChangeListener listener)
	{
		this.pageChangeListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++)
		{
			// Each child gets this layout's own specs, so every page matches the layout's size.
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			// Child i spans i*width to (i+1)*width. For example, with width 480, child 2 sits at
			// 960 to 1440.
			child.layout(i * width, 0, (i + 1) * width, b - t);
		}
		if (changed)
		{
			// After a size change the scroll is realigned so the current page fills the new width
			// instead of sitting between pages.
			scrollTo(currentScreen * width, 0);
		}
	}

	/**
	 * Moves to the page (kept within the pages) and tells the listener.
	 */
	public void snapToScreen(int whichScreen)
	{
		// The target is clamped to the pages. With 3 children, a request for 5 becomes 2 and a
		// request for -1 becomes 0.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int delta = whichScreen * getWidth() - getScrollX();
		// The duration in milliseconds equals the distance in pixels: 240 px takes 240 ms.
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta));
		currentScreen = whichScreen;
		invalidate();
		if (pageChangeListener != null)
		{
			pageChangeListener.onPageChange(whichScreen);
		}
	}

	@Override
	public void computeScroll()
	{
		// While the animation runs, each frame scrolls to its position and asks for another draw.
		if (scroller.computeScrollOffset())
		{
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				lastMotionX = event.getX();
				// A down during a settle is taken at once so the page can be caught. Otherwise the
				// down goes to the children, so taps reach buttons.
				dragging = !scroller.isFinished();
				break;
			case MotionEvent.ACTION_MOVE:
				// Only a horizontal move beyond the touch slop takes the gesture from the
				// children.
				if (Math.abs(event.getX() - lastMotionX) > touchSlop)
				{
					dragging = true;
				}
				break;
			default:
				dragging = false;
				break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (velocityTracker == null)
		{
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				if (!scroller.isFinished())
				{
					scroller.abortAnimation();
				}
				lastMotionX = event.getX();
				break;
			case MotionEvent.ACTION_MOVE:
				int maxScroll = (getChildCount() - 1) * getWidth();
				// The scroll moves opposite to the finger and is clamped to 0 through maxScroll.
				int scrollX = Math.max(0, Math.min(maxScroll, getScrollX() + (int) (lastMotionX - event.getX())));
				scrollTo(scrollX, 0);
				lastMotionX = event.getX();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// The units argument 1000 gives pixels per second. A positive value means the
				// finger moved right, toward the previous page.
				velocityTracker.computeCurrentVelocity(1000);
				float velocityX = velocityTracker.getXVelocity();
				if (velocityX > SNAP_VELOCITY && currentScreen > 0)
				{
					snapToScreen(currentScreen - 1);
				}
				else if (velocityX < -SNAP_VELOCITY && currentScreen < getChildCount() - 1)
				{
					snapToScreen(currentScreen + 1);
				}
				else
				{
					// This settles on the nearest page. With scrollX 700 and width 480,
					// (700+240)/480 gives page 1.
					snapToScreen((getScrollX() + getWidth() / 2) / getWidth());
				}
				velocityTracker.recycle();
				velocityTracker = null;
				dragging = false;
				break;
		}
		// Returning true keeps the rest of the gesture coming here.
		return true;
	}
}
