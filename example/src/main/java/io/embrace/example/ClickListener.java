package io.embrace.example;

import android.view.View;

/**
 * Counts the clicks on a view.
 */
public class ClickListener implements View.OnClickListener {

    private int clicks;

    @Override
    public void onClick(View view) {
        // Counts from zero; an int wraps to a negative value after Integer.MAX_VALUE clicks.
        clicks++;
    }

    /**
     * @return The number of clicks so far.
     */
    public int getClicks() {
        return clicks;
    }
}
