/*
 * Shows the countries in a RecyclerView. onCreateView inflates the layout and, when its root is a
 * RecyclerView, attaches a vertical LinearLayoutManager and a CountryAdapter, then calls
 * loadCountries. loadCountries reads the "countries" node once from the Firebase Realtime
 * Database, keeping entries whose is_active is true, and passes their values to the adapter.
 * loadCountries relies on the adapter field, which only onCreateView assigns, so onCreateView must
 * run before it.
 */
package countryselection;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;

import app.adapter.CountryAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.controls.Constants;
import project.iobird.menutiumandroid.models.Country;

public class CountryListFragment extends Fragment {

    /**
     * Assigned only in onCreateView when the inflated root is a RecyclerView; the query callback
     * in loadCountries dereferences it.
     */
    public CountryAdapter adapter;

    public CountryListFragment() {

    }

    public static CountryListFragment newInstance() {
        CountryListFragment fragment = new CountryListFragment();

        return fragment;
    }

    @SuppressWarnings("Convert2Lambda")
    public final void loadCountries() {
        // A single-value listener reads the query once and is not called again when the data
        // changes later.
        Constants.dbRef(getString(R.string.database_url))
                .child("countries")
                .orderByChild("is_active")
                .equalTo(true)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        GenericTypeIndicator<HashMap<String, Country>> typeIndicator = new GenericTypeIndicator<HashMap<String, Country>>() {
                        };
                        // The snapshot is read as a map keyed by the database child keys. Only the
                        // values reach the adapter, in HashMap iteration order, so the list order
                        // need not match the database order.
                        HashMap<String, Country> mapData = dataSnapshot.getValue(typeIndicator);

                        // mapData is null when no active entry matches, and the adapter then keeps
                        // its current list.
                        if (mapData != null) {
                            adapter.setCountries(new ArrayList<>(mapData.values()));
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_countries_selection_list, container, false);
        // getActivity() is null when the fragment is detached; the exception this causes is
        // swallowed so the view is still returned.
        try {
            getActivity().setTitle(getString(R.string.select_location));
        } catch (Exception ignored) {
        }

        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            this.adapter = new CountryAdapter(context);
            recyclerView.setAdapter(this.adapter);

            // Loading is started only after the adapter is assigned; if the root is not a
            // RecyclerView, nothing is loaded.
            loadCountries();
        }
        return view;
    }
}
