// Stand-in for the networking library's ANRequest and its builders, which no registry serves:
// form posts, multipart uploads and downloads made through okhttp, every callback delivered on
// the main thread. A reply that is not a JSON object, or an HTTP error, goes to onError.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public class ANRequest {

    private static final OkHttpClient client = new OkHttpClient();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Request.Builder request;
    private final RequestBody body;
    private final File downloadFile;
    private UploadProgressListener uploadProgressListener;
    private DownloadProgressListener downloadProgressListener;

    private ANRequest(Request.Builder request, RequestBody body, File downloadFile) {
        this.request = request;
        this.body = body;
        this.downloadFile = downloadFile;
    }

    public static void cancel(Object tag) {
        for (Call call : client.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) call.cancel();
        }
        for (Call call : client.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) call.cancel();
        }
    }

    public ANRequest setUploadProgressListener(UploadProgressListener listener) {
        uploadProgressListener = listener;
        return this;
    }

    public ANRequest setDownloadProgressListener(DownloadProgressListener listener) {
        downloadProgressListener = listener;
        return this;
    }

    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(() -> listener.onError(new ANError(e)));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody responseBody = response.body()) {
                    String text = responseBody.string();
                    if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + ": " + text);
                    JSONObject json = new JSONObject(text);
                    mainHandler.post(() -> listener.onResponse(json));
                } catch (IOException | JSONException e) {
                    mainHandler.post(() -> listener.onError(new ANError(e)));
                }
            }
        });
    }

    public void startDownload(final DownloadListener listener) {
        enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(() -> listener.onError(new ANError(e)));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody responseBody = response.body()) {
                    if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                    long total = responseBody.contentLength();
                    long done = 0;
                    byte[] buffer = new byte[8192];
                    try (InputStream in = responseBody.byteStream();
                         OutputStream out = Files.newOutputStream(downloadFile.toPath())) {
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                            done += n;
                            progress(downloadProgressListener, done, total);
                        }
                    }
                    mainHandler.post(listener::onDownloadComplete);
                } catch (IOException e) {
                    mainHandler.post(() -> listener.onError(new ANError(e)));
                }
            }
        });
    }

    private void enqueue(Callback callback) {
        if (body != null) {
            request.post(uploadProgressListener == null ? body : new ProgressBody(body, uploadProgressListener));
        }
        client.newCall(request.build()).enqueue(callback);
    }

    private static void progress(final Object listener, final long done, final long total) {
        if (listener instanceof UploadProgressListener) {
            mainHandler.post(() -> ((UploadProgressListener) listener).onProgress(done, total));
        } else if (listener instanceof DownloadProgressListener) {
            mainHandler.post(() -> ((DownloadProgressListener) listener).onProgress(done, total));
        }
    }

    /** Counts the bytes of a request body as okhttp writes them. */
    private static class ProgressBody extends RequestBody {
        private final RequestBody body;
        private final UploadProgressListener listener;

        ProgressBody(RequestBody body, UploadProgressListener listener) {
            this.body = body;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return body.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            final long total = contentLength();
            BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                long written;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    written += byteCount;
                    progress(listener, written, total);
                }
            });
            body.writeTo(counting);
            counting.flush();
        }
    }

    @SuppressWarnings("unchecked")
    abstract static class Builder<B extends Builder<B>> {
        final Request.Builder request;

        Builder(String url) {
            request = new Request.Builder().url(url);
        }

        public B setTag(Object tag) {
            request.tag(tag);
            return (B) this;
        }

        /**
         * The priority is ignored and every request is queued in the order it arrives, unlike the
         * real library, whose queue takes a request's priority into account.
         */
        public B setPriority(Priority priority) {
            return (B) this;
        }
    }

    public static class PostRequestBuilder extends Builder<PostRequestBuilder> {
        private final FormBody.Builder form = new FormBody.Builder();

        public PostRequestBuilder(String url) {
            super(url);
        }

        public PostRequestBuilder addBodyParameter(String key, String value) {
            form.add(key, value);
            return this;
        }

        public ANRequest build() {
            return new ANRequest(request, form.build(), null);
        }
    }

    public static class MultiPartBuilder extends Builder<MultiPartBuilder> {
        private final MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);

        public MultiPartBuilder(String url) {
            super(url);
        }

        public MultiPartBuilder addMultipartFile(String key, File file) {
            multipart.addFormDataPart(key, file.getName(),
                    RequestBody.create(MediaType.parse("application/octet-stream"), file));
            return this;
        }

        public MultiPartBuilder addMultipartParameter(String key, String value) {
            multipart.addFormDataPart(key, value);
            return this;
        }

        public ANRequest build() {
            return new ANRequest(request, multipart.build(), null);
        }
    }

    public static class DownloadBuilder extends Builder<DownloadBuilder> {
        private final File file;

        public DownloadBuilder(String url, String dirPath, String fileName) {
            super(url);
            file = new File(dirPath, fileName);
        }

        public ANRequest build() {
            return new ANRequest(request, null, file);
        }
    }
}
