/*
 * Caches the three TextViews of a lap row when the holder is created, so binding doesn't look them
 * up again, and lets one click listener cover the row and its text views. The total-time view may
 * be missing from a layout, so it alone is null-checked.
 */
package jp.garlevio.pooh3.jogrecorder2.ui.jog;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import jp.garlevio.pooh3.jogrecorder2.R;

/**
 * ラップデータのViewHolderクラス
 */
public class LapDataViewHolder extends RecyclerView.ViewHolder {
	/** 総距離TextView */
	private TextView textViewTotalDistance;
	/** 区間タイムTextView */
	private TextView textViewLapTime;
	/** 総時間TextView */
	private TextView textViewTotalTime;

	/**
	 * 総距離TextViewを取得する
	 * @return 総距離TextView
	 */
	public TextView getTextViewTotalDistance() {
		return textViewTotalDistance;
	}

	/**
	 * 区間タイムTextViewを取得する
	 * @return 区間タイムTextView
	 */
	public TextView getTextViewLapTime() {
		return textViewLapTime;
	}

	/**
	 * 総時間TextViewを取得する
	 * @return 総時間TextView
	 */
	public TextView getTextViewTotalTime() {
		return textViewTotalTime;
	}

	public LapDataViewHolder(View view) {
		super(view);

		// 総距離TextView
		textViewTotalDistance = view.findViewById(R.id.textViewTotalDistance);
		// 区画タイムTextView
		textViewLapTime = view.findViewById(R.id.textViewLapTime);
		// 総時間TextView
		textViewTotalTime = view.findViewById(R.id.textViewTotalTime);
	}
	
	/**
	 * 指定されたListenerにクリックイベントを追加する
	 * 
	 * @param l
	 */
	public void setOnClickListener(View.OnClickListener l) {
		// The same listener goes on the row and on each text view, so a tap anywhere on the row
		// reaches one handler.
		this.itemView.setOnClickListener(l);
		this.textViewTotalDistance.setOnClickListener(l);
		this.textViewLapTime.setOnClickListener(l);
		if (this.textViewTotalTime != null) {
			// レイアウトに総時間TextViewが無い場合はnullになる
			this.textViewTotalTime.setOnClickListener(l);
		}
	}
}
