/*
 * Plain stand-in for the Google Maps SDK (which needs Google Play services): the map fragment.
 * Its view is the GoogleMap's plain drawing; getMapAsync hands the map over on the main thread
 * once that view exists.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map = new GoogleMap(inflater.getContext());
        return map.view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        handOver();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        waiting.add(callback);
        if (getView() != null)
            handOver();
    }

    private void handOver() {
        new Handler(Looper.getMainLooper()).post(() -> {
            while (!waiting.isEmpty())
                waiting.remove(0).onMapReady(map);
        });
    }
}
