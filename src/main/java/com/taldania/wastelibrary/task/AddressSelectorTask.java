/*
 * Extends the address lookup so that the user narrows several matches to one before the receiver
 * hears of it. The receiver always gets a list of one element. That element is null when nothing
 * matched or the choice was cancelled; otherwise it is the single or chosen address.
 */
package com.taldania.wastelibrary.task;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.taldania.wastelibrary.helper.StringUtils;
import com.taldania.wastelibrary.model.Address;
import com.taldania.wastelibrary.widget.CustomAddressSelectDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AddressSelectorTask extends AddressControllerTask {

  private View anchorView;

  public static void run(Context context, View anchorView, String zipCode, String houseNumber) {
    AddressSelectorTask controller = new AddressSelectorTask(context, anchorView);
    controller.execute(zipCode, houseNumber);
  }

  private AddressSelectorTask(Context context, View anchorView) {
    super(context);
    this.anchorView = anchorView;
  }

  @Override
  public Class<? extends AbstractTask> getTaskClass() { return getClass(); }

  @Override
  protected void onPostExecute(final AddressControllerTaskResult result) {

    // If no address received:
    if (result.addressList.size() == 0) {
      // The receiver gets a one-element list holding null instead of an empty list;
      // super.onPostExecute removes the dialog.
      result.addressList.add(null);
      super.onPostExecute(result);
      return;
    }

    // If only one address is received:
    if (result.addressList.size() == 1) {
      destroyDialog();
      super.onPostExecute(result);
    } else {
      destroyDialog();

      Context context = getContext();
      final CustomAddressSelectDialog detailedSelectDialog = new CustomAddressSelectDialog(context, anchorView);
      detailedSelectDialog.setOnItemSelectListener(new CustomAddressSelectDialog.OnItemSelectedListener() {

        @Override
        public void onItemSelected(String label, Object object) {
          List<Address> addresses = new ArrayList<>();
          addresses.add((Address) object);
          result.addressList = addresses;
          // Re-enters this method with a one-element list, which takes the single-address branch,
          // so the chosen address is reported just like a unique match.
          onPostExecute(result);
        }
      });

      detailedSelectDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          // A fresh result has an empty list and error code 0, so re-entry takes the no-address
          // branch and reports a list holding null.
          AddressSelectorTask.this.onPostExecute(new AddressControllerTaskResult());
        }
      });

      // Sort the addresses by their display text.
      Collections.sort(result.addressList, new Comparator<Address>() {
        @Override
        public int compare(Address lhs, Address rhs) {
          // Compares the same text the dialog shows, ignoring case, so lowercase and uppercase
          // entries interleave alphabetically.
          String s1 = StringUtils.getAddressText(lhs);
          String s2 = StringUtils.getAddressText(rhs);
          return s1.compareToIgnoreCase(s2);
        }
      });

      for (Address address : result.addressList) {
        // Each row keeps its Address object, which comes back as the listener's object argument
        // when chosen.
        detailedSelectDialog.addItem(StringUtils.getAddressText(address), address);
      }

      // Display the dialog.
      detailedSelectDialog.setTitle("Kies juiste adres");
      detailedSelectDialog.show();
    }
  }
}
