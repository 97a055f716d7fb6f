package cn.xiaoneng.tchatui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.xiaoneng.tchatui.model.FaceItem;
import cn.xiaoneng.util.ChatUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the face panel: its faces, then the delete key.
 */
public class FaceGridAdapter extends BaseAdapter
{

	private final Context context;
	private final List<FaceItem> faces = new ArrayList<FaceItem>();

	public FaceGridAdapter(Context context, List<FaceItem> pageFaces)
	{
		this.context = context;
		faces.addAll(pageFaces);
		// The delete key has no text and the app's face_del_icon picture, which the input bar
		// checks for; it is looked up by name as it comes with the app's resources.
		faces.add(new FaceItem(context.getResources().getIdentifier("face_del_icon", "drawable", context.getPackageName()), ""));
	}

	@Override
	public int getCount()
	{
		return faces.size();
	}

	@Override
	public Object getItem(int position)
	{
		return faces.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ImageView imageView = (ImageView) convertView;
		if (imageView == null)
		{
			int size = ChatUtils.dpToPx(context, 32);
			imageView = new ImageView(context);
			imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		imageView.setImageResource(faces.get(position).getImageResId());
		return imageView;
	}
}
