/*
 * Sends a post as a multipart HTTP POST on a worker thread and reports the outcome through a
 * Handler bound to the thread that built the uploader. run reads the target from the payload's url
 * and the content from its data object, attaching pictures, images, documents, audio and a cleaned
 * JSON text part. It shows upload notifications when images or documents are present. The result
 * block posted afterwards routes invalid-token replies to TokenResponseHandler, empty replies to
 * retry, and all others to the PostCallback or the leave listener. Retries run copies of this
 * uploader that share its listeners, payload, handler and notification id.
 */
package mobi.calrono.app.feeds;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.AppHelper;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.PhotoProcessor;
import mobi.calrono.app.helpers.StreamUtils;
import mobi.calrono.app.leavemanagement.ResultListener;
import mobi.calrono.app.util.NetworkRequestHeaders;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONObject;

public class PostUploader implements Runnable, Retryable {
    private Activity activity;
    private PostCallback listener;
    private NotificationManager notificationManager;
    private JSONObject payload;
    /**
     * Created with no Looper argument, so it binds to the constructing thread. The uploader must
     * be built on a thread with a Looper, such as the UI thread, for the result handling to run
     * there.
     */
    private Handler handler = new Handler();
    private int retryCount;
    private String title, source, response;
    private int uploadType;
    private boolean hasDocs;
    private InputStream inputStream = null;
    private int timeout = 60000;
    private String action;

    private ProgressHttpEntity.ProgressListener progressListener;
    private HttpResponse httpResponse;
    private int responseCode;

    private ResultListener leaveListener;
    private TokenResponseHandler jsonHandler = new TokenResponseHandler();
    private String authHeader;

    private Notification.Builder notificationBuilder;
    int notificationId;
    private boolean hasImages;

    public PostUploader(Activity activity, PostCallback listener, int type, String header, JSONObject data, String action) {
        this.activity = activity;
        this.listener = listener;
        this.uploadType = type;
        this.authHeader = header;
        this.payload = data;
        this.retryCount = 0;
        // The low 32 bits of the current time give each upload its own notification id. Copies
        // keep this id, so retries update the same notification.
        notificationId = (int) System.currentTimeMillis();
        this.action = action;
    }

    /**
     * Re-encodes the picture at the URI as JPEG at quality 85 into a cache file named after the
     * field, then attaches it under that field with a name such as profile_pic_thumbnail.jpeg. Any
     * failure is printed and the part is left out, and the upload goes on without it.
     */
    private void addImage(String image, MultipartEntityBuilder builder, String type) {
        try {
            Uri originalUri = Uri.parse(image);
            File f = new File(activity.getCacheDir(), type);
            Bitmap bitmap = FeedViewUtils.loadResizedBitmap(activity.getApplicationContext(), originalUri);
            f.createNewFile();
            //Convert bitmap to byte array
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, bos);
            byte[] bitmapdata = bos.toByteArray();
            //write the bytes in file
            FileOutputStream fos = new FileOutputStream(f);
            fos.write(bitmapdata);
            fos.flush();
            builder.addBinaryBody(type, f, ContentType.create("image/jpeg", Consts.ISO_8859_1), type + ".jpeg");
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only flags the upload as carrying documents; the videos are not added to the builder.
     */
    private void markVideos(JSONObject videos, MultipartEntityBuilder builder) {
        hasDocs = true;
    }

    /**
     * Copies the whole stream into memory in 1 KB reads. It returns an empty array when the
     * resolver gives no stream and null when reading throws, and it closes the stream in every
     * case.
     */
    private byte[] readUriBytes(final Uri source) {
        InputStream in = null;
        try {
            in = activity.getContentResolver().openInputStream(source);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            if (in != null) {
                while ((len = in.read(buf, 0, buf.length)) != -1) {
                    out.write(buf, 0, len);
                }
            }
            out.flush();
            return out.toByteArray();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    @Override
    public void retry() {
        // copy raises this uploader's count and gives the new uploader the raised value. Starting
        // from a first upload at 0, the copies get 1 and 2 and start, and the next one gets 3 and
        // does not start.
        PostUploader newUploader = copy();

        if (getRetryCount(newUploader) < 3) {
            new Thread(newUploader).start();
            handler.post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }

    private int getRetryCount(PostUploader p) {

        return p.retryCount;
    }

    /**
     * Shares references instead of cloning: the payload JSON, listeners, activity and handler are
     * the same objects. Changes that run makes to the payload's data, such as rewritten doc paths,
     * therefore carry into retries. Each call also raises this instance's retryCount.
     */
    public PostUploader copy() {
        PostUploader p = new PostUploader(); // private constructor
        p.leaveListener = leaveListener;
        p.listener = listener;
        p.authHeader = authHeader;
        p.inputStream = inputStream;
        p.response = response;
        p.responseCode = responseCode;
        p.timeout = timeout;
        p.httpResponse = httpResponse;
        p.activity = activity;
        p.title = title;
        p.source = source;
        p.uploadType = uploadType;
        p.payload = payload;
        p.handler = handler;
        p.retryCount = ++retryCount;

        p.notificationId = notificationId;
        p.hasDocs = hasDocs;

        p.action = action;
        return p;

    }

    private PostUploader() {
    }

    @Override
    public void run() {
        try {
            // Any failure before the request is sent, such as a missing url, goes to the catch
            // blocks below and leaves response null.
            URL url = new URL(payload.getString("url"));
            HttpURLConnection httpConn = NetworkRequestHeaders.openConnection(activity.getApplicationContext(), url, authHeader, false);

            // Only type 2 builds and sends a request. For any other type, response stays null and
            // the posted result block takes the retry path.
            if (uploadType == 2) {
                httpConn.setRequestMethod("POST");
                MultipartEntityBuilder builder;
                builder = MultipartEntityBuilder.create();

                if (payload.getJSONObject("data").has("profile_pic_thumbnail")) {
                    addImage(payload.getJSONObject("data").optString("profile_pic_thumbnail"), builder, "profile_pic_thumbnail");
                }
                if (payload.getJSONObject("data").has("cover_pic")) {
                    addImage(payload.getJSONObject("data").optString("cover_pic"), builder, "cover_pic");
                }

                JSONArray animation1 = payload.getJSONObject("data").optJSONArray("images");
                // The manager is fetched before either notification is shown, and the success and
                // failure notifications reuse it.
                notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                if (animation1 != null && animation1.length() > 0) {
                    hasImages = true;
                    notificationBuilder = DocumentHelper.showDownloadNotification(activity, notificationManager, notificationId,
                            activity.getString(R.string.imagee_upload_title), activity.getString(R.string.post_upload_msg));
                    // PhotoProcessor writes each entry in images to a file, which is sent as
                    // file0, file1 and so on, named 0.jpg, 1.jpg.
                    for (int i = 0; i < animation1.length(); i++) {
                        final Uri originalUri = Uri.parse(payload.getJSONObject("data").optJSONArray("images").getString(i));
                        PhotoProcessor processor = new PhotoProcessor();
                        File file = processor.saveToFile(activity, originalUri);
                        builder.addBinaryBody("file" + (i), file, ContentType.create("image/jpeg", Consts.ISO_8859_1), (i) + "." + "jpg");
                    }
                } else {
                    hasImages = false;
                }
                JSONArray arr = payload.getJSONObject("data").optJSONArray("docs");
                if (arr != null && arr.length() > 0) {
                    hasDocs = true;
                    // When both images and documents are present, this builder replaces the image
                    // one and reuses the same id.
                    notificationBuilder = DocumentHelper.showDownloadNotification(activity, notificationManager, notificationId,
                            activity.getString(R.string.document_upload_title), activity.getString(R.string.post_upload_msg));
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.getJSONObject(i);
                        String fileName = obj.getString("actual_filename");
                        File file = new File(DocumentHelper.getDocsFilePath(activity, fileName));
                        // A document already at the local docs path is not copied again. Its
                        // filepath is then rewritten to that local path, which also serves as the
                        // part name and the file name.
                        if (!file.exists()) {
                            DocumentHelper.copyToFile(activity, Uri.parse(obj.getString("filepath")), file);
                        }
                        if (obj.has("locally_present"))
                            obj.remove("locally_present");
                        obj.remove("filepath");
                        obj.put("filepath", file.getPath());
                        // The extension is the text after the last dot, so report.txt gives txt
                        // and is sent as UTF-8 text. A name with no dot gives the whole name and
                        // gets the generic type.
                        String ext = file.getName().substring(file.getName().lastIndexOf(".") + 1);
                        if (ext.equalsIgnoreCase("txt")) {
                            builder.addBinaryBody(obj.getString("filepath"), file, ContentType.create("text/plain", Consts.UTF_8), obj.getString("filepath"));
                        } else {
                            builder.addBinaryBody(obj.getString("filepath"), file, ContentType.create("application/*", Consts.UTF_8), obj.getString("filepath"));
                        }
                    }
                } else {
                    hasDocs = false;
                }
                JSONObject videos = payload.getJSONObject("data").optJSONObject("videos");
                // This check runs after the documents check, so a payload with videos ends with
                // hasDocs true even when it has no documents.
                if (videos != null && videos.length() > 0) {
                    markVideos(videos, builder);
                    // Chunked streaming sends the body as it is written, without buffering all of
                    // it to measure its length.
                    httpConn.setChunkedStreamingMode(10000);
                }

                // The docs array, whose entries now point at local files, goes back on the
                // payload. When docs was absent, putting null removes the key.
                payload.getJSONObject("data").remove("docs");
                payload.getJSONObject("data").put("docs", arr);

                if (payload.getJSONObject("data").has("audio")) {
                    Uri originalUri;
                    originalUri = Uri.parse(payload.getJSONObject("data").optString("audio"));
                    // The audio is copied whole into a fixed cache file and sent as audio.mp3
                    // under the audio field.
                    File file = new File(activity.getCacheDir(), "abc0");
                    file.createNewFile();
                    byte[] bitmapdata = readUriBytes(originalUri);
                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        fos.write(bitmapdata);
                        fos.flush();
                    } finally {
                        fos.close();
                    }

                    builder.addBinaryBody("audio", file, ContentType.DEFAULT_BINARY, "audio.mp3");
                    httpConn.setChunkedStreamingMode(10000);
                }
                if (payload.getJSONObject("data").has("voice")) {
                    Uri originalUri;
                    originalUri = Uri.parse(payload.getJSONObject("data").optString("voice"));

                    // The voice URI string is used directly as a file path, and this part shares
                    // the audio field name with the audio part.
                    builder.addBinaryBody("audio", new File(originalUri.toString()), ContentType.DEFAULT_BINARY,
                            "audio" + FeedViewUtils.AUDIO_EXTENSION);
                    httpConn.setChunkedStreamingMode(10000);
                }

                // Works on a copy made by reparsing the data text, so the removals below leave the
                // payload unchanged. The failure notification later passes the full data to
                // NewPost.
                JSONObject data = new JSONObject(payload.opt("data").toString());
                if (data.has("isLocal"))
                    data.remove("isLocal");
                if (data.has("following"))
                    data.remove("following");
                if (data.has("admin"))
                    data.remove("admin");
                if (data.optBoolean("conflict_report")) {
                    data.remove("report");
                }
                data.optString("temp_id");
                Charset chars = Charset.forName("utf-8");
                ContentType cType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);

                // The cleaned data JSON, including the rewritten docs, goes as one UTF-8 text part.
                StringBody part = new StringBody(data.toString(), cType);
                builder.addPart("bulkData", part);

                HttpEntity entity;
                // When a progress listener is set, the entity is wrapped so that progress can be
                // reported while it is written.
                if (progressListener != null) {
                    entity = new ProgressHttpEntity(builder.build(), progressListener);
                } else {
                    entity = builder.build();
                }

                // The entity's Content-Type carries the multipart boundary, so it must be set as a
                // request header before any body bytes are written.
                httpConn.addRequestProperty(entity.getContentType().getName(), entity.getContentType().getValue());

                OutputStream os = httpConn.getOutputStream();
                entity.writeTo(httpConn.getOutputStream());
                os.close();

                // Prepare the connection to be established
                httpConn.connect();

                // HttpURLConnection throws from getInputStream on an error status such as 404 or
                // 500, so those replies go to the IOException handler and response stays null.
                InputStream inputStream = httpConn.getInputStream();
                responseCode = httpConn.getResponseCode();

                response = StreamUtils.readStream(inputStream);
            }
        } catch (SocketTimeoutException e) {
            if (activity != null) {

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
            // Each failure path ends the same way: the failure notification offers the original
            // data for reopening, and the result block below still runs and finds response null.
            showFailureNotification(payload.optJSONObject("data").toString());
        } catch (ConnectException e) {
            e.printStackTrace();
            handler.post(new Runnable() {
                @Override
                public void run() {
                }
            });
            showFailureNotification(payload.optJSONObject("data").toString());
        } catch (IOException e) {
            e.printStackTrace();
            handler.post(new Runnable() {
                @Override
                public void run() {
                }
            });
            showFailureNotification(payload.optJSONObject("data").toString());
        } catch (Exception e) {
            e.printStackTrace();
            handler.post(new Runnable() {
                @Override
                public void run() {
                }
            });
            showFailureNotification(payload.optJSONObject("data").toString());
        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is an Error and not an Exception, so it needs its own handler.
            // Images or audio read fully into memory can raise it.
            e.printStackTrace();
            handler.post(new Runnable() {
                @Override
                public void run() {
                }
            });
            showFailureNotification(payload.optJSONObject("data").toString());
        }

        // Runs on the handler's thread after every outcome, whether the upload succeeded or
        // failed.
        handler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject = AppHelper.parseJson(response);
                // An invalid-token reply hands a new copy of this uploader to the token handler
                // instead of reporting to any listener. Making the copy raises the retry count, as
                // retry does.
                if (AppHelper.isTokenInvalid(jsonObject)) {
                    jsonHandler.handle(activity.getApplicationContext(), copy(), jsonObject);
                } else {
                    if (listener != null) {
                        // A null response means no reply was read. A retry is started, and the
                        // listener still gets an empty JSON array with the last stored response
                        // code.
                        if (response == null) {
                            retry();
                            listener.onResult(new JSONArray().toString(), responseCode);
                        } else {
                            listener.onResult(response, responseCode);
                            // The completion notification is shown only when a notification was
                            // created earlier, which happens only when images or documents were
                            // attached.
                            if ((hasDocs || hasImages) && notificationBuilder != null) {
                                notificationBuilder.setProgress(0, 0, false);
                                notificationBuilder.setContentText(activity.getString(R.string.post_uploaded));
                                notificationBuilder.setAutoCancel(true);
                                Notification notification;
                                // build is available from API 16; older versions use
                                // getNotification.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    notification = notificationBuilder.build();
                                } else {
                                    notification = notificationBuilder.getNotification();
                                }
                                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                                notificationManager.notify(notificationId, notification);
                            }
                        }
                    } else {
                        // Without a PostCallback, the same rules apply to the leave listener,
                        // which also receives source.
                        if (response == null) {
                            retry();
                            if (leaveListener != null)
                                leaveListener.onResult(new JSONArray().toString(), responseCode, source);
                        } else if (leaveListener != null) {
                            leaveListener.onResult(response, responseCode, source);
                        }
                    }
                }
                // Sync handling runs for every reply, including the null-response case.
                CalronoHelper.handleSyncPush(activity, jsonObject);
            }
        });
    }

    /**
     * Acts only for uploads with images or documents. Tapping the notification reopens NewPost
     * with the action and the post JSON. Request code 0 with FLAG_UPDATE_CURRENT means a later
     * failure replaces the extras of an earlier pending intent for the same screen. Any exception
     * here is printed and ignored.
     */
    private void showFailureNotification(String json) {
        try {
            if (hasDocs || hasImages) {
                notificationBuilder.setProgress(0, 0, false);
                notificationBuilder.setContentText(activity.getString(R.string.upload_failed));

                Intent intent = new Intent(activity.getApplicationContext(), NewPost.class);
                intent.putExtra("action", this.action);
                intent.putExtra("post", json);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.setContentIntent(pIntent);
                notificationBuilder.setAutoCancel(true);
                Notification notification;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    notification = notificationBuilder.build();
                } else {
                    notification = notificationBuilder.getNotification();
                }
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notificationManager.notify(notificationId, notification);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
