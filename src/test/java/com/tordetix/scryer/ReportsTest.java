/*
 * Checks the reporting side of the app: where config is read from, how native and Java crash dumps
 * are uploaded, the user action tracker, the first-run asset copy, and the HTTP and file helpers.
 * Requests go to TestApp's local server, which records the method, path and body of each one. The
 * upload helper parses the header shared by both dump uploads and returns the unzipped dump,
 * leaving the stream just after it so callers can read what follows.
 */
package com.tordetix.scryer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.os.Environment;

import com.tordetix.dsg.DaSanguoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    /** Reads an upload's header up to its dump, which it returns unzipped. */
    static String upload(DataInputStream in, String name) throws IOException {
        // Header layout: a 9-byte tag, four UTF strings (project name, version, channel, device id
        // and MAC), a UTF dump name, an int length and that many gzip bytes.
        byte[] tag = new byte[9];
        in.readFully(tag);
        assertEquals("pipdump03 " + ScryerConfig.projectName + " 1.0.0 " + ScryerConfig.channelCode + " "
                + Platform.getDeviceID() + "/" + Platform.getMacAddress(), new String(tag) + " " + in.readUTF() + " "
                + in.readUTF() + " " + in.readUTF() + " " + in.readUTF());
        // Only the prefix of the name is checked, so the rest of the name is free.
        assertTrue(in.readUTF().startsWith(name));
        byte[] gz = new byte[in.readInt()];
        in.readFully(gz);
        return new String(Utils.readAll(new GZIPInputStream(new ByteArrayInputStream(gz))), "UTF-8");
    }

    @Test
    public void configComesFromTheCacheFolderThatIsDecidedOnce() throws Exception {
        // Config is read from an external "scryer_cache" folder when storage is mounted and that
        // folder exists.
        Platform.mainActivity = Robolectric.setupActivity(Activity.class);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File sd = new File(Environment.getExternalStorageDirectory(), "scryer_cache");
        sd.mkdirs();
        Utils.saveFileData(new File(sd, "config.txt"), "projectName=Game\nprojectID=42\nextra=1\n".getBytes());
        // Clearing cachePath makes load decide the folder again.
        ScryerConfig.cachePath = null;
        ScryerConfig.load();
        assertEquals(sd.getAbsolutePath(), ScryerConfig.cachePath);
        // Known keys set their fields; any other key goes into customConfigItems.
        assertEquals("Game 42 {extra=1}", ScryerConfig.projectName + " " + ScryerConfig.projectID + " "
                + ScryerConfig.customConfigItems);
        new File(sd, "config.txt").delete();
        // With config.txt gone, a second load keeps the folder already chosen and leaves no custom
        // items.
        ScryerConfig.load();
        assertEquals(sd.getAbsolutePath(), ScryerConfig.cachePath);
        assertTrue(ScryerConfig.customConfigItems.isEmpty());
        ScryerConfig.projectName = "unknown";
        ScryerConfig.projectID = 0;
        sd.delete();
        ScryerConfig.cachePath = null;
        // With the folder deleted and cachePath cleared, load falls back to the activity's files
        // dir.
        ScryerConfig.load();
        assertEquals(Platform.mainActivity.getFilesDir().getAbsolutePath(), ScryerConfig.cachePath);
    }

    @Test
    public void aNativeCrashDumpIsUploadedOnceAtStartThenDeleted() throws Exception {
        TestApp.reset();
        File cache = RuntimeEnvironment.getApplication().getFilesDir();
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(index);
        // crashdump.dat holds an int, the UTF name of the dump file and three trailing bytes.
        d.writeInt(3);
        d.writeUTF("abc.dmp");
        d.write(new byte[] { 9, 8, 7 });
        Utils.saveFileData(new File(cache, "crashdump.dat"), index.toByteArray());
        Utils.saveFileData(new File(cache, "abc.dmp"), "dump bytes".getBytes());
        // The activity is built only after both files exist, so its startup finds the pending
        // dump.
        TestApp.started(Robolectric.buildActivity(DaSanguoActivity.class).setup());
        TestApp.idleUntil(() -> !TestApp.requests.isEmpty());
        Object[] request = TestApp.requests.get(0);
        assertEquals("POST /dumpupload", request[0] + " " + request[1]);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) request[2]));
        assertEquals("dump bytes", upload(in, "abc"));
        // After the gzip part the body carries two ints, 7 and then the index's 3, followed by the
        // index's three trailing bytes.
        assertEquals("7 3", in.readInt() + " " + in.readInt());
        assertArrayEquals(new byte[] { 9, 8, 7 }, Utils.readAll(in));
        // Both files are deleted after the upload, and the single recorded request shows it was
        // sent only once.
        assertFalse(new File(cache, "crashdump.dat").exists() || new File(cache, "abc.dmp").exists());
        assertEquals(1, TestApp.requests.size());
    }

    @Test
    public void anUncaughtExceptionIsReportedAndEndsTheProcess() throws Exception {
        TestApp.start();
        Thread failing = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        failing.start();
        // Joining ensures the default handler has run; its System.exit(0) is trapped by TestApp,
        // which records status 0.
        failing.join();
        assertEquals(Integer.valueOf(0), TestApp.exitStatus);
        // The report is sent after the exit is trapped, so the looper is idled until the request
        // lands.
        TestApp.idleUntil(() -> !TestApp.requests.isEmpty());
        Object[] request = TestApp.requests.get(0);
        assertEquals("POST /dumpupload_java", request[0] + " " + request[1]);
        String dump = upload(new DataInputStream(new ByteArrayInputStream((byte[]) request[2])), "javadump");
        assertTrue(dump.startsWith("java.lang.IllegalStateException: boom"));
        assertTrue(dump.endsWith("\n" + Platform.getPhoneModel()));
    }

    @Test
    public void eachUserActionIsReportedOnceAndRecordedNewestFirst() throws Exception {
        TestApp.start();
        // ClientSerial becomes the cid field of the track query.
        ScryerJNI.setSystemProperty("ClientSerial", "serial1");
        File record = new File(ScryerConfig.cachePath, "user_action_report.dat");
        Utils.sendUserActionReport(5);
        // The record file appears only once the first report is done.
        TestApp.idleUntil(record::exists);
        assertEquals("/track?game=" + ScryerConfig.projectID + "&action=5&cid=serial1&version=1.0.0&model=Android&pmodel="
                + URLEncoder.encode(Platform.getPhoneModel(), "UTF-8") + "&channel=CCCCCPIP", TestApp.requests.get(0)[1]);
        // 261, whose low byte is 5, adds no request.
        Utils.sendUserActionReport(261);
        // This gives a request for 261 time to arrive before the URL changes.
        Thread.sleep(300);
        // The "fail" path answers 500, yet action 6 still enters the record, newest first before
        // 5.
        ScryerConfig.userTrackURL = TestApp.server() + "fail";
        Utils.sendUserActionReport(6);
        TestApp.idleUntil(() -> record.length() == 2);
        assertEquals(2, TestApp.requests.size());
        assertArrayEquals(new byte[] { 6, 5 }, Utils.loadFileData(record));
    }

    @Test
    public void theFirstRunCopiesTheListedMusicAndEmojiOnce() throws Exception {
        TestApp.start();
        File cache = new File(ScryerConfig.cachePath);
        // The copy runs in the background and writes the music_copied marker when it is done.
        TestApp.idleUntil(() -> new File(cache, "music_copied").exists());
        assertEquals("mp3 ogg emoji", new String(Utils.loadFileData(new File(cache, "sound/a.mp3"))) + " "
                + new String(Utils.loadFileData(new File(cache, "music/b.ogg"))) + " "
                + new String(Utils.loadFileData(new File(cache, "emoji.dat"))));
        // Only the listed files are copied; the "img" folder is not.
        assertFalse(new File(cache, "img").exists());
        new File(cache, "sound/a.mp3").delete();
        TestApp.start();
        // With the marker present, a second start does not copy the deleted file back.
        Thread.sleep(300);
        assertFalse(new File(cache, "sound/a.mp3").exists());
    }

    @Test
    public void httpAndFileHelpersMoveTheBytesUnchanged() throws Exception {
        String server = TestApp.server();
        // The server answers "answer " plus the request path, so the text shows which URL was
        // reached.
        assertEquals("answer /get", new String(Utils.httpGet(server + "get")));
        assertEquals("answer /post", new String(Utils.httpPost(server + "post", new byte[] { 1, 2 })));
        assertArrayEquals(new byte[] { 1, 2 }, (byte[]) TestApp.requests.get(TestApp.requests.size() - 1)[2]);
        for (int post = 0; post < 2; post++) {
            try {
                // Any path ending in "fail" answers 500, which both GET and POST turn into an
                // IOException.
                byte[] body = post == 0 ? Utils.httpGet(server + "fail") : Utils.httpPost(server + "fail", new byte[0]);
                fail();
            } catch (IOException e) {
                assertEquals("Http Error 500", e.getMessage());
            }
        }
        // 3000 bytes of i mod 256 span several wraps of the byte range.
        byte[] all = new byte[3000];
        for (int i = 0; i < all.length; i++) {
            all[i] = (byte) i;
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bytes");
        Utils.saveFileData(file, all);
        assertArrayEquals(all, Utils.loadFileData(file));
        assertArrayEquals(all, Utils.readAll(new ByteArrayInputStream(all)));
        // A leading slash and no slash load the same resource.
        assertArrayEquals(Utils.loadResourceData("/emoji.dat"), Utils.loadResourceData("emoji.dat"));
        try {
            Utils.loadResourceData("nothing.dat");
            fail();
        } catch (IOException expected) {
        }
    }
}
