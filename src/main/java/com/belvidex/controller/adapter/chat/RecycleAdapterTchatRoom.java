/*
 * Shows a list of chat rooms, one row each, built from a shared list of ChatRoom models. Every
 * position inflates the same row layout into a HolderChatRoom. onBindViewHolder then fills it
 * through helpers that read the model's lastInfoTchat map and the user id stored in the session.
 * Because holders are recycled, every helper sets its view in both branches so no value from an
 * earlier row stays behind. The picture for a "help" room is built on a worker thread and set back
 * on the UI thread, and only when the holder still shows that model.
 */
package com.belvidex.controller.adapter.chat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.belvidex.MainActivity;
import com.belvidex.R;
import com.belvidex.controller.adapter.chat.Holder.HolderChatRoom;
import com.belvidex.model.SessionManager;
import com.belvidex.model.chat.chatroom.ChatRoom;
import com.belvidex.model.chat.chatroom.ChatRoomHelp;
import com.belvidex.model.helper.DateHelper;
import com.belvidex.model.helper.ImageHelper;

import java.util.ArrayList;

public class RecycleAdapterTchatRoom extends RecyclerView.Adapter<HolderChatRoom> {

    private MainActivity activity;
    /**
     * Read by position in every bind and in getItemCount, and searched with indexOf in the picture
     * callback, which locates a model through its equals method.
     */
    public ArrayList<ChatRoom> liste;

    public static final int TYPE_CHAT_HELP = 0;

    public RecycleAdapterTchatRoom(MainActivity activity, ArrayList<ChatRoom>liste){
        this.activity = activity;
        this.liste = liste;
    }

    @Override
    public HolderChatRoom onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored, so every row gets the same layout and holder whatever
        // getItemViewType returns.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rowview_tchat_room, parent, false);
        return new HolderChatRoom(v, activity);
    }

    @Override
    public int getItemViewType(int position) {
        ChatRoom model =  liste.get(position);
        // ChatRoomHelp models map to TYPE_CHAT_HELP; every other model gets the fixed value below,
        // which only has to differ from it.
        if(model instanceof ChatRoomHelp){
            return TYPE_CHAT_HELP;
        }else{
            return 999999;
        }
    }

    @Override
    public void onBindViewHolder(HolderChatRoom holder, int position) {
        ChatRoom model =  liste.get(position); holder.textViewCount.setText(String.valueOf(model.getCount()));
        // DateHelper turns the model's lastDate into the text shown in the row.
        holder.textViewDate.setText(DateHelper.getDateChatRoom(activity, model.lastDate));
        // The order among these helpers does not matter, since each one sets different views.
        // setCount runs after the text set above and decides whether the count view is shown.
        setLastMessage(holder, model);
        setCount(holder, model);
        setChatRoomName(holder, model);
        setPicture(holder, model);
        onClickDo(holder, model);
    }


    void onClickDo(final HolderChatRoom holder, final ChatRoom chatRoomMessage){
        // A new listener is set on every bind, replacing the one left by the row's earlier model.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only help rooms react to a click; a click on any other room does nothing.
                if(chatRoomMessage instanceof ChatRoomHelp){
                    activity.envoiChatHelp();
                }
            }
        });
    }
    void setLastMessage(final HolderChatRoom holder, final ChatRoom model){
        // lastInfoTchat must contain "id_sender", because the equals calls below run on this
        // value.
        String senderID =  model.lastInfoTchat.get("id_sender");
        // When the session holds no "id_user", the null argument makes equals false, and the
        // message takes the other branch.
        if(senderID.equals(SessionManager.getSession(activity).getString("id_user", null))){
            holder.textViewLastMessage.setText(model.lastMessageString);
        }else {
            // system senders are shown without a name prefix
            if(senderID.equals("-9") || senderID.equals("-1") || senderID.equals("0")){
                holder.textViewLastMessage.setText(model.lastMessageString);
            }else {
                // Prefixes the sender's name, so a prenom_sender of "Sam" with the message "Hi"
                // shows as "Sam:Hi".
                holder.textViewLastMessage.setText(model.lastInfoTchat.get("prenom_sender")+":"+ model.lastMessageString);
            }        }
        shouldLastMessageBold(holder, model);
    }
    void shouldLastMessageBold(final HolderChatRoom holder, final ChatRoom model){
        // "is_read" must parse as an int. A value of 0 gives bold text, and any other number gives
        // normal text. Both branches set the typeface so that a recycled row does not keep bold
        // from an earlier unread room.
        if(Integer.parseInt(model.lastInfoTchat.get("is_read")) == 0){
            holder.textViewLastMessage.setTypeface(null, Typeface.BOLD);
        }else {
            holder.textViewLastMessage.setTypeface(null, Typeface.NORMAL);
        }
    }
    private void setCount(final HolderChatRoom holder, final ChatRoom model){
        int count = model.getCount();
        // A count of 3 shows "3". A count of 0 or less hides the view entirely, so it takes no
        // space in the row.
        if(count > 0){
            holder.textViewCount.setText(String.valueOf(count));
            // Visibility is set back explicitly, because a recycled row may have been hidden for
            // an earlier room whose count was zero.
            holder.textViewCount.setVisibility(View.VISIBLE);
        }else {
            holder.textViewCount.setVisibility(View.GONE);
        }
    }
    private void setChatRoomName(final HolderChatRoom holder, final ChatRoom model){
        // lastInfoTchat must contain "type" for the switch below.
        String type = model.lastInfoTchat.get("type");
        // A switch on a null type throws. Types other than "help" clear the name from the row's
        // previous use.
        switch (type){
            case "help":
                holder.textViewNameChatRoom.setText(activity.getString(R.string.app_name));
                break;
            default:
                holder.textViewNameChatRoom.setText("");
                break;
        }
    }
    private void setPicture(final HolderChatRoom holder, final ChatRoom model){
        String type = model.lastInfoTchat.get("type");
        switch (type){
            case "help":
                // Decoding and rounding the icon run off the UI thread; the view itself is only
                // touched inside runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The bitmap is rounded here, and the callback below passes it through
                        // getRoundedCornerBitmap again before setting it.
                        final Bitmap bm = ImageHelper.getRoundedCornerBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.appicon), activity);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The captured holder may have been rebound to another row by the
                                // time this runs; it then keeps that row's picture.
                                if (liste.indexOf(model) == holder.getAdapterPosition())
                                    holder.imageViewChatRoom.setImageBitmap(ImageHelper.getRoundedCornerBitmap(bm, activity));
                            }
                        });

                    }
                }).start();
                break;
            default:
                // Clears the picture so a recycled row does not keep a help room's icon. This also
                // covers a help row whose worker thread has not finished yet.
                holder.imageViewChatRoom.setImageBitmap(null);
                break;
        }
    }
    @Override
    public int getItemCount() {
        // Matches the list indexes used in getItemViewType and onBindViewHolder, so positions from
        // 0 to size minus 1 are always valid for get.
        return liste.size();
    }
}
