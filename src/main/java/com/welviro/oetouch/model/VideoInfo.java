/*
 * Holds display details for one video: its id, URL, title, description, thumbnail URL and a length
 * already formatted as text. YouTubeVideoDetails.fillInDetails fills most of these from a YouTube
 * response.
 */
package com.welviro.oetouch.model;

public class VideoInfo
{

	private String videoId;
	
	/**
	 * fillInDetails does not set this field; it stays null unless setVideoUrl is called.
	 */
	private String videoUrl;
	
	private String title;
	
	private String description;
	
	private String thumbnailUrl;
	
	/**
	 * Holds a readable string such as "1:02:03 hours" written by fillInDetails, not a raw ISO 8601
	 * duration.
	 */
	private String videoLength;
	
	public String getVideoId()
	{
		return videoId;
	}

	public void setVideoId(String videoId)
	{
		this.videoId = videoId;
	}

	public String getVideoUrl()
	{
		return videoUrl;
	}
	
	public void setVideoUrl(String videoUrl)
	{
		this.videoUrl = videoUrl;
	}
	
	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getThumbnailUrl()
	{
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl)
	{
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getVideoLength()
	{
		return videoLength;
	}

	public void setVideoLength(String videoLength)
	{
		this.videoLength = videoLength;
	}

}
