/*
 * Builds the landscape home screen: it inflates the layout, shows an optional bold header message
 * and logo according to the configurator's homePage settings, and fills a vertical menu with one
 * row for each page that reports itself visible. When public-space reports are enabled, an
 * AsyncTask reads a stored flag and then rebuilds the menu. If that flag is "false" or empty, the
 * public report page's item is hidden first. When marketing messages are enabled, the device is
 * online and the advertorial has not been marked read, a background thread fetches advertorial
 * data and opens the advertorial activity if its end date passes the validity check.
 */
package com.taldania.wastelibrary.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.comm.CommunicationResult;
import com.taldania.wastelibrary.comm.RESTGetAdvertorialItem;
import com.taldania.wastelibrary.helper.DeviceHelper;
import com.taldania.wastelibrary.helper.StringHelper;
import com.taldania.wastelibrary.view.AdvertorialMessageActivity;
import com.taldania.wastelibrary.view.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends AnalyticsPageFragment {
    private LinearLayout drawerList;
    private Typeface type;
    private StringHelper sh;
    /**
     * Written from the advertorial background thread, not from the UI thread.
     */
    private Boolean isValidDate = false;
    private Typeface typebold;
    public HomeFragment() {}

    @Override
    public int getFragmentTagRes() {
        return R.string.tag_home;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Forces the host activity into sensor-driven landscape while this fragment is created;
        // the setting stays on the activity after the fragment is gone.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        View view = inflater.inflate(R.layout.fragment_page_home, container, false);
        drawerList = (LinearLayout) view.findViewById(R.id.drawer_list);


        // Regular face used for menu row labels in addSlideMenuRow, so it must be loaded before
        // initSlideMenu runs below.
        type = Typeface.createFromAsset(getActivity().getAssets(),"SourceSansPro-Regular.ttf");

        typebold = Typeface.createFromAsset(getContext().getAssets(),"SourceSansPro-Semibold.ttf");


        TextView msg = (TextView)view.findViewById(R.id.headerboldmsg);
        // The header is shown only for non-null, non-empty text; otherwise it is removed from
        // layout entirely (GONE), not just hidden.
        if((AbstractConfigurator.getInstance().homePage.menuOverText != null) && !AbstractConfigurator.getInstance().homePage.menuOverText.isEmpty()){

            msg.setTypeface(typebold);
            msg.setText(AbstractConfigurator.getInstance().homePage.menuOverText);
            msg.setVisibility(LinearLayout.VISIBLE);
        }
        else{
            msg.setVisibility(LinearLayout.GONE);
        }

        if(AbstractConfigurator.getInstance().homePage.showTheLogoStandingUnderMenu){
            view.findViewById(R.id.iv_logo).setVisibility(LinearLayout.VISIBLE);
        }else{
            view.findViewById(R.id.iv_logo).setVisibility(LinearLayout.GONE);
        }

        // The task's onPostExecute is posted to the main thread, so it cannot run until this
        // method returns; by then initSlideMenu below has built the rows that it clears and
        // rebuilds.
        if (AbstractConfigurator.getInstance().USE_PUBLIC_SPACE_REPORTS) {
            (new ReturnCategoryPublicReportList()).execute();

        }

        initSlideMenu();


        if (AbstractConfigurator.getInstance().USE_MARKETING_MESSAGE){
            // Preferences file "marketingmsg" holds "readmarketingmsg"; the value "1" suppresses
            // the advertorial check below.
            SharedPreferences settings = getActivity().getSharedPreferences("marketingmsg", 0);
            SharedPreferences.Editor editor = settings.edit();
            settings.getString("readmarketingmsg", "");
            editor.commit();

            // Must be assigned before isVaildAdvInfoDate starts its thread, which calls
            // sh.isValidDate.
            sh = new StringHelper();
            // The advertorial check needs the network, so it is only started when online, and
            // only until the advertorial has been closed.
            if(DeviceHelper.isOnline(getContext()) && !"1".equals(settings.getString("readmarketingmsg", ""))) {
                isVaildAdvInfoDate();
            }
        }

        return view;
    }

    /**
     * Inflates one menu row and appends it to drawerList, so drawerList and type must already be
     * set by onCreateView. Tapping the row asks the host, cast to BaseActivity, to open the
     * fragment for fragmentTagRes. With no attached activity, no row is added.
     */
    public void addSlideMenuRow(String title, int iconRes, final int fragmentTagRes){

        if (getActivity() == null) return;

        LayoutInflater inflater = getActivity().getLayoutInflater();

        LinearLayout rowLayout = (LinearLayout) inflater.inflate(R.layout.view_slide_menu_row, null);

        rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity)getActivity()).openFragment(fragmentTagRes);
            }
        });

        ImageView slideMenuIcon = (ImageView) rowLayout.findViewById(R.id.icon_slidemenu);
        slideMenuIcon.setImageResource(iconRes);

        TextView slideMenuText = (TextView) rowLayout.findViewById(R.id.text_slidemenu);
        slideMenuText.setText(title);
        slideMenuText.setTypeface(type);

        drawerList.addView(rowLayout);
    }

    public void removeSideMenu(){
        // Empties the menu so initSlideMenu can rebuild it without duplicating rows.
        drawerList.removeAllViewsInLayout();
    }

    public void initSlideMenu(){

        // Sorts the shared page collection in place, so rows follow that order and the collection
        // stays sorted for any other reader.
        AbstractConfigurator.getInstance().pages.sort();

        for (AbstractConfigurator.Page page : AbstractConfigurator.getInstance().pages) {
            if (page.isVisibleInMenu()) {
                addSlideMenuRow(
                        page.menuItem.title,
                        page.menuItem.iconRes,
                        page.getTagRes()
                );
            }
        }
    }

    /**
     * On a new thread it makes a synchronous REST call and maps the data with Gson. It then
     * overwrites MessageDetails and MessageEndDate from the JSON fields "AdText" and "EndDate". A
     * JSON failure is printed and leaves the Gson values in place. The end date is checked with
     * the pattern "dd/MM/yyyy", and a valid date opens the advertorial activity with a fade
     * transition. Any exception in the date step, such as a null end date, is logged under "Date
     * Error" and nothing opens.
     */
    private void isVaildAdvInfoDate(){
        Thread t = new Thread(new Runnable() {
            public void run() {

                CommunicationResult result = new RESTGetAdvertorialItem().doCallSync();
                RESTGetAdvertorialItem.Response advinfoendresult =  new Gson().fromJson(result.data,
                        new TypeToken<RESTGetAdvertorialItem.Response>(){}.getType());
                try {
                    JSONObject ja = null;
                    ja = new JSONObject(result.data.toString());
                    advinfoendresult.MessageDetails = ja.getString("AdText");
                    advinfoendresult.MessageEndDate = ja.getString("EndDate");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                final RESTGetAdvertorialItem.Response advinfores = advinfoendresult;
                try {
                    isValidDate =   sh.isValidDate(advinfores.MessageEndDate.toString(),"dd/MM/yyyy");
                    if(isValidDate){
                        Intent intent = new Intent(getContext(), AdvertorialMessageActivity.class);
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.fadein, R.anim.fadeout);;
                    }

                }catch (Exception ex){
                    Log.e("Date Error", ex.getMessage());
                }
            }
        });

        t.start();
    }


    class ReturnCategoryPublicReportList extends AsyncTask<String, Void, Void> {
        @Override
        protected  void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Starts empty, so a detached fragment reads as "no reports" and the public report item
         * gets hidden.
         */
        public String doWeHavePSR="";
        @Override
        protected Void doInBackground(String... arg0) {
            if (getActivity() != null) {
                SharedPreferences pref = getActivity().getSharedPreferences("PSR", 0);
                doWeHavePSR = pref.getString("havepsr", "");
            }
            return null;
        }

        protected void onPostExecute(Void result) {

            // The comparison ignores case. "true" rebuilds with the configured visibility. "false"
            // or empty turns the public report item off in the shared configurator, so it stays
            // off for later rebuilds as well. Any other value leaves the menu as it is.
            if(doWeHavePSR.equalsIgnoreCase("true")){
                removeSideMenu();
                initSlideMenu();
            }else  if(doWeHavePSR.equalsIgnoreCase("false")||doWeHavePSR.equalsIgnoreCase("")){
                removeSideMenu();
                AbstractConfigurator.getInstance().publicReportPage.menuItem.visible = false;
                initSlideMenu();
            }

        }
    }

}
