/*
 * Theme screen that shows a wallpaper and a preview image. Its main button hands this package's
 * name to an installed launcher, or offers a store download when none of the listed launcher
 * packages is installed. A rate button, hidden when no launcher is present, opens this app's store
 * page. A checkbox lets the screen disable its own component after applying.
 */
package fenrelia.sltheme;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import fenrelia.sltheme.res.ResourceIds.Ids;
import fenrelia.sltheme.res.ResourceIds.Layouts;
import fenrelia.sltheme.res.ResourceIds.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class main extends Activity {

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(Layouts.activity_no_sl);


        Button btn = findViewById(Ids.getSL);
        // The label is upper-cased using the default locale's casing rules.
        btn.setText(getString(Strings.applyTheme).toUpperCase
                (Locale.getDefault()));
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The launcher check runs on each click, so a launcher installed while this screen
                // is open is used on the next press.
                if (isLauncherInstalled())
                    applyTheme();
                else
                    showDownloadDialog();

            }
        });

        Button btn2 = findViewById(Ids.rateTheme);

        // Checked only in onCreate, so the rate button stays hidden for this screen's lifetime
        // even if a launcher is installed later.
        if (!isLauncherInstalled())
            btn2.setVisibility(View.GONE);

        btn2.setText(getString(Strings.rateUs).toUpperCase(Locale
                .getDefault()));
        findViewById(Ids.rateTheme).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        rateApp();
                    }
                });

        findViewById(Ids.back).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });

        ImageView background = findViewById(Ids.wallpaper);
        // The drawable is looked up by name at runtime, and getIdentifier returns 0 when no
        // drawable of that name exists.
        int wallpaperId = getResources().getIdentifier("wall0", "drawable", getPackageName
                ());
        try {
            background.setImageResource(wallpaperId);
        } catch (Exception | OutOfMemoryError e) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // On failure the image is decoded again at a quarter of its width and height, which is
            // about one sixteenth of the pixels.
            opts.inSampleSize = 4;
            background.setImageBitmap(BitmapFactory.decodeResource(getResources(), wallpaperId,
                    opts));
        }

        background = findViewById(Ids.preview);
        int imgId = getResources().getIdentifier("preview", "drawable", getPackageName
                ());
        try {
            background.setImageResource(imgId);
        } catch (Exception | OutOfMemoryError e) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = 4;
            background.setImageBitmap(BitmapFactory.decodeResource(getResources(), imgId,
                    opts));
        }

        LinearLayout buttonsPanel = findViewById(Ids.rotateWithActivity);
        // Portrait stacks the buttons vertically and any other orientation puts them in a row. The
        // choice is made only in onCreate.
        buttonsPanel.setOrientation(getResources().getConfiguration().orientation == Configuration
                .ORIENTATION_PORTRAIT ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

    }

    private void applyTheme() {
        Intent i = new Intent();
        // The launcher is reached through an implicit custom action, with this package's name in
        // the package extra. startActivity throws ActivityNotFoundException if nothing handles it.
        i.setAction("fenrelia.smartlauncher.setGSLTHEME").putExtra("package",
                getPackageName());
        startActivity(i);
        CheckBox cb = findViewById(Ids.removeAfterApply);
        if (cb.isChecked()) {
            // When the box is ticked the screen closes and its component is disabled, and
            // DONT_KILL_APP keeps the process alive.
            finish();
            getPackageManager().setComponentEnabledSetting(new ComponentName(
                    this, main.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }

    protected void openPlayStore() {

        try {
            startActivity(getPlayStoreIntent());
        } catch (ActivityNotFoundException anfe) {
            // A missing store app is reported with a log line and a short toast instead of a
            // crash.
            Log.w("WizardActivity", "Play Store not available");

            Toast.makeText(getBaseContext(), "Play Store not available.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    public Intent getPlayStoreIntent() {
        // Points at the fenrelia.flowerfree listing, with this package passed as utm_source in the
        // referrer.
        String fmt_goog_market = "market://details?id=fenrelia.flowerfree&referrer=utm_source%3D"
                + getPackageName();
        return new Intent().setData(Uri.parse(fmt_goog_market));
    }

    /**
     * Any exception from the lookup, including a package that is not found, is treated as not
     * installed.
     */
    public static boolean isPackageInstalled(Context con, String packageName) {
        boolean installed = false;
        try {
            con.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (Exception e) {
        }
        return installed;
    }

    private void rateApp() {
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store activity out of the history stack once the user leaves it.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            // Falls back to the web listing when no app handles market links.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id="
                            + getPackageName())));
        }
    }

    public void showDownloadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(Strings.downloadSLFree);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openPlayStore();
            }
        });

        builder.show();
    }

    private boolean isLauncherInstalled() {
        // Returns true at the first installed entry of launcherPackages, and an empty list means
        // no launcher.
        for (String pkg : launcherPackages) {
            if (main.isPackageInstalled(getBaseContext(), pkg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Public, static and mutable, so other code can change which packages count as a launcher
     * before this screen checks.
     */
    public static ArrayList<String> launcherPackages =
            new ArrayList<>(Arrays.asList("fenrelia.flowerpro", "fenrelia.flowerfree"));
}
