package cn.xiaoneng.tchatui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import cn.xiaoneng.R;
import cn.xiaoneng.t2dui.view.MyScrollLayout;
import cn.xiaoneng.t2dui.view.OnPageChangeListener;
import cn.xiaoneng.tchatui.face.FaceManager;
import cn.xiaoneng.tchatui.image.ImageLoader;
import cn.xiaoneng.tchatui.task.AudioDownloadTask;
import cn.xiaoneng.tchatui.uiview.ConfirmDialog;
import cn.xiaoneng.tchatui.uiview.XNListView;
import cn.xiaoneng.tchatui.util.ConfigStore;

@RunWith(RobolectricTestRunner.class)
public class ChatViewsTest
{

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void listRowOneIsTheFirstItemAndTheHeaderCannotBeTapped()
	{
		XNListView list = new XNListView(context);
		list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, new String[] { "a", "b" }));
		assertEquals(1, list.getHeaderViewsCount());
		assertEquals("a", list.getItemAtPosition(1));
		assertFalse(list.getAdapter().isEnabled(0));
	}

	@Test
	public void faceTextsInAMessageShowAsPictures()
	{
		SpannableString text = FaceManager.getInstance().parseFaceText(context, "hi [face1] [nope]");
		ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
		assertEquals(1, spans.length);
		assertEquals(3, text.getSpanStart(spans[0]));
		assertEquals(10, text.getSpanEnd(spans[0]));
	}

	@Test
	public void confirmDialogWithoutCancelTextHasOneButtonThatTellsTheListener()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<String> confirmed = new ArrayList<String>();
		ConfirmDialog dialog = new ConfirmDialog(activity, android.R.style.Theme_Dialog, "quit?", "ok", null, new ConfirmDialog.ConfirmDialogListener()
		{
			@Override
			public void onConfirm(String message)
			{
				confirmed.add(message);
			}

			@Override
			public void onCancel(String message)
			{
			}
		});
		dialog.show();
		assertEquals(View.GONE, dialog.findViewById(R.id.xn_dialog_cancel).getVisibility());
		dialog.findViewById(R.id.xn_dialog_confirm).performClick();
		assertEquals("[quit?]", confirmed.toString());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void pictureAndVoiceAreFetchedIntoTheirLocalFiles() throws Exception
	{
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", png);
		final byte[] body = png.toByteArray();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		try
		{
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			File local = new File(context.getFilesDir(), "pic/p1.png");
			final List<Integer> shown = new ArrayList<Integer>();
			Handler handler = new Handler(Looper.getMainLooper())
			{
				@Override
				public void handleMessage(Message msg)
				{
					shown.add(msg.what);
				}
			};
			ImageView imageView = new ImageView(context);
			ImageLoader.getInstance(context).loadImage(2, local.getPath(), base + "/p1.png", imageView, null, 0, 0, handler);
			awaitMain(shown);
			assertEquals("[100]", shown.toString());
			assertTrue(local.exists());
			assertEquals(20, ((BitmapDrawable) imageView.getDrawable()).getBitmap().getWidth());

			ConfigStore.init(context);
			final List<String> done = new ArrayList<String>();
			new AudioDownloadTask(new AudioDownloadTask.AudioDownloadCallback()
			{
				@Override
				public void onComplete()
				{
					done.add(Looper.myLooper() == Looper.getMainLooper() ? "main" : "other");
				}
			}).execute(base + "/v.amr", "42.amr");
			awaitMain(done);
			assertEquals("[main]", done.toString());
			assertEquals(body.length, new File(ConfigStore.getValues().get("xn_audio_dir"), "42.amr").length());
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void swipingTheGuideLeftTurnsToTheNextPage()
	{
		MyScrollLayout pages = new MyScrollLayout(context);
		for (int i = 0; i < 3; i++)
		{
			pages.addView(new View(context));
		}
		final List<Integer> turned = new ArrayList<Integer>();
		pages.setOnPageChangeListener(new OnPageChangeListener()
		{
			@Override
			public void onPageChange(int whichScreen)
			{
				turned.add(whichScreen);
			}
		});
		pages.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		pages.layout(0, 0, 480, 800);
		float[] xs = { 400, 300, 150, 100 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < xs.length; i++)
		{
			pages.dispatchTouchEvent(MotionEvent.obtain(0, i * 100, actions[i], xs[i], 400, 0));
		}
		assertEquals("[1]", turned.toString());
	}

	private static void awaitMain(List<?> results) throws InterruptedException
	{
		for (int i = 0; i < 100 && results.isEmpty(); i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
