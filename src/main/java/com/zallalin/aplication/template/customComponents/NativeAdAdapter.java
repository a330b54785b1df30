package com.zallalin.aplication.template.customComponents;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.NativeAd;
import com.prettyhalloweenmakeup.R;

import java.util.ArrayList;

/**
 * Shows the loaded native ads in the share screen's pager, itemsPerPage of them across the screen.
 */
public class NativeAdAdapter extends RecyclerView.Adapter<NativeAdAdapter.AdHolder>
{
    private final Context context;
    private final ArrayList<NativeAd> nativeAds;
    private final int itemsPerPage;

    /**
     * The list is kept as given; itemsPerPage must be above zero.
     */
    public NativeAdAdapter (Context context, ArrayList<NativeAd> nativeAds, int itemsPerPage)
    {
        this.context = context;
        this.nativeAds = nativeAds;
        this.itemsPerPage = itemsPerPage;
    }

    @Override
    public AdHolder onCreateViewHolder (ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(context).inflate(R.layout.item_native_ad, parent, false);
        // The pager spans the screen; it has no width yet while it first measures its items.
        view.getLayoutParams().width = context.getResources().getDisplayMetrics().widthPixels / itemsPerPage;
        return new AdHolder(view);
    }

    @Override
    public void onBindViewHolder (AdHolder holder, int position)
    {
        // Each bind registers the item's view for that ad's clicks and impressions.
        nativeAds.get(position).registerViewForInteraction(holder.itemView);
    }

    @Override
    public int getItemCount ()
    {
        // One item per loaded ad.
        return nativeAds.size();
    }

    static class AdHolder extends RecyclerView.ViewHolder
    {
        AdHolder (View itemView)
        {
            super(itemView);
        }
    }
}
