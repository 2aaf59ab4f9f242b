package CustomComponents;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose letter spacing is given in tenths of an em, so the 1.0 the Listen screen passes
 * spreads the letters by 0.1 em.
 */
public class LetterSpacingTextView extends TextView {

    public LetterSpacingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setLetterSpacing(float letterSpacing) {
        // Example: the 1.0 the Listen screen passes becomes 0.1 em; 0 stays 0.
        super.setLetterSpacing(letterSpacing / 10);
    }
}
