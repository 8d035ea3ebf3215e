/*
 * Shows the services the server lists for this device and opens a call for the one tapped.
 * onCreateView binds the layout, hands this fragment to the binding for the help and logout
 * clicks, attaches the adapter and starts loadServices. That load POSTs the device id and token,
 * parses the JSON on OkHttp's background thread, and posts the new rows to the main thread through
 * a Handler. The services list is changed only in those posted steps and read by ServiceAdapter.
 * Each row starts CallActivity with its service code, and logout clears the stored credentials and
 * restarts at SettingActivity.
 */
package myco.jp.smilecall.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import myco.jp.smilecall.R;
import myco.jp.smilecall.databinding.MainFragmentBinding;
import myco.jp.smilecall.network.ImageLoader;
import myco.jp.smilecall.pref.User;
import myco.jp.smilecall.ui.call.CallActivity;
import myco.jp.smilecall.ui.setting.SettingActivity;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the services that the server gives the logged-in device; a tap calls one.
 */
public class MainFragment extends Fragment {
    /**
     * Changed only on the main thread: the network callback builds a separate list and posts the
     * swap.
     */
    private final List<JSONObject> services = new ArrayList<>();
    private final ServiceAdapter adapter = new ServiceAdapter();

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToParent is false because the fragment manager adds the returned root itself.
        MainFragmentBinding binding = MainFragmentBinding.inflate(inflater, container, false);
        // Exposes this fragment to the layout's handler variable, so the layout can reach
        // onClickHelp and onClickLogout.
        binding.setHandler(this);
        binding.listService.setLayoutManager(new LinearLayoutManager(getContext()));
        binding.listService.setAdapter(adapter);
        // Runs on each view creation, so a recreated view fetches the list again.
        loadServices();
        return binding.getRoot();
    }

    private void loadServices() {
        // The path is appended as it stands, so api_server must end with a slash.
        final String url = getResources().getString(R.string.api_server) + "api/app/smilecall/service/list";
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("device_id", User.name)
                .addFormDataPart("api_token", User.accessToken)
                .build();
        Request request = new Request.Builder().url(url).post(requestBody).build();
        // Created on the main thread, so its posts run there; OkHttp delivers onResponse and
        // onFailure on a background thread.
        final Handler handler = new Handler();

        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                try {
                    // string() reads the whole body and closes it.
                    JSONObject json = new JSONObject(response.body().string());
                    // A reply with HTTP 200 whose JSON status is anything else also shows the
                    // error; a missing status key throws into the catch below, which only logs.
                    if (json.getInt("status") != 200) {
                        handler.post(() -> showError());
                        return;
                    }
                    JSONArray list = json.getJSONObject("data").getJSONArray("services");
                    // Built off the main thread and handed over whole, so the adapter never sees a
                    // half-filled list.
                    final List<JSONObject> loaded = new ArrayList<>();
                    for (int i = 0; i < list.length(); i++) {
                        loaded.add(list.getJSONObject(i));
                    }
                    handler.post(() -> {
                        // Replaces the old rows rather than appending, so a second load does not
                        // duplicate them.
                        services.clear();
                        services.addAll(loaded);
                        adapter.notifyDataSetChanged();
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // Covers requests that never got a reply, such as an unreachable host or a
                // timeout.
                handler.post(() -> showError());
            }
        });
    }

    private void showError() {
        // The reply can arrive after the fragment has left its activity, and then no dialog is
        // shown.
        if (getActivity() == null) {
            return;
        }
        new AlertDialog.Builder(getActivity())
                .setTitle("通信失敗")
                .setMessage("通信エラーです。電波状況の良いところで再度操作してください。")
                .setPositiveButton("ok", null)
                .show();
    }

    public void onClickHelp(View view) {
        new AlertDialog.Builder(getActivity())
                .setTitle("ヘルプ")
                .setMessage("サービスを選ぶと通訳スタッフを呼び出します。通話が終わったら品質を評価してください。")
                .setPositiveButton("ok", null)
                .show();
    }

    public void onClickLogout(View view) {
        // Removes the stored token and device id, then blanks the in-memory copies so later
        // requests do not send them.
        PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit()
                .remove("accessToken")
                .remove("deviceId")
                .apply();
        User.name = null;
        User.accessToken = "";

        Activity activity = getActivity();
        Intent intent = new Intent(activity, SettingActivity.class);
        // NEW_TASK together with CLEAR_TASK discards the current task, so back from the settings
        // screen cannot return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        activity.finish();
    }

    private class ServiceAdapter extends RecyclerView.Adapter<ServiceHolder> {
        @NonNull
        @Override
        public ServiceHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ServiceHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.service_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ServiceHolder holder, int position) {
            final JSONObject service = services.get(position);
            holder.name.setText(service.optString("service_name"));
            // A recycled holder would otherwise show the previous row's icon until the
            // asynchronous load finishes.
            holder.icon.setImageDrawable(null);
            new ImageLoader(holder.icon).execute(service.optString("icon_url"));
            // The listener captures this row's JSONObject, so each bind sets a fresh listener on
            // the recycled view.
            holder.itemView.setOnClickListener(v -> {
                Intent intent = new Intent(getActivity(), CallActivity.class);
                // optString gives an empty code when service_cd is missing.
                intent.putExtra("serviceCd", service.optString("service_cd"));
                startActivity(intent);
            });
        }

        @Override
        public int getItemCount() {
            return services.size();
        }
    }

    private static class ServiceHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;

        ServiceHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.service_icon);
            name = view.findViewById(R.id.service_name);
        }
    }
}
