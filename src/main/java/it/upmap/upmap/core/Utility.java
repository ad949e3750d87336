package it.upmap.upmap.core;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.facebook.FacebookSdk;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.loopj.android.http.Base64;

import it.upmap.upmap.R;
import it.upmap.upmap.model.ProfileSettingItem;
import it.upmap.upmap.model.ProfileSettingItemValue;
import it.upmap.upmap.ui.CameraActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.io.FilenameUtils;

/**
 * Class containing a collection of useful static methods
 */

public class Utility
{

    public static Gson getGsonObject()
    {
        JsonDeserializer<Date> deserializer =
        new JsonDeserializer<Date>()
        {
            @Override
            public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
            {
                String jsonDate = json.getAsString();
                // A blank date string, or one that cannot be parsed, becomes the current time
                // instead of failing the whole document.
                if (jsonDate == null ||
                    jsonDate.isEmpty() ||
                    jsonDate.equals(""))
                {
                    return new Date();
                }
                // A fresh formatter is made on every call because SimpleDateFormat is not
                // thread-safe.
                SimpleDateFormat formatter = getISO8601DateFormatter();
                try
                {
                    return formatter.parse(jsonDate);
                } catch (ParseException e)
                {
                    e.printStackTrace();
                    return new Date();
                }
            }
        };

        // Date values are written in GMT, the zone that the 'Z' states and the deserializer reads.
        JsonSerializer<Date> serializer =
        new JsonSerializer<Date>()
        {
            @Override
            public JsonElement serialize(Date date, Type typeOfSrc, JsonSerializationContext context)
            {
                return new JsonPrimitive(convertDateToStringISO8601Formatted(date));
            }
        };

        GsonBuilder builder = new GsonBuilder();
        // The adapters registered next write and read Date values; this pattern is left to the
        // other date types.
        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        builder.excludeFieldsWithoutExposeAnnotation();
        builder.registerTypeAdapter(Date.class, deserializer);
        builder.registerTypeAdapter(Date.class, serializer);
        return builder.create();
    }

    /**
     * The second and third parameters are the output width and height. Only the scaled copy is
     * returned; the drawing on the new canvas does not reach the result.
     */
    public static Bitmap getScaledBitmap(Bitmap bitmap, int width, int height)
    {
        Bitmap output = Bitmap.createBitmap(width, height,
        Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Bitmap modifiedBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);

        canvas.drawBitmap(modifiedBitmap, (output.getWidth() - modifiedBitmap.getWidth()) / 2, 0, null);
        return modifiedBitmap;
    }

    /**
     * Calculates bitmap from a view object
     * @param v the view from which to calculate the bitmap image
     * @param width the expected width of the image
     * @param height the expected height of the image
     * @return the bitmap image
     */
    public static synchronized Bitmap loadBitmapFromView(View v, int width, int height)
    {
        // The drawing cache is turned on only long enough to copy it, and a scaled copy is made
        // because the cache bitmap can be reused once caching is turned off.
        v.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
        v.setDrawingCacheEnabled(true);
        Bitmap bitmap = v.getDrawingCache();
        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
        v.setDrawingCacheEnabled(false);
        return bitmap;
    }

    /**
     * same as loadBitmapFromView, but keeping the original size of the drawing cache
     * @param v the view from which to calculate the bitmap image
     * @return the bitmap image
     */
    public static synchronized Bitmap loadBitmapFromViewWithoutScaled(View v)
    {
        v.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
        v.setDrawingCacheEnabled(true);
        Bitmap bitmap = v.getDrawingCache();
        // Scaling to the same size is used to make an independent copy of the cache before it is
        // released.
        bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), false);
        v.setDrawingCacheEnabled(false);
        return bitmap;
    }

    /**
     * Creates a placeholder sequence used for SQL statements with param (getting e number of "?" separated by comas)
     * @param placeholdersTotalNumber the number of "?" elements
     * @return the SQL placeholder sequence
     */
    public static String createSQLQueryPlaceholders(int placeholdersTotalNumber)
    {
        // Zero or negative counts give an empty string. For n placeholders the text has 2n - 1
        // characters, e.g. 3 gives "?,?,?".
        if (placeholdersTotalNumber < 1)
        {
            return "";
        }

        StringBuilder queryPlaceholders = new StringBuilder(placeholdersTotalNumber * 2 - 1);

        queryPlaceholders.append("?");
        for (int i = 1; i < placeholdersTotalNumber; i++)
        {
            queryPlaceholders.append(",?");
        }

        return queryPlaceholders.toString();
    }

    /**
     * Sets a default loading dialog
     * @param context the current application context
     * @param message the message to set up in the alert
     */
    public static SweetAlertDialog getDefaultLoadingDialog(Context context, String message)
    {
        int colorBar = ContextCompat.getColor(context, R.color.black);
        int colorTitle = ContextCompat.getColor(context, R.color.black);

        SweetAlertDialog pDialog = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE);
        pDialog.getProgressHelper().setBarColor(colorBar);
        pDialog.setTitleText(message);
        // SweetAlert 1.3 has no title colour setter: the title view exists once the dialog is shown
        pDialog.setOnShowListener(d -> ((android.widget.TextView) pDialog.findViewById(cn.pedant.SweetAlert.R.id.title_text)).setTextColor(colorTitle));
        pDialog.setCancelable(false);
        return pDialog;
    }

    /**
     * When confirmed, the dialog starts the logout and then closes itself.
     */
    public static SweetAlertDialog getDefaultInvalidAuthDialog(final Context context)
    {
        final SweetAlertDialog pDialog = new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE);
        pDialog.setTitleText(context.getResources().getString(R.string.app_name));
        pDialog.setContentText(context.getString(R.string.dialog_failed_auth));
        pDialog.setConfirmText(context.getString(R.string.dialog_failed_button));
        pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener()
        {
            @Override
            public void onClick(SweetAlertDialog sDialog)
            {
                Service.getInstance().startLogOutOperations();
                pDialog.dismiss();
            }
        });

        return pDialog;
    }

    /**
     * sets a default popUp for message notifications
     * @param context the application context
     * @param view the view containing the SnackBar which let the message pop up
     * @param message message to show
     * @return the configured SnackBar
     */
    public static Snackbar getDefaultMessageDialog(Context context, View view, String message)
    {
        int color = ContextCompat.getColor(context, R.color.black);
        Snackbar messageBar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
        messageBar.getView().setBackgroundColor(color);
        return messageBar;
    }

    /**
     * play a notification sound
     */
    public static void ringtone()
    {
        try
        {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone ringtone = RingtoneManager.getRingtone(FacebookSdk.getApplicationContext(), uri);
            if (ringtone != null)
            {
                ringtone.play();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The trailing 'Z' is a literal, so the time zone must be fixed to GMT here to make the text
     * actually mean UTC.
     */
    private static SimpleDateFormat getISO8601DateFormatter()
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf;
    }

    public static String convertDateToStringISO8601Formatted(Date date)
    {
        SimpleDateFormat sdf = getISO8601DateFormatter();

        return sdf.format(date);
    }

    public static String convertDateToString(Date date, boolean includeTime)
    {
        String dateFormat = "yyyy/MM/dd";
        if (includeTime)
        {
            dateFormat += " HH:mm";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        return sdf.format(date);
    }

    /**
     * Convert a JSON date to the corresponding Date object
     * @param jsonDate JSON date to convert
     * @return the date object
     */
    public static Date convertStringToDate(String jsonDate)
    {
        // Returns null when the text does not match the UTC ISO-8601 pattern, so callers must
        // check the result.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

        Date parsedDate = null;
        try
        {
            parsedDate = sdf.parse(jsonDate);
        } catch (ParseException e)
        {
            e.printStackTrace();
        }
        return parsedDate;
    }

    public static String convertDateToStringRender(Date date)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy");
        return sdf.format(date);
    }

    /**
     * Opens the mail system to compose an email
     * @param emailAddress the recipient email address
     * @param message the email text
     * @param context the application context
     */
    public static void openMailIntent(String emailAddress, String message, Context context)
    {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        if (!isStringEmpty(emailAddress))
        {
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailAddress});
        }
        if (!isStringEmpty(message))
        {
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
        }
        context.startActivity(Intent.createChooser(emailIntent, null));
    }

    public static void openMailIntent(String emailAddress, String ccAddress, String emailSubject, String message, File file, Context context)
    {
        // The authority must match the FileProvider declared for the app, or getUriForFile throws.
        Uri shareUri = FileProvider.getUriForFile(context, "it.upmap.upmap.fileprovider", file);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("message/rfc822");
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
        sendIntent.putExtra(Intent.EXTRA_CC, new String[]{ccAddress});
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        sendIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
        Intent chooserIntent = Intent.createChooser(sendIntent, null);
        // The read grant lets the chosen mail app open the attachment; NEW_TASK lets this run from
        // a non-Activity context.
        chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooserIntent);
    }

    /**
     * Start the map application with a navigation to the specific coordinates
     * @param latitude latitude of the destination
     * @param longitude longitude of the destination
     * @param context the application context
     */
    public static void openMapIntent(double latitude, double longitude, Context context)
    {
        String urlPattern = "google.navigation:q=%f,%f";
        // The English locale makes %f use a dot as the decimal separator, because a comma would
        // break the coordinate pair.
        String url = String.format(Locale.ENGLISH, urlPattern, latitude, longitude);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(intent);
    }

    /**
     * Starts the phone intent with a specific phone number
     * @param phoneNumber the phone number
     * @param context the application context
     */
    public static void openPhoneIntent(String phoneNumber, Context context)
    {
        if (isStringEmpty(phoneNumber))
        {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phoneNumber));
        context.startActivity(intent);
    }

    public static void openExternalBrowser(String url, Context context)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
    }

    /**
     * Determines the phone total storage
     *
     * @return long total storage available in bytes
     */
    public static long getStorageInfoT()
    {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        // The block counts are widened to long before multiplying so large volumes do not overflow
        // int.
        long totalBytes = (long)stat.getBlockCount() * (long)stat.getBlockSize();
        return totalBytes;
    }

    /**
     * Determines the phone available / free space
     *
     * @return long free space available in bytes
     */
    public static long getStorageInfoA()
    {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        long availableBytes = (long)stat.getAvailableBlocks() * (long)stat.getBlockSize();
        return availableBytes;
    }

    /**
     * Determines the actual space used
     *
     * @return long used space in bytes
     */
    public static long getStorageInfoU()
    {
        StatFs statA = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        long availableB = (long)statA.getAvailableBlocks() * (long)statA.getBlockSize();

        StatFs statT = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        long totalB = (long)statT.getBlockCount() * (long)statT.getBlockSize();

        // Used space is the total minus the space still available to the app.
        return totalB - availableB;
    }

    /**
     * Formats byte in KB, MB, GB
     *
     * @param size Variable of bytes that needs to be converted
     *
     * @return Formatted size with the bytes, KB, MB or GB unit attached
     */
    public static String convertToSize(long size)
    {
        String ret = "";
        // The thresholds are 1000-based while the divisors are 1024-based, so 1023 bytes show as
        // "1.00KB" and 1000000 bytes as "976.56KB".
        if (size < 1000)
        {
            ret = Long.toString(size);
            ret += "bytes";
        }
        else if (size < 1024000)
        {
            float temp = (float)size / 1024;
            ret = String.format("%.2f", temp);
            ret += "KB";
        }
        else if (size < 1048576000)
        {
            float temp = (float)size / 1048576;
            ret = String.format("%.2f", temp);
            ret += "MB";
        }
        else
        {

            float temp = (float)size / 1073741824;
            ret = String.format("%.2f", temp);
            ret += "GB";
        }
        return ret;
    }

    /**
     * Convert an input string into the corresponding base64 representation
     * @param stringToConvert the string to be converted
     * @return the base64 string
     */
    public static String convertStringToBase64(String stringToConvert)
    {
        // Uses the platform default charset, and NO_WRAP keeps the result on one line with no line
        // breaks.
        byte[] data = stringToConvert.getBytes();
        String base64string = Base64.encodeToString(data, Base64.NO_WRAP);
        return base64string;
    }


    /**
     * Checks if a string is empty or null
     * @param stringToCheck the string to check
     * @return true if the string is null or empty, false otherwise
     */
    public static boolean isStringEmpty(String stringToCheck)
    {
        return stringToCheck == null || stringToCheck.equals("");
    }


    public static String getFileNameFromUrl(String urlString)
    {
        if (urlString == null ||
                !urlString.contains("/"))
        {
            return urlString;
        }
        // Returns the text after the last slash, which is empty when the URL ends with "/"; null
        // or slash-free input is returned unchanged.
        return urlString.substring(urlString.lastIndexOf('/') + 1);
    }


    public static String validateUrl(String urlString)
    {
        if (!urlString.startsWith("http://") && !urlString.startsWith("https://"))
        {
            urlString = "http://" + urlString;
        }
        return urlString;
    }

    public static String getFormattedDate(Date date)
    {
        DateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.ITALIAN);
        return dateFormat.format(date);
    }


    /**
     * Tells if a string corresponds to a correct e-mail address
     * @param target the string to check
     * @return true is the string is a correct e-mail address, false  otherwise
     */
    public static boolean isValidEmail(CharSequence target)
    {
        return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * check if password field is not empty
     * @param target password
     * @return true is is filled with a password, false if it is empty
     */
    public static boolean isPasswordNotEmpty(CharSequence target)
    {
        return !TextUtils.isEmpty(target);
    }


    /**
     * Hides the soft-keyboard from the activity screen
     * @param activity the activity for which we have to hide the keyboard
     */
    public static void closeKeyboard(Activity activity)
    {
        InputMethodManager inputManager = (InputMethodManager)
        activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        View currentFocus = activity.getCurrentFocus();
        if (currentFocus != null)
        {
            inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }

    /**
     * save the login token locally
     * @param token the login token
     */
    public static void saveUserLogin(String token)
    {
        SharedPreferences sharedPref = App.getSharedPreferences();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("loggedUserToken", token);
        editor.apply();
    }

    /**
     * method call when logging-out the user, delete the login token
     */
    public static void resetStoredToken()
    {
        SharedPreferences sharedPref = App.getSharedPreferences();
        SharedPreferences.Editor editor = sharedPref.edit();
        // Logout stores an empty string rather than removing the key, and isTokenAlreadySaved
        // treats empty as logged out.
        editor.putString("loggedUserToken", "");
        editor.apply();
    }

    /**
     * get the login token locally
     * @return the stored token, or an empty string if none
     */
    public static String getStoredToken()
    {
        SharedPreferences sharedPref = App.getSharedPreferences();
        return sharedPref.getString("loggedUserToken", "");
    }

    /**
     * check if the user is already logged
     * @return true of the user is already login, otherwise return false
     */
    public static boolean isTokenAlreadySaved()
    {
        SharedPreferences sharedPref = App.getSharedPreferences();
        String token = sharedPref.getString("loggedUserToken", "");
        return !TextUtils.isEmpty(token);
    }

    /**
     * get the locale language
     * @param addCountry set true if you want country code preceded by the language code
     * @return the language code and optionally the country code (if the locale language is en or it) with an hardcode exception for supported langs (it and en)
     */
    public static String getSystemLanguage(boolean addCountry)
    {
        String defaultLanguage = Locale.getDefault().getLanguage();
        String defaultCountry = Locale.getDefault().getCountry();

        // Only Italian and English are kept; any other language falls back to "en" while still
        // keeping the device country, e.g. "en-DE".
        if (defaultLanguage.equals("it") || defaultLanguage.equals("en"))
        {
            return addCountry ? defaultLanguage + "-" + defaultCountry : defaultLanguage;
        }
        else
        {
            return addCountry ? "en-"+ defaultCountry : "en";
        }
    }

    /**
     * get the device model name
     * @return the device model
     */
    public static String getDeviceModel()
    {
        return Build.MODEL;
    }

    public static int getDeviceWidth(Context context)
    {
        int width = -1;

        DisplayMetrics metrics = new DisplayMetrics();
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        width = metrics.widthPixels;

        return width;
    }

    /**
     * Copies the recorded video into the app's video folder, registers it in MediaStore, and
     * deletes the source. The callback runs on the UI thread.
     */
    public static void saveVideoIntoGallery(final CameraActivity activity,
                                            final String inputVideoPath,
                                            final CameraActivity.FileSavingCallback callback)
    {
        new AsyncTask<Void, Void, Boolean>()
        {
            @Override
            protected Boolean doInBackground(Void... voids)
            {
                boolean result = false;

                Storage storage = new Storage();
                File upMapFolder = new File(storage.getDirShare());
                File upMapVideosFolder = new File(storage.getDirVideo());

                // The parent share folder is not created here, so if it is missing the save fails.
                if (!upMapVideosFolder.exists())
                {
                    storage.createVideoDirectory();
                }

                if (upMapFolder.exists() && upMapFolder.isDirectory() &&
                        upMapVideosFolder.exists() && upMapVideosFolder.isDirectory())
                {
                    File inputVideoFile = new File(inputVideoPath);
                    String videoDisplayName = createVideoFileName();
                    File outputVideoFile = new File(upMapVideosFolder.getPath() + File.separator + videoDisplayName);

                    if (inputVideoFile.exists() && inputVideoFile.isFile())
                    {
                        // The streams are closed on a read or write error too
                        try (FileInputStream inputStream = new FileInputStream(inputVideoFile);
                             FileOutputStream outputStream = new FileOutputStream(outputVideoFile))
                        {
                            byte[] buf = new byte[1024];
                            int fileSize = 0;
                            int len;
                            // The byte count is an int, so files of 2 GB or more would overflow
                            // it.
                            while ((len = inputStream.read(buf)) > 0)
                            {
                                outputStream.write(buf, 0, len);
                                fileSize += len;
                            }
                            inputStream.close();
                            outputStream.close();

                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            retriever.setDataSource(outputVideoFile.getPath());
                            // Metadata is read from the copy after both streams are closed. A
                            // value the clip's metadata lacks stays empty in the media store.
                            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                            Integer videoDuration = duration == null ? null : Integer.valueOf(duration);
                            Integer videoWidth = width == null ? null : Integer.valueOf(width);
                            Integer videoHeight = height == null ? null : Integer.valueOf(height);
                            retriever.release();

                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                            values.put(MediaStore.Video.Media.TITLE, videoDisplayName);
                            values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
                            values.put(MediaStore.Video.Media.DISPLAY_NAME, FilenameUtils.removeExtension(outputVideoFile.getName()));
                            values.put(MediaStore.Video.Media.ALBUM, "UpMap Videos");
                            values.put(MediaStore.Video.Media.SIZE, fileSize);
                            values.put(MediaStore.Video.Media.WIDTH, videoWidth);
                            values.put(MediaStore.Video.Media.HEIGHT, videoHeight);
                            values.put(MediaStore.Video.Media.DURATION, videoDuration);
                            // From Android 10 the media store refuses a file path (_data) and files the entry by its name.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) values.put(MediaStore.Video.Media.DATA, outputVideoFile.getAbsolutePath());

                            activity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

                            // The source is deleted only after the copy is registered, so a
                            // failure before this point leaves the original in place.
                            inputVideoFile.delete();
                            result = true;
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }

                return result;
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                super.onPostExecute(result);

                if (callback != null)
                {
                    if (result)
                    {
                        callback.onSavingSuccess();
                    }
                    else
                    {
                        callback.onSavingFailure();
                    }
                }
            }
        }.execute();
    }

    private static String createVideoFileName()
    {
        // Names are unique only to the second, so two saves within the same second target the same
        // file.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(new Date());
        return "UpMap_" + timestamp + ".mp4";
    }

    /**
     * Returns only the permissions from APP_PERMISSIONS that are not yet granted, or an empty
     * array if all are.
     */
    public static String[] getPermissionsToAskFor(Activity activity)
    {
        List<String> permissionsList = new ArrayList<>();

        for (String permission : GlobalConstants.APP_PERMISSIONS)
        {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
            {
                permissionsList.add(permission);
            }
        }

        String[] permissionsToRequest = permissionsList.toArray(new String[permissionsList.size()]);
        return permissionsToRequest;
    }

    /**
     * This method check if the network is on or not
     *
     * @return Boolean
     */
    public static boolean isOnline(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // No active network, or one that is not connected, counts as offline.
        return netInfo != null && netInfo.isConnected();
    }

    public static void saveToSharedPreferences(@NonNull String key, String stringToSave)
    {
        SharedPreferences sharedPref = App.getSharedPreferences();
        // If the preferences are unavailable the value is dropped without notice.
        if (sharedPref != null)
        {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(key, stringToSave);
            editor.apply();
        }
    }

    public enum SpeedDetectionType
    {
        DEVICE, GPS
    }

    public static String currentUnitSpeedString() {
        String unit = "KM/H";

        // The loops never stop early, so if several matching items exist the last "1" wins; with
        // no match the metric unit is kept.
        for (ProfileSettingItem profileSettingItem: Service.getInstance().getProfileSettingFromStorage().items) {
            if (profileSettingItem.name.equalsIgnoreCase("profile_setting_unit_title")) {
                for (ProfileSettingItemValue itemValue: profileSettingItem.items) {
                    if (itemValue.name.equalsIgnoreCase("profile_setting_unit_item_anglo")) {
                        if (itemValue.value.equalsIgnoreCase("1")) {
                            unit = "MPH";
                        }
                    }
                }
            }
        }

        return unit;
    }

    public static long conversionValueSpeed (long value) {
        long migliVal = value;

        for (ProfileSettingItem profileSettingItem: Service.getInstance().getProfileSettingFromStorage().items) {
            if (profileSettingItem.name.equalsIgnoreCase("profile_setting_unit_title")) {
                for (ProfileSettingItemValue itemValue: profileSettingItem.items) {
                    if (itemValue.name.equalsIgnoreCase("profile_setting_unit_item_anglo")) {
                        if (itemValue.value.equalsIgnoreCase("1")) {
                            // Multiplying by 0.621371 turns km/h into mph, and the cast truncates
                            // toward zero, e.g. 100 becomes 62.
                            migliVal = (long)(value * 0.621371);
                        }
                    }
                }
            }
        }

        return migliVal;
    }


    public static String currentUnitTempString() {
        String unit = "°C";

        for (ProfileSettingItem profileSettingItem: Service.getInstance().getProfileSettingFromStorage().items) {
            if (profileSettingItem.name.equalsIgnoreCase("profile_setting_unit_title")) {
                for (ProfileSettingItemValue itemValue: profileSettingItem.items) {
                    if (itemValue.name.equalsIgnoreCase("profile_setting_unit_item_anglo")) {
                        if (itemValue.value.equalsIgnoreCase("1")) {
                            unit = "°F";
                        }
                    }
                }
            }
        }

        return unit;
    }


    public static long conversionValueTemp (long value) {
        long migliVal = value;

        for (ProfileSettingItem profileSettingItem: Service.getInstance().getProfileSettingFromStorage().items) {
            if (profileSettingItem.name.equalsIgnoreCase("profile_setting_unit_title")) {
                for (ProfileSettingItemValue itemValue: profileSettingItem.items) {
                    if (itemValue.name.equalsIgnoreCase("profile_setting_unit_item_anglo")) {
                        if (itemValue.value.equalsIgnoreCase("1")) {
                            // Celsius to Fahrenheit is C * 1.8 + 32, truncated by the cast, e.g.
                            // 20 becomes 68 and -1 becomes 30.
                            migliVal = (long)((value * 1.8)+32);
                        }
                    }
                }
            }
        }

        return migliVal;
    }

    public static Typeface getFontConthrax(Context context) {
        Typeface fontConthrax = Typeface.createFromAsset(context.getAssets(), "fonts/conthrax-sb.ttf");
        return fontConthrax;
    }

    public static int getColor(Context context, int id) {
        final int version = Build.VERSION.SDK_INT;
        // The two-argument getColor exists from API 23; older devices use the one-argument form.
        if (version >= Build.VERSION_CODES.M) {
            return context.getResources().getColor(id, null);
        } else {
            return context.getResources().getColor(id);
        }
    }

    public static float getDpFromPx(Context context, float px) {
        // Android's baseline density is 160 dpi, so 320 px at 320 dpi is 160 dp.
        return px * DisplayMetrics.DENSITY_DEFAULT / context.getResources().getDisplayMetrics().densityDpi;
    }

    public static float getPxFromDp(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT;
    }

    /**
     * Works through Java serialization, so the object and everything it references must be
     * Serializable. Any failure returns null.
     */
    public static Object deepClone(Object object)  {
        try {
            ByteArrayOutputStream bos;
            bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(object);
            ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bis);
            return ois.readObject();
        }
        catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getDateTimefromTimeStamp(long value){
        String dateTimePostData = "";

        // The result stays empty unless the stored settings contain the unit group and its "anglo"
        // item, whatever the timestamp.
        for (ProfileSettingItem profileSettingItem: Service.getInstance().getProfileSettingFromStorage().items) {
            if (profileSettingItem.name.equalsIgnoreCase("profile_setting_unit_title")) {
                for (ProfileSettingItemValue itemValue: profileSettingItem.items) {
                    if (itemValue.name.equalsIgnoreCase("profile_setting_unit_item_anglo")) {
                        // Values below 1500000000 are returned as the bare number; larger ones are
                        // treated as seconds since the epoch and formatted, e.g. 1600000000
                        // becomes a date in September 2020.
                        if (value < 1500000000) {
                            dateTimePostData = String.valueOf(value);
                        }else {
                            Calendar postcal = Calendar.getInstance();
                            postcal.add(Calendar.MILLISECOND, TimeZone.getDefault().getOffset(postcal.getTimeInMillis()));
                            SimpleDateFormat format;
                            // An "anglo" value of "1" picks the year/day/month pattern with a
                            // 12-hour clock; any other value picks day/month/year with a 1-24 hour
                            // clock.
                            if (itemValue.value.equalsIgnoreCase("1")) {
                                format = new SimpleDateFormat("yyyy/dd/MM hh:mm a", java.util.Locale.getDefault());
                            } else {
                                format = new SimpleDateFormat("dd/MM/yyy kk:mm", java.util.Locale.getDefault());
                            }
                            // The value is in seconds, so it is multiplied by 1000 to get the
                            // milliseconds Date expects.
                            dateTimePostData = format.format(new Date(value * 1000));
                        }
                    }
                }
            }
        }

        return dateTimePostData;
    }

    public static final long convertKelvinToCelsius(long kelvin) {
        // Integer Kelvin minus 273, so 300 becomes 27; the 0.15 fraction is dropped.
        return kelvin - 273;
    }

    public static String getAppVersionDescription()
    {
        return "v27 - b2.4.127";
    }
}
