/*
 * Binds alerts to RecyclerView rows, showing an icon per flag set, the creation date and hour, and
 * either a progress arc or a video thumbnail with its duration. Thumbnail and duration are read on
 * a background thread and posted to the UI thread, and only applied if the holder still sits at
 * the same position. A tap opens the player once a video path exists. The delete icon removes an
 * alert at once, while a long press asks first. Both delete paths change the shared list in place.
 */
package com.belvidex.controller.adapter.alert;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.belvidex.MainActivity;
import com.belvidex.R;
import com.belvidex.model.alert.Alert;
import com.belvidex.model.helper.AlertDialogHelper;
import com.belvidex.model.helper.DateHelper;
import com.belvidex.model.helper.ErrorHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

public class RecyclerAdapterAlert extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private MainActivity activity;

    /**
     * Held by reference, so removals made here change the caller's list, and getItemCount reads
     * its size live.
     */
    public ArrayList<Alert> listeAlert;

    /**
     * The only view type; getItemViewType returns it for every position.
     */
    public static final int TYPE_ALERT = 0;


    public RecyclerAdapterAlert(MainActivity activity, ArrayList<Alert> listeAlert) {
        this.activity = activity;
        this.listeAlert = listeAlert;
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_ALERT;
    }

    /**
     * Finds the row whose alert identifier matches and asks the RecyclerView to rebind it, which
     * redraws the arc from the current videoProgress. The loop keeps the last match. If nothing
     * matches, position stays 0 and the first row is refreshed.
     */
    public void updateProgress(String identifiant) {

        int position = 0;
        //parcourt le tableau pour trouver la source avec la progression
        for (int i = 0; i < listeAlert.size(); i++) {
            if (listeAlert.get(i).identifiant.equals(identifiant)) {
                position = i;
            }
        }

        //mise à jour du rowview correspondant
        notifyItemChanged(position);
    }



    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rowview_alert, parent, false);

        return new HolderAlert(v);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        Alert alert = listeAlert.get(position);
        holder.itemView.setTag(position);

        // Each flag block sets both VISIBLE and GONE because holders are recycled and would
        // otherwise keep the icons of the alert bound before.
        if (alert.isFire) {
            ((HolderAlert) holder).imageFire.setVisibility(View.VISIBLE);
        } else {
            ((HolderAlert) holder).imageFire.setVisibility(View.GONE);
        }

        if (alert.isMotion) {
            ((HolderAlert) holder).imageMotion.setVisibility(View.VISIBLE);
        } else {
            ((HolderAlert) holder).imageMotion.setVisibility(View.GONE);
        }

        if (alert.isSound) {
            ((HolderAlert) holder).imageSound.setVisibility(View.VISIBLE);
        } else {
            ((HolderAlert) holder).imageSound.setVisibility(View.GONE);
        }

        if (alert.isFlood) {
            ((HolderAlert) holder).imageFlood.setVisibility(View.VISIBLE);
        } else {
            ((HolderAlert) holder).imageFlood.setVisibility(View.GONE);
        }

        if (alert.isHuman) {
            ((HolderAlert) holder).imageHuman.setVisibility(View.VISIBLE);
        } else {
            ((HolderAlert) holder).imageHuman.setVisibility(View.GONE);
        }

        if (alert.isAnimals) {
            ((HolderAlert) holder).imageAnimals.setVisibility(View.VISIBLE);
        } else {
            ((HolderAlert) holder).imageAnimals.setVisibility(View.GONE);
        }

        if (alert.isPhone) {
            ((HolderAlert) holder).imagePhone.setVisibility(View.VISIBLE);
        } else {
            ((HolderAlert) holder).imagePhone.setVisibility(View.GONE);
        }

        if (alert.isEngines) {
            ((HolderAlert) holder).imageEngines.setVisibility(View.VISIBLE);
        } else {
            ((HolderAlert) holder).imageEngines.setVisibility(View.GONE);
        }

        if (alert.isCrying) {
            ((HolderAlert) holder).imageCrying.setVisibility(View.VISIBLE);
        } else {
            ((HolderAlert) holder).imageCrying.setVisibility(View.GONE);
        }

        ((HolderAlert) holder).textViewTitle.setText(DateHelper.getDateTitle(activity, alert.dateCreation));
        ((HolderAlert) holder).textViewHour.setText(DateHelper.getDateHour(activity, alert.dateCreation));

        // With no video path, the thumbnail, duration and delete icon are hidden and the arc shows
        // videoProgress. The bitmap is cleared so a recycled holder does not show another alert's
        // thumbnail.
        if (alert.videoPath == null) {
            ((HolderAlert) holder).textViewDuree.setVisibility(View.GONE);
            ((HolderAlert) holder).imageView.setImageBitmap(null);
            ((HolderAlert) holder).imageView.setVisibility(View.GONE);
            ((HolderAlert) holder).imageDelete.setVisibility(View.GONE);
            ((HolderAlert) holder).arcProgress.setVisibility(View.VISIBLE);
            ((HolderAlert) holder).arcProgress.setProgress(alert.videoProgress);

        } else {

            ((HolderAlert) holder).imageDelete.setVisibility(View.VISIBLE);

            ((HolderAlert) holder).imageView.setVisibility(View.VISIBLE);
            ((HolderAlert) holder).arcProgress.setVisibility(View.GONE);

            //lancement de la tache de recuperation de l'image
            ((HolderAlert) holder).textViewDuree.setVisibility(View.VISIBLE);
            ((HolderAlert) holder).imageView.setImageBitmap(null);


            // File access for the thumbnail and metadata runs off the UI thread; a new thread
            // starts on every bind of a row that has a video.
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        //recuperation miniature et duree
                        Bitmap bMap = ThumbnailUtils.createVideoThumbnail(new File(alert.videoPath).getAbsolutePath(),
                                MediaStore.Video.Thumbnails.MICRO_KIND);
                        // Released in finally, so it is freed even when setDataSource or parsing
                        // throws.
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        final long timeInMillisec;
                        try {
                            retriever.setDataSource(activity, Uri.fromFile(new File(alert.videoPath)));
                            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            // A missing duration makes extractMetadata return null, and parseLong
                            // then throws NumberFormatException. The outer catch logs it, and the
                            // row stays without a thumbnail.
                            timeInMillisec = Long.parseLong(time);
                        } finally {
                            retriever.release();
                        }

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // While the thread ran, the holder may have been recycled for
                                // another row, so stale results are dropped. Example: bound at 3,
                                // then rebound at 10, the late result for 3 is ignored.
                                if (holder.getAdapterPosition() == position) {
                                    // Integer division truncates to whole seconds: 12750 ms shows
                                    // as "12s".
                                    int duree = (int) (timeInMillisec / 1000);

                                    ((HolderAlert) holder).textViewDuree.setText(duree + "s");
                                    ((HolderAlert) holder).imageView.setImageBitmap(bMap);
                                }
                            }
                        });


                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorHelper.logError("error recycler adapter alert", e.toString());
                    }
                }
            });
            t.start();
        }

        // Opens the player only when a video path exists. Otherwise it shows an information dialog
        // with no callback.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alert.videoPath != null) {
                    activity.envoiVideoPlayer(alert);
                } else {
                    AlertDialogHelper.createAlertDialogNoInputDrawable(activity, null,
                            activity.getString(R.string.videonotloadedyet), activity.getString(R.string.ok), false,
                            activity.getString(R.string.informations),SweetAlertDialog.NORMAL_TYPE);
                }
            }
        });

        ((HolderAlert) holder).imageDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Deletes through the model first. It then removes the alert from the shared list
                // by equals and refreshes all rows, since the later positions shift down.
                alert.delete(activity);
                listeAlert.remove(alert);
                notifyDataSetChanged();

            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // The same delete steps as the icon, wrapped in a Callable handed to the dialog
                // helper with a warning-type prompt.
                AlertDialogHelper.createAlertDialogNoInputDrawable(activity, new Callable() {
                    @Override
                    public Object call() throws Exception {
                        alert.delete(activity);
                        listeAlert.remove(alert);
                        notifyDataSetChanged();
                        return null;
                    }
                }, activity.getString(R.string.suretodeletealert), activity.getString(R.string.yes), true,
                        activity.getString(R.string.informations),SweetAlertDialog.WARNING_TYPE);


                // Returning true consumes the long press, so the click does not also fire.
                return true;
            }
        });

    }

    @Override
    public int getItemCount() {
        // Read live from the shared list, so removals show once notifyDataSetChanged is called.
        return listeAlert.size();
    }


}
