/*
 * Lets the user pick one image from the media store and sends it into the current chat session.
 * onCreate opens the system picker under request code 1000. onActivityResult turns the returned
 * URI into a file path, runs it through ImageConverter and ThumbnailMaker, and hands an
 * ImageMessage to MessageSender. Every result path finishes the activity.
 */
package cn.xiaoneng.tchatui.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import cn.xiaoneng.R;
import cn.xiaoneng.core.message.ImageMessage;
import cn.xiaoneng.core.MessageSender;
import cn.xiaoneng.util.Logger;
import cn.xiaoneng.tchatui.chat.ChatManager;
import cn.xiaoneng.tchatui.image.ImageConverter;
import cn.xiaoneng.tchatui.image.ThumbnailMaker;

public class ShowAlbumActivity extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.xn_activity_showphoto);
		
		try
		{
			startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1000);// 产生请求码，及Intent								
		}
		catch (Exception e)
		{
			Logger.log("startActivityForResult ", e.toString());
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);		
		
		
		switch (requestCode)
		{
		case 1000:
			// A null Intent means the picker returned nothing, for example when the user backed
			// out, so the screen closes without sending.
			if(data==null)
			{
				finishActivity(1000);
				finish();
				return;
			}
			
			
			String imgPath ="";
			try
			{
				Uri uri=data.getData();
				
				try
				{
					// Only the DATA column is requested, so the loop checks a single value. It is
					// taken as the path only if it starts with "/".
					String[] proj = { MediaStore.Images.Media.DATA };
					Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
					cursor.moveToFirst();					
					imgPath = null;
					for( int i=0;i<cursor.getColumnCount();i++)
					{
						
						if(cursor.getString(i).indexOf("/")==0)
						{
							imgPath = cursor.getString(i);
						}
					}		
					cursor.close();
				}
				catch(Exception e)
				{
					imgPath = uri.toString();
					imgPath = imgPath.replace("file://", "");
				}
				
				Logger.log("图片", "发送图片，imgPath="+imgPath);

				imgPath = ImageConverter.convert(imgPath);
				String thumbPath= ThumbnailMaker.make(imgPath, 160);
				
				ImageMessage msg = new ImageMessage();
				msg.filePath = imgPath;
				msg.thumbPath = thumbPath;
				msg.type = 0;
				MessageSender.getInstance().send(ChatManager.getInstance().getCurrentSessionId(), msg);
				
				finishActivity(1000);
				finish();
		
			}
			catch(Exception e)
			{
				// A failure in conversion, thumbnailing or sending shows the send-failed toast
				// instead of propagating.
				Toast.makeText(ShowAlbumActivity.this,this.getResources().getString(R.string.xn_toast_sendfail),Toast.LENGTH_SHORT).show();
				finishActivity(1000);
				finish();
			}
			
			break;
		default:
			finishActivity(1000);
			finish();
		}
	}

}
