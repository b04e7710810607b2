/*
 * Lists videos as cards and decides on each tap whether the viewer may open a video's detail
 * screen. load() copies a list into the adapter, and onBindViewHolder fills each row with a
 * localized title and short text, a lock icon and a cover image. Two click paths gate premium
 * videos. The row-level path fetches the user through MyApplication.getUser and checks a
 * four-month validity window. The card path reads the cached MyApplication.user and checks only
 * the active flags. Allowed taps start DettaglioVideoActivity with the Video under the
 * "video_selected" extra, and refused taps show a one-button info dialog.
 */
package it.taltemex.mwm.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import it.taltemex.mwm.Activities.DettaglioVideoActivity;
import it.taltemex.mwm.Interfaces.CallBackUser;
import it.taltemex.mwm.Model.User;
import it.taltemex.mwm.Model.Video;
import it.taltemex.mwm.MyApplication;
import it.taltemex.mwm.R;
import it.taltemex.mwm.Utility.Dialogs;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class AdapterVideoList extends RecyclerView.Adapter<AdapterVideoList.VideoItemHolder> {

    /**
     * Owned by the adapter: load() copies into this list instead of keeping the caller's list, so
     * later changes to the caller's list do not alter what is displayed.
     */
    private List<Video> data = new LinkedList<Video>();
    /**
     * Held as an Activity because it is used both to start DettaglioVideoActivity and to show
     * dialogs.
     */
    private Activity context;

    public AdapterVideoList(Activity context) {
        this.context = context;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so onCreateViewHolder only has to handle type 0.
        return 0;
    }

    @Override
    public VideoItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View itemView = inflater.inflate(R.layout.adapter_video, parent, false);
                final VideoItemHolder holder = new VideoItemHolder(itemView);
                // Attached once per inflated row, not per bind. It therefore reads the position
                // and the Video at tap time instead of capturing a bound item.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time, so the listener follows the row
                        // after items move or the list is reloaded.
                        int position = holder.getAdapterPosition();
                        // A row that is being reloaded or removed has no position yet.
                        if (position == RecyclerView.NO_POSITION)
                            return;
                        // Captured as final so the asynchronous user callback works with the video
                        // that was tapped, even if load() replaces the list before the callback
                        // runs.
                        final Video video = data.get(position);
                        if(video.isPremium()){
                            // The profile is fetched fresh on each premium tap rather than read
                            // from the cached MyApplication.user, and every outcome is decided
                            // inside the callback.
                            MyApplication.getUser(context, new CallBackUser() {
                                @Override
                                public void getUserObject(User user) {
                                    // A missing user and a user without subscriptions both end in
                                    // the same "no matching subscription" dialog.
                                    if(user != null){
                                        if(user.getAbbonamenti() != null){
                                            // Type "0" is checked against the pre subscription.
                                            // Every other type value, including "1", is checked
                                            // against the post subscription.
                                            if(video.getType().equals("0")){
                                                if(user.getAbbonamenti().getIsActivePre()){
                                                    // Access needs both the active flag and an unexpired
                                                    // window. Example: with activation time T, the
                                                    // expiry is T plus four calendar months, and the
                                                    // video opens only while that moment is strictly
                                                    // after now; at the exact expiry instant it is
                                                    // refused.
                                                    Date now = new Date();
                                                    Calendar scadenza = Calendar.getInstance();
                                                    scadenza.setTimeInMillis(user.getAbbonamenti().getData_attivazionePre());
                                                    // Calendar clamps the day when the target month is
                                                    // shorter. For example, an activation on the 31st
                                                    // ends on the last day of a 30-day month four months
                                                    // later.
                                                    scadenza.add(Calendar.MONTH, 4);
                                                    Date data_scadenze = scadenza.getTime();
                                                    if(data_scadenze.after(now)){
                                                        Intent intent = new Intent(context, DettaglioVideoActivity.class);
                                                        intent.putExtra("video_selected", video);
                                                        context.startActivity(intent);
                                                    } else {
                                                        Dialogs.showDialogButtonOK(context, "Info", "Non puoi procedere a visualizzare il video, dato che non hai l'abbonamento pre parto attivo.", new MaterialDialog.SingleButtonCallback() {
                                                            @Override
                                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                                dialog.dismiss();
                                                            }
                                                        });
                                                    }
                                                } else {
                                                    Dialogs.showDialogButtonOK(context, "Info", "Non puoi procedere a visualizzare il video, dato che non hai l'abbonamento pre parto attivo.", new MaterialDialog.SingleButtonCallback() {
                                                        @Override
                                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                            dialog.dismiss();
                                                        }
                                                    });
                                                }
                                            } else {
                                                // Mirrors the pre branch, using the post activation
                                                // flag and the post activation time.
                                                if(user.getAbbonamenti().getIsActivePost()){
                                                    Date now = new Date();
                                                    Calendar scadenza = Calendar.getInstance();
                                                    scadenza.setTimeInMillis(user.getAbbonamenti().getData_attivazionePost());
                                                    scadenza.add(Calendar.MONTH, 4);
                                                    Date data_scadenze = scadenza.getTime();
                                                    if(data_scadenze.after(now)){
                                                        Intent intent = new Intent(context, DettaglioVideoActivity.class);
                                                        intent.putExtra("video_selected", video);
                                                        context.startActivity(intent);
                                                    } else {
                                                        Dialogs.showDialogButtonOK(context, "Info", "Non puoi procedere a visualizzare il video, dato che non hai l'abbonamento pre parto attivo.", new MaterialDialog.SingleButtonCallback() {
                                                            @Override
                                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                                dialog.dismiss();
                                                            }
                                                        });
                                                    }
                                                } else {
                                                    Dialogs.showDialogButtonOK(context, "Info", "Non puoi procedere a visualizzare il video, dato che non hai l'abbonamento pre parto attivo.", new MaterialDialog.SingleButtonCallback() {
                                                        @Override
                                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                            dialog.dismiss();
                                                        }
                                                    });
                                                }
                                            }
                                        } else {
                                            // Reached when the user object exists but carries no
                                            // subscriptions.
                                            Dialogs.showDialogButtonOK(context, "Info", "Non puoi procedere a visualizzare il video, dato che non hai un abbonamento relativo al tipo di attività", new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                        }
                                    } else {
                                        Dialogs.showDialogButtonOK(context, "Info", "Non puoi procedere a visualizzare il video, dato che non hai un abbonamento relativo al tipo di attività", new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                dialog.dismiss();
                                            }
                                        });
                                    }
                                }
                            });
                        } else {
                            // Non-premium videos open directly, without fetching the user.
                            Intent intent = new Intent(context, DettaglioVideoActivity.class);
                            intent.putExtra("video_selected", video);
                            context.startActivity(intent);
                        }
                        // Logs the tapped position for every tap that passed the NO_POSITION
                        // check, whether premium or not. It runs as soon as the getUser request
                        // has been made, not after its callback.
                        Log.e("POST", String.valueOf(position));


                    }
                });
                return holder;
            default:
                // Only type 0 is produced by getItemViewType, so reaching this means the two
                // methods have diverged.
                throw new RuntimeException("unknown type:" + viewType);
        }
    }

    @Override
    public void onBindViewHolder(final VideoItemHolder holder, int position) {
        final Video videoItem = data.get(position);
        // A language preference of exactly "it" selects the Italian fields. Any other value uses
        // the _eng fields.
        if(MyApplication.myPreferences.getLinguaSel().equals("it")){
            holder.name.setText(videoItem.getName());
            holder.shortDesc.setText(videoItem.getShortdesc());
        } else {
            holder.name.setText(videoItem.getName_eng());
            holder.shortDesc.setText(videoItem.getShortdesc_eng());
        }
        holder.name.setTypeface(MyApplication.oswald_bold);
        holder.shortDesc.setTypeface(MyApplication.oswald_light);




        // Each branch below sets the lock's visibility explicitly, because recycled holders would
        // otherwise keep the lock state of the row they showed before.
        if(videoItem.isPremium()){
            if(MyApplication.user != null){
                if(MyApplication.user.getAbbonamenti() != null){
                    if(MyApplication.user.getAbbonamenti() != null){
                        // Example: a premium video of type "1" is unlocked when the post
                        // subscription is active. A type "0" video with only the post subscription
                        // active falls through to the pre check, fails it and shows the lock. A
                        // premium video of any other type always shows the lock.
                        if(MyApplication.user.getAbbonamenti().getIsActivePost() && videoItem.getType().equals("1")){
                            holder.img_lock.setVisibility(View.GONE);
                        } else {
                            if(MyApplication.user.getAbbonamenti().getIsActivePre() && videoItem.getType().equals("0")){
                                holder.img_lock.setVisibility(View.GONE);
                            } else {
                                holder.img_lock.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        holder.img_lock.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.img_lock.setVisibility(View.VISIBLE);
                }
            } else {
                holder.img_lock.setVisibility(View.VISIBLE);
            }
        } else {
            holder.img_lock.setVisibility(View.GONE);
        }

        // Bound on every bind, so it replaces the previous row's listener and captures the current
        // videoItem. Taps that land on card_view are handled here, because the innermost clickable
        // view receives the touch.
        holder.card_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(videoItem.isPremium()){
                    // Reads the cached user instead of fetching it. When that cache is empty, the
                    // user is shown a different message resource instead of the subscription
                    // message.
                    if(MyApplication.user!= null){
                        if(MyApplication.user.getAbbonamenti() != null){
                            // Applies the same type-to-subscription pairing as the lock icon and
                            // checks only the active flags, with no expiry date. This is why an
                            // unlocked card and an opened video always agree here.
                            if(MyApplication.user.getAbbonamenti().getIsActivePost() && videoItem.getType().equals("1")){
                                Intent intent = new Intent(context, DettaglioVideoActivity.class);
                                intent.putExtra("video_selected", videoItem);
                                context.startActivity(intent);
                            } else {
                                if(MyApplication.user.getAbbonamenti().getIsActivePre() && videoItem.getType().equals("0")){
                                    Intent intent = new Intent(context, DettaglioVideoActivity.class);
                                    intent.putExtra("video_selected", videoItem);
                                    context.startActivity(intent);
                                } else {
                                    Dialogs.showDialogButtonOK(context, context.getString(R.string.info), context.getString(R.string.non_puoi_vedere_video_no_premium), new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            dialog.dismiss();
                                        }
                                    });
                                }
                            }
                        } else {
                            Dialogs.showDialogButtonOK(context, context.getString(R.string.info), context.getString(R.string.non_puoi_vedere_video_no_premium), new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                }
                            });
                        }
                    } else {
                        Dialogs.showDialogButtonOK(context, context.getString(R.string.info), context.getString(R.string.riavvia_lapp_per_stato_account), new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        });
                    }
                } else {
                    Intent intent = new Intent(context, DettaglioVideoActivity.class);
                    intent.putExtra("video_selected", videoItem);
                    context.startActivity(intent);
                }



            }
        });
        // A null or blank cover URL falls back to the app logo, so a recycled row never keeps the
        // previous row's cover.
        if(videoItem.getImg_copertina() != null){
            if(!videoItem.getImg_copertina().trim().isEmpty()){
                // Loads the cover URL as a Bitmap so the listener can adjust the scale type once
                // the image arrives.
                Glide.with(context).load(videoItem.getImg_copertina()).asBitmap().listener(new RequestListener<String, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                        // On failure the logo is loaded into the same view. Returning false still
                        // lets Glide run its own error handling on the target.
                        Glide.with(context).load(R.drawable.logo_app_512).into(holder.img_video);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // The bitmap is set and switched to CENTER_INSIDE. Returning false means
                        // Glide also delivers the same resource to the target.
                        holder.img_video.setImageBitmap(resource);
                        holder.img_video.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        return false;
                    }
                }).into(holder.img_video);
            } else {
                Glide.with(context).load(R.drawable.logo_app_512).into(holder.img_video);
            }
        } else {
            Glide.with(context).load(R.drawable.logo_app_512).into(holder.img_video);
        }

    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Replaces the whole contents and rebinds every row. A null argument makes addAll throw after
     * the old items have already been cleared.
     */
    public void load(List<Video> data) {
        this.data.clear();
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Looks up each row's views once when it is inflated, so binding does not repeat findViewById.
     */
    class VideoItemHolder extends RecyclerView.ViewHolder {
        TextView name, shortDesc;
        ImageView img_video, img_lock;
        CardView card_view;

        public VideoItemHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.txt_titolo);
            shortDesc = (TextView) itemView.findViewById(R.id.txt_short_desc);
            img_video = (ImageView) itemView.findViewById(R.id.img_video);
            img_lock = (ImageView) itemView.findViewById(R.id.img_lock);
            card_view = (CardView) itemView.findViewById(R.id.card_view);

        }
    }
}
