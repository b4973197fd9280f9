// Stand-in for daimajia's com.daimajia.swipe.SwipeLayout: the last child (surface) slides open along an enabled edge and shows that edge's drag view.
package com.daimajia.swipe;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class SwipeLayout extends FrameLayout {

    public enum DragEdge {Left, Top, Right, Bottom}

    /**
     * Only PullOut exists in this stub, while the library's ShowMode also has LayDown.
     */
    public enum ShowMode {PullOut}

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final Map<DragEdge, View> dragViews = new EnumMap<>(DragEdge.class);
    private final boolean[] swipeEnabled = {true, true, true, true};
    private final List<SwipeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private final int minFlingVelocity;
    private ShowMode showMode = ShowMode.PullOut;
    private DragEdge edge;
    private int offset;
    private float downX, downY;
    private int downOffset;
    private boolean dragging;
    private VelocityTracker velocityTracker;
    private ValueAnimator animator;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    public void addDrag(DragEdge dragEdge, View child) {
        dragViews.put(dragEdge, child);
        place();
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
        place();
    }

    public void setLeftSwipeEnabled(boolean enabled) {
        swipeEnabled[DragEdge.Left.ordinal()] = enabled;
        place();
    }

    public void setTopSwipeEnabled(boolean enabled) {
        swipeEnabled[DragEdge.Top.ordinal()] = enabled;
        place();
    }

    public void setRightSwipeEnabled(boolean enabled) {
        swipeEnabled[DragEdge.Right.ordinal()] = enabled;
        place();
    }

    public void setBottomSwipeEnabled(boolean enabled) {
        swipeEnabled[DragEdge.Bottom.ordinal()] = enabled;
        place();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        place();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return track(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        track(ev);
        return true;
    }

    private boolean track(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (animator != null) {
                    animator.cancel();
                }
                downX = ev.getX();
                downY = ev.getY();
                downOffset = offset;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                if (!dragging) {
                    if (offset == 0) {
                        DragEdge candidate = Math.abs(dx) >= Math.abs(dy)
                                ? (dx > 0 ? DragEdge.Left : DragEdge.Right)
                                : (dy > 0 ? DragEdge.Top : DragEdge.Bottom);
                        edge = usable(candidate) ? candidate : null;
                    }
                    if (edge == null) {
                        break;
                    }
                    float along = horizontal(edge) ? dx : dy;
                    float across = horizontal(edge) ? dy : dx;
                    if (Math.abs(along) < touchSlop || Math.abs(along) < Math.abs(across)) {
                        break;
                    }
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                setOffset(clamp(downOffset + (int) (horizontal(edge) ? dx : dy)));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000);
                    float xvel = velocityTracker.getXVelocity();
                    float yvel = velocityTracker.getYVelocity();
                    for (SwipeListener listener : listeners) {
                        listener.onHandRelease(this, xvel, yvel);
                    }
                    float velocity = horizontal(edge) ? xvel : yvel;
                    boolean open = Math.abs(velocity) > minFlingVelocity
                            ? velocity * sign(edge) > 0
                            : Math.abs(offset) > distance() / 2;
                    settle(open ? sign(edge) * distance() : 0);
                }
                dragging = false;
                velocityTracker.recycle();
                velocityTracker = null;
                break;
        }
        return dragging;
    }

    private boolean usable(DragEdge candidate) {
        return swipeEnabled[candidate.ordinal()] && dragViews.get(candidate) != null;
    }

    private DragEdge firstUsable() {
        for (DragEdge candidate : DragEdge.values()) {
            if (usable(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    private static boolean horizontal(DragEdge dragEdge) {
        return dragEdge == DragEdge.Left || dragEdge == DragEdge.Right;
    }

    private static int sign(DragEdge dragEdge) {
        return dragEdge == DragEdge.Left || dragEdge == DragEdge.Top ? 1 : -1;
    }

    private int distance() {
        View drag = dragViews.get(edge);
        return drag == null ? 0 : horizontal(edge) ? drag.getWidth() : drag.getHeight();
    }

    private int clamp(int value) {
        int max = distance();
        return sign(edge) > 0 ? Math.max(0, Math.min(max, value)) : Math.max(-max, Math.min(0, value));
    }

    private void settle(int target) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofInt(offset, target);
        animator.addUpdateListener(animation -> setOffset((Integer) animation.getAnimatedValue()));
        animator.start();
    }

    private void setOffset(int value) {
        if (value == offset) {
            return;
        }
        int max = distance();
        for (SwipeListener listener : listeners) {
            if (offset == 0) {
                listener.onStartOpen(this);
            } else if (Math.abs(offset) == max) {
                listener.onStartClose(this);
            }
        }
        offset = value;
        place();
        for (SwipeListener listener : listeners) {
            listener.onUpdate(this, horizontal(edge) ? offset : 0, horizontal(edge) ? 0 : offset);
            if (offset == 0) {
                listener.onClose(this);
            } else if (Math.abs(offset) == max) {
                listener.onOpen(this);
            }
        }
    }

    // Moves the surface by the offset; in PullOut mode the edge's drag view travels along beside it.
    private void place() {
        DragEdge at = offset == 0 ? firstUsable() : edge;
        if (at == null || getChildCount() == 0) {
            return;
        }
        View surface = getChildAt(getChildCount() - 1);
        View drag = dragViews.get(at);
        int shift = 0;
        if (showMode == ShowMode.PullOut) {
            switch (at) {
                case Left:
                    shift = surface.getLeft() + offset - drag.getRight();
                    break;
                case Right:
                    shift = surface.getRight() + offset - drag.getLeft();
                    break;
                case Top:
                    shift = surface.getTop() + offset - drag.getBottom();
                    break;
                case Bottom:
                    shift = surface.getBottom() + offset - drag.getTop();
                    break;
            }
        }
        if (horizontal(at)) {
            // The surface and drag view move by translation here, so getLeft() and the other
            // layout bounds do not change while open, unlike the library, which moves the
            // children's layout positions through ViewDragHelper.
            surface.setTranslationX(offset);
            drag.setTranslationX(shift);
        } else {
            surface.setTranslationY(offset);
            drag.setTranslationY(shift);
        }
    }
}
