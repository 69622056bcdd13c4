package cz.ixnenia.android.hipmo.app;

/**
 * The application class named in the manifest. BaseApp holds all app-wide objects; this class
 * only gives the rest of the code static access to the running instance.
 */
public class App extends BaseApp {

    private static App sInstance;

    /**
     * Null until onCreate has started.
     */
    public static App get() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        // Set before BaseApp.onCreate, because the managers it initialises call App.get().
        sInstance = this;
        super.onCreate();
    }
}
