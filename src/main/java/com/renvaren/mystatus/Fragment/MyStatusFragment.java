/*
 * Shows a paged list of statuses fetched by a POST to get_videos.php, sending an offset and the
 * device's ANDROID_ID. The first page loads when the tab becomes visible with an empty list.
 * getStatuses sends the offset and appends the returned array. Load-more and resume first append a
 * null loading row and send an offset that leaves it out, and each successful reply removes the
 * last entry before appending. isFirstTime decides whether the spinner shows and whether a failure
 * replaces the list with the retry text. Pull-to-refresh clears the list and starts again from
 * offset "0". The request tag lets onDestroy cancel a pending call.
 */
package com.renvaren.mystatus.Fragment;

import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvaren.mystatus.Adapter.ContactAdapter;
import com.renvaren.mystatus.Common.API;
import com.renvaren.mystatus.Common.Global;
import com.renvaren.mystatus.Common.OnLoadMoreListener;
import com.renvaren.mystatus.Model.StatusM;
import com.renvaren.mystatus.Model.StatusR;
import com.renvaren.mystatus.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MyStatusFragment extends Fragment {
    private RecyclerView recyclerView;
    private List<StatusM> statusList;
    private int page = 1;
    ContactAdapter contactAdapter;
    private TextView tvNoresultFound;
    ProgressBar progressBar;
    /**
     * True until the first successful reply; set true again by pull-to-refresh, or when a later
     * failure finds the list empty.
     */
    private boolean isFirstTime = true;
    GridLayoutManager gridLayoutManager;
    private TextView tvLogin;
    private SwipeRefreshLayout swipeRefreshLayout;
    private CoordinatorLayout coordinatorLayout;
    /**
     * The server's total from the last response. Load-more keeps requesting only while the list
     * size is below this value.
     */
    private int count = 0;

    public MyStatusFragment() {

    }

    /**
     * Relies on onCreateView having run, because contactAdapter is only created in init.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (Global.hasNetwork(getActivity())) {
                // statusList is null until onCreateView runs. An empty list means no page has
                // loaded yet, so the first page is fetched from offset "0".
                if (statusList != null && statusList.size() == 0) {
                    getStatuses("0");
                }
                // The listener is set again on each time the tab becomes visible, and the new one
                // replaces the old one.
                contactAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
                    @Override
                    public void onLoadMore() {
                        // A null entry is appended as the loading row before the request. The
                        // offset sent leaves it out: with 10 items loaded, the list grows to 11
                        // and "10" is sent.
                        if (statusList.size() < count) {
                            statusList.add(null);
                            contactAdapter.notifyItemInserted(statusList.size() - 1);
                            page++;
                            getStatuses(String.valueOf(statusList.size() - 1));
                        } else {
                            // Once the list holds count items, no further requests are made.
                            Snackbar.make(coordinatorLayout, "No More Statuses", Snackbar.LENGTH_LONG).show();
                        }
                    }
                });
            } else {
                // tvLogin serves as the offline message here; the list is hidden until a later
                // check finds a network.
                tvLogin.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_status, container, false);
        statusList = new ArrayList<>();
        init(view);
        return view;
    }

    private void init(View view) {
        recyclerView = view.findViewById(R.id.imagesRec);
        tvNoresultFound = view.findViewById(R.id.tvNoresult);
        tvLogin = view.findViewById(R.id.tvlogin);
        progressBar = view.findViewById(R.id.progressBar);
        coordinatorLayout = view.findViewById(R.id.coordinator);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter gets the same statusList object, so each add or remove here shows after the
        // matching notify call.
        contactAdapter = new ContactAdapter(recyclerView, statusList, getActivity());
        recyclerView.setAdapter(contactAdapter);
        tvNoresultFound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on the retry text asks for the first page again from offset "0".
                getStatuses("0");
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (Global.hasNetwork(getActivity())) {
                    // With an empty list, a swipe does nothing but stop the refresh indicator.
                    // Resetting isFirstTime makes the reload show the spinner and, on failure, the
                    // retry text.
                    if (statusList != null && statusList.size() > 0) {
                        statusList.clear();
                        if (contactAdapter != null) {
                            contactAdapter.notifyDataSetChanged();
                        }
                        isFirstTime = true;
                        getStatuses("0");
                    }
                } else {
                    tvLogin.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
                // The swipe indicator stops at once rather than when the reply arrives; only a
                // first load shows progressBar.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    public void getStatuses(final String from) {
        // Only a first load shows the spinner; a later load shows the null loading row instead.
        if (isFirstTime) {
            progressBar.setVisibility(View.VISIBLE);
        }
        tvLogin.setVisibility(View.GONE);
        String android_id = Settings.Secure.getString(getActivity().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        tvNoresultFound.setVisibility(View.GONE);
        // The tag set below is the one onDestroy passes to cancel, so the two strings must stay
        // the same.
        AndroidNetworking.post(API.MainUrl + "get_videos.php")
                .addBodyParameter("from", from)
                .addBodyParameter("device_id", android_id)
                .setTag("get_videos.php")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (isFirstTime) {
                            progressBar.setVisibility(View.GONE);
                        }
                        Gson gson = new GsonBuilder().create();
                        StatusR statusR = gson.fromJson(response.toString(), StatusR.class);
                        if (statusR.count != null) {
                            // A non-numeric count makes parseInt throw inside this callback. A
                            // missing count becomes 0, which makes every load-more show "No More
                            // Statuses".
                            count = Integer.parseInt(statusR.count);
                        } else {
                            count = 0;
                        }
                        // Only the exact string "1" counts as success; any other value, or none,
                        // takes the failure branch.
                        if (statusR.success != null && statusR.success.equals("1")) {
                            // The last entry is removed on the assumption that it is the null
                            // placeholder added by load-more or on resume.
                            if (statusList.size() > 0) {
                                statusList.remove(statusList.size() - 1);
                                contactAdapter.notifyItemRemoved(statusList.size());
                            }
                            // If the reply has no array, addAll gets null and throws.
                            statusList.addAll(statusR.array);
                            recyclerView.setVisibility(View.VISIBLE);
                            tvNoresultFound.setVisibility(View.GONE);
                            contactAdapter.notifyDataSetChanged();
                            // Re-enables load-more, as the error path does, so scrolling to the
                            // end can request the next page.
                            contactAdapter.setLoaded();
                            isFirstTime = false;
                        } else {
                            // On a first load, both inner branches hide the list and show the
                            // retry text. The only extra step is setting isFirstTime, which is
                            // already true.
                            if (isFirstTime) {
                                if (statusList.size() == 0) {
                                    recyclerView.setVisibility(View.GONE);
                                    tvNoresultFound.setVisibility(View.VISIBLE);
                                    isFirstTime = true;
                                } else {
                                    recyclerView.setVisibility(View.GONE);
                                    tvNoresultFound.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // A later failure drops the loading row and keeps the earlier
                                // items. If the list is already empty, it falls back to first-load
                                // behaviour.
                                if (statusList.size() > 0) {
                                    statusList.remove(statusList.size() - 1);
                                    contactAdapter.notifyItemRemoved(statusList.size());
                                } else {
                                    isFirstTime = true;
                                }
                                contactAdapter.setLoaded();
                                contactAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // A first load's error hides the list and shows the retry text. A later
                        // load keeps the list, drops its loading row and re-enables load-more.
                        if (isFirstTime) {
                            progressBar.setVisibility(View.GONE);
                        }
                        if (!isFirstTime && statusList.size() > 0) {
                            statusList.remove(statusList.size() - 1);
                            contactAdapter.notifyItemRemoved(statusList.size());
                            contactAdapter.setLoaded();
                        } else {
                            recyclerView.setVisibility(View.GONE);
                            tvNoresultFound.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // On resume with items present, requests again from an offset equal to the current list
        // size. The loading row goes in first, as on load-more, since a reply drops the last entry.
        if (Global.hasNetwork(getActivity())) {
            if (statusList != null && statusList.size() > 0) {
                statusList.add(null);
                contactAdapter.notifyItemInserted(statusList.size() - 1);
                // Example: with 10 items, the list grows to 11 and "10" is sent. On the first
                // resume after onCreateView the list is empty, so nothing is requested here.
                getStatuses(String.valueOf(statusList.size() - 1));
            }
        } else {
            tvLogin.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any request still pending under the tag set in getStatuses, so its callbacks
        // don't run on this destroyed fragment.
        AndroidNetworking.cancel("get_videos.php");

    }

}
