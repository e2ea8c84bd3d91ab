/*
 * Mirrors the JSON of a YouTube video lookup and copies the first result into a VideoInfo.
 * fillInDetails reads the id, the snippet title and description and the default thumbnail URL. It
 * then turns the ISO 8601 duration in contentDetails into readable text through formatDuration.
 * The nested static classes give the shape Jackson fills; fields such as etag, pageInfo and
 * localized are mapped but not read here.
 */
package com.welviro.oetouch.model;

import android.annotation.SuppressLint;

import com.welviro.sdk.util.JsonModel;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

@JsonModel
public class YouTubeVideoDetails
{
	public String kind;
	public String etag;
	public VideoDetails[] items;
	public PageInfo pageInfo;

	/**
	 * Only items[0] is used, and with no items vi is left untouched. Each nested part is
	 * null-checked, so a partial response still fills whatever fields it has.
	 */
	public void fillInDetails(VideoInfo vi) {
		VideoDetails vd;
		if (items == null || items.length <= 0) {
			return;
		}

		vd = items[0];
		vi.setVideoId(vd.id);

		if (vd.snippet != null) {
			vi.setTitle(vd.snippet.title);
			vi.setDescription(vd.snippet.description);
			if (vd.snippet.thumbnails != null && vd.snippet.thumbnails.dflt != null)
				vi.setThumbnailUrl(vd.snippet.thumbnails.dflt.url);
		}

		if (vd.contentDetails != null && vd.contentDetails.duration != null)
			vi.setVideoLength(formatDuration(vd.contentDetails.duration));
	}

	/**
	 * These constants both sum the parsed duration into seconds and split it back into units. So a
	 * value built from one unit comes back as that unit: P2W is 1209600 seconds, too few for a
	 * 30-day month, so it prints as "2 weeks".
	 */
	private static final Double secondsPerMinute = 60.0;
	private static final Double secondsPerHour = secondsPerMinute * 60;
	private static final Double secondsPerDay = secondsPerHour * 24;
	private static final Double secondsPerWeek = secondsPerDay * 7;
	private static final Double secondsPerMonth = secondsPerDay * 30; // Rough estimate
	private static final Double secondsPerYear = secondsPerDay * 365;

	/**
	 * Time format conversion
	 *
	 * @param duration ISO 8601 duration string
	 * @return formatted duration
	 */
	@SuppressLint("DefaultLocale")
	private String formatDuration(String duration)
	{
		StringBuilder str = new StringBuilder();
		Map<String, Double> dict = new HashMap<String, Double>();

		dict.put("Y", secondsPerYear);
		dict.put("MO", secondsPerMonth);
		dict.put("W", secondsPerWeek);
		dict.put("D", secondsPerDay);
		dict.put("H", secondsPerHour);
		dict.put("MI", secondsPerMinute); // Minutes
		dict.put("S", 1.0);  // Seconds
		Double seconds = 0.0;

		/**
		 * Flag which can be 0 or 1. Once 'T' (the time part) is passed,
		 * 'M' characters are read as "MI" (minutes) instead of "MO" (months)
		 */
		int ptFlag = 0;

		// Digits are buffered, and each designator letter multiplies the buffered number by its
		// unit in seconds and then clears the buffer. For PT1H2M3S this gives 1×3600 + 2×60 + 3 =
		// 3723 seconds.
		for (char c : duration.toCharArray())
		{
			switch (c)
			{
				case 'P':
					ptFlag = 0;
					break;
				case 'T':
					ptFlag = 1;
					break;
				default:
					if (Character.isDigit(c))
					{
						str.append(c);
					}
					else
					{
						String tmp = Character.toString(c);
						// 'M' means months before the 'T' and minutes after it
						if (c == 'M')
							tmp = (ptFlag != 0) ? "MI" : "MO";
						// A letter missing from dict adds nothing, since a null multiplier counts
						// as zero.
						Double multiply = dict.get(tmp);
						Double multiplyValue = Double.parseDouble(str.toString());
						seconds += (multiply == null ? 0 : multiply) * multiplyValue;
						str.delete(0, str.length());
					}
					break;
			}
		}

		/**
		 * Format time string in years, months, weeks, days, hours, minutes, seconds
		 */
		int y = (int)(seconds / secondsPerYear);
		// The total is split largest unit first, each unit taking the whole count that fits in
		// what remains. 3723 seconds gives y, mo, w and d of 0, then h=1 leaving 123, m=2 leaving
		// 3, and s=3.
		seconds -= (y * secondsPerYear);

		int mo = (int)(seconds / secondsPerMonth);
		seconds -= (mo * secondsPerMonth);

		int w = (int)(seconds / secondsPerWeek);
		seconds -= (w * secondsPerWeek);

		int d = (int)(seconds / secondsPerDay);
		seconds  -= (d * secondsPerDay);

		int h = (int)(seconds / secondsPerHour);
		seconds  -= (h * secondsPerHour);

		int m = (int)(seconds / secondsPerMinute);
		seconds -= (m * secondsPerMinute);

		int s = seconds.intValue();

		// The builder is reused for output. Years, months, weeks and days each add their own part,
		// but hours, minutes and seconds are exclusive. With hours the time shows as h:mm:ss,
		// otherwise with minutes as m:ss, otherwise as bare seconds, so 3723 seconds becomes
		// "1:02:03 hours".
		str.delete(0, str.length());
		if (y > 0)
		{
			str.append(y).append(" years");
		}
		if (mo > 0)
		{
			str.append(' ').append(mo).append(" months");
		}
		if (w > 0)
		{
			str.append(' ').append(w).append(" weeks");
		}
		if (d > 0)
		{
			str.append(' ').append(d).append(" days");
		}
		if (h > 0)
		{
			str.append(' ')
					.append(h).append(':')
					.append(String.format("%02d", m)).append(':')
					.append(String.format("%02d", s)).append(" hours");
		}
		else if (m > 0)
		{
			str.append(' ')
					.append(m).append(':')
					.append(String.format("%02d", s)).append(" minutes");
		}
		else if (s > 0)
		{
			str.append(' ').append(s).append(" seconds");
		}
		// Every later part begins with a space, so trim drops the leading one; a zero duration
		// yields an empty string.
		return str.toString().trim();
	}
	
	@JsonModel
	public static class PageInfo {
		public int totalResults;
		public int resultsPerPage;
	}
	
	@JsonModel
	public static class VideoDetails
	{
		public String kind;
		public String etag;
		/**
		 * Copied into VideoInfo as the video id.
		 */
		public String id;
		public VideoSnippet snippet;
		public ContentDetails contentDetails;
	}

	@JsonModel
	public static class VideoSnippet
	{
		public String publishedAt;
		public String channelId;
		public VideoThumbs thumbnails;
		public String channelTitle;
		public String title;
		public String description;
		public String categoryId;
		public String liveBroadcastContent;
		public LocalizedText localized;
	}
	
	@JsonModel
	public static class VideoThumbs {
		/**
		 * default is a Java keyword, so the JSON key "default" is bound to a field with another
		 * name.
		 */
		@JsonProperty("default")
		public VideoThumb dflt;
		public VideoThumb medium;
		public VideoThumb high;
		public VideoThumb standard;
		public VideoThumb maxres;
	}

	@JsonModel
	public static class ContentDetails {
		/**
		 * An ISO 8601 duration such as PT1H2M3S, which formatDuration parses.
		 */
		public String duration;
		public String dimensions;
		public String definition;
		public String caption;
		public boolean licensedContent;
	}

	@JsonModel
	public static class VideoThumb {
		public String url;
		public int width;
		public int height;
	}

	@JsonModel
	public static class LocalizedText {
		public String title;
		public String description;
	}
}
