/*
 * Looks up details for a list of YouTube watch URLs through the YouTube Data API, sending one
 * request per video. fetchVideoInfo pulls the video id out of each URL and builds the videos
 * request against the host from apiBaseUrl. It parses the JSON reply with the SDK's shared mapper
 * and lets YouTubeVideoDetails copy the fields into a VideoInfo. Results keep the input order.
 */
package com.welviro.oetouch.managers;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.welviro.oetouch.model.VideoInfo;
import com.welviro.oetouch.model.YouTubeVideoDetails;
import com.welviro.sdk.SdkSetup;
import com.welviro.sdk.util.CollectionUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YouTubeInfoManager
{
    public static List<VideoInfo> fetchVideoInfo(Context context, List<String> videoUrls)
            throws Exception
    {
        final String API_KEY = "YOUR_YOUTUBE_API_KEY";

        // The two %s slots take the video id and then the key, in that order.
        final String API_URL = apiBaseUrl(context)
                + "/youtube/v3/videos?id=%s&key=%s&part=snippet,contentDetails";

        List<VideoInfo> videos;

        if (CollectionUtils.isNotEmpty(videoUrls))
        {
            videos = new ArrayList<>();

            // Captures everything after v= up to the next ampersand or the end, so
            // "watch?v=abc123&t=10" gives abc123; a URL without v= is logged and skipped.
            Pattern pattern = Pattern.compile(".*v=([^&]*).*");
            for (String videoUrl : videoUrls)
            {
                Matcher matcher = pattern.matcher(videoUrl);

                if (matcher.matches())
                {
                    String videoId = matcher.group(1);

                    VideoInfo info = new VideoInfo();
                    info.setVideoId(videoId);
                    info.setVideoUrl(videoUrl);

                    InputStream in = null;

                    try
                    {
                        // The id is inserted as it was matched, without URL encoding.
                        URL url = new URL(String.format(API_URL, videoId, API_KEY));

                        URLConnection connection = url.openConnection();
                        connection.connect();

                        in = connection.getInputStream();

                        YouTubeVideoDetails details = SdkSetup.getMapper().readValue(
                                in, YouTubeVideoDetails.class);

                        details.fillInDetails(info);
                    }
                    catch (FileNotFoundException e)
                    {
                        // A not-found reply drops this video from the result; other I/O or parsing
                        // errors propagate to the caller.
                        continue;
                    }
                    finally
                    {
                        if (in != null)
                        {
                            try
                            {
                                in.close();
                            }
                            catch (IOException ignored) { }
                        }
                    }

                    // Only videos whose request succeeded reach this line.
                    videos.add(info);
                }
                else
                {
                    Log.e("YouTubeInfoManager", "Invalid YouTube URL: " +videoUrl);
                }
            }
        }
        else
        {
            // When the input has no URLs, an immutable empty list is returned instead of a new
            // one.
            videos = Collections.emptyList();
        }

        return videos;
    }

    /**
     * The Data API host: the application's "com.welviro.oetouch.YouTubeApiURL" manifest meta-data,
     * else Google's.
     */
    private static String apiBaseUrl(Context context)
    {
        String url = null;
        try
        {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            url = info.metaData != null ? info.metaData.getString("com.welviro.oetouch.YouTubeApiURL") : null;
        }
        catch (PackageManager.NameNotFoundException ignored) { }
        return url != null ? url : "https://www.googleapis.com";
    }
}
