/*
 * Shows one chat picture full screen, either as a zoomable ImageView or, for GIFs, as an image
 * inside a WebView. The source, type and local path arrive as Intent extras. A source of "unknown"
 * falls back to the local path, and any source ending in gif switches to the WebView branch. In
 * both branches a short tap hides the bottom save/back bar when it is visible and otherwise closes
 * the screen, while a long press shows the bar. The save action passes the ImageView's drawing
 * cache to saveBitmap, which writes it into the configured picture directory.
 */
package cn.xiaoneng.tchatui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.xiaoneng.R;
import cn.xiaoneng.tchatui.image.ImageLoader;
import cn.xiaoneng.tchatui.gesture.PhotoViewAttacher;
import cn.xiaoneng.tchatui.util.ActivityLog;
import cn.xiaoneng.tchatui.util.ConfigStore;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShowPictureActivity extends Activity {

	private ImageView showImageItem; //放大的图片:非gif
	private PhotoViewAttacher mAttacher;//实现双指缩放
	private WebView showGifImageWebView; //放大的图片:gif,使用webview播放,gif可播放
	private LinearLayout ll_pic_bottom;//保存或返回布局

	private TextView tv_pic_back;
	private TextView tv_stolocal;
	/**
	 * picturesource, picturetype and picturelocal come from the Intent extras of the same names.
	 * picturetype decides which of the two views is shown.
	 */
	private String picturesource="";
	private String picturetype="";
	private String picturelocal="";

	public Handler handler;
	/**
	 * These two times are used only by the GIF view's touch listener, to tell a tap from a longer
	 * press.
	 */
	private long lastDownTime = 0;	// 记录 down 时间
	private long lastUpTime = 0;		// 记录 up 时间
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.xn_activity_myimage_dialog);
		ll_pic_bottom = (LinearLayout) findViewById(R.id.ll_pic_bottom);
		showGifImageWebView = (WebView) findViewById(R.id.wv_biggif);
		showImageItem = (ImageView) findViewById(R.id.show_image_item);
		// Drawing cache is enabled so the save action can take the displayed bitmap from
		// getDrawingCache.
		showImageItem.setDrawingCacheEnabled(true);
		tv_pic_back	= (TextView) findViewById(R.id.tv_pic_back);
		tv_stolocal	= (TextView) findViewById(R.id.tv_stolocal);


		Intent intent = getIntent();
		picturesource = intent.getStringExtra("picturesource");
		picturetype = intent.getStringExtra("picturetype");
		picturelocal = intent.getStringExtra("picturelocal");

		// The picturesource extra must be present, because a null value throws here before
		// anything is shown.
		if(picturesource.equals("unknown"))
		{
			picturesource = picturelocal;
		}
		if(picturesource.endsWith("gif")){
			picturetype = "gif";
		}

		tv_pic_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		tv_stolocal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					saveBitmap(showImageItem.getDrawingCache(), picturetype);
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.xn_tt_savepicture_success), Toast.LENGTH_SHORT).show();
				} catch (Exception e1) {
				}
			}
		});

		if(this.picturetype.equals("gif")){//播放GIF
			showImageItem.setVisibility(View.GONE);
			showGifImageWebView.setVisibility(View.VISIBLE);
			showGif(picturesource);

		}else{//显示非GIF图片
			showGifImageWebView.setVisibility(View.GONE);
			showImageItem.setVisibility(View.VISIBLE);

			handler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
						// A message with what 100 attaches PhotoViewAttacher for pinch zoom and
						// installs its tap and long-press listeners. Until then, only the plain
						// click listener below applies, and it closes the screen.
						case 100:
							mAttacher = new PhotoViewAttacher(showImageItem);
							
							mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
	
								@Override
								public void onPhotoTap(View arg0, float arg1, float arg2) {
									ActivityLog.log("tap", "onPhotoTap");
									if(ll_pic_bottom.getVisibility()==View.VISIBLE)
									{
										ll_pic_bottom.setVisibility(View.GONE);
									}
									else
									{
										finish();
									}
								}
							});
							
							mAttacher.setOnLongClickListener(new View.OnLongClickListener() {
								
								@Override
								public boolean onLongClick(View arg0) {									
									ll_pic_bottom.setVisibility(View.VISIBLE);
									return false;
								}
							});
							
							
							break;
					}
				}
			};

			showImageItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					finish();
				}
			});


			// Both the local and the remote path are passed, with pic_icon for both drawable
			// arguments. The handler is also passed; its what-100 message installs the zoom
			// support.
			ImageLoader.getInstance(this).
					loadImage(3,picturelocal, picturesource,showImageItem, null, R.drawable.pic_icon, R.drawable.pic_icon, handler);

		}
	}

	/**
	 * 按键对话框按键事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean consumed=false;
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:

				finish();
				consumed = true;

				break;

			// MENU shows the bottom bar but leaves consumed false, so the key still goes on to the
			// default handling. BACK finishes the activity and is consumed.
			case KeyEvent.KEYCODE_MENU:

				ll_pic_bottom.setVisibility(View.VISIBLE);

				break;
		}

		if(!consumed) {
			return super.onKeyDown(keyCode, event);
		}

		return true;
	}
	
	/**
	 * 显示GIF动画
	 * @param url
	 */
	private void showGif(String url){

		showGifImageWebView.setDrawingCacheEnabled(true);
		//优先使用缓存
		showGifImageWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		showGifImageWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		showGifImageWebView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				if (ll_pic_bottom.getVisibility() == View.GONE) {
					ll_pic_bottom.setVisibility(View.VISIBLE);
				}

				// The long press is consumed, and it only ever shows the bar, never hides it.
				return true;
			}
		});

		showGifImageWebView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch(event.getAction())
				{
					case MotionEvent.ACTION_DOWN:

						lastDownTime = System.currentTimeMillis();
						break;

					case MotionEvent.ACTION_UP:

						lastUpTime = System.currentTimeMillis();
						// A press released within 500 ms counts as a tap. For example, down at
						// 1000 and up at 1300 gives 300, a tap, while a 700 ms hold is not one.
						if(lastUpTime-lastDownTime < 500)
						{
							if(ll_pic_bottom.getVisibility()==View.VISIBLE)
							{
								ll_pic_bottom.setVisibility(View.GONE);
							}
							else
							{
								finish();
							}
						}
						break;
				}
				// Returning false lets the WebView still handle the events, so its own scrolling
				// and the long-click listener keep working.
				return false;
			}
		});

		url="file://"+picturelocal;
		// The image sits on a white page and is stretched to the full WebView width.
		String data = "<HTML><body bgcolor='#FFFFFF'>" +
		"<div align=center><IMG style='width:100%;'" + "src='" + url + "'/></div></body></html>";

		showGifImageWebView.loadDataWithBaseURL(url, data, "text/html", "UTF-8", null);
	}

	/**
	 * 保存图片
	 * @param bitmap
	 * @throws IOException
	 */
	private void saveBitmap(Bitmap bitmap, String ext) throws IOException {
		// Writes millis + "user." + ext into the configured directory. Every failure reaches the
		// caller as an IOException, so the saved toast shows only after a save.
		try {
			// This is the same xn_pic_user_manage_dir directory the camera screen uses. mkdir
			// creates only the last level of the path.
			String path =ConfigStore.getValues().get("xn_pic_user_manage_dir");
			String newName = "" + System.currentTimeMillis() + "" + "user."+ext;
			File dir = new File(path);
			if (!dir.exists()) {
				dir.mkdir();
			}
			File f = new File(path, newName);
			if (!f.exists()) {
				f.createNewFile();
			}
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(f));
			// The bitmap is written as JPEG at quality 100.
			if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos)) {
				bos.flush();
				bos.close();
			}
		} catch (Exception ex) {
			throw new IOException(ex);
		}
	}

}
