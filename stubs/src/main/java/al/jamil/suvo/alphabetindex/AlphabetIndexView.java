package al.jamil.suvo.alphabetindex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the alphabet index view library, which no registry serves: a column of section
 * letters; tapping one scrolls the target list to that section's first row. Only the members the
 * app calls.
 */
public class AlphabetIndexView extends LinearLayout {
    private RecyclerView target;

    public AlphabetIndexView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setTarget(RecyclerView target) {
        this.target = target;
    }

    /** Shows one letter per section, in the given order; sections maps a letter to its row. */
    public void setSections(final Map<String, Integer> sections, List<String> letters) {
        removeAllViews();
        for (final String letter : letters) {
            TextView view = new TextView(getContext());
            view.setText(letter);
            view.setGravity(Gravity.CENTER);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    scrollTo(sections.get(letter));
                }
            });
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        }
    }

    private void scrollTo(int position) {
        if (target == null) {
            return;
        }
        if (target.getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) target.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        } else {
            target.scrollToPosition(position);
        }
    }
}
