/*
 * Runs fragment navigation inside one container and keeps address, contact and notification
 * settings for the app's activities. Each page is identified by a string resource id. openFragment
 * looks up the Page through AbstractConfigurator, builds it with getNewFragmentByTag, puts it into
 * the container the subclass supplies, and records activeFragmentTagRes and activePage.
 * onSaveInstanceState stores that id and onCreate restores it. The settings accessors read and
 * write the ApplicationModel singleton, and setters that affect the server start background
 * threads for registration or notification requests. A Receiver is registered with TaskController
 * in onCreate and unregistered in onDestroy; when an address result arrives, it marks the address
 * as ready.
 */
package com.taldania.wastelibrary.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.AbstractConfigurator.Page;
import com.taldania.wastelibrary.ApplicationController;
import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.fragment.AnalyticsPageFragment;
import com.taldania.wastelibrary.helper.PermissionListener;
import com.taldania.wastelibrary.helper.StringHelper;
import com.taldania.wastelibrary.model.Address;
import com.taldania.wastelibrary.model.ApplicationModel;
import com.taldania.wastelibrary.model.ControlAddressInterface;
import com.taldania.wastelibrary.model.ControlSettingsInterface;
import com.taldania.wastelibrary.task.AbstractTask;
import com.taldania.wastelibrary.task.AddressControllerTaskResult;
import com.taldania.wastelibrary.task.AddressSelectorTask;
import com.taldania.wastelibrary.task.ConfigurationUpdaterTask;
import com.taldania.wastelibrary.task.GetOrderTypes;
import com.taldania.wastelibrary.task.Receiver;
import com.taldania.wastelibrary.task.TaskController;
import com.taldania.wastelibrary.widget.CustomAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Subclasses supply the fragment container through getFragmentContainerId. On phones,
 * openFragmentAdvanced casts this to BasePhoneActivity, so a phone activity must also extend that
 * class.
 */
public abstract class BaseActivity extends AppCompatAnalyticsActivity implements ControlAddressInterface, ControlSettingsInterface {

    /**
     * Request code for location permission prompts. onRequestPermissionsResult passes every code
     * to listeners without checking it against this value.
     */
    public static final int PERMISSIONS_REQUEST_ACCESS_LOCATION = 53203;

    /**
     * String resource id of the page currently shown, or 0 when none has been opened. The fragment
     * tag is getString of this id, which is how the current fragment is found again. It is saved
     * and restored under the key "active_fragment_tag_res".
     */
    public int activeFragmentTagRes;
    public Page activePage;

    /**
     * onCreate seeds this from the model, and the receiver sets it to true; nothing here sets it
     * back to false.
     */
    private boolean activityAddressReadyState;

    /**
     * Kept in registration order, and addPermissionListener stops the same listener from being
     * added twice.
     */
    private List<PermissionListener> permissionListeners = new ArrayList<>();
    /**
     * Set in onStop and cleared in onStart, so the configuration refresh runs once per stop/start
     * cycle.
     */
    private boolean appGoesBackground = false;

    /**
     * When this is non-null, onResume opens the bulk litter page each time the activity resumes.
     */
    private String startUrl;


    @Override
    protected void onStop() {
        super.onStop();
        appGoesBackground = true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // On the first start the flag is still false, so the refresh runs only when the activity
        // starts again after being stopped.
        if(appGoesBackground) {
            ConfigurationUpdaterTask.run(this);
            appGoesBackground = false;
        }
    }

    public boolean getActivityAddressReadyState() {
        return this.activityAddressReadyState;
    }

    /**
     * True whenever the model holds a start parameter; the next two methods do the same check for
     * the card and container-change parameters.
     */
    public boolean isUrlReceived() {
        if(ApplicationModel.getInstance().getStartParameter() != null) {
            return true;
        }
        return false;
    }
    
    public boolean isCardURLReceived() {
        if(ApplicationModel.getInstance().getCardStartParameter() != null) {
            return true;
        }
        return false;
    }

    public boolean isContainerChangeURLReceived() {
        if(ApplicationModel.getInstance().getContainerChangeStartParameter() != null) {
            return true;
        }
        return false;
    }

    public void setAddressReadyState(boolean state) {
        this.activityAddressReadyState = state;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before any address task can finish, so no result is missed. onDestroy
        // unregisters it, so tasks do not hold on to a destroyed activity.
        TaskController.getInstance().register(receiver, AddressSelectorTask.class);

        // Taken from the model so that an address saved in an earlier session counts as ready at
        // once.
        this.activityAddressReadyState = ApplicationModel.getInstance().isAddressReady();

        // Runs only when the activity is recreated. The FragmentManager restores the fragments
        // themselves, but the active id must be restored here for openFragment's same-page check
        // and its lookup of the current fragment to work.
        if (savedInstanceState != null) {
            this.activeFragmentTagRes = savedInstanceState.getInt("active_fragment_tag_res");

            // hideOtherFragments does nothing in this class; it is a hook that subclasses can
            // override to act on the restored page.
            hideOtherFragments(this.activeFragmentTagRes);
        }



    }

    @Override
    protected void onResume() {
        super.onResume();


        // onResume runs on every return to the foreground. If the bulk litter page is already
        // active on a tablet, openFragment returns early after clearing the back stack.
        if(startUrl != null) {
            openFragmentAdvanced(R.string.tag_bulklitter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        TaskController.getInstance().unregister(receiver);
    }

    public int getActiveFragmentTagRes() {
        return this.activeFragmentTagRes;
    }

    /**
     * The back stack is cleared first, even when the requested page is already active and the
     * method then returns. For example, with two stacked entries, popBackStackTillEntry(0) pops
     * both, and then the same-page check runs.
     */
    public void openFragment(final int fragmentTagRes) {
        popBackStackTillEntry(0);

        if (this.activeFragmentTagRes == fragmentTagRes) {
            return;
        }

        String newFragmentTag = getResources().getString(fragmentTagRes);

        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction transaction = fm.beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit);
        // An id of 0 means nothing has been opened yet, so there is no current fragment to look up
        // or remove.
        if (this.activeFragmentTagRes != 0) {
            Log.d("FRAGMENT", "Active fragment res");
            Fragment activeFragment = getSupportFragmentManager().findFragmentByTag(getResources().getString(this.activeFragmentTagRes));
            Log.d("FRAGMENT", "After Active fragment res");
            if (activeFragment != null) {
                Log.d("FRAGMENT", "Active fragment");
                transaction.remove(activeFragment);
            }
        }

            Log.d("FRAGMENT", "Get fragment");
            // getNewFragmentByTag returns null if the page lookup or construction throws, having
            // already printed the stack trace.
            Fragment newFragment = getNewFragmentByTag(fragmentTagRes);
            Log.d("FRAGMENT", "After Get fragment");
            Log.d("FRAGMENT", "Before replace with " + newFragment);
            transaction.replace(getFragmentContainerId(), newFragment, newFragmentTag);
            Log.d("FRAGMENT", "After replace");


        // commitAllowingStateLoss lets this run even after onSaveInstanceState. The commit is
        // asynchronous, so the new fragment may not be attached yet when the fields below are
        // updated.
        transaction.commitAllowingStateLoss();

        Log.d("FRAGMENT", "After commit");
        // The fields change right away, so a second call with the same id returns early, before
        // the transaction has even run.
        this.activeFragmentTagRes = fragmentTagRes;
        this.activePage = this.getPageFromTagRes(fragmentTagRes);
    }

    /**
     * A reportType of 1 sends the request to the configuration page, whatever id was passed; any
     * other value opens the requested page. For example, openFragmentForReport(x, 1) shows
     * tag_configuration, and openFragmentForReport(x, 0) shows x.
     */
    public void openFragmentForReport(final int requestedFragmentTagRes, final int reportType) {

        int ActiveFragmentTagRes = requestedFragmentTagRes;

        if (reportType == 1) {
            ActiveFragmentTagRes = R.string.tag_configuration;
        }

        if (this.activeFragmentTagRes == ActiveFragmentTagRes) {
            return;
        }

        String newFragmentTag = getResources().getString(ActiveFragmentTagRes);

        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction transaction = fm.beginTransaction();

        transaction.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit);

        // As in openFragment, the current fragment is removed only when a page is active and its
        // tag still resolves to a fragment.
        if (this.activeFragmentTagRes != 0) {

            String activeTag = getResources().getString(this.activeFragmentTagRes);

            Fragment activeFragment = fm.findFragmentByTag(activeTag);

            if (activeFragment != null) {
                transaction.remove(activeFragment);
            }

            if (activeFragment != null) {
                transaction.remove(activeFragment);
            }
        }

        // Unlike openFragment, this reuses a fragment already held under the tag; new ones are added
        // with the tag, so later tag lookups find them. The back stack is left untouched.
        Fragment newFragment = fm.findFragmentByTag(newFragmentTag);
        if (newFragment != null) {
            // A fragment found under the tag is shown again instead of being created a second
            // time, so its existing state is kept.
            transaction.show(newFragment);

        } else {
            newFragment = getNewFragmentByTag(ActiveFragmentTagRes);
            transaction.add(getFragmentContainerId(), newFragment, newFragmentTag);

        }

        transaction.commitAllowingStateLoss();

        // These are recorded immediately, the same as in openFragment, even though the commit is
        // asynchronous.
        this.activeFragmentTagRes = ActiveFragmentTagRes;
        this.activePage = this.getPageFromTagRes(ActiveFragmentTagRes);
    }

    public void openFragmentAdvanced(int fragmentID) {

        // Tablets swap the page directly. Phones go through the navigation drawer selection, which
        // needs the activity to be a BasePhoneActivity; otherwise the cast throws
        // ClassCastException.
        if (getResources().getBoolean(R.bool.isTablet)) {
            openFragment(fragmentID);
        } else {
            ((BasePhoneActivity) this).onNavigationDrawerItemSelected(fragmentID);
        }

    }

    /**
     * Id of the view into which every page fragment is added or replaced.
     */
    public abstract int getFragmentContainerId();

    /**
     * Called from onCreate with the restored id; the empty body means no hiding takes place unless
     * a subclass overrides it.
     */
    public void hideOtherFragments(int activeFragmentTagRes) {
    }

    public void hideKeyboard() {
        // The keyboard is tied to the focused view's window token, so nothing happens when no view
        // has focus.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void setActionBarTitle(String title) {
        // The title is set only when the action bar uses a custom view with an action_bar_title
        // TextView. getSupportActionBar must not be null.
        if (getSupportActionBar().getCustomView() != null) {
            TextView titleTextView = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title);
            titleTextView.setText(title);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if(outState != null){
            // The key must match the one onCreate reads, or the active page is lost on recreation.
            outState.putInt("active_fragment_tag_res", this.activeFragmentTagRes);
        }
        super.onSaveInstanceState(outState);
    }

    public Fragment getNewFragmentByTag(final int fragmentTagIntRes) {
        // Any failure is caught and gives null, including a missing page, which causes a
        // NullPointerException when page is dereferenced. This also covers the analytics call and
        // newInstance.
        try {
            final Page page = this.getPageFromTagRes(fragmentTagIntRes);
            if (page.analyticsEventTag != null) {               //Analitikával kapcsolatos rész
                logAnalytics(page.analyticsEventTag);
            }

            Fragment newFragment = page.newInstance();
            // Pages that share a fragment class but use a dynamic tag receive their resource id,
            // so the fragment can tell which page it is showing.
            if(page.isUseDynamicTag() && newFragment instanceof AnalyticsPageFragment){
                ((AnalyticsPageFragment) newFragment).dynTagRes = fragmentTagIntRes;
            }

            return newFragment;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public Page getPageFromTagRes(final int pageTagRes) {
        // Resolves the id against the configurator's page registry; the result is whatever
        // byStringRes returns for an unknown id.
        return AbstractConfigurator.getInstance().pages.byStringRes(pageTagRes);
    }

    public String getFragmentTitle(final int pageTagRes) {
        Page activePage = this.getPageFromTagRes(pageTagRes);
        // An unknown id gives an empty title instead of null.
        if (activePage != null) {
            return activePage.menuItem.title;
        }
        return "";
    }

    @Override
    public Address getAddress() {
        return ApplicationModel.getInstance().getUniqueAddress();
    }

    @Override
    public void setAddress(Address address) {
        ApplicationModel.getInstance().setUniqueAddress(address);
        ApplicationModel.getInstance().setInstalledTimeStamp(StringHelper.getTheCurrentTimeStamp());

        GetOrderTypes.run(BaseActivity.this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                ApplicationController.getInstance().sendRegistrationToServer(ApplicationModel.getInstance().getMessagesOn());
            }
        }).start();

        // The reminder is registered with the server only when all three hold: notifications are
        // on, the configured default toggle string equals "TRUE" ignoring case, and server
        // notifications with reminders are enabled.
        if (ApplicationModel.getInstance().isNotificationsOn() && AbstractConfigurator.getInstance().DEFAULT_CASE_OF_TOGGLE_BUTTON_OF_NOTIFICATION.equalsIgnoreCase("TRUE") && AbstractConfigurator.getInstance().ACTIVATE_SERVER_NOTIFICATION_WITH_REMINDER) {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The stored selected time is turned into a string, and StringHelper splits it
                    // into a day-before flag and a time string for the request.
                    boolean usesDayBefore = StringHelper.checkDayBeforeForSNFeature(ApplicationModel.getInstance().getSelectedTime() + "");
                    String time = StringHelper.getSelectedTime(ApplicationModel.getInstance().getSelectedTime() + "");
                    ApplicationController.getInstance().sendServerNotificationRequest(ApplicationModel.getInstance().isNotificationsOn(), time, usesDayBefore);
                }
            }).start();
        }
    }

    @Override
    public boolean mustSet() {
        // Setup stays required until the model reports a ready address.
        return !ApplicationModel.getInstance().isAddressReady();
    }

    @Override
    public String getEmail() {
        return ApplicationModel.getInstance().getEmail();
    }

    @Override
    public void setEmail(String email) {
        ApplicationModel.getInstance().setEmail(email);
    }

    @Override
    public String getPhoneNumber() {
        return ApplicationModel.getInstance().getPhonenumber();
    }

    @Override
    public void setPhoneNumber(String phoneNumber) {
        ApplicationModel.getInstance().setPhonenumber(phoneNumber);
    }

    @Override
    public String getName() {
        return ApplicationModel.getInstance().getName();
    }

    @Override
    public void setName(String name) {
        ApplicationModel.getInstance().setName(name);
    }

    @Override
    public boolean isNotificationsOn() {
        return ApplicationModel.getInstance().isNotificationsOn();
    }

    @Override
    public void setNotificationsOn(boolean state) {
        ApplicationModel.getInstance().setNotificationsOn(state);

        if (state) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    if(!AbstractConfigurator.getInstance().ACTIVATE_SERVER_NOTIFICATION_WITH_REMINDER) {
                        Calendar cal = Calendar.getInstance(Locale.getDefault());
                        cal.setTime(new Date());
                        Integer currentYear = cal.get(Calendar.YEAR);
                        // Calendar.MONTH starts at zero, so 1 is added. For example, in March get
                        // returns 2 and the lookup receives "3".
                        Integer currentMonth = cal.get(Calendar.MONTH) + 1;
                        ApplicationModel.getInstance().getContainerLookup(ApplicationModel.getInstance().getUniqueAddress(), currentYear.toString(), currentMonth.toString());
                        // Scheduling runs after the container lookup for the current month, on
                        // this same background thread.
                        ApplicationController.getInstance().setNextNotificationSettings(BaseActivity.this);
                    }
                    else {
                        boolean usesDayBefore = StringHelper.checkDayBeforeForSNFeature(ApplicationModel.getInstance().getSelectedTime() + "");
                        String time = StringHelper.getSelectedTime(ApplicationModel.getInstance().getSelectedTime() + "");
                        ApplicationController.getInstance().sendServerNotificationRequest(true, time, usesDayBefore);
                    }
                }
            }).start();
        }
        else {
            if(!AbstractConfigurator.getInstance().ACTIVATE_SERVER_NOTIFICATION_WITH_REMINDER) {
                // Local cancellation runs on the calling thread. Only the server request is moved
                // to a background thread.
                ApplicationController.getInstance().cancelNotificationSettings(BaseActivity.this);
            }
            else{

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean usesDayBefore = StringHelper.checkDayBeforeForSNFeature(ApplicationModel.getInstance().getSelectedTime()+"");
                        String time = StringHelper.getSelectedTime(ApplicationModel.getInstance().getSelectedTime() + "");
                        ApplicationController.getInstance().sendServerNotificationRequest(false, time, usesDayBefore);
                    }
                }).start();
            }
        }
    }

    @Override
    public int getNotificationTimeIndex() {
        return ApplicationModel.getInstance().getNotificationTimeIndex();
    }

    @Override
    public void setNotificationTimeIndex(int index) {
        ApplicationModel.getInstance().setNotificationTimeIndex(index);

        // The time index is always saved, but reminders are rescheduled only while notifications
        // are on. Local rescheduling here runs on the calling thread.
        if (ApplicationModel.getInstance().isNotificationsOn()) {

            if(!AbstractConfigurator.getInstance().ACTIVATE_SERVER_NOTIFICATION_WITH_REMINDER) {
                ApplicationController.getInstance().setNextNotificationSettings(this);
            }
            else{
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean usesDayBefore = StringHelper.checkDayBeforeForSNFeature(ApplicationModel.getInstance().getSelectedTime()+"");
                        String time = StringHelper.getSelectedTime(ApplicationModel.getInstance().getSelectedTime() + "");
                        // The on/off state is read again on the background thread instead of being
                        // passed in, so it reflects the model at send time.
                        ApplicationController.getInstance().sendServerNotificationRequest(ApplicationModel.getInstance().isNotificationsOn(), time, usesDayBefore);
                    }
                }).start();
            }
        }
    }

    @Override
    public boolean isMessagesOn() {
        return ApplicationModel.getInstance().getMessagesOn();
    }

    @Override
    public void setMessagesOn(Activity baseActivity, boolean value) {
        // The value is stored first, so the background thread sends the new state to the server;
        // the Activity parameter is not used.
        ApplicationModel.getInstance().setMessagesOn(value);

        new Thread(new Runnable() {
            @Override
            public void run() {
                ApplicationController.getInstance().sendRegistrationToServer(ApplicationModel.getInstance().getMessagesOn());
            }
        }).start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Every listener receives every request code and must filter out its own. Listeners must
        // not add or remove listeners inside this callback, because the ArrayList iterator would
        // throw ConcurrentModificationException. A listening fragment also gets the result in its
        // own onRequestPermissionsResult, which the host does not call for activity requests.
        for (PermissionListener listener : permissionListeners) {
            listener.permissionResultReceived(requestCode, permissions, grantResults);
            if (listener instanceof Fragment) {
                ((Fragment) listener).onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    public void addPermissionListener(PermissionListener listener) {
        // The contains check means each listener is called once per permission result, however
        // often it registers.
        if (!permissionListeners.contains(listener)) {
            permissionListeners.add(listener);
        }
    }

    public void removePermissionListener(PermissionListener listener) {
        // Removing a listener that was never added leaves the list unchanged.
        permissionListeners.remove(listener);
    }

    public void popBackStackTillEntry(int entryIndex) {
        if (getSupportFragmentManager() == null) {
            return;
        }
        // An index at or beyond the entry count does nothing. For example, with 3 entries, index 3
        // returns, while index 1 pops entries 1 and 2 and keeps entry 0.
        if (getSupportFragmentManager().getBackStackEntryCount() <= entryIndex) {
            return;
        }
        FragmentManager.BackStackEntry entry = getSupportFragmentManager().getBackStackEntryAt(entryIndex);
        if (entry != null) {
            // POP_BACK_STACK_INCLUSIVE also pops the chosen entry. The immediate pop finishes
            // before the caller continues, so openFragment's transaction starts from the cleared
            // stack.
            getSupportFragmentManager().popBackStackImmediate(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Shows a message with a single OK button that dismisses the dialog.
     */
    public void showBasicAlert(final String message ){
        final CustomAlertDialog alertDialog = new CustomAlertDialog(this);
        alertDialog.setText(message);
        alertDialog.setPositiveButton( getResources().getString(R.string.ok), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Same as the one-argument version, with a title added.
     */
    public void showBasicAlert(final String message, final String title ){
        final CustomAlertDialog alertDialog = new CustomAlertDialog(this);
        alertDialog.setText(message);
        alertDialog.setTitle(title);
        alertDialog.setPositiveButton( getResources().getString(R.string.ok), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Registered only for AddressSelectorTask, so the result is cast to
     * AddressControllerTaskResult. The list must have at least one element. A non-null first
     * address marks the address ready; a null one leaves the state unchanged.
     */
    private Receiver receiver = new Receiver() {

        @Override
        public void onResponseReceive(Object result, Class<? extends AbstractTask> taskClass) {

            if(((AddressControllerTaskResult)result).addressList.get(0) != null){
                setAddressReadyState(true);
            }
        }
    };

}
