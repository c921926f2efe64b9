/*
 * Lists every file in the MyStatuses folder at the root of external storage as a two-column grid,
 * with each entry marked as saved. It uses the same permission flow as the status tabs. Unlike
 * them, it reads the folder again on every onResume and keeps its list to itself rather than
 * putting it in Global. When the tab becomes visible and Global.isResumed is set, refreshFragment
 * rebuilds the view by detaching and reattaching the fragment.
 */
package com.renvaren.mystatus.Fragment;

import android.os.Bundle;
import android.os.Environment;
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

public class SavedFragment extends Fragment {
    RecyclerView recyclerView;
    private TextView tvNoResult;
    /**
     * Request code passed to EasyPermissions; it is the same 105 used by the images and video
     * tabs.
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
        // The folder is read whatever the result; without access the list stays empty and the
        // retry text shows.
        readImage();
    }

    public void readImage() {
        imagesMList = new ArrayList<>();
        final File root = Environment.getExternalStorageDirectory();
        // The folder sits directly under the external storage root; if it doesn't exist, the empty
        // state shows.
        File savedDirectory = new File(root, "MyStatuses");
        if (savedDirectory.exists()) {
            File[] files = savedDirectory.listFiles();
            // No file-type check is made, so every entry listFiles returns becomes a grid item. A
            // null result from an unreadable folder gives zero items.
            for (int i = 0; files != null && i < files.length; i++) {
                File file = files[i];
                ImagesM imagesM = new ImagesM();
                imagesM.file = file;
                // isSaved and the Global.Saved tag mark these entries as coming from the saved
                // folder, not the status folder.
                imagesM.isSaved = true;
                imagesM.from = Global.Saved;
                imagesMList.add(imagesM);
            }
            // This adapter still holds the previous list, so the call only redraws old data before
            // the replacement below.
            if (imageStatusAdapter != null) {
                imageStatusAdapter.notifyDataSetChanged();
            }
        }

        if (imagesMList.size() == 0) {
            tvNoResult.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            tvNoResult.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            gridLayoutManager = new NpaGridLayoutManager(getActivity(), 2, RecyclerView.VERTICAL, false);
            recyclerView.setLayoutManager(gridLayoutManager);
            // A new adapter over this private list is made on each read, and setFrom(Global.Saved)
            // tells it what kind of items it holds.
            imageStatusAdapter = new ImageStatusAdapter(getActivity(), imagesMList);
            imageStatusAdapter.setFrom(Global.Saved);
            recyclerView.setAdapter(imageStatusAdapter);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reading on every resume makes files saved from other screens appear. If permission
        // was already granted, the first display reads the folder twice: once in onCreateView and
        // once here.
        readImage();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Refresh tab data:
        if (isVisibleToUser) {
            // Refresh only once resumed, since this callback can arrive before the view exists,
            // and only when Global.isResumed has been set.
            if (isResumed()) {
                if (Global.isResumed) {
                    refreshFragment();
                }
            }

        }
    }

    public void refreshFragment() {
        // Detach and attach recreate the view, so onCreateView, and then readImage, run again. The
        // commit is queued, so the adapter notified below is the old one.
        getFragmentManager().beginTransaction().detach(this).attach(this).commit();
        if(imageStatusAdapter!=null){
            imageStatusAdapter.notifyDataSetChanged();
        }
        // Clearing the shared flag stops further rebuilds until something sets it again; the other
        // tabs clear the same flag.
        Global.isResumed = false;
    }
}
