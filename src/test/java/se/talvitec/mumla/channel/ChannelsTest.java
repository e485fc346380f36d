/*
 * Exercises the main screen's channel list and ChannelDescriptionFragment against a connected
 * Harness engine. connectedWithChannels adds two channels and three users on top of the session
 * channel. channelList makes the ListView build its rows, and row reduces each row to its name,
 * user count and a marker for the highlighted row. The description tests open the dialog with a
 * list tap, then push channel updates through the engine to see which one the dialog keeps.
 */
package se.talvitec.mumla.channel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.talvitec.humla.HumlaEngine;
import se.talvitec.mumla.Harness;
import se.talvitec.mumla.R;
import se.talvitec.mumla.app.MumlaActivity;
import se.talvitec.mumla.channel.comment.ChannelDescriptionFragment;

/** The main screen's channel list and the channel description dialog. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {

    /**
     * Users 1 and 2 join channel 1 and user 3 joins channel 2, giving Ops a count of 2 and
     * Logistics 1. Channel 2 starts without a description.
     */
    private static Harness.Connected connectedWithChannels() throws Exception {
        Harness.Connected app = new Harness.Connected();
        HumlaEngine engine = app.engine();
        engine.addChannel(1, "Ops", "Operations briefing at 08:00");
        engine.addChannel(2, "Logistics", null);
        engine.addUser(1, "BRAVO", 1);
        engine.addUser(2, "CHARLIE", 1);
        engine.addUser(3, "DELTA", 2);
        return app;
    }

    private static ListView channelList(Harness.Connected app) {
        ListView list = app.activity.get().findViewById(R.id.channelListView);
        // Robolectric does not lay out a ListView by itself; populateItems creates the child rows
        // so getChildAt can return them.
        shadowOf(list).populateItems();
        return list;
    }

    private static String row(ListView list, int position) {
        View row = list.getChildAt(position);
        TextView name = row.findViewById(R.id.channelItemName);
        TextView count = row.findViewById(R.id.channelItemCount);
        // A trailing star marks a row whose name is drawn in the colour compared here. In the test
        // below, only the session channel's row gets it.
        return name.getText() + " " + count.getText() + (name.getCurrentTextColor() == 0xFFE0F0FF ? " *" : "");
    }

    private static String dialogText(ChannelDescriptionFragment fragment) {
        // The dialog's custom view is a TextView that holds the description.
        return ((TextView) shadowOf((AlertDialog) fragment.getDialog()).getView()).getText().toString();
    }

    /** Opens the description dialog of the channel at that position. */
    private static ChannelDescriptionFragment openDescription(Harness.Connected app, ListView list, int position) {
        shadowOf(list).performItemClick(position);
        // Idling the main looper runs the fragment transaction the click started, so the fragment
        // can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        return (ChannelDescriptionFragment) app.activity.get()
                .getSupportFragmentManager().findFragmentByTag("channel_description");
    }

    @Test
    public void listShowsChannelsWithUserCountsAndOursHighlighted() throws Exception {
        ListView list = channelList(connectedWithChannels());
        assertEquals(3, list.getCount());
        // Row 0 is the session channel, holding the local user, and it is highlighted. Ops and
        // Logistics follow in the order they were added.
        assertEquals("EZVOX 1 *", row(list, 0));
        assertEquals("Ops 2", row(list, 1));
        assertEquals("Logistics 1", row(list, 2));
    }

    @Test
    public void tappingAChannelShowsItsDescription() throws Exception {
        Harness.Connected app = connectedWithChannels();
        assertEquals("Operations briefing at 08:00", dialogText(openDescription(app, channelList(app), 1)));
    }

    @Test
    public void descriptionWaitsForItsOwnChannelWithADescription() throws Exception {
        Harness.Connected app = connectedWithChannels();
        HumlaEngine engine = app.engine();
        ChannelDescriptionFragment fragment = openDescription(app, channelList(app), 2);
        // Logistics has no description yet, so the dialog opens empty and waits.
        assertEquals("", dialogText(fragment));

        // An update for channel 1 is ignored. The first description for channel 2 fills the
        // dialog, and a later change is not taken.
        engine.addChannel(1, "Ops", "not this channel's");
        engine.addChannel(2, "Logistics", "Trucks leave at noon");
        engine.addChannel(2, "Logistics", "a later change");
        assertEquals("Trucks leave at noon", dialogText(fragment));
    }

    @Test
    public void nothingIsRequestedWhileNotConnected() throws Exception {
        // The dialog is shown while disconnected. After reconnecting and an engine-side request
        // for channel 1's description, it must still stay empty.
        Harness.Connected app = new Harness.Connected();
        app.engine().disconnect();
        MumlaActivity main = app.activity.get();
        ChannelDescriptionFragment fragment = new ChannelDescriptionFragment();
        android.os.Bundle args = new android.os.Bundle();
        args.putInt("channel", 1);
        fragment.setArguments(args);
        fragment.show(main.getSupportFragmentManager(), "test");
        shadowOf(Looper.getMainLooper()).idle();

        // Sending the connect intent again reconnects the service.
        app.service.withIntent(app.connectIntent).startCommand(0, 2);
        app.engine().addChannel(1, "Ops", "Operations briefing at 08:00");
        app.engine().requestChannelDescription(1);
        assertEquals("", dialogText(fragment));
    }
}
