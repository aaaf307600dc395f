/*
 * Builds the waste-sorting grid screen. onCreateView fills the two headers from the configurator's
 * containerInfoGridPage and loads the waste types, in sortForInfo order, into the picker child
 * fragment that the layout declares. The fragment then registers itself as the picker's listener.
 * onWasteSelected writes the chosen type's title and texts through
 * NewContainerInformationFragment.setWasteText, with no lead text.
 */
package com.taldania.wastelibrary.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.AbstractConfigurator.GarbageDefinition;
import com.taldania.wastelibrary.R;

/**
 * Waste-sorting guide as a grid of waste types under the page's two header texts; the selected
 * type shows its texts below the grid.
 */
public class ContainerInformationGridFragment extends AnalyticsPageFragment implements NewContainerGridPickerFragment.Callback {

    /**
     * Both views are bound in onCreateView before the fragment becomes the picker's listener, so
     * onWasteSelected always finds them set.
     */
    private TextView tvWasteTitle;
    private TextView tvWasteText;

    public ContainerInformationGridFragment() {
    }

    @Override
    public int getFragmentTagRes() {
        return R.string.tag_container_info_grid;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_page_container_info_grid, container, false);
        initAnalytics(AbstractConfigurator.getInstance().wasteABC_screen);

        AbstractConfigurator.NewContainerGridInfoPage page = AbstractConfigurator.getInstance().containerInfoGridPage;
        setHeader((TextView) view.findViewById(R.id.tv_header_text), page.headerText);
        setHeader((TextView) view.findViewById(R.id.tv_second_header_text), page.secondHeaderText);

        tvWasteTitle = (TextView) view.findViewById(R.id.tv_waste_title);
        tvWasteText = (TextView) view.findViewById(R.id.tv_waste_text);

        // The picker comes from the layout, so its grid adapter exists once the layout is inflated.
        NewContainerGridPickerFragment picker = (NewContainerGridPickerFragment) getChildFragmentManager().findFragmentById(R.id.container_info_grid_picker);
        // Every type is added here whether or not its showInfo is set, unlike
        // NewContainerInformationFragment, which filters on showInfo.
        for (GarbageDefinition definition : AbstractConfigurator.getInstance().garbages.sortForInfo()) {
            picker.addGarbage(definition);
        }
        picker.commitVisibilityUpdate();
        picker.setMultiSelectMode(false);
        picker.setOnWasteSelectListener(this);

        return view;
    }

    /**
     * A null or empty header hides its view instead of leaving a blank line. Any other text is
     * shown as plain text.
     */
    private static void setHeader(TextView textView, String text) {
        if (text == null || text.isEmpty()) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(text);
        }
    }

    @Override
    public void onWasteSelected(GarbageDefinition garbageType, boolean selected) {
        // A deselection changes nothing, so the last selected type's texts stay visible.
        if (selected) {
            tvWasteTitle.setText(garbageType.title);
            tvWasteTitle.setVisibility(View.VISIBLE);
            NewContainerInformationFragment.setWasteText(tvWasteText, null, garbageType);
        }
    }
}
