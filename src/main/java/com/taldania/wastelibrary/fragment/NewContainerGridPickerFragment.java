/*
 * Shows garbage types as a grid of icons with one highlighted entry and reports selection changes
 * to a listener. Callers add types with addGarbage before the view is created, because
 * onCreateView hands this same list to the grid adapter. A tap on a grid cell or a call to
 * selectItemAtIndex marks one item selected, and each item's setSelected calls
 * Callback.onWasteSelected only when its enabled flag actually changes. A separate onClick path
 * matches a clicked view's id against each type's drawable resource and can run in multi-select
 * mode. The grid's column count and whether titles show come from the AbstractConfigurator
 * singleton.
 */
package com.taldania.wastelibrary.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.widget.StaticHeightGridView;

import java.util.ArrayList;
import java.util.List;

public class NewContainerGridPickerFragment extends AnalyticsFragment implements View.OnClickListener {
    private Callback callback;
    private ContainerInformationItem selectedItem;
    /**
     * -1 means no cell is highlighted; getView compares this index with each row position to pick
     * the icon alpha.
     */
    private int selectedItemPosition = -1;

    private ContainerInformationGridAdapter containerInformationGridAdapter;

    private StaticHeightGridView gridView;

    /**
     * Handed to the grid adapter by reference, so changes made through the adapter also change
     * this list.
     */
    private List<ContainerInformationItem> containerInformationItems = new ArrayList<>();

    private boolean multiSelectMode = false;

    /**
     * Keeps the items whose type has showInfo set. The adapter wraps this same list, so updateList
     * clears it and refills it with the filtered items, and hidden items leave
     * containerInformationItems itself: four items with one hidden leave three.
     */
    public void commitVisibilityUpdate() {
        List<ContainerInformationItem> result = new ArrayList<>();
        for (ContainerInformationItem item : containerInformationItems) {
            if (item.type.showInfo) {
                result.add(item);
            }
        }
        containerInformationGridAdapter.updateList(result);
    }

    /**
     * The index counts into containerInformationItems. onCreateView must already have run, because
     * selectInformationItem notifies the adapter.
     */
    public void selectItemAtIndex(int index) {
        selectedItemPosition = index;
        ContainerInformationItem item = getContainerInformationItems().get(index);
        selectInformationItem(item);
    }

    public NewContainerGridPickerFragment() {
        super();
    }

    public void addGarbage(AbstractConfigurator.GarbageDefinition garbageDefinition) {
        containerInformationItems.add(new ContainerInformationItem(garbageDefinition));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_container_grid_picker, container, false);

        // Passing containerInformationItems itself keeps the adapter and the fragment working on
        // one list.
        containerInformationGridAdapter = new ContainerInformationGridAdapter(getActivity(), containerInformationItems);

        gridView = (StaticHeightGridView) rootView.findViewById(R.id.container_information_grid_picker_grid_view);
        gridView.setNumColumns(AbstractConfigurator.getInstance().containerInfoGridPage.columnCount);
        gridView.setAdapter(containerInformationGridAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The position is stored before notifying, so getView sees the new index when the
                // grid redraws.
                selectedItemPosition = i;
                ContainerInformationItem item = containerInformationGridAdapter.getItem(i);
                selectInformationItem(item);
            }
        });

        return rootView;
    }

    /**
     * The previous item is cleared only when a different item is chosen, and setSelected(true) on
     * an item that is already on fires nothing, so picking the same item twice sends no callback.
     * notifyDataSetChanged makes getView redo title colours and icon alphas.
     */
    private void selectInformationItem(ContainerInformationItem containerInformationItem){
        if (selectedItem != containerInformationItem) {
            if (selectedItem != null) {
                selectedItem.setSelected(false);
            }
        }
        containerInformationItem.setSelected(true);
        selectedItem = containerInformationItem;
        containerInformationGridAdapter.notifyDataSetChanged();

    }

    /**
     * Matches by reference identity of the definition, not by equality; gives null when no item
     * has it.
     */
    private ContainerInformationItem itemWithType(AbstractConfigurator.GarbageDefinition garbageType) {
        for (ContainerInformationItem item : containerInformationItems) {
            if (item.type == garbageType) {
                return item;
            }
        }
        return null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys are choice0, choice1 and so on in list order, so the saved flags line up with list
        // positions.
        for (int i = 0; i < containerInformationItems.size(); i++) {
            outState.putBoolean("choice" + i, containerInformationItems.get(i).enabled);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    public List<ContainerInformationItem> getContainerInformationItems() {
        return containerInformationItems;
    }

    public void setMultiSelectMode(boolean mode) {
        multiSelectMode = mode;
    }

    /**
     * The argument is cast to Callback, which throws ClassCastException for any other type; null
     * clears the listener.
     */
    public void setOnWasteSelectListener(Object callback) {
        this.callback = (Callback) callback;
    }

    /**
     * Compares the clicked view's id with each type's drawableRes. In multi-select mode the
     * matching item toggles and the others stay as they are. In single mode the match is switched
     * on if it was off and every other item is switched off, so with A on, a click on B fires
     * false for A and true for B.
     */
    @Override
    public void onClick(View v) {
        int tag = v.getId();
        for (int i = 0; i < containerInformationItems.size(); i++) {
            ContainerInformationItem choice = containerInformationItems.get(i);
            if (choice.type.drawableRes == tag) {
                if (multiSelectMode) {
                    choice.setSelected(!choice.enabled);
                } else {
                    if (!choice.enabled) {
                        choice.setSelected(true);
                    }
                }
            } else {
                if (!multiSelectMode) {
                    choice.setSelected(false);
                }
            }
        }
    }

    /**
     * Looks items up by drawable resource id; the first match wins and an unknown id gives false.
     */
    public boolean isSelected(int value) {
        for (int i = 0; i < containerInformationItems.size(); i++) {
            if (containerInformationItems.get(i).type.drawableRes == value) {
                return containerInformationItems.get(i).enabled;
            }
        }
        return false;
    }

    public class ContainerInformationGridAdapter extends BaseAdapter {
        private List<ContainerInformationItem> mItems;
        private final LayoutInflater layoutInflater;

        public ContainerInformationGridAdapter(Context context, List<ContainerInformationItem> items) {
            layoutInflater = LayoutInflater.from(context);
            mItems = items;
        }

        /**
         * mItems is the list passed to the constructor, so clear also empties that caller's list;
         * the new items must be built before this call.
         */
        void updateList(List<ContainerInformationItem> items) {
            mItems.clear();
            mItems.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public ContainerInformationItem getItem(int i) {
            return mItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The drawable resource serves as the row id.
            return mItems.get(i).type.drawableRes;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = layoutInflater.inflate(R.layout.view_new_container_grid_information_row, viewGroup, false);
            }

            ImageView iconView = (ImageView) view.findViewById(R.id.grid_row_image_view);
            TextView titleView = (TextView) view.findViewById(R.id.grid_row_title_view);

            ContainerInformationItem item = this.getItem(i);
            titleView.setText(item.type.title);
            titleView.setVisibility(AbstractConfigurator.getInstance().containerInfoGridPage.showGarbageTexts ? View.VISIBLE : View.GONE);
            iconView.setImageResource(item.type.drawableRes);

            // With titles hidden, the icon takes its content size instead of the size in the row
            // layout.
            if (!AbstractConfigurator.getInstance().containerInfoGridPage.showGarbageTexts) {
                ViewGroup.LayoutParams layoutParams = iconView.getLayoutParams();
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                iconView.setLayoutParams(layoutParams);
            }

            // Alpha follows the stored position while the title colour follows the selected
            // object; the two can differ if positions shift after filtering.
            if (selectedItemPosition == i) {
                iconView.setAlpha(1f);
            } else {
                iconView.setAlpha(0.5f);
            }

            int colorId = R.color.black;
            if (item == selectedItem) {
                colorId = R.color.primaryColor;
            }
            titleView.setTextColor(ContextCompat.getColor(getContext(), colorId));

            return view;
        }
    }

    public class ContainerInformationItem {
        public AbstractConfigurator.GarbageDefinition type;
        public boolean enabled;

        /**
         * The callback fires only on a real change and before enabled is updated, so enabled still
         * holds the old value during the call.
         */
        public void setSelected(boolean selected) {
            if (enabled != selected) {
                if (callback != null) {
                    callback.onWasteSelected(type, selected);
                }
            }
            enabled = selected;
        }

        public ContainerInformationItem(AbstractConfigurator.GarbageDefinition type) {
            this.type = type;
            this.enabled = false;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    public interface Callback {
        void onWasteSelected(AbstractConfigurator.GarbageDefinition garbageType, boolean selected);
    }

}
