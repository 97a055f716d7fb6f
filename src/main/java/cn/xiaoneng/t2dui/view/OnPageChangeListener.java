package cn.xiaoneng.t2dui.view;

/**
 * Told by MyScrollLayout which page it moves to.
 */
public interface OnPageChangeListener
{

	void onPageChange(int whichScreen);
}
