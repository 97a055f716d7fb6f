package cn.xiaoneng.tchatui.video;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.File;

/**
 * Plays a video message full screen: the local file (extra "localpath") when it is there, else
 * the video's address (extra "videourl"); with neither it closes.
 */
public class XNVideoPlayer extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		VideoView videoView = new VideoView(this);
		setContentView(videoView);
		videoView.setMediaController(new MediaController(this));
		String localPath = getIntent().getStringExtra("localpath");
		if (localPath != null && new File(localPath).exists())
		{
			videoView.setVideoPath(localPath);
		}
		else if (getIntent().getStringExtra("videourl") != null)
		{
			videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("videourl")));
		}
		else
		{
			finish();
			return;
		}
		videoView.start();
	}
}
