package cn.xiaoneng.tchatui.gesture;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Pinch zoom (1 to 3 times) and drag for the picture of an ImageView, through a TouchHandler. The
 * picture first fits the view; it is kept centred while smaller than the view and its edges
 * inside the view while larger. A tap and a long press go to their listeners.
 */
public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener, TouchHandler.GestureListener
{

	private static final float MAX_SCALE = 3f;

	private final ImageView imageView;
	private final TouchHandler touchHandler;
	private final GestureDetector tapDetector;
	/** Fits the picture in the view. */
	private final Matrix baseMatrix = new Matrix();
	/** The user's zoom and drag on top of the fit. */
	private final Matrix zoomMatrix = new Matrix();
	private final Matrix drawMatrix = new Matrix();
	private OnPhotoTapListener photoTapListener;
	private View.OnLongClickListener longClickListener;

	public interface OnPhotoTapListener
	{
		/**
		 * x and y are where the tap fell, as fractions of the picture shown (0 to 1 on it).
		 */
		void onPhotoTap(View view, float x, float y);
	}

	public PhotoViewAttacher(ImageView imageView)
	{
		this.imageView = imageView;
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		imageView.setOnTouchListener(this);
		imageView.addOnLayoutChangeListener(this);
		touchHandler = TouchHandler.create(imageView.getContext(), this);
		tapDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e)
			{
				if (photoTapListener != null)
				{
					RectF rect = displayRect();
					photoTapListener.onPhotoTap(PhotoViewAttacher.this.imageView, (e.getX() - rect.left) / rect.width(),
							(e.getY() - rect.top) / rect.height());
				}
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e)
			{
				if (longClickListener != null)
				{
					longClickListener.onLongClick(PhotoViewAttacher.this.imageView);
				}
			}
		});
		fitToView();
	}

	public void setOnPhotoTapListener(OnPhotoTapListener listener)
	{
		this.photoTapListener = listener;
	}

	public void setOnLongClickListener(View.OnLongClickListener listener)
	{
		this.longClickListener = listener;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		tapDetector.onTouchEvent(event);
		touchHandler.onTouchEvent(event);
		return true;
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
	{
		fitToView();
	}

	@Override
	public void onScroll(float dx, float dy)
	{
		zoomMatrix.postTranslate(dx, dy);
		applyMatrix();
	}

	/**
	 * The picture stays where the drag left it.
	 */
	@Override
	public void onFling(float lastX, float lastY, float velocityX, float velocityY)
	{
	}

	@Override
	public void onScale(float scaleFactor, float focusX, float focusY)
	{
		float[] values = new float[9];
		zoomMatrix.getValues(values);
		float scale = values[Matrix.MSCALE_X];
		float factor = Math.max(1f / scale, Math.min(MAX_SCALE / scale, scaleFactor));
		zoomMatrix.postScale(factor, factor, focusX, focusY);
		applyMatrix();
	}

	private void fitToView()
	{
		Drawable drawable = imageView.getDrawable();
		if (drawable == null || drawable.getIntrinsicWidth() <= 0 || imageView.getWidth() == 0)
		{
			return;
		}
		baseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
				new RectF(0, 0, imageView.getWidth(), imageView.getHeight()), Matrix.ScaleToFit.CENTER);
		applyMatrix();
	}

	private void applyMatrix()
	{
		RectF rect = displayRect();
		zoomMatrix.postTranslate(offsetInto(rect.left, rect.right, imageView.getWidth()),
				offsetInto(rect.top, rect.bottom, imageView.getHeight()));
		imageView.setImageMatrix(drawMatrixNow());
	}

	/**
	 * The move that centres a side no longer than the view, or brings a longer one's edges back
	 * to the view's.
	 */
	private float offsetInto(float start, float end, int viewSize)
	{
		if (end - start <= viewSize)
		{
			return (viewSize - (end - start)) / 2 - start;
		}
		if (start > 0)
		{
			return -start;
		}
		return end < viewSize ? viewSize - end : 0;
	}

	private Matrix drawMatrixNow()
	{
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(zoomMatrix);
		return drawMatrix;
	}

	private RectF displayRect()
	{
		Drawable drawable = imageView.getDrawable();
		RectF rect = new RectF(0, 0, drawable == null ? 0 : drawable.getIntrinsicWidth(), drawable == null ? 0 : drawable.getIntrinsicHeight());
		drawMatrixNow().mapRect(rect);
		return rect;
	}
}
