/*
 * Lists news items read from the local NewsDAO and shows one of them in a detail pane when it is
 * tapped. Each resume reloads the list from the database, cancels the notification with the
 * configured id and starts GetNewsFetcherTask. The task's result comes back through receiver,
 * registered in onAttach and unregistered in onDetach, which replaces the list contents in place.
 * The header back button returns from detail to the list. A touch listener slides and fades rows
 * for swipe-to-dismiss and records row positions before passing the swiped position to itemSwipe.
 */
package com.taldania.wastelibrary.fragment;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.database.NewsDAO;
import com.taldania.wastelibrary.helper.DeviceHelper;
import com.taldania.wastelibrary.model.NewsDTO;
import com.taldania.wastelibrary.task.AbstractTask;
import com.taldania.wastelibrary.task.GetNewsFetcherTask;
import com.taldania.wastelibrary.task.Receiver;
import com.taldania.wastelibrary.task.TaskController;
import com.taldania.wastelibrary.widget.SwipeDetector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NewsFragment extends AnalyticsPageFragment {
    /**
     * Longest swipe animation in milliseconds; the real duration is scaled by the distance still
     * left to travel.
     */
    private static final int SWIPE_DURATION = 250;
    private static final int MOVE_DURATION = 150;

    private ListView listView;
    NewsAdapter adapter;
    ImageView backgroundImage;

    SwipeDetector swipeDetector = new SwipeDetector();
    boolean mSwiping = false;
    boolean mItemPressed = false;
    boolean shouldClick = true;
    /**
     * Row top per adapter item id; ArrayAdapter uses the position as the id.
     */
    HashMap<Long, Integer> mItemIdTopMap = new HashMap<>();
    private List<NewsDTO> newsItemList;
    private boolean showDetail = false;
    private NewsDTO detailItem;
    private View detailView;
    private ImageView detailImage;
    private TextView detailTitle;
    private TextView detailBody;

    private Receiver receiver = new Receiver() {
        @Override
        public void onResponseReceive(Object result, Class<? extends AbstractTask> taskClass) {
            // A null result empties the list. newsItemList is cleared and refilled in place
            // because the adapter wraps that same list object. updateNews must have run first so
            // that adapter and newsItemList exist.
            List<NewsDTO> list = new ArrayList<>();
            if (result != null) {
                list = (List<NewsDTO>) result;
            }
            newsItemList.clear();
            newsItemList.addAll(list);
            adapter.notifyDataSetChanged();
        }
    };

    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        float mDownX;
        private int mSwipeSlop = -1;

        @Override
        public boolean onTouch(final View v, MotionEvent event) {
            // The touch slop is read once, on the first event, since it needs the activity.
            if (mSwipeSlop < 0) {
                mSwipeSlop = ViewConfiguration.get(getActivity()).getScaledTouchSlop();
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // a press is already in progress
                    if (mItemPressed) {
                        return false;
                    }
                    mItemPressed = true;
                    shouldClick = true;
                    mDownX = event.getX();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture puts the row back at full opacity and its resting
                    // position.
                    v.setAlpha(1);
                    v.setTranslationX(0);
                    mItemPressed = false;
                    break;
                case MotionEvent.ACTION_MOVE: {
                    // Event x is relative to the view after translation, so adding translationX
                    // gives the finger position in fixed terms. For a row 400 wide dragged 100,
                    // the row shifts 100 and its alpha becomes 0.75.
                    float x = event.getX() + v.getTranslationX();
                    float deltaXAbs = Math.abs(x - mDownX);
                    if (!mSwiping && deltaXAbs > mSwipeSlop) {
                        mSwiping = true;
                        // Once the drag passes the slop, the list is kept from taking the gesture
                        // over as a scroll.
                        listView.requestDisallowInterceptTouchEvent(true);
                    }
                    if (mSwiping) {
                        v.setTranslationX(x - mDownX);
                        v.setAlpha(1 - deltaXAbs / v.getWidth());
                    }
                    // Any movement cancels the click.
                    shouldClick = false;
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    if (mSwiping) {
                        float deltaX = event.getX() + v.getTranslationX() - mDownX;
                        float deltaXAbs = Math.abs(deltaX);
                        float fractionCovered;
                        float endX;
                        float endAlpha = 0;
                        final boolean remove;
                        // swiped past a quarter of the row width: slide it out, otherwise snap back
                        if (deltaXAbs > v.getWidth() / 4) {
                            fractionCovered = deltaXAbs / v.getWidth();
                            endX = deltaX < 0 ? -v.getWidth() : v.getWidth();
                            remove = true;
                        } else {
                            fractionCovered = 1 - deltaXAbs / v.getWidth();
                            endX = 0;
                            endAlpha = 1;
                            remove = false;
                        }
                        // The time left shrinks with the share already covered. With a row 400
                        // wide, a 200 drag past the 100 threshold gives fraction 0.5 and 125 ms,
                        // and a 60 snap-back gives fraction 0.85 and (int)37.5 = 37 ms.
                        long duration = (int) ((1 - fractionCovered) * SWIPE_DURATION);
                        // The list takes no input while the row animates; the end action turns it
                        // back on.
                        listView.setEnabled(false);
                        v.animate().setDuration(duration).alpha(endAlpha).translationX(endX).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                // The row view is reset before removal or snap-back, since the
                                // list reuses row views.
                                v.setAlpha(1);
                                v.setTranslationX(0);
                                if (remove) {
                                    animateRemoval(listView, v);
                                    listView.setEnabled(true);
                                } else {
                                    mSwiping = false;
                                    listView.setEnabled(true);
                                }
                            }
                        });
                    }
                    mItemPressed = false;
                    break;
                }
                default:
                    return false;
            }
            return true;
        }
    };

    @Override
    public int getFragmentTagRes() {
        return R.string.tag_news;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_page_news, container, false);
        detailImage = (ImageView) rootView.findViewById(R.id.detail_image);
        detailView = rootView.findViewById(R.id.detail);
        detailTitle = (TextView) rootView.findViewById(R.id.detail_title);
        detailBody = (TextView) rootView.findViewById(R.id.detail_body);
        listView = (ListView) rootView.findViewById(R.id.listView);
        rootView.findViewById(R.id.header_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back only acts while the detail pane is showing.
                if (showDetail) {
                    showDetail = false;
                    showDetail(showDetail);
                }
            }
        });
        // Applies the current state; with no detailItem the list is shown.
        showDetail(showDetail);
        initAnalytics(AbstractConfigurator.getInstance().news_screen);
        DeviceHelper.setupKeyboardHider(getActivity(), rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        updateNews();
    }

    @Override
    public void onResume() {
        super.onResume();
        Context context = getActivity();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the notification posted under the configured NOTIFICATION_ID once news is on
        // screen.
        manager.cancel(AbstractConfigurator.getInstance().NOTIFICATION_ID);
        updateNews();
        // Runs asynchronously; fresh items arrive through receiver.
        GetNewsFetcherTask.run(getActivity());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    /**
     * Detail is shown only when an item has been chosen; in every other case the list is shown.
     */
    private void showDetail(boolean show) {
        if (show && detailItem != null) {
            listView.setVisibility(View.GONE);
            detailView.setVisibility(View.VISIBLE);
            detailTitle.setText(detailItem.header);
            // The body is HTML, turned into styled text for display.
            detailBody.setText(Html.fromHtml(detailItem.body));
            Picasso.get().load(detailItem.photoFilePaths).fit().centerCrop().into(detailImage);
        } else {
            listView.setVisibility(View.VISIBLE);
            detailView.setVisibility(View.GONE);
        }
    }

    private void updateNews() {
        // Each call makes a new list and a new adapter, which receiver then updates in place.
        newsItemList = new NewsDAO().getAll();

        adapter = new NewsAdapter(getActivity(), newsItemList);
        listView.setAdapter(adapter);
        listView.setOnTouchListener(swipeDetector);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                itemClicked(position);
            }
        });
    }

    public class NewsAdapter extends ArrayAdapter<NewsDTO> {
        public NewsAdapter(Context context, List<NewsDTO> items) {
            super(context, R.layout.view_news_cell, items);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            NewsDTO item = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            ViewHolder viewHolder; // view lookup cache stored in tag
            // A ViewHolder kept in the tag saves the findViewById lookups when rows are reused.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.view_news_cell, parent, false);
                viewHolder.txt_title = (TextView) convertView.findViewById(R.id.txt_title);
                viewHolder.txt_preview = (TextView) convertView.findViewById(R.id.txt_preview);
                viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.txt_title.setText(item.header);
            viewHolder.txt_preview.setText(item.preview);

            // With fit, Picasso waits until the ImageView has been measured and then scales the
            // image to that size.
            Picasso.get().load(item.photoFilePaths).fit().centerCrop().into(viewHolder.image);
            return convertView;
        }

        private class ViewHolder {
            TextView txt_title;
            TextView txt_preview;
            ImageView image;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Tasks of this class send their results to receiver until onDetach unregisters it.
        TaskController.getInstance().register(receiver, GetNewsFetcherTask.class);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        TaskController.getInstance().register(receiver, GetNewsFetcherTask.class);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        TaskController.getInstance().unregister(receiver);
    }

    /**
     * Records the top of every visible row except viewToRemove, then passes the
     * position of viewToRemove to itemSwipe.
     */
    private void animateRemoval(final ListView listview, View viewToRemove) {
        int firstVisiblePosition = listview.getFirstVisiblePosition();
        for (int i = 0; i < listview.getChildCount(); ++i) {
            View child = listview.getChildAt(i);
            if (child != viewToRemove) {
                int position = firstVisiblePosition + i;
                // ArrayAdapter ids are positions, so the map is keyed by list position.
                long itemId = adapter.getItemId(position);
                mItemIdTopMap.put(itemId, child.getTop());
            }
        }
        int itemIndex = listview.getPositionForView(viewToRemove);
        itemSwipe(itemIndex);
    }

    /**
     * Records the top of every visible row except viewToRemove in mItemIdTopMap, keyed by item id,
     * as animateRemoval does.
     */
    private void animateRead(final ListView listview, View viewToRemove) {
        int firstVisiblePosition = listview.getFirstVisiblePosition();
        for (int i = 0; i < listview.getChildCount(); ++i) {
            View child = listview.getChildAt(i);
            if (child != viewToRemove) {
                int position = firstVisiblePosition + i;
                long itemId = adapter.getItemId(position);
                mItemIdTopMap.put(itemId, child.getTop());
            }
        }
        listview.getPositionForView(viewToRemove);
    }

    private void itemSwipe(int position) {
    }

    private void itemClicked(int position) {
        // The position indexes newsItemList, which is the list the adapter shows.
        detailItem = newsItemList.get(position);
        showDetail = true;
        showDetail(true);
        logAnalytics(AbstractConfigurator.getInstance().click_on_news_item);
    }
}
