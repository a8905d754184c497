/*
 * Registers Android backup helpers so one app data file and one shared-preferences set are saved
 * and restored by the system backup service; onCreate attaches each helper under its own key.
 */
package org.cocos2dx.cpp;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class MyBackupAgent extends BackupAgentHelper {

    // A key to uniquely identify the set of backup data
    static final String FILES_BACKUP_KEY = "myfiles";

    static final String PREFS = "DeepStore";

    /**
     * FileBackupHelper resolves this name against the app's files directory.
     */
    static final String USER_MATERIALS = "FAV_MATERIALS-SecureDict.json";

    static final String PREFS_BACKUP_KEY = "myprefs";

    @Override
    public void onCreate() {
        FileBackupHelper usrHelper = new FileBackupHelper(this, USER_MATERIALS);

        addHelper(FILES_BACKUP_KEY, usrHelper);

        SharedPreferencesBackupHelper helper2 = new SharedPreferencesBackupHelper(this, PREFS);
        addHelper(PREFS_BACKUP_KEY, helper2);
    }
}
