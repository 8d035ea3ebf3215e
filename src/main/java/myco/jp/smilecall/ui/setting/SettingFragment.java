/*
 * Login form screen: binds a SettingViewModel and this fragment, as click handler, to
 * setting_fragment, and onLogin posts the entered ID and password as a multipart form to the
 * api_server login endpoint through OkHttp. A static processing flag makes further logins return
 * at once until the response or failure callback clears it. A success means status 200 and
 * data.authenticated true; the api_token and ID then go to default SharedPreferences and User, and
 * MainActivity starts. Every other outcome shows an alert, posted through a Handler because
 * OkHttp's enqueue callbacks run off the main thread.
 */
package myco.jp.smilecall.ui.setting;

import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.content.SharedPreferences;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import icepick.Icepick;

import java.io.IOException;

import myco.jp.smilecall.R;
import myco.jp.smilecall.SmileCallApplication;
import myco.jp.smilecall.databinding.SettingFragmentBinding;
import myco.jp.smilecall.pref.User;
import myco.jp.smilecall.ui.main.MainActivity;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingFragment extends Fragment {
    /**
     * バインディング済みviewModel
     */
    private SettingViewModel vm;

    /**
     * インスタンス生成
     *
     * @return 画面Fragment
     */
    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        SettingFragmentBinding binding = DataBindingUtil.inflate(inflater, R.layout.setting_fragment, container, false);
        // The ViewModelProvider keeps one SettingViewModel per fragment across configuration
        // changes, but load() runs on every view creation and resets id to User.name, so a null
        // name leaves id null and the empty-input check rejects it.
        vm = ViewModelProviders.of(this).get(SettingViewModel.class);
        vm.load();
        binding.setHandler(this);
        binding.setVm(vm);
        return binding.getRoot();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Icepick writes this fragment's @State-annotated fields into outState.
        Icepick.saveInstanceState(this, outState);
    }

    /**
     * Static, so the flag is shared by all SettingFragment instances and survives a recreated
     * fragment; only the two callbacks below set it back to false.
     */
    private static boolean processing = false;

    /**
     * Validates the form, builds the login request and enqueues it; the outcome is handled
     * asynchronously in the callback.
     */
    public void onLogin(View view) {
        if (processing) {
            return;
        }
        if (StringUtils.isEmpty(vm.id) || StringUtils.isEmpty(vm.pass)) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("未入力エラー")
                    .setMessage("ID/PASSWORDを入力してください。")
                    .setPositiveButton("ok", null)
                    .show();
            // Re-enables the clicked view so the user can tap again after filling in the fields.
            view.setEnabled(true);
            return;
        }
        // Set only after validation passes, so a rejected empty form never blocks later attempts.
        processing = true;
        /** ログインボタンクリック時処理 */
        final String url = getResources().getString(R.string.api_server) + "api/app/smilecall/login";
        OkHttpClient client = new OkHttpClient();
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("device_id", vm.id)
                .addFormDataPart("password", vm.pass)
                .addFormDataPart("device_token", SmileCallApplication.getDeviceToken())
                .addFormDataPart("app_version", SmileCallApplication.getVersionName())
                .addFormDataPart("device_type", "Android")
                .build();

        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();

        // Created on the thread that runs onLogin, so runnables posted from the OkHttp worker
        // thread run on that thread's looper.
        final Handler handler = new Handler();
        // The activity is captured before the call and used later for the token and the Intent: the
        // fragment may be detached by then.
        final Activity activity = getActivity();

        /* Start Http Post */
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // Cleared before parsing so that every outcome, including the catch paths, allows
                // a new attempt.
                processing = false;
                try {
                    // A body that is not JSON, or lacks "status", throws JSONException and shows the
                    // communication error.
                    final JSONObject json = new JSONObject(response.body().string());
                    // Success is decided by the JSON "status" field, not the HTTP code: an HTTP
                    // 200 response with {"status":500} still shows the communication error.
                    final int code = json.getInt("status");
                    if (code != 200) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Skips the dialog when the fragment is no longer attached by the
                                // time the runnable runs.
                                if (getActivity() == null) {
                                    return;
                                }
                                new AlertDialog.Builder(getActivity())
                                        .setTitle("通信失敗")
                                        .setMessage("通信エラーです。電波状況の良いところで再度ログインください。")
                                        .setPositiveButton("ok", null)
                                        .show();
                            }
                        });
                        return;
                    }
                    // A missing "data" or "authenticated" key also ends in the catch.
                    final JSONObject data = json.getJSONObject("data");
                    final boolean authenticated = data.getBoolean("authenticated");
                    if (!authenticated) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() == null) {
                                    return;
                                }
                                new AlertDialog.Builder(getActivity())
                                        .setTitle("認証失敗")
                                        .setMessage("ログイン認証に失敗しました。情報を確認して再度ログインください。")
                                        .setPositiveButton("ok", null)
                                        .show();
                            }
                        });
                    } else {
                        // 成功
                        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                        final SharedPreferences.Editor edit = pref.edit();
                        edit.putString("accessToken", data.getString("api_token"));
                        edit.putString("deviceId", vm.id);
                        edit.apply();

                        // Setting User.name makes SettingActivity skip this screen on its next
                        // onCreate.
                        User.name = vm.id;
                        User.accessToken = data.getString("api_token");

                        activity.startActivity(new Intent(activity, MainActivity.class));
                    }
                } catch (JSONException e) {
                    // Wraps the parse error as an IOException and reuses onFailure, so the user
                    // sees the same communication-error dialog.
                    e.printStackTrace();
                    onFailure(call, new IOException(e));
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailure(call, new IOException(e));
                }
            }

            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // Runs both when OkHttp reports a network failure and when onResponse calls it
                // from its catch blocks.
                processing = false;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }
                        new AlertDialog.Builder(getActivity())
                                .setTitle("通信失敗")
                                .setMessage("通信エラーです。電波状況の良いところで再度ログインください。")
                                .setPositiveButton("ok", null)
                                .show();
                    }
                });
            }
        });
    }

}
