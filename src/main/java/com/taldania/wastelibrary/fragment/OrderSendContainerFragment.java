/*
 * Lists the container waste types that can be requested for pickup, one row each with an icon, a
 * description and the days left. The list comes from newInstance; if there is none, it comes from
 * the GetOrderTypes response, whose entry named CONTAINERPICKUP supplies both the order type and
 * the waste types. Tapping a row with zero days left asks for confirmation and runs SendOrderTask.
 * One receiver handles both task results and shows the outcome through onReportSent. After a
 * success, GetOrderTypes runs again, and its response rebuilds the list through the same receiver.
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
import com.taldania.wastelibrary.model.ApplicationModel;
import com.taldania.wastelibrary.model.ContainerWasteTypes;
import com.taldania.wastelibrary.model.Garbage;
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

public class OrderSendContainerFragment extends AnalyticsFragment
{

  /**
   * Starts as the value given to newInstance and is replaced by the CONTAINERPICKUP entry's type
   * whenever GetOrderTypes answers; every SendOrderTask call reads it.
   */
  private int orderType;
  /**
   * Kept only in a field, not in the arguments, so it is null after recreation and
   * onActivityCreated then fetches the types instead.
   */
  private List<ContainerWasteTypes> availableWasteTypesObj;
  private OrderAdapter adapter;

  private Receiver receiver = new Receiver()
  {
    @Override
    public void onResponseReceive(Object response, Class<? extends AbstractTask> type)
    {
      // One receiver serves both registered task types and branches on the task class.
      if ( type == SendOrderTask.class)
      {
        if (response != null)
        {
          try {

            // Same parsing as the bag form: "5" means success, "-1" means failure, and text that
            // is not a number is caught and reported as failure with -1.
            if (Integer.parseInt(response.toString()) < 0) {
              onReportSent(false, Integer.parseInt(String.valueOf(response)));
            } else {
              onReportSent(true, Integer.parseInt(String.valueOf(response)));
            }
          } catch (Exception e) {
            // Non-numeric response: report the failure without parsing again
            onReportSent(false, -1);
          }
        }
      }
      else if ( type == GetOrderTypes.class)
      {
        if (response != null)
        {

          // The response is cast to a list of Order without a check; any other type would throw
          // ClassCastException.
          @SuppressWarnings("unchecked")
          List<Order> orderTypes = (List) response;

          if (orderTypes == null)
          {
            orderTypes = new ArrayList<>();
          }

          // The loop does not stop at the first match, so if several entries are named
          // CONTAINERPICKUP, each one rebuilds the list and the last one wins.
          for (int i = 0; i < orderTypes.size(); i++)
          {
            if ("CONTAINERPICKUP".equals(orderTypes.get(i).getTypeName()))
            {
              orderType = orderTypes.get(i).getOrderType();
              setOrderList(orderTypes.get(i).getAvailableWasteTypes());
            }
          }
        }
      }
    }
  };


  public static OrderSendContainerFragment newInstance(List<ContainerWasteTypes> orderTypeObj, int ordertype)
  {
    OrderSendContainerFragment fragment = new OrderSendContainerFragment();
    fragment.availableWasteTypesObj = orderTypeObj;
    fragment.orderType = ordertype;
    return fragment;
  }

  /**
   * A new adapter and click listener are built on every call. Without a view the list is only
   * kept, and onActivityCreated shows it once the view is created again.
   */
  private void setOrderList(final List<ContainerWasteTypes> orderlist){

    if (getView() == null) {
      availableWasteTypesObj = orderlist;
      return;
    }

    // A new adapter is built over the given list, and the click handler below indexes that same
    // list by position, so rows and clicks stay in line.
    adapter = new OrderAdapter(getActivity(), orderlist);

    ListView listView = (ListView) getView().findViewById(R.id.listView);

    // Assign adapter to ListView
    listView.setAdapter(adapter);

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, final View view,
                              int position, long id) {
        final ContainerWasteTypes order = orderlist.get(position);

        // Rows still counting down, for example with three days left, ignore taps without any
        // message.
        if(order.getDaysLeft() == 0){//Check if container is available
          final CustomAlertDialog alertDialog = new CustomAlertDialog(getActivity());
          alertDialog.setFields(Garbage.getGarbageDescription(order.getWasteType()), "Weet u het zeker?");

          alertDialog.setPositiveButton(
                  "Nu aanvragen",
                  new View.OnClickListener()
                  {
                    @Override
                    public void onClick(View v)
                    {
                      // Sends the tapped row's waste type with an empty name and zeros; the order
                      // type is read at click time.
                      SendOrderTask.run(getActivity(), ApplicationModel.getInstance().getUniqueAddress(), orderType, order.getWasteType(), 0, 0,"");
                      alertDialog.dismiss();
                    }
                  });

          alertDialog.setNegativeButton(
                  getResources().getString(R.string.cancel),
                  new View.OnClickListener()
                  {
                    @Override
                    public void onClick(View v)
                    {
                      alertDialog.dismiss();
                    }
                  });

          alertDialog.show();
        }
      }

    });

    adapter.notifyDataSetChanged();

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.fragment_send_order_container, container, false);
    DeviceHelper.setupKeyboardHider(getActivity(), view);
    return view;
  }


  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);


    // A list from newInstance is shown at once; without one, the list waits for the GetOrderTypes
    // response in the receiver.
    if ( availableWasteTypesObj != null){
      setOrderList(availableWasteTypesObj);
    }else{
      GetOrderTypes.run(getActivity());
    }

    // The close button is optional in the layout, hence the null check.
    View closeButton = getView().findViewById(R.id.btn_map_close);
    if (closeButton != null)
    {
      closeButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          ((OrdersFragment) getParentFragment()).popBack();
        }
      });
    }
  }

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);

    // As in the bag form, onAttach(Context) also reaches this overload through super, so both
    // register calls run.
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
  public void onDetach()
  {
    super.onDetach();
    // The unregister call takes only the receiver, not a task class, in contrast to the two
    // per-class register calls.
    TaskController.getInstance().unregister(receiver);
  }

  /**
   * Maps a type id string to a marker drawable: "2" and "3" get their own icons, while "0", "1",
   * "4" and any other id get the packages icon; a null id throws, because a switch on a String
   * calls hashCode.
   */
  public int getResIdFromTypeId(String typeId)
  {
    int resId = R.drawable.icon_marker_waste_packages;

    switch (typeId)
    {
      case "0":
        resId = R.drawable.icon_marker_waste_packages;
        break;
      case "1":
        resId = R.drawable.icon_marker_waste_packages;
        break;
      case "2":
        resId = R.drawable.icon_marker_waste_paper;
        break;
      case "3":
        resId = R.drawable.icon_marker_waste_grey;
        break;
      case "4":
        resId = R.drawable.icon_marker_waste_packages;
        break;
    }
    return resId;
  }

  private void onReportSent(final boolean success, int success_code)
  {
    final CustomAlertDialog alertDialog = new CustomAlertDialog(getActivity());
    if (success)
    {
      alertDialog.setText(getResources().getString(R.string.sent_req_successfully));
      alertDialog.setPositiveButton(
              getResources().getString(R.string.ok),
              new View.OnClickListener()
              {
                @Override
                public void onClick(View v)
                {
                  // On phones the menu comes back before the calendar opens; on tablets only the
                  // calendar is opened through BaseActivity.
                  if ( !getResources().getBoolean(R.bool.isTablet) ) {
                    ((OrdersFragment) getParentFragment()).popBack();
                  }
                  ((BaseActivity) getActivity()).openFragmentAdvanced(R.string.tag_container_calendar);

                  alertDialog.dismiss();
                }
              });

      //send also request for order to update the available orders
      GetOrderTypes.run(getActivity());

    }
    else
    {
      alertDialog.setText(getResources().getString(R.string.faild_send_req));
      alertDialog.setPositiveButton(
              getResources().getString(R.string.ok),
              new View.OnClickListener()
              {
                @Override
                public void onClick(View v)
                {
                  alertDialog.dismiss();
                }
              });
    }

    alertDialog.show();
  }

  /**
   * Fills each row from a ContainerWasteTypes item using view_order_cell.
   */
  public class OrderAdapter extends ArrayAdapter<ContainerWasteTypes> {
    public OrderAdapter(Context context, List<ContainerWasteTypes> lst) {
      super(context, R.layout.view_order_cell, lst);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      ContainerWasteTypes containerPickupObj = getItem(position);

      ViewHolder viewHolder;

      // Row views are inflated only when none is recycled; the ViewHolder in the tag saves
      // repeated findViewById calls.
      if (convertView == null) {
        viewHolder = new ViewHolder();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        convertView = inflater.inflate(R.layout.view_order_cell, parent, false);
        viewHolder.txt_date = (TextView) convertView.findViewById(R.id.container_date);
        viewHolder.txt_name = (TextView) convertView.findViewById(R.id.container_name);
        viewHolder.iv_container = (ImageView) convertView.findViewById(R.id.container_icon);

        convertView.setTag(viewHolder);
      } else {
        viewHolder = (ViewHolder) convertView.getTag();
      }

      int imagerecources = Garbage.getGarbageDrawableResSmallSameMarker(containerPickupObj.getWasteType());

      viewHolder.iv_container.setImageResource(imagerecources);

      // Zero days left means the container can be requested now, so the date line is hidden.
      if ( containerPickupObj.getDaysLeft() == 0){
        viewHolder.txt_date.setVisibility(View.GONE);

      }else{
        viewHolder.txt_date.setVisibility(View.VISIBLE);
        int daysLeft = Integer.valueOf(containerPickupObj.getDaysLeft());

        // Uses the outer fragment's getString with a format argument: 3 picks order_days_left with
        // 3, and 1 or any value below it picks order_one_day_left.
        String daysLeftString = getString(daysLeft > 1 ? R.string.order_days_left : R.string.order_one_day_left, daysLeft);

        viewHolder.txt_date.setText(daysLeftString);
      }

      viewHolder.txt_name.setText(Garbage.getGarbageDescription(containerPickupObj.getWasteType()));

      // Return the completed view to render on screen
      return convertView;
    }

    // View lookup cache
    private class ViewHolder {
      TextView txt_date;
      TextView txt_name;
      ImageView iv_container;
    }

  }
}
