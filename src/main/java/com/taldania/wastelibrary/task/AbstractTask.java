/*
 * Base for background jobs that run one fetch off the UI thread and report to a single static
 * Receiver. A task made with a Context can own a progress dialog. onPreExecute shows that dialog
 * or a no-connection alert, and onProgressUpdate fills it with a pair of strings and forwards
 * them. onPostExecute or either onCancelled removes the dialog and reports the result or the
 * cancel, together with getTaskClass. The static running flag is shared by every task: it turns
 * true when any task starts and false when any task ends.
 */
package com.taldania.wastelibrary.task;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;

import com.taldania.wastelibrary.helper.DeviceHelper;
import com.taldania.wastelibrary.widget.CustomAlertDialog;
import com.taldania.wastelibrary.widget.CustomProgressDialog;

public abstract class AbstractTask<A, B> extends AsyncTask<A, String, B> {

  /**
   * One receiver serves every task kind; a later setReceiver replaces the earlier one, and while
   * it is null nothing is reported.
   */
  private static Receiver receiver;
  private static boolean  running;

  private Context        context;
  private CustomProgressDialog progressDialog;

  protected static void setReceiver(Receiver receiver) {
    AbstractTask.receiver = receiver;
  }

  protected AbstractTask() {}

  protected AbstractTask(Context context) {
    this.context = context;
    setContext(context, true);
  }

  protected AbstractTask(Context context, boolean showProgress) {
    this.context = context;
    setContext(context, showProgress);
  }

  protected void setContext(Context context, boolean showProgress) {
    if (showProgress) {
      progressDialog = new CustomProgressDialog(context);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
          // Cancelling the dialog, for example with the back key, cancels the task, so it ends
          // through onCancelled rather than onPostExecute.
          AbstractTask.this.cancel(true);
        }
      });

      // A task created while another is marked running shows its dialog at once instead of waiting
      // for onPreExecute.
      if (running) { progressDialog.show(); }
    }
  }

  public Context getContext() {
    return context;
  }

  public static boolean isRunning() {
    return running;
  }

  @Override
  protected void onPreExecute() {
    if (progressDialog != null) {
      // Only tasks with a dialog check connectivity; without a network they show the alert instead
      // of the dialog, but doInBackground still runs.
      if (!DeviceHelper.isNetworkConnected(context)) {
        final CustomAlertDialog alertDialog = new CustomAlertDialog(context);
        alertDialog.setText("Helaas is er op dit moment geen verbinding met internet, probeer het later opnieuw.");
        alertDialog.setPositiveButton("OK", new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            alertDialog.dismiss();
          }
        });
        alertDialog.show();
      } else {
        progressDialog.show();
      }
    }
    running = true;
  }

  @Override
  protected void onProgressUpdate(String... values) {
    if (progressDialog != null) {
      // Needs at least two values; passing fewer throws ArrayIndexOutOfBoundsException.
      progressDialog.setFields(values[0], values[1]);
    }
    if (receiver != null) {
      receiver.onUpdate(values[0], values[1], getTaskClass());
    }
  }

  @Override
  protected void onPostExecute(B result) {
    destroyDialog();
    running = false;
    if (receiver != null) { receiver.onResponseReceive(result, getTaskClass()); }
  }

  @Override
  protected void onCancelled() {
    destroyDialog();
    running = false;
    if (receiver != null) { receiver.onCancel(getTaskClass()); }
  }

  /**
   * AsyncTask's default onCancelled(B) would also call onCancelled(); because this override does
   * not call super, each cancel reaches the receiver once.
   */
  @Override
  protected void onCancelled(B result) {
    destroyDialog();
    running = false;
    if (receiver != null) { receiver.onCancel(getTaskClass()); }
  }

  protected void destroyDialog() {
    try {
      // With no dialog (a context-less task, showProgress false, or one already destroyed) the
      // field is null and this throws; the empty catch makes repeated calls harmless, which the
      // subclasses rely on when they call destroyDialog after super.onPostExecute.
      progressDialog.dismiss();
      progressDialog = null;
    } catch (Exception e) {
      ;
    }
  }

  public abstract Class<? extends AbstractTask> getTaskClass();

}
