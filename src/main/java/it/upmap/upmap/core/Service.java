/*
 * Acts as the app-wide singleton facade between screens and the backend. Each network method
 * builds RequestParams, sends them through the shared Networking instance and wraps the caller's
 * listener in a ServiceOperation. Most data calls parse the JSON reply on an AsyncTask worker
 * thread into Sugar ORM tables, then notify the listener from onPostExecute. Most also reset the
 * session on 401 through manageInvalidSessionError and show an invalid-auth dialog on 403.
 * downloadMainJson chains the profile, the missing models and the missing brands into one
 * sequential download, then compares stored versions with the connected Bluetooth device to pick a
 * pending update. Login state, timestamps, flags and profile settings live in shared preferences,
 * and init must run before getInstance returns anything but null.
 */
package it.upmap.upmap.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.facebook.login.LoginManager;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.orm.SugarRecord;

import it.upmap.upmap.R;
import it.upmap.upmap.bluetooth.BLEDevice;
import it.upmap.upmap.bluetooth.BLEUtility;
import it.upmap.upmap.bluetooth.BluetoothManager;
import it.upmap.upmap.model.AssociatedMapping;
import it.upmap.upmap.model.Brand;
import it.upmap.upmap.model.MapInfo;
import it.upmap.upmap.model.MapInfoLanguages;
import it.upmap.upmap.model.MapInfoVersions;
import it.upmap.upmap.model.Model;
import it.upmap.upmap.model.MotorcycleDevice;
import it.upmap.upmap.model.ProfileSetting;
import it.upmap.upmap.model.ProfileSettingItem;
import it.upmap.upmap.model.ProfileSettingItemValue;
import it.upmap.upmap.model.Track;
import it.upmap.upmap.model.User;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.components.CompatibilityCheck;
import it.upmap.upmap.ui.components.UpdateManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Service {
    private static final String TAG = Service.class.getSimpleName();
    /**
     * Single shared instance, set by the first init call and never replaced afterwards;
     * getInstance returns null until init has run.
     */
    private static Service mServiceInstance;

    /**
     * In-memory flag behind setIsPostWizardT800 and isInPostWizardT800; it is not persisted, so a
     * new process starts with false.
     */
    private boolean mIsInPostWizardT800;
    /**
     * Set by manageInvalidSessionError and checked by downloadFilesWithList after every file, so
     * an invalid session halts a running file queue once the current file completes.
     */
    private boolean mStopDownloadQueues;
    /**
     * While true, canDownloadAllData reports false whatever the stored timestamp says;
     * manageInvalidSessionError clears it.
     */
    private boolean mDownloadingApplicationData;
    /**
     * Read by startAppContentDownloadIfNeeded to avoid starting another content download while one
     * is marked as running.
     */
    private boolean mDownloadQueueInProgress;

    /**
     * Context given to the first init call, kept for resolving string resources in progress
     * labels, the invalid-session message and the profile defaults.
     */
    private Context mContext;
    private Networking mNetworking;
    private Storage mStorage;

    /**
     * Initialize and create the static Service instance
     * @param context
     */
    public static void init(Context context) {
        // Only the first call builds the instance; later calls, even with a different context,
        // change nothing.
        if (mServiceInstance == null) {
            mServiceInstance = new Service();
            mServiceInstance.mContext = context;

            // Storage is created and initialized before Networking is built; both objects are then
            // shared by every operation of the instance.
            mServiceInstance.mStorage = new Storage();
            mServiceInstance.mStorage.initializeStorage(context);

            mServiceInstance.mNetworking = new Networking(context);
        }
    }

    public static Service getInstance() {
        return mServiceInstance;
    }

  /*
   * //////////////////
   * LOGIN OPERATIONS
   * //////////////////
   */

    /**
     * Check existence of social user in the server.
     *
     * @param pSocialUserToken
     * @param pSocialUserId
     * @param pTypeAuthentication
     * @param pListener            the raw result is returned on listener callback
     */
    public void checkIfSocialUserExists(final String pSocialUserToken, final String pSocialUserId, final String pTypeAuthentication, final ServiceOperation.OnServiceOperationListener pListener) {
        // The caller's listener is wrapped so completion goes through ServiceOperation, the same
        // pattern every network method here follows.
        final ServiceOperation serviceOperation = new ServiceOperation(pListener);

        RequestParams params = new RequestParams();
        params.add("typeAuthentication", pTypeAuthentication);
        params.add("socialUserToken", pSocialUserToken);
        params.add("socialUserId", pSocialUserId);

        // Posts to operation number 2 in Networking, the same one apiLogin uses; only the
        // typeAuthentication value and the social fields differ.
        mNetworking.httpPOSTWithNetworkOperation(2, params, new NetworkingOperation.OnNetworkingOperationListener() {
            @Override
            public void OnNetworkingOperationProgress(long receivedBytes, long totalBytes) {}

            @Override
            public void OnNetworkingOperationComplete(final boolean requestSuccess, final Object result, final String errorMessage, final int responseCode) {

                // The task does no background work; it exists so the listener is called from
                // onPostExecute, which Android runs on the main thread. This call looks at no
                // responseCode, so a 401 here does not reset the session.
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        // Do nothing
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);

                        serviceOperation.didCompleteServiceOperation(requestSuccess, errorMessage, result);
                    }
                }.execute();

            }
        });
    }

    /**
     * Perform login to the server
     *
     * @param pUsername
     * @param pPassword
     * @param pListener
     */
    public void apiLogin(final String pUsername, final char[] pPassword, final ServiceOperation.OnServiceOperationListener pListener) {
        // Same completion pattern as the other calls; the result reaching the listener is the raw
        // parsed reply, not the token alone.
        final ServiceOperation serviceOperation = new ServiceOperation(pListener);

        RequestParams params = new RequestParams();
        params.add("username", pUsername);
        // The char array is turned into a String because RequestParams takes strings;
        // typeAuthentication is fixed to UPM for credential logins, unlike the social check.
        params.add("password", new String(pPassword));
        params.add("typeAuthentication", "UPM");

        mNetworking.httpPOSTWithNetworkOperation(2, params, new NetworkingOperation.OnNetworkingOperationListener() {
            @Override
            public void OnNetworkingOperationProgress(long receivedBytes, long totalBytes) {}

            @Override
            public void OnNetworkingOperationComplete(final boolean requestSuccess, final Object result, final String errorMessage, final int responseCode) {

                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... voids) {

                        // The token is stored only when the code is not 403, 401 or 304, the
                        // request succeeded, and the body is a JSONObject holding token; a reply
                        // without token leaves any stored login as it was.
                        if (responseCode != 403 &&
                            responseCode != 401 &&
                            responseCode != 304) {
                            if (requestSuccess) {

                                // Get token from the result
                                if (result.getClass() == JSONObject.class) {
                                    // The class check guards the cast; a JSONArray or string body
                                    // is ignored and nothing is saved.
                                    JSONObject object = (JSONObject) result;
                                    if (object.has("token")) {
                                        try {
                                            final String token = object.getString("token");
                                            // Save token to preferences
                                            Utility.saveUserLogin(token);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);

                        // The listener sees the raw result first, then a 401 resets the session,
                        // clearing authToken and stopping downloads. A 403 gets no dialog here,
                        // unlike the data calls.
                        serviceOperation.didCompleteServiceOperation(requestSuccess, errorMessage, result);

                        if (responseCode == 401) {
                            manageInvalidSessionError();
                        }
                    }
                }.execute();
            }
        });
    }

  /*
   * ////////////////////
   * APPLICATION DATA
   * ///////////////////
   */

    /**
     * Retrieve all brands from web service
     *
     * @param token     the authentication token
     * @param lang
     * @param listener  the raw result is returned on listener callback
     */
    public void apiBrands(final String token, final String lang, final ServiceOperation.OnServiceOperationListener listener) {

        // Brands are requested from operation number 4 with token and lang as GET parameters; the
        // reply is expected as a JSON array of brand objects.
        final ServiceOperation serviceOperation = new ServiceOperation(listener);

        RequestParams params = new RequestParams();
        params.add("token", token);
        params.add("lang", lang);

        mNetworking.httpGETWithNetworkOperation(4, params, new NetworkingOperation.OnNetworkingOperationListener() {
            @Override
            public void OnNetworkingOperationProgress(long receivedBytes, long totalBytes) {}

            @Override
            public void OnNetworkingOperationComplete(final boolean requestSuccess, final Object result, final String errorMessage, final int responseCode) {

                AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {

                        // The table is only touched for a successful reply that is not 401 or 304
                        // and whose body is a JSONArray; any other reply leaves the stored brands
                        // unchanged.
                        if (responseCode != 401 &&
                            responseCode != 304) {
                            if (requestSuccess) {
                                // Save brand to db
                                if (result.getClass() == JSONArray.class) {

                                    try {
                                        Gson gson = Utility.getGsonObject();

                                        JSONArray array = (JSONArray) result;
                                        List<Brand> brands = new ArrayList<Brand>();

                                        // Every element is converted with the shared Gson object
                                        // from Utility. A JSONException on any element jumps to
                                        // the catch before deleteAll runs, so a malformed array
                                        // never empties the table.
                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject brandData = array.getJSONObject(i);
                                            Brand brand = gson.fromJson(brandData.toString(), Brand.class);
                                            brands.add(brand);
                                        }

                                        // Clean the table and save data
                                        Brand.deleteAll(Brand.class);
                                        // The delete and the transactional insert both run on the
                                        // worker thread and replace the whole table. Example: 12
                                        // brands stored and a reply of 10 leaves exactly those 10
                                        // rows.
                                        Brand.saveInTx(brands);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);

                        // The listener gets the raw JSONArray before the session handling; on 403
                        // the current activity is cast to MainActivity to host the dialog, so that
                        // cast must hold whenever a 403 arrives.
                        serviceOperation.didCompleteServiceOperation(requestSuccess, errorMessage, result);

                        if (responseCode == 401) {
                            manageInvalidSessionError();
                        } else if (responseCode == 403) {

                            MainActivity mainActivity = (MainActivity) App.getCurrentActivity();
                            SweetAlertDialog invalidSession = Utility.getDefaultInvalidAuthDialog(mainActivity);
                            invalidSession.show();
                        }
                    }
                };

                asyncTask.execute();

            }
        });
    }

    /**
     * Fetches one brand by appending its id to the Brand URL, e.g. brandId 7 gives Brand URL +
     * "/7". Parsed brands are saved without clearing the table, so brands stored earlier remain;
     * downloadUserBrands calls this once per missing brand.
     */
    public void apiBrand(Integer brandId, final String token, final String lang, final ServiceOperation.OnServiceOperationListener listener) {

        final ServiceOperation serviceOperation = new ServiceOperation(listener);

        RequestParams params = new RequestParams();
        params.add("token", token);
        params.add("lang", lang);

        String url = String.format("/%s", brandId);
        mNetworking.httpGETWithNetworkOperation(Config.userOperations.Brand.getUrl() + url, params, new NetworkingOperation.OnNetworkingOperationListener() {
            @Override
            public void OnNetworkingOperationProgress(long receivedBytes, long totalBytes) {}

            @Override
            public void OnNetworkingOperationComplete(final boolean requestSuccess, final Object result, final String errorMessage, final int responseCode) {

                AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {

                        if (responseCode != 401 &&
                                responseCode != 304) {
                            if (requestSuccess) {
                                // Save brand to db
                                if (result.getClass() == JSONArray.class) {

                                    try {
                                        Gson gson = Utility.getGsonObject();

                                        JSONArray array = (JSONArray) result;
                                        List<Brand> brands = new ArrayList<Brand>();

                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject brandData = array.getJSONObject(i);
                                            Brand brand = gson.fromJson(brandData.toString(), Brand.class);
                                            brands.add(brand);
                                        }

                                        // Save data
                                        Brand.saveInTx(brands);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);

                        serviceOperation.didCompleteServiceOperation(requestSuccess, errorMessage, result);

                        if (responseCode == 401) {
                            manageInvalidSessionError();
                        } else if (responseCode == 403) {

                            MainActivity mainActivity = (MainActivity) App.getCurrentActivity();
                            SweetAlertDialog invalidSession = Utility.getDefaultInvalidAuthDialog(mainActivity);
                            invalidSession.show();
                        }
                    }
                };

                asyncTask.execute();

            }
        });
    }

    /**
     * Retrieve the RET_DEVICE from web service using device id
     *
     * @param deviceId  device id required
     * @param token     the authentication token
     * @param lang
     * @param listener  the raw result is returned on listener callback
     */
    public void apiDevice(String deviceId, final String token, final String lang, final ServiceOperation.OnServiceOperationListener listener) {

        // Unlike apiBrand, nothing is stored and no AsyncTask is used: the raw result and the 401
        // or 403 handling run directly inside the networking callback, on whichever thread
        // Networking calls it from.
        final ServiceOperation serviceOperation = new ServiceOperation(listener);

        RequestParams params = new RequestParams();
        params.add("token", token);
        params.add("lang", lang);

        // The id goes into the path, e.g. deviceId X12 gives Device URL + "/X12".
        String url = String.format("/%s", deviceId);
        mNetworking.httpGETWithNetworkOperation(Config.userOperations.Device.getUrl() + url, params, new NetworkingOperation.OnNetworkingOperationListener() {
            @Override
            public void OnNetworkingOperationProgress(long receivedBytes, long totalBytes) {}

            @Override
            public void OnNetworkingOperationComplete(final boolean requestSuccess, final Object result, final String errorMessage, final int responseCode) {
                serviceOperation.didCompleteServiceOperation(requestSuccess, errorMessage, result);

                if (responseCode == 401) {
                    manageInvalidSessionError();
                } else if (responseCode == 403) {

                    MainActivity mainActivity = (MainActivity) App.getCurrentActivity();
                    SweetAlertDialog invalidSession = Utility.getDefaultInvalidAuthDialog(mainActivity);
                    invalidSession.show();
                }
            }
        });
    }

    /**
     * Retrieve the models of a brand from web service using brand id
     *
     * @param token     the authentication token
     * @param lang
     * @param brandId
     * @param listener  the raw result is returned on listener callback
     */
    public void apiModels(final String token, final String lang, final int brandId, final ServiceOperation.OnServiceOperationListener listener) {

        // Models of one brand come from operation number 5, with brandId sent as a decimal string
        // parameter.
        final ServiceOperation serviceOperation = new ServiceOperation(listener);

        RequestParams params = new RequestParams();
        params.add("token", token);
        params.add("lang", lang);
        params.add("brandId", String.valueOf(brandId));

        mNetworking.httpGETWithNetworkOperation(5, params, new NetworkingOperation.OnNetworkingOperationListener() {
            @Override
            public void OnNetworkingOperationProgress(long receivedBytes, long totalBytes) {}

            @Override
            public void OnNetworkingOperationComplete(final boolean requestSuccess, final Object result, final String errorMessage, final int responseCode) {

                AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {

                        if (responseCode != 401 &&
                                responseCode != 304) {
                            if (requestSuccess) {
                                // Save models to db
                                if (result.getClass() == JSONArray.class) {

                                    try {
                                        Gson gson = Utility.getGsonObject();

                                        JSONArray array = (JSONArray) result;
                                        List<Model> models = new ArrayList<Model>();

                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject modelData = array.getJSONObject(i);
                                            Model model = gson.fromJson(modelData.toString(), Model.class);
                                            // Only models whose isStoreVisible text is exactly
                                            // "true" are kept; a null model, a null flag or other
                                            // text such as "TRUE" is dropped. Example: a reply
                                            // with flags "true", "false" and null stores one row.
                                            if (model != null && model.isStoreVisible != null && model.isStoreVisible.equals("true")) {
                                                models.add(model);
                                            }
                                        }

                                        // Clean the table and save data
                                        Model.deleteAll(Model.class);
                                        // The Model table is emptied before saving, so afterwards
                                        // it holds only the visible models from this reply;
                                        // apiModel, used by downloadMainJson, saves without
                                        // clearing.
                                        SugarRecord.saveInTx(models);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);

                        serviceOperation.didCompleteServiceOperation(requestSuccess, errorMessage, result);

                        if (responseCode == 401) {
                            manageInvalidSessionError();
                        } else if (responseCode == 403) {

                            MainActivity mainActivity = (MainActivity) App.getCurrentActivity();
                            SweetAlertDialog invalidSession = Utility.getDefaultInvalidAuthDialog(mainActivity);
                            invalidSession.show();
                        }
                    }
                };

                asyncTask.execute();

            }
        });
    }

    /**
     * The id is placed in the URL path; downloadUserModels passes modelCodeEos strings here. Only
     * the first element of the reply array is saved, without the isStoreVisible filter of
     * apiModels and without clearing the table; an empty array stores nothing.
     */
    public void apiModel(String modelId, final String token, final String lang, final ServiceOperation.OnServiceOperationListener listener) {

        final ServiceOperation serviceOperation = new ServiceOperation(listener);

        RequestParams params = new RequestParams();
        params.add("token", token);
        params.add("lang", lang);

        String url = String.format("/%s", modelId);
        mNetworking.httpGETWithNetworkOperation(Config.userOperations.Model.getUrl() + url, params, new NetworkingOperation.OnNetworkingOperationListener() {
            @Override
            public void OnNetworkingOperationProgress(long receivedBytes, long totalBytes) {}

            @Override
            public void OnNetworkingOperationComplete(final boolean requestSuccess, final Object result, final String errorMessage, final int responseCode) {

                AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {

                        if (responseCode != 401 &&
                                responseCode != 304) {
                            if (requestSuccess) {
                                // Save model to db
                                if (result.getClass() == JSONArray.class) {

                                    try {
                                        Gson gson = Utility.getGsonObject();

                                        JSONArray array = (JSONArray) result;

                                        // Save data
                                        if (array.length() > 0) {
                                            JSONObject modelData = array.getJSONObject(0);
                                            Model model = gson.fromJson(modelData.toString(), Model.class);
                                            Model[] modelsToSave = new Model[1];
                                            modelsToSave[0] = model;
                                            // A one-element array is passed because saveInTx takes
                                            // a batch; the save still runs in its own transaction.
                                            SugarRecord.saveInTx(modelsToSave);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);

                        serviceOperation.didCompleteServiceOperation(requestSuccess, errorMessage, result);

                        if (responseCode == 401) {
                            manageInvalidSessionError();
                        } else if (responseCode == 403) {

                            MainActivity mainActivity = (MainActivity) App.getCurrentActivity();
                            SweetAlertDialog invalidSession = Utility.getDefaultInvalidAuthDialog(mainActivity);
                            invalidSession.show();
                        }
                    }
                };

                asyncTask.execute();

            }
        });
    }

    /**
     * Operation number 6 with modelCodeEos and mapType as parameters; the raw reply is forwarded
     * without storing anything, and getOriginalMap reads the binary name out of it.
     */
    public void apiMappings(final String token, final String lang, final String modelCodeEos, final String mapType, final ServiceOperation.OnServiceOperationListener listener) {

        final ServiceOperation serviceOperation = new ServiceOperation(listener);

        RequestParams params = new RequestParams();
        params.add("token", token);
        params.add("lang", lang);
        params.add("modelCodeEos", modelCodeEos);
        params.add("mapType", mapType);

        mNetworking.httpGETWithNetworkOperation(6, params, new NetworkingOperation.OnNetworkingOperationListener() {
            @Override
            public void OnNetworkingOperationProgress(long receivedBytes, long totalBytes) {}

            @Override
            public void OnNetworkingOperationComplete(final boolean requestSuccess, final Object result, final String errorMessage, final int responseCode) {
                serviceOperation.didCompleteServiceOperation(requestSuccess, errorMessage, result);

                if (responseCode == 401) {
                    manageInvalidSessionError();
                } else if (responseCode == 403) {

                    MainActivity mainActivity = (MainActivity) App.getCurrentActivity();
                    SweetAlertDialog invalidSession = Utility.getDefaultInvalidAuthDialog(mainActivity);
                    invalidSession.show();
                }
            }
        });
    }

    /**
     * Fetches one mapping with its id in the URL path and forwards the raw reply straight from the
     * networking callback; nothing is stored.
     */
    public void apiMapping(final String mappingId, final String token, final String lang, final ServiceOperation.OnServiceOperationListener listener) {

        final ServiceOperation serviceOperation = new ServiceOperation(listener);

        RequestParams params = new RequestParams();
        params.add("token", token);
        params.add("lang", lang);

        String url = String.format("/%s", mappingId);
        mNetworking.httpGETWithNetworkOperation(Config.userOperations.Mapping.getUrl() + url, params, new NetworkingOperation.OnNetworkingOperationListener() {
            @Override
            public void OnNetworkingOperationProgress(long receivedBytes, long totalBytes) {}

            @Override
            public void OnNetworkingOperationComplete(final boolean requestSuccess, final Object result, final String errorMessage, final int responseCode) {
                serviceOperation.didCompleteServiceOperation(requestSuccess, errorMessage, result);

                if (responseCode == 401) {
                    manageInvalidSessionError();
                } else if (responseCode == 403) {

                    MainActivity mainActivity = (MainActivity) App.getCurrentActivity();
                    SweetAlertDialog invalidSession = Utility.getDefaultInvalidAuthDialog(mainActivity);
                    invalidSession.show();
                }
            }
        });
    }

    /**
     * Returns every stored MapInfo row, as saved by apiGetMappingInfoFromId; the empty list built
     * first is replaced by the result of listAll.
     */
    public List<MapInfo> getAllMapInfo() {
        List<MapInfo> retValue = new ArrayList<MapInfo>();

        retValue = MapInfo.listAll(MapInfo.class);
        return retValue;
    }

    /**
     * Looks up by the mappingId column and returns the first match, or null when there is none.
     */
    public MapInfo getMapInfoFromID(Integer id) {
        List<MapInfo> tmpList = new ArrayList<MapInfo>();

        tmpList = MapInfo.find(MapInfo.class, "mappingId = ?", String.valueOf(id));

        if (tmpList != null && tmpList.size() > 0) {
            return tmpList.get(0);
        }

        return null;
    }

    /**
     * Same lookup for language rows; it finds them because apiGetMappingInfoFromId copies the
     * version's mappingId onto each saved language row.
     */
    public MapInfoLanguages getMapInfoLanguagesFromID(Integer id) {
        List<MapInfoLanguages> tmpList = new ArrayList<MapInfoLanguages>();

        tmpList = MapInfoLanguages.find(MapInfoLanguages.class, "mappingId = ?", String.valueOf(id));

        if (tmpList != null && tmpList.size() > 0) {
            return tmpList.get(0);
        }

        return null;
    }


    /**
     * Uses operation number 14 together with the caller's URL pUrl; how the two are combined is
     * decided inside Networking. Only the first mapping, its first version and that version's
     * first language are stored.
     */
    public void apiGetMappingInfoFromId(final String pUrl, final String token, final String lang, final ServiceOperation.OnServiceOperationListener listener) {

        final ServiceOperation serviceOperation = new ServiceOperation(listener);

        RequestParams params = new RequestParams();

        params.add("lang", lang);
        params.add("token", token);
        mNetworking.httpGETWithNetworkOperation(14, params, pUrl, new NetworkingOperation.OnNetworkingOperationListener() {
            @Override
            public void OnNetworkingOperationProgress(long receivedBytes, long totalBytes) {

            }

            @Override
            public void OnNetworkingOperationComplete(final boolean requestSuccess, final Object result, final String errorMessage, final int responseCode) {

                AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        // The checks are ordered differently from the other calls but have the
                        // same effect: success, a JSONArray body and a code other than 401 or 304
                        // are all required before parsing.
                        if (requestSuccess) {
                            if (result.getClass() == JSONArray.class) {
                                if (responseCode != 401 &&
                                        responseCode != 304) {
                                    try {
                                        Gson gson = Utility.getGsonObject();
                                        JSONArray array = (JSONArray) result;

                                        if (array.length() > 0) {
                                            JSONObject jsonObj = array.getJSONObject(0);


                                            JSONArray mappingVersionsObjs = new JSONArray();
                                            JSONArray mappingLanguagesObjs = new JSONArray();
                                            // Each level is read with getJSONArray or
                                            // getJSONObject(0), which throw JSONException when a
                                            // key is missing or an array is empty; the catch then
                                            // skips all three saves, so nothing partial is
                                            // written.
                                            mappingVersionsObjs = jsonObj.getJSONArray("mappingsVersions");

                                            List<MapInfoVersions> listMapInfoVersion = new ArrayList<MapInfoVersions>();
                                            JSONObject mappingVersionData = mappingVersionsObjs.getJSONObject(0);
                                            MapInfoVersions tmpmapVersion = gson.fromJson(mappingVersionData.toString(), MapInfoVersions.class);
                                            listMapInfoVersion.add(tmpmapVersion);
                                            mappingLanguagesObjs = mappingVersionData.getJSONArray("mappingsLanguages");
                                            List<MapInfoLanguages> listMapInfoLanguages = new ArrayList<MapInfoLanguages>();

                                            JSONObject mappingLang = mappingLanguagesObjs.getJSONObject(0);
                                            MapInfoLanguages tmpmapLanguages = gson.fromJson(mappingLang.toString(), MapInfoLanguages.class);
                                            // The language row gets the mappingId of the parsed
                                            // version, which links it for
                                            // getMapInfoLanguagesFromID. Example: a version with
                                            // mappingId 42 stores its language with mappingId 42.
                                            tmpmapLanguages.setMappingId(tmpmapVersion.mappingId);
                                            listMapInfoLanguages.add(tmpmapLanguages);
                                            MapInfo tmpmap = gson.fromJson(jsonObj.toString(), MapInfo.class);
                                            // The MapInfo is prepared with processDataToStore
                                            // before it is wrapped for saving.
                                            tmpmap.processDataToStore();
                                            MapInfo[] tmpArrayMapInfo = new MapInfo[1];
                                            tmpArrayMapInfo[0] = tmpmap;

                                            // Saved as three separate transactions, MapInfo first,
                                            // then versions and languages; no table is cleared
                                            // beforehand.
                                            SugarRecord.saveInTx(tmpArrayMapInfo);
                                            SugarRecord.saveInTx(listMapInfoVersion);
                                            SugarRecord.saveInTx(listMapInfoLanguages);


                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);

                        serviceOperation.didCompleteServiceOperation(requestSuccess, errorMessage, result);

                        if (responseCode == 401) {
                            manageInvalidSessionError();
                        } else if (responseCode == 403) {
                            MainActivity mainActivity = (MainActivity) App.getCurrentActivity();
                            SweetAlertDialog invalidSession = Utility.getDefaultInvalidAuthDialog(mainActivity);
                            invalidSession.show();
                        }
                    }
                };
                asyncTask.execute();
            }
        });
    }

    /**
     * Retrieve the USER PROFILE from web service using a user token
     *
     * @param token     the authentication token
     * @param lang
     * @param listener  the raw result is returned on listener callback
     */
    public void apiProfileLight(final String token, final String lang, final ServiceOperation.OnServiceOperationListener listener) {
        // The profile comes from operation number 3; the reply is one JSON object holding the user
        // fields plus motorcyclesDevices and mappings arrays.
        final ServiceOperation serviceOperation = new ServiceOperation(listener);

        RequestParams params = new RequestParams();
        params.add("token", token);
        params.add("lang", lang);

        mNetworking.httpGETWithNetworkOperation(3, params, new NetworkingOperation.OnNetworkingOperationListener() {
            @Override
            public void OnNetworkingOperationProgress(long receivedBytes, long totalBytes) {}

            @Override
            public void OnNetworkingOperationComplete(final boolean requestSuccess, final Object result, final String errorMessage, final int responseCode) {

                AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {

                        if (responseCode != 401 &&
                            responseCode != 304) {
                            if (requestSuccess) {
                                // Save profile to db
                                if (result.getClass() == JSONObject.class) {
                                    try {
                                        Gson gson = Utility.getGsonObject();

                                        JSONObject object = (JSONObject) result;

                                        // Retrieve MotorcycleDevices
                                        JSONArray array = new JSONArray();
                                        JSONArray mappings = new JSONArray();
                                        // Both arrays are required: a missing motorcyclesDevices
                                        // or mappings key throws JSONException and skips the whole
                                        // update, leaving the previous profile in the database.
                                        array = object.getJSONArray("motorcyclesDevices");
                                        List<MotorcycleDevice> devices = new ArrayList<MotorcycleDevice>();
                                        for (int i = 0; i < array.length(); i++) {
                                            MotorcycleDevice device = gson.fromJson(array.getJSONObject(i).toString(), MotorcycleDevice.class);
                                            devices.add(device);
                                        }

                                        // Retrieve mappings
                                        mappings = object.getJSONArray("mappings");
                                        List<AssociatedMapping> associatedMappings = new ArrayList<AssociatedMapping>();
                                        for (int i = 0; i < mappings.length(); i++) {
                                            AssociatedMapping mapping = gson.fromJson(mappings.getJSONObject(i).toString(), AssociatedMapping.class);
                                            associatedMappings.add(mapping);
                                        }
                                        // Deserialize the user
                                        User user = gson.fromJson(object.toString(), User.class);
                                        // The user is deserialized from the same whole object, so
                                        // the device and mapping arrays are present in its JSON
                                        // too; processDataToStore prepares it before storage.
                                        user.processDataToStore();

                                        // Clean tables and save data
                                        User.deleteAll(User.class);
                                        // Tables are cleared only after every part has parsed,
                                        // then refilled, so User, MotorcycleDevice and
                                        // AssociatedMapping always mirror the last successful
                                        // profile reply. downloadMainJson and
                                        // checkAvailableUpdates read these tables next.
                                        MotorcycleDevice.deleteAll(MotorcycleDevice.class);
                                        AssociatedMapping.deleteAll(AssociatedMapping.class);

                                        SugarRecord.saveInTx(user);
                                        SugarRecord.saveInTx(devices);
                                        SugarRecord.saveInTx(associatedMappings);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);

                        serviceOperation.didCompleteServiceOperation(requestSuccess, errorMessage, result);

                        if (responseCode == 401) {
                            manageInvalidSessionError();
                        } else if (responseCode == 403) {

                            MainActivity mainActivity = (MainActivity) App.getCurrentActivity();
                            SweetAlertDialog invalidSession = Utility.getDefaultInvalidAuthDialog(mainActivity);
                            invalidSession.show();
                        }
                    }
                };
                asyncTask.execute();

            }
        });
    }

  /*
   * //////////////////
   * DEVICE OPERATIONS
   * //////////////////
   */

    public void apiAddDeviceMotor(final String token, final String deviceSerial, final String codeEosDeviceType, final String codeEosModel, final String motorSerial, final String lang, final ServiceOperation.OnServiceOperationResponseListener listener) {
        // Takes an OnServiceOperationResponseListener rather than the plain listener, matching the
        // four-argument completion used below.
        final ServiceOperation serviceOperation = new ServiceOperation(listener);

        RequestParams params = new RequestParams();
        params.add("deviceSerial", deviceSerial);
        params.add("codeEOSDeviceType", codeEosDeviceType);
        params.add("codeEOSModel", codeEosModel);
        params.add("motorSerial", motorSerial);

        // token and lang go into the query string exactly as given, while the four device fields
        // travel as POST body parameters. Example: token abc and lang it give AddDeviceMotor URL +
        // "?token=abc&lang=it".
        String url = String.format("?token=%s&lang=%s", token, lang);
        mNetworking.httpPOSTWithNetworkOperation(Config.userOperations.AddDeviceMotor.getUrl() + url, params, new NetworkingOperation.OnNetworkingOperationListener() {
            @Override
            public void OnNetworkingOperationProgress(long receivedBytes, long totalBytes) {}

            @Override
            public void OnNetworkingOperationComplete(final boolean requestSuccess, final Object result, final String errorMessage, final int responseCode) {
                // The HTTP responseCode is passed in both trailing arguments and the response body
                // is not forwarded, so callers act on the code.
                serviceOperation.didCompleteServiceOperation(requestSuccess, errorMessage, responseCode, responseCode);

                if (responseCode == 401) {
                    manageInvalidSessionError();
                } else if (responseCode == 403) {

                    MainActivity mainActivity = (MainActivity) App.getCurrentActivity();
                    SweetAlertDialog invalidSession = Utility.getDefaultInvalidAuthDialog(mainActivity);
                    invalidSession.show();
                }
            }
        });
    }

    /**
     * Perform API call for installing map on motorcycle. @InstallMappingOnMotorcycle
     *
     * @param token
     * @param deviceId
     * @param mappingId
     * @param motorSerial
     * @param listener
     */
    public void apiInstallMappingOnMotorcycle(final String token, final String deviceId, final String mappingId, final String motorSerial, final ServiceOperation.OnServiceOperationListener listener) {

        // Only the token rides in the query string; deviceId, mappingId and motorSerial are POST
        // fields. The raw result is forwarded directly from the networking callback.
        final ServiceOperation serviceOperation = new ServiceOperation(listener);

        RequestParams params = new RequestParams();
        params.add("deviceId", deviceId);
        params.add("mappingId", mappingId);
        params.add("motorSerial", motorSerial);

        String url = String.format("?token=%s", token);
        mNetworking.httpPOSTWithNetworkOperation(Config.userOperations.InstallMappingOnMotorcycle.getUrl() + url, params, new NetworkingOperation.OnNetworkingOperationListener() {
            @Override
            public void OnNetworkingOperationProgress(long receivedBytes, long totalBytes) {}

            @Override
            public void OnNetworkingOperationComplete(final boolean requestSuccess, final Object result, final String errorMessage, final int responseCode) {
                serviceOperation.didCompleteServiceOperation(requestSuccess, errorMessage, result);

                if (responseCode == 401) {
                    manageInvalidSessionError();
                } else if (responseCode == 403) {

                    MainActivity mainActivity = (MainActivity) App.getCurrentActivity();
                    SweetAlertDialog invalidSession = Utility.getDefaultInvalidAuthDialog(mainActivity);
                    invalidSession.show();
                }
            }
        });
    }

    /**
     * Perform API call for reset map on motorcycle. @ResetMappingOnMotorcycle
     *
     * @param token
     * @param deviceId
     * @param mappingId
     * @param motorSerial
     * @param listener
     */
    public void apiResetMappingOnMotorcycle(final String token, final String deviceId, final String mappingId, final String motorSerial, final ServiceOperation.OnServiceOperationListener listener) {
        // Same request shape as apiInstallMappingOnMotorcycle, sent to the
        // ResetMappingOnMotorcycle URL instead.
        final ServiceOperation serviceOperation = new ServiceOperation(listener);

        RequestParams params = new RequestParams();
        params.add("deviceId", deviceId);
        params.add("mappingId", mappingId);
        params.add("motorSerial", motorSerial);

        String url = String.format("?token=%s", token);
        mNetworking.httpPOSTWithNetworkOperation(Config.userOperations.ResetMappingOnMotorcycle.getUrl() + url, params, new NetworkingOperation.OnNetworkingOperationListener() {
            @Override
            public void OnNetworkingOperationProgress(long receivedBytes, long totalBytes) {}

            @Override
            public void OnNetworkingOperationComplete(final boolean requestSuccess, final Object result, final String errorMessage, final int responseCode) {
                serviceOperation.didCompleteServiceOperation(requestSuccess, errorMessage, result);

                if (responseCode == 401) {
                    manageInvalidSessionError();
                } else if (responseCode == 403) {

                    MainActivity mainActivity = (MainActivity) App.getCurrentActivity();
                    SweetAlertDialog invalidSession = Utility.getDefaultInvalidAuthDialog(mainActivity);
                    invalidSession.show();
                }
            }
        });
    }

    /**
     * Perform API call for Set Notification Token for user logged. @AddNotificationToken
     *
     * @param token
     * @param notificationToken
     * @param tokenType
     * @param listener
     */
    public void apiAddNotificationToken(final String token, final String notificationToken, final String tokenType, final ServiceOperation.OnServiceOperationListener listener) {
        // Only the login token goes into the query string; the notification token and its type are
        // POST fields.
        final ServiceOperation serviceOperation = new ServiceOperation(listener);

        RequestParams params = new RequestParams();
        params.add("notificationToken", notificationToken);
        params.add("tokenType", tokenType);

        String url = String.format("?token=%s", token);
        mNetworking.httpPOSTWithNetworkOperation(Config.userOperations.AddNotificationToken.getUrl() + url, params, new NetworkingOperation.OnNetworkingOperationListener() {
            @Override
            public void OnNetworkingOperationProgress(long receivedBytes, long totalBytes) {}

            @Override
            public void OnNetworkingOperationComplete(final boolean requestSuccess, final Object result, final String errorMessage, final int responseCode) {
                // On success the gcmTokenSentToServer preference is committed before the listener
                // runs, so tokenSentToServer already reads true inside the callback and
                // mainJSONExtraOperations stops resending.
                if (requestSuccess) {
                    SharedPreferences.Editor sharedPrefEditor = App.getSharedPreferences().edit();
                    sharedPrefEditor.putBoolean("gcmTokenSentToServer", true);
                    sharedPrefEditor.commit();
                }

                // The result is always null; callers only learn success and the message.
                serviceOperation.didCompleteServiceOperation(requestSuccess, errorMessage, null);

                if (responseCode == 401) {
                    manageInvalidSessionError();
                } else if (responseCode == 403) {

                    MainActivity mainActivity = (MainActivity) App.getCurrentActivity();
                    SweetAlertDialog invalidSession = Utility.getDefaultInvalidAuthDialog(mainActivity);
                    invalidSession.show();
                }
            }
        });
    }

  /*
   * /////////////////////////////////
   * DOWNLOAD DATA AND BINARY ASSETS
   * /////////////////////////////////
   */

    public void apiDownloadBinary(final String token, final String typeBinary, final String binaryName, final ProgressBar progressBar, final TextView label, final ServiceOperation.OnServiceOperationListener listener) {
        // Downloads a binary through httpGETFile and returns it as a byte array read from the
        // temporary file; progressBar and label are optional and may be null.
        final ServiceOperation serviceOperation = new ServiceOperation(listener);

        RequestParams params = new RequestParams();
        params.add("token", token);
        params.add("typeBinary", typeBinary);
        params.add("binaryName", binaryName);

        mNetworking.httpGETFile(Config.userOperations.DownloadBinary.getUrl(), params, new NetworkingOperation.OnNetworkingOperationListener() {
            @Override
            public void OnNetworkingOperationProgress(long receivedBytes, long totalBytes) {
                // Whole percentage from the byte counts, multiplied before dividing so the long
                // arithmetic keeps the integer part. Example: 512 of 2048 bytes gives 51200 / 2048
                // = 25.
                int value = (int) (receivedBytes * 100 / totalBytes);
                if (progressBar != null) {
                    Log.d(TAG, "apiDownloadBinary: update progress bar");
                    progressBar.setProgress(value);
                }
                if (label != null) {
                    // value is already whole, so %.0f just prints it, e.g. 25 becomes "25%".
                    String strValue = String.format("%.0f", (float) value) + "%";
                    Log.d(TAG, "apiDownloadBinary: update progress label -> " + strValue);
                    label.setText(strValue);
                }
            }

            @Override
            public void OnNetworkingOperationComplete(final boolean requestSuccess, final Object result, final String errorMessage, final int responseCode) {

                AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

                    // A field of the task so the array filled in doInBackground on the worker
                    // thread can be read in onPostExecute; it stays null when the reply is refused
                    // or unsuccessful, or when the file cannot be opened or sized.
                    byte[] bytesRet = null;

                    @Override
                    protected Void doInBackground(Void... params) {

                        if (responseCode != 401 &&
                            responseCode != 304) {
                            if (requestSuccess && result != null) {
                                File tmpFile = (File) result;
                                // try-with-resources closes the file after reading, also when an
                                // exception is thrown.
                                try (RandomAccessFile file = new RandomAccessFile(tmpFile, "r")) {
                                    long length = file.length();
                                    // Java arrays are indexed by int, so the length is narrowed
                                    // and compared. Example: 3,000,000,000 bytes casts to
                                    // -1,294,967,296, the values differ, and the IOException
                                    // raised is logged by the catch below, leaving bytesRet null.
                                    int intLength = (int) length;
                                    if (intLength != length) {
                                        throw new IOException("File size >= 2 GB");
                                    }
                                    bytesRet = new byte[intLength];
                                    // readFully blocks until the whole array is filled or throws.
                                    file.readFully(bytesRet);
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);

                        // requestSuccess is passed as received, whether or not bytesRet was
                        // filled.
                        serviceOperation.didCompleteServiceOperation(requestSuccess, errorMessage, bytesRet);

                        if (responseCode == 401) {
                            manageInvalidSessionError();
                        } else if (responseCode == 403) {

                            MainActivity mainActivity = (MainActivity) App.getCurrentActivity();
                            SweetAlertDialog invalidSession = Utility.getDefaultInvalidAuthDialog(mainActivity);
                            invalidSession.show();
                        }
                    }
                };

                asyncTask.execute();

            }
        });
    }

    /**
     * Firmware details come from operation number 10 with the device type code and the brand id as
     * parameters.
     */
    public void apiGetFirmwareByDeviceTypeBrand(final String token, final String deviceTypeCodeEos, final int brandId, final ServiceOperation.OnServiceOperationListener listener) {
        final ServiceOperation serviceOperation = new ServiceOperation(listener);

        RequestParams params = new RequestParams();
        params.add("token", token);
        params.add("deviceTypeCodeEos", deviceTypeCodeEos);
        params.add("brandId", String.valueOf(brandId));

        mNetworking.httpGETWithNetworkOperation(10, params, new NetworkingOperation.OnNetworkingOperationListener() {
            @Override
            public void OnNetworkingOperationProgress(long receivedBytes, long totalBytes) {}

            @Override
            public void OnNetworkingOperationComplete(final boolean requestSuccess, final Object result, final String errorMessage, final int responseCode) {

                AsyncTask<Void, Void, String[]> asyncTask = new AsyncTask<Void, Void, String[]>() {

                    @Override
                    protected String[] doInBackground(Void... params) {

                        // Always a two-slot array, [0] binaryName and [1] version; both stay null
                        // unless the reply is a JSONObject holding both keys, so callers must test
                        // the slots rather than the array.
                        String[] retVal = new String[2];

                        if (responseCode != 401 &&
                                responseCode != 304) {
                            if (requestSuccess) {
                                if (result.getClass() == JSONObject.class) {
                                    JSONObject object = (JSONObject)result;
                                    if (object.has("version") && object.has("binaryName")) {
                                        try {
                                            String binaryName = object.getString("binaryName");
                                            String version = object.getString("version");
                                            retVal[0] = binaryName;
                                            retVal[1] = version;
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                        return retVal;
                    }

                    @Override
                    protected void onPostExecute(String[] valArr) {
                        super.onPostExecute(valArr);

                        serviceOperation.didCompleteServiceOperation(requestSuccess, errorMessage, valArr);

                        if (responseCode == 401) {
                            manageInvalidSessionError();
                        } else if (responseCode == 403) {

                            MainActivity mainActivity = (MainActivity) App.getCurrentActivity();
                            SweetAlertDialog invalidSession = Utility.getDefaultInvalidAuthDialog(mainActivity);
                            invalidSession.show();
                        }
                    }
                };

                asyncTask.execute();
            }
        });
    }

    /**
     * Resolves the binary name of a model's map by calling apiMappings and reading the first
     * mapping's first version.
     */
    public void getOriginalMap(final String token, final String lang, final String modelCodeEos, final String mapType, final ServiceOperation.OnServiceOperationListener paramsListener) {

        final ServiceOperation serviceOperation = new ServiceOperation(paramsListener);

        // If any of the four arguments is empty the method returns at once and the listener is not
        // called.
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(lang) || TextUtils.isEmpty(modelCodeEos) || TextUtils.isEmpty(mapType)) {
            return;
        }

        apiMappings(token, lang, modelCodeEos, mapType, new ServiceOperation.OnServiceOperationListener() {
            public void OnServiceOperationComplete(final boolean success, final String message, final Object processedResult) {

                AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {

                    @Override
                    protected String doInBackground(Void... params) {

                        String binaryName = null;

                        if (success) {
                            // Each level is checked before descending: the reply must be a
                            // JSONArray, non-empty, its first object must contain
                            // mappingsVersions, and that array must be non-empty.
                            if (processedResult.getClass() == JSONArray.class) {
                                try {
                                    JSONArray array = (JSONArray) processedResult;
                                    if (array.length() > 0) {
                                        JSONObject jsonObj = array.getJSONObject(0);
                                        if (jsonObj != null && jsonObj.length() > 0) {
                                            if (jsonObj.has("mappingsVersions")) {
                                                JSONArray mappingVersions = jsonObj.getJSONArray("mappingsVersions");
                                                if (mappingVersions != null && mappingVersions.length() > 0) {
                                                    JSONObject objMappingVer = mappingVersions.getJSONObject(0);
                                                    if (objMappingVer != null) {
                                                        // The key read is binayName, spelled as written
                                                        // here; a version object without that key leaves the
                                                        // name null.
                                                        if (objMappingVer.has("binayName")) {
                                                            binaryName = objMappingVer.getString("binayName");
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        }

                        return binaryName;
                    }

                    @Override
                    protected void onPostExecute(String binayName) {
                        super.onPostExecute(binayName);

                        // Completion always reports true with an empty message, whatever
                        // apiMappings returned; a failed or empty lookup shows up only as a null
                        // name, while 401 and 403 were already handled inside apiMappings.
                        serviceOperation.didCompleteServiceOperation(true, "", binayName);
                    }
                };

                asyncTask.execute();

            }

        });

    }

  /*
   * ///////////////////////////////
   * DOWNLOAD MAIN JSON RECURSIVELY
   * ///////////////////////////////
   */

    public void downloadMainJson(final String mToken, final String mSysLang, final boolean newMapFromStore, final ServiceOperation.OnServiceOperationListener listener) {

        // Runs profile, missing models and missing brands one after another, each stage started
        // only from the previous stage's success callback; any failure ends the chain with false
        // and a null result.
        final ServiceOperation serviceOperation = new ServiceOperation(listener);

        // An empty token or language returns without notifying the listener.
        if (TextUtils.isEmpty(mToken) || TextUtils.isEmpty(mSysLang))
            return;

        // 0 ->  Start json
        Log.d("DOWNLOAD MAIN JSON", "Download MAIN JSON iniziato");

        // 1 -> Download USER PROFILE
        Log.d("DOWNLOAD MAIN JSON", "Download USER PROFILE iniziato");
        // Stage one refreshes the profile, replacing the stored user, devices and associated
        // mappings; every later stage reads those tables.
        getInstance().apiProfileLight(mToken, mSysLang, new ServiceOperation.OnServiceOperationListener() {

            @Override
            public void OnServiceOperationComplete(boolean success, String message, Object tmpResult) {

                if (success) {
                    // After each successful stage mainJSONExtraOperations rewrites the last-update
                    // time and resends the notification token if it is still flagged as unsent.
                    Log.d("DOWNLOAD MAIN JSON", "Download USER PROFILE completato");
                    // operazioni extra di fine scaricamento json
                    mainJSONExtraOperations();

                    // 2 -> Download MAIN JSON
                    List<MotorcycleDevice> listKeyboard = getInstance().getMotorcycleDevices();
                    // With no stored devices the chain ends here with success and a null result;
                    // no models, brands or update check follow.
                    if (listKeyboard == null || listKeyboard.size() <= 0) {
                        Log.d("DOWNLOAD MAIN JSON", "Download MAIN JSON completato con 0 CHIAVETTE e MODELLI e BRAND ignorati");
                        // Completo la funzione qua
                        serviceOperation.didCompleteServiceOperation(true, message, null);
                    } else {
                        //ONLY MODELS NEEDS
                        Map<String, MotorcycleDevice> targetMapKeyboard = new HashMap<String, MotorcycleDevice>();
                        // Devices are reduced to one per modelCodeEos, the first one seen.
                        // Example: devices coded A, A and B give keys A and B; the HashMap decides
                        // which of them is downloaded first.
                        for (MotorcycleDevice device : listKeyboard) {
                            if (!targetMapKeyboard.containsKey(device.modelCodeEos)) {
                                targetMapKeyboard.put(device.modelCodeEos, device);
                            }
                        }

                        // provideDataToDownload keeps only devices whose model row is not stored
                        // yet, looked up by modelId, and returns their modelCodeEos values; the
                        // raw cast matches its ArrayList<Object> result, and downloadUserModels
                        // empties the list as it goes.
                        ArrayList<String> listToDownloadModelCodeEos = (ArrayList) provideDataToDownload(targetMapKeyboard.values());

                        // 2.3 -> Download MODEL
                        downloadUserModels(mToken, mSysLang, listToDownloadModelCodeEos, new ServiceOperation.OnServiceOperationListener() {
                            @Override
                            public void OnServiceOperationComplete(boolean success, String message, Object result) {
                                if (success) {
                                    Log.d("DOWNLOAD MAIN JSON", "Download MODELS completato");

                                    // operazioni extra di fine scaricamento json
                                    mainJSONExtraOperations();

                                    // 2 -> Download MAIN JSON
                                    List<Model> listModels = getInstance().getModels();
                                    // All stored models are read, including ones kept from earlier
                                    // runs, to find their brands; an empty table ends with success
                                    // and a null result.
                                    if (listModels == null || listModels.size() <= 0) {
                                        Log.d("DOWNLOAD MAIN JSON", "Download MAIN JSON completato con 0 MODELLI e BRAND ignorati");
                                        // Completo la funzione qua
                                        serviceOperation.didCompleteServiceOperation(true, message, null);
                                    } else {
                                        //ONLY BRANDS NEEDS
                                        Map<Integer, Model> targetMapModels = new HashMap<Integer, Model>();
                                        // Models are reduced to one per brandId, after which
                                        // provideDataToDownload keeps the brand ids with no stored
                                        // Brand row. Example: models of brands 3, 3 and 8 with
                                        // brand 8 already stored give [3].
                                        for (Model model : listModels) {
                                            if (!targetMapModels.containsKey(model.brandId)) {
                                                targetMapModels.put(model.brandId, model);
                                            }
                                        }
                                        ArrayList<Integer> listToDownloadBrandId = (ArrayList) provideDataToDownload(targetMapModels.values());

                                        // 2.5 -> Download BRANDS
                                        downloadUserBrands(mToken, mSysLang, listToDownloadBrandId, new ServiceOperation.OnServiceOperationListener() {

                                            @Override
                                            public void OnServiceOperationComplete(boolean success, String message, Object result) {
                                                if (success) {
                                                    Log.d("DOWNLOAD MAIN JSON", "Download BRANDS completato");

                                                    // operazioni extra di fine scaricamento json
                                                    mainJSONExtraOperations();

                                                    // 3 -> End json
                                                    if (!newMapFromStore) {
                                                        // Check for map's update only if this is not new map from store
                                                        result = checkAvailableUpdates();
                                                    }
                                                    // With newMapFromStore false, result is replaced by
                                                    // the item checkAvailableUpdates picked, a
                                                    // MotorcycleDevice, an AssociatedMapping or null;
                                                    // otherwise the brand download's null result is
                                                    // passed on.
                                                    serviceOperation.didCompleteServiceOperation(true, message, result);
                                                } else {
                                                    Log.d("DOWNLOAD MAIN JSON", "Download BRANDS fallito");
                                                    Log.d("DOWNLOAD MAIN JSON", "Download MAIN JSON completato");
                                                    // Completo la funzione qua
                                                    serviceOperation.didCompleteServiceOperation(false, message, null);
                                                }
                                            }
                                        });
                                    }
                                } else {
                                    Log.d("DOWNLOAD MAIN JSON", "Download MODELS fallito");
                                    serviceOperation.didCompleteServiceOperation(false, message, null);
                                }
                            }
                        });
                    }
                } else {
                    // 1 fallito.. errore ... tento di uscire
                    Log.d("DOWNLOAD MAIN JSON", "Download USER PROFILE fallito");
                    serviceOperation.didCompleteServiceOperation(false, message, null);
                }
            }
        });
    }

    /**
     * Downloads models one at a time by consuming the head of modelCodesEos and recursing, so
     * requests never overlap and the caller's list is emptied in place. Example: [A, B] →
     * apiModel(A), remove → [B] → apiModel(B), remove → [] → success. An empty token or language,
     * or a null list, returns without calling the listener.
     */
    private void downloadUserModels(final String token, final String sysLang, final ArrayList<String> modelCodesEos, final ServiceOperation.OnServiceOperationListener operationListener) {
        final ServiceOperation serviceOperation = new ServiceOperation(operationListener);
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(sysLang) || modelCodesEos == null) {
            return;
        }

        if (modelCodesEos.size() > 0) {
            Log.d("DOWNLOAD MAIN JSON", "Download MODEL iniziato");

            getInstance().apiModel(modelCodesEos.get(0), token, sysLang, new ServiceOperation.OnServiceOperationListener() {

                @Override
                public void OnServiceOperationComplete(boolean success, String message, Object result) {
                    if (success) {
                        Log.d("DOWNLOAD MAIN JSON", "Download MODEL completato");
                        // Removal happens only after success, so after a failure the list still
                        // starts with the code that failed.
                        modelCodesEos.remove(0);
                        // The original operationListener, not this level's wrapper, is passed
                        // down, so the deepest level notifies the caller directly.
                        downloadUserModels(token, sysLang, modelCodesEos, operationListener);
                    } else {
                        // The first failure stops the rest and reports false with that call's
                        // message and result.
                        Log.d("DOWNLOAD MAIN JSON", "Download MODEL fallito");
                        // Completo la funzione qua
                        serviceOperation.didCompleteServiceOperation(false, message, result);
                    }
                }
            });
        } else {
            serviceOperation.didCompleteServiceOperation(true, "", null);
        }
    }

    /**
     * Same head-consuming recursion as downloadUserModels, one apiBrand call per id; the list is
     * emptied in place and the first failure ends it with false.
     */
    private void downloadUserBrands(final String token, final String sysLang, final ArrayList<Integer> brandsId, final ServiceOperation.OnServiceOperationListener operationListener) {
        final ServiceOperation serviceOperation = new ServiceOperation(operationListener);
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(sysLang) || brandsId == null) {
            return;
        }

        if (brandsId.size() > 0) {
            Log.d("DOWNLOAD MAIN JSON", "Download BRAND iniziato");

            getInstance().apiBrand(brandsId.get(0), token, sysLang, new ServiceOperation.OnServiceOperationListener() {

                @Override
                public void OnServiceOperationComplete(boolean success, String message, Object result) {
                    if (success) {
                        Log.d("DOWNLOAD MAIN JSON", "Download BRAND completato");
                        brandsId.remove(0);
                        downloadUserBrands(token, sysLang, brandsId, operationListener);
                    } else {
                        Log.d("DOWNLOAD MAIN JSON", "Download BRAND fallito");

                        // Completo la funzione qua
                        serviceOperation.didCompleteServiceOperation(false, message, result);
                    }
                }
            });
        } else {
            serviceOperation.didCompleteServiceOperation(true, "", null);
        }
    }

    /**
     * Decides which stored item, if any, needs an update for the Bluetooth device currently held
     * by BluetoothManager, and records that item in UpdateManager.
     */
    public Object checkAvailableUpdates() {

        Log.d(TAG, "checkAvailableUpdates()");

        // Versioned elements
        List<MotorcycleDevice> motorcycles = Service.getInstance().getMotorcycleDevices();
        List<AssociatedMapping> maps = Service.getInstance().getAssociatedMappings();

        // Devices are added before mappings, so a firmware difference for the connected device is
        // chosen before any map difference; mappings arrive ordered by device_id from
        // getAssociatedMappings.
        List<Object> futureUpdatableItems = new ArrayList<Object>();
        if (motorcycles != null && motorcycles.size() > 0) {
            futureUpdatableItems.addAll(motorcycles);
        }

        if (maps != null && maps.size() > 0) {
            futureUpdatableItems.addAll(maps);
        }

        Object retValue = null;
        BLEDevice connectedDevice = BluetoothManager.getInstance().getCurrentDevice();

        // With no current device nothing is compared and null is returned, leaving UpdateManager
        // unchanged.
        if (connectedDevice == null) {
            Log.d(TAG, "checkAvailableUpdates() -> Current BLE Device is null. Updates checking aborted.");
            return retValue;
        }

        for (Object updatableItem : futureUpdatableItems) {
            if (updatableItem instanceof MotorcycleDevice) {
                // Only the stored device whose deviceSerial equals the connected serial number is
                // compared; the others are skipped.
                MotorcycleDevice mapFWITem = (MotorcycleDevice) updatableItem;

                // Check the serial numbers
                if (!connectedDevice.serialNumber.equals(mapFWITem.deviceSerial)) {
                    continue;
                }

                String bleFirmwareVersion = connectedDevice.firmwareVersion;
                String apiFirmwareVersion = mapFWITem.lastFirmwareVersion;

                BLEUtility.Log("Comparing last firmware version: " + apiFirmwareVersion + " - installed: " + bleFirmwareVersion);

                // An update is flagged when the Bluetooth firmware version is known and differs in
                // any way from lastFirmwareVersion; the texts are not ordered, so "1.2" installed
                // with "1.3" listed, or the reverse, both count. The first hit is stored in
                // UpdateManager and ends the loop.
                if (!TextUtils.isEmpty(bleFirmwareVersion) && !apiFirmwareVersion.equals(bleFirmwareVersion)) {
                    UpdateManager.getUpdateManager().setUpdatableItem(UpdateManager.UpdatableItem.MOTORCYCLE_DEVICE);
                    UpdateManager.getUpdateManager().setTemporaryObjectToUpdate(mapFWITem);
                    retValue = mapFWITem;
                    break;
                }

            } else if (updatableItem instanceof AssociatedMapping) {
                AssociatedMapping assocMapItem = (AssociatedMapping) updatableItem;

                String installedMapVersion = assocMapItem.currentVersion;
                String latestMapVersion = assocMapItem.lastVersion;

                BLEUtility.Log("Comparing device: " + connectedDevice.serialNumber + " - " + assocMapItem.deviceSerial);
                boolean serialsMatch = connectedDevice.serialNumber.equals(assocMapItem.deviceSerial);

                BLEUtility.Log("Comparing map version: " + installedMapVersion + " - " + latestMapVersion + " - mappingId: " + assocMapItem.mappingId);

                // A mapping counts when it belongs to the connected device and its currentVersion
                // text differs from lastVersion, e.g. "4" installed and "5" listed.
                if (serialsMatch && !installedMapVersion.equals(latestMapVersion)) {
                    UpdateManager.getUpdateManager().setUpdatableItem(UpdateManager.UpdatableItem.ASSOCIATE_MAPPING);
                    UpdateManager.getUpdateManager().setTemporaryObjectToUpdate(assocMapItem);

                    retValue = assocMapItem;
                    break;
                }
            }
        }

        // Returns the chosen MotorcycleDevice or AssociatedMapping, or null when nothing differs.
        return retValue;
    }

    /**
     * Stores the current time in milliseconds under lastUpdate, the value canDownloadAllData
     * compares against the refresh interval.
     */
    private void updateLastUpdateDate() {
        // Get milliseconds from downloaded date
        Date date = new Date();
        long millis = date.getTime();

        SharedPreferences.Editor sharedPrefEditor = App.getSharedPreferences().edit();
        sharedPrefEditor.putLong("lastUpdate", millis);
        sharedPrefEditor.commit();
    }

    /**
     * Called after each successful downloadMainJson stage: stamps lastUpdate first, then calls
     * sendTokenToServer only while the gcmTokenSentToServer flag is false.
     */
    private void mainJSONExtraOperations() {

        Log.d("MAIN JSON EXTRA", "Aggiornamento data ultimo download dati");
        updateLastUpdateDate();
        Log.d("MAIN JSON EXTRA", "Invio token al server");
        boolean tokenSentToServer = getInstance().tokenSentToServer();

        // If it was not sent successfully ..
        if (!tokenSentToServer)
            sendTokenToServer();
    }

    /**
     * Delegates to manageAppContentDownload only while mDownloadQueueInProgress is false.
     */
    public void startAppContentDownloadIfNeeded() {
        if (!mDownloadQueueInProgress)
            manageAppContentDownload();
    }

    public boolean canDownloadAllData() {
        // A missing value reads as -1, and both resetUserSharedPreferences and resetLastUpdateDate
        // store values at or below zero, so each of these counts as expired.
        long lastUpdate = App.getSharedPreferences().getLong("lastUpdate", -1L);

        // Data expire after 24 hours
        boolean expired = lastUpdate <= 0L || new Date().getTime() - lastUpdate >= TimeUnit.HOURS.toMillis(Config.DATA_UPDATE_INTERVAL_IN_HOURS);

        // Expired means lastUpdate ≤ 0 or at least DATA_UPDATE_INTERVAL_IN_HOURS hours have
        // passed; with an interval of 24, a stamp 25 hours old is expired and one 23 hours old is
        // not. A running application-data download forces false.
        return mDownloadingApplicationData ? false : expired;
    }

    /**
     * The device token is wrapped in a JSON object and sent as one string parameter named data to
     * operation number 1, e.g. {"deviceToken":"t1"}. Success sets the same gcmTokenSentToServer
     * flag as apiAddNotificationToken; no 401 or 403 handling is done here.
     */
    public void sendDeviceTokenToServer(final String deviceToken, final ServiceOperation.OnServiceOperationListener listener) {
        final ServiceOperation serviceOperation = new ServiceOperation(listener);

        JSONObject payload = new JSONObject();
        try {
            payload.put("deviceToken", deviceToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestParams params = new RequestParams();
        params.put("data", payload.toString());
        mNetworking.httpPOSTWithNetworkOperation(1, params, new NetworkingOperation.OnNetworkingOperationListener() {

            @Override
            public void OnNetworkingOperationProgress(long receivedBytes, long totalBytes) {}

            @Override
            public void OnNetworkingOperationComplete(final boolean requestSuccess, final Object result, final String errorMessage, final int responseCode) {

                if (requestSuccess) {
                    SharedPreferences.Editor sharedPrefEditor = App.getSharedPreferences().edit();
                    sharedPrefEditor.putBoolean("gcmTokenSentToServer", true);
                    sharedPrefEditor.commit();
                }
                serviceOperation.didCompleteServiceOperation(requestSuccess, errorMessage, null);

            }
        });
    }

    /**
     * Returns a local path for a remote document, downloading and storing it first when it is not
     * on disk yet.
     */
    public void getItem(final String url, final Context context, final ServiceOperation.OnServiceOperationListener listener) {

        final ServiceOperation serviceOperation = new ServiceOperation(listener);

        // When the document is already stored, the listener is called synchronously before getItem
        // returns, with no dialog and no request.
        if (mStorage.documentExistsInFileSystem(url)) {
            serviceOperation.didCompleteServiceOperation(true, null, mStorage.getDocumentPath(url));
        } else {
            // The loading dialog stays visible until the completion callback dismisses it, on
            // success and failure alike.
            final SweetAlertDialog dialog = Utility.getDefaultLoadingDialog(context, context.getString(R.string.loading_loadingGenericMessage) + "\n");
            dialog.setCancelText(context.getString(R.string.button_TapToCancel));
            dialog.show();

            Random random = new Random();
            // A random integer from 0 to 99 is sent as rand with every request, next to the stored
            // authToken, which falls back to guest when no login is stored.
            int rand = random.nextInt(100);

            RequestParams params = new RequestParams();
            params.put("authToken", App.getSharedPreferences().getString("authToken", "guest"));
            params.put("rand", rand);

            mNetworking.httpGETFile(url, params, new NetworkingOperation.OnNetworkingOperationListener() {
                @Override
                public void OnNetworkingOperationProgress(long receivedBytes, long totalBytes) {

                    // Compute the progress values
                    float totalKBytes = totalBytes / 1024.0f;
                    float receivedKBytes = receivedBytes / 1024.0f;

                    // Calculate the percentage
                    float percentage = 100.0f * receivedKBytes / totalKBytes;

                    // The percentage is taken from kilobytes before any unit change, so the switch
                    // does not affect it; totals above 1024 KB switch both numbers to MB. Example:
                    // 1,048,576 of 3,145,728 bytes → 1024 of 3072 KB → 1.00MB / 3.00MB at 33%.
                    String suffix;
                    if (totalKBytes > 1024) {
                        totalKBytes = totalKBytes / 1024;
                        receivedKBytes = receivedKBytes / 1024;
                        suffix = "MB";
                    } else {
                        suffix = "KB";
                    }

                    // Prepare labels
                    String receivedLabel = String.format("%.2f", receivedKBytes) + suffix;
                    String totalLabel = String.format("%.2f", totalKBytes) + suffix;
                    String percentageLabel = String.format("%.0f", percentage) + "%";

                    String sizeLabel = receivedLabel + " / " + totalLabel;

                    // Build the progress label
                    String loadingLabel = mContext.getString(R.string.loading_progress, percentageLabel, sizeLabel);
                    // The percentage and size texts are merged by the loading_progress format
                    // string, resolved with the context stored by init.
                    dialog.setContentText(loadingLabel);
                }

                @Override
                public void OnNetworkingOperationComplete(final boolean requestSuccess, final Object result, final String errorMessage, final int responseCode) {
                    dialog.dismiss();
                    String path = null;

                    if (requestSuccess) {
                        File tmpFile = (File) result;
                        // Saved with storage type 2 under the file name taken from the URL; type 2
                        // is also the case that checkIfFilesAreAlreadyInFileSystem checks with
                        // documentExistsInFileSystem. path stays null if the request failed or
                        // saving failed, while requestSuccess is passed as received.
                        boolean savedToFileSystem = mStorage.saveFileToFileSystem(tmpFile, 2, Utility.getFileNameFromUrl(url));
                        if (savedToFileSystem) {
                            path = mStorage.getDocumentPath(url);
                        }
                    }

                    serviceOperation.didCompleteServiceOperation(requestSuccess, errorMessage, path);

                    if (responseCode == 401) {
                        manageInvalidSessionError();
                    }
                }
            });
        }
    }

    /**
     * Fetches url without parameters and saves the temporary file into the directory chosen by
     * fileType under fileName; the listener gets requestSuccess and a null result whether or not
     * saving succeeded.
     */
    public void downloadFile(final int fileType, final String url, final String fileName, final ServiceOperation.OnServiceOperationListener listener)
    {
        final ServiceOperation serviceOperation = new ServiceOperation(listener);

        mNetworking.httpGETFile(url, null, new NetworkingOperation.OnNetworkingOperationListener() {
            @Override
            public void OnNetworkingOperationProgress(long receivedBytes, long totalBytes) {}

            @Override
            public void OnNetworkingOperationComplete(final boolean requestSuccess, final Object result, final String errorMessage, final int responseCode) {
                if (requestSuccess) {
                    // Save file to file system in the dir indicated by fileType
                    mStorage.saveFileToFileSystem((File) result, fileType, fileName);
                }
                serviceOperation.didCompleteServiceOperation(requestSuccess, errorMessage, null);

                if (responseCode == 401) {
                    manageInvalidSessionError();
                }
            }
        });
    }

    /**
     * Variant that always saves under the fixed name image_to_share.jpg with storage type 4 and
     * hands that name to the listener, even when the request failed.
     */
    public void downloadFile(final String url, final ServiceOperation.OnServiceOperationListener listener)
    {
        final ServiceOperation serviceOperation = new ServiceOperation(listener);

        mNetworking.httpGETFile(url, null, new NetworkingOperation.OnNetworkingOperationListener() {
            @Override
            public void OnNetworkingOperationProgress(long receivedBytes, long totalBytes) {}

            @Override
            public void OnNetworkingOperationComplete(final boolean requestSuccess, final Object result, final String errorMessage, final int responseCode) {
                if (requestSuccess) {
                    // Save file to file system in the share dir
                    mStorage.saveFileToFileSystem((File) result, 4, "image_to_share.jpg");
                }
                serviceOperation.didCompleteServiceOperation(requestSuccess, errorMessage, "image_to_share.jpg");

                if (responseCode == 401) {
                    manageInvalidSessionError();
                }
            }
        });
    }

    /**
     * Switches the stored login to guest and sets lastUpdate to -1, so canDownloadAllData then
     * treats the data as expired.
     */
    public void resetUserSharedPreferences() {

        // Reset SharedPreferences
        SharedPreferences.Editor sharedPrefEditor = App.getSharedPreferences().edit();
        sharedPrefEditor.putString("authToken", "guest");
        sharedPrefEditor.putLong("lastUpdate", -1);
        sharedPrefEditor.commit();
    }

    /**
     * Central 401 handler: halts file queues, clears the downloading flag, cancels Networking
     * downloads and resets the login preferences in that order, then shows a message when the
     * screen allows it.
     */
    private void manageInvalidSessionError() {
        // Stop all downloads
        mStopDownloadQueues = true;
        mDownloadingApplicationData = false;
        mNetworking.stopAllDownloads();

        // Reset SharedPreferences
        resetUserSharedPreferences();

        // Show error alert.
        Activity activity = App.getCurrentActivity();
        // The snackbar is shown only when the current activity is a MainActivity; otherwise the
        // reset happens without any message.
        if (activity != null && activity instanceof MainActivity) {
            final android.support.design.widget.Snackbar dialog = Utility.getDefaultMessageDialog(activity, activity.findViewById(android.R.id.content), mContext.getString(R.string.error_invalidSession));

            dialog.show();
        }
    }

    /**
     * Returns a copy of urlList without the URLs already stored for the given type: 2 checks
     * documents, 1 images, 3 bundles, and any other type removes nothing. The input list is left
     * unchanged. Example: [a, b, c] with b stored as an image and type 1 gives [a, c].
     */
    private List<String> checkIfFilesAreAlreadyInFileSystem(List<String> urlList, int type) {

        List<String> result = new ArrayList<String>();

        result.addAll(urlList);

        for (String url : urlList) {
            switch (type) {
                case 2:
                    if (mStorage.documentExistsInFileSystem(url)) {
                        // remove(Object) drops one matching entry per pass; since the loop visits
                        // the original list, a URL listed twice is visited twice and both copies
                        // go.
                        result.remove(url);
                    }

                    break;

                case 1:
                    if (mStorage.imageExistsInFileSystem(url)) {
                        result.remove(url);
                    }

                    break;

                case 3:
                    if (mStorage.bundleExistsInFileSystem(url, true)) {
                        result.remove(url);
                    }

                    break;

                default:

                    break;
            }
        }

        return result;
    }

    /**
     * A null or empty list completes at once with success; otherwise the files are fetched in
     * order from index 0. downloadFilesWithList always reports true, so this completes with true
     * too.
     */
    private void startFileListToDownload(List<String> urlList, final int type, final ServiceOperation.OnServiceOperationListener listener) {

        final ServiceOperation serviceOperation = new ServiceOperation(listener);

        if (urlList == null || urlList.size() == 0) {
            serviceOperation.didCompleteServiceOperation(true, null, null);
        } else {
            downloadFilesWithList(urlList, 0, type, new ServiceOperation.OnServiceOperationListener() {
                @Override
                public void OnServiceOperationComplete(final boolean requestSuccess, final String errorMessage, final Object passObject) {

                    Log.v(TAG, "LIST TYPE: " + type + " - COMPLETED!!!!!!");

                    serviceOperation.didCompleteServiceOperation(requestSuccess, errorMessage, null);
                }
            });
        }
    }

    /**
     * Downloads urlList[index] and recurses to index + 1 after each completion, one file at a
     * time, so the list must hold an entry at index. A failed file does not stop the queue; only
     * the end of the list or mStopDownloadQueues does. Example: three URLs → indices 0, 1, 2, then
     * success.
     */
    private void downloadFilesWithList(final List<String> urlList, final int index, final int type, final ServiceOperation.OnServiceOperationListener listener) {
        final String url = urlList.get(index);

        final ServiceOperation serviceOperation = new ServiceOperation(listener);

        downloadFile(type, url, Utility.getFileNameFromUrl(url), new ServiceOperation.OnServiceOperationListener() {
            @Override
            public void OnServiceOperationComplete(final boolean requestSuccess, final String errorMessage, final Object passObject) {

                Log.v(TAG, "File download complete: " + url);

                // Process stop download flag
                if (index < urlList.size() - 1 && !mStopDownloadQueues) {
                    downloadFilesWithList(urlList, index + 1, type, listener);
                } else {
                    serviceOperation.didCompleteServiceOperation(true, null, null);
                }
            }
        });
    }

    public String getDefaultWebViewBaseUrl() {
        String retValue = "file:///" + mStorage.getDirWired() + "xonne_internal_pack/template_inner_html.html";
        return retValue;
    }

    /**
     * Reads the template line by line, adding a newline after each line, then puts sourceText in
     * place of every <[--%@---]> marker; returns null when the template cannot be opened or read.
     */
    public String getFormattedHtml(String sourceText) {

        String mainInnerHtml = null;

        FileInputStream fIn;
        try {
            fIn = new FileInputStream(mStorage.getDirWired() + "xonne_internal_pack/template_inner_html.html" );
            BufferedReader reader = new BufferedReader(new InputStreamReader(fIn));
            StringBuilder sb = new StringBuilder();

            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }

            reader.close();

            mainInnerHtml = sb.toString();
            String textToReplace = "<[--%@---]>";

            // String.replace works literally, not as a regex, so every marker is replaced and
            // sourceText is inserted unchanged even if it contains $ or backslashes.
            mainInnerHtml = mainInnerHtml.replace(textToReplace, sourceText);

        }catch (IOException e) {
            e.printStackTrace();
        }

        return mainInnerHtml;
    }

    /**
     * type serves both as the preference key holding a remote bundle URL and as the local bundle
     * name. If that URL is stored and its bundle exists on disk, the remote bundle path wins;
     * otherwise the local bundle path for type is returned without an existence check.
     */
    public String getBundleUrlWithType(String type) {

        String retValue = null;
        String urlRemote = App.getSharedPreferences().getString(type, null);

        if (!Utility.isStringEmpty(urlRemote) && mStorage.bundleExistsInFileSystem(urlRemote, true)) {
            Log.v("BUNDLE", "REMOTE BUNDLE FOUND: " + type);
            retValue = mStorage.getBundlePath(urlRemote, true);
        } else {
            Log.v("BUNDLE", "LOCAL BUNDLE FOUND: " + type);
            retValue = mStorage.getBundlePath(type, false);
        }

        return retValue;
    }

    /**
     * Loads an image from the images directory and returns null for a missing file.
     */
    public Bitmap getBitmapWithFileName(String fileName) {

        Bitmap retBitmap = null;

        File file = new File(mStorage.getDirImages(), fileName);

        if (!file.exists()) {
            return null;
        }

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inJustDecodeBounds = false;
        // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, halving memory but dropping
        // transparency; inDither smooths the reduced colour depth. decodeFile returns null when
        // the file cannot be decoded.
        bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        bitmapOptions.inDither = true;

        retBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), bitmapOptions);

        return retBitmap;
    }

    /**
     * Same decoding as getBitmapWithFileName, reading from the share directory instead.
     */
    public Bitmap getShareBitmapWithFileName(String fileName) {

        Bitmap retBitmap = null;

        File file = new File(mStorage.getDirShare(), fileName);

        if (!file.exists()) {
            return null;
        }

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inJustDecodeBounds = false;
        bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        bitmapOptions.inDither = true;

        retBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), bitmapOptions);

        return retBitmap;
    }

    /**
     * Returns a File in the share directory without checking whether it exists.
     */
    public File getFileWithFileName(String fileName) {

        File file = new File(mStorage.getDirShare(), fileName);

        return file;
    }

    /*
   * ////////////////
   * DATA RETRIEVING
   * ////////////////
   */

    public List<User> getUsers() {
        // Returns every stored user; apiProfileLight keeps this table at one row per successful
        // profile download.
        List<User> retValue = new ArrayList<User>();

        retValue = User.listAll(User.class);

        return retValue;
    }

    /**
     * Returns only brands whose is_store_visible column holds 1, while apiBrands and apiBrand
     * store every brand of the reply.
     */
    public List<Brand> getBrands() {

        List<Brand> retValue = new ArrayList<Brand>();

        retValue = Brand.find(Brand.class, "is_store_visible = ?", String.valueOf(1));

        return retValue;
    }

    /**
     * All stored devices, as last written by apiProfileLight; an empty list means the profile has
     * none.
     */
    public List<MotorcycleDevice> getMotorcycleDevices() {

        List<MotorcycleDevice> retValue = new ArrayList<MotorcycleDevice>();

        retValue = MotorcycleDevice.listAll(MotorcycleDevice.class);

        return retValue;
    }

    public long countMotorcycleDevices(){

         // Counts rows directly in the database without loading the devices.
         return MotorcycleDevice.count(MotorcycleDevice.class);

    }

    /**
     * First device whose serial column matches, or null; SQLite ignores case in column names, so
     * device_Serial here and device_serial in getAssociatedMotorcycleDevice are one column. With
     * the Integer overload present, a literal null argument needs a cast to compile.
     */
    public MotorcycleDevice getMotorcycleDevice(String serial) {

        List<MotorcycleDevice> devicesWithSerial = MotorcycleDevice.find(MotorcycleDevice.class, "device_Serial = ?", serial);
        if (devicesWithSerial != null && devicesWithSerial.size() > 0) {
            return devicesWithSerial.get(0);
        } else {
            return null;
        }
    }

    /**
     * Integer overload: first device with the given model_id, or null.
     */
    public MotorcycleDevice getMotorcycleDevice(Integer modelId) {

        List<MotorcycleDevice> devicesWithModelId = MotorcycleDevice.find(MotorcycleDevice.class, "model_id = ?", String.valueOf(modelId));
        if (devicesWithModelId != null && devicesWithModelId.size() > 0) {
            return devicesWithModelId.get(0);
        } else {
            return null;
        }
    }

    /**
     * Returns a string resource id used as a fragment tag: the main menu when at least one device
     * is stored, otherwise the start configuration wizard.
     */
    public int checkFragmentToShowAfterLogin() {
        List<MotorcycleDevice> msList = Service.getInstance().getMotorcycleDevices();
        if (msList != null && msList.size() > 0) {
            //  Connect to motorcycle
            return R.string.tag_fragment_main_menu;
        } else {
            // Show wizard fragment
            return R.string.tag_fragment_start_configuration_wizard;
        }
    }

    public List<AssociatedMapping> getAssociatedMappings() {

        // Raw SQL over the Associated_Mapping table ordered by device_id; checkAvailableUpdates
        // picks the first differing mapping in this order.
        List<AssociatedMapping> mList = AssociatedMapping.findWithQuery(AssociatedMapping.class, "Select * from Associated_Mapping order by device_id");

        return mList;
    }

    public AssociatedMapping getAssociatedMapping(String mappingId) {

        // Looks up by the mapping_id text and returns the first row, or null.
        List<AssociatedMapping> mappingWithId = AssociatedMapping.find(AssociatedMapping.class, "mapping_id = ?", mappingId);
        if (mappingWithId != null && mappingWithId.size() > 0) {
            return mappingWithId.get(0);
        } else {
            return null;
        }
    }

    public List<AssociatedMapping> getAssociatedMappingsToDownload() {

        List<AssociatedMapping> retValue = new ArrayList<AssociatedMapping>();

        // Mappings whose is_installed column holds 0.
        retValue = AssociatedMapping.find(AssociatedMapping.class, "is_installed = ?", String.valueOf(0));

        return retValue;
    }

    public Brand getBrand(int brandId) {

        // First brand with the given brand_id, or null; provideDataToDownload queues a brand
        // exactly when this returns null.
        List<Brand> brandWithId = Brand.find(Brand.class, "brand_id = ?", String.valueOf(brandId));
        if (brandWithId != null && brandWithId.size() > 0) {
            return brandWithId.get(0);
        } else {
            return null;
        }
    }

    public Model getModel(int modelId) {

        // First model with the given model_id, or null; provideDataToDownload queues a device's
        // model exactly when this returns null.
        List<Model> modelWithId = Model.find(Model.class, "model_id = ?", String.valueOf(modelId));
        if (modelWithId != null && modelWithId.size() > 0) {
            return modelWithId.get(0);
        } else {
            return null;
        }
    }

    public List<Model> getModels(Integer brandId) {

        // Stored models of one brand, matched on brand_id.
        List<Model> models = Model.find(Model.class, "brand_id = ?", String.valueOf(brandId));

        return models;
    }

    public List<Model> getModels() {

        // Every stored model regardless of brand; downloadMainJson derives its brand list from
        // this.
        List<Model> models = Model.listAll(Model.class);

        return models;
    }

    public MotorcycleDevice getAssociatedMotorcycleDevice(String deviceSerial) {

        // Same lookup as getMotorcycleDevice(String), returning the first device with that serial
        // or null.
        List<MotorcycleDevice> devices = MotorcycleDevice.find(MotorcycleDevice.class, "device_serial = ?", deviceSerial);

        if (devices != null && devices.size() > 0) {
            return devices.get(0);
        } else {
            return null;
        }
    }

    public List<AssociatedMapping> getMotorcycleDeviceMappings(int deviceId) {

        List<AssociatedMapping> motorcycleDeviceMappings = new ArrayList<AssociatedMapping>();

        // Mappings whose device_id equals the given device id.
        motorcycleDeviceMappings = AssociatedMapping.find(AssociatedMapping.class, "device_id = ?", String.valueOf(deviceId));

        return motorcycleDeviceMappings;
    }

    public Model getConnectedModel(String motorcycleSerial) {

        // First model whose motorcycle_serial column equals the given serial, or null.
        List<Model> models = Model.find(Model.class, "motorcycle_serial = ?", motorcycleSerial);

        if (models != null && models.size() > 0) {
            return models.get(0);
        } else {
            return null;
        }
    }

  /*
   * //////////////////////
   * MODEL MANIPULATION
   * /////////////////////
   */

    public boolean tokenSentToServer() {
        // False until apiAddNotificationToken or sendDeviceTokenToServer succeeds;
        // resetSentTokenFlag sets it back.
        SharedPreferences sharedPref = App.getSharedPreferences();
        boolean sentToServer = sharedPref.getBoolean("gcmTokenSentToServer", false);
        return sentToServer;
    }

    /**
     * Cleared on logout so the next session sends its notification token again through
     * mainJSONExtraOperations.
     */
    public void resetSentTokenFlag() {
        SharedPreferences.Editor sharedPrefEditor = App.getSharedPreferences().edit();
        sharedPrefEditor.putBoolean("gcmTokenSentToServer", false);
        sharedPrefEditor.commit();
    }

    public void resetLastUpdateDate() {
        // Date(Long.MIN_VALUE).getTime() returns Long.MIN_VALUE itself; any value ≤ 0 makes
        // canDownloadAllData report expired, like the -1 written by resetUserSharedPreferences.
        Date date = new Date(Long.MIN_VALUE);
        long millis = date.getTime();

        SharedPreferences.Editor sharedPrefEditor = App.getSharedPreferences().edit();
        sharedPrefEditor.putLong("lastUpdate", millis);
        sharedPrefEditor.commit();
    }

    /**
     * Clears login data, flags and cached map data, then sends the user to the login screen.
     */
    public void startLogOutOperations() {

        // Remove the token from shared pref
        Utility.resetStoredToken();
        // Delete facebook login data
        LoginManager.getInstance().logOut();

        // Reset sent token  flag
        resetSentTokenFlag();

        // Reset last update date
        resetLastUpdateDate();

        // Delete all data
        Model.deleteAll(Model.class);
        // Model, Brand and the three MapInfo tables are emptied here; User, MotorcycleDevice and
        // AssociatedMapping stay and are replaced when apiProfileLight next succeeds.
        Brand.deleteAll(Brand.class);
        MapInfo.deleteAll(MapInfo.class);
        MapInfoLanguages.deleteAll(MapInfoLanguages.class);
        MapInfoVersions.deleteAll(MapInfoVersions.class);
        // Private images are removed only when Storage exists, that is after init has run.
        if (mStorage != null) mStorage.ClearDirectoryContent(mStorage.getDirPrivateImages());

        // The current activity must be a MainActivity, since both the cast and getMainLooper
        // depend on it.
        final MainActivity mActivity = (MainActivity) App.getCurrentActivity();

        Handler uiHandler = new Handler(mActivity.getMainLooper());
        // Posting to the main looper lets logout start from a background thread while the section
        // change still runs on the UI thread.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Call on the mainactivity to move to the login screen
                mActivity.changeAppSection(R.string.tag_fragment_login, null, null, null);
            }
        });
    }

    /**
     * Logs out of Facebook only; unlike startLogOutOperations it keeps the app token and local
     * data.
     */
    public void facebookLogout() {
        LoginManager loginManager = LoginManager.getInstance();
        if (loginManager != null) {
            loginManager.logOut();
        }
    }

    /**
     * Returns the keys still to fetch: for each MotorcycleDevice whose model is missing, looked up
     * by modelId, it adds modelCodeEos; for each Model whose brand is missing it adds brandId.
     * Other types and a null collection give an empty list. Example: devices with modelIds 5 and
     * 6, only 5 stored, give the code of the second device.
     */
    private <T> ArrayList<Object> provideDataToDownload(Collection<T> list) {

        ArrayList<Object> retValue = new ArrayList<Object>();

        if (list != null) {
            for (T listObj : list) {
                if (listObj instanceof MotorcycleDevice) {
                    Log.d("DataToDownload", "MotorcycleDevice");
                    MotorcycleDevice mytmpObj = (MotorcycleDevice) listObj;
                    if (getInstance().getModel(mytmpObj.modelId) == null) {
                        Log.d("DataToDownload", "MotorcycleDevice model added to the download queue");
                        retValue.add(mytmpObj.modelCodeEos);
                    } else {
                        continue;
                    }
                } else if (listObj instanceof Model) {
                    Log.d("DataToDownload", "Model");
                    Model mytmpObj = (Model) listObj;
                    if (getInstance().getBrand(mytmpObj.brandId) == null) {
                        Log.d("DataToDownload", "Model brand added to the download queue");
                        retValue.add(mytmpObj.brandId);
                    } else {
                        continue;
                    }
                }
            }
        }

        return retValue;
    }

  /*
   * //////////////////////
   * MESSAGE SENDING
   * /////////////////////
   */

    public void sendTokenToServer() {
        // Sends the stored gcmToken with type AND only when both it and the login token are
        // non-empty; otherwise it does nothing.
        SharedPreferences sharedPref = App.getSharedPreferences();

        final String token = Utility.getStoredToken();
        final String notificationToken = sharedPref.getString("gcmToken", "");

        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(notificationToken)) {
            // The listener only logs; the sent flag is set inside apiAddNotificationToken.
            getInstance().apiAddNotificationToken(token, notificationToken, "AND", new ServiceOperation.OnServiceOperationListener() {
                @Override
                public void OnServiceOperationComplete(boolean success, String message, Object result) {

                    Log.d("TOKEN", "Token da inviare: " + notificationToken);
                    Log.d("TOKEN", "Invio token: " + success);
                }
            });
        }
    }

    public CompatibilityCheck mapIsCompatibleWithCurrentMotorcycle(AssociatedMapping checkableMapping) {

        String deviceCodeEos = null;

        String mappingCodeEos = null;
        Log.d("Update", "Compatibility check for mapping");
        // Checks that a mapping targets the model of the motorcycle currently connected over
        // Bluetooth.
        BLEDevice connectedMotorcycleDevice = BluetoothManager.getInstance().getCurrentDevice();

        // A missing or disconnected device, an unknown serial or a null mapping all give
        // WRAPPER_NOT_CONSISTENT.
        if (connectedMotorcycleDevice == null || !connectedMotorcycleDevice.isConnected) {
            // device not connected ...  abort the download
            return new CompatibilityCheck(false, CompatibilityCheck.WRAPPER_NOT_CONSISTENT);
        }

        MotorcycleDevice motorcycleDevice = getInstance().getMotorcycleDevice(connectedMotorcycleDevice.serialNumber);

        if (motorcycleDevice == null || checkableMapping == null) {
            return new CompatibilityCheck(false, CompatibilityCheck.WRAPPER_NOT_CONSISTENT);
        }

        mappingCodeEos = checkableMapping.modelCodeEos;
        deviceCodeEos = motorcycleDevice.modelCodeEos;

        Log.d("CompatibilityCheck_MAP", mappingCodeEos);
        Log.d("CompatibilityCheck_MAP", deviceCodeEos);

        Log.d("Update", "MAPPING model code EOS = " + mappingCodeEos);
        Log.d("Update", "DEVICE model code EOS = " + deviceCodeEos);

        // Compatible when the mapping's modelCodeEos equals the code stored for the connected
        // serial; the error code is -1 on success, else MAP_NOT_COMPATIBLE. Example: mapping M7
        // and device M7 give true with -1.
        boolean checkResult = mappingCodeEos.equals(deviceCodeEos);

        int errorCode = checkResult == true ? -1 : CompatibilityCheck.MAP_NOT_COMPATIBLE;

        return new CompatibilityCheck(checkResult, errorCode);

    }

    public CompatibilityCheck firmwareIsCompatibleWithCurrentMotorcycle(MotorcycleDevice checkableDevice) {

        String deviceCodeSerial = null;
        String mappingCodeSerial = null;

        Log.d("Update", "Compatibility check for firmware");
        // Firmware is matched by serial: compatible only when the checked device's deviceSerial
        // equals the connected serial, and a mismatch reuses the MAP_NOT_COMPATIBLE code of the
        // map check.
        BLEDevice connectedMotorcycleDevice = BluetoothManager.getInstance().getCurrentDevice();

        if (checkableDevice == null || connectedMotorcycleDevice == null || !connectedMotorcycleDevice.isConnected) {
            // device not connected ...  abort the download
            return new CompatibilityCheck(false, CompatibilityCheck.WRAPPER_NOT_CONSISTENT);
        }

        deviceCodeSerial = connectedMotorcycleDevice.serialNumber;
        mappingCodeSerial = checkableDevice.deviceSerial;

        Log.d("CompatibilityCheck_FIRMWARE", deviceCodeSerial);
        Log.d("CompatibilityCheck_FIRMWARE", mappingCodeSerial);

        boolean checkResult =
                deviceCodeSerial.equals(mappingCodeSerial);

        int errorCode = checkResult == true ? -1 : CompatibilityCheck.MAP_NOT_COMPATIBLE;

        return new CompatibilityCheck(checkResult, errorCode);

    }

    public void saveImageGUIToStorage(Bitmap imageToSave, String fileName) {

        // Writes the bitmap as PNG into the video images directory under fileName; PNG is
        // lossless, so the quality value 80 has no effect, and an IOException is only logged.
        File file = new File(mStorage.getDirVideoImages(), fileName);

        try {

            FileOutputStream out = new FileOutputStream(file);

            imageToSave.compress(Bitmap.CompressFormat.PNG, 80, out);
            out.flush();
            out.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public boolean isNewReleaseNote() {
        return false;

    }

    public Storage getStorage() {
        return mStorage;
    }

  /*
   * //////////////////////
   * PROFILE SETTINGS
   * /////////////////////
   */

    public void setDefaultProfileSettingsInStorage() {
        // Delegates to ProfileSetting.currentDefaultValue with the context given to init.
        ProfileSetting.currentDefaultValue(mContext);
    }

    public ProfileSetting getProfileSettingFromStorage() {
        ProfileSetting retValue = null;
        // Parses the Gson JSON stored under SHARED_PREFERENCES_PROFILE_SETTINGS; a missing or
        // empty value returns null.
        String profileSettingsStorage = App.getSharedPreferences().getString("SHARED_PREFERENCES_PROFILE_SETTINGS", "");
        if (profileSettingsStorage.length() > 0) {
            retValue = new Gson().fromJson(profileSettingsStorage, ProfileSetting.class);
        }
        return retValue;
    }

    public void checkProfileSetting() {
        ProfileSetting profileSettings = Service.getInstance().getProfileSettingFromStorage();
        // Defaults are written when nothing is stored or the stored version is below
        // K_PROFILE_SETTINGS_VERSION, e.g. stored version 2 with the constant at 3.
        if (profileSettings == null || profileSettings.version < GlobalConstants.K_PROFILE_SETTINGS_VERSION) {
            Service.getInstance().setDefaultProfileSettingsInStorage();
        }
    }

    public void setProfileSettingsInStorage(ProfileSetting profileSettings) {
        // Serializes with Gson under the key read by getProfileSettingFromStorage, so the two
        // round-trip.
        String currentDefaultValue = new Gson().toJson(profileSettings);
        Utility.saveToSharedPreferences("SHARED_PREFERENCES_PROFILE_SETTINGS", currentDefaultValue);
    }

    public boolean isVelocityAssistantAutomatic() {
        boolean retValue = false;
        // Assumes stored settings exist, e.g. after checkProfileSetting. True when the item named
        // profile_setting_velocity_title has a sub-item profile_setting_velocity_item_gps_moto
        // whose value is 1, with names compared ignoring case.
        ProfileSetting profileSettings = Service.getInstance().getProfileSettingFromStorage();

        for (ProfileSettingItem item : profileSettings.items) {
            if (item.name.equalsIgnoreCase("profile_setting_velocity_title")) {
                for (ProfileSettingItemValue subItem : item.items) {
                    if (subItem.name.equalsIgnoreCase("profile_setting_velocity_item_gps_moto") && subItem.value.equalsIgnoreCase("1")) {
                        retValue = true;
                    }
                }
            }
        }

        return retValue;
    }

    public void setDashboardColor(int color) {
        // Gson writes an int as plain decimal text, e.g. Color.RED, 0xFFFF0000, becomes -65536,
        // which getDashboardColor reads back with Integer.valueOf.
        String currentDefaultValue = new Gson().toJson(color);
        Utility.saveToSharedPreferences("dashboardColor", currentDefaultValue);
    }

    public int getDashboardColor() {
        int defaultColor = 0;
        defaultColor = Integer.valueOf(App.getSharedPreferences().getString("dashboardColor", "0"));
        // 0 means unset and falls back to Color.RED, so a stored colour of 0 also reads back as
        // red.
        if (defaultColor == 0) {
            defaultColor = Color.RED;
        }
        return defaultColor;
    }

    /*
     * ////////////////
     * WIZARD MANAGEMENT
     * ////////////////
     */
    public void setIsPostWizardT800(boolean isPostWizard) {
        mIsInPostWizardT800 = isPostWizard;
    }

    public boolean isInPostWizardT800() {
        return mIsInPostWizardT800;
    }


    /*
     * //////////////////////////
     * ORIGINAL MAPS DOWNLOADED
     * //////////////////////////
     */

    public void saveFlagOriginalMapForMotorcycle(MotorcycleDevice motorcycleDevice, boolean flagDownloaded) {
        // The flag key joins modelCodeEos and deviceSerial with an underscore, e.g. M7 and S9 give
        // M7_S9; the value is YES or NO.
        String flagValue = flagDownloaded ? "YES" : "NO";
        Utility.saveToSharedPreferences(motorcycleDevice.modelCodeEos + "_" + motorcycleDevice.deviceSerial, flagValue);

    }

    public void saveFlagOriginalMapForMotorcycle(MotorcycleDevice motorcycleDevice) {
        // Shortcut that marks the original map as downloaded.
        saveFlagOriginalMapForMotorcycle(motorcycleDevice, true);
    }

    public boolean isOriginalMapDwonloadedForMotorcycle(MotorcycleDevice motorcycleDevice) {
        // Uses the same key as saveFlagOriginalMapForMotorcycle; true only when the stored value
        // is YES in any letter case, while missing, empty or NO give false.
        String key = motorcycleDevice.modelCodeEos + "_" + motorcycleDevice.deviceSerial;

        String flagValue = App.getSharedPreferences().getString(key, "");

        if (flagValue == null || flagValue.length() <= 0) {
            return false;
        } else if (flagValue.equalsIgnoreCase("YES")) {
            return true;
        } else
            return false;
    }

    public List<Track> getSessions() {
        List<Track> tmpList = new ArrayList<Track>();
        // All stored Track rows ordered by ID descending, highest ID first.
        tmpList = Track.listAll(Track.class, "ID DESC");
        return tmpList;
    }

    /*
    * ////////////////
    * PRIVATE METHODS
    * ////////////////
    */

    private void manageAppContentDownload() {}
}
