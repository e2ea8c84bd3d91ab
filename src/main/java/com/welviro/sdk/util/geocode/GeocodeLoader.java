package com.welviro.sdk.util.geocode;

import android.content.Context;
import android.support.v4.content.Loader;

import com.welviro.sdk.rest.RestLoaders;
import com.welviro.sdk.rest.Request;
import com.welviro.sdk.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class GeocodeLoader
{
    /**
     * Returns a {@link Loader} of {@link GeocodeInfo.GeocodeLoadResponse} that can be used to geocode an address.
     * NOTE: this will always fail unless you have permissions in your manifest.xml to access the internet:
     * <uses-permission android:name="android.permission.INTERNET"/>
     * NOTE: This loader class uses the Google Maps API.
     * @param addr The full address, dependent on country specific addressing protocol으로 조합된 full address 정보를 입력한다.
     * @return A {@link Loader} of {@link GeocodeInfo.GeocodeLoadResponse}
     */
    public static Loader<GeocodeInfo.GeocodeLoadResponse> getLoaderForAddress(Context context, String addr)
    {
        // Newlines become commas so a multi-line address is sent as one line, e.g. "1 Main
        // St\nSpringfield" becomes "1 Main St,Springfield". A null addr throws here.
        final Request req = Request.get("maps/api/geocode/json", GeocodeInfo.GeocodeLoadResponse.class)
                .setBaseUrl("http://maps.googleapis.com/")
                .addQueryParameter("address", addr.replace('\n', ','))
                .addQueryParameter("sensor", "false");
        return RestLoaders.createObjectLoader(context, req);
    }

    /**
     * Returns a {@link Loader} of {@link GeocodeInfo.GeocodeLoadResponse} that can be used to geocode an address.
     * NOTE: this will always fail unless you have permissions in your manifest.xml to access the internet:
     * <uses-permission android:name="android.permission.INTERNET"/>
     * NOTE: This loader class uses the Google Maps API.
     * @param streetAddr1 The first line of the street address
     * @param streetAddr2 The second line of the street address, or null
     * @param city  The name of the city
     * @param regionName The name of the region (ie: 'State', 'Province', 'Department', etc)
     * @param postcode    The postal code (ZIP code in America)
     * @param countryName The name of the country
     * @return A {@link Loader} of {@link GeocodeInfo.GeocodeLoadResponse}
     */
    public static Loader<GeocodeInfo.GeocodeLoadResponse> getLoaderForAddress(Context context, String streetAddr1, String streetAddr2, String city, String regionName, String postcode, String countryName)
    {
        // Null parts become empty but keep their spaces, so a null city with "CA" and "90210"
        // gives " CA 90210". This line is always added, even when all three parts are null.
        String locality = String.format("%s %s %s", (city == null ? "" : city), (regionName == null ? "" : regionName), (postcode == null ? "" : postcode));
        List<String> addrLines = new ArrayList<>();
        // Blank or whitespace-only street lines and country are omitted rather than sent as empty
        // lines.
        if (!StringUtils.isAnyBlank(streetAddr1))
        {
            addrLines.add(streetAddr1);
        }
        if (!StringUtils.isAnyBlank(streetAddr2))
        {
            addrLines.add(streetAddr2);
        }
        addrLines.add(locality);
        if (!StringUtils.isAnyBlank(countryName))
        {
            addrLines.add(countryName);
        }

        // Lines are joined with "\n", which the overload above turns into commas.
        return getLoaderForAddress(context, StringUtils.join(addrLines, "\n"));
    }
}
