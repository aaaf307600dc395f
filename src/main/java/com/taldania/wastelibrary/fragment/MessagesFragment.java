/*
 * Shows the locally stored inbox as a list of the newest messages (as capped by limit(20, 0)),
 * with tap-to-read and swipe-to-reveal-delete on each row. updateInbox queries InboxDAO and binds
 * a fresh MessageAdapter to inboxMessages. GetMessagesFetcherTask is started on first creation and
 * whenever the fragment is shown again, and its response reaches receiver, which reloads the same
 * query into that list in place. Rows share fragment-level swipe flags and the touchListeners
 * list, so a new touch on one row closes any open row. Reading sets isRead to 1 and deleting sets
 * it to -1, which the query then excludes.
 */
package com.taldania.wastelibrary.fragment;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.database.InboxDAO;
import com.taldania.wastelibrary.helper.DeviceHelper;
import com.taldania.wastelibrary.helper.DimensionHelper;
import com.taldania.wastelibrary.helper.StringUtils;
import com.taldania.wastelibrary.model.InboxDTO;
import com.taldania.wastelibrary.task.AbstractTask;
import com.taldania.wastelibrary.task.GetMessagesFetcherTask;
import com.taldania.wastelibrary.task.Receiver;
import com.taldania.wastelibrary.task.TaskController;
import com.taldania.wastelibrary.widget.CustomAlertDialog;
import com.taldania.wastelibrary.widget.SwipeDetector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MessagesFragment extends AnalyticsPageFragment {

    /**
     * Rebuilt by each updateInbox call; it wraps inboxMessages, so the receiver can refill that
     * list and then only call notifyDataSetChanged.
     */
    MessageAdapter adapter;
    /**
     * Positions in this list match the list rows; itemClicked and itemSwipe index into it
     * directly.
     */
    List<InboxDTO> inboxMessages;
    private ListView listView;

    @Override
    public int getFragmentTagRes() {
        return R.string.tag_inbox;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_page_message, container, false);
        initAnalytics(AbstractConfigurator.getInstance().message_screen);
        DeviceHelper.setupKeyboardHider(getActivity(), view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The inbox is drawn from the database straight away, before any fetch returns; this needs
        // both the view from onCreateView and the activity's no-messages text view.
        updateInbox();
        if(savedInstanceState == null){      // calling task only on first create, and not on rotation
            GetMessagesFetcherTask.run(getActivity()); // call task, get a response and update the inbox
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Opening the inbox clears any notification shown under the configured NOTIFICATION_ID.
        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(AbstractConfigurator.getInstance().NOTIFICATION_ID);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When the fragment is shown again after being hidden, the list is reloaded from the
        // database and a new fetch is started; hiding it does nothing here.
        if (!hidden) {
            updateInbox();
            GetMessagesFetcherTask.run(getActivity()); // call task, get a response and update the inbox
        }
    }

    /**
     * Reloads the list and rebinds the whole ListView each time, with a new adapter and listeners;
     * itemSwipe also calls it after a delete.
     */
    private void updateInbox() {

        // Rows with IsReaded -1 are the deleted ones (see itemSwipe); the rest come newest first
        // by Date, capped by limit(20, 0).
        inboxMessages = new InboxDAO().
                where("IsReaded!=-1", new String[]{})
                .orderByDesc("Date")
                .limit(20, 0)
                .getAll();

        // The empty-state text is looked up on the activity, not on this fragment's view.
        if (inboxMessages.size() == 0) {
            getActivity().findViewById(R.id.tv_no_messages).setVisibility(View.VISIBLE);
        } else {
            getActivity().findViewById(R.id.tv_no_messages).setVisibility(View.GONE);
        }

        adapter = new MessageAdapter(getActivity(), inboxMessages);
        // Listeners registered for the previous adapter's rows are dropped here; getView adds one
        // for each newly created row view.
        touchListeners.clear();
        listView = (ListView) getView().findViewById(R.id.listView);
        listView.setAdapter(adapter);
        // The list-level touch listener is the shared SwipeDetector; row swiping itself is handled
        // by OverridedTouchListener on each row's ll_swipable view.
        listView.setOnTouchListener(swipeDetector);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                itemClicked(position);  // normal click
            }
        });
    }

    /**
     * Runs when a row's delete button is tapped. It records the current top of every other visible
     * row by item id in mItemIdTopMap, then asks for delete confirmation for the tapped row's
     * position.
     */
    private void animateRemoval(final ListView listView, final View viewToRemove) {
        // Child i of the ListView shows adapter position firstVisiblePosition + i; with first
        // visible position 5, child 2 is item 7. ArrayAdapter.getItemId returns the position
        // itself.
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        for (int i = 0; i < listView.getChildCount(); ++i) {
            final View child = listView.getChildAt(i);
            if (child != viewToRemove) {
                int position = firstVisiblePosition + i;
                long itemId = adapter.getItemId(position);
                mItemIdTopMap.put(itemId, child.getTop());
            }
        }
        int position = listView.getPositionForView(viewToRemove);
        itemSwipe(position);
    }

    /**
     * Takes the same row-top snapshot as animateRemoval around the given row and looks up that
     * row's position.
     */
    private void animateRead(final ListView listView, final View viewToRead) {
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        for (int i = 0; i < listView.getChildCount(); ++i) {
            final View child = listView.getChildAt(i);
            if (child != viewToRead) {
                int position = firstVisiblePosition + i;
                long itemId = adapter.getItemId(position);
                mItemIdTopMap.put(itemId, child.getTop());
            }
        }
        int position = listView.getPositionForView(viewToRead);
    }

    /**
     * Swipe state shared by every row listener: mSwiping is set once a move passes the touch slop
     * and cleared when the release animation ends, and mItemPressed refuses another row's touch
     * while one is down.
     */
    boolean mSwiping = false;
    boolean mItemPressed = false;
    boolean shouldClick = true;

    SwipeDetector swipeDetector = new SwipeDetector();

    /**
     * Item id to row top in pixels, filled just before a removal.
     */
    HashMap<Long, Integer> mItemIdTopMap = new HashMap<Long, Integer>();
    /**
     * Durations in milliseconds; SWIPE_DURATION is the base for the release animations, scaled by
     * how far the row was dragged.
     */
    private static final int SWIPE_DURATION = 250;
    private static final int MOVE_DURATION = 150;

    /**
     * Touch handler for one row's swipable layout. A horizontal drag moves the row left to reveal
     * the delete button, and a release either keeps it open at deleteButtonWidth or snaps it back.
     * A release without a swipe becomes a click.
     */
    public class OverridedTouchListener implements View.OnTouchListener {

        /**
         * Last view this listener got a touch for; cancelSwipping moves it back.
         */
        private View targetView;
        /**
         * Negative until the first touch, when it is read once from ViewConfiguration in pixels.
         */
        private int mSwipeSlop = -1;
        float mDownX;
        private float dp = DimensionHelper.getDP();
        /**
         * Converted to pixels with the density factor; a factor of 2 gives 200 px, so a drag can
         * reach -400 px.
         */
        private float deleteButtonWidth = 100 * dp;      // the width of the delete button revealed by swiping

        /**
         * Animates the last touched row back to translation 0 over SWIPE_DURATION and restores
         * full alpha; does nothing if this listener has had no touch yet.
         */
        public void cancelSwipping() {
            if (targetView == null) {
                return;
            }
            targetView.animate()
                    .setDuration(SWIPE_DURATION)
                    .translationX(0)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            targetView.setAlpha(1);
                            targetView.setTranslationX(0);
                        }
                    });
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Remembered so that another row's ACTION_DOWN can close this row through
            // cancelSwipping.
            targetView = view;
            if (mSwipeSlop < 0) {
                mSwipeSlop = ViewConfiguration.get(getActivity()).
                        getScaledTouchSlop();
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A down on a row while mItemPressed is still set is refused, so the shared
                    // flags track one row at a time.
                    if (mItemPressed) {                 // Multi-item swipes not handled
                        return false;
                    }
                    mItemPressed = true;
                    shouldClick = true;
                    mDownX = event.getX();
                    // Starting a touch on this row closes any row left open by another listener.
                    for (OverridedTouchListener listener :
                            touchListeners) {
                        if (listener != this) {
                            listener.cancelSwipping();
                        }
                    }

                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture puts the row back at once, with no animation.
                    view.setTranslationX(0);
                    mItemPressed = false;
                    break;

                case MotionEvent.ACTION_UP:
                    if (mSwiping) {
                        float x = event.getX() + view.getTranslationX(); // touch position including the current swipe offset
                        float deltaX = Math.abs(x - mDownX);
                        // Keeps the row open when the release is more than a quarter of the row
                        // width from the down point; getWidth() / 4 is integer division, so a 400
                        // px row needs more than 100 px. The open animation is shorter the farther
                        // the drag went: 200 px on a 400 px row gives 250 * (1 - 0.5) = 125 ms.
                        if (deltaX > view.getWidth() / 4) {                                     // more than 1/4th of the row width
                                                                                                // keep the delete button revealed
                            view.animate()
                                    .setDuration((int) (SWIPE_DURATION * (1 - (deltaX / view.getWidth()))))
                                    .translationX(-deleteButtonWidth)
                                    .withEndAction(new Runnable() {
                                        @Override
                                        public void run() {
                                            view.setTranslationX(-deleteButtonWidth);
                                            mSwiping = false;
                                        }
                                    });
                        } else {
                            // The snap-back time reduces to SWIPE_DURATION * deltaX / width: a 50
                            // px drag on a 400 px row gives 250 * 0.125, cast to 31 ms.
                            view.animate()                                                       // otherwise item snaps back
                                    .setDuration((int) (SWIPE_DURATION * (1 - (1 - deltaX / view.getWidth()))))
                                    .translationX(0)
                                    .withEndAction(new Runnable() {
                                        @Override
                                        public void run() {
                                            view.setTranslationX(0);
                                            mSwiping = false;
                                        }
                                    });
                        }
                    } else {
                        // A release without swiping triggers the click listener set on ll_swipable
                        // in getView, which calls itemClicked for the bound position.
                        view.performClick();                                                               // if not swiping, force click
                    }
                    // Cleared on every release so that the next row's ACTION_DOWN is accepted.
                    mItemPressed = false;

                    break;
                case MotionEvent.ACTION_MOVE:
                    // Adding the current translation gives the finger's x relative to the row's
                    // resting place, since event x is in the moved view's own coordinates.
                    float x = event.getX() + view.getTranslationX();
                    float deltaX = Math.abs(x - mDownX);
                    // Swiping starts only once the horizontal distance passes the system touch
                    // slop, so small jitters do not move the row.
                    if (!mSwiping && deltaX > mSwipeSlop) {
                        mSwiping = true;
                        listView.requestDisallowInterceptTouchEvent(true);              // Disallow the ListView to intercept touch events while horizontal swiping
                    }
                    if (mSwiping) {
                        // Only leftward offsets apply: x - mDownX is clamped between -2 *
                        // deleteButtonWidth and 0. With a 200 px button, a 500 px left drag stops
                        // at -400 px and any rightward drag stays at 0.
                        view.setTranslationX(Math.max(-deleteButtonWidth*2, Math.min(0, x - mDownX)));  // limit the swipe to twice the delete button width
                    }
                    shouldClick = false;
                    break;
                default:
                    return false;
            }
            // Consuming the handled events keeps the MOVE and UP events of the same gesture coming
            // to this listener.
            return true;        // needed to pass swipe events...
        }
    }

    /**
     * One entry per row view created for the current adapter; ACTION_DOWN walks it to close other
     * rows, and updateInbox clears it.
     */
    List<OverridedTouchListener> touchListeners = new ArrayList<>();

    // the inbox adapter
    public class MessageAdapter extends ArrayAdapter<InboxDTO> {

        /**
         * Wraps the given list directly, so changes made to inboxMessages show after
         * notifyDataSetChanged.
         */
        public MessageAdapter(Context context, List<InboxDTO> inboxItems) {
            super(context, R.layout.view_inbox_cell, inboxItems);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            InboxDTO inboxItem = getItem(position);
            ViewHolder viewHolder;
            View fConvertView;

            // A new row view is inflated and its child views are cached in a ViewHolder tag; a
            // recycled view reuses that holder and its touch listener.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                fConvertView = LayoutInflater.from(getContext()).inflate(R.layout.view_inbox_cell, parent, false);
                viewHolder.txt_date = (TextView) fConvertView.findViewById(R.id.date);
                viewHolder.txt_message = (TextView) fConvertView.findViewById(R.id.message);
                viewHolder.icn_read = (LinearLayout) fConvertView.findViewById(R.id.icn_read);
                viewHolder.message_date_layout = (LinearLayout) fConvertView.findViewById(R.id.msg_date);
                fConvertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
                fConvertView = convertView;
            }

            String date = StringUtils.getDateInFormat(inboxItem.date);
            viewHolder.txt_date.setText(date);
            viewHolder.txt_message.setText(inboxItem.message);

            // Rows with isRead 0, not yet confirmed in itemClicked, get the icn_read background
            // and rows with 1 get icn_nonread; any other value leaves whatever a recycled view
            // showed before.
            if (inboxItem.isRead == 0) {
                viewHolder.icn_read.setVisibility(View.VISIBLE);
                viewHolder.icn_read.setBackgroundResource(R.drawable.icn_read);

            } else if (inboxItem.isRead == 1) {
                viewHolder.icn_read.setVisibility(View.VISIBLE);
                viewHolder.icn_read.setBackgroundResource(R.drawable.icn_nonread);
            }

            // Set again on every bind so the delete button acts on this row view; animateRemoval
            // finds the position from the view when it is tapped.
            fConvertView.findViewById(R.id.tv_delete_button).setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   animateRemoval(listView,fConvertView);
               }
            });

            // Each row view gets one listener, created on its first bind, and it is added
            // to touchListeners.
            if (viewHolder.touchListener == null) {
                viewHolder.touchListener = new OverridedTouchListener();
                touchListeners.add(viewHolder.touchListener);
                fConvertView.findViewById(R.id.ll_swipable).setOnTouchListener(viewHolder.touchListener);
            }
            // Set again on every bind because a recycled row view can show a different position;
            // performClick in the touch listener lands here.
            fConvertView.findViewById(R.id.ll_swipable).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClicked(position);
                }
            });

            return fConvertView;
        }

        // holds the views of a cell
        private class ViewHolder {
            TextView txt_date;
            TextView txt_message;
            LinearLayout icn_read;      // read / unread indicator
            LinearLayout message_date_layout;
            OverridedTouchListener touchListener;
        }
    }

    /**
     * Opens the message in a dialog and logs the click; OK marks it read, saves it and redraws the
     * rows. The position must be valid in inboxMessages.
     */
    private void itemClicked(final int position) {
        final InboxDTO msg = inboxMessages.get(position);

        logAnalytics(AbstractConfigurator.getInstance().click_on_msg_message);

        final CustomAlertDialog alertDialog = new CustomAlertDialog(getActivity());
        alertDialog.setFields(msg.message, "Bericht van " + AbstractConfigurator.getInstance().ACTIONBAR_TITLE);
        alertDialog.setPositiveButton("OK", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The object is shared with the adapter's list, so changing it and notifying
                // redraws the read indicator without a reload.
                msg.isRead = 1;
                new InboxDAO().save(msg);
                adapter.notifyDataSetChanged();
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Asks to confirm deletion of the message at position; yes marks it deleted and rebuilds the
     * list, no only closes the dialog.
     */
    private void itemSwipe(final int position) {
        final InboxDTO msg = inboxMessages.get(position);

        final CustomAlertDialog aDialog = new CustomAlertDialog(getActivity());
        aDialog.setFields("Weet u zeker dat u het bericht wilt verwijderen?", "");
        aDialog.setPositiveButton(getResources().getString(R.string.yes), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletion keeps the record: -1 is saved, and the queries in updateInbox and
                // receiver skip such rows.
                msg.isRead = -1;
                new InboxDAO().save(msg);
                // A full rebuild rather than notifyDataSetChanged, since the row must leave the
                // list and the later positions shift.
                updateInbox();
                aDialog.dismiss();
            }
        });
        aDialog.setNegativeButton(getResources().getString(R.string.no), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                aDialog.dismiss();
            }
        });
        aDialog.show();
    }

    /**
     * Called with GetMessagesFetcherTask results while registered; it reloads the same database
     * query into the existing list.
     */
    private Receiver receiver = new Receiver() {
        @Override
        public void onResponseReceive(Object response, Class<? extends AbstractTask> aClass) {
            // update inbox items (we could get new items or drop older items)
            if (response != null) {
                if (inboxMessages == null)
                    inboxMessages = new ArrayList<>();      // re-create the array
            }
            // Cleared and refilled in place so that the adapter, which holds this list, needs only
            // notifyDataSetChanged.
            inboxMessages.clear();
            List<InboxDTO> loadedMessages = new InboxDAO().
                    where("IsReaded!=-1", new String[]{}).
                    orderByDesc("Date").
                    limit(20, 0).
                    getAll();
            inboxMessages.addAll(loadedMessages);
            adapter.notifyDataSetChanged();
            // The view may be gone when a response arrives late, so the empty-state text is
            // updated only while it exists.
            if (getView() != null)
                getView().findViewById(R.id.tv_no_messages).setVisibility(inboxMessages.isEmpty() ? View.VISIBLE : View.GONE);
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Ties receiver to GetMessagesFetcherTask results while the fragment is attached.
        TaskController.getInstance().register(receiver, GetMessagesFetcherTask.class);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The Activity overload does the same registration.
        TaskController.getInstance().register(receiver, GetMessagesFetcherTask.class);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops task responses from reaching the fragment once it is detached.
        TaskController.getInstance().unregister(receiver);
    }
}
