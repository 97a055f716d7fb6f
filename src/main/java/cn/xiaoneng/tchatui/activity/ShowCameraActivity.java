/*
 * Takes a photo with a camera app and sends it into the current chat session. onCreate picks a
 * target file in the configured picture directory and starts a camera app that writes to it, under
 * request code 1000. onActivityResult checks the written file and, if it is usable, sendPhoto
 * converts it, builds a thumbnail and hands an ImageMessage to MessageSender. The target path is
 * kept in photoFilePath and saved in the instance state, so a recreated activity checks the file
 * instead of starting the camera again. Every branch of the result handler finishes the activity.
 */
package cn.xiaoneng.tchatui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import cn.xiaoneng.R;
import cn.xiaoneng.core.message.ImageMessage;
import cn.xiaoneng.core.MessageSender;
import cn.xiaoneng.util.Logger;
import cn.xiaoneng.tchatui.chat.ChatManager;
import cn.xiaoneng.tchatui.image.ImageConverter;
import cn.xiaoneng.tchatui.image.ThumbnailMaker;
import cn.xiaoneng.tchatui.util.ConfigStore;

import java.io.File;
import java.util.List;

public class ShowCameraActivity extends Activity{

	
	// 相机拍摄的照片文件
	private File photoFile = null;
	/**
	 * This is the absolute path of photoFile, set in startCamera. It is the value saved across
	 * recreation and the path sendPhoto reads.
	 */
	String photoFilePath = null ;
	String picDir  = null   ;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		try
		{
			Logger.log("拍照","1");
			// A saved state means the activity was recreated after the camera was started. The
			// saved file is then checked at once, as if the camera had returned RESULT_OK.
			if( savedInstanceState!=null )
			{
				Logger.log("拍照","2");
				
				photoFilePath = savedInstanceState.getString("photoFilePath");
				Logger.log("拍照",""+photoFilePath);
				
				if( photoFilePath!=null && photoFilePath.trim().length()!=0 )
				{
					photoFile = new File(photoFilePath);
					onActivityResult(1000, Activity.RESULT_OK, null);
				}
				else
				{
					// With no usable saved path, photoFile is null, so the result handler shows
					// the get-file-failed toast and closes.
					photoFile = null;
					onActivityResult(1000, Activity.RESULT_OK, null);
				}
			}
			else
			{					
				createPhotoFile();					
				startCamera();
				Logger.log("拍照","3");
			}	
			Logger.log("拍照","4");
		}
		catch(Exception e)
		{
			Logger.log("拍照 ", "Exception 1 "+e.toString() );	
			Logger.log("拍照","555");
			finishActivity(1000);
			finish();
			return;
		}
	
	}
	
	
	
	/**
	 * 手机旋转屏幕事件
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// onCreate reads this back under the same key when the activity is recreated.
		outState.putString("photoFilePath", ""+photoFilePath);
		
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void createPhotoFile()
	{		
		try
		{
			// The directory comes from ConfigStore under xn_pic_user_manage_dir and is created
			// with any missing parents.
			picDir=ConfigStore.getValues().get("xn_pic_user_manage_dir");
			File picDirFile = new File(picDir);
			if(!picDirFile.exists())
			{
				picDirFile.mkdirs();
			}

			if (!android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
			{
				showToast(R.string.xn_tt_sdcardtip_nowriteright);
				finish();
			} 
			else
			{
				// The name is the current time in milliseconds followed by source.jpg, for example
				// 12345source.jpg, so each capture gets a new file.
				final String photoName = "" + System.currentTimeMillis() + "" + "source.jpg";
				try {
					photoFile = new File(picDir, photoName);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		catch(Exception e)
		{
			Logger.log("拍照 ", "Exception 2 "+e.toString() );	
			showToast(R.string.xn_tt_sdcardtip_nowriteright);  
			finish();
		}
	}
	
	
	public void startCamera()
	{
		try
		{
			photoFilePath = photoFile.getAbsolutePath();
			Intent camIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// Above API 23 the file is passed as a content URI from the FileProvider with
			// authority packageName + ".fileProvider". Older versions get a plain file URI.
			camIntent.putExtra(MediaStore.EXTRA_OUTPUT,Build.VERSION.SDK_INT>23? FileProvider.getUriForFile(this,getPackageName()+".fileProvider",photoFile):Uri.fromFile(photoFile));
			camIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Checking for a matching activity first lets the code show the no-camera toast
			// instead of failing inside startActivityForResult.
			List<ResolveInfo> list=getPackageManager().queryIntentActivities(camIntent,PackageManager.MATCH_DEFAULT_ONLY);
			if(null!=list && list.size()!=0)				
			{
				startActivityForResult(camIntent, 1000);
			}
			else
			{
				showToast(R.string.xn_tt_cameratip_nofindapplication); 
				finish();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			showToast(R.string.xn_tt_cameratip_nofindapplication);
			finish();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		try
		{			
			// Any result code other than RESULT_OK is treated as a cancel and only shows the
			// cancel toast.
			switch (resultCode)
			{
				case RESULT_OK:

					switch (requestCode)
					{

					case 1000:

						if (photoFile == null)
						{
							showToast(R.string.xn_tt_cameratip_getfilefailed);  
							finishActivity(1000);
							finish();
							return;
						}
						else if (!photoFile.exists())
						{
							showToast(R.string.xn_tt_cameratip_creatfilefailed);  
							finishActivity(1000);
							finish();
							return;
						}
						else if (photoFile.length() <= 100)
						{
							showToast(R.string.xn_tt_cameratip_getfilefailed); 
							finishActivity(1000);
							finish();
							return;
						}
						else
						{
							sendPhoto();
							finishActivity(1000);
							finish();
							return;
						}
					default:
						finishActivity(1000);
						finish();
					}
					break;
				default:
					showToast(R.string.xn_tt_cameratip_cancel);  
					finishActivity(1000);
					finish();

					break;
			}
		}
		catch(Exception e)
		{
			Logger.log("拍照 ", "Exception 4 "+e.toString() );	
			Logger.log("拍照 ", "Exception 5 " );	
			showToast(R.string.xn_toast_sendfail);
			finishActivity(1000);
			finish();
		}	
	}
	
	private void sendPhoto()
	{
		try
		{
			// Errors here are only logged. The result handler still finishes the activity
			// afterwards, without a failure toast.
			String photoPath = ImageConverter.convert(this.photoFilePath);
			String thumbPath = ThumbnailMaker.make(photoPath, 160);
					
			ImageMessage msg = new ImageMessage();
			msg.filePath = photoPath;
			msg.thumbPath = thumbPath;
			msg.type = 0;
			MessageSender.getInstance().send(ChatManager.getInstance().getCurrentSessionId(), msg);
		}
		catch(Exception e)
		{
			Logger.log("拍照 ", "Exception 5 "+e.toString() );	
		}
	}
	
	private void showToast(int res)
	{
		Toast.makeText(getBaseContext(), getResources().getString(res), Toast.LENGTH_SHORT).show();
	}
	
}
