package si.valrinia.POS_local.data;

import android.util.Base64;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.GsonProvider;

/**
 * Implementation of the IDataAccessor interface for STORAGEBOX.
 *
 * <p>
 * This class implements remote file handling via HTTP requests,
 * using the server REST API.
 * </p>
 */
public class BiroboxDataAccessor implements IDataAccessor {

    private final CloseableHttpClient sharedHttpClient;

    /**
     * Static, so it is shared by all instances and overwritten by every constructor according to
     * IS_PRODUCTION.
     */
    private static String ADDRESS = "https://prod.storage.example/api/data/";
    private String apiKey;

    /**
     * Constructs the accessor and hands it to the caller.
     * @param apiKey used to access storagebox
     * @param onCompleted called once the accessor is ready
     */
    public BiroboxDataAccessor(String apiKey, IDataAccessorCaller onCompleted) {
        this.apiKey = apiKey;
        if(GGlobals.IS_PRODUCTION){
            ADDRESS = "https://prod.storage.example/api/data/";
        } else {
            ADDRESS = "https://test.storage.example/api/data/";
        }
        // 60 s is applied to the connect, the pool wait and each socket read.
        sharedHttpClient = createHttpClient(60);
        // Called before the constructor returns, so the accessor is ready as soon as the callback
        // runs.
        onCompleted.onDataAccessorInstantiationCompleted(this);
    }

    @Override
    public void CreateFolder(String s) throws Exception {
        // Does nothing in this implementation
    }

    /**
     * Removes a file or a folder from the Storage Box.
     * @param s The relative path and filename
     */
    @Override
    public void Delete(String s) throws Exception {
        HttpResponse httpResp = sharedHttpClient.execute(new HttpGet(ADDRESS + "delete?key=" + FixPath(apiKey + "/" + s)));
        EntityUtils.consume(httpResp.getEntity());
        int status = httpResp.getStatusLine().getStatusCode();
        if (status >= 400) {
            throw new Exception("Delete call failed, HTTP " + status + " "
                    + httpResp.getStatusLine().getReasonPhrase());
        }
    }

    @Override
    public void AppendTextToFile(String s, String filecontent) throws Exception {
        // Does nothing in this implementation
    }

    /**
     * Searches a given path for a given query.
     * @param s Relative path, all relative to BiroBox key
     * @param query Any string
     * @return List of relative file paths
     */
    @Override
    public ArrayList<String> Search(String s, String query) throws Exception{
        // An empty query leaves a trailing separator after the path.
        String raw = FetchString("search?key=" + FixPath(apiKey + "/" + s + "/" + query));
        // Server error texts are not JSON, so they are checked before parsing.
        checkIfNotExistsException(raw);
        // A raw ArrayList type means Gson fills the list with whatever the JSON holds; malformed
        // text throws JsonSyntaxException.
        return GsonProvider.get().fromJson(raw, new ArrayList<String>().getClass());
    }

    /**
     * Downloads a file from Storage Box and decodes it from Base64 as Cp1250 text.
     * @param s Relative path, all relative to BiroBox key
     * @return Content of the file as String.
     */
    @Override
    public String DownloadFile(String s) throws Exception {
        String raw = FetchString("get?key=" + FixPath(apiKey + "/" + s));
        checkIfNotExistsException(raw);
        // The server sends Base64, which is decoded to bytes and then read as Cp1250, mirroring
        // Post.
        byte[] decoded = Base64.decode(raw, Base64.DEFAULT);
        String res = new String(decoded, "Cp1250");
        return res;
    }

    /**
     * Downloads a file from Storage Box as the server's Base64 text, undecoded.
     * @param s Relative path, all relative to BiroBox key
     * @return Content of the file as Base64 String.
     */
    @Override
    public String DownloadBase64(String s) throws Exception {
        String res = FetchString("getbin?key=" + FixPath(apiKey + "/" + s));
        checkIfNotExistsException(res);
        return res;
    }

    /**
     * Downloads a file from Storage Box through the touchscreen endpoint.
     * @param s Relative path, all relative to BiroBox key
     * @return Content of the file as String.
     */
    @Override
    public String DownloadTouchscreen(String s) throws Exception{
        String res = FetchString("get/touchscreen?key=" + FixPath(apiKey + "/" + s));
        checkIfNotExistsException(res);
        return res;
    }

    /**
     * Does nothing in this implementation.
     */
    @Override
    public void UploadWithoutOverwrite(String s, String filecontent) throws Exception {
    }

    /**
     * Uploads or overwrites a given file content to a given file path.
     * <p>
     * Fails when the server gives no response or refuses the upload.
     * </p>
     * @param s Relative path, all relative to BiroBox key
     * @param filecontent String of the filecontent
     */
    @Override
    public void UploadWithOverwrite(String s, String filecontent) throws Exception {
        String response = Post("post?key=" + FixPath(apiKey + "/" + s), filecontent);
        // Post returns null only when execute gave no response.
        if(response == null){
            throw new Exception("Upload call failed! No response from server.");
        }
        checkIfNotExistsException(response);
    }

    /**
     * Uploads a given filecontent to a given file path through the hrvoslog endpoint.
     *
     * <p>
     * Fails unless the server answers "Success".
     * </p>
     * @param s Relative path, all relative to BiroBox key
     * @param filecontent String of the filecontent
     */
    @Override
    public void UploadWithoutOverwriteHrvoslog(String s, String filecontent) throws Exception {
        String response = Post("post/hrvoslog?key=" + FixPath(apiKey + "/" + s), filecontent);
        // Only the exact body "Success" passes; any other text is put into the error.
        if(!"Success".equals(response)){
            throw new Exception("Upload eslog call failed! " + response);
        }
    }


    /**
     * Helper for sending an HTTP POST data request to a remote server.
     * @param apipath Uri path under base address.
     * @param filecontent String of file contents
     * @return Http response of the data accessor request
     */
    private String Post(String apipath, String filecontent) throws IOException {
        HttpPost postRequest = new HttpPost(ADDRESS + apipath);
        // Encoded as Cp1250 and then as Base64, the reverse of DownloadFile.
        String b64content = Base64.encodeToString(filecontent.getBytes("Cp1250"), Base64.DEFAULT);
        // Base64 text is pure ASCII, so the entity's default charset does not alter it.
        StringEntity params = new StringEntity(b64content);
        postRequest.setEntity(params);

        HttpResponse httpResp = sharedHttpClient.execute(postRequest);
        if(httpResp != null){
            HttpEntity entity = httpResp.getEntity();
            int status = httpResp.getStatusLine().getStatusCode();

            // 5xx is checked first; every other status from 400 up is a refusal.
            if (status >= 500 && status < 600) {
                EntityUtils.consume(entity);
                throw new IOException("Internal server error " + httpResp.getStatusLine().getReasonPhrase());

            } else if (status >= 400) {
                // The server refused the request; its body must not be taken as a confirmation
                // of the upload.
                EntityUtils.consume(entity);
                throw new IOException("Upload refused, HTTP " + status + " "
                        + httpResp.getStatusLine().getReasonPhrase());

            } else {
                // Only a status below 400 returns the body.
                return IOUtils.toString(entity.getContent(), "UTF-8");
            }

        } else {
            return null;
        }
    }

    /**
     * Fetch data at a given path from the remote server.
     * @param apipath Storagebox path
     * @return URI data fetch response
     */
    private String FetchString(String apipath) throws Exception {
            HttpGet getRequest = new HttpGet(ADDRESS + apipath);

            HttpResponse httpResp = sharedHttpClient.execute(getRequest);
            if(httpResp != null){
                HttpEntity entity = httpResp.getEntity();
                // The status code is not examined here; any body, error pages included, goes back
                // to the caller.
                return IOUtils.toString(entity.getContent(), "UTF-8");
            } else {
                return null;
            }

    }

    /**
     * Helper for preparing a path for HTTP transport.
     * @param s Some path
     * @return Fixed path for HTTP transport
     */
    private String FixPath(String s){
        // Order matters: backslashes become slashes before slashes are encoded. For example,
        // "k/Backups/x y+1.bak" becomes "k%2FBackups%2Fx%20y%2B1.bak". "+" is escaped so it is not
        // read as a space.
        return s.replace("\\\\","/")
                .replace("//","/")
                .replace("\\","/")
                .replace("/","%2F")
                .replace(" ","%20")
                .replace("+","%2B");
    }

    /**
     * Helper for creating a configured http client for use during remote requests.
     * @param remote_call_timeout_seconds Value of max HTTP timout in seconds
     * @return An instance of a pre-configured HTTP client
     */
    private CloseableHttpClient createHttpClient(int remote_call_timeout_seconds){
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(remote_call_timeout_seconds * 1000)
                .setConnectionRequestTimeout(remote_call_timeout_seconds * 1000)
                .setSocketTimeout(remote_call_timeout_seconds * 1000).build();

        return HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).build();
    }

    /**
     * Helpers for checking whether the string starts with some returned message from storagebox.
     * @param raw Some received remote data accessor return String.
     */
    private void checkIfNotExistsException(String raw) throws Exception {
        // The server message is only looked for in the first 50 characters.
        if (!raw.isEmpty() && raw.substring(0, Math.min(50,raw.length())).contains("The root directory of this key does not exist")) {
            throw new KeyDoesntExistException("The root directory of this key does not exist");
        }
        if (raw.startsWith("Could not find file")) {
            throw new KeyDoesntExistException("Could not find file");
        }
    }
}
