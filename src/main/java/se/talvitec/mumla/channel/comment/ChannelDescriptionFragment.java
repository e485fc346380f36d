/*
 * Fetches a channel's description for the comment view. When connected, it registers a one-shot
 * observer and then asks the session for the description of the channel id stored under "channel"
 * in the fragment arguments. Editing does nothing.
 */
package se.talvitec.mumla.channel.comment;

import se.talvitec.humla.IHumlaService;
import se.talvitec.humla.model.IChannel;
import se.talvitec.humla.util.HumlaObserver;

public class ChannelDescriptionFragment extends AbstractCommentFragment {

	@Override
	public void requestComment(final IHumlaService service) {
		if (!service.isConnected()) {
			return;
		}

		HumlaObserver observer = new HumlaObserver() {
			@Override
			public void onChannelStateUpdated(IChannel updatedChannel) {
				if (updatedChannel.getId() == getChannelId() && updatedChannel.getDescription() != null) {
					loadComment(updatedChannel.getDescription());
					// Unregistering inside the callback makes the observer fire once; updates for
					// other channels, or ones still without a description, leave it waiting.
					service.unregisterObserver(this);
				}
			}
		};
		// The observer is registered before the request is sent, so a reply cannot arrive before
		// anything is listening.
		service.registerObserver(observer);
		service.HumlaSession().requestChannelDescription(getChannelId());
	}

	@Override
	public void editComment(final IHumlaService service, final String newComment) {
	}

	private int getChannelId() {
		return getArguments().getInt("channel");
	}
}
