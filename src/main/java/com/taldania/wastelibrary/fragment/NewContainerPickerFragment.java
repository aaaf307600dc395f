/*
 * Builds a row of garbage icons at runtime and lets the user pick one by tapping. showWaste adds
 * an ImageView to the inflated layout and records it as a Choice. A tap selects the choice whose
 * definition code matches and deselects the others, and each Choice calls the Callback only when
 * its state changes, dimming unselected icons. choices is created in onCreate and the layout in
 * onCreateView, so showWaste must run after both.
 */
package com.taldania.wastelibrary.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.helper.DimensionHelper;

import java.util.ArrayList;
import java.util.List;

public class NewContainerPickerFragment extends AnalyticsFragment {
    private Callback callback;
    private List<Choice> choices;

    public void showWaste(AbstractConfigurator.GarbageDefinition garbageDefinition) {
        LinearLayout containerImageLayout = (LinearLayout) this.getView().findViewById(R.id.ll_waste_container);

        // Sizes below are multiplied by the factor from DimensionHelper.getDP; with a factor of 2
        // the icon is 96 by 96 px with 4 px side margins.
        float dp = DimensionHelper.getDP();

        final ImageView imageView = new ImageView(getContext());
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setImageDrawable(getResources().getDrawable(garbageDefinition.drawableRes));


        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) (48 * dp), (int) (48 * dp));

        layoutParams.leftMargin = (int) (2 * dp);
        layoutParams.rightMargin = (int) (2 * dp);

        imageView.setLayoutParams(layoutParams);

        containerImageLayout.addView(imageView);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selection goes by code equality, not object identity. With A selected, a tap on
                // B fires false for A and true for B, and the other choices send nothing.
                for (Choice c : choices) {
                    c.setSelected(c.definition.code.equals(garbageDefinition.code));
                }
            }
        });

        // Added as unselected, so a new icon starts dimmed.
        choices.add(new Choice(imageView, garbageDefinition, false));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        choices = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_container_picker_info, container, false);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys are choice0, choice1 and so on in the order the choices were added.
        for (int i = 0; i < choices.size(); i++) {
            outState.putBoolean("choice" + i, choices.get(i).enabled);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    public List<Choice> getChoices() {
        return choices;
    }

    public void setOnWasteSelectListener(Object callback) {
        this.callback = (Callback) callback;
    }

    /**
     * Looks a choice up by its code; the first match wins and an unknown code gives false.
     */
    public boolean isSelected(String code) {
        for (int i = 0; i < choices.size(); i++) {
            if (choices.get(i).definition.code.equals(code)) {
                return choices.get(i).enabled;
            }
        }
        return false;
    }

    public class Choice {
        public View view;
        public AbstractConfigurator.GarbageDefinition definition;
        public boolean enabled;

        /**
         * The callback fires only on a change and before enabled is updated. Selected icons are
         * fully opaque and unselected ones drop to 0.2 alpha.
         */
        public void setSelected(boolean selected) {
            if (enabled != selected) {
                if (callback != null) {
                    callback.onWasteSelected(definition, selected);
                }
            }
            enabled = selected;

            if (enabled) view.setAlpha(1f);
            else view.setAlpha(0.2f);
        }

        public Choice(View view, AbstractConfigurator.GarbageDefinition wasteType, boolean selected) {
            this.view = (ImageView) view;
            // The shown caller passes false, so setSelected fires no callback, since enabled is
            // already false, and only sets the alpha to 0.2.
            setSelected(selected);
            this.definition = wasteType;
        }
    }

    public interface Callback {
        void onWasteSelected(AbstractConfigurator.GarbageDefinition garbageType, boolean selected);
    }
}
