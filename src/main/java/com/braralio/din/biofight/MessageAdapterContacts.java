/*
 * Binds contact entries to rows in one of four list layouts: search, friends, game or chat. The
 * layout is chosen by the resource id the adapter was created with. Each row gets a rounded photo
 * from a numbered drawable, a font loaded from assets, and a name whose marker suffix is drawn as
 * a coloured bracket. It also gets an unread badge and status icons, and the game layout adds
 * result, refresh and medal indicators. Tapping the right-hand icon opens a dialog or refreshes
 * lists, depending on the layout.
 */
package com.braralio.din.biofight;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.util.List;

public class MessageAdapterContacts extends ArrayAdapter<ContactsMessage> {
    private List<ContactsMessage> messages;
    private Activity activity;
    private int res;


    public MessageAdapterContacts(Activity context, int resource, List<ContactsMessage> objects) {
        super(context, resource, objects);
        this.activity = context;
        this.messages = objects;
        res = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int layoutResource;


        // Any resource id other than the first three falls back to contacts_chat. One adapter has
        // a single res, so every recycled row already has the right layout.
        if (res == R.layout.contacts_poisk) {
            layoutResource = R.layout.contacts_poisk;
        } else if (res == R.layout.contacts_frends) {
            layoutResource = R.layout.contacts_frends;
        } else if (res == R.layout.contacts_game) {
            layoutResource = R.layout.contacts_game;

        } else {
            layoutResource = R.layout.contacts_chat;
        }

        ContactsMessage message = getItem(position);
        ViewHolder holder;

        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();

        } else {
            convertView = inflater.inflate(layoutResource, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }


        Resources resources = activity.getResources();
        // densityDpi is compared with exact constants, so only mdpi and hdpi screens get the
        // status sizes below. Other densities keep the size set in the layout.
        int density = resources.getDisplayMetrics().densityDpi;


        holder.iv_foto.setImageDrawable(loadFoto(message.getFoto()));
        // The typeface is created from the asset again on every bind.
        holder.tv_name.setTypeface(Typeface.createFromAsset(activity.getAssets(), "Leksa.ttf"));
        holder.tv_status.setTypeface(Typeface.createFromAsset(activity.getAssets(), "Leksa.ttf"));

        if (res!=R.layout.contacts_game) {   // в игре размер текста статуса не меняем
            switch (density) {
                case DisplayMetrics.DENSITY_MEDIUM:  //mdpi
                    holder.tv_status.setTextSize(TypedValue.COMPLEX_UNIT_PX,activity.getResources().getDimension(R.dimen.cnt_status_text_size_l));
                    break;
                case DisplayMetrics.DENSITY_HIGH:
                    holder.tv_status.setTextSize(TypedValue.COMPLEX_UNIT_PX,activity.getResources().getDimension(R.dimen.cnt_status_text_size));
                    break;
            }
        }

        holder.tv_status.setText(message.getStatus());



        // A name containing the #$#$#$ marker is split into a white part before the marker and a
        // coral bracket after it. For example, "abc#$#$#$5 ч." gives pos 3 and add "[5 ч.]", which
        // parses as 5 and is kept. "[30 ч.]" parses as 30, which is above 24, so the bracket is
        // dropped.
        if (message.getName().indexOf("#$#$#$") >= 0) {
            int pos = message.getName().indexOf("#$#$#$");
            String yr = "<font color=#ffffff> " + message.getName().substring(0, pos) + "</font>";
            // Removing the marker moves the suffix to start at pos, so substring(pos) is exactly
            // the text that followed the marker.
            String add = message.getName().replace("#$#$#$", "");
            add = "[" + add.substring(pos) + "]";
            String add2 = add.replace("ч.", "");
            if (!add2.equals(add)) {
                // Parsing succeeds only when the bracket holds a number followed by " ч.". Other
                // text containing "ч." makes Integer.valueOf throw.
                int a = Integer.valueOf(add.replace("[", "").replace(" ч.]", ""));
                if (a > 24) {
                    add = "";
                }
            }
            yr = yr + "&nbsp" + "<font color=#FF7F50> " + add + "</font>";
            holder.tv_name.setText(Html.fromHtml(yr));
        } else if (message.getName().indexOf("$#$#$#") >= 0) {
            int pos = message.getName().indexOf("$#$#$#");
            String yr = "<font color=#ffffff> " + message.getName().substring(0, pos) + "</font>";
            String add = message.getName().replace("$#$#$#", "");
            add = "[" + add.substring(pos) + "]";
            String add2 = add.replace("ч.", "");
            if (!add2.equals(add)) {
                int a = Integer.valueOf(add.replace("[", "").replace(" ч.]", ""));
                if (a > 24) {
                    add = "";
                }
            }
            yr = yr + "&nbsp" + "<font color=#52db2b> " + add + "</font>";
            holder.tv_name.setText(Html.fromHtml(yr));
        } else {
            holder.tv_name.setText(message.getName());
        }

        // если количество сообщений больше 0, то отображаем их
        if (message.countMessage() > 0) {
            holder.tv_count.setText(String.valueOf(message.countMessage()));
            holder.tv_count.setVisibility(View.VISIBLE);
            // A count of two or more digits shrinks the badge text to 11 sp.
            if (holder.tv_count.getText().length() > 1) {
                holder.tv_count.setTextSize(11);
            }
        } else {
            holder.tv_count.setVisibility(View.INVISIBLE);
        }

        // The first matching branch wins. In the game layout, a new message shows victory or lose
        // depending on isOnline; otherwise an online row whose photo is not 1007 shows step, and
        // photo 1007 shows updatelist_click. Outside the game layout only the online dot is
        // toggled.
        if (res == R.layout.contacts_game & message.newMessage() ) {
            holder.iv_online.setVisibility(View.INVISIBLE);
            if (message.isOnline()) {
                holder.iv_newmessage.setImageResource(R.drawable.victory);
            } else {
                holder.iv_newmessage.setImageResource(R.drawable.lose);
            }

        } else if (res == R.layout.contacts_game & message.isOnline() & message.getFoto()!=1007) {
            holder.iv_online.setVisibility(View.INVISIBLE);
            holder.iv_newmessage.setImageResource(R.drawable.step);
            holder.iv_newmessage.setVisibility(View.VISIBLE);
        } else if (res == R.layout.contacts_game & message.getFoto()==1007) {
            holder.iv_online.setVisibility(View.INVISIBLE);
            holder.iv_newmessage.setImageResource(R.drawable.updatelist_click);
            holder.iv_newmessage.setVisibility(View.VISIBLE);

        } else if (message.isOnline()) {
                holder.iv_online.setVisibility(View.VISIBLE);
            }
         else {
            holder.iv_online.setVisibility(View.INVISIBLE);

        }

        // Medal views are changed only in the game layout; other layouts leave them as they were
        // inflated.
        if (res == R.layout.contacts_game & message.getMedalCount()>0) {
            holder.tv_medalcount.setTypeface(Typeface.createFromAsset(activity.getAssets(), "Leksa.ttf"));
            holder.tv_medalcount.setVisibility(View.VISIBLE);
            holder.tv_medalcount.setText(String.valueOf(message.getMedalCount()));

            holder.iv_medal.setVisibility(View.VISIBLE);

        } else if (res == R.layout.contacts_game) {
            holder.iv_medal.setVisibility(View.INVISIBLE);
            holder.tv_medalcount.setVisibility(View.INVISIBLE);
        }
        // This block sets the icon's final visibility. In the game layout, the photo-1007 refresh
        // icon therefore stays visible only if that row also has a new message or is online.
        if (message.newMessage()) {
            holder.iv_newmessage.setVisibility(View.VISIBLE);
        } else if (res == R.layout.contacts_game & message.isOnline()) {
            holder.iv_newmessage.setVisibility(View.VISIBLE);

        } else {
            holder.iv_newmessage.setVisibility(View.INVISIBLE);
        }
        // Row values are copied into finals for the click listener. A new listener is set on every
        // bind, so a recycled row always acts on its current item.
        final String getId = message.getId();
        final int getFoto = message.getFoto();
        final String getName = message.getName();
        final  String getStatus=message.getStatus();

        holder.iv_newmessage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

               // Search rows open a PoiskContact dialog asking whether to add the contact as a
               // friend. Friends rows open a Frends dialog asking whether to go to the chat.
               if (res == R.layout.contacts_poisk) {
                    PoiskContact pc = new PoiskContact();
                    pc.showDialog(activity, getId, getFoto, getName,getStatus, "Добавить в друзья?");
                }

               if (res == R.layout.contacts_frends) {
                   Frends f = new Frends ();
                   f.showDialog(activity, getId, getFoto, getName,getStatus, "Перейти в чат?");

                }
                // In the game layout, a row with photo 1007 calls updateList on new Frends,
                // OneFragment and Game instances.
                if (res==R.layout.contacts_game & getFoto==1007){
                    Frends f1 = new Frends ();
                    f1.updateList();
                    OneFragment f = new OneFragment();
                    f.updateList();
                    Game game=new Game();
                    game.updateList(true);
                }


            }
        });


        return convertView;
    }


    /**
     * Looks up the drawable img_<indfoto>, so 12 gives img_12, then scales it to 100×100 pixels
     * and wraps it as a RoundedBitmapDrawable. That drawable must exist: a missing name gives id
     * 0, and decodeResource then has no bitmap to scale.
     */
    RoundedBitmapDrawable loadFoto(int indfoto) {

        int resourceID = getContext().getResources().getIdentifier("img_" + String.valueOf(indfoto), "drawable", getContext().getPackageName());

        Bitmap bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getContext().getResources(), resourceID), 100, 100, true);
        RoundedBitmapDrawable roundBitmap = RoundedBitmapDrawableFactory.create(getContext().getResources(), bitmap);

        return roundBitmap;
    }

    /**
     * Caches the row's child views so each lookup runs only once for each inflated row.
     */
    private class ViewHolder {
        private TextView tv_name;
        private TextView tv_status;
        private TextView tv_count;
        private TextView tv_medalcount;

        private ImageView iv_online;
        private ImageView iv_foto;
        private ImageView iv_medal;
        private ImageView iv_newmessage;
        private RelativeLayout rl_bck;


        public ViewHolder(View v) {
            iv_foto = (ImageView) v.findViewById(R.id.foto_image);
            tv_name = (TextView) v.findViewById(R.id.titlename);
            tv_status = (TextView) v.findViewById(R.id.titulstatus);
            iv_online = (ImageView) v.findViewById(R.id.online);
            iv_newmessage = (ImageView) v.findViewById(R.id.newmessge);
            tv_count = (TextView) v.findViewById(R.id.countbadge);
            iv_medal = (ImageView) v.findViewById(R.id.ivMedal);
            tv_medalcount = (TextView) v.findViewById(R.id.tvMedalCount);
            rl_bck = (RelativeLayout) v.findViewById(R.id.game_bck);

        }


    }


}
