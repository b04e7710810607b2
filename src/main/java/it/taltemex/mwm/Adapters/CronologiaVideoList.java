/*
 * Shows a list of Cronologia entries in a RecyclerView, one card per entry. Binding a row fills
 * the name and short description in Italian or English, depending on the selected language
 * preference. It also shows a day label built from the stored epoch milliseconds and a cover image
 * loaded with Glide, falling back to the app logo. Tapping the row opens
 * DettaglioCronologiaActivity. Tapping the card opens DettaglioVideoActivity, unless the entry is
 * premium, in which case a dialog is shown instead. The shared context is captured in
 * onCreateViewHolder and used by binding and by every listener, and load() replaces the whole list
 * at once.
 */
package it.taltemex.mwm.Adapters;

import android.content.Context;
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

import it.taltemex.mwm.Activities.DettaglioCronologiaActivity;
import it.taltemex.mwm.Activities.DettaglioVideoActivity;
import it.taltemex.mwm.Model.Cronologia;
import it.taltemex.mwm.MyApplication;
import it.taltemex.mwm.R;
import it.taltemex.mwm.Utility.Dialogs;
import it.taltemex.mwm.Utility.TimeUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class CronologiaVideoList extends RecyclerView.Adapter<CronologiaVideoList.VideoItemHolder> {


    /**
     * Backing list, created once and never reassigned; load() swaps its contents in place, so the
     * adapter always reads this same instance.
     */
    private List<Cronologia> data;

    /**
     * Taken from the parent in onCreateViewHolder; binding can rely on it because a holder has
     * always been created before it is bound.
     */
    private Context context;

    @Override
    public int getItemViewType(int position) {
        // Every row has type 0, so onCreateViewHolder only ever takes its case 0 and the default
        // branch is not reached.
        return 0;
    }

    public CronologiaVideoList() {
        data = new LinkedList<>();
    }
    //qui inflated dell'Holder
    class VideoItemHolder extends  RecyclerView.ViewHolder{

        /**
         * Views are looked up once per holder here, so binding only sets their content instead of
         * searching the layout again.
         */
        TextView name,shortDesc,txt_quando;
        ImageView img_video;
        CardView card_view;
        public VideoItemHolder(View itemView) {
            super(itemView);
            name=(TextView)itemView.findViewById(R.id.txt_titolo);
            shortDesc=(TextView)itemView.findViewById(R.id.txt_short_desc);
            img_video=(ImageView)itemView.findViewById(R.id.img_video);
            txt_quando=(TextView)itemView.findViewById(R.id.txt_quando_video);
            card_view=(CardView) itemView.findViewById(R.id.card_view);

        }
    }

    @Override
    public VideoItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();

        switch (viewType){
            case 0:
                // attachToRoot is false because RecyclerView adds the row view to itself; the
                // parent is passed only so the layout params are resolved.
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_cronologia,parent,false);

                final VideoItemHolder holder = new VideoItemHolder(itemView);

                // Set once per holder, not per bind; the position is read at click time, so a
                // recycled holder opens the entry it currently shows.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = holder.getAdapterPosition();
                        // A row that is being reloaded has no position yet.
                        if (position == RecyclerView.NO_POSITION)
                            return;
                        Cronologia item = data.get(position);
                        Intent intent=new Intent(context,DettaglioCronologiaActivity.class);
                        // The whole Cronologia object travels as an extra, which compiles only
                        // because the class is Serializable or Parcelable.
                        intent.putExtra("video_selected",item);

                        context.startActivity(intent);

                        Log.e("POST",String.valueOf(position));
                    }
                });
                return holder;

            default:

                throw new RuntimeException("unknown type:" + viewType);
        }

    }

    @Override
    public void onBindViewHolder(VideoItemHolder holder, int position) {

        final Cronologia videoItem=data.get(position);
        // Only the exact value "it" selects the Italian fields; any other language value,
        // including an unexpected one, shows the English ones.
        if(MyApplication.myPreferences.getLinguaSel().equals("it")){
            holder.name.setText(videoItem.getName());
            holder.shortDesc.setText(videoItem.getShortdesc());
        }
        else
            {
            holder.name.setText(videoItem.getName_eng());
                holder.shortDesc.setText(videoItem.getShortdesc_eng());
        }

        // Pattern "EEEE d" gives the full weekday and the day of the month in the default locale,
        // for example "Monday 5".
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE d");

        //la data è in millisecondi
        try {
            // The stored value is epoch milliseconds as a string. A null or non-numeric value
            // throws NumberFormatException, caught below, and txt_quando is left empty.
            Long data = Long.parseLong(videoItem.getData());

            // Today and yesterday are tested first so those days show a localized word; only older
            // entries fall through to the weekday format.
            if (TimeUtil.isToday(data)) {
                holder.txt_quando.setText(context.getResources().getString(R.string.today));
            } else if (TimeUtil.isYesterday(data)) {
                holder.txt_quando.setText(context.getResources().getString(R.string.interval_days_long_yesterday));

            } else {

                try {
                    if(videoItem.getData()!=null)
                    {
                        // A timestamp that falls on a Monday the 5th is shown as "Monday 5"; the
                        // month and year are not shown, so entries a month apart can look alike.
                        holder.txt_quando.setText(sdf.format(new Date(Long.parseLong(videoItem. getData()))));


                    }

                }
                catch (Exception e){
                    holder.txt_quando.setText("");

                }

            }
        } catch (NumberFormatException ignored) {
            holder.txt_quando.setText("");
        }

        // Fonts are set on every bind, so a recycled holder always carries the same typefaces.
        holder.name.setTypeface(MyApplication.oswald_light);
        holder.txt_quando.setTypeface(MyApplication.oswald_bold);
        holder.shortDesc.setTypeface(MyApplication.oswald_light);


        // Rebuilt on each bind so the listener captures the entry now at this position, not one
        // from an earlier use of the holder.
        holder.card_view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Premium entries never reach the player: the card shows an info dialog whose only
                // button dismisses it.
                boolean isPremium = videoItem.isPremium();
                if(isPremium)
                {
                    Dialogs.showDialogButtonOK(context,"Info","Non puoi procedere a visualizzare il video, dato che non hai un abbonamento relativo al tipo di attività",new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                        }
                    });


                }
                else
                {
                    Intent intent=new Intent(context, DettaglioVideoActivity.class);
                    intent.putExtra("video_selected",videoItem);

                    context.startActivity(intent);


                }

            }
        });
        // A null or blank cover path skips the network load and shows the bundled logo directly,
        // so every row ends up with some image.
        if(videoItem.getImg_copertina()!=null)
        {

            if(!videoItem.getImg_copertina().trim().isEmpty())
            {
                Glide.with(context).load(( videoItem.getImg_copertina()))
                        .asBitmap()
                        .listener(new RequestListener<String, Bitmap>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {

                                //in caso di errore ci metto il logo dell'applicazione
                                Glide.with(context).load(R.drawable.logo_app_512).into(holder.img_video);


                                // Returning false leaves Glide's own failure handling in place;
                                // the logo request started just above then fills the view.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {


                                holder.img_video.setImageBitmap(resource);
                                // CENTER_INSIDE scales the cover down to fit the view whole, with
                                // no cropping.
                                holder.img_video.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                return false;
                            }
                        })
                        .into(holder.img_video);

            }
            else
            {
                //qui ci metto il logo dell'applicazione
                Glide.with(context).load(R.drawable.logo_app_512).into(holder.img_video);

            }


        }
        else
        {
            //qui ci metto il logo dell'applicazione
            Glide.with(context).load(R.drawable.logo_app_512).into(holder.img_video);

        }

    }


    @Override
    public int getItemCount() {
        return data.size();
    }

    public void load(List<Cronologia> list){
        // Clearing and adding all before one notifyDataSetChanged redraws the full list in one
        // pass; the argument must not be null, or addAll throws after the list has been cleared.
        data.clear();
        data.addAll(list);
        notifyDataSetChanged();
    }




}
