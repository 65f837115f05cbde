/*
 * Lets the user choose a level-one zone and then a level-two zone inside the country saved under
 * the "COUNTRY" preference. Tapping an input runs loadZones, which queries the Firebase database
 * for zones whose parent id matches. showRegionDialog then keeps the active ones and opens a
 * RegionSelectionDialog that targets this fragment with request code 4070. When the dialog reports
 * back, onActivityResult calls restoreSelection, which rebuilds the selection fields and input
 * texts from the LEVEL_ONE_ZONE and LEVEL_TWO_ZONE preferences, so preferences, not the result
 * intent, carry the choice. Confirm is accepted only when a level-one zone is set and is "all" or
 * a level-two zone is set, then control goes back to LocationSelectionActivity.
 */
package countryselection;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import app.auth.AppUtils;
import app.auth.DebouncedClickListener;

import app.data.Region;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.CountrySelection.LocationSelectionActivity;
import project.iobird.menutiumandroid.controls.Constants;
import project.iobird.menutiumandroid.models.Country;

public class RegionSelectionFragment extends Fragment {

    public TextInputEditText levelOneInput;
    public TextInputEditText levelTwoInput;

    public TextInputLayout levelOneLayout;
    public TextInputLayout levelTwoLayout;

    public TextView confirmButton;

    /**
     * Parsed from the COUNTRY preference in onCreateView; loadZones and showRegionDialog read its
     * id, so a country must have been stored first.
     */
    public Country selectedCountry;

    /**
     * Set only by restoreSelection from the LEVEL_ONE_ZONE preference; null when nothing is saved,
     * and then taps on the level-two input are ignored.
     */
    public Region selectedLevelOne;
    public Region selectedLevelTwo;

    public ProgressBar progressBar;
    public Gson gson = new Gson();

    /**
     * The hint is picked from a language-keyed map by AppUtils.getPreferredLanguageText; a null
     * layout or map leaves the current hint unchanged.
     */
    public final void setLayoutHint(TextInputLayout inputLayout, Map<String, String> inputMap) {
        if (inputLayout != null && inputMap != null) {
            inputLayout.setHint(AppUtils.getPreferredLanguageText(inputMap));
        }
    }

    public RegionSelectionFragment() {
    }

    public static RegionSelectionFragment newInstance() {
        return new RegionSelectionFragment();
    }

    public final void showRegionDialog(@NonNull DataSnapshot dataSnapshot, String level) {
        GenericTypeIndicator<HashMap<String, Region>> typeIndicator = new GenericTypeIndicator<HashMap<String, Region>>() {
        };
        // The map is keyed by the database child keys; only the values are used.
        HashMap<String, Region> mapData = dataSnapshot.getValue(typeIndicator);
        List<Region> regions = new ArrayList<>();

        if (mapData != null) {
            for (Region region : mapData.values()) {
                // Inactive regions are dropped before counting, so the check below counts only
                // active ones.
                if (region.isActive()) {
                    regions.add(region);
                }
            }

            // The extra entry is added only when there is more than one active region: 3 active
            // regions give 4 entries with the extra one at index 0, while a single region gets
            // none. Its constructor takes the current time in milliseconds as a string and the
            // selected country's id.
            if (regions.size() > 1) {
                // Prepend an extra entry tied to the selected country
                Region region = new Region(Long.toString(System.currentTimeMillis()), selectedCountry.getId());
                regions.add(0, region);
            }
        }

        // The list is empty when the snapshot has no map or every region is inactive; a snackbar
        // is shown instead of the dialog.
        if (!regions.isEmpty()) {
            RegionSelectionDialog regionSelectionDialog = RegionSelectionDialog.newInstance(new ArrayList<>(regions), level);
            // The target and the 4070 request code route the dialog's onActivityResult call back
            // here, where 4070 is matched.
            regionSelectionDialog.setTargetFragment(RegionSelectionFragment.this, 4070);
            regionSelectionDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogFragmentTheme);
            regionSelectionDialog.show(getActivity().getSupportFragmentManager(), "REGION_SELECTION");
        } else {
            Snackbar.make(Objects.requireNonNull(getActivity()).findViewById(android.R.id.content), getResources().getString(R.string.no_zones_found), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * The tapped view decides the level: any view other than levelOneInput is treated as level
     * two, which needs selectedLevelOne to be non-null, as the level-two click listener makes
     * sure. key is passed on as the dialog's level.
     */
    public final void loadZones(@NonNull View view, String key) {
        progressBar.setVisibility(View.VISIBLE);
        // Disabling the tapped input keeps a second tap from starting another query while one is
        // pending; both callbacks enable it again.
        view.setEnabled(false);

        String parentId;
        String reference;
        String child;

        // Level one queries level_one_zones where country_id equals the country's id; level two
        // queries level_two_zones where level_one_zone_id equals the selected level-one zone's id.
        if (view.getId() == levelOneInput.getId()) {
            parentId = selectedCountry.getId();
            reference = "level_one_zones";
            child = "country_id";
        } else {
            parentId = selectedLevelOne.getId();
            reference = "level_two_zones";
            child = "level_one_zone_id";
        }

        Constants.dbRef(getString(R.string.database_url))
                .child(reference)
                .orderByChild(child)
                .equalTo(parentId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // The view and progress bar are restored before showRegionDialog, whose
                        // exceptions are swallowed.
                        try {
                            view.setEnabled(true);
                            progressBar.setVisibility(View.GONE);
                            showRegionDialog(dataSnapshot, key);
                        } catch (Exception ignored) {
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        // On a cancelled read only the controls are restored; no message is shown.
                        try {
                            view.setEnabled(true);
                            progressBar.setVisibility(View.GONE);
                        } catch (Exception ignored) {
                        }
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only the request code is checked; resultCode and data are ignored, and the new selection
        // is reread from preferences.
        if (requestCode == 4070) {
            restoreSelection();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_region_selection, container, false);

        ((LocationSelectionActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Needed so the host routes menu and up-button presses to onOptionsItemSelected.
        setHasOptionsMenu(true);

        levelOneInput = view.findViewById(R.id.text_level_one_zone);
        levelTwoInput = view.findViewById(R.id.text_level_two_zone);
        levelOneLayout = view.findViewById(R.id.text_layout_level_one);
        levelTwoLayout = view.findViewById(R.id.text_layout_level_two);

        confirmButton = view.findViewById(R.id.text_region_confirm);
        progressBar = view.findViewById(R.id.region_progress);

        confirmButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick() {
                // A level-one zone whose "default" name is "all" is enough on its own; any other
                // needs a level-two zone too. The name map must contain "default", or this throws.
                if (selectedLevelOne != null && (selectedLevelOne.getName().get("default").equals("all") || selectedLevelTwo != null)) {
                    // Blocks repeated confirms; nothing here enables the button again.
                    confirmButton.setEnabled(false);
                    if (selectedLevelTwo != null && TextUtils.isEmpty(selectedLevelTwo.getParentId())) {
                        // Update the level two zone with the level one zone value
                        selectedLevelTwo.setParentId(selectedLevelOne.getId());
                        // The updated zone is written back to the preference so the stored JSON
                        // carries the parent id.
                        AppUtils.setPreference(getContext(), "LEVEL_TWO_ZONE", gson.toJson(selectedLevelTwo));
                    }

                    // Inside LocationSelectionActivity the activity is reinitialized with an empty
                    // Bundle. Otherwise this fragment is popped and the activity is started with
                    // CLEAR_TOP, so an existing instance in the task is reused and the activities
                    // above it are finished.
                    if (getActivity() instanceof LocationSelectionActivity) {
                        ((LocationSelectionActivity) getActivity()).initialize(new Bundle());
                    } else {
                        getActivity().getSupportFragmentManager().popBackStack();
                        Intent intent = new Intent(getContext(), LocationSelectionActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                }
            }
        });

        String countryDataString = AppUtils.getPreference(getContext(), "COUNTRY");
        // An empty COUNTRY preference means no country was chosen; the fragment pops itself at
        // once and returns its view with no listeners attached. getPreference must not return null
        // here.
        if (countryDataString.equals("")) {
            getActivity().getSupportFragmentManager().popBackStackImmediate();
        } else {
            selectedCountry = gson.fromJson(countryDataString, Country.class);

            try {
                // A failure while setting the title is swallowed so setup continues.
                getActivity().setTitle(getString(R.string.app_name) + " - " + selectedCountry.getDisplayedName());
            } catch (Exception ignored) {
            }

            // Runs before the hints and listeners are set, filling the inputs from saved
            // preferences.
            restoreSelection();

            setLayoutHint(levelOneLayout, selectedCountry.getLevelOneName());
            setLayoutHint(levelTwoLayout, selectedCountry.getLevelTwoName());

            levelOneInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadZones(view, "LEVEL_ONE_ZONE");
                }
            });

            levelTwoInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps on the level-two input do nothing until a level-one zone is selected.
                    if (selectedLevelOne != null) {
                        loadZones(view, "LEVEL_TWO_ZONE");
                    }
                }
            });
        }
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Every menu item, not only up, takes this path, setting the "countries" extra to true
        // before returning to LocationSelectionActivity.
        if (getActivity() instanceof LocationSelectionActivity) {
            getActivity().getIntent().putExtra("countries", true);
            ((LocationSelectionActivity) getActivity()).initialize(new Bundle());
        } else {
            getActivity().getSupportFragmentManager().popBackStack();
            Intent intent = new Intent(getActivity(), LocationSelectionActivity.class);
            intent.putExtra("countries", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Three cases: with no saved level-one zone everything is cleared and level two hidden; with a
     * level-one zone named "all" the level-two preference is cleared and level two hidden;
     * otherwise level two is shown and filled from its preference.
     */
    public final void restoreSelection() {
        // Retrieve the saved level one zone
        String levelOneZoneString = AppUtils.getPreference(getContext(), "LEVEL_ONE_ZONE");
        if (!levelOneZoneString.equals("")) {
            selectedLevelOne = gson.fromJson(levelOneZoneString, Region.class);
            levelOneInput.setText(selectedLevelOne.getDisplayedName(getContext()));

            if (!selectedLevelOne.getName().get("default").equals("all")) {
                levelTwoLayout.setVisibility(View.VISIBLE);
                levelTwoLayout.setEnabled(true);
                String levelTwoZoneString = AppUtils.getPreference(getContext(), "LEVEL_TWO_ZONE");
                if (!TextUtils.isEmpty(levelTwoZoneString)) {
                    selectedLevelTwo = gson.fromJson(levelTwoZoneString, Region.class);

                    // A level-two zone named "all" shows its getDisplayedName text; one with an
                    // empty name map, or any other name, shows the preferred-language text from
                    // its name map.
                    if (!AppUtils.isMapEmpty(selectedLevelTwo.getName()) && selectedLevelTwo.getName().get("default").equals("all")) {
                        levelTwoInput.setText(selectedLevelTwo.getDisplayedName(getContext()));
                    } else {
                        levelTwoInput.setText(AppUtils.getPreferredLanguageText(selectedLevelTwo.getName()));
                    }
                } else {
                    selectedLevelTwo = null;
                    levelTwoInput.setText("");
                }
            } else {
                // Clearing the preference stops a level-two zone saved under an earlier level-one
                // zone from being restored or confirmed later.
                AppUtils.setPreference(getContext(), "LEVEL_TWO_ZONE", "");
                levelTwoInput.setText("");
                levelTwoLayout.setEnabled(false);
                levelTwoLayout.setVisibility(View.GONE);
            }
        } else {
            selectedLevelOne = null;
            levelOneInput.setText("");
            levelTwoInput.setText("");
            levelTwoLayout.setEnabled(false);
            levelTwoLayout.setVisibility(View.GONE);
        }
    }
}
