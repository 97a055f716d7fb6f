package cn.xiaoneng.tchatui.model;

/**
 * One face of the face panel: its picture and the text that stands for it in a message, such as
 * "[face1]". The delete key of the panel is a face with no text.
 */
public class FaceItem
{

	private final int imageResId;
	private final String text;

	public FaceItem(int imageResId, String text)
	{
		this.imageResId = imageResId;
		this.text = text;
	}

	public int getImageResId()
	{
		return imageResId;
	}

	public String getText()
	{
		return text;
	}
}
