package app.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import app.core.storage.MessageDatabase;

import com.milatro.Events;
import com.milatro.MilatroClient;
import com.milatro.messaging.Message;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileUploadTaskTest {
    final Events events = new Events();

    /**
     * Writes a 200000-byte file and a 1000-byte thumbnail, registers events as status listener
     * under a fresh id, then runs the task to the end.
     */
    Message upload(MilatroClient client) throws Exception {
        File file = File.createTempFile("video", ".mp4");
        Files.write(file.toPath(), new byte[200000]);
        File thumbnail = File.createTempFile("thumb", ".jpg");
        Files.write(thumbnail.toPath(), new byte[1000]);
        Message message = new Message("conv-1", 2);
        message.setFilePath(file.getPath());
        message.setThumbnail(thumbnail.getPath());
        // Pre-increment gives each call a new key, so an earlier listener is not overwritten.
        int listenerId = ++StreamIds.counter;
        StreamIds.statusListeners.put(listenerId, events);
        FileUploadTask task = new FileUploadTask(client, listenerId, message);
        task.execute(message);
        // A stuck upload fails with a timeout after 15 seconds instead of hanging the run.
        task.get(15, TimeUnit.SECONDS);
        // Runs what the task posted to the main looper, such as onPostExecute, before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    @Test
    public void uploadsFileAndThumbnailThenStoresAndSendsTheMessage() throws Exception {
        Message message = upload(Events.connect(Events.newUser(), events));
        // Each uploaded URL must end with the local file's name.
        assertTrue(message.getFileUrl(), message.getFileUrl().endsWith(new File(message.getFilePath()).getName()));
        assertTrue(message.getThumbnailUrl(), message.getThumbnailUrl().endsWith(new File(message.getThumbnail()).getName()));
        assertTrue(events.seen.contains("progress:100"));
        // success can be heard after get returns, so this waits instead of checking seen.
        events.await("success");
        Cursor row = MessageDatabase.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT file_url, thumbnail_url FROM messages WHERE id = ?", new String[]{message.getId()});
        assertTrue(row.moveToFirst());
        assertEquals(message.getFileUrl(), row.getString(0));
        assertEquals(message.getThumbnailUrl(), row.getString(1));
        row.close();
    }

    @Test
    public void refusedUploadStoresAndSendsNothing() throws Exception {
        MilatroClient client = Events.client(events);
        // An empty token gives no connection, so the upload is refused.
        client.connect("");
        Message message = upload(client);
        assertNull(message.getFileUrl());
        Cursor row = MessageDatabase.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT id FROM messages WHERE id = ?", new String[]{message.getId()});
        // A refused upload must leave no row for the message.
        assertFalse(row.moveToFirst());
        row.close();
    }
}
