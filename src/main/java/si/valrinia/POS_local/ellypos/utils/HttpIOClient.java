/*
 * Sends HTTP requests through OkHttp and wraps each outcome in an HttpIOResponseEntity. Every
 * public verb method funnels into sendRequestAsync, which runs the call on a CompletableFuture and
 * opens the OkHttp client on first use if open() was not called. The blocking variants just wait
 * on that future. The URL is the options' base URL joined with the request path, and bodies go out
 * as JSON. Headers and an optional Authorization header are copied from the request. Responses are
 * read as a string and/or bytes according to the request flags, and successful ones can be parsed
 * with Gson into the caller's class. Exceptions raised inside the call are recorded on the entity
 * instead of failing the future.
 */
package si.valrinia.POS_local.ellypos.utils;

import android.util.Log;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.CookieManager;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import si.valrinia.POS_local.common.GsonProvider;

/**
 * A small OkHttp-based HTTP client. Adds an Authorization header when a scheme and
 * token are set; cookies are optional; request bodies are sent as JSON.
 */
public class HttpIOClient {

    /**
     * Shared Gson instance, used only to turn successful string responses into the caller's entity
     * class.
     */
    private final Gson gson = GsonProvider.get();
    private final HttpIOClientOptions options;
    /**
     * Stays null until open() runs; sendRequestAsync calls open() while it is still null, so the
     * first request builds it.
     */
    private OkHttpClient client;

    public HttpIOClient(HttpIOClientOptions options) {
        this.options = options;
    }

    /**
     * Stops the dispatcher's executor and evicts pooled connections; returns false when no client
     * was ever built.
     */
    public boolean close() {
        if (this.client != null) {
            this.client.dispatcher().executorService().shutdown();
            this.client.connectionPool().evictAll();
            return true;
        }
        return false;
    }

    /**
     * Builds a fresh client on each call, with the one timeout value applied in seconds to
     * connect, write and read; a timeout of 30 gives 30 s for each. Each call gets a new in-memory
     * CookieManager, so cookies from an earlier client are not carried over.
     */
    public boolean open() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(this.options.getTimeout(), TimeUnit.SECONDS)
                .writeTimeout(this.options.getTimeout(), TimeUnit.SECONDS)
                .readTimeout(this.options.getTimeout(), TimeUnit.SECONDS);

        if (this.options.isUseProxyServer()) {
            // Proxy setup not implemented.
        }

        if (this.options.isUseCookies()) {
            builder.cookieJar(new JavaNetCookieJar(new CookieManager()));
        }

        if (this.options.isUseDefaultCredentials()) {
            // Default credentials not implemented.
        }

        this.client = builder.build();
        return true;
    }

    /**
     * Cancels every queued and running call on the dispatcher; a cancelled call fails with an
     * IOException, which sendRequestAsync records on the entity.
     */
    public boolean reset() {
        if (this.client != null) {
            this.client.dispatcher().cancelAll();
            return true;
        }
        return false;
    }

    /**
     * The blocking wrappers only wait on the future, so request failures come back inside the
     * entity and get() throws only if the future itself fails.
     */
    public <TEntity> HttpIOResponseEntity<TEntity> httpDelete(HttpIORequest request, Class<TEntity> tclass) throws IOException, ExecutionException, InterruptedException {
        return httpDeleteAsync(request, tclass).get();
    }

    public <TEntity> CompletableFuture<HttpIOResponseEntity<TEntity>> httpDeleteAsync(HttpIORequest request, Class<TEntity> tclass) {
        return sendRequestAsync(request, tclass, "DELETE");
    }

    public <TEntity> HttpIOResponseEntity<TEntity> httpGet(HttpIORequest request, Class<TEntity> tclass) throws IOException, ExecutionException, InterruptedException {
        return httpGetAsync(request, tclass).get();
    }

    public <TEntity> CompletableFuture<HttpIOResponseEntity<TEntity>> httpGetAsync(HttpIORequest request, Class<TEntity> tclass) {
        return sendRequestAsync(request, tclass, "GET");
    }

    public <TEntity> HttpIOResponseEntity<TEntity> httpPostJson(HttpIORequest request, Class<TEntity> tclass) throws IOException, ExecutionException, InterruptedException {
        return httpPostJsonAsync(request, tclass).get();
    }

    public <TEntity> CompletableFuture<HttpIOResponseEntity<TEntity>> httpPostJsonAsync(HttpIORequest request, Class<TEntity> tclass) {
        return sendRequestAsync(request, tclass, "POST");
    }

    public <TEntity> HttpIOResponseEntity<TEntity> httpPutJson(HttpIORequest request, Class<TEntity> tclass) throws IOException, ExecutionException, InterruptedException {
        return httpPutJsonAsync(request, tclass).get();
    }

    public <TEntity> CompletableFuture<HttpIOResponseEntity<TEntity>> httpPutJsonAsync(HttpIORequest request, Class<TEntity> tclass) {
        return sendRequestAsync(request, tclass, "PUT");
    }

    public <TEntity> HttpIOResponseEntity<TEntity> httpPatchJson(HttpIORequest request, Class<TEntity> tclass) throws IOException, ExecutionException, InterruptedException {
        return httpPatchJsonAsync(request, tclass).get();
    }

    public <TEntity> CompletableFuture<HttpIOResponseEntity<TEntity>> httpPatchJsonAsync(HttpIORequest request, Class<TEntity> tclass) {
        return sendRequestAsync(request, tclass, "PATCH");
    }

    // --- Internals ---------------------------------------------------------

    private <TEntity> CompletableFuture<HttpIOResponseEntity<TEntity>> sendRequestAsync(
            final HttpIORequest request, final Class<TEntity> tclass, final String method) {
        // No executor is passed, so the work runs on the common ForkJoinPool rather than on the
        // caller's thread.
        return CompletableFuture.supplyAsync(() -> {
            HttpIOResponseEntity<TEntity> responseEntity = new HttpIOResponseEntity<>();
            try {
                if (client == null) {
                    open();
                }
                // OkHttp rejects a body on GET and requires one on POST, PUT and PATCH, which is
                // why createRequestBody chooses between null and an empty body by method.
                Request.Builder builder = new Request.Builder()
                        .url(httpUrlCombine(options.getBaseUrl(), request.getUrl()))
                        .method(method, createRequestBody(request, method));
                httpSetAuthorization(request, builder);
                httpSetRequestHeaders(request, builder);

                Request httpRequest = builder.build();
                // Redact secrets in the body before it reaches logcat.
                Log.d("HttpIOClient", method + " " + request.getUrl()
                        + " body=" + redactSecrets(request.getBody()));
                // Try-with-resources closes the response only after httpBuildResponse has read the
                // body.
                try (Response response = client.newCall(httpRequest).execute()) {
                    responseEntity = httpBuildResponse(request, response);
                }
                Log.d("HttpIOClient", method + " " + request.getUrl()
                        + " -> " + responseEntity.getStatusCode()
                        + " body=" + redactSecrets(responseEntity.getContentString()));
                // The content entity is set only when the call succeeded and both readAsString and
                // jsonDeserialize are set; otherwise it stays unset.
                if (responseEntity.isSuccess()) {
                    if (request.isReadAsString()) {
                        if (request.isJsonDeserialize()) {
                            String content = responseEntity.getContentString();
                            responseEntity.setContentEntity(gson.fromJson(content, tclass));
                        }
                    }
                }
            } catch (Exception ex) {
                // Log the failure; otherwise it is only recorded in the response entity.
                Log.w("HttpIOClient", method + " " + request.getUrl() + " failed", ex);
                // The overloads record the failure three ways: the boolean flag, the exception
                // object and its toString text.
                responseEntity.setException(true);
                responseEntity.setException(ex);
                responseEntity.setExceptionMessage(ex.toString());
            }
            // If the failure came after httpBuildResponse, the returned entity keeps its status
            // and headers plus the exception fields; if it came earlier, it is a blank entity with
            // only the exception set.
            return responseEntity;
        });
    }

    /**
     * Masks the values of the secret, jwt and publicKey fields in a JSON body
     * before it goes to logcat; all other fields are left intact.
     */
    private String redactSecrets(String body) {
        if (body == null) return null;
        // Only quoted string values are masked, and $1 keeps the key and the opening quote:
        // {"jwt":"abc"} becomes {"jwt":"***"}.
        return body.replaceAll("(\"(?:secret|jwt|publicKey)\"\\s*:\\s*\")[^\"]*\"", "$1***\"");
    }

    private RequestBody createRequestBody(HttpIORequest request, String method) {
        // An empty string counts as no body.
        if (request.getBody() != null && !request.getBody().isEmpty()) {
            return RequestBody.create(request.getBody(), MediaType.parse("application/json; charset=utf-8"));
        } else if (requiresRequestBody(method)) {
            // POST, PUT and PATCH without a body get a zero-length body with no content type.
            return RequestBody.create(new byte[]{}, null);
        } else {
            return null;
        }
    }

    private boolean requiresRequestBody(String method) {
        return method.equals("POST") || method.equals("PUT") || method.equals("PATCH");
    }

    private void httpSetAuthorization(HttpIORequest request, Request.Builder builder) {
        // Both parts are required; scheme "Bearer" with token "t" gives the header "Bearer t".
        if (request.getAuthScheme() != null && request.getAuthToken() != null) {
            builder.addHeader("Authorization", request.getAuthScheme() + " " + request.getAuthToken());
        }
    }

    private void httpSetRequestHeaders(HttpIORequest request, Request.Builder builder) {
        if (request.getHeaders() != null) {
            for (Map.Entry<String, List<String>> entry : request.getHeaders().entrySet()) {
                for (String header : entry.getValue()) {
                    // addHeader appends rather than replaces, so a key with several values is sent
                    // as repeated header lines.
                    builder.addHeader(entry.getKey(), header);
                }
            }
        }
    }

    private <TEntity> HttpIOResponseEntity<TEntity> httpBuildResponse(HttpIORequest request, Response response) throws IOException {
        HttpIOResponseEntity<TEntity> result = new HttpIOResponseEntity<>();

        result.setUrl(request.getUrl());
        result.setStatusCode(response.code());
        result.setStatusLine(response.message());
        result.setSuccess(response.isSuccessful());

        for (Map.Entry<String, List<String>> header : response.headers().toMultimap().entrySet()) {
            result.addHeader(header.getKey(), header.getValue());
        }

        // When bytes are also wanted, the string is read with peekBody so the one-shot body is
        // still left for bytes() below.
        if (request.isReadAsString()) {
            result.setContentString(request.isReadAsByteArray()
                    ? response.peekBody(Long.MAX_VALUE).string()
                    : response.body().string());
        }
        if (request.isReadAsByteArray()) {
            result.setContentByteArray(response.body().bytes());
        }

        return result;
    }

    private static String httpUrlCombine(String baseUrl, String urlPath) {
        String url = baseUrl.replaceAll("/+$", "");
        urlPath = urlPath.replaceAll("^/+", "");
        url = url + "/" + urlPath;
        return url;
    }

}
