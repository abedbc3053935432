// Replacement, written for this project, of AppHolder from cn.wandersnail:commons-android (not served by
// Maven Central): keeps the Application so that other helpers can reach a Context.
package cn.wandersnail.commons.base;

import android.app.Application;

public final class AppHolder {
    private static Application application;

    private AppHolder() {
    }

    public static void initialize(Application app) {
        application = app;
    }

    public static Application getContext() {
        return application;
    }
}
