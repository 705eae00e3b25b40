/*
 * Builds the settings screen from the pref XML and limits which background images can be picked.
 * updateSizeChange reads the current background and the purchased paper sets from the launching
 * intent, labels each list with its selected entry, and passes ImageListPreference the indexes of
 * images found in a free or purchased set. onCreate starts its own ShopPurchase helper and
 * disables the background list with setWait(true); the Purchasable callback updatePurchase
 * computes the allowed images again and calls setWait(false).
 */
package com.zenreto.memoco;

import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Settings for background image, pen size and memo size. Background entries are enabled only for
 * free and purchased paper sets. This activity runs its own billing helper.
 */
public class MemoPreferenceActivity extends PreferenceActivity implements
        Purchasable {
    private static final String TAG = "MemoPreference";
    private ImageListPreference bgimage;
    private ShopPurchase shopPurchase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The progress feature must be requested before super.onCreate adds content; setWait
        // relies on it for the progress indicator.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        shopPurchase = new ShopPurchase(this);
        shopPurchase.startHelper();
        addPreferencesFromResource(R.xml.pref);
        updateSizeChange();
        // setWait touches bgimage, which is assigned only inside updateSizeChange, so this call
        // must come after it.
        setWait(true);
    }

    private void updateSizeChange() {
        bgimage = (ImageListPreference) getPreferenceScreen().findPreference(
                "bgimage");

        ListPreference pensize = (ListPreference) getPreferenceScreen()
                .findPreference("pensize");
        ListPreference memosize = (ListPreference) getPreferenceScreen()
                .findPreference("memosize");

        String bgImageName = this.getIntent().getStringExtra("bgImage");
        // Presets the list to the background passed in by the caller, replacing whatever value the
        // preference held.
        bgimage.setValue(bgImageName);

        setSummary(bgimage);
        setSummary(pensize);
        setSummary(memosize);

        ArrayList<String> purchasedPaperSet = this.getIntent().getStringArrayListExtra("purchasedPaperSet");

        String[] list = this.getResources().getStringArray(R.array.bgimagevalues);
        ArrayList<Integer> enablePosition = new ArrayList<Integer>();

        // check every item of the image list.
        // only images of a free or purchased paper set are enabled.
        for (int i = 0; i < list.length; i++) {
            String imgname = list[i];

            // Positions are indexes into bgimagevalues; if entries 0 and 2 belong to a free set
            // and entry 1 to a set not purchased, enablePosition becomes [0, 2].
            if(isFreePaper(imgname) || isPurchasedPaper(purchasedPaperSet, imgname)) {
                enablePosition.add(i);
            }
        }
        bgimage.setEnablePosition(enablePosition);
    }

    private boolean isFreePaper(String imgname) {
        Resources res = getResources();
        // Looked up by resource name: paperSetFree holds the names of other string arrays, each
        // listing image names. A name with no matching array gives identifier 0, and
        // getStringArray then throws Resources.NotFoundException.
        List<String> paperSetFree = Arrays.asList(res.getStringArray(res
                .getIdentifier("paperSetFree", "array", getPackageName())));

        for (String fset : paperSetFree) {
            List<String> freeimglist = Arrays.asList(res.getStringArray(res
                    .getIdentifier(fset, "array", getPackageName())));

            for (String freeimgname : freeimglist) {
                if (freeimgname.equals(imgname)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @param pps     paper set name arraylist
     * @param imgname image name
     * @return true if the image in purchased paper set.
     */
    private boolean isPurchasedPaper(ArrayList<String> pps, String imgname) {

        Resources res = getResources();

        // Each purchased set name is resolved to a string-array resource in the same way as the
        // free sets, and the image matches if any of those arrays contains it.
        for (String paperSetName : pps) {
            String[] list = res.getStringArray(res.getIdentifier(paperSetName,
                    "array", getPackageName()));

            for (int i = 0; i < list.length; i++) {
                if (list[i].equals(imgname)) {
                    return true;
                }
            }

        }
        return false;
    }

    private void setSummary(ListPreference p) {
        // Shows the label of the current value; a value not in the list gives index -1 and leaves
        // the summary unchanged.
        int index = p.findIndexOfValue(p.getValue());
        if (index >= 0) {
            p.setSummary(p.getEntries()[index]);
        }
        p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference,
                                              Object newValue) {
                ListPreference p = (ListPreference) preference;
                int index = p.findIndexOfValue((String) newValue);
                if (index >= 0) {
                    preference.setSummary(p.getEntries()[index]);
                }
                // Returning true lets the new value be stored once the summary is updated.
                return true;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregister from in app billing service.
        shopPurchase.disposeHelper();
    }

    @Override
    public void updatePurchase() {
        // update from purchase information.

        getIntent().getBooleanExtra("isRemoveAds", false);
        getIntent().getStringArrayListExtra("purchasedPaperSet");

        // Rebuilds the values, summaries and enabled positions from the intent extras before the
        // list is enabled again.
        updateSizeChange();

        this.setWait(false);
    }

    public void setWait(boolean wait) {
        if (wait == true) {
            this.setProgressBarIndeterminate(true);
            this.setProgressBarVisibility(true);
            bgimage.setEnabled(false);
        } else {
            this.setProgressBarVisibility(false);
            bgimage.setEnabled(true);
        }
    }
}
