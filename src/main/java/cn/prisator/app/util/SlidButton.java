/*
 * Draws an on/off switch purely through its background drawable. A click flips nowChoose, redraws,
 * and then tells the listener the new state; setNowChoose redraws without telling it.
 */
package cn.prisator.app.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import cn.prisator.app.R;

/**
 * 开关按钮：点击切换开/关并通知OnChangedListener
 */
public class SlidButton extends View implements View.OnClickListener {
	private boolean nowChoose = false;
	private OnChangedListener changedListener;

	public interface OnChangedListener {
		void OnChanged(boolean checkState);
	}

	public SlidButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
		// Sets the background before the first measure, which onMeasure depends on.
		show();
	}

	public void SetOnChangedListener(OnChangedListener listener) {
		changedListener = listener;
	}

	/** 设置开关状态，不通知监听 */
	public void setNowChoose(boolean choose) {
		nowChoose = choose;
		show();
	}

	@Override
	public void onClick(View v) {
		setNowChoose(!nowChoose);
		if (changedListener != null) {
			changedListener.OnChanged(nowChoose);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the parent's measure specs and takes the background drawable's own size.
		setMeasuredDimension(getBackground().getIntrinsicWidth(), getBackground().getIntrinsicHeight());
	}

	private void show() {
		setBackgroundResource(nowChoose ? R.drawable.sild_bg_on : R.drawable.sild_bg_off);
	}
}
