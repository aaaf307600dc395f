/*
 * Shows the information screen: app version, contact fields, community-specific entries and links,
 * with taps wired to browser, mail, dialer and social-app intents. onCreateView inflates the
 * layout and may ask for CALL_PHONE, on API 23+ phones only (not tablets) and only when calls are
 * allowed. It also makes every TextView in the tree follow links. onActivityCreated then finds the
 * views and looks up the CommunityInfo whose key matches the current address's community. It
 * inflates rows for that community into a container and attaches the click listeners. The
 * phonePermission flag set by checkPhonePermission is read later by the phone tap handler.
 */
package com.taldania.wastelibrary.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.model.ApplicationModel;

public class InformationFragment extends AnalyticsPageFragment {
    private ImageView backgroundImage;
    /**
     * Its text can be replaced by a community's number in onActivityCreated, and that text is what
     * the tap handler dials.
     */
    private TextView tel;
    private TextView email;
    private TextView website;
    private TextView facebook;
    private TextView twitter;
    private TextView whatsapp;

    /**
     * Kept from onCreateView because the community rows are inflated later, in onActivityCreated.
     */
    private LayoutInflater inflater;
    private LinearLayout llCommunitiesContainer;

    @Override
    public int getFragmentTagRes() {
        return R.string.tag_information;
    }

    /**
     * Request code passed to ActivityCompat.requestPermissions on the host activity, so the result
     * is delivered to that activity.
     */
    public static final int MY_PERMISSIONS_REQUEST_PHONE = 100;
    /**
     * Reflects the permission state only as of checkPhonePermission; the tap handler therefore
     * also checks the permission again itself.
     */
    private boolean phonePermission;

    public InformationFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.inflater = inflater;

        final View view = inflater.inflate(R.layout.fragment_page_information, container, false);

        initAnalytics(AbstractConfigurator.getInstance().information_screen);

        // Runtime permission prompts exist only from API 23 (M); earlier versions grant CALL_PHONE
        // at install.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!getResources().getBoolean(R.bool.isTablet)) {
                if (AbstractConfigurator.getInstance().ALLOW_CALL_IN_INFO_SCREEN){
                    checkPhonePermission();
                }
            }
        }

        setTextViewLinksClickable(view);
        return view;
    }

    /**
     * Walks the view tree depth first. Each ViewGroup recurses into every child, and each leaf
     * TextView (Button and EditText subclasses included) gets LinkMovementMethod, so link spans in
     * its text respond to taps. An exception is printed and stops only the remaining children at
     * the level where it was caught.
     */
    public void setTextViewLinksClickable(final View view) {
        try {
            if (view instanceof ViewGroup) {
                ViewGroup viewgroup = (ViewGroup) view;
                for (int i = 0; i < viewgroup.getChildCount(); i++) {
                    View innerView = viewgroup.getChildAt(i);
                    setTextViewLinksClickable(innerView);
                }
            } else if (view instanceof TextView) {
                ((TextView) view).setMovementMethod(LinkMovementMethod.getInstance());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((TextView) getView().findViewById(R.id.txtVersion)).setText("Versie: " + getVersion());
        this.website = (TextView) getView().findViewById(R.id.websitetxt);
        this.email = (TextView) getView().findViewById(R.id.emailtxt);
        this.tel = (TextView) getView().findViewById(R.id.teltxt);
        this.twitter = (TextView) getView().findViewById(R.id.twitter);
        this.facebook = (TextView) getView().findViewById(R.id.facebook);
        this.whatsapp = (TextView) getView().findViewById(R.id.whatsapp);

        this.llCommunitiesContainer = (LinearLayout) getView().findViewById(R.id.ll_communities_container);

        String community = ApplicationModel.getInstance().getUniqueAddress().community;
        AbstractConfigurator.CommunityInfo token = null;
        // The loop does not break, so when several keys match ignoring case, the last one wins.
        // With no match, token stays null and the container stays empty.
        for (AbstractConfigurator.CommunityInfo info : AbstractConfigurator.getInstance().communityInfos) {
            if (info.key.equalsIgnoreCase(community)) token = info;
        }

        if (token != null) {

            // A community with an items list gets one row per item; otherwise a single row is
            // built from the community's own fields.
            if ( token.items != null) {
                for (AbstractConfigurator.CommunityInfo.CommunityInfoItem item : token.items) {
                    View view = inflater.inflate(R.layout.view_community_info, llCommunitiesContainer, false);
                    TextView titleTextView = (TextView) view.findViewById(R.id.tv_title);
                    TextView addressTextView = (TextView) view.findViewById(R.id.tv_address);
                    TextView openingHoursTextView = (TextView) view.findViewById(R.id.tv_opening_hours);
                    TextView afterTextTextView = (TextView) view.findViewById(R.id.tv_after_text);
                    titleTextView.setText(item.title);
                    addressTextView.setText(item.address);
                    openingHoursTextView.setText(item.openingHours);
                    // The after-text line is removed (GONE) when null or empty.
                    if (item.afterText == null || item.afterText.equals("")) {
                        afterTextTextView.setVisibility(View.GONE);
                    } else {
                        afterTextTextView.setText(item.afterText);
                    }
                    llCommunitiesContainer.addView(view);


                    // Each item with a non-empty number overwrites the contact number, so the last
                    // one wins. For example, items with numbers A, empty and B leave B shown and
                    // dialed.
                    if (item.tel != null && !item.tel.equals("")) {
                        tel.setText(item.tel);
                    }

                }
            } else {

                View view = inflater.inflate(R.layout.view_community_info, llCommunitiesContainer, false);
                TextView titleTextView = (TextView) view.findViewById(R.id.tv_title);
                TextView addressTextView = (TextView) view.findViewById(R.id.tv_address);
                TextView openingHoursTextView = (TextView) view.findViewById(R.id.tv_opening_hours);
                TextView afterTextTextView = (TextView) view.findViewById(R.id.tv_after_text);
                titleTextView.setText(token.title);
                addressTextView.setText(token.address);
                openingHoursTextView.setText(token.openingHours);
                if (token.afterText == null || token.afterText.equals("")) {
                    afterTextTextView.setVisibility(View.GONE);
                } else {
                    afterTextTextView.setText(token.afterText);
                }
                llCommunitiesContainer.addView(view);
                // Same rule for a community without items: a non-empty number replaces the
                // layout's default.
                if (token.tel != null && !token.tel.equals("")) {
                    tel.setText(token.tel);
                }
            }
        }

        if (AbstractConfigurator.getInstance().USE_FIRST_AND_SECOND_LINKS_IN_INFO_SCREEN) {
            final TextView firstLink = (TextView) getView().findViewById(R.id.firstlink);
            final TextView secondLink = (TextView) getView().findViewById(R.id.secondlink);

            firstLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startUrl("http://" + firstLink.getText().toString());
                }
            });
            secondLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startUrl("http://" + secondLink.getText().toString());
                }
            });
        }

        // These links start hidden in the layout and are shown only when the configurator gives a
        // non-null URL, which is opened as is.
        if (AbstractConfigurator.getInstance().COMMON_INFO_LINK != null) {
            TextView commonInfoLink = getView().findViewById(R.id.link_common_info);
            commonInfoLink.setVisibility(View.VISIBLE);
            commonInfoLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startUrl(AbstractConfigurator.getInstance().COMMON_INFO_LINK);
                }
            });
        }

        if (AbstractConfigurator.getInstance().COMMON_PRIVACY_LINK != null) {
            TextView commonPrivacyLink = getView().findViewById(R.id.link_common_privacy);
            commonPrivacyLink.setVisibility(View.VISIBLE);
            commonPrivacyLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startUrl(AbstractConfigurator.getInstance().COMMON_PRIVACY_LINK);
                }
            });
        }

        // findViewById returns null when the inflated layout has no such id, so the social
        // listeners are attached only when their view exists.
        if(twitter != null) {
            this.twitter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent twitterIntent;
                    try {
                        // getPackageInfo throws NameNotFoundException when the app is not
                        // installed. The catch then falls back to the plain web URL. When
                        // installed, the user-ID URL is used with FLAG_ACTIVITY_NEW_TASK.
                        getContext().getPackageManager().getPackageInfo("com.twitter.android", 0);
                        twitterIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getView().getResources().getString(R.string.twitter_url_with_userID)));
                        twitterIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } catch (Exception e) {
                        twitterIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getView().getResources().getString(R.string.twitter_url)));
                    }
                    getContext().startActivity(twitterIntent);
                }
            });
        }
        if(facebook != null) {
            this.facebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
                    // The URI form depends on whether the app is installed and on its version; see
                    // getFacebookPageURL.
                    String facebookUrl = getFacebookPageURL(getContext());
                    facebookIntent.setData(Uri.parse(facebookUrl));
                    startActivity(facebookIntent);
                }
            });
        }
        if(whatsapp != null) {
            this.whatsapp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The configured number string is appended directly as the phone query
                    // parameter of the web send URL.
                    String whatsapp = "https://api.whatsapp.com/send?phone=" + getView().getResources().getString(R.string.whatsapp_number);
                    Intent whatsappIntent = new Intent(Intent.ACTION_VIEW);
                    whatsappIntent.setData(Uri.parse(whatsapp));
                    startActivity(whatsappIntent);
                }
            });
        }
        // Unlike the social links, website and email are not null-checked, so the layout must
        // contain these ids.
        this.website.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startUrl("http://" + website.getText().toString());
            }
        });

        this.email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEmail(email.getText().toString());
            }
        });

        // On tablets, or when calls are disallowed, no tap listener is attached to the number.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            if (AbstractConfigurator.getInstance().ALLOW_CALL_IN_INFO_SCREEN) {
                this.tel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // From M on, calling happens only if permission has been granted. Below M,
                        // permissions are granted at install time, so the call is placed directly.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                && !getResources().getBoolean(R.bool.isTablet)
                                && AbstractConfigurator.getInstance().ALLOW_CALL_IN_INFO_SCREEN) {
                            if(phonePermission || ContextCompat.checkSelfPermission(getContext(),
                                    android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED){
                                // Dials the number shown, which a community entry may have set.
                                call(tel.getText().toString(),(Activity)getContext());
                            }
                        }
                        else
                            call(tel.getText().toString(),(Activity)getContext());
                    }
                });
            }
        }
    }

    /**
     * Opens the URL with ACTION_VIEW, letting the system choose the handling app.
     */
    private void startUrl(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(i);
    }

    /**
     * Sends a plain-text ACTION_SEND with the address as the only entry of the EXTRA_EMAIL array,
     * with no subject or body.
     */
    private void sendEmail(String email) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        emailIntent.setType("text/plain");
        startActivity(emailIntent);
    }

    private void makeCall(String number) {
        Intent i = new Intent(Intent.ACTION_CALL);
        i.setData(Uri.parse("tel:" + number));
        startActivity(i);
    }


    /**
     * Looks up versionName for the configurator's PACKAGE_NAME rather than the running context's
     * package. A missing package yields an empty string.
     */
    private String getVersion() {
        String version = "";
        try {
            version = getActivity().getPackageManager().getPackageInfo(AbstractConfigurator.getInstance().PACKAGE_NAME, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }

        return version;
    }
    /**
     * When CALL_PHONE is granted, it only sets the flag. Otherwise it clears the flag and requests
     * the permission. When the system says a rationale should be shown, a dialog explains the need
     * first: OK requests, and Cancel dismisses without asking. The request result is not read
     * here.
     */
    private void checkPhonePermission() {
        int callPhonePermission = ContextCompat.checkSelfPermission(getActivity(),
                android.Manifest.permission.CALL_PHONE);

        if (callPhonePermission != PackageManager.PERMISSION_GRANTED) {
            phonePermission = false;
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    android.Manifest.permission.CALL_PHONE)) {
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle("Toestemming");
                alertDialog.setMessage("Er is toestemming vereist om telefoonnummers te kunnen bellen.");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(getActivity(),
                                        new String[]{android.Manifest.permission.CALL_PHONE},
                                        MY_PERMISSIONS_REQUEST_PHONE);
                            }
                        });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Annuleer",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                alertDialog.show();

            } else {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{android.Manifest.permission.CALL_PHONE},
                        MY_PERMISSIONS_REQUEST_PHONE);
            }
        }
        else
        {
            phonePermission = true;
        }
    }

    /**
     * Places the call directly with ACTION_CALL, which needs CALL_PHONE. For example, number
     * "0123" becomes "tel:0123", started from the given activity.
     */
    public void call(String number, Activity c) {
        String uri = "tel:" + number;
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
        c.startActivity(intent);
    }
    public String getFacebookPageURL(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;

            if (versionCode >= 3002850) {
                return "fb://facewebmodal/f?href=" + getView().getResources().getString(R.string.facebook_url);
            } else {
                return "fb://page/" + getView().getResources().getString(R.string.facebook_url_with_page_id);
            }
        } catch (PackageManager.NameNotFoundException e) {
            return getView().getResources().getString(R.string.facebook_url);
        }
    }


}
