package it.upmap.upmap.ui.components;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Locale;

/**
 * Lists the recorded videos of a folder off the main thread, newest first, and hands them to the
 * listener on the main thread. The thumbnails are made by the list adapter from each file.
 */
public class AsyncVideoRetrieveTask extends AsyncTask<File, Void, VideoFile[]> {

    private static final String[] VIDEO_EXTENSIONS = {".mp4", ".3gp", ".webm", ".mkv", ".mov"};

    public interface OnAsyncVideoRetrieve {
        void onVideoListRetrieved(VideoFile[] videos);
    }

    private final OnAsyncVideoRetrieve mListener;

    public AsyncVideoRetrieveTask(OnAsyncVideoRetrieve listener) {
        mListener = listener;
    }

    @Override
    protected VideoFile[] doInBackground(File... dirs) {
        if (dirs == null || dirs.length == 0 || dirs[0] == null || !dirs[0].isDirectory()) {
            return new VideoFile[0];
        }

        File[] files = dirs[0].listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile() && !file.isHidden() && isVideo(file.getName());
            }
        });
        if (files == null) {
            return new VideoFile[0];
        }

        VideoFile[] videos = new VideoFile[files.length];
        for (int i = 0; i < files.length; i++) {
            videos[i] = new VideoFile(files[i]);
        }
        // VideoFile orders the newest first
        Arrays.sort(videos);
        return videos;
    }

    @Override
    protected void onPostExecute(VideoFile[] videos) {
        if (mListener != null) {
            mListener.onVideoListRetrieved(videos != null ? videos : new VideoFile[0]);
        }
    }

    private static boolean isVideo(String name) {
        String lowerName = name.toLowerCase(Locale.ROOT);
        for (String extension : VIDEO_EXTENSIONS) {
            if (lowerName.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }
}
