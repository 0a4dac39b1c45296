package ch.soil2.followappforandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class RequestTest extends AppTestSupport {

    @Test
    public void requestReachesServerWithInstallerFieldsAndReplyComesBack() throws Exception {
        installFromStore();
        ArrayList<NameValuePair> fields = new ArrayList<>();
        fields.add(new BasicNameValuePair("androidId", "dev-alice"));
        fields.add(new BasicNameValuePair("targetAndroidId", "dev-bob"));
        fields.add(new BasicNameValuePair("targetAndroidName", "Robert"));
        NameInfoTask task = new NameInfoTask();
        task.execute(fields);
        waitUntil(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);

        JsonObject posted = server.lastReport("apt_setnameinfo.api");
        assertEquals("Robert", posted.get("targetAndroidName").getAsString());
        assertEquals("true", posted.get("isStoreVersion").getAsString());
        assertEquals("true", posted.get("verifyInstallerId").getAsString());
        assertEquals("com.android.vending", posted.get("installerSource").getAsString());
        JSONObject reply = new JSONObject((String) task.get());
        assertEquals("1", reply.getString("success"));
        assertEquals("Robert", reply.getString("name"));
    }

    @Test
    public void serverUrlSettingReplacesSchemeAndHostKeepingPath() {
        String named = "https://api.server.example/api/apps/ch.soil2.followappforandroid/apt_setnameinfo.api";
        assertEquals("http://127.0.0.1:" + server.getPort() + "/api/apps/ch.soil2.followappforandroid/apt_setnameinfo.api",
                CustomHttpClient.resolveUrl(named));
        GlobalClass.setPreference("ServerUrl", "");
        assertEquals(named, CustomHttpClient.resolveUrl(named));
    }

    @Test
    public void failedRequestGivesEmptyReply() throws Exception {
        GlobalClass.setPreference("ServerUrl", "http://127.0.0.1:1");
        ArrayList<NameValuePair> fields = new ArrayList<>();
        fields.add(new BasicNameValuePair("androidId", "dev-alice"));
        assertEquals("{}", new SendStartTask().sending_data(fields));
        assertTrue(server.lastReport("apt_starttask.api") == null);
    }
}
