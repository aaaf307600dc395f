/*
 * Calendar page that, on phones, can switch between the calendar child fragment and a map of
 * container locations. The switch is driven by an action bar button and by calendar fetch results.
 * While attached, the page listens to CalendarDataFetcherTask through TaskController; when a
 * result arrives and the map is enabled, it shows the calendar if any upcoming pickups exist and
 * the map otherwise. On phones it may also check for an advertorial in the background, and it can
 * wire a ViewShrinker that collapses the calendar from the container list header.
 */
package com.taldania.wastelibrary.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.comm.CommunicationResult;
import com.taldania.wastelibrary.comm.RESTGetAdvertorialItem;
import com.taldania.wastelibrary.helper.DeviceHelper;
import com.taldania.wastelibrary.helper.StringHelper;
import com.taldania.wastelibrary.model.CalendarLookup;
import com.taldania.wastelibrary.model.GarbageType;
import com.taldania.wastelibrary.task.AbstractTask;
import com.taldania.wastelibrary.task.CalendarDataFetcherTask;
import com.taldania.wastelibrary.task.Receiver;
import com.taldania.wastelibrary.task.TaskController;
import com.taldania.wastelibrary.view.AdvertorialMessageActivity;
import com.taldania.wastelibrary.view.BasePhoneActivity;
import com.taldania.wastelibrary.widget.ViewShrinker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ContainerCalendarFragment extends AnalyticsPageFragment {
	/**
	 * Written by the advertorial thread; it holds the result of the last end-date check.
	 */
	private Boolean isValidDate = false;
	/**
	 * The stored flag from the "marketingmsg" preferences; a value of "1" skips the advertorial
	 * check.
	 */
	private String readMarketingMessage;
	private StringHelper sh;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The receiver is registered on attach and unregistered on detach, so fetch results reach
		// the page only while it is attached.
		TaskController.getInstance().register(receiver, CalendarDataFetcherTask.class);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		TaskController.getInstance().register(receiver, CalendarDataFetcherTask.class);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		TaskController.getInstance().unregister(receiver);
	}
	
	@Override
	public int getFragmentTagRes() {
		return R.string.tag_container_calendar;
	}

	// It is implemented behavior only for phone!
	// switch between two layout elements (calendar/map)
	private boolean calendarMode = false;
	/**
	 * Set once the map child fragment has been added, so later switches only change its visibility
	 * instead of adding another one.
	 */
	private boolean mapInitialized = false;

	/**
	 * Does nothing on tablets. When showCalendar is true, the map over the calendar is hidden;
	 * when it is false, the map is added on first use, sized to the wrapper and shown. The right
	 * action bar button then gets the icon for the other mode, and each tap flips calendarMode and
	 * runs this method again.
	 */
	private void setCalendarMode(final View rootView, boolean showCalendar) {
		if(!getResources().getBoolean(R.bool.isTablet)) {
			calendarMode = showCalendar;

			// action_button_kaart is shown while the calendar is visible and action_button_maand
			// while the map is visible.
			int imageIcon = showCalendar ? R.drawable.action_button_kaart : R.drawable.action_button_maand;
			String tag_calendar = getResources().getString(R.string.tag_calendar);
			Fragment fragment_calendar = getChildFragmentManager().findFragmentByTag(tag_calendar);

			final ViewGroup mapLayout = (ViewGroup) rootView.findViewById(R.id.fl_map_layout);
			final ViewGroup fragmentsWrapper = (ViewGroup) rootView.findViewById(R.id.fl_fragments_wrapper);

			if (showCalendar) {
				mapLayout.setVisibility(View.GONE);
			} else {
				if(!mapInitialized) {
					FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
					NewContainerLocationsFragment newContainerLocationsFragment = new NewContainerLocationsFragment();
					newContainerLocationsFragment.setFilteringEnabled(false);
					fragmentTransaction.add(R.id.fl_map_layout, newContainerLocationsFragment);
					fragmentTransaction.addToBackStack("A");
					fragmentTransaction.commit();
					mapInitialized = true;
				}
				// The map takes the wrapper's current height; before the first layout pass,
				// getHeight() returns 0.
				mapLayout.getLayoutParams().height = fragmentsWrapper.getHeight();
				mapLayout.setVisibility(View.VISIBLE);
			}
			
			OnClickListener rightButtonOnClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					setCalendarMode(rootView, !calendarMode);
				}
			};
			
			((BasePhoneActivity) getActivity()).setActionBarRightButton(imageIcon, rightButtonOnClickListener);
		}
	}
	
	private Receiver receiver = new Receiver() {
		@Override
		public void onResponseReceive(Object resultObject, Class<? extends AbstractTask> task) {
			// Null results and configurations without the map leave the mode unchanged; a result
			// that arrives after the view is gone is ignored.
			if(resultObject != null && AbstractConfigurator.getInstance().ENABLE_MAP_ON_CALENDAR_PAGE) {
					View rootView = getView();
					if(rootView != null) {
						setCalendarMode(rootView, hasOncomingGarbages());
					}
			}
		}
	};
	
	/**
	 * Reads upcoming pickups, orders them by first pickup date, splits combined waste types into
	 * their parts, orders them again and reports whether any entry remains. Every entry needs at
	 * least one pickup date, because the first date is read without a check.
	 */
	public boolean hasOncomingGarbages() {
		List<GarbageType> sortedList = new ArrayList<>();
		List<GarbageType> resultList = new ArrayList<>();

		List<GarbageType> oncomingGarbagesList = CalendarLookup.readOncomingDates();
		int actualPosition;

		while (oncomingGarbagesList.size() > 0) {
			actualPosition = 0;
			// Selection sort: each pass finds the earliest first pickup date, with ties keeping
			// the lower index, and moves that entry to sortedList until the list from
			// CalendarLookup is empty.
			for (int i = 1; i < oncomingGarbagesList.size(); i++) {
				if (oncomingGarbagesList.get(i).pickupDateList.get(0).compareTo(oncomingGarbagesList.get(actualPosition).pickupDateList.get(0)) < 0) {
					actualPosition = i;
				}
			}
			sortedList.add(oncomingGarbagesList.get(actualPosition));
			oncomingGarbagesList.remove(actualPosition);
		}
		for (int i = 0; i < sortedList.size(); i++) {
			// A green-grey entry is replaced by a green entry and a grey entry with the same
			// dates, both appended at the end. i-- makes the loop check again the entry that moved
			// into slot i; for example, [greenGrey, paper] becomes [paper, green, grey].
			if (sortedList.get(i).code.equalsIgnoreCase(AbstractConfigurator.getInstance().greenGreyWaste.code)) {
				sortedList.add(new GarbageType(AbstractConfigurator.getInstance().greenWaste.code,
						sortedList.get(i).pickupDateList));
				sortedList.add(new GarbageType(AbstractConfigurator.getInstance().greyWaste.code,
						sortedList.get(i).pickupDateList));
				sortedList.remove(i);
				i--;
				// The continue is needed because i may now be -1, and the next check would read
				// that index.
				continue;
			}
			// A grey-packages entry splits the same way, into a grey entry and a packages entry.
			if (sortedList.get(i).code.equalsIgnoreCase(AbstractConfigurator.getInstance().greyPackagesWaste.code)) {
				sortedList.add(new GarbageType(AbstractConfigurator.getInstance().greyWaste.code,
						sortedList.get(i).pickupDateList));
				sortedList.add(new GarbageType(AbstractConfigurator.getInstance().packagesWaste.code,
						sortedList.get(i).pickupDateList));
				sortedList.remove(i);
				i--;
			}
		}

		// A second selection sort restores date order after the split entries were appended at the
		// end. Splitting never lowers the count, so the method returns true exactly when
		// CalendarLookup returned at least one entry.
		while (sortedList.size() > 0) {
			actualPosition = 0;
			for (int i = 1; i < sortedList.size(); i++) {
				if (sortedList.get(i).pickupDateList.get(0).compareTo(sortedList.get(actualPosition).pickupDateList.get(0)) < 0) {
					actualPosition = i;
				}
			}
			resultList.add(sortedList.get(actualPosition));
			sortedList.remove(actualPosition);
		}
		return resultList.size() > 0;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_page_container_calendar, container, false);
        initAnalytics(AbstractConfigurator.getInstance().calendar_screen);
		
		// Tablets show or hide the calendar cover image by configuration, while phones may instead
		// check for an advertorial.
		if(getResources().getBoolean(R.bool.isTablet)){
			boolean showCalendarCoverImage = AbstractConfigurator.getInstance().calendarPage.showCalendarCoverImage;
			View calendarBg = rootView.findViewById(R.id.calendarseasonbg);
			if (calendarBg != null) {
				calendarBg.setVisibility(showCalendarCoverImage ? View.VISIBLE : View.GONE);
			}
		}
		else if(AbstractConfigurator.getInstance().USE_MARKETING_MESSAGE){
            //Read Read-Marketing message
            SharedPreferences settings = getActivity().getSharedPreferences("marketingmsg", Context.MODE_PRIVATE);
            readMarketingMessage = settings.getString("readmarketingmsg", "");
            sh = new StringHelper();
            // The advertorial check needs the network and runs on its own thread; a closed
            // advertorial is not shown again.
            if(DeviceHelper.isOnline(getContext()) && !"1".equals(readMarketingMessage))
                isVaildAdvInfoDate();
        }
		// With the map feature on, the page starts in calendar mode, which also installs the
		// toggle button.
		if (AbstractConfigurator.getInstance().ENABLE_MAP_ON_CALENDAR_PAGE) {
			setCalendarMode(rootView, true);
		}
		
		return rootView;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// On phones, the calendar child fragment must exist under the tag_calendar tag; its view
		// is the one the shrinker collapses.
		if(!getResources().getBoolean(R.bool.isTablet)) {
			String tag_calendar = getResources().getString(R.string.tag_calendar);
			Fragment fragment_calendar = getChildFragmentManager().findFragmentByTag(tag_calendar);
			View view = fragment_calendar.getView();
			if (AbstractConfigurator.getInstance().calendarPage.shrinkEnabled) {
				final ViewShrinker shrinker = new ViewShrinker(view);
				OnClickListener listener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						shrinker.toggle();
					}
				};
				// The header layout in the activity and the container list fragment share one
				// listener, so a tap on either collapses or expands the calendar view.
				LinearLayout headLayout = (LinearLayout) getActivity().findViewById(R.id.container_list_layout);
				headLayout.setOnClickListener(listener);
				Fragment fragment = getChildFragmentManager().findFragmentByTag(getResources().getString(R.string.tag_container_list));
				if (fragment instanceof ContainerListFragment) {
					((ContainerListFragment) fragment).setClickListener(listener);
				}
			}
		}
		
	}
	
	/**
	 * Runs the advertorial request synchronously on a new thread. Gson fills the Response, and a
	 * JSONObject then reads AdText and EndDate into it. The end date is checked in dd/MM/yyyy
	 * form, and when it is valid the advertorial activity starts with a fade transition. Any
	 * failure, whether network, parsing or a missing key, is printed and the page stays as it is.
	 */
	private  void isVaildAdvInfoDate(){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    RESTGetAdvertorialItem obj = new RESTGetAdvertorialItem();
                    CommunicationResult result = obj.doCallSync();
                    RESTGetAdvertorialItem.Response dataObject = new Gson().fromJson(result.data, new TypeToken<RESTGetAdvertorialItem.Response>() {}.getType());

                    JSONObject msgObject = new JSONObject(result.data.toString());
                    dataObject.MessageDetails = msgObject.getString("AdText");
                    dataObject.MessageEndDate = msgObject.getString("EndDate");

                    //check vaild date
                    isValidDate = StringHelper.isValidDate(dataObject.MessageEndDate.toString(),"dd/MM/yyyy");

                    if(isValidDate) {
                        Intent intent = new Intent(getContext(), AdvertorialMessageActivity.class);
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }
}
