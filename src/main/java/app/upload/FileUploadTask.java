/*
 * Uploads a message's file as a multipart POST in the background and, for message types 2 and 3,
 * its thumbnail too, reusing the same request object. A response's "filename" is taken only when
 * its "r" is 0. Back on the main thread, a non-empty file name is set on the message, saved in the
 * message database, and the message is sent through RoomJoiner with the listener id. Progress of
 * the main file reaches the status listener registered under listenerId in StreamIds through
 * UploadProgressListener, which divides by this task's contentLength.
 */
package app.upload;

import android.os.AsyncTask;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Message;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.api.common.request.RoomJoiner;
import app.core.storage.MessageDatabase;

public class FileUploadTask extends AsyncTask<Message, Integer, String[]> {
    public MilatroClient client;
    public Message message;
    public int listenerId;
    /**
     * Total size of the main multipart body; UploadProgressListener reads it as the 100 percent
     * mark.
     */
    public long contentLength = 0;
    public HttpClient httpClient;
    public HttpPost httpPost;

    public FileUploadTask(MilatroClient client, int listenerId, Message message) {
        this.client = client;
        this.listenerId = listenerId;
        this.message = message;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public void onProgressUpdate(Integer... values) {

    }

    @Override
    public void onPostExecute(String[] result) {
        // doInBackground always returns two elements, so this comes down to whether a file name
        // was found; the thumbnail URL is then set even when it is empty.
        if (result != null && result.length > 0 && result[0].length() > 0) {
            message.setFileUrl(result[0]);
            if (result.length > 1) {
                message.setThumbnailUrl(result[1]);
            }
            MessageDatabase.getInstance(client.getContext()).updateMessage(message);
            RoomJoiner.sendMessage(client, listenerId, message);
        }
    }

    @Override
    public String[] doInBackground(Message... params) {
        String fileJsonString = null;
        String thumbnailJsonString = null;
        try {
            httpClient = new DefaultHttpClient();
            httpPost = new HttpPost("https://api.upload.example/v1/file/upload?uploadType=multipart");
            httpPost.addHeader("X-MILATRO-AUTH", client.getAccessToken());
            // No listener may be registered for this id; the progress callback then reports
            // nothing.
            StatusListener listener = StreamIds.statusListeners.get(listenerId);
            ProgressMultipartEntity.ProgressCallback progressListener = new UploadProgressListener(this, listener);
            ProgressMultipartEntity multipartEntity = new ProgressMultipartEntity(progressListener);
            File file = new File(message.getFilePath());
            FileBody fileBody = new FileBody(file);
            multipartEntity.addPart("file", fileBody);
            httpPost.setEntity(multipartEntity);
            // Read before execute, because the entity reports progress while the request writes
            // it.
            contentLength = multipartEntity.getContentLength();
            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity resEntity = response.getEntity();
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                // Only a 200 body is parsed below; the error text built otherwise is not JSON, so
                // result[0] stays empty.
                fileJsonString = EntityUtils.toString(resEntity);
            } else {
                // Consumes the unread body so the client's connection can be reused for the
                // thumbnail request.
                resEntity.consumeContent();
                fileJsonString = "Error occurred! Http Status Code: "
                        + statusCode;
            }

            int type = message.getType();
            // The thumbnail is sent even when the file upload failed.
            if (type == 3
                    || type == 2) {
                File thumbnailFile = new File(message.getThumbnail());
                FileBody thumbnailFileBody = new FileBody(thumbnailFile);
                MultipartEntity tMultipartEntity = new MultipartEntity();
                tMultipartEntity.addPart("file", thumbnailFileBody);
                // Same URL and auth header as the file upload; this plain entity reports no
                // progress.
                httpPost.setEntity(tMultipartEntity);
                HttpResponse tResponse = httpClient.execute(httpPost);
                HttpEntity tResEntity = tResponse.getEntity();
                int tStatusCode = tResponse.getStatusLine().getStatusCode();
                if (tStatusCode == 200) {
                    thumbnailJsonString = EntityUtils.toString(tResEntity);
                } else {
                    thumbnailJsonString = "Error occurred! Http Status Code: "
                            + statusCode;
                }
            }
        } catch (IOException e) {
            // A file response already read survives the exception, so the file name can still be
            // returned.
            thumbnailJsonString = null;
            e.printStackTrace();
        }

        // An empty string marks a missing name: {"r":0,"filename":"a.jpg"} gives "a.jpg", while
        // {"r":1} or the error text leaves "".
        String[] result = new String[2];
        result[0] = "";
        result[1] = "";
        if (fileJsonString != null) {
            try {
                JSONObject jsonObject = new JSONObject(fileJsonString);
                // A missing "r" throws JSONException and is caught below, leaving the name empty.
                int r = jsonObject.getInt("r");
                if (r == 0) {
                    String fileName = jsonObject.getString("filename");
                    result[0] = fileName;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (thumbnailJsonString != null) {
            try {
                JSONObject jsonObject = new JSONObject(thumbnailJsonString);
                int r = jsonObject.getInt("r");
                if (r == 0) {
                    String fileName = jsonObject.getString("filename");
                    result[1] = fileName;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
