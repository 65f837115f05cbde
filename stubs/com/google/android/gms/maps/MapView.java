// Stand-in for Google Maps (needs the Google Play services app, not on this host; not Google's code): a plain view that keeps a GoogleMap and draws its markers as dots around the camera target.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.Marker;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this::invalidate);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(@NonNull Context context) { this(context, (AttributeSet) null); }
    public MapView(@NonNull Context context, @Nullable AttributeSet attrs) { super(context, attrs); setWillNotDraw(false); }
    public MapView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); setWillNotDraw(false); }
    public MapView(@NonNull Context context, @Nullable GoogleMapOptions options) { this(context, (AttributeSet) null); }

    public void onCreate(@Nullable Bundle savedInstanceState) {}
    public void onStart() {}
    public void onResume() {}
    public void onPause() {}
    public void onStop() {}
    public void onDestroy() {}
    public void onLowMemory() {}
    public void onSaveInstanceState(@NonNull Bundle outState) {}

    public void getMapAsync(@NonNull OnMapReadyCallback callback) {
        post(() -> callback.onMapReady(map));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE ? Color.rgb(60, 90, 60) : Color.rgb(225, 235, 220));
        double scale = 256 * Math.pow(2, map.getCameraPosition().zoom) / 360.0;
        for (Marker m : map.getMarkers()) {
            float x = (float) (getWidth() / 2.0 + (m.getPosition().longitude - map.getCameraPosition().target.longitude) * scale);
            float y = (float) (getHeight() / 2.0 - (m.getPosition().latitude - map.getCameraPosition().target.latitude) * scale);
            paint.setColor(Color.rgb(200, 40, 40));
            canvas.drawCircle(x, y, 12 * getResources().getDisplayMetrics().density, paint);
        }
    }
}
