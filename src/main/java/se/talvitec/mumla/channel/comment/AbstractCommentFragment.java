/*
 * Dialog whose text arrives asynchronously: creating the dialog binds MumlaService, the bound
 * service goes to the subclass's requestComment, the subclass later hands the text to loadComment,
 * and destroying the fragment unbinds.
 */
package se.talvitec.mumla.channel.comment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import se.talvitec.humla.IHumlaService;
import se.talvitec.mumla.service.MumlaService;

/**
 * A dialog showing a comment or description, which the subclass requests from the connected
 * service and hands to loadComment.
 */
public abstract class AbstractCommentFragment extends DialogFragment {

    private TextView mCommentView;
    private ServiceConnection mConnection;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mCommentView = new TextView(requireContext());
        // 16 dp converted to pixels, e.g. 32 px at density 2.0; the int cast truncates fractions.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        mCommentView.setPadding(padding, padding, padding, padding);
        // Binding starts only after mCommentView exists, so an answer to requestComment always
        // finds the view; loadComment called before onCreateDialog would hit a null view.
        mConnection = MumlaService.bind(requireContext(), this::requestComment);
        return new AlertDialog.Builder(requireContext())
                .setView(mCommentView)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mConnection stays null when the dialog was never created, and then there is nothing to
        // unbind.
        if (mConnection != null) requireContext().unbindService(mConnection);
    }

    public void loadComment(String comment) {
        mCommentView.setText(comment);
    }

    public abstract void requestComment(IHumlaService service);

    public abstract void editComment(IHumlaService service, String comment);
}
