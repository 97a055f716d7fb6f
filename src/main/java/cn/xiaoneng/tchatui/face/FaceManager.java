package cn.xiaoneng.tchatui.face;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.text.style.UnderlineSpan;

import cn.xiaoneng.R;
import cn.xiaoneng.tchatui.model.FaceItem;
import cn.xiaoneng.util.ChatUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The faces of the chat: a face travels in a message as its text, "[face1]" to "[face8]", and is
 * shown as its picture wherever that text appears. Text in brackets that names no face stays
 * text.
 */
public class FaceManager
{

	private static final int[] FACE_IMAGES = { R.drawable.xn_face_1, R.drawable.xn_face_2, R.drawable.xn_face_3,
			R.drawable.xn_face_4, R.drawable.xn_face_5, R.drawable.xn_face_6, R.drawable.xn_face_7, R.drawable.xn_face_8 };
	/** Faces on one page of the panel; the grid adds the delete key after them. */
	private static final int PAGE_SIZE = 20;
	private static final Pattern FACE_TEXT = Pattern.compile("\\[[^\\[\\]]+\\]");

	private static FaceManager instance;

	/** The faces of the panel, one list per page. */
	public List<List<FaceItem>> faceGroups = new ArrayList<List<FaceItem>>();
	private final Map<String, Integer> faceImages = new HashMap<String, Integer>();

	public static synchronized FaceManager getInstance()
	{
		if (instance == null)
		{
			instance = new FaceManager();
		}
		return instance;
	}

	private FaceManager()
	{
		List<FaceItem> page = null;
		for (int i = 0; i < FACE_IMAGES.length; i++)
		{
			if (i % PAGE_SIZE == 0)
			{
				page = new ArrayList<FaceItem>();
				faceGroups.add(page);
			}
			FaceItem item = new FaceItem(FACE_IMAGES[i], "[face" + (i + 1) + "]");
			page.add(item);
			faceImages.put(item.getText(), item.getImageResId());
		}
	}

	/**
	 * The face's text carrying its picture, as the input box appends it.
	 */
	public SpannableString createFaceSpan(Context context, int imageResId, String text)
	{
		SpannableString ss = new SpannableString(text);
		ss.setSpan(makeImageSpan(context, imageResId), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ss;
	}

	/**
	 * The text with every face text shown as its picture.
	 */
	public SpannableString parseFaceText(Context context, String text)
	{
		SpannableString ss = new SpannableString(text);
		addFaceSpans(context, ss);
		return ss;
	}

	/**
	 * As parseFaceText, and the part from the keyword to the next space, the link the row opens
	 * on a tap, is underlined.
	 */
	public CharSequence parseFace(Context context, String text, String keyword)
	{
		SpannableString ss = parseFaceText(context, text);
		int start = text.indexOf(keyword);
		if (start >= 0)
		{
			int end = text.indexOf(' ', start);
			ss.setSpan(new UnderlineSpan(), start, end < 0 ? text.length() : end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return ss;
	}

	/**
	 * Adds the face pictures to text that already carries spans, such as links, and returns it.
	 */
	public SpannableStringBuilder parseFace(Context context, SpannableStringBuilder text)
	{
		addFaceSpans(context, text);
		return text;
	}

	private void addFaceSpans(Context context, Spannable text)
	{
		Matcher matcher = FACE_TEXT.matcher(text.toString());
		while (matcher.find())
		{
			Integer imageResId = faceImages.get(matcher.group());
			if (imageResId != null)
			{
				text.setSpan(makeImageSpan(context, imageResId), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	private ImageSpan makeImageSpan(Context context, int imageResId)
	{
		Drawable drawable = context.getResources().getDrawable(imageResId);
		int size = ChatUtils.dpToPx(context, 20);
		drawable.setBounds(0, 0, size, size);
		return new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
	}
}
