// Stand-in for the Places SDK (needs Google services that are not here; not Google's code): the search box fragment; with no Places service it never selects a place on its own.
package com.google.android.libraries.places.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import java.util.List;

public class AutocompleteSupportFragment extends Fragment {
    private PlaceSelectionListener listener;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        EditText search = new EditText(inflater.getContext());
        search.setSingleLine(true);
        search.setEnabled(false);
        return search;
    }

    @NonNull
    public AutocompleteSupportFragment setPlaceFields(@NonNull List<Place.Field> fields) {
        return this;
    }

    public void setOnPlaceSelectedListener(@Nullable PlaceSelectionListener listener) {
        this.listener = listener;
    }
}
