/*
 * Lists video files as rows showing the file name without its extension, the formatted size and
 * the last-modified date. Each row's SmartImageView gets a VideoThumbnail, whose getBitmap builds
 * a micro thumbnail from the file's path. The array is held as passed in, and a null array counts
 * as an empty list.
 */
package it.upmap.upmap.ui.components.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.loopj.android.image.SmartImage;
import com.loopj.android.image.SmartImageView;

import it.upmap.upmap.R;
import it.upmap.upmap.ui.components.VideoFile;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.VideoViewHolder> {
    /**
     * Abbreviated month, two-digit day and four-digit year; Locale.ROOT keeps the month names the
     * same whatever the device locale.
     */
    private static final String dateFormatPattern = "MMM dd, yyyy";
    private Context mContext;
    /**
     * Held by reference, not copied; null is allowed and getItemCount reports 0 for it.
     */
    private VideoFile[] mVideos;
    private SimpleDateFormat dateFormat;


    public VideoListAdapter(Context context, VideoFile[] values) {
        this.mContext = context;
        this.mVideos = values;
        // One formatter is built here and reused for every bind instead of creating one per row.
        this.dateFormat = new SimpleDateFormat(dateFormatPattern, Locale.ROOT);
    }

    public class VideoViewHolder extends RecyclerView.ViewHolder {
        private TextView mTextViewVideoTitle;
        private TextView mTextViewVideoInfo;
        private SmartImageView mImageViewVideoThumbnail;

        public VideoViewHolder(View itemView) {
            super(itemView);
            mImageViewVideoThumbnail = (SmartImageView) itemView.findViewById(R.id.imageView_videoThumbnail);
            mTextViewVideoTitle = (TextView) itemView.findViewById(R.id.textView_videoTitle);
            mTextViewVideoInfo = (TextView) itemView.findViewById(R.id.textView_videoInfo);
        }
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.fragment_profile_video_gallery_list_row, parent, false);

        VideoViewHolder holder = new VideoViewHolder(itemView);

        return holder;
    }

    @Override
    public void onBindViewHolder(VideoViewHolder holder, int position) {
        final VideoFile currentVideo = mVideos[position];

        File file = currentVideo.getFile();

        // Only existing regular files are shown; other entries clear the row.
        if (file != null && file.isFile()) {
            String name = FilenameUtils.removeExtension(file.getName());
            // Turns the byte count into a localized string with units, such as a value in KB or
            // MB.
            String size = Formatter.formatFileSize(mContext, file.length());
            Date date = new Date(file.lastModified());
            String dateToStr = dateFormat.format(date);

            holder.mTextViewVideoTitle.setText(name);
            holder.mTextViewVideoInfo.setText(String.format(Locale.ROOT, "%s - %s", size, dateToStr));
            // Sets the placeholder icon first so a recycled row does not keep the previous video's
            // picture while the thumbnail loads.
            holder.mImageViewVideoThumbnail.setImageResource(R.drawable.ic_movie_white_48dp);

            VideoThumbnail videoThumbnail = new VideoThumbnail(file);
            // SmartImageView gets the bitmap by calling VideoThumbnail.getBitmap.
            holder.mImageViewVideoThumbnail.setImage(videoThumbnail);

        } else {
            // Clears the text because a recycled holder would otherwise still show the previous
            // video's name and info.
            holder.mTextViewVideoTitle.setText("");
            holder.mTextViewVideoInfo.setText("");
            holder.mImageViewVideoThumbnail.setImageResource(R.drawable.ic_movie_white_48dp);
        }
    }

    @Override
    public int getItemCount() {
        if (mVideos != null) {
            return mVideos.length;
        } else {
            return 0;
        }
    }

    /**
     * Supplies the SmartImage bitmap for one video file by building a thumbnail from that file
     * instead of loading an image from a URL.
     */
    public class VideoThumbnail implements SmartImage {

        private File mCurrentVideo;

        public VideoThumbnail(File video) {
            this.mCurrentVideo = video;
        }

        @Override
        public Bitmap getBitmap(Context context) {
            // MICRO_KIND asks for the smallest square thumbnail kind. ThumbnailUtils returns null
            // when the video cannot be decoded.
            return ThumbnailUtils.createVideoThumbnail(mCurrentVideo.getAbsolutePath(),
                    MediaStore.Images.Thumbnails.MICRO_KIND);
        }

    }
}
