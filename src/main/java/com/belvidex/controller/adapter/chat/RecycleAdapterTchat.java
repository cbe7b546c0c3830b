/*
 * Binds a chat message list to a RecyclerView with nine row layouts. getItemViewType sorts each
 * message by whether the user sent it, by special sender IDs, by team and by whether it opens a
 * run from its sender. onCreateViewHolder inflates the matching layout and holder, and
 * onBindViewHolder fills it by testing the holder's class. An unsent user message gets a warning
 * icon that offers to resend through the fragment. Presentation rows are filled entirely by the
 * fragment. Every call reads listeMessage.listeMessage directly, so changes show only after the
 * adapter is notified.
 */
package com.belvidex.controller.adapter.chat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.belvidex.MainActivity;
import com.belvidex.R;
import com.belvidex.controller.TchatFragment;
import com.belvidex.controller.adapter.chat.Holder.HolderFaceTeam;
import com.belvidex.controller.adapter.chat.Holder.HolderFaceTeamFirst;
import com.belvidex.controller.adapter.chat.Holder.HolderGreen;
import com.belvidex.controller.adapter.chat.Holder.HolderPresentation;
import com.belvidex.controller.adapter.chat.Holder.HolderRed;
import com.belvidex.controller.adapter.chat.Holder.HolderSameTeamRight;
import com.belvidex.controller.adapter.chat.Holder.HolderSameTeamRightFirst;
import com.belvidex.controller.adapter.chat.Holder.HolderUser;
import com.belvidex.model.chat.chatmessage.ChatMessageParent;
import com.belvidex.model.chat.chatmessage.ListeMessage;
import com.belvidex.model.helper.AlertDialogHelper;

import java.util.concurrent.Callable;

public class RecycleAdapterTchat extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private MainActivity activity;
    private TchatFragment tchatFragment;

    /**
     * Wrapper whose inner listeMessage list supplies every row; adapter positions index straight
     * into it.
     */
    public ListeMessage listeMessage;


    /**
     * View-type codes returned by getItemViewType and matched in onCreateViewHolder. Each pairs a
     * layout with a holder class, and the FIRST variants use the layout for the opening message of
     * a sender's run.
     */
    public static final int TYPE_USER_FIRST = 0;
    public static final int TYPE_USER = 1;
    public static final int TYPE_SAME_TEAM_RIGHT = 2;
    public static final int TYPE_SAME_TEAM_RIGHT_FIRST = 3;
    public static final int TYPE_FACE_TEAM = 4;
    public static final int TYPE_FACE_TEAM_FIRST = 5;
    public static final int TYPE_PRESENTATION = 6;
    public static final int TYPE_GREEN_MESSAGE = 7;
    public static final int TYPE_RED_MESSAGE = 8;


    public RecycleAdapterTchat(MainActivity activity, TchatFragment tchatFragment, ListeMessage listeMessage) {
        this.activity = activity;
        this.tchatFragment = tchatFragment;
        this.listeMessage = listeMessage;
    }

    /**
     * Returns null for an unknown type. getItemViewType returns only the nine codes above, so this
     * adapter never reaches that branch.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;

        switch (viewType) {
            case TYPE_USER_FIRST:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.rowview_tchat_user_first, parent, false);

                // Both user row types share HolderUser and differ only in layout, so
                // onBindViewHolder treats them alike.
                return new HolderUser(v, activity);
            case TYPE_USER:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.rowview_tchat_user, parent, false);

                return new HolderUser(v, activity);
            case TYPE_SAME_TEAM_RIGHT:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.rowview_tchat_same_team_right, parent, false);

                return new HolderSameTeamRight(v, activity);
            case TYPE_SAME_TEAM_RIGHT_FIRST:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.rowview_tchat_same_team_right_first, parent, false);

                return new HolderSameTeamRightFirst(v, activity);
            case TYPE_FACE_TEAM:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.rowview_tchat_face_team, parent, false);

                return new HolderFaceTeam(v, activity);
            case TYPE_FACE_TEAM_FIRST:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.rowview_tchat_face_team_first, parent, false);

                return new HolderFaceTeamFirst(v, activity);
            case TYPE_PRESENTATION:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.rowview_tchat_presentation, parent, false);

                return new HolderPresentation(v, activity);
            case TYPE_GREEN_MESSAGE:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.rowview_tchat_green_message, parent, false);

                return new HolderGreen(v, activity);

            case TYPE_RED_MESSAGE:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.rowview_tchat_red_message, parent, false);

                return new HolderRed(v, activity);

            default:
                return null;
        }
    }

    /**
     * The checks run in order. User messages split only on isFirstMessageFromSender. For other
     * messages, sender IDs "0", "-1" and "-9" win over the team flag, so sender "-1" gives a green
     * row even when isFromSameTeam is set. Example: not the user, idSender "5", same team, first
     * from sender gives TYPE_SAME_TEAM_RIGHT_FIRST.
     */
    @Override
    public int getItemViewType(int position) {
        ChatMessageParent chatMessage = listeMessage.listeMessage.get(position);

        if (chatMessage.isTheUser) {
            if (chatMessage.isFirstMessageFromSender) {
                return TYPE_USER_FIRST;
            } else {
                return TYPE_USER;
            }
        } else {
            if (chatMessage.idSender.equals("0")) {
                return TYPE_PRESENTATION;
            }
            else if (chatMessage.idSender.equals("-1")) {
                return TYPE_GREEN_MESSAGE;
            }
            else if (chatMessage.idSender.equals("-9")) {
                return TYPE_RED_MESSAGE;
            }else if (chatMessage.isFromSameTeam) {
                if (chatMessage.isFirstMessageFromSender) {
                    return TYPE_SAME_TEAM_RIGHT_FIRST;
                } else {
                    return TYPE_SAME_TEAM_RIGHT;
                }
            } else {
                if (chatMessage.isFirstMessageFromSender) {
                    return TYPE_FACE_TEAM_FIRST;
                } else {
                    return TYPE_FACE_TEAM;
                }
            }
        }
    }

    /**
     * Dispatches on the holder's runtime class rather than on the view type. The date rows set
     * visibility in both states because holders are recycled.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ChatMessageParent chatMessage = listeMessage.listeMessage.get(position);


        if (holder instanceof HolderFaceTeam) {


            ((HolderFaceTeam) holder).textViewContent.setText(chatMessage.content);
            ((HolderFaceTeam) holder).textViewDate.setText(chatMessage.date);


            // The date shows only when shouldDisplayDate is set.
            if (chatMessage.shouldDisplayDate) {
                ((HolderFaceTeam) holder).textViewDate.setVisibility(View.VISIBLE);
            } else {
                ((HolderFaceTeam) holder).textViewDate.setVisibility(View.GONE);
            }

        }
        else if (holder instanceof HolderFaceTeamFirst) {


            ((HolderFaceTeamFirst) holder).textViewContent.setText(chatMessage.content);
            ((HolderFaceTeamFirst) holder).textViewDate.setText(chatMessage.date);


            if (chatMessage.shouldDisplayDate) {
                ((HolderFaceTeamFirst) holder).textViewDate.setVisibility(View.VISIBLE);
            } else {
                ((HolderFaceTeamFirst) holder).textViewDate.setVisibility(View.GONE);
            }

            ((HolderFaceTeamFirst) holder).textViewSenderPrenom.setText(chatMessage.prenomSender);
        }
        else if (holder instanceof HolderGreen) {

            ((HolderGreen) holder).textViewContent.setText(chatMessage.content);

        }
        else if (holder instanceof HolderRed) {

            ((HolderRed) holder).textViewContent.setText(chatMessage.content);

        }
        else if (holder instanceof HolderSameTeamRight) {

            ((HolderSameTeamRight) holder).textViewContent.setText(chatMessage.content);
            ((HolderSameTeamRight) holder).textViewDate.setText(chatMessage.date);

            if (chatMessage.shouldDisplayDate) {
                ((HolderSameTeamRight) holder).textViewDate.setVisibility(View.VISIBLE);
            } else {
                ((HolderSameTeamRight) holder).textViewDate.setVisibility(View.GONE);
            }
        }
        else if (holder instanceof HolderSameTeamRightFirst) {

            ((HolderSameTeamRightFirst) holder).textViewContent.setText(chatMessage.content);
            ((HolderSameTeamRightFirst) holder).textViewDate.setText(chatMessage.date);

            if (chatMessage.shouldDisplayDate) {
                ((HolderSameTeamRightFirst) holder).textViewDate.setVisibility(View.VISIBLE);
            } else {
                ((HolderSameTeamRightFirst) holder).textViewDate.setVisibility(View.GONE);
            }

            ((HolderSameTeamRightFirst) holder).textViewSenderPrenom.setText(chatMessage.prenomSender);

        }
        else if (holder instanceof HolderUser) {

            ((HolderUser) holder).textViewContent.setText(chatMessage.content);
            ((HolderUser) holder).textViewDate.setText(chatMessage.date);

            // For user rows, the date and the send-status line are shown or hidden together. The
            // status checks below may override the status line's visibility.
            if (chatMessage.shouldDisplayDate) {
                ((HolderUser) holder).textViewDate.setVisibility(View.VISIBLE);
                ((HolderUser) holder).textViewIsSent.setVisibility(View.VISIBLE);
            } else {
                ((HolderUser) holder).textViewDate.setVisibility(View.GONE);
                ((HolderUser) holder).textViewIsSent.setVisibility(View.GONE);
            }

            // The warning shows only when the message is neither sent nor sending. Its listener is
            // set only in that branch, so a recycled holder keeps an old listener, but the icon is
            // then hidden.
            if(chatMessage.isSent || chatMessage.isSending) {
                ((HolderUser) holder).warningTchat.setVisibility(View.GONE);
            } else {
                ((HolderUser) holder).warningTchat.setVisibility(View.VISIBLE);
                ((HolderUser) holder).warningTchat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Resending is wrapped in a Callable handed to the dialog helper with the
                        // prompt and the yes label.
                        AlertDialogHelper.createAlertDialogNoInput(activity, new Callable() {
                            @Override
                            public Object call() throws Exception {
                                tchatFragment.sendMessageUnsent(chatMessage);
                                return null;
                            }
                        }, activity.getString(R.string.renvoyer)+"?", activity.getString(R.string.yes), true,
                                activity.getString(R.string.informations));
                    }
                });
            }

            // Sending takes priority over sent. With only isSent set, the text changes but
            // visibility stays as shouldDisplayDate left it. With neither set, the label is
            // hidden. Example: isSending with shouldDisplayDate false still shows the in-progress
            // label.
            if (chatMessage.isSending) {
                ((HolderUser) holder).textViewIsSent.setText(activity.getString(R.string.envoiencours));
                ((HolderUser) holder).textViewIsSent.setVisibility(View.VISIBLE);
            } else if(chatMessage.isSent) {
                ((HolderUser) holder).textViewIsSent.setText(activity.getString(R.string.envoye));
            } else {
                ((HolderUser) holder).textViewIsSent.setVisibility(View.GONE);
            }
        }
        else if (holder instanceof HolderPresentation) {

            // The fragment receives the holder and message and fills the presentation row itself.
            tchatFragment.setPresentationForHolder((HolderPresentation) holder, chatMessage);
        }


    }

    /**
     * Size of the inner list that getItemViewType and onBindViewHolder index into.
     */
    @Override
    public int getItemCount() {
        return listeMessage.listeMessage.size();
    }


}
