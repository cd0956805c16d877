package xyz.fenbetra;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that paints a drawable over the system window insets as four edge strips. Nothing is
 * painted until fitSystemWindows has supplied insets.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable insetForeground;

    private Rect systemInsets;
    private FrameLayoutInsetsCallback insetsCallback;

    /**
     * Reused on every draw, so draw() allocates nothing.
     */
    private Rect scrimRect = new Rect();

    /**
     * Constructor 1 of 2.
     *
     * @param context Invoking context
     * @param attrs Attribute set
     */
    public ScrimInsetsFrameLayout(
            Context context,
            AttributeSet attrs)
    {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    /**
     * Constructor 2 of 2.
     *
     * @param context Invoking context
     * @param attrs Attribute set
     * @param defStyle Default style resource ID
     */
    public ScrimInsetsFrameLayout(
            Context context,
            AttributeSet attrs,
            int defStyle)
    {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    /**
     * Initialize internal attributes from the given context and set.
     *
     * @param context Context of the calling view
     * @param attrs AttributeSet
     * @param defStyle Default style resource ID
     */
    private void initAttributes(
            Context context,
            AttributeSet attrs,
            int defStyle)
    {
        // Attribute index 0 is the first entry of the ScrimInsetsFrameLayout styleable, and it
        // supplies the scrim drawable.
        final TypedArray a =
                context.obtainStyledAttributes(
                        attrs,
                        R.styleable.ScrimInsetsFrameLayout,
                        defStyle,
                        0);
        if (a == null) {
            return;
        }

        insetForeground = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

        // The TypedArray must not be used after recycle, so the drawable is read first.
        a.recycle();

        // Drawing stays off until fitSystemWindows turns it on, and only when a drawable was
        // given.
        setWillNotDraw(true);
    }

    /**
     * Override the draw() method of FrameLayout to also draw any semi-transparent
     * foreground image over top of the system insets of the frame given the current
     * paddings.
     *
     * @param canvas Canvas to be drawn onto.
     */
    @Override
    public void draw(Canvas canvas) {
        // Children are drawn first, so the scrim lies on top of them.
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (systemInsets != null && insetForeground != null) {
            int sc = canvas.save();
            // Shifts by the scroll offset, so the strips stay on the visible edges while the
            // content is scrolled.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimRect.set(0, 0, width, systemInsets.top);
            insetForeground.setBounds(scrimRect);
            insetForeground.draw(canvas);

            // Bottom
            scrimRect.set(0, height - systemInsets.bottom, width, height);
            insetForeground.setBounds(scrimRect);
            insetForeground.draw(canvas);

            // Left
            scrimRect.set(0, systemInsets.top, systemInsets.left, height - systemInsets.bottom);
            insetForeground.setBounds(scrimRect);
            insetForeground.draw(canvas);

            // Right
            scrimRect.set(width - systemInsets.right, systemInsets.top, width, height - systemInsets.bottom);
            insetForeground.setBounds(scrimRect);
            insetForeground.draw(canvas);

            // Undoes the translate, restoring the canvas to its state at the save above.
            canvas.restoreToCount(sc);
        }
    }

    /**
     * Override the fitSystemWindows() method of FrameLayout to store a copy of the
     * system paddings in the field "systemInsets" for later use while drawing.
     *
     * @param insets System Insets (system paddings)
     * @return Always true.
     */
    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy is kept, so later changes to the passed Rect do not move the strips.
        systemInsets = new Rect(insets);
        setWillNotDraw(insetForeground == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        // super is not called and true is returned, so the insets are consumed here and are not
        // applied as padding.
        return true;
    }

    /**
     * Override the onAttachedToWindow() method of FrameLayout to set up the
     * insetForeground callback.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (insetForeground != null) {
            // The callback is set only while attached, so drawable invalidations redraw this view.
            // It is cleared on detach so the drawable no longer points at the view.
            insetForeground.setCallback(this);
        }
    }

    /**
     * Override the onDetachedFromWindow() method of FrameLayout to unhook the
     * insetForeground callback.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (insetForeground != null) {
            insetForeground.setCallback(null);
        }
    }

    /**
     * A setter function to process the "insets" callback.
     *
     * @param cb FrameLayoutInsetsCallback referencing method
     *           to process the insets callback.
     */
    public void setOnInsetsCallback(FrameLayoutInsetsCallback cb) {
        insetsCallback = cb;
    }

    public static interface FrameLayoutInsetsCallback {
    }
}
