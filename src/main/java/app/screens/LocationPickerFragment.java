package app.screens;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.facebook.FacebookSdk;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.auth.AppState;
import app.auth.AppUtils;
import app.auth.DebouncedClickListener;
import app.auth.LocationUtils;

import java.util.Arrays;
import java.util.Locale;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.controls.BasicActivity;
import project.iobird.menutiumandroid.models.Coordinate;

/**
 * The Fragment responsible of stablish the connection with Google Services and setup the APIs.
 */
public class LocationPickerFragment extends Fragment implements
		OnMapReadyCallback, GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnMarkerClickListener {

	public FusedLocationProviderClient locationClient;
	public Location currentLocation;
	public GoogleMap map;
	public MapView mapView;
	public LatLng initialLatLng;
	public TextView addressView;
	public TextView coordinatesView;
	public Marker marker;
	/**
	 * Holds "normal" or "satellite"; the satellite button reads and flips it.
	 */
	public String mapType = "normal";
	public LocationPickListener pickListener;
	public boolean mapInitialized = false;
	public View rootView;

	/**
	 * Interface to set up a callback with another fragment or activity.
	 * Using this implementation we can communicate the results of the
	 * place picker back to the caller.
	 */
	public interface LocationPickListener {
		/**
		 * address is the text of the address label when the user confirms.
		 */
		void onLocationPicked(double latitude, double longitude, String address);
	}

	/**
	 * Creates and initializes a place picker fragment with the given coordinates.
	 * @param coordinates coordinates to set a location as starting point for the map
	 * @return the place picker fragment properly initialized
	 */
	public static LocationPickerFragment newInstance(Coordinate coordinates) {
		// Coordinate must be Serializable. A null argument still stores the key, so onViewCreated
		// falls back to its fixed default position.
		final LocationPickerFragment fragment = new LocationPickerFragment();
		final Bundle arguments = new Bundle();
		arguments.putSerializable("coordinates", coordinates);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//Check if the activity extends BasicActivity which implementing a top menu bar
		if(getActivity() != null && getActivity() instanceof BasicActivity){
			//Hiding top menu bar
			((BasicActivity) getActivity()).changeActionBarVisibility(false);
		}
		// The action bar hidden above is shown again in onDestroyView.
		return inflater.inflate(R.layout.fragment_place_picker, container, false);
	}

	@Override
	public void onDestroy() {
		// May already have been destroyed in onDestroyView; the catch absorbs the repeat.
		if(mapView != null){
			try {
				//Destroy map view
				mapView.onDestroy();
			}catch (Exception e){/*To prevent errors of destroying map twices*/}
		}
		mapInitialized = false;
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// mapView.onDestroy can run up to three times across onDestroyView and onDestroy. Each
		// call is wrapped so that a repeat does not propagate.
		if(mapView != null) {
			try{
				//Destroy map view
				mapView.onDestroy();
			}catch (Exception e){/*To prevent errors of destroying map twices*/}
			// map stays null if the map never became ready; the resulting exception is swallowed.
			try {
				//Clearing map
				map.clear();
			}catch (Exception e){/*To prevent errors on not loaded maps*/}
			try {
				mapView.onDestroy();
			}catch (Exception e){/*To prevent errors of destroying map twices*/}
		}
		// Cleared so that onMapReady for a recreated view runs the full setup again.
		mapInitialized = false;
		//Check if the activity extends BasicActivity
		if(getActivity() != null && getActivity() instanceof BasicActivity)
			//Showing top menu bar
			((BasicActivity) getActivity()).changeActionBarVisibility(true);
		super.onDestroyView();
	}

	@Override
	public void onLowMemory() {
		// mapView is null before onViewCreated; the catch covers that case too.
		super.onLowMemory();
		try{
			//When low memory happens
			mapView.onLowMemory();
		}catch (Exception e){}
	}

	@Override
	public void onMapClick(@NonNull LatLng latLng) {
		// Tap and long press both replace the single client marker.
		placeMarker(latLng);
	}

	@Override
	public void onMapLongClick(@NonNull LatLng latLng) {
		placeMarker(latLng);
	}

	@Override
	public void onMapReady(@NonNull GoogleMap googleMap) {
		// onViewCreated and onResume can both request the map before the first callback arrives,
		// so this flag stops the listener and camera setup from running twice. The flag is cleared
		// in onPause and the destroy callbacks, so a later callback repeats the setup.
		if(mapInitialized)
			//Exit if map is already initialized
			return;
		this.map = googleMap;
		//Hiding my location button
		this.map.getUiSettings().setMyLocationButtonEnabled(false);
		//Hiding toolbar buttons
		this.map.getUiSettings().setMapToolbarEnabled(false);
		//Setting map click listener
		this.map.setOnMapClickListener(this);
		//Setting map long click listener
		this.map.setOnMapLongClickListener(this);
		this.map.setOnMarkerClickListener(this);
		try{
			//Getting camera position
			CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(new LatLng(initialLatLng.latitude, initialLatLng.longitude))
					.zoom(6.0F)
					.build();
			//Moving camera
			this.map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
			// This inner try keeps a location failure from skipping the flag and the store marker
			// below.
			try {
				// Both fine and coarse permission plus an enabled provider are required.
				// setMyLocationEnabled throws without permission.
				if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& LocationUtils.isProviderEnabled(getContext())) {
					// The built-in my-location button is hidden above, so locationButton is the
					// only way to recenter on the user.
					this.map.setMyLocationEnabled(true);
					//Get last user location
					requestLastLocation();
				}
			}catch (Exception ignored){
				//error on get current location
			}
			// Set only after the camera move succeeds. When the arguments carried no coordinates,
			// initialLatLng is still null, the target line throws, and control goes to the outer
			// catch instead.
			mapInitialized = true;
			//Verifying if a store is selected
			if(AppState.selectedStore != null && AppState.selectedStore.getLocation() != null){
				//Showing selected store on the map
				showStoreMarker(AppState.selectedStore.getLocation().toLatLng(), AppState.selectedStore.getInformation().getName());
			}
		} catch (Exception ex) {
			//Recording exception on crashlytics
			FirebaseCrashlytics.getInstance().recordException(ex);
			// Null once the fragment is detached, in which case nothing is called.
			if(getActivity() != null)
				getActivity().getSupportFragmentManager().popBackStack();
		}
	}

	@Override
	public void onPause() {
		if(mapView != null)
			//Pause map
			mapView.onPause();
		// onResume requests the map again only while map is null, so a plain pause and resume does
		// not rerun the onMapReady setup.
		mapInitialized = false;
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if(getActivity() != null)
			getActivity().setTitle(R.string.leku_title_activity_location_picker);
		//Requesting map if not loaded
		if(map == null) {
			// This is a second map request when onResume runs before the first callback. The
			// mapInitialized check in onMapReady makes the repeat return early.
			mapView.getMapAsync(this);
		}
		//resume map
		if(mapView != null) {
			//Resume map
			try {
				// MapView only works while its host forwards every lifecycle callback to it.
				mapView.onResume();
			} catch (Exception ex) {
				//Record exception into crashlytics
				FirebaseCrashlytics.getInstance().recordException(ex);
			}
		}
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		//Assiging root view to a global variable
		this.rootView = view;
		//Setting map initialization to false
		mapInitialized = false;
		// Throws when the host is not a BasicActivity or is null; both cases are ignored.
		try{
			//Hide message background
			((BasicActivity) getActivity()).hideMessage();
		}catch (Exception ignored){/*Ignore error on message is not visible*/}
		//Verifying if fragment have arguments
		if(getArguments() != null && !getArguments().isEmpty()) {
			//Verifying if fragment has selected coordinates
			if(getArguments().containsKey("coordinates")) {
				//Getting initial latlng from coordinates
				Coordinate coordinates = (Coordinate) getArguments().getSerializable("coordinates");
				//Preventing values are empty
				if (coordinates != null)
					initialLatLng = new LatLng(coordinates.getLatitude(), coordinates.getLongitude());
				else
					initialLatLng = new LatLng(36.806389, 10.181667);
			}
		}
		//Assigning views
		this.mapView = rootView.findViewById(R.id.map);
		this.addressView = rootView.findViewById(R.id.location_address);
		this.coordinatesView = rootView.findViewById(R.id.location_coordinates);
		FloatingActionButton satelliteButton = rootView.findViewById(R.id.btnSatellite);
		FloatingActionButton locationButton = rootView.findViewById(R.id.btnMyLocation);
		Button confirmLocationButton = rootView.findViewById(R.id.confirm_location_btn);
		//Create instance of Fused client API, to cover all locations providers
		locationClient = LocationServices.getFusedLocationProviderClient(getContext());
		// MapView must receive onCreate before getMapAsync and the other forwarded lifecycle
		// calls. savedInstanceState lets it restore its own state.
		mapView.onCreate(savedInstanceState);
		mapView.getMapAsync(this);
		//Assigning click listener to satellite button
		satelliteButton.setOnClickListener(new View.OnClickListener() {
			// Clicks are ignored until the map is ready. Any mapType other than "normal" switches
			// back to normal, and the icon always shows the type the next tap selects.
			@Override
			public void onClick(View v) {
				//Checking if map is loaded
				if(map != null){
					//Checking map type
					if(mapType.equals("normal")) {
						//Changing button icon
						satelliteButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.map_standard_icon));
						//Changing map type to satellite
						map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
						//Changing map type to satellite
						mapType = "satellite";
					}else{
						//Changing button icon
						satelliteButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.map_satellite_icon));
						//Changing map type to normal
						map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
						//Changing map type to normal
						mapType = "normal";
					}
				}
			}
		});
		//Assigning click listener to my location button
		locationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Verifying if user has granted permission to use location services
				if(LocationUtils.isAccessFineLocationGranted(getActivity())
						&& LocationUtils.isProviderEnabled(getActivity())){
					// Reached only when both fine and coarse are denied. BasicActivity hosts get
					// the GPS prompt; other hosts request both permissions with request code 280,
					// which identifies this request in the permission result.
					if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
							&& ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
						//Verifying if exist any fragment create and if that fragment extends BasicActivity
						if(getActivity() != null && getActivity() instanceof BasicActivity)
							//Verifying is GPS is enabled and set user on Settings -> GPS page
							((BasicActivity) getActivity()).promptUserToEnableGPS();
						else {
							//Requesting permission
							requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 280);
						}
					}
					else if(map != null && AppUtils.checkGPSEnabled(getContext())) {
						//Enabling map settings (once the map has loaded)
						map.setMyLocationEnabled(true);
						//Requesting current location
						requestLastLocation();
					}
				}else {
					//Verifying if exist any fragment create and if that fragment extends BasicActivity
					if (getActivity() != null && getActivity() instanceof BasicActivity)
						//Verifying is GPS is enabled and set user on Settings -> GPS page
						((BasicActivity) getActivity()).promptUserToEnableGPS();
					else
						//Requesting permission
						requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 280);
				}
			}
		});
		//Assigning click listener to confirm location button
		confirmLocationButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSingleClick() {
				//If something was picked and the is someone listening for events, communicate that the pick has finished
				if (marker != null && pickListener != null) {
					// The address sent is whatever the label shows now, which can be the
					// unknown-location text. The fragment is closed whether or not a pick was
					// reported.
					pickListener.onLocationPicked(marker.getPosition().latitude, marker.getPosition().longitude, addressView.getText().toString());
				}
				//Removing fragment
				try {
					getActivity().getSupportFragmentManager().popBackStack();
				}catch (Exception ignored){/*Ignore error on close activity too fast*/ }
			}
		});
		//Enabling autocomplete search bar
		setupPlaceSearch();
	}

	/**
	 * Updating location labels to show address and location in top of the screen
	 */
	public final void updateLocationLabels(){
		//Getting address from location
		try {
			//Setting text to address view
			addressView.setText(AppUtils.getAddressFromLocation(getContext(), new Coordinate(marker.getPosition().latitude, marker.getPosition().longitude)));
		}catch (Exception e){
			//Showing error message
			addressView.setText(getString(R.string.leku_unknown_location));
		}
		// Both blocks read marker, so callers must place a marker first. A formatting failure
		// leaves the previous coordinates text.
		try {
			//Setting text to coordinate view
			coordinatesView.setText(getString(R.string.concat_two_floats, marker.getPosition().latitude, marker.getPosition().longitude));
		}catch (Exception ignored){/*Ignore float values to text*/}
	}

	/**
	 * Show store location on the map
	 */
	public final void showStoreMarker(@NonNull LatLng latLng, String storeName){
		//Log
		Log.d("Store Name", "storeName = " + storeName);
		//Adding marker on selected store
		map.addMarker(new MarkerOptions()
				.position(latLng)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_no_active))
				.title(TextUtils.isEmpty(storeName)? FacebookSdk.getApplicationContext().getString(R.string.order_store) : storeName)
				.draggable(false));
	}

	/**
	 * Callers check location permission before calling. Any synchronous failure shows the error
	 * toast.
	 */
	@SuppressLint("MissingPermission")
	public final void requestLastLocation() {
		try {
			locationClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
				@Override
				public void onComplete(@NonNull Task<Location> task) {
					// getLastLocation yields null when no cached fix exists. That case is handled
					// like a failed task: a toast plus the GPS dialog.
					if (task.isSuccessful() && task.getResult() != null) {
						//Assign task result to current location variable
						currentLocation = task.getResult();
						//Moving marker to current location
						placeMarker(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
						// Move camera to zoom level 18
						CameraPosition cameraPosition = new CameraPosition.Builder()
								.target(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()))
								.zoom(18)
								.build();
						//Moving camera to current user's location
						map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
						//Updating top locations label
						updateLocationLabels();
					} else {
						//Showing error message
						Toast.makeText(getContext(), R.string.getting_location_error, Toast.LENGTH_SHORT).show();
						//Prompting user to enable GPS signal
						LocationUtils.showGPSNotEnabledDialog(getContext());
					}
				}
			});
		}catch (Exception ex){
			//Showing error message
			Toast.makeText(getContext(), R.string.getting_location_error, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Initialize places and the autocomplete search bar
	 */
	public final void setupPlaceSearch() {
		//Initializing places
		if(!Places.isInitialized())
			Places.initialize(FacebookSdk.getApplicationContext(),getString(R.string.google_maps_api_key), Locale.getDefault());
		//Getting support autocomplete search bar
		final AutocompleteSupportFragment autocompleteFragment = (AutocompleteSupportFragment) getChildFragmentManager()
				.findFragmentById(R.id.autocomplete_fragment);
		// Null when the layout has no autocomplete child, which leaves search disabled without an
		// error.
		if(autocompleteFragment != null) {
			//Setting place fields as a list param
			autocompleteFragment.setPlaceFields(Arrays.asList(Place.Field.ID,
					Place.Field.NAME, Place.Field.LAT_LNG));
			//Adding on place selection listener
			autocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
				@Override
				public void onPlaceSelected(@NonNull Place place) {
					//Getting latlng from place
					final LatLng latLng = place.getLatLng();
					// Places fills only the fields requested in setPlaceFields, so LAT_LNG must
					// stay in that list or this is always null.
					if(latLng != null) {
						// Move camera to zoom level 18
						CameraPosition cameraPosition = new CameraPosition.Builder()
								.target(new LatLng(latLng.latitude, latLng.longitude))
								.zoom(18)
								.build();
						//Moving camera
						map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
						//Setting new marker on searched location
						placeMarker(latLng);
					}
				}

				// Errors, including the user cancelling the search, leave the map unchanged.
				@Override
				public void onError(@NonNull Status status) {
					//nothing to do
				}
			});
		}
	}

	/**
	 * Without a listener, confirm closes the fragment without reporting a location.
	 */
	public void setPickListener(LocationPickListener pickListener) {
		//Assigning location picker
		this.pickListener = pickListener;
	}

	/**
	 * Add a marker with the place choose by the user in the map
	 *
	 * @param latLng the latitude and longitude
	 */
	public final void placeMarker(LatLng latLng) {
		//Checking if map is initialized
		if (map != null) {
			//Check if marker is already set
			if (marker != null) {
				//Removing marker from map
				marker.remove();
			}
			//Adding marker on current location
			marker = map.addMarker(new MarkerOptions()
					.position(latLng)
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_client))
					.draggable(true));
			//Updating city - address labels
			updateLocationLabels();
			//When user drag marker
			map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
				// Only the client pin is draggable, so drag events come from it. This listener is
				// set again on each placement and replaces the previous one.
				@Override
				public void onMarkerDragStart(@NonNull Marker marker) {
					//do nothing
				}

				@Override
				public void onMarkerDrag(@NonNull Marker marker) {
					//do nothing
				}

				// Labels refresh once when the drag ends, not on every move, so the address lookup
				// runs once per drag.
				@Override
				public void onMarkerDragEnd(@NonNull Marker marker) {
					//Assign marker
					LocationPickerFragment.this.marker = marker;
					//Updating city - address labels
					updateLocationLabels();
				}
			});
		}
	}

	/**
	 * Returning false keeps the map's default behaviour: center on the marker and open its info
	 * window, such as the store title.
	 */
	@Override
	public boolean onMarkerClick(@NonNull Marker marker) {
		return false;
	}
}
