// Stand-in for the AlphabetIndex-Fast-Scroll-RecyclerView library (not served by Maven): a
// RecyclerView that draws an index bar on its right edge (the adapter's sections when it is a
// SectionIndexer, else A-Z) and scrolls to the touched section.
package fastscroll.app.fastscrollalphabetindex;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.SectionIndexer;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class AlphabetIndexFastScrollRecyclerView extends RecyclerView {

    private static final String[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".split("");

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF barRect = new RectF();
    // Keeps the drawn sections in step with the adapter's data.
    private final AdapterDataObserver sectionsObserver = new AdapterDataObserver() {
        @Override public void onChanged() { refreshSections(); }
        @Override public void onItemRangeChanged(int start, int count) { refreshSections(); }
        @Override public void onItemRangeInserted(int start, int count) { refreshSections(); }
        @Override public void onItemRangeRemoved(int start, int count) { refreshSections(); }
        @Override public void onItemRangeMoved(int from, int to, int count) { refreshSections(); }
    };

    private String[] sections = ALPHABET;
    private boolean barVisible = true;
    private float textSizePx = dp(12, TypedValue.COMPLEX_UNIT_SP);
    private float barWidthPx = dp(20, TypedValue.COMPLEX_UNIT_DIP);
    private final float marginPx = dp(5, TypedValue.COMPLEX_UNIT_DIP);
    private final float cornerRadiusPx = dp(5, TypedValue.COMPLEX_UNIT_DIP);
    private int barColor = Color.BLACK;
    private int textColor = Color.WHITE;
    private int highlightColor = Color.GRAY;
    private boolean highlightVisible;
    private float barAlpha = 0.6f;
    private int touchedSection = -1;

    public AlphabetIndexFastScrollRecyclerView(Context context) {
        super(context);
    }

    public AlphabetIndexFastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlphabetIndexFastScrollRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setIndexTextSize(int sizeSp) {
        textSizePx = dp(sizeSp, TypedValue.COMPLEX_UNIT_SP);
        invalidate();
    }

    public void setIndexbarWidth(float widthPx) {
        barWidthPx = widthPx;
        invalidate();
    }

    /** The colour setters take a colour resource id, as the app passes, or else a colour value. */
    public void setIndexBarColor(int color) {
        barColor = resolveColor(color);
        invalidate();
    }

    public void setIndexBarTextColor(int color) {
        textColor = resolveColor(color);
        invalidate();
    }

    public void setIndexbarHighLateTextColor(int color) {
        highlightColor = resolveColor(color);
        invalidate();
    }

    public void setIndexBarHighLateTextVisibility(boolean visible) {
        highlightVisible = visible;
        invalidate();
    }

    /** Opacity of the bar's background, from 0 (clear) to 1 (solid). */
    public void setIndexBarTransparentValue(float value) {
        barAlpha = Math.max(0f, Math.min(1f, value));
        invalidate();
    }

    public void setIndexBarVisibility(boolean visible) {
        barVisible = visible;
        touchedSection = -1;
        invalidate();
    }

    @Override
    @SuppressWarnings("rawtypes") // RecyclerView declares it with the raw type
    public void setAdapter(Adapter adapter) {
        Adapter<?> old = getAdapter();
        if (old != null) {
            old.unregisterAdapterDataObserver(sectionsObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(sectionsObserver);
        }
        refreshSections();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (!barVisible || sections.length == 0) {
            return;
        }
        barRect.set(getWidth() - marginPx - barWidthPx, marginPx, getWidth() - marginPx, getHeight() - marginPx);
        barPaint.setColor(barColor);
        barPaint.setAlpha(Math.round(barAlpha * Color.alpha(barColor)));
        canvas.drawRoundRect(barRect, cornerRadiusPx, cornerRadiusPx, barPaint);

        float rowHeight = barRect.height() / sections.length;
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(Math.min(textSizePx, rowHeight));
        float baselineShift = -(textPaint.ascent() + textPaint.descent()) / 2;
        for (int i = 0; i < sections.length; i++) {
            boolean highlighted = highlightVisible && i == touchedSection;
            textPaint.setColor(highlighted ? highlightColor : textColor);
            textPaint.setFakeBoldText(highlighted);
            float centerY = barRect.top + rowHeight * (i + 0.5f);
            canvas.drawText(sections[i], barRect.centerX(), centerY + baselineShift, textPaint);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && onBar(event.getX(), event.getY())) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!onBar(event.getX(), event.getY())) {
                    break;
                }
                scrollToSection(sectionAt(event.getY()));
                return true;
            case MotionEvent.ACTION_MOVE:
                if (touchedSection < 0) {
                    break;
                }
                scrollToSection(sectionAt(event.getY()));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touchedSection < 0) {
                    break;
                }
                touchedSection = -1;
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    private boolean onBar(float x, float y) {
        return barVisible && sections.length > 0
                && x >= getWidth() - marginPx - barWidthPx && x <= getWidth() - marginPx
                && y >= marginPx && y <= getHeight() - marginPx;
    }

    private int sectionAt(float y) {
        float rowHeight = (getHeight() - 2 * marginPx) / sections.length;
        int section = (int) ((y - marginPx) / rowHeight);
        return Math.max(0, Math.min(sections.length - 1, section));
    }

    private void scrollToSection(int section) {
        touchedSection = section;
        invalidate();
        Adapter<?> adapter = getAdapter();
        int count = adapter == null ? 0 : adapter.getItemCount();
        if (count == 0) {
            return;
        }
        int position;
        if (adapter instanceof SectionIndexer) {
            // Sections are asked again first: an indexer may build its positions in getSections.
            refreshSections();
            if (section >= sections.length) {
                return;
            }
            position = ((SectionIndexer) adapter).getPositionForSection(section);
        } else {
            position = section * count / sections.length;
        }
        position = Math.max(0, Math.min(count - 1, position));
        LayoutManager layoutManager = getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
        } else {
            scrollToPosition(position);
        }
    }

    private void refreshSections() {
        Adapter<?> adapter = getAdapter();
        if (adapter instanceof SectionIndexer) {
            Object[] found = ((SectionIndexer) adapter).getSections();
            sections = new String[found == null ? 0 : found.length];
            for (int i = 0; i < sections.length; i++) {
                sections[i] = String.valueOf(found[i]);
            }
        } else {
            sections = ALPHABET;
        }
        invalidate();
    }

    private int resolveColor(int colorOrResId) {
        try {
            return ContextCompat.getColor(getContext(), colorOrResId);
        } catch (Resources.NotFoundException e) {
            return colorOrResId;
        }
    }

    private float dp(float value, int unit) {
        return TypedValue.applyDimension(unit, value, getResources().getDisplayMetrics());
    }
}
