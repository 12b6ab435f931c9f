package si.valrinia.POS_local.data;

import java.util.ArrayList;

/**
 * Remote file storage of one account. Paths are relative to the account's root.
 */
public interface IDataAccessor {

    void CreateFolder(String path) throws Exception;

    void Delete(String path) throws Exception;

    void AppendTextToFile(String path, String content) throws Exception;

    /** Paths under {@code path} whose name contains {@code query}. */
    ArrayList<String> Search(String path, String query) throws Exception;

    /** The text content of a file. */
    String DownloadFile(String path) throws Exception;

    /** The content of a binary file as Base64. */
    String DownloadBase64(String path) throws Exception;

    String DownloadTouchscreen(String path) throws Exception;

    void UploadWithoutOverwrite(String path, String content) throws Exception;

    void UploadWithOverwrite(String path, String content) throws Exception;

    void UploadWithoutOverwriteHrvoslog(String path, String content) throws Exception;
}
