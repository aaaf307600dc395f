/*
 * Loads the available order types, drops container pickups that offer no waste type, and lists the
 * rest; tapping a row either reports how many days remain or opens a send screen in the parent
 * OrdersFragment. The receiver is registered with TaskController on attach and removed on detach.
 * GetOrderTypes results arrive through that receiver and are passed to setOrderList, which needs
 * the fragment's view to exist. The fetch starts in onActivityCreated on first creation and again
 * after a successful report in onReportSent.
 */
package com.taldania.wastelibrary.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.helper.DeviceHelper;
import com.taldania.wastelibrary.model.Order;
import com.taldania.wastelibrary.task.AbstractTask;
import com.taldania.wastelibrary.task.GetOrderTypes;
import com.taldania.wastelibrary.task.Receiver;
import com.taldania.wastelibrary.task.SendOrderTask;
import com.taldania.wastelibrary.task.TaskController;
import com.taldania.wastelibrary.view.BaseActivity;
import com.taldania.wastelibrary.widget.CustomAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class OrdersMenuFragment extends AnalyticsFragment {
    OrderAdapter adapter;
    private List<Order> allorderList = new ArrayList<>();
    private ListView listView;
    /**
     * Registered for both GetOrderTypes and SendOrderTask results, but it acts only on a non-null
     * GetOrderTypes result.
     */
    private Receiver receiver = new Receiver() {

        @Override
        public void onResponseReceive(Object result, Class<? extends AbstractTask> type) {
            if (type == GetOrderTypes.class && result != null) {
                List<Order> orderList = (List<Order>) result;
                if (orderList == null) {
                    orderList = new ArrayList<>();
                }
                // Container pickups without any available waste type are not offered
                for (int i = 0; i < orderList.size(); i++) {

                    if ("CONTAINERPICKUP".equals(orderList.get(i).getTypeName())) {

                        if (orderList.get(i).getAvailableWasteTypes().size() == 0) {
                            // Removing shifts later items down one index, so i is stepped back to
                            // test the item that moved into slot i. Example: with [emptyPickup,
                            // B], removing index 0 puts B at 0, and i goes to -1 and then back to
                            // 0.
                            orderList.remove(i);
                            i--;
                        }
                    }
                }
                setOrderList(orderList);
            }
        }
    };



    /**
     * Returns without showing anything when the view is gone, such as when a result arrives after
     * the view was destroyed. Each call builds a new adapter. The click listener captures the same
     * orderList, so a clicked position maps to the row the adapter showed.
     */
    private void setOrderList(final List<Order> orderList) {
        if (getView() == null) {
            return;
        }

        adapter = new OrderAdapter(getActivity(), orderList);

        listView = (ListView) getView().findViewById(R.id.listView);
        listView.setAdapter(adapter);
        allorderList=orderList;


        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Order order = orderList.get(position);

                // getDayLeft is a string, and "0" means the order can be placed now. Any other
                // value goes through Integer.valueOf, which throws NumberFormatException if the
                // string is not a decimal integer.
                if (!order.getDayLeft().equals("0")) {
                    final CustomAlertDialog alertDialog = new CustomAlertDialog(getActivity());
                    int numDay = Integer.valueOf(order.getDayLeft());
                    // Picks the plural or singular text. For example, 3 uses order_days_left with
                    // 3, and 1 uses order_one_day_left with 1.
                    alertDialog.setFields(getString(numDay > 1 ? R.string.order_days_left : R.string.order_one_day_left, numDay), "");
                    alertDialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                } else {
                    if("CONTAINERPICKUP".equals(order.getTypeName()))
                    {

                        // Container pickups get their list of available waste types, while other
                        // orders get their converted type name. Both branches require the parent
                        // fragment to be an OrdersFragment.
                        OrderSendContainerFragment fragment = OrderSendContainerFragment.newInstance(order.getAvailableWasteTypes(),order.getOrderType());

                        ((OrdersFragment) OrdersMenuFragment.this.getParentFragment()).openSendFragment(fragment);
                    }
                    else {
                        OrderSendBagFragment fragment = OrderSendBagFragment.newInstance(order.getConvertedTypeName(), order.getOrderType());
                        ((OrdersFragment) OrdersMenuFragment.this.getParentFragment()).openSendFragment(fragment);
                    }
                }
            }
        });
        adapter.notifyDataSetChanged();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_order, container, false);
        DeviceHelper.setupKeyboardHider(getActivity(), view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A non-null state means the fragment is being recreated, so the fetch is not started
        // again.
        if (savedInstanceState == null) {
            GetOrderTypes.run(getActivity());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both onAttach overloads register the same receiver for the same task types; onDetach
        // removes it through a single unregister call.
        TaskController.getInstance().register(receiver, GetOrderTypes.class);
        TaskController.getInstance().register(receiver, SendOrderTask.class);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        TaskController.getInstance().register(receiver, GetOrderTypes.class);
        TaskController.getInstance().register(receiver, SendOrderTask.class);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        TaskController.getInstance().unregister(receiver);
    }

    /**
     * Maps a type code to a marker drawable. "2" gives paper, "3" gives grey, and "0", "1", "4"
     * and any other code give packages. A null code makes the string switch throw
     * NullPointerException.
     */
    public int getResIdFromTypeId(String typeCode) {
        switch (typeCode) {
            case "0":
                return R.drawable.icon_marker_waste_packages;
            case "1":
                return R.drawable.icon_marker_waste_packages;
            case "2":
                return R.drawable.icon_marker_waste_paper;
            case "3":
                return R.drawable.icon_marker_waste_grey;
            case "4":
                return R.drawable.icon_marker_waste_packages;
            default:
                return R.drawable.icon_marker_waste_packages;
        }
    }

    /**
     * On success, the OK button closes the send screen on phones only (tablets keep it), opens the
     * container calendar and closes the dialog. The order types are also fetched again at once so
     * the list reflects the new order.
     */
    private void onReportSent(boolean success, int error) {
        final CustomAlertDialog alertDialog = new CustomAlertDialog(getActivity());
        if (success) {
            alertDialog.setText(getResources().getString(R.string.sent_report_successfully));
            alertDialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!getResources().getBoolean(R.bool.isTablet)) {
                        ((OrdersFragment) OrdersMenuFragment.this.getParentFragment()).popBack();
                    }
                    ((BaseActivity) getActivity()).openFragmentAdvanced(R.string.tag_container_calendar);
                    alertDialog.dismiss();
                }
            });
            GetOrderTypes.run(getActivity());
        } else {
            // -2 and -3 are the location related error codes
            if (error == -2 || error == -3) {
                alertDialog.setText(getResources().getString(R.string.failed_send_report_because_of_location));
            } else {
                alertDialog.setText(getResources().getString(R.string.failed_send_report));
            }
            alertDialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
        }
        alertDialog.show();
    }

    /**
     * Binds each Order to a view_order_cell row that shows the order's converted type name.
     */
    public class OrderAdapter extends ArrayAdapter<Order> {

        /**
         * Holds the row's child views so a recycled row can be rebound without calling
         * findViewById again.
         */
        private class ViewHolder {
            TextView txt_date;
            TextView txt_name;
            ImageView iv_container;
        }

        public OrderAdapter(Context context, List<Order> orderList) {

            super(context, R.layout.view_order_cell, orderList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            final Order order = getItem(position);

            // A null convertView means no recycled row is available, so a row is inflated and its
            // holder is stored as the view tag. Otherwise the holder is read back from the tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater mInflater = LayoutInflater.from(getContext());
                convertView = mInflater.inflate(R.layout.view_order_cell, parent, false);

                viewHolder.txt_date = (TextView) convertView.findViewById(R.id.container_date);
                viewHolder.txt_name = (TextView) convertView.findViewById(R.id.container_name);
                viewHolder.iv_container = (ImageView) convertView.findViewById(R.id.container_icon);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // The icon is hidden on every row, including recycled ones.
            viewHolder.iv_container.setVisibility(View.GONE);

            // The days text is computed only when the value is not "0". Integer.valueOf has the
            // same parsing limit as in the click handler.
            if ("0".equals(order.getDayLeft())) {
                viewHolder.txt_date.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.txt_date.setVisibility(View.VISIBLE);
                int numDay = Integer.valueOf(order.getDayLeft());
                viewHolder.txt_date.setText(getString(numDay > 1 ? R.string.order_days_left : R.string.order_one_day_left, numDay));
            }
            // Whatever the branch above set, the date view ends up GONE, so each row shows only
            // the name.
            viewHolder.txt_date.setVisibility(View.GONE);

            viewHolder.txt_name.setText(order.getConvertedTypeName());

            return convertView;
        }
    }
}
