package com.taldania.wastelibrary.fragment.report2;

import android.view.View;

import com.taldania.wastelibrary.fragment.AnalyticsFragment;

/**
 * Base of the report screens that a picker (ReportPickerFragment, ReportCategorySelectionFragment)
 * opens in its child container. The picker hands in onClickReturn, which closes the screen again.
 */
public class BaseReportFragment extends AnalyticsFragment {

    /**
     * Set by the hosting picker; null when the screen was opened without one.
     */
    public Runnable onClickReturn;

    protected void returnToPicker() {
        if (onClickReturn != null) {
            onClickReturn.run();
        }
    }

    /**
     * Tablet layouts may leave the button out, so a missing view is skipped.
     */
    protected void initializeBackButton(View root, int viewId) {
        View backButton = root == null ? null : root.findViewById(viewId);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    returnToPicker();
                }
            });
        }
    }
}
