package pt.aldalor.backend;

import android.content.Context;
import android.content.SharedPreferences;

import pt.aldalor.backend.database.DBHelper;

/**
 * What the backend needs from the application that hosts it: BackOffice reads its settings, sync
 * dates and token from the preferences and writes what it syncs into the database.
 */
public interface Backend {

    SharedPreferences getPreferences();

    DBHelper getDatabase();

    int getVersionCode();

    Context getContext();
}
