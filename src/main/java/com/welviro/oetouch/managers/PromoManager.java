package com.welviro.oetouch.managers;

import android.content.Context;
import android.support.v4.content.Loader;

import com.welviro.oetouch.model.PromoInfo;
import com.welviro.sdk.rest.ModelRequest;
import com.welviro.sdk.rest.RestLoaders;

import java.util.List;

public class PromoManager
{
    /**
     * Load the list of promotions
     *
     * @param context The context for loading promo data
     * @return Return the promotional information for the loaded promos
     */
    public static Loader<List<PromoInfo>> loadPromos(Context context)
    {
        // Requests the whole list from /sales/promos, with no customer or paging parameters.
        ModelRequest<PromoInfo, PromoInfo.PromosList> request = ModelRequest.getModel(
                "/sales/promos",
                PromoInfo.class,
                PromoInfo.PromosList.class);

        return RestLoaders.createListLoader(context, request);
    }
}
