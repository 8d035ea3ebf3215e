/*
 * Runs a FaceHub video call for the service code passed in the intent's serviceCd extra and then
 * collects a rating for it. onCreate builds the call configuration and UI setting, creates the
 * FaceHub fragment and adds it to the container. The config and serviceCd fields stored there are
 * read later by the two bus subscribers, so those handlers depend on onCreate having run. When the
 * call fragment closes, a rating dialog posts the chosen score as a multipart form with OkHttp and
 * closes the activity only when the response JSON has status 200. When the connection is done, the
 * socket id is sent into the chat as a system message.
 */
package myco.jp.smilecall.ui.call;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.syrorix.framework.FaceHub;
import com.syrorix.framework.FaceHubActivity;
import com.syrorix.framework.FaceHubBus;
import com.syrorix.framework.FaceHubConfig;
import com.syrorix.framework.FaceHubSetting;
import com.syrorix.framework.config.ServiceServer;
import com.syrorix.framework.event.CloseFragment;
import com.syrorix.framework.event.DoneConnection;
import com.syrorix.framework.event.SendChatMessage;
import com.syrorix.framework.model.ChatMessage;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.ArrayList;

import myco.jp.smilecall.R;
import myco.jp.smilecall.pref.User;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class CallActivity extends FaceHubActivity {

    private FaceHubConfig config;
    private String serviceCd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialised before any config is built or the fragment is created from it.
        FaceHub.init();

        setContentView(R.layout.activity_call);

        Intent intent = this.getIntent();

        // Kept in a field because the rating request sends it again as service_cd.
        serviceCd = intent.getStringExtra("serviceCd");

        // 基本設定
        config = new FaceHubConfig();
        config.setCid(serviceCd);
        config.setDiscoveryAll(true);
        // The caller name comes from the static User holder, so it must be filled before this
        // activity starts.
        config.setName(User.name);
        config.setRecording(true);
        config.setMergedRecording(true);

        // UI用設定
        FaceHubSetting setting = new FaceHubSetting();

        // サーバ設定（STUNサーバは一つだけ）
        ArrayList<String> stunServers = new ArrayList<String>();
        stunServers.add(getString(R.string.stun_servers));

        ServiceServer server = new ServiceServer();
        server.setStunServers(stunServers); // STUNサーバーの参照リストを引数にとる
        server.setSecure(true);
        setting.setServiceServer(server);

        // 呼び出し待ちの画面に表示するポスター画像の差し替え
        setting.setPosterImage(BitmapFactory.decodeResource(getResources(), R.drawable.poster));

        // 呼び出し中のスピナー画像差し替え（50x50に縮小）
        Bitmap spinner = BitmapFactory.decodeResource(getResources(), R.drawable.indicator);
        Bitmap pic = Bitmap.createBitmap(50,50, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(pic);
        Paint paint = new Paint();
        // Scales the whole source image into the full 50x50 target without keeping the aspect
        // ratio; for example, a 200x100 indicator is squashed to 50x50.
        canvas.drawBitmap(spinner, new Rect(0, 0, spinner.getWidth(), spinner.getHeight()), new Rect(0, 0, pic.getWidth(), pic.getHeight()), paint);
        setting.setSpinnerImage(pic);

        // 通話終了後の画面切り替え動作
        setting.setShowCallFinishedPage(false);

        // 自動発信をさせない場合
        config.setDiscovery(false);

        // The fragment gets both the connection config and the UI setting built above.
        Fragment fragment = FaceHub.createFragment(config, setting);

        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.container, fragment)
                .commit();
    }

    @Subscribe
    public void on(CloseFragment closeFragment) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle("通訳スタッフの品質はいかがでしたか");

        // The item order fixes the score: position i from 0 to 4 scores 5 - i.
        String[] ratings = new String[]{
                "★5",
                "★4",
                "★3",
                "★2",
                "★1",
                "会話していない"
        };

        alertDialog.setItems(ratings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // For example, tapping the fourth item gives i = 3 and score 2; the last item, i =
                // 5, matches no branch and sends 0.
                Integer score = 0;
                if (i == 0) score = 5;
                else if (i == 1) score = 4;
                else if (i == 2) score = 3;
                else if (i == 3) score = 2;
                else if (i == 4) score = 1;

                // Plain concatenation, so the api_server string resource must end with a slash for
                // the path to join correctly.
                String url = getResources().getString(R.string.api_server) + "api/app/smilecall/service/evalute";

                OkHttpClient client = new OkHttpClient();
                // The socket id comes from the config of the call that just ended, and the device
                // and token values come from the static User holder.
                MultipartBody formBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("socket_id", config.getSocketId())
                        .addFormDataPart("device_id", User.name)
                        .addFormDataPart("api_token", User.accessToken)
                        .addFormDataPart("rating_item_id", "1")
                        .addFormDataPart("service_cd", serviceCd)
                        .addFormDataPart("rating_value", score.toString())
                        .build();
                Request request = new Request.Builder()
                        .url(url)
                        .post(formBody)
                        .build();
                // enqueue returns at once; the request runs in the background and the dialog's
                // click handler does not wait for it.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // callbacks run off the main thread; dialogs must be shown on it
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(CallActivity.this)
                                        .setTitle("通信失敗")
                                        .setMessage("通信エラーです。電波状況の良いところで再度操作してください。")
                                        .setPositiveButton("ok", null)
                                        .show();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            // The whole body is read as a string, and success is judged by its
                            // JSON status field, not by the HTTP response code.
                            String body = response.body().string();
                            int responseCode = new JSONObject(body).getInt("status");
                            if (responseCode != 200) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new AlertDialog.Builder(CallActivity.this)
                                                .setTitle("通信失敗")
                                                .setMessage("通信エラーです。電波状況の良いところで再度操作してください。")
                                                .setPositiveButton("ok", null)
                                                .show();
                                    }
                                });
                            } else {
                                // Only this branch ends the activity; on any failure the screen
                                // stays open after the error dialog.
                                CallActivity.this.finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
            }
        });

        alertDialog.create().show();
    }

    @Subscribe
    public void on(DoneConnection doneConnection) {
        // Runs once the connection is done, so the socket id is read from the same config that the
        // rating request later uses.
        String message = "SocketID: " + config.getSocketId() ;
        ChatMessage chatMessage = ChatMessage.Factory.createSystemMessage(message);
        // Posting SendChatMessage on the FaceHub bus puts the socket id into the call's chat as a
        // system message.
        FaceHubBus.post(new SendChatMessage(chatMessage));
    }

}
