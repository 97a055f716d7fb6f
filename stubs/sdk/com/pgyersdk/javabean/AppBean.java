// Stand-in for the Pgyer update SDK's description of a new version.
package com.pgyersdk.javabean;

public class AppBean
{
	private String releaseNote;
	private String versionName;
	private String downloadURL;

	public String getReleaseNote()
	{
		return releaseNote;
	}

	public void setReleaseNote(String releaseNote)
	{
		this.releaseNote = releaseNote;
	}

	public String getVersionName()
	{
		return versionName;
	}

	public void setVersionName(String versionName)
	{
		this.versionName = versionName;
	}

	public String getDownloadURL()
	{
		return downloadURL;
	}

	public void setDownloadURL(String downloadURL)
	{
		this.downloadURL = downloadURL;
	}
}
