/*
 * Checks that the manifest names MyBackupAgent as the backup agent and that, once created, it
 * registers exactly two helpers: one backing up a single file and one a single shared-preferences
 * group. The agent is built by reflection as the framework would, then given the application
 * context before onCreate registers its helpers.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.backup.BackupHelperDispatcher;
import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MyBackupAgentTest {
    @Test
    public void manifestAgentBacksUpFileAndPrefs() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String agentName = context.getApplicationInfo().backupAgentName;
        assertEquals(MyBackupAgent.class.getName(), agentName);

        MyBackupAgent agent = (MyBackupAgent) Class.forName(agentName).getDeclaredConstructor().newInstance();
        // attachBaseContext is protected on ContextWrapper, so it is called by reflection to give
        // the agent a base context before onCreate.
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, agent, "attachBaseContext",
                ReflectionHelpers.ClassParameter.from(Context.class, context));
        agent.onCreate();

        // The framework's backup natives write nothing under Robolectric, so the helpers that
        // onBackup hands the data to are read instead.
        BackupHelperDispatcher dispatcher = agent.getDispatcher();
        // mHelpers, mFiles and mPrefGroups are private framework fields read by reflection;
        // myfiles and myprefs are the keys the agent registered its helpers under.
        Map<String, Object> helpers = ReflectionHelpers.getField(dispatcher, "mHelpers");
        assertEquals(2, helpers.size());
        assertArrayEquals(new String[] {"FAV_MATERIALS-SecureDict.json"},
                ReflectionHelpers.getField(helpers.get("myfiles"), "mFiles"));
        assertArrayEquals(new String[] {"DeepStore"},
                ReflectionHelpers.getField(helpers.get("myprefs"), "mPrefGroups"));
    }
}
