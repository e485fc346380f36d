/*
 * Backs a compact list view of channels, each row showing a name, a user count and a highlight for
 * the current channel. Callers replace the whole list through setChannels, which copies the items
 * into the adapter's own list and notifies observers. getView then either inflates a row or
 * recycles one, keeping the child views in a ViewHolder stored in the row's tag so they are looked
 * up only once per inflated row.
 */
package se.talvitec.mumla.channel.ptt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.talvitec.mumla.R;

public class ChannelListSmallAdapter extends BaseAdapter {

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Owned by the adapter, so later adds or removals in the caller's list do not show until
     * setChannels is called again.
     */
    private final List<ChannelItem> channels = new ArrayList<>();

    /**
     * Plain mutable row model. isCurrentChannel picks the highlighted styling in getView, and
     * userCount is shown as a decimal string.
     */
    public static class ChannelItem {
        public int id;
        public String name;
        public int userCount;
        public boolean isCurrentChannel;

        public ChannelItem(int id, String name, int userCount, boolean isCurrent) {
            this.id = id;
            this.name = name;
            this.userCount = userCount;
            this.isCurrentChannel = isCurrent;
        }
    }

    public ChannelListSmallAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public void setChannels(List<ChannelItem> newChannels) {
        channels.clear();
        channels.addAll(newChannels);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public ChannelItem getItem(int position) {
        return channels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The channel id, widened to long, serves as the row id.
        return channels.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A null convertView means there is no recycled row, so one is inflated and its child
        // views are cached in the tag; otherwise the cached holder is reused.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_channel_small, parent, false);
            holder = new ViewHolder();
            holder.indicator = convertView.findViewById(R.id.channelIndicator);
            holder.name = convertView.findViewById(R.id.channelItemName);
            holder.count = convertView.findViewById(R.id.channelItemCount);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ChannelItem channel = channels.get(position);
        holder.name.setText(channel.name);
        holder.count.setText(String.valueOf(channel.userCount));

        // Highlight current channel
        if (channel.isCurrentChannel) {
            convertView.setBackgroundResource(R.drawable.bg_channel_selected);
            holder.name.setTextColor(0xFFE0F0FF);
            holder.indicator.setBackgroundResource(R.drawable.dot_channel_active);
        } else {
            // Every styled property is reset in this branch because a recycled row may still carry
            // the highlight of the channel it last showed.
            convertView.setBackgroundColor(0x00000000);
            holder.name.setTextColor(0xFFAAB8CC);
            holder.indicator.setBackgroundResource(R.drawable.dot_channel);
        }

        // User count color based on occupancy
        if (channel.userCount == 0) {
            holder.count.setTextColor(0xFF555566);
        } else {
            holder.count.setTextColor(0xFF8899BB);
        }

        return convertView;
    }

    /**
     * Holds the indicator, name and count views of one row so reuse skips findViewById.
     */
    private static class ViewHolder {
        View indicator;
        TextView name;
        TextView count;
    }
}
