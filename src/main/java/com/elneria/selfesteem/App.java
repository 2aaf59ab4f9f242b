/*
 * Stores the running Application in a static field when the app starts, so any code can reach the
 * app context and the shared "HomeActivity" preferences file without being given a Context.
 */
package com.elneria.selfesteem;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class App extends Application {
    private static Application application;

    public static Context getContext(){
        return application.getApplicationContext();
    }
    public static SharedPreferences getPrefs(){
        return getContext().getSharedPreferences("HomeActivity", Context.MODE_PRIVATE);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
    }
}
