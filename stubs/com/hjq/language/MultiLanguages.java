// Replacement, written for this project, of MultiLanguages from com.github.getActivity:MultiLanguages
// (served only by JitPack): the app's own language, kept across restarts and applied to the application's
// resources and to each activity before it is created. Without a choice the app follows the system.
package com.hjq.language;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.Locale;

@SuppressWarnings("deprecation")
public final class MultiLanguages {
    private static final String PREFS = "multi_languages";
    private static final String KEY_TAG = "language_tag";

    private static Application application;
    private static Locale systemLocale;
    private static OnLanguageListener listener;

    private MultiLanguages() {
    }

    public static void init(Application app) {
        application = app;
        systemLocale = app.getResources().getConfiguration().locale;
        apply(app.getResources(), getAppLanguage());
        app.registerActivityLifecycleCallbacks(new ActivityCallbacks());
        app.registerComponentCallbacks(new ComponentCallbacks() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                Locale old = systemLocale;
                systemLocale = newConfig.locale;
                if (listener != null && !systemLocale.equals(old)) {
                    listener.onSystemLocaleChange(old, systemLocale);
                }
                apply(application.getResources(), getAppLanguage());
            }

            @Override
            public void onLowMemory() {
            }
        });
    }

    public static void setOnLanguageListener(OnLanguageListener onLanguageListener) {
        listener = onLanguageListener;
    }

    /** True while the app has no language of its own and follows the system's. */
    public static boolean isSystemLanguage() {
        return !prefs().contains(KEY_TAG);
    }

    /**
     * Makes locale the app's language. Returns false when it already is; else true, and activities created
     * from now on use it (restart the app to see it everywhere).
     */
    public static boolean setAppLanguage(Context context, Locale locale) {
        Locale old = getAppLanguage();
        if (old.equals(locale)) {
            return false;
        }
        prefs().edit().putString(KEY_TAG, locale.toLanguageTag()).apply();
        apply(context.getResources(), locale);
        apply(application.getResources(), locale);
        if (listener != null) {
            listener.onAppLocaleChange(old, locale);
        }
        return true;
    }

    private static Locale getAppLanguage() {
        String tag = prefs().getString(KEY_TAG, null);
        return tag == null ? systemLocale : Locale.forLanguageTag(tag);
    }

    private static SharedPreferences prefs() {
        return application.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void apply(Resources resources, Locale locale) {
        Configuration config = resources.getConfiguration();
        if (locale.equals(config.locale)) {
            return;
        }
        Locale.setDefault(locale);
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    private static final class ActivityCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
            apply(activity.getResources(), getAppLanguage());
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
