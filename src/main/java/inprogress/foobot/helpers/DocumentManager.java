/*
 * Opens the bundled terms of service or user license PDF in an external viewer. Each method first
 * gets a local file through Utils.getCachedAssetsFile, then sends a view intent for it.
 */
package inprogress.foobot.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

public class DocumentManager {

    public static void readTermsOfService(Activity activity){
        File tosFile = null;
        try {
            tosFile = Utils.getCachedAssetsFile(activity, "Terms of service.pdf", "terms_of_service.pdf");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If getting the file fails, the error is printed and nothing opens.
        if (tosFile != null){
            readPDF(tosFile, activity);
        }
    }

    public static void readUserLicense(Activity activity){
        File eulaFile = null;
        try {
            eulaFile = Utils.getCachedAssetsFile(activity, "User license.pdf", "end_user_license_agreement.pdf");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(eulaFile != null){
            readPDF(eulaFile, activity);
        }
    }

    private static void readPDF(File file, Activity activity){
        // The file URI is typed as a PDF so only PDF-capable apps are offered.
        // FLAG_ACTIVITY_NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/pdf");
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        // With no app that handles PDFs nothing is shown.
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
