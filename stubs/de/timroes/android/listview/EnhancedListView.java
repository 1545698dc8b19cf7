/*
 * Stand-in for the EnhancedListView library (de.timroes.android.listview), which no registry
 * serves: a ListView whose rows are swiped away and can be brought back with an undo button.
 * Only the members that the message list calls are here.
 */
package de.timroes.android.listview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

public class EnhancedListView extends ListView {

	/** Called when a row was swiped away; returns what brings it back, or null. */
	public interface OnDismissCallback {
		Undoable onDismiss(EnhancedListView listView, int position);
	}

	/** Brings a dismissed row back; discard() runs when the chance to undo is gone. */
	public static abstract class Undoable {
		public abstract void undo();

		public void discard() {
		}
	}

	public enum UndoStyle {
		SINGLE_POPUP
	}

	public enum SwipeDirection {
		BOTH, START, END
	}

	/** How long the undo button stays, in milliseconds. */
	public static final long UNDO_HIDE_DELAY = 5000;

	private OnDismissCallback dismissCallback;
	private boolean swipeEnabled = false;
	private SwipeDirection swipeDirection = SwipeDirection.BOTH;
	private float downX;
	private int downPosition = INVALID_POSITION;
	private Undoable pendingUndo;
	private PopupWindow undoPopup;

	private final Runnable hideUndo = new Runnable() {
		@Override
		public void run() {
			discardUndo();
		}
	};

	public EnhancedListView(Context context) {
		super(context);
	}

	public EnhancedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDismissCallback(OnDismissCallback callback) {
		dismissCallback = callback;
	}

	public void setUndoStyle(UndoStyle style) {
	}

	public void enableSwipeToDismiss() {
		swipeEnabled = true;
	}

	public void setSwipeDirection(SwipeDirection direction) {
		swipeDirection = direction;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (swipeEnabled && dismissCallback != null) {
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				downPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
				break;
			case MotionEvent.ACTION_UP:
				float dx = ev.getX() - downX;
				boolean allowed = swipeDirection == SwipeDirection.BOTH
						|| (swipeDirection == SwipeDirection.END ? dx > 0 : dx < 0);
				int position = downPosition;
				downPosition = INVALID_POSITION;
				if (position != INVALID_POSITION && allowed && Math.abs(dx) > getWidth() / 3f) {
					dismiss(position);
					return true;
				}
				break;
			default:
				break;
			}
		}
		return super.onTouchEvent(ev);
	}

	private void dismiss(int position) {
		discardUndo();
		pendingUndo = dismissCallback.onDismiss(this, position - getHeaderViewsCount());
		if (pendingUndo != null) {
			Button undoButton = new Button(getContext());
			undoButton.setText("Undo");
			undoButton.setTextColor(Color.WHITE);
			undoButton.setBackgroundColor(Color.DKGRAY);
			undoButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(android.view.View v) {
					Undoable undoable = pendingUndo;
					pendingUndo = null;
					hidePopup();
					undoable.undo();
				}
			});
			undoPopup = new PopupWindow(undoButton, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			undoPopup.showAtLocation(this, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			postDelayed(hideUndo, UNDO_HIDE_DELAY);
		}
	}

	private void discardUndo() {
		if (pendingUndo != null) {
			Undoable undoable = pendingUndo;
			pendingUndo = null;
			undoable.discard();
		}
		hidePopup();
	}

	private void hidePopup() {
		removeCallbacks(hideUndo);
		if (undoPopup != null) {
			undoPopup.dismiss();
			undoPopup = null;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		discardUndo();
		super.onDetachedFromWindow();
	}
}
