/*
 * Ends a call on service 102 and checks what each rating choice posts, reading the stored ratings
 * back over HTTP. The token comes from calling the login API directly. Each later round reopens
 * the dialog with CloseFragment, picks a choice, and waits for the newest rating to match.
 */
package myco.jp.smilecall;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.squareup.otto.Subscribe;
import com.syrorix.framework.FaceHubBus;
import com.syrorix.framework.Parties;
import com.syrorix.framework.event.CloseFragment;
import com.syrorix.framework.event.UpdateCallStatus;
import com.syrorix.framework.webrtc.CallStatus;

import myco.jp.smilecall.pref.User;
import myco.jp.smilecall.ui.call.CallActivity;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** After a call the device rates it; the server stand-in records each rating (/debug/ratings). */
@RunWith(RobolectricTestRunner.class)
public class RateTest {
    private static final String API = "https://smilecall.example/";
    private final OkHttpClient http = new OkHttpClient();
    private CallStatus status = CallStatus.NoCall;

    @Subscribe
    public void on(UpdateCallStatus e) {
        if (e.getIndex() == UpdateCallStatus.LOCAL) status = e.getCallStatus();
    }

    /**
     * With a null body the request is a GET; any body is posted. The reply must be a JSON object.
     */
    private JSONObject post(String path, MultipartBody body) throws Exception {
        Request.Builder request = new Request.Builder().url(API + path);
        return new JSONObject(http.newCall(body == null ? request.build() : request.post(body).build()).execute().body().string());
    }

    private JSONObject lastRating() {
        try {
            JSONArray ratings = new JSONArray(http.newCall(new Request.Builder().url(API + "debug/ratings").build()).execute().body().string());
            // The newest rating is last; an empty list throws, which surfaces as an
            // AssertionError.
            return ratings.getJSONObject(ratings.length() - 1);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Picks the choice of the rating dialog shown now. */
    private void choose(int choice) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The heading is the dialog's first text line, with any "[ClassName] " prefixes removed.
        assertEquals("通訳スタッフの品質はいかがでしたか", Screen.texts(dialog.getWindow().getDecorView()).split("\n")[0].replaceAll("\\[.*\\] ", ""));
        ListView list = dialog.getListView();
        // The item view comes from the adapter, so the click works without the list being laid
        // out.
        list.performItemClick(list.getAdapter().getView(choice, null, list), choice, choice);
    }

    @Test
    public void theRatingDialogPostsTheChosenScore() throws Exception {
        JSONObject login = post("api/app/smilecall/login", new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("device_id", "device001").addFormDataPart("password", "pass001").addFormDataPart("device_token", "")
                .addFormDataPart("app_version", "1.0").addFormDataPart("device_type", "android").build());
        User.name = "device001";
        User.accessToken = login.getJSONObject("data").getString("api_token");

        try (Parties agent = new Parties("a7-agent", "facehub://call?name=a7-agent&cid=102&isAgent=1&ac=1", "")) {
            assertTrue(Wait.until(120000, () -> agent.saw("status WaitingForPeer")));
            Player.allowPermissions();
            FaceHubBus.register(this);
            Player player = new Player();
            player.show(new Intent(RuntimeEnvironment.getApplication(), CallActivity.class).putExtra("serviceCd", "102"));
            assertTrue(Wait.until(60000, () -> status == CallStatus.InCall && agent.saw("status InCall")));

            // Ending the call brings up the rating dialog and sends the agent the ended message.
            player.current.findViewById(com.syrorix.framework.R.id.termination).performClick();
            assertTrue(Wait.until(10000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
            assertTrue(Wait.until(10000, () -> agent.saw("screen [AppCompatTextView] device001が通話終了しました")));

            // ★4 is recorded as 4 for this call's socket; status 200 closes the activity
            choose(1);
            assertTrue(Wait.until(10000, () -> player.current.isFinishing()));
            JSONObject rating = lastRating();
            // Choice 1 is ★4, so 4 is recorded.
            assertEquals(4, rating.getInt("rating_value"));
            assertEquals("102", rating.getString("service_cd"));
            assertTrue(rating.getString("socket_id").length() > 0);

            // a refused token shows 通信失敗; every choice posts its score
            User.accessToken = "refused";
            // Posting CloseFragment brings the rating dialog up again for the next choice.
            FaceHubBus.post(new CloseFragment());
            choose(4);
            assertTrue(Wait.until(10000, () -> Screen.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("通信失敗")));
            // With the refused token nothing new is recorded: the newest rating is unchanged.
            assertEquals(rating.toString(), lastRating().toString());
            User.accessToken = login.getJSONObject("data").getString("api_token");
            for (int choice = 0; choice < 6; choice++) {
                FaceHubBus.post(new CloseFragment());
                choose(choice);
                // Choices map 0→5, 1→4, … 4→1, and the last choice, 5, posts 0.
                int score = choice == 5 ? 0 : 5 - choice;
                assertTrue(Wait.until(10000, () -> lastRating().optInt("rating_value") == score));
            }
        }
    }
}
