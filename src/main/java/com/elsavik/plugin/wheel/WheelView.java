/*
 * Vertical picker wheel that draws adapter items as rows around a highlighted centre row holding
 * currentItem. Drags feed doScroll, which shifts scrollingOffset, moves currentItem by whole rows
 * and notifies change listeners. On release, a fast swipe starts a Scroller fling and anything
 * slower calls settle. One Runnable steps the Scroller each animation frame for all three modes.
 */
package com.elsavik.plugin.wheel;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * 竖直滚轮：显示 visibleItems 行，中间一行为当前项（高亮），可拖动、快速滑动，停下时对齐到一行。
 */
public class WheelView extends View {
	private static final int DEFAULT_VISIBLE_ITEMS = 5;
	private static final int SCROLL_DURATION = 300;
	/** 动画方式：快速滑动、对齐到一行、只移动画面（当前项已改变） */
	private static final int FLING = 0;
	private static final int SETTLE = 1;
	private static final int SLIDE = 2;

	private WheelViewAdapter viewAdapter;
	private int visibleItems = DEFAULT_VISIBLE_ITEMS;
	private int currentItem = 0;
	private boolean cyclic = false;
	/**
	 * This is the cached row height, and 0 means it must be measured again from item 0.
	 */
	private int itemHeight = 0;
	/** 内容相对当前项的偏移（像素），向下为正 */
	private int scrollingOffset = 0;

	private final Scroller scroller;
	private int lastScrollerY;
	private int scrollMode;
	private float lastTouchY;
	private VelocityTracker velocityTracker;

	private final LinearLayout itemsParent;
	private final Paint centerPaint = new Paint();
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	/**
	 * Dropping the cached row height makes new adapter content get measured again.
	 */
	private final DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			itemHeight = 0;
			requestLayout();
			invalidate();
		}
	};

	private final Runnable animation = new Runnable() {
		@Override
		public void run() {
			boolean more = scroller.computeScrollOffset();
			int y = scroller.getCurrY();
			// SLIDE only moves the picture, because setCurrentItem has already changed
			// currentItem, so the Scroller value becomes the offset itself.
			if (scrollMode == SLIDE) {
				scrollingOffset = y;
				invalidate();
			} else {
				// FLING and SETTLE pass the step since the last frame, so doScroll changes
				// currentItem as rows go past.
				doScroll(y - lastScrollerY);
			}
			lastScrollerY = y;
			if (more && !scroller.isFinished()) {
				postOnAnimation(this);
			} else if (scrollMode == FLING) {
				settle();
			} else {
				scrollingOffset = 0;
				invalidate();
			}
		}
	};

	public WheelView(Context context) {
		super(context);
		scroller = new Scroller(context);
		itemsParent = new LinearLayout(context);
		itemsParent.setOrientation(LinearLayout.VERTICAL);
		centerPaint.setColor(0x3000A0FF);
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
	}

	public void setViewAdapter(WheelViewAdapter adapter) {
		if (viewAdapter != null) {
			viewAdapter.unregisterDataSetObserver(dataObserver);
		}
		viewAdapter = adapter;
		if (viewAdapter != null) {
			viewAdapter.registerDataSetObserver(dataObserver);
		}
		// Called directly so that switching adapters also clears the cached row height.
		dataObserver.onChanged();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/** 动画时画面从原位置滚到新的当前项，当前项立即改变 */
	public void setCurrentItem(int index, boolean animated) {
		int count = itemsCount();
		if (count == 0) {
			return;
		}
		if (index < 0 || index >= count) {
			if (!cyclic) {
				return;
			}
			// On a cyclic wheel any index wraps: with 10 items, -1 becomes 9 and 12 becomes 2.
			index = (index % count + count) % count;
		}
		if (index == currentItem) {
			return;
		}
		// The new row starts drawn where the old picture was. Going from item 2 to item 5 with
		// 40-pixel rows and no offset gives 120, which the SLIDE animates back to 0.
		int offset = scrollingOffset + (index - currentItem) * getItemHeight();
		changeCurrent(index);
		if (animated) {
			startScroll(SLIDE, offset, -offset);
		} else {
			scrollingOffset = 0;
		}
	}

	private void changeCurrent(int index) {
		int old = currentItem;
		currentItem = index;
		// Iterating over a copy lets a listener add listeners during the callback.
		for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
			listener.onChanged(this, old, index);
		}
		invalidate();
	}

	private int itemsCount() {
		return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
	}

	private int getItemHeight() {
		// Row height comes from measuring item 0 unconstrained, and every row is drawn at that
		// height.
		if (itemHeight == 0 && itemsCount() > 0) {
			View item = viewAdapter.getItem(0, null, itemsParent);
			item.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			itemHeight = item.getMeasuredHeight();
		}
		if (itemHeight <= 0) {
			// When there are no items, or item 0 measures to 0, the height falls back to 40 dp in
			// pixels.
			itemHeight = (int) (40 * getResources().getDisplayMetrics().density);
		}
		return itemHeight;
	}

	/** 按偏移移动内容，每满一行当前项变化一次；非循环时停在两端 */
	private void doScroll(int delta) {
		int count = itemsCount();
		if (count == 0) {
			return;
		}
		scrollingOffset += delta;
		int height = getItemHeight();
		// Integer division keeps only whole rows. With 40-pixel rows, an offset of 95 lowers the
		// index by 2 and leaves an offset of 15.
		int index = currentItem - scrollingOffset / height;
		if (cyclic) {
			index = (index % count + count) % count;
			scrollingOffset %= height;
		} else {
			index = Math.max(0, Math.min(count - 1, index));
			// Only the rows actually moved are subtracted, so a clamped index keeps its excess
			// offset, and that excess is zeroed when it pushes past either end.
			scrollingOffset -= (currentItem - index) * height;
			if ((index == 0 && scrollingOffset > 0) || (index == count - 1 && scrollingOffset < 0)) {
				scrollingOffset = 0;
			}
		}
		if (index != currentItem) {
			changeCurrent(index);
		}
		invalidate();
	}

	/** 对齐到最近的一行 */
	private void settle() {
		int height = getItemHeight();
		// Snaps to the nearer row boundary. With 40-pixel rows, offset 25 scrolls on to 40, so
		// doScroll advances a row, while offset 15 goes back to 0.
		int target = Math.abs(scrollingOffset) > height / 2 ? (scrollingOffset > 0 ? height : -height) : 0;
		startScroll(SETTLE, 0, target - scrollingOffset);
	}

	/** FLING 时 distance 为速度（像素/秒） */
	private void startScroll(int mode, int startY, int distance) {
		// Any running animation is cancelled first, so only one Runnable chain drives the Scroller
		// at a time.
		removeCallbacks(animation);
		scroller.forceFinished(true);
		scrollMode = mode;
		lastScrollerY = startY;
		if (mode == FLING) {
			scroller.fling(0, startY, 0, distance, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
		} else {
			scroller.startScroll(0, startY, 0, distance, SCROLL_DURATION);
		}
		postOnAnimation(animation);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || itemsCount() == 0) {
			return true;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				removeCallbacks(animation);
				scroller.forceFinished(true);
				lastTouchY = event.getY();
				// Asking the parent not to intercept keeps ancestor scroll containers from taking
				// the gesture.
				getParent().requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_MOVE:
				// A downward drag raises scrollingOffset, which moves the wheel toward earlier
				// items.
				doScroll((int) (event.getY() - lastTouchY));
				lastTouchY = event.getY();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Velocity is in pixels per second. Above 500 in either direction the release
				// becomes a fling, and otherwise the wheel settles.
				velocityTracker.computeCurrentVelocity(1000);
				int velocity = (int) velocityTracker.getYVelocity();
				velocityTracker.recycle();
				velocityTracker = null;
				if (Math.abs(velocity) > 500) {
					startScroll(FLING, 0, velocity);
				} else {
					settle();
				}
				break;
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = (int) (100 * getResources().getDisplayMetrics().density);
		// The default width is 100 dp and the height is exactly visibleItems rows, both subject to
		// the parent's MeasureSpec.
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(getItemHeight() * visibleItems, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = itemsCount();
		int height = getItemHeight();
		int centerTop = (getHeight() - height) / 2;
		// One extra row is drawn above and below the visible ones, so rows that are only partly
		// scrolled into view at the edges still appear.
		int half = visibleItems / 2 + 1;
		for (int i = -half; i <= half && count > 0; i++) {
			int index = currentItem + i;
			if (cyclic) {
				index = (index % count + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			View item = viewAdapter.getItem(index, null, itemsParent);
			item.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			item.layout(0, 0, getWidth(), height);
			canvas.save();
			canvas.translate(0, centerTop + i * height + scrollingOffset);
			item.draw(canvas);
			canvas.restore();
		}
		canvas.drawRect(0, centerTop, getWidth(), centerTop + height, centerPaint);
	}
}
