/*
 * Shows the image files found in the WhatsApp .Statuses folder as a two-column grid. onCreateView
 * either asks for the storage permissions or reads the folder at once. The permission result and a
 * tap on the empty-state text both call readImage again. readImage builds a new list, stores it in
 * Global.statusImagesList and gives that same list object to a new adapter, so a change made
 * through the global shows after a notify. When the tab becomes visible and Global.isResumed is
 * set, refreshFragment rebuilds the view by detaching and reattaching the fragment.
 */
package com.renvaren.mystatus.Fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvaren.mystatus.Adapter.ImageStatusAdapter;
import com.renvaren.mystatus.Common.Global;
import com.renvaren.mystatus.Common.NpaGridLayoutManager;
import com.renvaren.mystatus.Model.ImagesM;
import com.renvaren.mystatus.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

import static android.Manifest.permission.ACCESS_WIFI_STATE;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class ImagesFragment extends Fragment {
    RecyclerView recyclerView;
    private TextView tvNoResult;
    /**
     * Request code passed to EasyPermissions; the other storage tabs use the same value 105.
     */
    public int RC_STORAGE = 105;
    private List<ImagesM> imagesMList;
    NpaGridLayoutManager gridLayoutManager;
    ImageStatusAdapter imageStatusAdapter;
    /**
     * hasPermissions must find all three granted, Wi-Fi state included, before the folder is read
     * without asking.
     */
    private String[] permissions = new String[]{
            READ_EXTERNAL_STORAGE,
            WRITE_EXTERNAL_STORAGE,
            ACCESS_WIFI_STATE,
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_images, container, false);
        recyclerView = view.findViewById(R.id.imagesRec);
        tvNoResult = view.findViewById(R.id.tvNoresultFound);
        if (!EasyPermissions.hasPermissions(getActivity(), permissions)) {
            EasyPermissions.requestPermissions(this, "Allow us to read Storage", RC_STORAGE, permissions);
        } else {
            readImage();
        }
        tvNoResult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readImage();
            }
        });
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        // readImage runs whether or not the user granted access; if the folder can't be read, the
        // list stays empty and the retry text shows.
        readImage();
    }

    public void readImage() {
        imagesMList = new ArrayList<>();
        // Fixed absolute path on primary storage; if it is missing, the list is empty and the
        // empty state shows.
        File waDirectory = new File("/storage/emulated/0/WhatsApp/Media/.Statuses");
        if (waDirectory.exists()) {
            File[] files = waDirectory.listFiles();
            // listFiles returns null when the path is not a readable directory, and this guard
            // turns that into zero iterations.
            for (int i = 0; files != null && i < files.length; i++) {
                File file = files[i];
                if (Global.isImageFile(file.getAbsolutePath())) {
                    ImagesM imagesM = new ImagesM();
                    imagesM.file = file;
                    // The "Im" tag stays with each entry; the video tab uses "Vd" for the same
                    // model type.
                    imagesM.from = "Im";
                    imagesMList.add(imagesM);
                }
            }
        }
        // The global is this same list object, not a copy, so other screens and the adapter share
        // one list.
        Global.statusImagesList = imagesMList;

        // tvNoResult is both the empty message and the retry control, through its click listener.
        if (imagesMList.size() == 0) {
            tvNoResult.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            tvNoResult.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // Each non-empty read makes a new layout manager and adapter, so the grid always shows
            // the newest list.
            gridLayoutManager = new NpaGridLayoutManager(getActivity(), 2, RecyclerView.VERTICAL, false);
            recyclerView.setLayoutManager(gridLayoutManager);
            imageStatusAdapter = new ImageStatusAdapter(getActivity(), Global.statusImagesList);
            recyclerView.setAdapter(imageStatusAdapter);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // A save in the preview drops the item from this same list, so the grid catches up on
        // return.
        if (imageStatusAdapter != null) {
            imageStatusAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Refresh tab data:
        if (isVisibleToUser) {
            // Refresh only when the fragment is already resumed, since this callback can arrive
            // before the view exists, and only when another screen has set Global.isResumed.
            if (isResumed()) {
                if (Global.isResumed) {
                    refreshFragment();
                }
            }

        }
    }

    public void refreshFragment() {
        // Detaching and reattaching destroys and recreates the view, so onCreateView runs again
        // and re-reads the folder. The commit is queued, so the adapter notified below is still
        // the old one.
        getFragmentManager().beginTransaction().detach(this).attach(this).commit();
        if(imageStatusAdapter!=null){
            imageStatusAdapter.notifyDataSetChanged();
        }
        // Clearing the flag stops later tab switches from rebuilding again until something sets it
        // anew.
        Global.isResumed = false;
    }
}
