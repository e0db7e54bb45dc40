/*
 * Robolectric tests that drive the main activity: its images, button texts and orientation for
 * each screen qualifier; the apply button with and without a launcher package installed; the store
 * dialog and its toast fallback; the rate button's market and web listings; and the back button.
 * Each test builds a fresh activity with open. Tests that need a package call install before open.
 * click returns whatever intent the click started, taken from the activity shadow's queue.
 */
package fenrelia.sltheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * setup() moves the activity through creation to resumed and visible, so its views exist and
     * have their initial state when findViewById is used.
     */
    private main open() {
        return Robolectric.buildActivity(main.class).setup().get();
    }

    /**
     * A bare PackageInfo is enough for the shadow package manager to report the package as
     * installed. Tests call this before open.
     */
    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Returns null when the click started no activity. Each call takes one intent off the shadow's
     * queue, so consecutive clicks each see their own intent.
     */
    private Intent click(main activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void opensWithImagesAndUpperCaseButtonsStackedInPortrait() {
        // Qualifiers apply to activities built after they are set, which is why the landscape
        // check builds a second activity with open().
        RuntimeEnvironment.setQualifiers("port");
        main activity = open();
        assertEquals(R.drawable.wall0, shadowOf(((ImageView) activity.findViewById(R.id.wallpaper))
                .getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.preview, shadowOf(((ImageView) activity.findViewById(R.id.preview))
                .getDrawable()).getCreatedFromResId());
        assertEquals("APPLY THEME", ((Button) activity.findViewById(R.id.getSL)).getText().toString());
        assertEquals("RATE US", ((Button) activity.findViewById(R.id.rateTheme)).getText().toString());
        assertEquals(LinearLayout.VERTICAL,
                ((LinearLayout) activity.findViewById(R.id.rotateWithActivity)).getOrientation());

        RuntimeEnvironment.setQualifiers("land");
        assertEquals(LinearLayout.HORIZONTAL,
                ((LinearLayout) open().findViewById(R.id.rotateWithActivity)).getOrientation());
    }

    @Test
    public void applyWithLauncherStartsThemeIntentAndRemovesItselfWhenChecked() {
        // With fenrelia.flowerfree installed, apply sends the theme action and passes this app's
        // own package name as the "package" extra.
        install("fenrelia.flowerfree");
        main activity = open();
        Intent applied = click(activity, R.id.getSL);
        assertEquals("fenrelia.smartlauncher.setGSLTHEME", applied.getAction());
        assertEquals("fenrelia.sltheme", applied.getStringExtra("package"));
        // With the checkbox left unchecked, applying leaves the activity open.
        assertFalse(activity.isFinishing());

        ((CheckBox) activity.findViewById(R.id.removeAfterApply)).setChecked(true);
        // Once the box is checked, the intent is still started, and then the activity finishes and
        // the package manager reports its own component as disabled.
        assertNotNull(click(activity, R.id.getSL));
        assertTrue(activity.isFinishing());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, activity.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(activity, main.class)));
    }

    @Test
    public void applyWithoutLauncherHidesRateAndOffersTheStore() {
        // With no launcher package installed, the rate button is gone from the start, and apply
        // starts nothing but shows the download dialog.
        main activity = open();
        assertEquals(View.GONE, activity.findViewById(R.id.rateTheme).getVisibility());
        assertNull(click(activity, R.id.getSL));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.downloadSLFree),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The main looper is idled so that work queued by the dialog click runs before the started
        // intent is read. The expected URI carries a referrer naming this package, with "="
        // encoded as %3D.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.parse("market://details?id=fenrelia.flowerfree&referrer=utm_source%3Dfenrelia.sltheme"),
                shadowOf(activity).getNextStartedActivity().getData());

        // Where nothing can open the listing, a toast says so.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The dialog is reopened directly, because apply only shows it and the earlier one has
        // been dismissed by its button.
        activity.showDownloadDialog();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Play Store not available.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rateOpensMarketListingElseWebListing() {
        // fenrelia.flowerpro counts as an installed launcher here, so the rate button is visible
        // and can be clicked.
        install("fenrelia.flowerpro");
        main activity = open();
        Intent market = click(activity, R.id.rateTheme);
        assertEquals(Uri.parse("market://details?id=fenrelia.sltheme"), market.getData());

        // With checks on, the market URI no longer resolves, and only the http listing is
        // resolved, by a fake browser. The click must therefore fall back to the web listing,
        // whose data is compared below.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=fenrelia.sltheme"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        assertEquals(web.getData(), click(activity, R.id.rateTheme).getData());
    }

    @Test
    public void backClosesTheScreen() {
        main activity = open();
        // The back button finishes the activity.
        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
    }
}
