/*
 * Binds chat messages to list rows, with one layout for the user's own messages and another for
 * everyone else's. getViewTypeCount and getItemViewType split the rows into these two kinds. The
 * list then passes a recycled row to getView only for an item of the same kind, so the row's
 * ViewHolder always matches its layout. getView fills in the message text, a delivery icon on
 * others' messages and a slice of the time string.
 */
package com.braralio.din.biofight;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class MessageAdapter extends ArrayAdapter<ChatMessage> {

    private List<ChatMessage> messages;
    private Activity activity;

    public MessageAdapter(Activity context, int resource, List<ChatMessage> objects) {
        super(context, resource, objects);
        this.activity = context;
        this.messages = objects;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 0 for own messages and 1 for others. The value must stay below
        // getViewTypeCount(), which is 2.
        return getItem(position).isMine() ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int layoutResource;
        ChatMessage message = getItem(position);

        // Own messages use the left-hand layout and others use the right-hand one.
        if (message.isMine()) {
            layoutResource = R.layout.item_chat_left;
        } else {
            layoutResource = R.layout.item_chat_right;
        }

        ViewHolder holder;

        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(layoutResource, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }

        if (!message.isMine()) {
            // isRead value 2 picks the read drawable and 1 picks noread; any other value picks
            // nosend.
            if (message.isRead()==2){
                    holder.iv.setBackgroundResource(R.drawable.read);
            } else if (message.isRead()==1) {
               holder.iv.setBackgroundResource(R.drawable.noread);
            } else {
                holder.iv.setBackgroundResource(R.drawable.nosend);
            }
        }

        // In the all-chat view, own content is shown as a first line in orange and the rest in
        // black. The content needs a line separator: without one, indexOf returns -1 and
        // substring(0, -1) throws.
        if (message.isMine() & message.getAllChat()) {

            String yr = "<font color=#ffa500> <medium>"+ message.getContent().substring(0, message.getContent().indexOf(System.getProperty("line.separator")))+"</medium> </font>";
            String m = "<font color=#000000>" + message.getContent().substring(message.getContent().indexOf(System.getProperty("line.separator"))+1 ,
                    message.getContent().length()) + "</font>";

            holder.msg.setText(Html.fromHtml(yr + "<br/>"+m));
        } else {
            holder.msg.setText(message.getContent());
        }
        // Takes characters 11 to 15, so the time string needs at least 16 characters. For a
        // "yyyy-MM-dd HH:mm:ss" string, this is the hours and minutes.
        holder.time.setText(message.getTime().substring(11, 16));
        return convertView;
    }


    /**
     * Caches the three child views so findViewById runs only once for each inflated row.
     */
    private class ViewHolder {
        private TextView msg;
        private ImageView iv;
        private TextView time;
        public ViewHolder(View v) {
            msg = (TextView) v.findViewById(R.id.txt_msg);
            iv = (ImageView) v.findViewById(R.id.imageView);
            time = (TextView) v.findViewById(R.id.timeMessage);
        }
    }


}
