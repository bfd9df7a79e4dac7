/*
 * Holds the text views of one history row so the adapter can fill them without searching the
 * layout on every bind. The views are looked up once in the constructor. The total-time view may
 * be missing from a layout, so every use of it is null-checked, while the other three are assumed
 * present. The listener setters attach one listener to the row and to each text view.
 */
package jp.garlevio.pooh3.jogrecorder2.ui.record;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import jp.garlevio.pooh3.jogrecorder2.R;

public class HistoryDataViewHolder extends RecyclerView.ViewHolder {

    /**
     * アイテムビュー
     */
    private View itemView;

    /**
     * 走った日付を保持するテキストビュー
     */
    private TextView textViewDate;

    /**
     * 走った距離を保持するテキストビュー
     */
    private TextView textViewTotalDistance;

    /**
     * lapタイムを保持するテキストビュー
     */
    private TextView textViewLapTime;

    /**
     * 時間を保持するテキストビュー
     */
    private TextView textViewTotalTime;

    public View getItemView() {
        return itemView;
    }

    public TextView getTextViewDate() {
        return textViewDate;
    }

    public TextView getTextViewTotalDistance() {
        return textViewTotalDistance;
    }

    public TextView getTextViewLapTime() {
        return textViewLapTime;
    }

    public TextView getTextViewTotalTime() {
        return textViewTotalTime;
    }

    public HistoryDataViewHolder(View itemView) {
        super(itemView);
        // RecyclerView.ViewHolder keeps the view too; this copy is the one the listener setters
        // use.
        this.itemView = itemView;
        textViewDate = itemView.findViewById(R.id.textViewStartDate);
        textViewTotalDistance = itemView.findViewById(R.id.textViewTotalDistance);
        textViewLapTime = itemView.findViewById(R.id.textViewLapTime);
        // Null when the row layout has no textViewTotalTime view.
        textViewTotalTime = itemView.findViewById(R.id.textViewTotalTime);
    }

    public void setTextTotalTime(String value){
        if(textViewTotalTime != null) {
            textViewTotalTime.setText(value);
        }
    }

    public void setOnClickListener(View.OnClickListener l) {
        itemView.setOnClickListener(l);
        // Each child gets the same listener, so the outcome is the same whatever part of the row
        // is tapped.
        textViewDate.setOnClickListener(l);
        textViewTotalDistance.setOnClickListener(l);
        textViewLapTime.setOnClickListener(l);
        if(textViewTotalTime != null) {
            textViewTotalTime.setOnClickListener(l);
        }
    }

    public void setOnLongClickListener(View.OnLongClickListener l) {
        itemView.setOnLongClickListener(l);
        // Mirrors setOnClickListener, so a long press anywhere on the row reaches the same
        // listener.
        textViewDate.setOnLongClickListener(l);
        textViewTotalDistance.setOnLongClickListener(l);
        textViewLapTime.setOnLongClickListener(l);
        if(textViewTotalTime != null) {
            textViewTotalTime.setOnLongClickListener(l);
        }
    }
}
