package it.upmap.upmap.core;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's folders and the files kept in them. The private folders are computed once by
 * initializeStorage (Service.init runs it at start), so every Storage instance shares them; the
 * shared folders (share, video) are on the external storage. Every folder path ends with a
 * separator.
 *
 * File types of saveFileToFileSystem: 1 images, 2 documents, 3 bundles, 4 share.
 */
public class Storage {
    private static final String TAG = Storage.class.getSimpleName();

    // folder of the bundled HTML content, copied from the assets at start
    private static final String WIRED_ASSET_FOLDER = "xonne_internal_pack";

    private static String sDirImages;
    private static String sDirPrivateImages;
    private static String sDirDocuments;
    private static String sDirBundles;
    private static String sDirWired;
    private static String sDirVideoImages;
    private static String sDirAppCache;
    private static String sDirTemporaryVideo;

    public Storage() {
    }

    /**
     * Computes and creates the app's folders, and copies the bundled HTML content into the wired
     * folder.
     */
    public void initializeStorage(Context context) {
        String files = withSeparator(context.getFilesDir().getAbsolutePath());
        String cache = withSeparator(context.getCacheDir().getAbsolutePath());

        sDirImages = files + "images" + File.separator;
        sDirPrivateImages = files + "private_images" + File.separator;
        sDirDocuments = files + "documents" + File.separator;
        sDirBundles = files + "bundles" + File.separator;
        sDirWired = files + "wired" + File.separator;
        sDirVideoImages = files + "video_images" + File.separator;
        sDirAppCache = cache;
        sDirTemporaryVideo = cache + "temporary_videos" + File.separator;

        String[] dirs = {sDirImages, sDirPrivateImages, sDirDocuments, sDirBundles, sDirWired,
                sDirVideoImages, sDirAppCache, sDirTemporaryVideo};
        for (String dir : dirs) {
            new File(dir).mkdirs();
        }

        copyAssetFolder(context.getAssets(), WIRED_ASSET_FOLDER, new File(sDirWired, WIRED_ASSET_FOLDER));
    }

    // Folders

    public String getDirImages() {
        return sDirImages;
    }

    public String getDirPrivateImages() {
        return sDirPrivateImages;
    }

    public String getDirWired() {
        return sDirWired;
    }

    public String getDirVideoImages() {
        return sDirVideoImages;
    }

    public String getDirAppCache() {
        return sDirAppCache;
    }

    /**
     * Folder where the camera writes its recordings before they are saved into the video folder.
     */
    public String getDirTemporaryVideo() {
        return sDirTemporaryVideo;
    }

    /**
     * The app's public folder on the external storage (shared images, videos).
     */
    public String getDirShare() {
        return withSeparator(Environment.getExternalStorageDirectory().getAbsolutePath()) + "UpMap" + File.separator;
    }

    /**
     * The saved videos, inside the share folder.
     */
    public String getDirVideo() {
        return getDirShare() + "Videos" + File.separator;
    }

    public void createVideoDirectory() {
        File dir = new File(getDirVideo());
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "Cannot create " + dir);
        }
    }

    /**
     * Deletes the camera's temporary recordings.
     */
    public void deleteTemporaryFileVideos() {
        if (sDirTemporaryVideo != null) {
            ClearDirectoryContent(sDirTemporaryVideo);
        }
    }

    /**
     * Deletes everything inside the folder and keeps the folder.
     */
    public void ClearDirectoryContent(String dir) {
        if (dir == null) return;
        File folder = new File(dir);
        if (folder.isDirectory()) {
            try {
                FileUtils.cleanDirectory(folder);
            } catch (IOException | IllegalArgumentException e) {
                Log.e(TAG, "Cannot clear " + dir + ": " + e.getMessage());
            }
        }
    }

    // Files

    /**
     * Moves a downloaded temporary file into the folder of its type under the given name.
     *
     * @return true when the file is in place
     */
    public boolean saveFileToFileSystem(File tmpFile, int type, String fileName) {
        String dir = getDirForType(type);
        if (dir == null || tmpFile == null || !tmpFile.exists() || fileName == null || fileName.length() == 0) {
            return false;
        }
        File destination = new File(dir, fileName);
        try {
            new File(dir).mkdirs();
            if (destination.exists()) {
                destination.delete();
            }
            FileUtils.moveFile(tmpFile, destination);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Cannot save " + fileName + ": " + e.getMessage());
            return false;
        }
    }

    public boolean documentExistsInFileSystem(String url) {
        return new File(getDocumentPath(url)).isFile();
    }

    public String getDocumentPath(String url) {
        return sDirDocuments + Utility.getFileNameFromUrl(url);
    }

    public boolean imageExistsInFileSystem(String url) {
        return new File(sDirImages + Utility.getFileNameFromUrl(url)).isFile();
    }

    /**
     * @param urlOrType the url of a downloaded bundle (remote) or the type of a bundled one
     */
    public boolean bundleExistsInFileSystem(String urlOrType, boolean remote) {
        return new File(getBundlePath(urlOrType, remote)).isFile();
    }

    /**
     * A downloaded bundle is kept in the bundles folder under its url's file name; the bundled
     * copy of a type is the HTML file named by the type in the wired folder.
     */
    public String getBundlePath(String urlOrType, boolean remote) {
        if (remote) {
            return sDirBundles + Utility.getFileNameFromUrl(urlOrType);
        } else {
            return sDirWired + urlOrType + ".html";
        }
    }

    // Private methods

    private String getDirForType(int type) {
        switch (type) {
            case 1: return sDirImages;
            case 2: return sDirDocuments;
            case 3: return sDirBundles;
            case 4: return getDirShare();
            default: return null;
        }
    }

    private static String withSeparator(String path) {
        return path.endsWith(File.separator) ? path : path + File.separator;
    }

    /**
     * Copies an asset folder (recursively) into the destination; nothing happens when the assets
     * have no such folder.
     */
    private static void copyAssetFolder(AssetManager assets, String assetPath, File destination) {
        try {
            String[] children = assets.list(assetPath);
            if (children == null || children.length == 0) {
                return;
            }
            destination.mkdirs();
            for (String child : children) {
                String childPath = assetPath + "/" + child;
                String[] grandChildren = assets.list(childPath);
                if (grandChildren != null && grandChildren.length > 0) {
                    copyAssetFolder(assets, childPath, new File(destination, child));
                } else {
                    InputStream in = assets.open(childPath);
                    OutputStream out = new FileOutputStream(new File(destination, child));
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                    in.close();
                    out.close();
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot copy the asset folder " + assetPath + ": " + e.getMessage());
        }
    }
}
