/*
 * Subclasses name the concrete background service and login activity classes, and the shared
 * helpers build intents from them.
 */
package ru.dordevia.lifetools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import ru.dordevia.lifetools.service.BaseBackgroundService;

public abstract class ClassConstantsProvider {

    public abstract Class<? extends BaseBackgroundService> getBackgroundServiceClass();

    public abstract Class<? extends Activity> getLoginActivityClass();

    public void forceLogin(Context context) {
        Intent i = new Intent(context, getLoginActivityClass());
        // These flags start login in a new task after clearing the existing one, so Back cannot
        // reach earlier screens.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(i);
    }
    
    public Intent getBackgroundServiceIntent(Context context) {
        return new Intent(context, getBackgroundServiceClass());
    }
}
