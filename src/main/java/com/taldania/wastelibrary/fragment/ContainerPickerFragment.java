/*
 * Builds a row of tappable waste images, one per definition passed to showWaste, and tracks their
 * selection as Choice objects. Configuration read at construction decides whether the row scrolls,
 * whether titles appear under the images and whether a swipe button slides the row in and out. A
 * tap selects one image alone, or toggles it in multi-select mode. Every state change goes through
 * Choice.setSelected, which fades or frames the view and notifies the Callback. When the view is
 * recreated, the old Choice objects are matched to new views by position so selection carries
 * over.
 */
package com.taldania.wastelibrary.fragment;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.helper.DimensionHelper;
import com.taldania.wastelibrary.widget.ValueAnimator;

import java.util.ArrayList;
import java.util.List;

public class ContainerPickerFragment extends AnalyticsFragment {

    private List<Choice> choices;
    private Callback callback;
    private boolean multiSelectMode = false;
    private boolean disableScroll = false;

    private boolean showContainerTitleOnBottom = false;
    private boolean showSwipeableButton = false;

    private boolean useBorders = false;
    private int borderColor;

    private List<AbstractConfigurator.GarbageDefinition> garbageDefinitions;
    private ValueAnimator valueAnimator;

    /**
     * Configuration is read here, so the flags are set before onCreateView picks a layout.
     */
    public ContainerPickerFragment() {
        garbageDefinitions = new ArrayList<>();
        initialize();
    }

    private void initialize() {
        AbstractConfigurator.NewContainerLocationsPage page = AbstractConfigurator.getInstance().newContainerLocationsPage;
        // When the page is disabled, all flags keep their false defaults.
        if (page.enabled) {
            if (page.disableScroll) {
                disableScroll();
            }

            showContainerTitleOnBottom = page.showContainerTitleOnBottom;
            showSwipeableButton = page.showSwipeableButton;
        }
    }

    public void disableScroll() {
        disableScroll = true;
    }

    /**
     * With borders on, a selected choice's image container is filled with borderColor and shows as
     * a 3dp frame around its image.
     */
    public void useBorders(int borderColor) {
        useBorders = true;
        this.borderColor = borderColor;
    }

    /**
     * Wastes are kept and added in onCreateView; once the view exists they are also
     * added at once. A waste already kept is not added again, as hosts show their wastes
     * again each time their own view is created.
     */
    public void showWaste(AbstractConfigurator.GarbageDefinition waste) {
        if (garbageDefinitions.contains(waste)) {
            return;
        }
        garbageDefinitions.add(waste);
        if (getView() != null) {
            addWaste(getView(), waste);
        }
    }

    /**
     * Each choice is a vertical LinearLayout whose first child is a FrameLayout holding the image,
     * with an optional title below. Choice.setSelected relies on that first child, so the order of
     * addView calls matters. The new choice starts unselected.
     */
    private void addWaste(View rootView, final AbstractConfigurator.GarbageDefinition waste) {
        LinearLayout choiceContainer;

        choiceContainer = (LinearLayout) rootView.findViewById(R.id.ll_buttons_container);
        float dp = DimensionHelper.getDP();

        LinearLayout choiceLayout = new LinearLayout(getContext());
        choiceLayout.setOrientation(LinearLayout.VERTICAL);

        // Without scrolling, width 0 plus weight 1 shares the row equally. Otherwise each choice
        // is a fixed 48dp wide, e.g. 96 px when dp is 2.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                (int) ((disableScroll ? 0 : 48) * dp),
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        if (useBorders) {
            choiceContainer.setPadding(0, 0, 0, 0);
            layoutParams.rightMargin = layoutParams.leftMargin = (int) (1 * dp);
        } else {
            layoutParams.rightMargin = layoutParams.leftMargin = (int) (2 * dp);
        }

        if (disableScroll) {
            layoutParams.weight = 1;
        }

        choiceLayout.setLayoutParams(layoutParams);

        ImageView image = new ImageView(getContext());
        image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        image.setImageDrawable(getResources().getDrawable(waste.locationsDrawableRes));
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In single mode the tapped choice becomes selected and all others are cleared, so
                // tapping a selected one keeps it selected. In multi mode only the tapped choice
                // flips and the rest are left alone.
                for (final Choice choice : choices) {
                    if (choice.definition.code.equals(waste.code)) {
                        if (multiSelectMode) {
                            choice.setSelected(!choice.enabled);
                        } else {
                            if (choice.enabled == false) {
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
        });

        FrameLayout imageContainer = new FrameLayout(getContext());
        imageContainer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));

        if (useBorders) {
            int padding = (int) (3 * dp);
            imageContainer.setPadding(padding, padding, padding, padding);
        }

        imageContainer.addView(image);

        choiceLayout.addView(imageContainer);

        if (showContainerTitleOnBottom) {
            TextView containerName = new TextView(getContext());
            containerName.setText(waste.title);
            containerName.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            choiceLayout.addView(containerName);
        }

        choiceContainer.addView(choiceLayout);

        choices.add(new Choice(choiceLayout, waste, false));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // choices is created here, so addWaste, setChoiceSelected and isSelected need onCreate to
        // have run first.
        this.choices = new ArrayList<Choice>();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;

        if (disableScroll) {
            rootView = inflater.inflate(R.layout.fragment_container_picker_without_scroll, container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_container_picker, container, false);
        }

        final View swipeableContainer = rootView.findViewById(R.id.v_containers_wrapper);

        if (showSwipeableButton) {

            // The animated value becomes a negative bottom margin, so a value equal to the row
            // height pushes the fragment down by that height. The cast requires the fragment's
            // view to sit in a RelativeLayout.
            valueAnimator = new ValueAnimator(swipeableContainer, new ValueAnimator.OnValueChangeListener() {
                @Override
                public void onValueChanged(int value) {
                    //set the bottom margin of the fragment's view based on the value
                    RelativeLayout.LayoutParams layoutParams =
                            (RelativeLayout.LayoutParams) getView().getLayoutParams();
                    layoutParams.bottomMargin = -value;
                    getView().setLayoutParams(layoutParams);
                }
            });
            valueAnimator.setAnimationDuration(250);
            // The maximum is only known after layout. The listener keeps updating it until a
            // non-zero height appears, then removes itself and toggles once.
            swipeableContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int height = swipeableContainer.getMeasuredHeight();
                    valueAnimator.setMaxValue(height);
                    if (height != 0) {
                        // Below API 16 only the older removeGlobalOnLayoutListener name exists.
                        if (Build.VERSION.SDK_INT < 16) {
                            swipeableContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            swipeableContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                        valueAnimator.toggle();
                    }
                }
            });

            View swipeButton = rootView.findViewById(R.id.ll_swipeable_button);
            swipeButton.setVisibility(View.VISIBLE);
            swipeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    valueAnimator.toggle();
                }
            });
        } else {
            rootView.findViewById(R.id.ll_swipeable_button).setVisibility(View.GONE);
        }

        // All views are rebuilt from garbageDefinitions, then the old Choice objects take the new
        // views by index and reapply their state. With three wastes and the second selected, the
        // second new view comes back at full opacity. No callback fires because the state is
        // unchanged. Index matching holds because showWaste only appends and skips duplicates.
        List<Choice> previousChoices = new ArrayList<Choice>(choices);
        choices.clear();
        for (AbstractConfigurator.GarbageDefinition waste : garbageDefinitions) {
            addWaste(rootView, waste);
        }
        for (int i = 0; i < previousChoices.size() && i < choices.size(); i++) {
            Choice previous = previousChoices.get(i);
            previous.view = choices.get(i).view;
            previous.setSelected(previous.enabled);
            choices.set(i, previous);
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each state is stored under "choice" plus its index, e.g. "choice0" and "choice1".
        for (int i = 0; i < choices.size(); i++) {
            outState.putBoolean("choice" + i, choices.get(i).enabled);
        }
    }

    public List<Choice> getChoices() {
        return choices;
    }

    /**
     * Only the first choice with a matching code is changed, and an unknown code changes nothing.
     */
    public void setChoiceSelected(String code, boolean enabled) {
        for (Choice choice : choices) {
            if (choice.definition.code.equals(code)) {
                choice.setSelected(enabled);
                break;
            }
        }
    }

    public void setMultiSelectMode(boolean multi) {
        multiSelectMode = multi;
    }

    public void setOnWasteSelectListener(Object callbackinstance) {
        // The cast throws ClassCastException when the object does not implement Callback.
        callback = (Callback) callbackinstance;
    }

    public boolean isSelected(String containerCode) {
        for (int i = 0; i < choices.size(); i++) {
            if (choices.get(i).definition.code.equals(containerCode)) {
                // An unknown code, or no wastes at all, returns false.
                return choices.get(i).enabled;
            }
        }
        return false;
    }

    public static interface Callback {
        public void onWasteSelected(AbstractConfigurator.GarbageDefinition waste, boolean enabled);
    }

    public class Choice {

        public boolean enabled;
        public View view;
        public AbstractConfigurator.GarbageDefinition definition;

        /**
         * setSelected runs before definition is assigned. addWaste passes false, which equals the
         * field's default, so no callback fires here and only the faded look is applied.
         */
        public Choice(View view, AbstractConfigurator.GarbageDefinition definition, boolean enabled) {
            this.view = view;
            setSelected(enabled);
            this.definition = definition;
        }

        public void setSelected(boolean enabled) {
            // The callback fires only on a real change, but the look is reapplied every time so a
            // new view gets the current state.
            if (this.enabled != enabled) {
                if (callback != null) {
                    callback.onWasteSelected(definition, enabled);
                }
            }
            this.enabled = enabled;
            if (enabled) {
                this.view.setAlpha(1.0f);
                if (useBorders) {
                    ViewGroup group = (ViewGroup) this.view;
                    // Child 0 is the FrameLayout built in addWaste, whose padding lets this
                    // background show as a border.
                    View imageContainer = group.getChildAt(0);
                    imageContainer.setBackgroundColor(borderColor);
                }
            } else {
                this.view.setAlpha(0.2f);
                if (useBorders) {
                    ViewGroup group = (ViewGroup) this.view;
                    View imageContainer = group.getChildAt(0);
                    imageContainer.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        }
    }
}
