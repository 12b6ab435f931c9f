/*
 * Backs up the local SQLite database and related preferences to cloud storage through an
 * IDataAccessor, and restores them. Backup takes a consistent snapshot into the cache directory,
 * checks and gzips it, then uploads it as Base64 parts with a JSON manifest of the part count and
 * SHA-256 checksums, followed by preference files in the flat folder. Restore lists the backup's
 * folder, orders the parts by number, checks them against the manifest when there is one, rebuilds
 * pos.db, and then reapplies the preference files it finds by device tag. The temporary files in
 * the cache directory are removed in finally blocks, and a backup whose uploads fail before the
 * settings file is kept as a local compressed copy.
 */
package si.valrinia.POS_local.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import si.valrinia.POS_local.common.GsonProvider;
import si.valrinia.POS_local.common.touchscreen_sifrant.OwnTouchscreenLayout;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrantStore;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrantSync;
import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.data.sqlite.Database;
import si.valrinia.POS_local.data.sqlite.Meta;

public class DataBackup
{
    /**
     * Raw bytes per part before Base64. A full part of 524288 bytes becomes 699052 Base64
     * characters (174763 groups of four).
     */
    private static final int CHUNK_SIZE = 512 * 1024; // 512KB per chunk
    /**
     * Total attempts, not extra ones: uploadWithRetry calls the accessor at most three times.
     */
    private static final int MAX_UPLOAD_RETRIES = 3;

    Context ctx;
    /**
     * Performs every upload and download, and is handed to BackupFolder and TouchscreenSifrantSync
     * for listing and fetching.
     */
    IDataAccessor accessor;

    public DataBackup(Context pCtx, IDataAccessor pAccessor)
    {
        accessor = pAccessor;
        ctx = pCtx;
    }

    /**
     * The steps must run in this order: snapshot, check, compress, parts, manifest, then
     * preference files. cloudSuccess decides in the finally block whether the compressed file is
     * deleted or kept as a local copy.
     */
    public void Backup() throws Exception
    {
        File snapshotFile = new File(ctx.getCacheDir(), "pos_snapshot.db");
        File compressedFile = new File(ctx.getCacheDir(), "pos_snapshot.db.gz");

        // VACUUM INTO refuses a target file that already exists, so any leftover snapshot from an
        // earlier run has to go first.
        if(snapshotFile.exists())
            snapshotFile.delete();

        if(compressedFile.exists())
            compressedFile.delete();

        boolean cloudSuccess = false;

        try
        {
            Meta.stamp(ctx);

            SQLiteDatabase db = Database.get(ctx).writable();

            // The SQLite bundled from Android R on supports VACUUM INTO. Older devices take the
            // checkpoint-and-copy route below.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                // VACUUM INTO handles WAL mode internally - creates consistent backup
                String snapshotPath = snapshotFile.getAbsolutePath();
                db.execSQL("VACUUM INTO '" + snapshotPath + "'");
            }
            else
            {
                // Checkpoint WAL first, then close DB before copying
                Cursor c = db.rawQuery("PRAGMA wal_checkpoint(FULL);", null);
                if(c != null) c.close();

                // Close database to ensure file is fully flushed
                Database.get(ctx).close();

                File dbFile = ctx.getDatabasePath("pos.db");
                // Only the main database file is copied. After the checkpoint and close, no -wal
                // or -shm file goes with it.
                copyFile(dbFile, snapshotFile);
            }

            // Runs before compression. If it throws, nothing has been uploaded and the finally
            // block finds no compressed file to keep.
            DatabaseFile.verifyIntegrity(snapshotFile);

            compressFile(snapshotFile, compressedFile);

            Date date = new Date();
            String deviceTag = "";

            try
            {
                deviceTag = GPersistentFursData.Get("backup").getElectronicDeviceId();

                if(deviceTag != null && !deviceTag.isEmpty())
                    deviceTag = deviceTag + "_";
                else
                    deviceTag = "";
            }
            catch(Exception e)
            {
                // Device tag could not be read. Fall back to the date stamp alone.
            }

            // Example: a device id of T1 gives "T1_" followed by eight yyyyMMdd digits in the
            // device's default time zone. An empty or unreadable id gives the eight digits alone.
            String datestamp = deviceTag + new SimpleDateFormat("yyyyMMdd").format(date);

            // The prefix may be empty, in which case every part goes into the flat folder.
            String folder = BackupFolder.uploadPrefix();
            List<String> chunkChecksums = new ArrayList<>();
            int partIndex = 0;

            try(FileInputStream fis = new FileInputStream(compressedFile))
            {
                byte[] buffer = new byte[CHUNK_SIZE];
                int bytesRead;

                // A read may return fewer bytes than the buffer even before the end. Each read
                // becomes one part whatever its length, and the checksums follow the same split.
                while((bytesRead = fis.read(buffer)) != -1)
                {
                    // A full read uses the buffer itself without a copy. This works because the
                    // chunk is encoded and hashed before the next read overwrites it.
                    byte[] chunk = bytesRead < buffer.length ? Arrays.copyOf(buffer, bytesRead) : buffer;

                    String base64Chunk;
                    // java.util.Base64 exists only from API 26 (O). The Android encoder with
                    // NO_WRAP gives the same single-line text.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        base64Chunk = Base64.getEncoder().encodeToString(chunk);
                    else
                        base64Chunk = android.util.Base64.encodeToString(chunk, android.util.Base64.NO_WRAP);

                    // Example: with an empty folder and datestamp "T1_" plus digits, the first
                    // part is "T1_" plus the digits plus "part0.bak".
                    String partPath = folder + datestamp + "part" + partIndex + ".bak";
                    uploadWithRetry(partPath, base64Chunk);

                    // Only the first part probes whether the prefix folder keeps what is written,
                    // and only while BackupFolder has recorded no outcome. On false, folder
                    // becomes empty, so this part is uploaded again to the flat folder and every
                    // later part and the manifest follow it.
                    if(partIndex == 0 && !folder.isEmpty() && !BackupFolder.established())
                    {
                        Boolean readBack = readsBack(partPath, base64Chunk);

                        if(Boolean.TRUE.equals(readBack))
                        {
                            BackupFolder.record(true);
                        }
                        else if(Boolean.FALSE.equals(readBack))
                        {
                            BackupFolder.record(false);

                            folder = "";
                            partPath = datestamp + "part" + partIndex + ".bak";
                            uploadWithRetry(partPath, base64Chunk);
                        }
                        // null means the read-back failed with an I/O error, so the probe is left open.
                    }

                    // The hash is taken over the raw gzip bytes, not the Base64 text, because
                    // Restore hashes the decoded bytes of each part.
                    chunkChecksums.add(sha256Hex(chunk));
                    partIndex++;
                }
            }

            // LinkedHashMap keeps this key order in the JSON. Restore reads only "parts" and
            // "checksums"; totalSize is the compressed length.
            Map<String, Object> manifest = new LinkedHashMap<>();
            manifest.put("parts", partIndex);
            manifest.put("checksums", chunkChecksums);
            manifest.put("totalSize", compressedFile.length());
            manifest.put("compressed", true);
            // The manifest goes into the same folder the parts ended up in, which may be the flat
            // one after a failed probe.
            accessor.UploadWithOverwrite(folder + datestamp + "_manifest.json", GsonProvider.get().toJson(manifest));

            // The furs data and the settings go into the flat folder under the device tag, never
            // under the folder prefix.
            final String furs = GPersistentString.Get("PREF_FURS_DATA");
            if(!furs.isEmpty())
                accessor.UploadWithOverwrite(deviceTag + "furs.json", furs);

            // The device settings are uploaded together as one JSON file; on restore
            // each key is applied only if it is present in the file.
            Map<String, String> settings = new LinkedHashMap<>();
            settings.put("header", GPersistentString.Get("persistInvoiceHeaderContent"));
            settings.put("footer", GPersistentString.Get("persistInvoiceFooterContent"));
            settings.put("INTEGRACIJA_ELLYPOS", GPersistentString.Get("INTEGRACIJA_ELLYPOS"));
            settings.put("ELLYPOS_URL", GPersistentString.Get("ELLYPOS_URL"));
            settings.put("TERMINAL_ID", GPersistentString.Get("TERMINAL_ID"));
            settings.put("ECR_ID", GPersistentString.Get("ECR_ID"));
            settings.put("ECR_SECRET", GPersistentString.Get("ECR_SECRET"));
            settings.put("TIMEOUT", GPersistentString.Get("TIMEOUT"));
            settings.put("ELLYPOS_NACIN_PLACILA", GPersistentString.Get("ELLYPOS_NACIN_PLACILA"));
            settings.put("printer", GPersistentString.Get("printer"));
            settings.put("printer_name", GPersistentString.Get("printer_name"));
            // This value comes from OwnTouchscreenLayout, not a plain key, and Restore hands it
            // back through OwnTouchscreenLayout.restore.
            settings.put("PREF_TOUCHSCREEN_OWN_LAYOUT", OwnTouchscreenLayout.stored());
            settings.put("klavzula_94_zddv", GPersistentString.Get("klavzula_94_zddv"));
            accessor.UploadWithOverwrite(deviceTag + "settings.json", GsonProvider.get().toJson(settings));

            // From here on the backup counts as uploaded, so no local copy of the
            // compressed file is kept.
            cloudSuccess = true;

            // A failure from here on still throws out of Backup, but the compressed file is then
            // deleted instead of being kept locally.
            final String tableNamesJson = GPersistentString.Get("TABLE_IDX_TO_TABLE_NAME2");
            if(!tableNamesJson.isEmpty())
                accessor.UploadWithOverwrite(deviceTag + "table_names.json", tableNamesJson);

            final String seznamKomentarjev = GPersistentString.Get("PRESET_COMMENTS_LIST");
            if(!seznamKomentarjev.isEmpty())
                accessor.UploadWithOverwrite(deviceTag + "seznam_komentarjev.json", seznamKomentarjev);

            final String touchscreenSifrantJson = TouchscreenSifrantStore.storedJson();
            // The shared layout carries no device tag, so each device that uploads it replaces the
            // same file. It is skipped while the own layout is on.
            if(!touchscreenSifrantJson.isEmpty() && !OwnTouchscreenLayout.isOn())
                accessor.UploadWithOverwrite("touchscreen_sifrant.json", touchscreenSifrantJson);
        }
        finally
        {
            if(snapshotFile.exists())
                snapshotFile.delete();

            // The local copy keeps the same file name, so it replaces any earlier local copy. Its
            // own errors are swallowed so they don't replace the exception already leaving the try
            // block. If the failure came before compression, there is no compressed file and no
            // copy.
            if(!cloudSuccess && compressedFile.exists())
            {
                try
                {
                    File localBackupDir = new File(ctx.getFilesDir(), "backup");
                    if(!localBackupDir.exists())
                        localBackupDir.mkdirs();

                    File localBackupFile = new File(localBackupDir, compressedFile.getName());
                    copyFile(compressedFile, localBackupFile);
                }
                catch(Exception e)
                {
                    // Failed to save local backup
                }
            }

            // After a failed upload the compressed file stays in the cache until the next Backup
            // deletes it at the start.
            if(cloudSuccess && compressedFile.exists())
                compressedFile.delete();
        }
    }

    /**
     * pathToFile is the base name of one backup. Throws when a listed part is missing or a
     * checksum differs. pos.db is overwritten before the integrity and schema checks run.
     */
    public void Restore(String pathToFile) throws Exception
    {
        // The folder under which the parts of this backup live. It is empty for a backup
        // that has been written into the flat folder. The settings file, the furs file and
        // the table names file always stay in the flat folder of the cloud.
        final String backupFolder = BackupFolder.of(pathToFile);
        List<String> filesInList = BackupFolder.list(accessor, backupFolder);
        // When the backup already lives in the flat folder, its listing is reused instead of
        // listing again.
        final List<String> flatFiles = backupFolder.isEmpty() ? filesInList : BackupFolder.list(accessor, "");

        ArrayList<String> backupParts = new ArrayList<>();
        String baseName = pathToFile;

        for(String file : filesInList)
        {
            // Any .bak name that starts with the base name is taken as a part of this backup. For
            // example, base X matches Xpart0.bak and Xpart1.bak.
            if(file.startsWith(baseName) && file.endsWith(".bak"))
                backupParts.add(file);
        }

        // Sorting by part number puts part10 after part9; plain string order would put it before
        // part2. Names without a number (-1) sort first, and equal numbers fall back to string
        // order.
        Collections.sort(backupParts, new Comparator<String>()
        {
            @Override
            public int compare(String s1, String s2)
            {
                int idx1 = partIndexOf(s1), idx2 = partIndexOf(s2);

                if(idx1 != idx2) return Integer.compare(idx1, idx2);

                return s1.compareTo(s2);
            }
        });

        // Whether this manifest exists selects the checked gzip path or the older plain Base64
        // path below.
        String manifestPath = baseName + "_manifest.json";
        boolean hasManifest = false;
        for(String f : filesInList)
        {
            if(f.equals(manifestPath))
            {
                hasManifest = true;
                break;
            }
        }

        String targetDbPath = ctx.getDatabasePath("pos.db").getAbsolutePath();

        // The database must be released before any restore step writes over its file.
        DatabaseFile.releaseForOverwrite(ctx);

        if(hasManifest)
        {
            String manifestContent = accessor.DownloadFile(manifestPath);
            Type type = new TypeToken<Map<String, Object>>() {}.getType();
            Map<String, Object> manifestData = GsonProvider.get().fromJson(manifestContent, type);

            // Verify SHA-256 checksums from manifest
            @SuppressWarnings("unchecked")
            List<String> expectedChecksums = (List<String>) manifestData.get("checksums");
            // If "parts" is absent or not a number, the count of listed parts is used. For
            // example, three listed parts means parts 0 to 2 are expected.
            int expectedParts = manifestData.get("parts") instanceof Number
                    ? ((Number) manifestData.get("parts")).intValue() : backupParts.size();

            // Index the cloud's parts by their real part number, so that the order in
            // which the cloud listed them does not matter.
            Map<Integer, String> partsByNumber = new HashMap<>();
            // If two names share a number, the later one in sorted order, which is the greater
            // string, overwrites the earlier one.
            for(String partFile : backupParts)
                partsByNumber.put(partIndexOf(partFile), partFile);

            // A part that is missing is not to be replaced: the finished file would be
            // anyone's guess, so the restore is refused instead.
            List<String> orderedParts = new ArrayList<>();
            // Parts numbered at or above expectedParts are ignored.
            for(int index = 0; index < expectedParts; index++)
            {
                String partFile = partsByNumber.get(index);

                if(partFile == null)
                    throw new Exception("Backup is incomplete: manifest lists " + expectedParts + " parts but part " + index + " is missing");

                orderedParts.add(partFile);
            }

            File tmpCompressed = new File(ctx.getCacheDir(), "restore_temp.db.gz");
            if(tmpCompressed.exists()) tmpCompressed.delete();

            try
            {
                try(FileOutputStream fos = new FileOutputStream(tmpCompressed))
                {
                    // Parts are written in part order, not in the order the cloud listed them.
                    for(int i = 0; i < orderedParts.size(); i++)
                    {
                        String chunk = accessor.DownloadFile(orderedParts.get(i));

                        byte[] decoded;
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            decoded = Base64.getDecoder().decode(chunk);
                        else
                            decoded = android.util.Base64.decode(chunk, android.util.Base64.DEFAULT);

                        // The checksum is matched by position i, which equals the part number
                        // here. With no checksum list, or a shorter one, the remaining parts are
                        // written unchecked.
                        if(expectedChecksums != null && i < expectedChecksums.size())
                        {
                            String actualChecksum = sha256Hex(decoded);
                            String expected = expectedChecksums.get(i);

                            if(!actualChecksum.equals(expected))
                                throw new Exception("Checksum mismatch on " + orderedParts.get(i) + " (part " + i + "): expected " + expected + ", got " + actualChecksum);
                        }

                        fos.write(decoded);
                    }
                }

                // A checksum mismatch throws before this point, so the gunzip only starts after
                // every part has been checked. It writes straight over pos.db.
                decompressFile(tmpCompressed, new File(targetDbPath));
            }
            finally
            {
                // The temporary file is removed on both success and failure.
                if(tmpCompressed.exists())
                    tmpCompressed.delete();
            }
        }
        else
        {
            // Without a manifest, the Base64 texts of all parts are joined in sorted order and
            // decoded as one. The bytes are written straight to pos.db with no gunzip step.
            StringBuilder content = new StringBuilder();

            for(String file : backupParts)
                content.append(accessor.DownloadFile(file));

            base64ToFile(content.toString(), targetDbPath);
        }

        // Both checks run on the file already in place, after it has been overwritten.
        DatabaseFile.verifyIntegrity(new File(targetDbPath));
        DatabaseFile.verifySchema(new File(targetDbPath));

        final String flatBaseName = BackupFolder.bare(baseName);

        // The device tag is the bare name of this backup without its trailing date stamp.
        // Each file is looked for under its current name first and under its older name
        // after that. If neither is there, there is simply nothing to restore.
        final String deviceTag = flatBaseName.replaceAll("\\d{8}$", "");

        // Example: a flat base name of "T1_" plus eight digits gives the tag "T1_", so
        // T1_furs.json is looked for first, then the base name plus "_furs.json". A base name of
        // the eight digits alone gives an empty tag and plain furs.json.
        String fursFile = findFile(flatFiles, deviceTag + "furs.json", flatBaseName + "_furs.json");

        if(fursFile != null)
        {
            String fursData = accessor.DownloadFile(fursFile);
            // The data is stored under a separate RESTORED key, not written back into
            // PREF_FURS_DATA.
            GPersistentString.Set("PREF_FURS_DATA_RESTORED", fursData);
        }

        String settingsFile = findFile(flatFiles, deviceTag + "settings.json", flatBaseName + "_settings.json");

        if(settingsFile != null)
        {
            Type type = new TypeToken<Map<String, String>>() {}.getType();
            Map<String, String> s = GsonProvider.get().fromJson(accessor.DownloadFile(settingsFile), type);

            if(s != null)
            {
                // A key that is absent from the file leaves the current value on the device
                // untouched.
                if(s.containsKey("header"))
                    GPersistentString.Set("persistInvoiceHeaderContent", s.get("header"));
                if(s.containsKey("footer"))
                    GPersistentString.Set("persistInvoiceFooterContent", s.get("footer"));
                if(s.containsKey("INTEGRACIJA_ELLYPOS"))
                    GPersistentString.Set("INTEGRACIJA_ELLYPOS", s.get("INTEGRACIJA_ELLYPOS"));
                if(s.containsKey("ELLYPOS_URL"))
                    GPersistentString.Set("ELLYPOS_URL", s.get("ELLYPOS_URL"));
                if(s.containsKey("TERMINAL_ID"))
                    GPersistentString.Set("TERMINAL_ID", s.get("TERMINAL_ID"));
                if(s.containsKey("ECR_ID"))
                    GPersistentString.Set("ECR_ID", s.get("ECR_ID"));
                if(s.containsKey("ECR_SECRET"))
                    GPersistentString.Set("ECR_SECRET", s.get("ECR_SECRET"));
                if(s.containsKey("TIMEOUT"))
                    GPersistentString.Set("TIMEOUT", s.get("TIMEOUT"));
                if(s.containsKey("ELLYPOS_NACIN_PLACILA"))
                    GPersistentString.Set("ELLYPOS_NACIN_PLACILA", s.get("ELLYPOS_NACIN_PLACILA"));
                if(s.containsKey("printer"))
                    GPersistentString.Set("printer", s.get("printer"));
                if(s.containsKey("printer_name"))
                    GPersistentString.Set("printer_name", s.get("printer_name"));
                if(s.containsKey("klavzula_94_zddv"))
                    GPersistentString.Set("klavzula_94_zddv", s.get("klavzula_94_zddv"));
                // This runs before the isOn check below, so a restored setting decides whether the
                // shared layout gets fetched.
                if(s.containsKey("PREF_TOUCHSCREEN_OWN_LAYOUT"))
                    OwnTouchscreenLayout.restore(s.get("PREF_TOUCHSCREEN_OWN_LAYOUT"));
            }
        }

        String tableNamesFile = findFile(flatFiles, deviceTag + "table_names.json", flatBaseName + "_table_names.json");

        if(tableNamesFile != null)
        {
            final String tableNamesJson = accessor.DownloadFile(tableNamesFile);
            // An empty download is skipped so the stored value is not cleared.
            if(tableNamesJson != null && !tableNamesJson.isEmpty())
                GPersistentString.Set("TABLE_IDX_TO_TABLE_NAME2", tableNamesJson);
        }

        String seznamKomentarjevFile = findFile(flatFiles, deviceTag + "seznam_komentarjev.json", flatBaseName + "_seznam_komentarjev.json");

        if(seznamKomentarjevFile != null)
        {
            final String seznamKomentarjev = accessor.DownloadFile(seznamKomentarjevFile);
            if(seznamKomentarjev != null && !seznamKomentarjev.isEmpty())
                GPersistentString.Set("PRESET_COMMENTS_LIST", seznamKomentarjev);
        }

        // The own layout must not be touched: its file is not uploaded during a backup.
        if(OwnTouchscreenLayout.isOn())
            return;

        // The shared layout is fetched through TouchscreenSifrantSync and saved only when it was
        // read. Otherwise the stored layout stays as it is.
        TouchscreenSifrantSync.ServerLayout serverLayout = TouchscreenSifrantSync.fetch(accessor);
        if(serverLayout.wasRead())
            TouchscreenSifrantStore.save(serverLayout.layout);
    }

    // Looks for a file under its current name first and under its older name after that.
    // A file with the current name wins if they are both there.
    private static String findFile(List<String> flatFiles, String preferred, String legacy)
    {
        for(String file : flatFiles)
            if(file.equals(preferred)) return file;

        for(String file : flatFiles)
            if(file.equals(legacy)) return file;

        // null means neither name is in the list, and each caller then skips that file.
        return null;
    }

    // A part is stored as ...part0.bak, ...part1.bak and so on. The number right after the last
    // "part" is the part number. A name that does not contain one gives -1.
    private static int partIndexOf(String partFile)
    {
        // The last occurrence is used, so a "part" inside the tag or folder is passed over. For
        // example, "apart_Xpart3.bak" gives 3.
        int start = partFile.lastIndexOf("part");

        if(start < 0) return -1;

        start += "part".length();
        int end = start;

        while(end < partFile.length() && Character.isDigit(partFile.charAt(end)))
            end++;

        // A name such as "Xpart.bak" has no digits after "part" and gives -1.
        if(end == start) return -1;

        try
        {
            return Integer.parseInt(partFile.substring(start, end));
        }
        catch(NumberFormatException e)
        {
            // A digit run too long for an int also gives -1, so such a part sorts with the
            // unnumbered names.
            return -1;
        }
    }

    // Checks whether the folder keeps what was written into it, by comparing the beginning
    // (at most 64 characters) of the uploaded part with what is read back.
    private Boolean readsBack(String partPath, String base64Chunk)
    {
        try
        {
            // This downloads the path that was just uploaded.
            String written = accessor.DownloadFile(partPath);

            if(written == null || written.isEmpty())
                return false;

            // A chunk shorter than 64 characters is compared whole. For example, a chunk of 10
            // characters compares all 10.
            String head = base64Chunk.substring(0, Math.min(64, base64Chunk.length()));
            return written.startsWith(head);
        }
        catch(IOException e)
        {
            // A network error says nothing about the folder. The probe is left open.
            return null;
        }
        catch(Exception e)
        {
            // Any failure other than I/O counts as the folder not keeping the data.
            return false;
        }
    }

    private void uploadWithRetry(String path, String data) throws Exception
    {
        Exception lastError = null;

        // Example: the first attempt fails and waits 1 s, the second fails and waits 2 s, the
        // third fails and the method throws with the last error as the cause.
        for(int attempt = 0; attempt < MAX_UPLOAD_RETRIES; attempt++)
        {
            try
            {
                accessor.UploadWithOverwrite(path, data);
                return;
            }
            catch(Exception e)
            {
                lastError = e;
                if(attempt < MAX_UPLOAD_RETRIES - 1)
                    Thread.sleep((attempt + 1) * 1000L); // 1s, 2s
            }
        }

        throw new Exception("Upload failed after " + MAX_UPLOAD_RETRIES + " retries: " + path, lastError);
    }

    private void compressFile(File src, File dst) throws IOException
    {
        try(FileInputStream fis = new FileInputStream(src);
            GZIPOutputStream gzos = new GZIPOutputStream(new FileOutputStream(dst)))
        {
            byte[] buffer = new byte[8192];
            int len;

            // Closing the GZIP stream at the end of the try block writes the gzip trailer, so dst
            // is complete only after the block exits.
            while((len = fis.read(buffer)) > 0)
                gzos.write(buffer, 0, len);
        }
    }

    private void decompressFile(File src, File dst) throws IOException
    {
        // Opening the output stream truncates the existing target, here pos.db, before any data is
        // read.
        try(GZIPInputStream gzis = new GZIPInputStream(new FileInputStream(src));
            FileOutputStream fos = new FileOutputStream(dst))
        {
            byte[] buffer = new byte[8192];
            int len;

            while((len = gzis.read(buffer)) > 0)
                fos.write(buffer, 0, len);
        }
    }

    private String sha256Hex(byte[] data) throws Exception
    {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(data);

        StringBuilder hex = new StringBuilder();
        // The 32-byte digest becomes 64 lowercase hex characters, and Restore compares it with the
        // manifest string case-sensitively.
        for(byte b : hash)
            hex.append(String.format("%02x", b));

        return hex.toString();
    }

    private void base64ToFile(String content, String targetFile) throws IOException
    {
        byte[] decoded;

        // The java.util basic decoder rejects line breaks, while the Android DEFAULT decoder skips
        // them.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            decoded = Base64.getDecoder().decode(content);
        else
            decoded = android.util.Base64.decode(content, android.util.Base64.DEFAULT);

        try(FileOutputStream fos = new FileOutputStream(targetFile))
        {
            fos.write(decoded);
        }
    }

    private void copyFile(File src, File dst) throws IOException
    {
        // dst is truncated and overwritten if it exists.
        try(FileInputStream in = new FileInputStream(src);
            FileOutputStream out = new FileOutputStream(dst))
        {
            byte[] buffer = new byte[8192];
            int len;

            while((len = in.read(buffer)) > 0)
                out.write(buffer, 0, len);
        }
    }
}
