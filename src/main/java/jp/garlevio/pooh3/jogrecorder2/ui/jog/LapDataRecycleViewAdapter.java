/*
 * Binds LapBean rows into a RecyclerView and keeps the caller's list object by reference, so add,
 * clear and getItem work on the same list the fragment passed in. These mutators don't notify, so
 * callers must call notifyDataSetChanged; replaceList swaps the list and notifies by itself. Each
 * row shows a finished lap's own time, or for a lap still under the configured lap length, a time
 * projected from its pace. Clicks are passed to the abstract onClickListItem.
 */
package jp.garlevio.pooh3.jogrecorder2.ui.jog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import jp.garlevio.pooh3.jogrecorder2.MainActivity;
import jp.garlevio.pooh3.jogrecorder2.R;
import jp.garlevio.pooh3.jogrecorder2.bean.LapBean;
import jp.garlevio.pooh3.jogrecorder2.util.Const;
import jp.garlevio.pooh3.jogrecorder2.util.StrUtil;

public abstract class LapDataRecycleViewAdapter extends RecyclerView.Adapter<LapDataViewHolder> {

    /** コンテキスト */
    private final transient Context context;
    /** レイアウトID */
    private final transient int layoutId;
    /** リスト */
    private transient List<LapBean> list;

    public LapDataRecycleViewAdapter(Context context, int layoutId, List<LapBean> list) {
        this.context = context;
        this.layoutId = layoutId;
        this.list = list;
    }

    /**
     * 全ての要素を削除する
     */
    public void clear() {
        list.clear();
    }

    /**
     * 要素を追加する
     *
     * @param lapBean
     */
    public void add(LapBean lapBean) {
        list.add(lapBean);
    }

    /**
     * 要素を追加する
     *
     * @param index
     * @param lapBean
     */
    public void add(int index, LapBean lapBean) {
        // JogFragment inserts at index 0 with this method to keep the newest lap first.
        list.add(index, lapBean);
    }

    /**
     * 要素を取得する
     *
     * @param index
     * @return 要素
     */
    public LapBean getItem(int index) {
        return list.get(index);
    }

    @Override
    public LapDataViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(layoutId, viewGroup, false);

        return new LapDataViewHolder(view);
    }

    @Override
    public void onBindViewHolder(LapDataViewHolder viewHolder, int i) {
        final LapBean lapBean = list.get(i);
        // 総距離を表示する
        TextView textViewTotalDistance = viewHolder.getTextViewTotalDistance();
        long time;
        // A lap at or past the lap length is finished, so the row shows its number and measured
        // time; a shorter lap is still being run.
        if (lapBean.getDistance() >= MainActivity.config.getDistanceOfLap()) {
            // ラップの区切りが来ている場合は通常の経過時間を表示させる
            textViewTotalDistance.setText(context.getString(
                    R.string.fmt_lap_distance, lapBean.getNumber()));
            time = lapBean.getTime();
        } else {
            // ラップの区切りが来ていない場合はラップタイムを時間で割り出して表示する
            textViewTotalDistance.setText(context.getString(
                    R.string.fmt_lap_distance_last,
                    (long) lapBean.getDistance()));
            // Projects the full lap time from the pace so far, e.g. 250 m in 75000 ms with a 1000
            // m lap gives 300000 ms. At 0 m it is 0.
            time = lapBean.getDistance() > 0 ? (long) (MainActivity.config.getDistanceOfLap()
                    / lapBean.getDistance() * lapBean.getTime()) : 0;
        }

        // 経過時間を設定
        viewHolder.getTextViewLapTime().setText(
                StrUtil.formatDateTime(time, Const.TIMEZONE_GMT,
                        MainActivity.config.getLapTimeFormat()));

        //  総時間を設定
        viewHolder.getTextViewTotalTime().setText(
                StrUtil.formatDateTime(lapBean.getTotalTime(), Const.TIMEZONE_GMT,
                        context.getString(R.string.fmt_lap_totaltime)));

        // The listener is rebuilt on each bind, so a recycled holder reports the bean now at this
        // position.
        viewHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickListItem(view, lapBean);
            }
        });
    }

    /**
     * アイテムクリック時の処理
     * @param view
     * @param lapBean
     */
    public abstract void onClickListItem(View view, LapBean lapBean);

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Only the reference is replaced; later add and clear calls act on the new list, not the old
     * one.
     */
    public void replaceList(List<LapBean> list) {
        this.list = list;
        notifyDataSetChanged();
    }
}
