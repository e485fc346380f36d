/*
 * Contract for an action that runs against a given Activity.
 */
package se.talvitec.mumla.app;

import android.app.Activity;

public interface IStartupAction {

    void execute(Activity context);
}
