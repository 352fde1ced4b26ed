/*
 * Binds parallel arrays of campaign names, slot counts, image URLs and status codes to cards in a
 * RecyclerView. The arrays are read by adapter position, and the item count comes from captions,
 * so the others must be at least as long. Each bind loads the image with Picasso, writes the
 * caption and a slot line chosen from the status and slot count, and passes card taps to the
 * optional Listener with the position.
 */
package com.belderia.app;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class NewCaptionedImagesAdapter extends
        RecyclerView.Adapter<NewCaptionedImagesAdapter.ViewHolder> {
    private final static String TAG = NewCaptionedImagesAdapter.class.getSimpleName();

    private Integer[] mCampaignId;
    private String[] captions;
    private String[] slots;
    private String[] imageUrls;
    private String[] status;
    /**
     * Taken from the parent when a view holder is created; binding uses it, relying on
     * RecyclerView creating a holder before binding it.
     */
    private Context mContext;
    /**
     * Null until setListener is called; taps are ignored until then.
     */
    private Listener listener;

    public void setListener(Listener listener){
        this.listener = listener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private CardView cardView;
        public ViewHolder(CardView v) {
            super(v);
            cardView = v;
        }
    }

    public interface Listener{
        public void onClick(int position);
    }

    /**
     * Keeps the caller's arrays as given; no copy is made here.
     */
    public NewCaptionedImagesAdapter(String[] captions, String[] slots, String[] imageUrls, String[] status){
        this.captions = captions;
        this.slots = slots;
        this.imageUrls = imageUrls;
        this.status = status;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        CardView cv = (CardView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_captioned_image, parent, false);
        mContext = parent.getContext();
        return new ViewHolder(cv);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        CardView cardView = holder.cardView;
        ImageView imgView = (ImageView)cardView.findViewById(R.id.info_image);
        TextView textView = (TextView)cardView.findViewById(R.id.title);
        TextView txtSlot = (TextView)cardView.findViewById(R.id.slot);

        // Picasso loads the image asynchronously into the card's ImageView.
        Picasso.with(mContext).load(imageUrls[position]).into(imgView);
        textView.setText(captions[position]);

        // Status "1" with slots "3" shows "3 " plus slot_text; status "1" with slots "0" or "-2"
        // shows slot_unavailable_text; any other status shows "Campaign Closed". Non-numeric
        // values throw NumberFormatException.
        if(Integer.parseInt(status[position]) == 1) {
            if (Integer.parseInt(slots[position]) <= 0) {
                txtSlot.setText(R.string.slot_unavailable_text);
            } else {
                txtSlot.setText(slots[position] + " " + mContext.getString(R.string.slot_text));
            }
        } else {
            txtSlot.setText("Campaign Closed");
        }

        // Each bind replaces the click listener of a recycled card, so a tap reports the position
        // from the latest bind.
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onClick(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // The item count comes from captions alone.
        return captions.length;
    }
}
