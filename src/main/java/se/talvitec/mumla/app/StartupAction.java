/*
 * Runs on the given Activity by passing it to DialogUtils.maybeShowNewsDialog.
 */
package se.talvitec.mumla.app;

import android.app.Activity;

public class StartupAction implements IStartupAction {

    @Override
    public void execute(Activity context) {
        DialogUtils.maybeShowNewsDialog(context);
    }
}
