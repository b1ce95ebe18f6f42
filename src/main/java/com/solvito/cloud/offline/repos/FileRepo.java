/*
 * Manages the app's folder tree on external storage and the JSON, text and zip files stored in it.
 * The constructor fixes the app-level folders. setUserPath and then setCurrentProjectPath fill in
 * the static per-user and per-project paths, and the init methods create those folders on disk, so
 * the calls must come in that order. Questionnaire archives are unpacked into versioned folders,
 * and later calls read header.json, q.json, default.json and the review survey files from them to
 * build rows for a review list. Every path field is static, so all instances share one set of
 * paths and the latest call to any setter wins.
 */
package com.solvito.cloud.offline.repos;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Environment;
import android.util.Log;

import com.solvito.cloud.offline.Test;
import com.solvito.cloud.offline.models.Column;
import com.solvito.cloud.offline.models.Project;
import com.solvito.cloud.offline.utilities.JsonHelper;
import com.solvito.cloud.offline.utilities.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileRepo
{
    /**
     * Static, so every FileRepo shares these paths; the constructor and the two setters overwrite
     * them for all instances.
     */
    public static String PATH_LOGS;

    public static String PATH_APP_ROOT;
    public static String PATH_BACKUP;
    public static String PATH_ENGINE;

    public static String PATH_USER_BACKUP;
    public static String PATH_PROJECT_BACKUP;


    /**
     * Both stay null until setUserPath and setCurrentProjectPath run; concatenating a null here
     * produces the literal text "null" in every path built from it.
     */
    public static String PATH_CURRENT_USER;
    public static String PATH_CURRENT_PROJECT;

    public static String PATH_TEMP;

    public static String PATH_MEDIA;
    public static String PATH_MEDIA_LIVE;
    public static String PATH_MEDIA_TEST;
    public static String PATH_MEDIA_REVIEW;


    public static String PATH_DATA;
    public static String PATH_DATA_LIVE;
    public static String PATH_DATA_TEST;

    //Review
    public static String PATH_REVIEW;

    //Samples
    public static String PATH_SAMPLES;

    //Questionnaire
    public static String PATH_QUESTIONNAIRE;

    //Columns
    public static String PATH_COLUMNS;
    public static String PATH_COLUMNS_SURVEY;
    public static String PATH_COLUMNS_SAMPLE;
    public static String PATH_COLUMNS_SELECTED;

    public boolean external = true;
    private Context mContext;
    /**
     * Set in the constructor; getRootDirectory and getRootPath only re-read external storage when
     * these are null.
     */
    public File rootDirectory;
    public String rootPath;
    /**
     * Filled by bindReviewData from header.json; it lists the answer keys copied into each review
     * row.
     */
    public List<String> headerList;
    /**
     * Reset and set only by getHeadersFromJson and read through hasCategoryForReview, so it
     * reflects the last header file read.
     */
    boolean hasCategory = false;

    /**
     * Resolves the external storage root and derives the app-level paths; the backup folder sits
     * inside the logs folder, not beside it.
     */
    public FileRepo(Context context)
    {
        mContext = context;
        rootDirectory = Environment.getExternalStorageDirectory();
        rootPath = rootDirectory.getPath();

        PATH_APP_ROOT = rootPath + File.separator + "CanvasApp/";
        PATH_LOGS = PATH_APP_ROOT + "logs";
        PATH_ENGINE = PATH_APP_ROOT + "engine";
        PATH_BACKUP = PATH_LOGS + File.separator + ".backup";
    }

    /**
     * mkdir creates only the last path segment, so the order matters: root before logs, and logs
     * before its .backup child.
     */
    public void initAppDirectory()
    {
        createDirectoryIfNotExists(PATH_APP_ROOT);
        createDirectoryIfNotExists(PATH_LOGS);
        createDirectoryIfNotExists(PATH_ENGINE);
        createDirectoryIfNotExists(PATH_BACKUP);
    }

    /**
     * Lazily re-reads the external storage path if rootPath was cleared; it does not recompute the
     * static PATH_* values.
     */
    public String getRootPath()
    {
        if (rootPath != null)
        {
            return rootPath;
        }
        else
        {
            rootDirectory = Environment.getExternalStorageDirectory();
            rootPath = rootDirectory.getPath();

            return rootPath;
        }
    }

    public File getRootDirectory()
    {
        if (rootDirectory != null)
        {
            return rootDirectory;
        }
        else
        {
            rootDirectory = Environment.getExternalStorageDirectory();
            return rootDirectory;
        }
    }

    /**
     * Needs PATH_APP_ROOT and PATH_BACKUP, so a FileRepo must have been constructed first; for
     * user "u" it gives ".../CanvasApp/u" and ".../logs/.backup/u".
     */
    public void setUserPath(String username)
    {
        PATH_CURRENT_USER = PATH_APP_ROOT + username;
        PATH_USER_BACKUP = PATH_BACKUP + File.separator + username;
    }

    /**
     * Must follow setUserPath, because both project roots are appended to the user paths; for GUID
     * "g" the project root becomes ".../CanvasApp/<user>/g".
     */
    public void setCurrentProjectPath(String projectGUID)
    {
        PATH_PROJECT_BACKUP = PATH_USER_BACKUP + File.separator + projectGUID;
        PATH_CURRENT_PROJECT = PATH_CURRENT_USER + File.separator + projectGUID;


        // Data, Media and Column each get their own subtrees, and Review is nested under Data
        // rather than under the project root.
        PATH_DATA = PATH_CURRENT_PROJECT + File.separator + "Data";
        PATH_DATA_LIVE = PATH_DATA + "/LIVE";
        PATH_DATA_TEST = PATH_DATA + "/TEST";

        PATH_SAMPLES = PATH_CURRENT_PROJECT + File.separator + "Samples";

        PATH_TEMP = PATH_CURRENT_PROJECT + File.separator + "Temp";

        PATH_MEDIA = PATH_CURRENT_PROJECT + File.separator + "Media";
        PATH_MEDIA_LIVE = PATH_MEDIA + File.separator + "LIVE";
        PATH_MEDIA_TEST = PATH_MEDIA + File.separator + "TEST";
        PATH_MEDIA_REVIEW = PATH_MEDIA + File.separator + "REVIEW";

        PATH_REVIEW = PATH_DATA + File.separator + "Review";

        PATH_QUESTIONNAIRE = PATH_CURRENT_PROJECT + File.separator + "Questionnaire";

        PATH_COLUMNS = PATH_CURRENT_PROJECT + File.separator + "Column";
        PATH_COLUMNS_SURVEY = PATH_COLUMNS + File.separator + "surveyTree.json";
        PATH_COLUMNS_SAMPLE = PATH_COLUMNS + File.separator + "sampleTree.json";
        PATH_COLUMNS_SELECTED = PATH_COLUMNS + File.separator + "column_selector.json";


    }

    /**
     * Must run after setUserPath and initAppDirectory, since each mkdir needs an existing parent
     * folder.
     */
    public void initUserRootDirectory()
    {
        createDirectoryIfNotExists(PATH_CURRENT_USER);
        createDirectoryIfNotExists(PATH_USER_BACKUP);
    }

    /**
     * Must run after initUserRootDirectory, because the project backup folder is created inside
     * the user backup folder; each parent below is created before its children for the same
     * reason.
     */
    public void initProjectDirectories(boolean isSample)
    {
//<editor-fold desc="Backup">
        createDirectoryIfNotExists(PATH_PROJECT_BACKUP);
//</editor-fold>

//<editor-fold desc="Data">
        createDirectoryIfNotExists(PATH_CURRENT_PROJECT);

        createDirectoryIfNotExists(PATH_DATA);
        createDirectoryIfNotExists(PATH_DATA_LIVE);
        createDirectoryIfNotExists(PATH_DATA_TEST);
        createDirectoryIfNotExists(PATH_QUESTIONNAIRE);

        createDirectoryIfNotExists(PATH_TEMP);
        createDirectoryIfNotExists(PATH_REVIEW);

        createDirectoryIfNotExists(PATH_MEDIA);
        createDirectoryIfNotExists(PATH_MEDIA_LIVE);
        createDirectoryIfNotExists(PATH_MEDIA_TEST);
        createDirectoryIfNotExists(PATH_MEDIA_REVIEW);



        // Each column file is seeded with "[]" only when it is missing, so a selection saved
        // earlier is kept across calls.
        createDirectoryIfNotExists(PATH_COLUMNS);
        if(!isFileExists(PATH_COLUMNS_SURVEY))
        {
            writeToFile(PATH_COLUMNS_SURVEY, "[]");
        }
        if(!isFileExists(PATH_COLUMNS_SAMPLE))
        {
            writeToFile(PATH_COLUMNS_SAMPLE, "[]");
        }
        if(!isFileExists(PATH_COLUMNS_SELECTED))
        {
            writeToFile(PATH_COLUMNS_SELECTED, "[]");
        }
//</editor-fold>

//<editor-fold desc="Sample">
        if (isSample)
        {
            createDirectoryIfNotExists(PATH_SAMPLES);
        }
//</editor-fold>


    }

    /**
     * Uses a single-level mkdir and ignores its result, so a missing parent leaves the folder
     * uncreated without any error.
     */
    public void createDirectoryIfNotExists(String path)
    {
        File CAPI_directory = new File(path);
        if (!CAPI_directory.exists())
        {
            CAPI_directory.mkdir();
        }
    }

    /**
     * folderName is taken relative to the storage root; a missing folder or a plain file makes
     * File.list return null, and that gives an empty list.
     */
    public List<String> list(String folderName)
    {
        List<String> listOfFileNames = new ArrayList<String>();
        File foldertoRead = new File(rootPath + File.separator + folderName);

        String[] files = foldertoRead.list();

        if (files == null || files.length == 0)
        {
            return listOfFileNames;
        }

        for (int i = 0; i < files.length; i++)
        {
            listOfFileNames.add(files[i]);
        }

        return listOfFileNames;
    }

    /**
     * Returns null after logging when the file is missing, unreadable or not a JSON array.
     */
    public JSONArray readJSONArray(String path)
    {
        JSONArray data = null;
        try
        {
            File fileToRead = new File(path);
            FileInputStream stream = null;
            String jsonString;

            try
            {
                stream = new FileInputStream(fileToRead);
                FileChannel fc = stream.getChannel();
                // Maps the whole file read-only and decodes it with the platform default charset,
                // unlike readJSONObject, which decodes as UTF-8.
                MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
                jsonString = Charset.defaultCharset().decode(bb).toString();
            }
            finally
            {
                if(stream != null)
                    stream.close();
            }
            // Parsing happens after the stream is closed, so a parse error is logged by the outer
            // catch and null is returned.
            data = new JSONArray(jsonString);
        }
        catch (Exception e)
        {
            Logger.e(mContext,"readJsonArray",e.toString());
        }
        return data;
    }

    /**
     * Returns null for a missing file. Lines are joined without separators, so a newline inside a
     * JSON string value is lost.
     */
    public JSONObject readJSONObject(String path)
    {
        JSONObject data = null;
        BufferedReader dataToRead = null;
        String jsonString = null;
        File fileToRead;

        try
        {
            try
            {
                fileToRead = new File(path);
                if (fileToRead.exists())
                {
                    dataToRead =
                            new BufferedReader(new InputStreamReader( new FileInputStream(fileToRead), "UTF-8"));
                }
                else
                {
                    return data;
                }

                StringBuilder tempJsonString = new StringBuilder();
                String tempString;
                // If dataToRead were never opened, the exception falls through to the fallback
                // branch below.
                while ((tempString = dataToRead.readLine()) != null)
                {
                    tempJsonString.append(tempString);
                }
                jsonString = tempJsonString.toString();
                data = new JSONObject(jsonString);
            }
            catch (Exception e)
            {
                // Fall back to converting the raw content before parsing
                Test test = new Test();
                // The fallback passes the raw text, which may still be null, to Test and parses
                // whatever it returns as an object.
                jsonString = test.convertStringToObject(jsonString);
                data = new JSONObject(jsonString);
            }
        }
        finally
        {
            try
            {
                if (dataToRead != null)
                {
                    dataToRead.close();
                }
            }
            catch (Exception ex)
            {
                Logger.e(mContext,"readJsonObject",ex.toString());
            }
            // Returning here discards any failure from the fallback parse
            return data;
        }
    }

    /**
     * Unlike writeToFile, this path is relative to the storage root; an existing file is left
     * unchanged.
     */
    public void createFile(String path)
    {

        File file = new File(rootPath + File.separator + path);
        try
        {
            if (!file.exists())
            {
                file.createNewFile();
            }
        }
        catch (Exception e)
        {
            Logger.e(mContext,"While creating file", e.toString());
        }
    }

    /**
     * An empty content string is only logged and the file is neither created nor truncated. Any
     * other content replaces the whole file, because the writer opens with append set to false.
     */
    public void writeToFile(String path, String content)
    {
        if (content.isEmpty())
        {
            Logger.v(mContext,"Write To File", content);
        }
        else
        {
            FileWriter fw = null;
            try
            {
                File file = new File(path);
                if (!file.exists())
                {
                    file.createNewFile();
                }
                fw = new FileWriter(file, false);
                fw.write(content);
            }
            catch (Exception e)
            {
                Logger.e(mContext,"Write To File",e.toString());
            }
            finally
            {
                if (fw != null)
                {
                    try
                    {
                        fw.close();
                    }
                    catch (Exception e)
                    {
                        Logger.e(mContext,"Write To File",e.toString());
                    }
                }
            }
        }
    }

    /**
     * The boolean result of File.delete is ignored; a non-empty folder passed here stays in place.
     */
    public void deleteFile(String path)
    {
        File file = new File(path);
        file.delete();
    }

    /**
     * Path is relative to the storage root. Only direct children are deleted and the folder itself
     * is kept; a child folder that still has contents stays, because File.delete removes only
     * empty folders.
     */
    public void deleteDirectory(String path)
    {
        File dir = new File(rootPath + File.separator + path);

        if (dir.isDirectory())
        {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++)
            {
                new File(dir, children[i]).delete();
            }
        }
    }

    /**
     * Takes an absolute path. It removes direct children and then the folder, and the folder
     * removal succeeds only if every child was removed first.
     */
    public void deleteFullDirectory(String path)
    {
        File dir = new File(path);

        if (dir.isDirectory())
        {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++)
            {
                new File(dir, children[i]).delete();
            }
            dir.delete();
        }
    }

    /**
     * True for folders as well as files, since File.exists does not tell them apart.
     */
    public boolean isFileExists(String path)
    {
        File file = new File(path);
        return file.exists();
    }

    public boolean checkMediaFile(String path)
    {
        File file = new File(path);
        return file.exists();
    }

    /**
     * Stores the stream as "<fileName>.zip" inside path and also closes the caller's stream. Copy
     * errors are logged and swallowed, while errors from flush or close propagate as IOException.
     */
    public void saveFile(InputStream stream, String path, String fileName) throws IOException
    {
        BufferedOutputStream output = null;
        BufferedInputStream input = null;

        try
        {
            input = new BufferedInputStream(stream);

            File file = new File(path, fileName + ".zip");
            if (!file.exists())
            {
                file.createNewFile();
            }
            output = new BufferedOutputStream(new FileOutputStream(path + File.separator + fileName + ".zip"));

            // Transfer bytes from the inputstream to the outputstream
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = input.read(buffer)) != -1)
            {
                output.write(buffer, 0, bytesRead);
            }
        }
        catch (Exception e)
        {
            Logger.e(mContext,"saveFile",e.toString());
        }
        finally
        {
            // Close the streams
            if (output != null)
            {
                output.flush();
                output.close();
            }
            if (input != null)
            {
                input.close();
            }
            if (stream != null)
            {
                stream.close();
            }
        }
    }

    /**
     * Unpacks the archive into PATH_QUESTIONNAIRE/<querVersion> and returns true only after every
     * entry is written. On any failure the version folder is deleted and false is returned.
     */
    public boolean unzip(String path, int querVersion)
    {
        ZipInputStream zin = null;
        BufferedInputStream bin = null;
        boolean response = false;

        // The version folder is created before the existence check, so a missing archive returns
        // false and leaves an empty folder behind.
        String currentQuesDir = PATH_QUESTIONNAIRE + File.separator + querVersion;
        createDirectoryIfNotExists(currentQuesDir);

        try
        {
            if (isFileExists(path)) {

                zin = new ZipInputStream(new FileInputStream(path));
                bin = new BufferedInputStream(zin);

                ZipEntry ze;
                try {
                    while ((ze = zin.getNextEntry()) != null) {

                        if (ze.isDirectory()) {

                            // Each entry name is resolved through entryFile, so a name that
                            // resolves outside the version folder raises IOException and triggers
                            // cleanup.
                            File unzipFile = entryFile(currentQuesDir, ze.getName());
                            if (!unzipFile.isDirectory()) {
                                unzipFile.mkdirs();
                            }

                        }
                        else {

                            String filePath = entryFile(currentQuesDir, ze.getName()).getPath();

                            File fileName = new File(filePath);
                            if (!fileName.exists()) {
                                fileName.createNewFile();
                            }

                            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(filePath, false));

                            byte[] b = new byte[2048];
                            int c;
                            try {
                                // Reads through bin, which wraps zin, at most 1024 bytes at a time
                                // into the 2048-byte buffer; -1 marks the end of the current
                                // entry.
                                while ((c = bin.read(b, 0, 1024)) >= 0)
                                {
                                    bufferedOutputStream.write(b, 0, c);

                                }
                                zin.closeEntry();
                            } catch (Exception e) {
                                // A failure while copying one entry is logged here and ends the
                                // extraction, so the method cleans up and returns false.
                                Logger.e(mContext,"Unzip exception",e.toString());
                                throw e;
                            } finally {
                                bufferedOutputStream.close();
                            }
                        }
                    }
                    // Reached only when the loop ends normally, so a partial extraction never
                    // reports true.
                    response = true;
                } catch (Exception e) {

                    Logger.e(mContext,"Unzip exception",e.toString());
                    deleteFullDirectory(currentQuesDir);
                    response = false;
                } finally {

                    // Both streams are closed here; the outer catch logs any close error, deletes
                    // the folder and returns false.
                    zin.close();
                    bin.close();
                }
            }
        }
        catch (Exception e)
        {
            Logger.e(mContext,"Unzip exception",e.toString());
            deleteFullDirectory(currentQuesDir);
            response = false;
        }
        return response;
    }

    /**
     * Unlike createDirectoryIfNotExists, this creates every missing parent folder as well.
     */
    private static void mkdirs(String outdir,String path) {
        File d = new File(outdir, path);
        if( !d.exists() )
            d.mkdirs();
    }
    /**
     * Returns everything before the last separator, e.g. "a/b/c.txt" gives "a/b"; a name without a
     * separator gives null.
     */
    private static String dirpart(String name)
    {
        int s = name.lastIndexOf( File.separatorChar );
        return s == -1 ? null : name.substring( 0, s );
    }

    /**
     * Resolves name under baseDir and compares canonical paths, so "..", "." and symbolic links
     * are resolved before the check. With base "/q/3", name "a/b.json" passes, while "../x"
     * resolves to "/q/x" and throws IOException.
     */
    private static File entryFile(String baseDir, String name) throws IOException
    {
        File base = new File(baseDir);
        File target = new File(base, name);
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // Appending the separator keeps a sibling such as "/q/30" from matching the prefix "/q/3".
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator))
        {
            throw new IOException("Zip entry outside of destination: " + name);
        }
        return target;
    }

    /**
     * Unpacks every entry under destination and propagates any error. Nothing already written is
     * removed on failure, unlike the version-folder overload.
     */
    public void unzip(String source, String destination) throws IOException
    {

        ZipInputStream zin = null;
        BufferedInputStream bin = null;

        if (!isFileExists(source))
        {
            throw new FileNotFoundException();
        }

        zin = new ZipInputStream(new FileInputStream(source));
        bin = new BufferedInputStream(zin);
        try
        {
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null)
            {
                String path = ze.getName();
                if (ze.isDirectory())
                {
                    // The returned File is discarded; the call only validates the name before
                    // mkdirs creates the folder.
                    entryFile(destination, path);
                    mkdirs(destination, path);
                }
                else
                {

                    // normalize the path separators
                    path = path.replace('\\', File.separatorChar);
                    File outFile = entryFile(destination, path);
                    // Runs after the backslash replacement, so "a\b\c.txt" yields the parent "a/b"
                    // on Android, and a top-level file yields null and needs no folder.
                    String dir = dirpart(path);
                    if (dir != null)
                        mkdirs(destination, dir);

                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(outFile));

                    byte[] b = new byte[2048];
                    int c;
                    try
                    {
                        // Same copy loop as the other unzip: up to 1024 bytes per read until the
                        // entry's end marker -1.
                        while ((c = bin.read(b, 0, 1024)) >= 0)
                        {
                            bufferedOutputStream.write(b, 0, c);

                        }
                        zin.closeEntry();
                    }
                    finally
                    {
                        bufferedOutputStream.close();
                    }
                }
            }
        }
        finally
        {

            zin.close();
            bin.close();
        }
    }

    /**
     * Both arguments are relative to the storage root, and only the last folder of destDirectory
     * is created. Errors are logged rather than thrown, except a failure to close the archive.
     */
    public void unzipMedia(String zipFilePath, String destDirectory) throws IOException
    {

        String destinationPath = rootPath + File.separator + destDirectory;
        String filePath = rootPath + File.separator + zipFilePath;

        File destDir = new File(destinationPath);
        if (!destDir.exists())
        {
            destDir.mkdir();
        }
        ZipInputStream zipIn = null;
        try
        {
            zipIn = new ZipInputStream(new FileInputStream(filePath));
            ZipEntry entry = zipIn.getNextEntry();
            // iterates over entries in the zip file
            while (entry != null)
            {
                int extensionStartIndex = entry.getName().lastIndexOf('.');
                // Every entry is given a "jpg" extension whatever its real type, e.g. "img/a.png"
                // becomes "img/a.jpg". A name without a dot gives index -1, so substring(0, 0)
                // leaves just "jpg".
                String fileName = entry.getName().substring(0, extensionStartIndex + 1) + "jpg";
                String entryPath = entryFile(destinationPath, fileName).getPath();
                if (!entry.isDirectory())
                {
                    // if the entry is a file, extracts it
                    extractFile(zipIn, entryPath);
                }
                else
                {
                    // if the entry is a directory, make the directory
                    File dir = new File(entryPath);
                    dir.mkdir();
                }
                zipIn.closeEntry();
                entry = zipIn.getNextEntry();
            }
        }
        catch (Exception e)
        {
            Logger.e(mContext,"unzip Media",e.toString());
        }
        finally
        {
            if (zipIn != null)
            {
                zipIn.close();
            }
        }
    }

    /**
     * Copies the rest of the current zip entry to filePath and always closes the output file; the
     * caller closes the entry itself.
     */
    private void extractFile(ZipInputStream zipIn, String filePath) throws IOException
    {
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath));
        byte[] bytesIn = new byte[4096];
        int read = 0;
        try
        {
            while ((read = zipIn.read(bytesIn)) != -1)
            {
                bos.write(bytesIn, 0, read);
            }
        }
        finally
        {
            bos.close();
        }
    }

    /**
     * Path is relative to the storage root. It returns 0 for a missing or empty folder and
     * otherwise the largest entry name read as an integer, e.g. "3", "10", "7" gives 10. A
     * non-numeric name throws NumberFormatException.
     */
    public int getLatestVersion(String path)
    {
        int i = 0;
        File dir = new File(rootPath + File.separator + path);
        File[] files = dir.listFiles();

        if (files == null || files.length == 0)
        {
            return i;
        }


        // Starts from the first entry and keeps whichever name parses larger, so the listing order
        // does not affect the result.
        File latestVersionFile = files[0];
        for (int j = 1; j < files.length; j++)
        {
            if (Integer.parseInt(latestVersionFile.getName()) < Integer.parseInt(files[j].getName()))
            {
                latestVersionFile = files[j];
            }
        }
        i = Integer.parseInt(latestVersionFile.getName());
        return i;
    }

    /**
     * Returns questionnaire variables from q.json marked ShowOnPlayer "true", mapped to their
     * Type; a missing file gives an empty map.
     */
    public HashMap getHeaders(String ProjectName, int QuerVersion, String userName)
    {
        HashMap<String, String> hashMap = new HashMap<>();
        // The file sits under
        // Splash/<user>/Projects/<project>/Questionnaire/<version>/project/questionnaire, relative
        // to the storage root.
        if (isFileExists(rootPath + File.separator + "Splash/" + userName + "/Projects/" + ProjectName + "/Questionnaire/" + QuerVersion + "/project/questionnaire/q.json"))
        {
            JSONObject jsonObject = readJSONObject(rootPath + File.separator + "Splash/" + userName + "/Projects/" + ProjectName + "/Questionnaire/" + QuerVersion + "/project/questionnaire/q.json");
            Map<String, Object> hashmap = new HashMap<>();
            try
            {
                hashmap = JsonHelper.toMap(jsonObject);
            }
            catch (Exception e)
            {
                Log.e(">>>>>>>xxxxx", e.toString());
            }

            // If toMap failed, the loop runs over the empty map and the method returns no headers.
            for (Map.Entry<String, Object> entry : hashmap.entrySet())
            {
                Object entryValue = entry.getValue();
                HashMap<String, Object> variable = (HashMap<String, Object>) entryValue;
                // Each top-level value must be a map holding both keys; a missing key makes
                // toString throw a NullPointerException, which is not caught here.
                String showOnPlayer = variable.get("ShowOnPlayer").toString();
                String type = variable.get("Type").toString();
                if ("true".equals(showOnPlayer))
                {
                    hashMap.put(entry.getKey(), type);
                }

                Log.i("object", entryValue.toString());
            }
        }
        return hashMap;
    }

    /**
     * Builds one row map per review survey file whose respondent ID is valid in the database. Each
     * row holds the survey's ID, UniqueID, a coloured status dot, its creation time, its
     * questionnaire version, and the answer for each header variable.
     */
    public List<HashMap<String, Object>> bindReviewData(Project project, Context context)
    {
        String folderpath = "Splash/" + project.Username + "/Projects/" + project.ProjectName + "/Review/Surveys/";
        String defaultFolderPath = "Splash/" + project.Username + "/Projects/" + project.ProjectName + "/Questionnaire/" + project.CurrentQreVersion + "/project/questionnaire/default.json";
        // Lists the survey files in the project's Review/Surveys folder, relative to the storage
        // root.
        List<String> fileList = list(folderpath);
        List<HashMap<String, Object>> hashMapList = new ArrayList<>();

        DBRepo dbRepo = DBRepo.getInstance(context);

        List<String> validReviewRespondent = dbRepo.getValidReviewRespondent(project.ProjectGUID, project.Username);

        // Must run before hasCategoryForReview, because getHeadersFromJson resets and sets the
        // flag that decides whether default.json is loaded.
        headerList = getHeadersFromJson(project.ProjectName, project.CurrentQreVersion, project.Username);
        JSONObject defaultObject = null;
        // default.json is read only when some header is a single- or multiple-choice variable,
        // since only those answers are turned into option labels.
        if (hasCategoryForReview())
        {
             defaultObject = readJSONObject(rootPath + File.separator + defaultFolderPath);
        }

        JSONObject obj;
        if (!fileList.isEmpty())
        {
            int i = 0;
            for (String file : fileList)
            {
                // The respondent ID is the file name up to its first dot, e.g. "42.json" checks
                // "42" against the list from DBRepo.
                if (validReviewRespondent.contains(file.split("\\.")[0]))
                {
                    i++;
                    HashMap<String, Object> hashMap = new HashMap<>();
                    try
                    {
                        obj = readJSONObject(rootPath + File.separator + folderpath + file);
                        hashMap.put("SurveyID", obj.getInt("ID"));
                        hashMap.put("UniqueID", obj.getString("UniqueID"));
                        // A 20 by 20 dot: yellow for NotDone, red for DoneFailure, and green for
                        // any other status.
                        ShapeDrawable oval = new ShapeDrawable(new OvalShape());
                        oval.setIntrinsicHeight(20);
                        oval.setIntrinsicWidth(20);
                        if (obj.getString("BackCheckStatus").equals("NotDone"))
                        {
                            oval.getPaint().setColor(Color.YELLOW);
                        }
                        else if (obj.getString("BackCheckStatus").equals("DoneFailure"))
                        {
                            oval.getPaint().setColor(Color.RED);
                        }
                        else
                        {
                            oval.getPaint().setColor(Color.GREEN);
                        }
                        hashMap.put("Status",oval);
                        hashMap.put("CreatedOn", obj.getString("CreatedOn"));
                        hashMap.put("Version", obj.getInt("QuestionnaireVersion"));

                        // Each header must exist in Answers with a Value; otherwise the JSON
                        // getter throws and the rest of this row's headers are skipped.
                        if (!headerList.isEmpty())
                        {
                            JSONObject ans = obj.getJSONObject("Answers");
                            for (String header : headerList)
                            {
                                JSONObject answer = ans.getJSONObject(header);
                                String value = answer.get("Value").toString();
                                if (defaultObject != null)
                                {
                                    JSONObject optionsObject = defaultObject.getJSONObject(header).getJSONObject("Options");
                                    if (optionsObject.length() > 0)
                                    {
                                        // The stored value is used as the key into the variable's
                                        // Options, and the row shows that option's
                                        // Labels.VariableText instead of the raw value.
                                        value = optionsObject.getJSONObject(value).getJSONObject("Labels").get("VariableText").toString();
                                    }
                                }

                                hashMap.put(header, value);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        Logger.e(context, "bindReview", e.toString());
                    }
                    // Added even after an exception, so a row can hold only the fields set before
                    // the failure.
                    hashMapList.add(hashMap);
                }

            }
        }
        return hashMapList;
    }

    /**
     * Reflects only the most recent call to getHeadersFromJson.
     */
    private boolean hasCategoryForReview()
    {
        return hasCategory;
    }

    /**
     * Returns the keys of header.json in the JSONObject's iteration order and sets hasCategory
     * when any value is a choice type; a missing file gives an empty list.
     */
    public List<String> getHeadersFromJson(String ProjectName, int QuerVersion, String userName)
    {
        // Cleared first so that a previous project's choice headers do not carry over.
        hasCategory = false;
        String variable;
        String type;
        List<String> headers = new ArrayList<>();
        String filePath = rootPath + File.separator + "Splash/" + userName + "/Projects/" + ProjectName + "/Questionnaire/" + QuerVersion + "/header.json";

        if (isFileExists(filePath))
        {
            JSONObject jsonObject = readJSONObject(filePath);
            for (Iterator<?> keys = jsonObject.keys(); keys.hasNext(); )
            {
                try
                {
                    variable = (String) keys.next();
                    type = jsonObject.getString(variable);
                    headers.add(variable);

                    // Compared in lower case, so "SingleChoice" and "MULTIPLECHOICE" both count.
                    if(type.toLowerCase().equals("singlechoice") || type.toLowerCase().equals("multiplechoice"))
                    {
                        hasCategory = true;
                    }
                }
                catch (Exception e)
                {
                    Logger.e(mContext,"readJsonHeader",e.toString());
                }
            }
        }

        return headers;
    }

    /**
     * Counts direct entries, folders included, under a folder relative to the storage root; a
     * missing folder counts as 0.
     */
    public int checkFilesPresent(String path)
    {
        int no_Of_Files = 0;
        File folderToRead = new File(rootPath + File.separator + path);

        File[] files = folderToRead.listFiles();

        if (files != null)
        {
            no_Of_Files = files.length;
        }

        return no_Of_Files;
    }

    /**
     * Returns the file's whole text, each line ending in "\n". An empty file or a read error gives
     * "".
     */
    public String readFile(String path)
    {
        String dataToRead = "";
        BufferedReader br = null;
        try
        {
            // FileReader decodes with the platform default charset, and the path is used as given,
            // not joined to the storage root.
            br = new BufferedReader(new FileReader(path));
            String line = "";
            while ((line = br.readLine()) != null)
            {
                dataToRead += line + "\n";
            }
            return dataToRead;

        }
        catch (IOException e)
        {
            Logger.e(mContext,"Read File",e.toString());
        }
        finally
        {
            if (br != null)
            {
                try
                {
                    br.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return dataToRead;
    }

    /**
     * Ensures the selection file exists, then maps each element to a Column. A missing key gives a
     * NullPointerException, which the JSONException catch does not handle.
     */
    public List<Column> getSelectedColumns()
    {
        List<Column> columns = new ArrayList<>();

//<editor-fold desc="Get Columns Content">
        if(!isFileExists(PATH_COLUMNS_SELECTED))
        {
            writeToFile(PATH_COLUMNS_SELECTED, "[]");
        }

        JSONArray jsonArray = readJSONArray(PATH_COLUMNS_SELECTED);
        try
        {
            // If readJSONArray returned null, the outcome depends on JsonHelper, which receives
            // that null directly.
            List<HashMap> list = JsonHelper.toList(jsonArray);
            for (HashMap obj : list)
            {
                Column column = new Column();

                column.VariableName = obj.get("VariableName").toString();
                column.VariableText = obj.get("VariableText").toString();
                column.QuesGUID = obj.get("QuesGUID").toString();
                column.VariableType = obj.get("VariableType").toString();

                columns.add(column);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
//</editor-fold>

        return columns;
    }

    /**
     * Type 2 selects the survey column file and 3 selects the sample file; any other value returns
     * a new empty JSONObject without touching disk.
     */
    public JSONObject getAllColumns(int type)
    {
        JSONObject object;

        String path = null;
        // A missing file is seeded with "[]" before it is read, mirroring initProjectDirectories.
        if(2 == type)
            path = PATH_COLUMNS_SURVEY;
        else if(3 == type)
            path = PATH_COLUMNS_SAMPLE;

        if(path == null)
        {
            object = new JSONObject();
        }
        else
        {
            if(!isFileExists(path))
            {
                writeToFile(path,"[]");
            }
            object = readJSONObject(path);
        }

        return object;
    }

    /**
     * Joins each Column's toString with ", " inside brackets, so two columns give "[a, b]" and an
     * empty list gives "[]".
     */
    public void setSelectedColumns(List<Column> columns) throws Exception
    {
        String content = "[";
        int columnSize = columns.size();
        for (int i = 0; i < columnSize; i++)
        {
            content = content + columns.get(i).toString();

            if(i != columnSize-1)
            {
                content = content + ", ";
            }
        }
        content = content + "]";

        // Seeds the file only when it is missing; the next write then replaces its whole content.
        if(!isFileExists(PATH_COLUMNS_SELECTED))
        {
            writeToFile(PATH_COLUMNS_SELECTED, "[]");
        }

        writeToFile(PATH_COLUMNS_SELECTED, content);


    }

    /**
     * Reads surveyproperties.json from the given questionnaire version folder, or returns an empty
     * object when that file is absent.
     */
    public JSONObject getSurveyProperties(int version) throws JSONException
    {
        String surveyProp = PATH_QUESTIONNAIRE + File.separator + version + File.separator + "surveyproperties.json";
        if (isFileExists(surveyProp))
        {
            return readJSONObject(surveyProp);
        }
        else
        {
            return new JSONObject();
        }
    }

    /**
     * True only when the engine folder exists and has at least one entry.
     */
    public boolean isEnginePresent()
    {
        File dir = new File(PATH_ENGINE);
        return dir.exists() && dir.list().length > 0;
    }

    /**
     * Both paths are used as given, not joined to the storage root, and the result of renameTo is
     * not checked.
     */
    public void move(String sourcePath, String destPath) throws IOException
    {
        File src = new File(sourcePath);
        File dest = new File(destPath);
        src.renameTo(dest);
    }

    /**
     * Moves each direct child into destDir under the same name, then deletes srcDir, which
     * succeeds only if it is empty by then.
     */
    public void moveFiles(String srcDir, String destDir ) {
        File src = new File(srcDir);
        File[] files = src.listFiles();

        for ( int i = 0; i < files.length; ++i ) {
            files[i].renameTo(new File(destDir + File.separator + files[i].getName() ) );
        }
        src.delete();
    }

    /**
     * Adds every file under dir2zip to the caller's stream, recursing into subfolders; the caller
     * opens, finishes and closes zos. Folders with no files add no entries.
     */
    public void zipDir(String dir2zip, ZipOutputStream zos) throws IOException
    {
        File zipDir = new File(dir2zip);
        String[] dirList = zipDir.list();
        byte[] readBuffer = new byte[2156];
        int bytesIn = 0;

        for(int i=0; i<dirList.length; i++)
        {
            File f = new File(zipDir, dirList[i]);
            if(f.isDirectory())
            {
                String filePath = f.getPath();
                // Recursion passes the child's full path, so entries in nested folders keep their
                // whole prefix as well.
                zipDir(filePath, zos);
                continue;
            }
            FileInputStream fis = new FileInputStream(f);

            try
            {
                // The entry name is the file's path as built from dir2zip, e.g. "/sdcard/x/a.txt"
                // when dir2zip is "/sdcard/x", not a name relative to that folder.
                ZipEntry anEntry = new ZipEntry(f.getPath());
                zos.putNextEntry(anEntry);
                while ((bytesIn = fis.read(readBuffer)) != -1)
                {
                    zos.write(readBuffer, 0, bytesIn);
                }
            }
            finally
            {
                fis.close();
            }
        }
    }


    /**
     * Copies the app's database file apkDB into the logs folder as apkDB.db3, replacing any
     * earlier copy; errors propagate to the caller.
     */
    public void exportDatabase() throws IOException
    {
        File data = Environment.getDataDirectory();
        FileChannel source = null;
        FileChannel destination = null;
        try
        {
            // Resolved against Environment.getDataDirectory, giving <data
            // dir>/data/<package>/databases/apkDB.
            String currentDBPath = "/data/" + mContext.getPackageName() + "/databases/apkDB";
            String backupDBPath = PATH_LOGS + File.separator + "apkDB.db3";
            File currentDB = new File(data, currentDBPath);
            File backupDB = new File(backupDBPath);

            source = new FileInputStream(currentDB).getChannel();
            destination = new FileOutputStream(backupDB).getChannel();
            // A single transferFrom call that asks for the whole source size, starting at the
            // beginning of the destination.
            destination.transferFrom(source, 0, source.size());

        }
        finally
        {
            if (source != null)
            {
                source.close();
            }
            if (destination != null)
            {
                destination.close();
            }
        }
    }

}
