/*
 * Shows a form for requesting new bags of one kind, with a title and text built from the bag name
 * and a name field prefilled from ApplicationModel. Send checks that the name is not empty, asks
 * for confirmation and then runs SendOrderTask with the order type and the typed name. The
 * receiver registered with TaskController in onAttach gets the task result and hands it to
 * onReportSent: a number of zero or more counts as success, while a negative or non-numeric result
 * counts as failure. On success it also reruns GetOrderTypes, and its OK button puts the parent
 * OrdersFragment's menu back. When the name field loses focus, its text is passed to the host
 * activity through ControlSettingsInterface.
 */
package com.taldania.wastelibrary.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.helper.DeviceHelper;
import com.taldania.wastelibrary.model.ApplicationModel;
import com.taldania.wastelibrary.model.ControlSettingsInterface;
import com.taldania.wastelibrary.task.AbstractTask;
import com.taldania.wastelibrary.task.GetOrderTypes;
import com.taldania.wastelibrary.task.Receiver;
import com.taldania.wastelibrary.task.SendOrderTask;
import com.taldania.wastelibrary.task.TaskController;
import com.taldania.wastelibrary.widget.CustomAlertDialog;

public class OrderSendBagFragment extends AnalyticsFragment
{
  /**
   * Set by newInstance and read again from the arguments in onActivityCreated, so it is known
   * after recreation too; it feeds the title, the description and the confirmation text.
   */
  private String bagname;
  /**
   * Passed unchanged to SendOrderTask as the order type.
   */
  private int ordertype;
  private TextView title;
  private TextView desc;
  private EditText et_name;
  private View layoutPersonalInfo;
  private Button send;
  private Button cancel;

  /**
   * Host activity cast in onAttach and set to null in onDetach; the name field's focus listener
   * writes through it.
   */
  private ControlSettingsInterface controlSettingsInstance;

  /**
   * Registered only for SendOrderTask, so results of other tasks never reach this fragment.
   */
  private Receiver receiver = new Receiver()
  {
    @Override
    public void onResponseReceive(Object response, Class<? extends AbstractTask> type)
    {
      // A null response is ignored, so the user sees no dialog at all.
      if (type == SendOrderTask.class && response != null)
      {
        try {

          // Examples: "12" reports success with code 12, "-3" reports failure with code -3, and
          // "abc" throws NumberFormatException, which the catch turns into failure with -1.
          if ( Integer.parseInt(response.toString()) < 0 ){
            onReportSent(false, Integer.parseInt(String.valueOf(response)));
          }else{
            onReportSent(true, Integer.parseInt(String.valueOf(response)));
          }
        }catch (Exception e){
          // Non-numeric response: report the failure without parsing again
          onReportSent(false, -1);
        }
      }
    }
  };

  /**
   * The title and order type go into the arguments Bundle, so they survive recreation of the
   * fragment.
   */
  public static OrderSendBagFragment newInstance(String title, int ordertype)
  {
    OrderSendBagFragment fragment = new OrderSendBagFragment();
    // The fields are set directly and also copied into the arguments, because a recreated fragment
    // is built through the no-argument constructor and only the Bundle is kept.
    fragment.bagname = title;
    fragment.ordertype = ordertype;
    Bundle args = new Bundle();
    args.putString("bagname", title);
    args.putInt("ordertype", ordertype);
    fragment.setArguments(args);
    return fragment;
  }

  private void sendOrder(){
    // Each call builds one dialog, which is then set up either as the error or as the
    // confirmation.
    final CustomAlertDialog alertDialog = new CustomAlertDialog(getActivity());

    // Only an exactly empty string counts as missing; a name of spaces passes and is sent as
    // typed.
    if(et_name.getText().toString().equals("")){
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

      alertDialog.setTitle(getResources().getString(R.string.error));
      alertDialog.setText("Naam niet ingevuld");
      alertDialog.show();
      // Moves focus back to the name field so the user can type straight away.
      et_name.requestFocus();

      return;
    }

    alertDialog.setFields("Aanvragen "+ bagname, "Weet u het zeker?");
    alertDialog.setPositiveButton(
            getResources().getString(R.string.send),
            new View.OnClickListener()
            {
              @Override
              public void onClick(View v)
              {

                // The name is read when Send in the dialog is tapped, not when the dialog opened;
                // the result comes back later through the receiver, not as a return value.
                SendOrderTask.run(getActivity(), ApplicationModel.getInstance().getUniqueAddress(), ordertype, "DEFAULT", 0, 0, et_name.getText().toString());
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

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.fragment_send_order_bag, container, false);
    DeviceHelper.setupKeyboardHider(getActivity(), view);
    return view;
  }


  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    // Arguments override the fields set in newInstance, which are empty after recreation.
    if (getArguments() != null)
    {
      bagname = getArguments().getString("bagname");
      ordertype = getArguments().getInt("ordertype");
    }

    title = (TextView) getView().findViewById(R.id.title);
    desc = (TextView) getView().findViewById(R.id.desc);
    et_name = (EditText) getView().findViewById(R.id.et_name);
    layoutPersonalInfo = getView().findViewById(R.id.personelinfolayout);

    final String name = ApplicationModel.getInstance().getName();

    // Prefills the field with the name stored in ApplicationModel.
    et_name.setText(name);

    et_name.setOnFocusChangeListener(new View.OnFocusChangeListener()
    {
      @Override
      public void onFocusChange(View v, boolean hasFocus)
      {
        // The name is stored only when focus leaves the field, not on each keystroke.
        if(!hasFocus)
        {
          // This local shadows the outer final name and holds the text as it is now.
          String name = ((EditText) v).getText().toString();
          controlSettingsInstance.setName(name);
        }
      }
    });

    send = (Button) getView().findViewById(R.id.button_send);
    cancel = (Button) getView().findViewById(R.id.button_cancel);

    title.setText("Aanvragen "+bagname);

    desc.setText("Wij sturen u nieuwe "+bagname+" toe. Voor correcte adressering graag hieronder uw naam opgeven.");

    send.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        sendOrder();
      }

    });

    cancel.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if ( !getResources().getBoolean(R.bool.isTablet) ) {
          // Puts the menu back in place of the form. Phones and tablets take the same path.
          ((OrdersFragment) getParentFragment()).popBack();
        }else{
          ((OrdersFragment) getParentFragment()).popBack();
        }
      }
    });

    // The close button is looked up and null-checked, so layouts without btn_map_close still work.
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
    // androidx's Fragment.onAttach(Context) calls this overload through super, so on attach both
    // overloads run their register call.
    TaskController.getInstance().register(receiver, SendOrderTask.class);
    controlSettingsInstance = ((ControlSettingsInterface) activity);
  }

  @Override
  public void onAttach(Context context) {

    super.onAttach(context);
    TaskController.getInstance().register(receiver, SendOrderTask.class);

    try {
      // A host that does not implement ControlSettingsInterface throws here; the exception is
      // caught and the field keeps its previous value.
      controlSettingsInstance = ((ControlSettingsInterface) context);
    } catch (ClassCastException e) {
    }

  }

  @Override
  public void onDetach()
  {
    super.onDetach();
    // Undoes the registration from onAttach; the interface reference is cleared as well.
    TaskController.getInstance().unregister(receiver);
    controlSettingsInstance = null;
  }

  /**
   * Shows the result dialog; success_code is passed in by the receiver but does not affect which
   * dialog is shown.
   */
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
                  // After a successful send, OK returns to the menu like the cancel button.
                  ((OrdersFragment) getParentFragment()).popBack();
                  // popBack runs before the dialog is dismissed, so the form is replaced by the
                  // menu while the dialog closes.
                  alertDialog.dismiss();
                }
              });

      //send also request for order to update the available orders
      GetOrderTypes.run(getActivity());

    }
    else
    {
      // On failure OK only closes the dialog, leaving the form and the typed name in place for
      // another try.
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

}
