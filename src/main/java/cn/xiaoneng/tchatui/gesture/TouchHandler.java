package cn.xiaoneng.tchatui.gesture;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Base for the handlers picked by create(); the listener is assigned after construction and is
 * called without a null check, so it must be set before the first touch event.
 */
public abstract class TouchHandler
{
	GestureListener listener;

	public abstract boolean onTouchEvent(MotionEvent event);

	public abstract boolean isInProgress();

	// Picks the richest handler the platform supports: single touch, multi-touch, or multi-touch with pinch scaling
	public static TouchHandler create(Context context, TouchHandler.GestureListener listener)
	{
		TouchHandler handler;
		int sdkVersion = Build.VERSION.SDK_INT;
		if (sdkVersion < Build.VERSION_CODES.ECLAIR)
		{
			handler = new TouchHandler.SingleTouchHandler(context);
			handler.listener = listener;
			return handler;
		}

		if (sdkVersion < Build.VERSION_CODES.FROYO)
		{
			handler = new TouchHandler.MultiTouchHandler(context);
			handler.listener = listener;

			return handler;
		}
		handler = new TouchHandler.ScaleTouchHandler(context);
		handler.listener = listener;
		return handler;
	}

	/**
	 * Feeds every event to the pinch detector as well as to the drag and fling logic, so a pinch
	 * can also produce scroll deltas.
	 */
	@TargetApi(8)
	private static class ScaleTouchHandler extends TouchHandler.MultiTouchHandler
	{
		private final ScaleGestureDetector scaleDetector;
		private final ScaleGestureDetector.OnScaleGestureListener detectorListener = new ScaleGestureDetector.OnScaleGestureListener()
		{
			@Override
			public boolean onScale(ScaleGestureDetector detector)
			{
				TouchHandler.ScaleTouchHandler.this.listener.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}

			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector)
			{
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector)
			{

			}
		};

		public ScaleTouchHandler(Context context)
		{
			super(context);
			this.scaleDetector = new ScaleGestureDetector(context, this.detectorListener);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			// Runs first so the detector sees every event, including ones the parent ignores.
			this.scaleDetector.onTouchEvent(event);

			return super.onTouchEvent(event);
		}

		@Override
		public boolean isInProgress()
		{
			return this.scaleDetector.isInProgress();
		}
	}

	/**
	 * Follows one pointer by id, so a second finger does not make the drag coordinates jump.
	 */
	@TargetApi(5)
	private static class MultiTouchHandler extends TouchHandler.SingleTouchHandler
	{
		private int activePointerId = -1;
		private int pointerIndex = 0;

		public MultiTouchHandler(Context context)
		{
			super(context);
		}

		@Override
		float getEventX(MotionEvent event)
		{
			float x;
			// pointerIndex can be -1 when the tracked id is not in this event. The catch then
			// falls back to the first pointer.
			try
			{
				x = event.getX(this.pointerIndex);
			}
			catch (Exception ignored)
			{
				x = event.getX();
			}
			return x;
		}

		@Override
		float getEventY(MotionEvent event)
		{
			float y;
			try
			{
				y = event.getY(this.pointerIndex);
			}
			catch (Exception ignored)
			{
				y = event.getY();
			}
			return y;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			int action = event.getAction() & MotionEvent.ACTION_MASK;
			int activeIndex = 0;

			switch (action)
			{
				case MotionEvent.ACTION_DOWN:
					TouchHandler.MultiTouchHandler.this.activePointerId = event.getPointerId(0);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					TouchHandler.MultiTouchHandler.this.activePointerId = -1;
					break;
				case MotionEvent.ACTION_POINTER_UP:
					// When the active pointer goes up, hand tracking over to the remaining pointer
					activeIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
					if (event.getPointerId(activeIndex) == TouchHandler.MultiTouchHandler.this.activePointerId)
					{
						// Picks whichever of the first two pointers did not lift. Resetting lastX
						// and lastY stops the next move from reporting a jump equal to the
						// distance between the fingers.
						int newActiveIndex = activeIndex == 0 ? 1 : 0;
						TouchHandler.MultiTouchHandler.this.activePointerId = event.getPointerId(newActiveIndex);
						TouchHandler.MultiTouchHandler.this.lastX = event.getX(newActiveIndex);
						TouchHandler.MultiTouchHandler.this.lastY = event.getY(newActiveIndex);
					}
					break;
				default:
					break;
			}
			// Recomputed on every event because pointer indices can shift whenever a finger is
			// added or removed.
			TouchHandler.MultiTouchHandler.this.pointerIndex = event.findPointerIndex(TouchHandler.MultiTouchHandler.this.activePointerId != -1 ? TouchHandler.MultiTouchHandler.this.activePointerId : 0);
			return super.onTouchEvent(event);
		}
	}

	/**
	 * Drag and fling detection for one pointer. lastX and lastY stay at the down point until the
	 * drag starts, so the first scroll delta includes the slop distance.
	 */
	private static class SingleTouchHandler extends TouchHandler
	{
		final float touchSlop;
		final float minFlingVelocity;
		float lastX;
		float lastY;
		private boolean isDragging;
		private VelocityTracker velocity;

		public SingleTouchHandler(Context context)
		{
			ViewConfiguration vc = ViewConfiguration.get(context);
			this.minFlingVelocity = vc.getScaledMinimumFlingVelocity();
			this.touchSlop = vc.getScaledTouchSlop();
		}

		float getEventX(MotionEvent event)
		{
			return event.getX();
		}

		float getEventY(MotionEvent event)
		{
			return event.getY();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			float x;
			float y;
			float dx;

			float dy;
			// Pointer down and up actions carry index bits, so they fall through to default here
			// and are ignored.
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					this.velocity = VelocityTracker.obtain();
					this.velocity.addMovement(event);
					this.lastX = getEventX(event);
					this.lastY = getEventY(event);
					this.isDragging = false;
					break;
				case MotionEvent.ACTION_UP:
					if ((this.isDragging) && (this.velocity != null))
					{
						this.lastX = getEventX(event);
						this.lastY = getEventY(event);

						this.velocity.addMovement(event);
						// Units of 1000 give pixels per second, the same unit as minFlingVelocity.
						this.velocity.computeCurrentVelocity(1000);

						x = this.velocity.getXVelocity();
						y = this.velocity.getYVelocity();
						if (Math.max(Math.abs(x), Math.abs(y)) >= this.minFlingVelocity)
						{
							// Velocities are negated, so a fling reports the direction opposite to
							// the finger's motion.
							this.listener.onFling(this.lastX, this.lastY, -x, -y);
						}
					}
					if (this.velocity != null)
					{
						this.velocity.recycle();
						this.velocity = null;
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					if (this.velocity != null)
					{
						this.velocity.recycle();
						this.velocity = null;
					}
					break;
				case MotionEvent.ACTION_MOVE:
					x = getEventX(event);
					y = getEventY(event);

					dx = x - this.lastX;
					dy = y - this.lastY;
					if (!this.isDragging)
					{
						// Euclidean distance against the slop. For example, with a slop of 8, a
						// move of dx 5 and dy 6 gives about 7.8, which does not start a drag.
						this.isDragging = (Math.sqrt(dx * dx + dy * dy) >= this.touchSlop);
					}
					if (this.isDragging)
					{
						this.listener.onScroll(dx, dy);
						this.lastX = x;
						this.lastY = y;
						if (this.velocity != null)
						{
							this.velocity.addMovement(event);
						}
					}
					break;
				default:
					return true;
			}
			return true;
		}

		@Override
		public boolean isInProgress()
		{
			return false;
		}
	}

	public interface GestureListener
	{
		void onScroll(float dx, float dy);

		void onFling(float lastX, float lastY, float velocityX, float velocityY);

		void onScale(float scaleFactor, float focusX, float focusY);
	}
}
