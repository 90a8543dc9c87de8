/*
 * Builds an information screen. It inflates fragment_info, fills one text view with app and
 * platform details followed by a multi-line description, and wires five tappable frames that open
 * this app's store page, start a rating, open a website, show more apps and start an email.
 * populateInfo does all of this inside one try block. A failure at any step, such as a missing
 * view id, therefore leaves every later text and listener unset and reports nothing.
 */
package eu.valriza.game.northamericamap;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import eu.valriza.game.northamericamap.tools.AppUtils;

public class InfoFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_info, container, false);
        populateInfo(layout,savedInstanceState);
        return layout;
    }

    protected void populateInfo(View layout, Bundle savedInstanceState){
        try{
            String appName = getResources().getString(R.string.app_name);
            String appFullName = getResources().getString(R.string.app_name);
            // getAppInfo is asked for fields 1, 2 and 3, which fill the version name, the version
            // code and the build number placed after the code.
            String appVersionName = AppUtils.getAppInfo(requireActivity(),1);
            String appVersionCode = AppUtils.getAppInfo(requireActivity(),2);
            String appBuildNumber = AppUtils.getAppInfo(requireActivity(),3);
            String appBuildDate = "2021-08-05";
            String androidBaseSdkApi = AppUtils.getApiName(Build.VERSION.SDK_INT);
            String androidAndroidVersion = Build.VERSION.RELEASE;

            // The header format receives five values in order: name, version name, "code (build)",
            // build date, and "release (api name)". For example, code 12 with build 34 gives "12
            // (34)".
            final String data_info = String.format(getResources().getString(R.string.ai_info_header),
                    appName,
                    appVersionName,
                    appVersionCode +" ("+ appBuildNumber +")",
                    appBuildDate,
                    androidAndroidVersion +" ("+ androidBaseSdkApi +")");

            // A '#' in the formatted header marks a line break. Every part but the last gets the
            // system line separator appended, so "a#b#c" becomes three lines with no trailing
            // separator.
            String dinf = "";
            String[] pts = data_info.split("#");
            if (pts.length > 0){
                for (int i=0;i<pts.length;i++){
                    dinf += (i < pts.length - 1) ? (pts[i] + System.getProperty("line.separator")) : pts[i];
                }
            }

            String appDesc = "";
            // Unlike the header, every description entry, the last one included, ends with a line
            // separator.
            String[] appPCards = getResources().getStringArray(R.array.array_application_description);
            if (appPCards.length > 0){
                for (int i=0;i<appPCards.length;i++){
                    appDesc += appPCards[i] + System.getProperty("line.separator");
                }
            }

            final TextView activityMainTextViewInfor = layout.findViewById(R.id.amfi_tv_data);
            // Two separators between header and description leave one blank line between them.
            activityMainTextViewInfor.setText(dinf + System.getProperty("line.separator") + System.getProperty("line.separator") + appDesc);


            final FrameLayout activityMainFrameLayoutUpdate = layout.findViewById(R.id.amfi_fl_check_version);
            activityMainFrameLayoutUpdate.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The store page URL is a base string followed by this app's package name from
                    // getAppPackageName.
                    AppUtils.openUrl(requireActivity(),requireActivity().getResources().getString(R.string.tf_www_play_google_com) + AppUtils.getAppPackageName(requireActivity(),false));
                }
            });

            final FrameLayout activityMainFrameLayoutRate = layout.findViewById(R.id.amfi_fl_rate);
            activityMainFrameLayoutRate.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Rating is delegated to AppUtils with the same package name used for the
                    // store page.
                    AppUtils.rateApp(requireActivity(),AppUtils.getAppPackageName(requireActivity(),false));
                }
            });

            final FrameLayout activityMainFrameLayoutOurProduction = layout.findViewById(R.id.amfi_fl_our_www);
            activityMainFrameLayoutOurProduction.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AppUtils.openUrl(requireActivity(),
                            getResources().getString(R.string.tf_www_company_full));
                }
            });

            final FrameLayout activityMainFrameLayoutOurMoreProduction = layout.findViewById(R.id.amfi_fl_our_more);
            activityMainFrameLayoutOurMoreProduction.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AppUtils.openMoreApps(requireActivity());
                }
            });

            final FrameLayout activityMainFrameLayoutEmail = layout.findViewById(R.id.amfi_fl_send_email);
            activityMainFrameLayoutEmail.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The email uses the tf_email address, the package name as the next argument,
                    // and an empty final argument.
                    AppUtils.sendEmail(requireActivity(),getResources().getString(R.string.tf_email),AppUtils.getAppPackageName(requireActivity(),false),"");
                }
            });

        }catch (Exception e){
        }
    }
}
