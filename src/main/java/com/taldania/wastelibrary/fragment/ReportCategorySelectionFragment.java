/*
 * Builds the report start screen as a grid of tiles and opens the chosen report form in a child
 * container. Three sources feed the grid: the category fetch task answers through the receiver
 * registered in onAttach, and two background threads load citizen report types and whether
 * forgotten containers exist. Each source stores its result in a field and calls updateMenuItems,
 * which rebuilds the whole grid from the current fields, so the order in which they arrive does
 * not matter. Tile clicks go through openSubFragment, which also hides the activity's
 * sub-actionbar and gives the child a return action that puts it back.
 */
package com.taldania.wastelibrary.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.ApplicationController;
import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.fragment.report2.BaseReportFragment;
import com.taldania.wastelibrary.fragment.report2.ReportForgottenContainerFragment;
import com.taldania.wastelibrary.fragment.report2.ReportFullContainerOnMapFragment;
import com.taldania.wastelibrary.fragment.report2.ReportLitterFragment2;
import com.taldania.wastelibrary.fragment.report2.ReportSubCategorySelectionFragment;
import com.taldania.wastelibrary.model.Address;
import com.taldania.wastelibrary.model.ApplicationModel;
import com.taldania.wastelibrary.model.Category;
import com.taldania.wastelibrary.model.Order;
import com.taldania.wastelibrary.task.AbstractTask;
import com.taldania.wastelibrary.task.ListCategoriesFetcherTask;
import com.taldania.wastelibrary.task.Receiver;
import com.taldania.wastelibrary.task.TaskController;
import com.taldania.wastelibrary.view.BasePhoneActivity;
import com.taldania.wastelibrary.widget.GridMenuView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class ReportCategorySelectionFragment extends AnalyticsPageFragment {

    /**
     * Read in onCreateView before any menu rebuild can run; its enableOptionalCitizenReports flag
     * decides whether the full, forgotten and litter tiles follow the server's order types or are
     * always built.
     */
    private AbstractConfigurator.ReportCategorySelectionPage pageDefinition;

    /**
     * Stays null until the fetch task responds; while null, updateItems adds no category tiles and
     * only the fixed report tiles show.
     */
    private List<Category> categoryList;
    /**
     * Filled by a background thread only when optional citizen reports are enabled; while null in
     * that mode, none of the full, forgotten or litter tiles appear.
     */
    private List<Order> orderTypes;

    /**
     * Captured on attach so onActivityCreated can pass it to the category fetch task.
     */
    private Context context;

    /**
     * The child report fragment now in the container, or null after its return action ran; tile
     * listeners test its type so a tile does not reopen the form that is already showing.
     */
    private Fragment currentFragment;

    private GridMenuView gmvMainMenu;
    /**
     * Written by the background container check and read on the UI thread when the grid is
     * rebuilt; it starts false, so the forgotten tile is hidden until the check finds containers.
     */
    private boolean forgottenContainerAvailable = false;

    @Override public int getFragmentTagRes() {
        return R.string.tag_report_category_selection;
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        this.context = activity;
        TaskController.getInstance().register(receiver, ListCategoriesFetcherTask.class);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        TaskController.getInstance().register(receiver, ListCategoriesFetcherTask.class);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        TaskController.getInstance().unregister(receiver);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_page_report_category_selection, container, false);

        gmvMainMenu = root.findViewById(R.id.gmv_main_menu);
        gmvMainMenu.setCellArrowColor(Color.WHITE);
        gmvMainMenu.setCellArrowBoxColor(getResources().getColor(R.color.primaryColor));
        gmvMainMenu.setCellTextAlignment(Gravity.BOTTOM);

        // Runtime permission requests exist only from API 23; below that, permissions are granted
        // at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestNeededPermissions();
        }

        pageDefinition = AbstractConfigurator.getInstance().reportCategorySelectionPage;

        // Report types are loaded off the UI thread, and the grid rebuild is posted back to it; if
        // the fragment has already lost its activity, the rebuild is skipped.
        if (pageDefinition.enableOptionalCitizenReports) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ApplicationController ac = ApplicationController.getInstance();
                    ReportCategorySelectionFragment.this.orderTypes = ac.getCitizenReportTypes();

                    Activity activity = ReportCategorySelectionFragment.this.getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateMenuItems();
                            }
                        });
                    }
                }
            }).start();
        }

        // Always runs: it counts the forgotten containers returned for the current time and the
        // model's unique address, and the forgotten tile is offered only when that count is above
        // zero.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ApplicationController ac = ApplicationController.getInstance();
                ApplicationModel am = ApplicationModel.getInstance();
                Address address = am.getUniqueAddress();

                Date nowDate = new Date();
                int containerCount = ac.getForgottenContainer(nowDate, address, true).size();

                forgottenContainerAvailable = (containerCount > 0);

                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateMenuItems();
                        }
                    });
                }
            }
        }).start();

        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Starts the category fetch; its response comes back through the receiver, which stores
        // the list and rebuilds the grid.
        ListCategoriesFetcherTask.run(context);
    }

    /**
     * Rebuilds the full tile list from scratch and replaces the grid's contents. Tile ids set the
     * display order: categories use 1 to 10, the full, forgotten and litter reports use 20 to 22,
     * and "Overige" uses 999999. Callers pass the current fields, so any input still missing
     * simply drops its tiles.
     */
    public void updateItems(List<Category> categories, List<Order> orderTypes, boolean forgottenContainerAvailable) {
        List<GridMenuView.GridMenuItem> fixedMenuItems = new ArrayList<>();
        int categoryCount = (categories != null) ? categories.size() : 0;

        // In this mode only order types named FULL, FORGOTTEN or LITTER, compared ignoring case,
        // produce tiles; other type names are skipped, and a repeated type name adds a second tile
        // with the same id.
        if (pageDefinition.enableOptionalCitizenReports) {
            if (orderTypes != null) {
                for (Order orderType : orderTypes) {
                    final boolean forgottenContainerAvailableFinal = forgottenContainerAvailable;

                    if (orderType.getTypeName().equalsIgnoreCase("FULL")) {
                        // Each tile is an anonymous subclass whose instance initializer sets the
                        // inherited id, title, icon and click fields.
                        fixedMenuItems.add(new GridMenuView.GridMenuItem() {{
                            id = 20L;
                            title = ReportCategorySelectionFragment.this.getString(R.string.report_type_title_full);
                            drawableId = R.drawable.report_icon_full_report;
                            onClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (!(currentFragment instanceof ReportFullContainerOnMapFragment)) {
                                        openSubFragment(new ReportFullContainerOnMapFragment());
                                    }
                                }
                            };
                        }});
                    } else if (orderType.getTypeName().equalsIgnoreCase("FORGOTTEN")) {

                        if (forgottenContainerAvailableFinal) {
                            fixedMenuItems.add(new GridMenuView.GridMenuItem() {{
                                id = 21L;
                                title = ReportCategorySelectionFragment.this.getString(R.string.report_type_title_forgotten);
                                drawableId = R.drawable.report_icon_forgotten_container;
                                onClickListener = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (!(currentFragment instanceof ReportForgottenContainerFragment)) {
                                            openSubFragment(new ReportForgottenContainerFragment());
                                        }
                                    }
                                };
                            }});
                        }

                    } else if (orderType.getTypeName().equalsIgnoreCase("LITTER")) {
                        fixedMenuItems.add(new GridMenuView.GridMenuItem() {{
                            id = 22L;
                            title = ReportCategorySelectionFragment.this.getString(R.string.report_type_title_litter);
                            drawableId = R.drawable.report_icon_litter;
                            onClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (!(currentFragment instanceof ReportLitterFragment2)) {
                                        openSubFragment(new ReportLitterFragment2());
                                    }
                                }
                            };
                        }});
                    }
                }
            }
        } else {
            // Without optional citizen reports, the full and litter tiles are always present, and
            // the forgotten tile depends only on the container check.
            final boolean forgottenContainerAvailableFinal = forgottenContainerAvailable;

            fixedMenuItems.add(new GridMenuView.GridMenuItem() {{
                id = 20L;
                title = ReportCategorySelectionFragment.this.getString(R.string.report_type_title_full);
                drawableId = R.drawable.report_icon_full_report;
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!(currentFragment instanceof ReportFullContainerOnMapFragment)) {
                            openSubFragment(new ReportFullContainerOnMapFragment());
                        }
                    }
                };
            }});

            if (forgottenContainerAvailableFinal) {
                fixedMenuItems.add(new GridMenuView.GridMenuItem() {{
                    id = 21L;
                    title = ReportCategorySelectionFragment.this.getString(R.string.report_type_title_forgotten);
                    drawableId = R.drawable.report_icon_forgotten_container;
                    onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!(currentFragment instanceof ReportForgottenContainerFragment)) {
                                openSubFragment(new ReportForgottenContainerFragment());
                            }
                        }
                    };
                }});
            }

            fixedMenuItems.add(new GridMenuView.GridMenuItem() {{
                id = 22L;
                title = ReportCategorySelectionFragment.this.getString(R.string.report_type_title_litter);
                drawableId = R.drawable.report_icon_litter;
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!(currentFragment instanceof ReportLitterFragment2)) {
                            openSubFragment(new ReportLitterFragment2());
                        }
                    }
                };
            }});
        }

        // Category tiles are predefined by title and icon; each is kept only if a fetched category
        // has the same name, ignoring case.
        if (categories != null) {

            List<GridMenuView.GridMenuItem> predefinedMenuItems = new ArrayList<>();

            predefinedMenuItems.add(new GridMenuView.GridMenuItem() {{ id = 1L; title = "Bomen"; drawableId = R.drawable.report_icon_bohen; }});
            predefinedMenuItems.add(new GridMenuView.GridMenuItem() {{ id = 2L; title = "Groen"; drawableId = R.drawable.report_icon_groenonderhoud; }});
            predefinedMenuItems.add(new GridMenuView.GridMenuItem() {{ id = 3L; title = "Verkeerslichten"; drawableId = R.drawable.report_icon_verkeerslichten; }});
            predefinedMenuItems.add(new GridMenuView.GridMenuItem() {{ id = 4L; title = "Openbare verlichting"; drawableId = R.drawable.report_icon_openbare_verlichting; }});
            predefinedMenuItems.add(new GridMenuView.GridMenuItem() {{ id = 5L; title = "Riool"; drawableId = R.drawable.report_icon_rioolservice; }});
            predefinedMenuItems.add(new GridMenuView.GridMenuItem() {{ id = 6L; title = "Straatmeubilair"; drawableId = R.drawable.report_icon_speeltoestellen; }});
            predefinedMenuItems.add(new GridMenuView.GridMenuItem() {{ id = 7L; title = "Straten en wegen"; drawableId = R.drawable.report_icon_reiniging; }});
            predefinedMenuItems.add(new GridMenuView.GridMenuItem() {{ id = 8L; title = "Gladheidbestrijding"; drawableId = R.drawable.report_icon_winterdienst; }});
            predefinedMenuItems.add(new GridMenuView.GridMenuItem() {{ id = 9L; title = "Plaagdierbeheersing"; drawableId = R.drawable.report_icon_plaagdierbestrijding; }});
            predefinedMenuItems.add(new GridMenuView.GridMenuItem() {{ id = 10L; title = "Calamiteiten en storingen"; drawableId = R.drawable.report_icon_calamiteiten; }});

            // Id 999999 makes this tile sort last. Its click opens sub-category selection for the
            // category of that name, which the tile needs to be shown at all.
            predefinedMenuItems.add(new GridMenuView.GridMenuItem() {{ id = 999999L; title = "Overige"; drawableId = R.drawable.report_icon_overige;
                // Inside this listener, title is the tile's own field, "Overige". The search runs
                // over the stored categoryList at click time. If several names match, the last one
                // is used; if none match, the sub-category fragment opens without a category.
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ReportSubCategorySelectionFragment other = new ReportSubCategorySelectionFragment();
                        for (Category c : categoryList) {
                            if (c.categoryName.equalsIgnoreCase(title)) other.setCategory(c);
                        }
                        openSubFragment(other);
                    }
                };
            }});

            // The inner search stops at the first category whose name matches the tile title, so a
            // later duplicate name is never linked to a tile.
            for (GridMenuView.GridMenuItem predefinedMenuItem : predefinedMenuItems) {
                Category foundCategory = null;
                for (Category c : categories) {
                    if (c.categoryName.equalsIgnoreCase(predefinedMenuItem.title)) {
                        foundCategory = c;
                        break;
                    }
                }

                // "Overige" always enters this block but is added only when a category of that
                // name exists; its listener was set when the tile was created. Every other
                // matching tile gets a listener bound to its found category here.
                if (foundCategory != null || predefinedMenuItem.title.equalsIgnoreCase("Overige")) {

                    if (predefinedMenuItem.title.equalsIgnoreCase("Overige")) {
                        if (foundCategory != null) {
                            // add 'Overige'
                            fixedMenuItems.add(predefinedMenuItem);
                        }
                    } else {
                        Category finalCategory = foundCategory;
                        predefinedMenuItem.onClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // If a sub-category form is already open, it is switched to the
                                // new category in place, with no new transaction and no second
                                // sub-actionbar change.
                                if (currentFragment instanceof ReportSubCategorySelectionFragment) {
                                    ((ReportSubCategorySelectionFragment) currentFragment).setCategory(finalCategory);
                                } else {
                                    ReportSubCategorySelectionFragment subCat = new ReportSubCategorySelectionFragment();
                                    subCat.setCategory(finalCategory);
                                    openSubFragment(subCat);
                                }
                            }
                        };
                        fixedMenuItems.add(predefinedMenuItem);
                    }
                }
            }
        }

        // Sorts ascending by the id difference. Ids here lie between 1 and 999999, so the
        // difference fits in an int. For example, 2 minus 999999 gives a negative result, so
        // "Groen" sorts before "Overige".
        fixedMenuItems.sort(new Comparator<GridMenuView.GridMenuItem>() {
            @Override
            public int compare(GridMenuView.GridMenuItem o1, GridMenuView.GridMenuItem o2) {
                long l = o1.id - o2.id;
                return (int)l;
            }
        });

        // Clearing first keeps repeated rebuilds from stacking duplicate tiles.
        gmvMainMenu.clear();
        gmvMainMenu.addViews(fixedMenuItems);

        gmvMainMenu.invalidateViews();
    }

    /**
     * Puts the given report form into the child container, replacing any form already there, and
     * records it as currentFragment before the commit. The transaction is only committed here, so
     * the view swap happens later on the UI thread.
     */
    public void openSubFragment(BaseReportFragment fragment) {
        currentFragment = fragment;

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit);
        ft.replace(R.id.report_fragment_container, currentFragment, "report_container").commit();

        final BasePhoneActivity activity;
        // The sub-actionbar can only be controlled when the host is a BasePhoneActivity; for any
        // other host, opening and closing a form leave the actionbar unchanged.
        if (getActivity() instanceof BasePhoneActivity) {
            activity = (BasePhoneActivity)getActivity();
        } else {
            activity = null;
        }

        final boolean subActionbarVisibleOnStart;

        if (activity != null) {
            // The visibility is read when this form opens. If an earlier form already hid the bar,
            // this reads false, and this form's return action will not show the bar again.
            subActionbarVisibleOnStart = activity.getSubActionbarVisibility();
            if (subActionbarVisibleOnStart) {
                activity.setSubActionbarVisibility(false);
            }
        } else {
            subActionbarVisibleOnStart = false;
        }

        // The report form runs this when the user goes back. It removes whatever currentFragment
        // is at that moment, clears the field so any tile can open again, and shows the
        // sub-actionbar again only if this call was the one that hid it.
        fragment.onClickReturn = new Runnable() {
            @Override
            public void run() {
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit);
                ft.remove(currentFragment).commit();
                currentFragment = null;

                if (activity != null) {
                    if (subActionbarVisibleOnStart) {
                        activity.setSubActionbarVisibility(true);
                    }
                }
            }
        };
    }


    /**
     * Shared entry point for the receiver and both background threads; it always reads all three
     * fields, so a later call includes the results of every earlier one.
     */
    private void updateMenuItems() {
        updateItems(categoryList, orderTypes, forgottenContainerAvailable);
    }

    private void requestNeededPermissions() {
        // Requests are made only when at least one of location, camera, phone call or storage
        // write is not yet granted.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CALL_PHONE)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Whether or not a rationale would be shown, the same four permissions are
                // requested with the same request code, so the result reaches the activity's
                // permission callback with that code.
                ActivityCompat.requestPermissions(getActivity(), new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.CAMERA,
                        Manifest.permission.CALL_PHONE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, 53203);
            } else {

                ActivityCompat.requestPermissions(getActivity(), new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.CAMERA,
                        Manifest.permission.CALL_PHONE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, 53203);
            }
        }
    }

    /**
     * Registered only for the category fetch task, but it still checks the task class. A null
     * response is ignored and the previous list is kept; any other response is cast to a category
     * list and triggers a grid rebuild.
     */
    private Receiver receiver = new Receiver() {
        @Override
        public void onResponseReceive(Object response, Class<? extends AbstractTask> clazz) {
            if (response != null && clazz == ListCategoriesFetcherTask.class) {
                ReportCategorySelectionFragment.this.categoryList = (List<Category>)response;
                updateMenuItems();
            }
        }
    };
}
