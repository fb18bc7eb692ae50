/*
 * Holds process-wide app state in static fields: the session map, the current user, the social
 * media profile map, the selected product and categories, country and state lists, the shared
 * SQLite database, typefaces and pixel sizes for images. onCreate builds this state in a fixed
 * order. The maps are created before anything fills them, the database is opened and its handle
 * stored before the placeholder image row is inserted, and the crash handler is installed last.
 * clearOffAllValues later returns the same fields to that blank state. getTracker creates
 * analytics trackers on first use and caches one for each TrackerName.
 */
package com.elrolix.igshoutoutapp;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Build;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.elrolix.igshoutoutapp.db.DbDataSource;
import com.elrolix.igshoutoutapp.ds.DisplayImage;
import com.elrolix.igshoutoutapp.ds.Product;
import com.elrolix.igshoutoutapp.ds.User;
import com.elrolix.igshoutoutapp.utils.ExceptionUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class AppContext extends Application {


    /**
     * Null until a setter supplies a list; clearOffAllValues empties it in place but never sets it
     * back to null.
     */
    private static ArrayList<HashMap<String, String>> mCountryList;
    /**
     * Each element maps a key to a list of state maps.
     */
    private static ArrayList<HashMap<String, ArrayList<HashMap<String,String>>>> mStateList;
    private static HashMap<String, String> mSelectedCountry;
    private static  HashMap<String, String> mSelectedState;
    public static Product mSelectedProduct;

    public static User user;
    public static HashMap<String,String> sessionHashMap;
    public static HashMap<String,Object> socialMediaHashMap;
    /**
     * The three category selections start at 0, and clearOffAllValues sets them back to 0.
     */
    public static Integer selectedProductCategory = 0;
    public static Integer selectedOrderCategory = 0;
    public static Integer selectedTransactionCategory = 0;
    /**
     * Starts as an empty string rather than null.
     */
    private static String pictureFileName = "";
    /**
     * Set in onCreate from the opened DbDataSource and shared through getSharedDB.
     */
    private static SQLiteDatabase mSharedDB;

    public static ArrayList<String> productsCategoryArray;

    /**
     * These sizes stay 0 until onCreate derives them from the display metrics.
     */
    public static Integer largeHeight = 0;
    public static Integer largeWidth = 0;
    public static Integer phoneWidth = 0;
    public static Integer thumbWidth = 0;
    public static Integer thumbHeight = 0;


    public static Typeface mHelveticaLTCondensedLight;
    public static Typeface mHelveticaLTCondensedRoman;

    public static ExceptionUtils mExceptionUtils;

    /**
     * Identifies the tracker that is used for tracking.
     */
    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }
    /**
     * One tracker per enum value, filled lazily and only touched inside the synchronized
     * getTracker.
     */
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    /**
     * The handler that was installed before this app's own, kept so crashes can be passed on to
     * it.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler; // Handler for uncaught exceptions


    @Override
    public void onCreate() {
        super.onCreate();

        // Load the typefaces from the assets
        mHelveticaLTCondensedLight = Typeface.createFromAsset(getAssets(),
                "HelveticaLT-Condensed-Light.otf");
        mHelveticaLTCondensedRoman = Typeface.createFromAsset(getAssets(),
                "HelveticaNeueLTStd-Roman.otf");

        // The session map must exist before AppConstants.setUPSessionHashmap runs on the next
        // line.
        setSessionHashMap(new HashMap<String, String>());
        AppConstants.setUPSessionHashmap("", "");
        setUser(new User());
        AppConstants.clearOffUser(getCurrentUser());
        // Created before clearoffSocialMediaHM below puts keys into it, which would otherwise
        // throw NullPointerException.
        socialMediaHashMap = new HashMap<String,Object>();
        productsCategoryArray = new ArrayList<String>();


        // create db - open db
        DbDataSource mDs = new DbDataSource(this);
        // Open the database for first time to initialize it
        mDs.open();
        // Stores the handle of the database just opened so the rest of the app can share it.
        setSharedDB(mDs.getSQLiteDatabase());

        // intialize socialmediaProfileHM
        clearoffSocialMediaHM();
        // Runs only after the database has been opened and its handle stored.
        enterDummyValueToDb();

        // image sizes derived from the screen density and width
        final float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel; at density 2.0 this gives
        // 250*2+0.5 = 500.5, so 500.
        largeHeight = (int) (250 * scale + 0.5f);
        // This width is truncated, not rounded: with a screen 1080 pixels wide at density 3.0 it
        // is 1080 - 90 = 990.
        largeWidth =  (int) (getResources().getDisplayMetrics().widthPixels - (30 * scale));
        phoneWidth = getResources().getDisplayMetrics().widthPixels;
        // At density 3.0 the thumbnail is 150 by 300 pixels (50*3+0.5 and 100*3+0.5, each
        // truncated).
        thumbHeight = (int) (50 * scale + 0.5f);
        thumbWidth = (int) (100 * scale + 0.5f);

        // Uncaught exceptions are reported, then handed on to the default handler.
        initializeExceptionUtils();
        // The current default is read before it is replaced, so the custom handler can forward to
        // it.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(mCustomHandler);



    }

    /**
     * Synchronized so that two callers cannot both create a tracker for the same name. APP_TRACKER
     * is built from the XML config, and the other two are built from the ID string, each as its
     * own Tracker.
     */
    synchronized public Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);

            Tracker t;
                if(trackerId == TrackerName.APP_TRACKER){
                    t = analytics.newTracker(R.xml.app_tracker);
                }else {

                    //Reference of google analytics ID
                    t = analytics.newTracker("UA-XXXXXXXX-X");
                }

            mTrackers.put(trackerId, t);
        }

        return mTrackers.get(trackerId);
    }

    private void initializeExceptionUtils(){
        // Stays null if the package lookup fails; the version and build number are then left
        // unset.
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        mExceptionUtils = new ExceptionUtils();
        // Joins the build fields with spaces into one device description.
        mExceptionUtils.setDeviceType(Build.DEVICE + " " + Build.MANUFACTURER + " " + Build.MODEL + " " + Build.PRODUCT);
        mExceptionUtils.setDeviceOS("Android " + Build.VERSION.RELEASE + " " + Build.VERSION.CODENAME);
        mExceptionUtils.setAppName("IGSCustomer");
        if(pInfo != null){
            mExceptionUtils.setAppVersion(pInfo.versionName);
            // Concatenating with "" turns the int versionCode into a String.
            mExceptionUtils.setAppBuildNo(""+pInfo.versionCode);
        }
        mExceptionUtils.setDeviceLocale(Locale.getDefault().toString());
        mExceptionUtils.setClientName("Alex Sample");
    }

   /**
    * Inserts a DisplayImage row that has a fixed image URL.
    */
   private static void enterDummyValueToDb()
   {

       DisplayImage tempObject = new DisplayImage();
       tempObject.setImageUrl("igshoutouttest");
       tempObject.insert();
   }

    /**
     * Resets the shared state. The lists and selections that may never have been set are
     * null-checked. sessionHashMap and productsCategoryArray are not checked, so onCreate must
     * already have run. Maps are cleared in place, so any holder of the same reference also sees
     * them emptied.
     */
    public static void clearOffAllValues()
    {
        setUser(new User());
        clearoffSocialMediaHM();
        sessionHashMap.clear();
        AppConstants.setUPSessionHashmap("", "");
        selectedOrderCategory = 0;
        selectedProductCategory = 0;
        selectedTransactionCategory = 0;
        productsCategoryArray.clear();

        if(mCountryList != null) {
            mCountryList.clear();
        }
        if(mStateList != null) {
            mStateList.clear();
        }
        if(mSelectedCountry != null) {
            mSelectedCountry.clear();
        }
        if(mSelectedState != null) {
            mSelectedState.clear();
        }
        // Calls delete on a fresh DisplayImage, then adds the placeholder row again as onCreate
        // does.
        DisplayImage tempObject = new DisplayImage();
        tempObject.delete();
        enterDummyValueToDb();

    }
    // clearoff social media
    public static void clearoffSocialMediaHM()
    {
        // Sets every key to "" instead of removing it, so callers that read a key and call
        // toString() get an empty string. Eleven keys are set, and socialMediaHashMap must already
        // exist.
        socialMediaHashMap.put("username", "");
        socialMediaHashMap.put("user_id", "");
        socialMediaHashMap.put("profile_picture", "");
        socialMediaHashMap.put("bio", "");
        socialMediaHashMap.put("website", "");
        socialMediaHashMap.put("full_name", "");
        socialMediaHashMap.put("follows", "");
        socialMediaHashMap.put("media", "");
        socialMediaHashMap.put("followed_by", "");
        socialMediaHashMap.put("type", "");
        socialMediaHashMap.put("email", "");
    }

    public HashMap<String, String> getSessionHashMap() {
        return sessionHashMap;
    }

    /**
     * Although this is an instance method, it replaces the static map that every caller shares.
     */
    public void setSessionHashMap(HashMap<String, String> sessionHashMap) {
        AppContext.sessionHashMap = sessionHashMap;
    }

    public static User getCurrentUser() {
        return user;
    }

    public static void setUser(User user) {
        AppContext.user = user;
    }

    public static void setSelectedProduct(Product product) {
        mSelectedProduct = product;
    }

    public static Product getSelectedProduct() {
        return mSelectedProduct;
    }

    public static void setCountryList(ArrayList<HashMap<String, String>> countryList){
        mCountryList = countryList;
    }

    public static ArrayList<HashMap<String, String>> getCountryList() {
        return mCountryList;
    }

    public static void setStateList(ArrayList<HashMap<String, ArrayList<HashMap<String,String>>>> stateList) {
        AppContext.mStateList = stateList;
    }

    public static ArrayList<HashMap<String, ArrayList<HashMap<String,String>>>> getStateList() {
        return mStateList;
    }

    public static void setSelectedCountry(HashMap<String, String> country) {
        mSelectedCountry = country;
    }

    public static HashMap<String, String> getSelectedCountry() {
        return mSelectedCountry;
    }

    public static void setSelectedState(HashMap<String, String> state) {
        AppContext.mSelectedState = state;
    }

    public static HashMap<String, String> getSelectedState() {
        return mSelectedState;
    }

    public static SQLiteDatabase getSharedDB() {
        return mSharedDB;
    }

    public static void setSharedDB(SQLiteDatabase sharedDB) {
        AppContext.mSharedDB = sharedDB;
    }

    public static String getPictureFileName() {
        return pictureFileName;
    }

    public static void setPictureFileName(String pictureFileName) {
        AppContext.pictureFileName = pictureFileName;
    }

    /**
     * For an Exception, it prints the stack trace, records the localized message and the full
     * stack trace text in mExceptionUtils, and posts it. It then hands the crash to the saved
     * default handler. Any other Throwable ends the process with System.exit(1) and is not
     * reported.
     */
    private Thread.UncaughtExceptionHandler mCustomHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            if(throwable instanceof Exception){
                Exception e = (Exception) throwable;
                e.printStackTrace();

                mExceptionUtils.setDescription(throwable.getLocalizedMessage());

                // Writes the stack trace into a StringWriter so it can be stored as text.
                Writer writer = new StringWriter();
                PrintWriter printWriter = new PrintWriter(writer);
                e.printStackTrace(printWriter);
                String stackTrace = writer.toString();
                mExceptionUtils.setStackTrace(stackTrace);
                mExceptionUtils.postException(e);

                mDefaultHandler.uncaughtException(thread,throwable);
            }else{
                System.exit(1);
            }
        }
    };

}
