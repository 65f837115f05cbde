/*
 * Shows a dialog listing the Region entries passed to newInstance, sorted, with a SearchView that
 * filters the adapter on every text change. onCreate copies the zones and level out of the
 * arguments, and onCreateView relies on that, so the dialog has to be built through newInstance.
 * When the GeoZoneAdapter calls the Callable it was given, sendResultAndDismiss notifies the
 * target fragment and closes the dialog. The result intent carries no data; the target rereads the
 * selection from preferences.
 */
package countryselection;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.SearchView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.GeoZoneAdapter;
import app.data.Region;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;

import project.iobird.menutium.R;

public class RegionSelectionDialog extends DialogFragment {

    /**
     * Read from KEY_ZONES in onCreate and sorted in place in onCreateView, so Region must
     * implement Comparable.
     */
    public ArrayList<Region> zones;
    public String level;
    public RecyclerView recyclerView;
    public GeoZoneAdapter adapter;
    public SearchView searchView;

    public RegionSelectionDialog() {
        // Required empty public constructor
    }

    /**
     * The list goes into the Bundle as a Serializable, so every Region in it must be serializable;
     * level is handed to the adapter as it is.
     */
    public static RegionSelectionDialog newInstance(ArrayList<Region> zoneList, String level) {
        RegionSelectionDialog fragment = new RegionSelectionDialog();
        Bundle args = new Bundle();
        args.putSerializable("KEY_ZONES", zoneList);
        args.putString("KEY_LEVEL", level);

        fragment.setArguments(args);

        return fragment;
    }

    public final void sendResultAndDismiss() {
        try {
            Intent intent = new Intent();
            // RegionSelectionFragment sets 4070 as the request code and checks only requestCode,
            // so the resultCode 4070 and the empty intent are not read there. A missing target
            // fragment throws here; the exception is swallowed and dismiss still runs.
            getTargetFragment().onActivityResult(getTargetRequestCode(), 4070, intent);
        } catch (Exception ignored) {
        }

        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            if (getArguments().containsKey("KEY_ZONES")) {
                // Unchecked cast; level is read only when KEY_ZONES is present, so both stay null
                // otherwise.
                zones = (ArrayList<Region>) getArguments().getSerializable("KEY_ZONES");
                level = getArguments().getString("KEY_LEVEL");
            }
            // Arguments are kept, so a recreated dialog reads them again.
        }

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.region_selection_list, container, false);

        recyclerView = view.findViewById(R.id.region_selection_recycler_view);
        searchView = view.findViewById(R.id.region_selection_search_view);
        // Makes the keyboard's action key show Done.
        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Set up search view.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the SearchView's default behaviour.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke goes to the adapter's Filter, which applies the text to the list.
                adapter.getFilter().filter(newText);
                return false;
            }
        });

        // zones must be non-null here; with no KEY_ZONES argument the sort throws.
        Collections.sort(zones);
        // The Callable is the only link from the adapter back to this dialog; when the adapter
        // calls it, the result is sent and the dialog dismissed.
        adapter = new GeoZoneAdapter(this.zones, this.level, getContext(), new Callable<Void>() {
            @Override
            public Void call() {
                sendResultAndDismiss();
                return null;
            }
        });
        recyclerView.setAdapter(adapter);

        return view;
    }

}
