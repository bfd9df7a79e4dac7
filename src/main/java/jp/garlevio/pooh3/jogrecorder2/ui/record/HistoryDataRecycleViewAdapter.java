/*
 * Adapter that shows one row per run history in a RecyclerView, filling the date, distance, lap
 * time or calories, and total time from each HistoryBean. The row layout and the date format are
 * resource ids given to the constructor, so one adapter can serve different list screens. The list
 * passed in is held as is: clear and add change it directly and do not notify the view, while
 * replaceList swaps the list and refreshes. Clicks and long clicks on a row go to the abstract
 * onClickListItem and onLongClickListItem that a subclass implements.
 */
package jp.garlevio.pooh3.jogrecorder2.ui.record;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import jp.garlevio.pooh3.jogrecorder2.MainActivity;
import jp.garlevio.pooh3.jogrecorder2.R;
import jp.garlevio.pooh3.jogrecorder2.bean.HistoryBean;
import jp.garlevio.pooh3.jogrecorder2.db.LocationDBAccess;
import jp.garlevio.pooh3.jogrecorder2.util.CalorieUtil;
import jp.garlevio.pooh3.jogrecorder2.util.Const;
import jp.garlevio.pooh3.jogrecorder2.util.LogUtil;
import jp.garlevio.pooh3.jogrecorder2.util.StrUtil;

public abstract class HistoryDataRecycleViewAdapter extends RecyclerView.Adapter<HistoryDataViewHolder> {

    /**
     * アクティビティ
     */
    private final transient Activity activity;

    /**
     * リストレイアウトID
     */
    private final transient int layoutId;

    /**
     * フォーマットID
     */
    private final transient int formatId;

    /**
     * 着目する記録
     */
    private transient List<HistoryBean> list;

    public List<HistoryBean> getList() {
        return list;
    }

    /**
     * Stores the given list itself rather than a copy, so changes the caller makes show up in the
     * rows once the adapter is notified.
     */
    public HistoryDataRecycleViewAdapter(Activity activity, int layoutId, List<HistoryBean> list, int formatId){
        this.activity = activity;
        this.layoutId = layoutId;
        this.list = list;
        this.formatId = formatId;
    }

    /**
     * Like both add methods, this changes the data without any notify call, so the caller must
     * notify the adapter afterwards.
     */
    public void clear(){
        list.clear();
    }

    public void add(HistoryBean bean){
        list.add(bean);
    }

    public void add(int index, HistoryBean bean){
        list.add(index, bean);
    }

    public HistoryBean getItem(int index){
        return list.get(index);
    }

    @NonNull
    @Override
    public HistoryDataViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new HistoryDataViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull HistoryDataViewHolder holder, int position) {
        HistoryBean historyBean = list.get(position);
        // The start time is formatted with the pattern held in the formatId string resource.
        holder.getTextViewDate().setText(StrUtil.formatDateTime(historyBean.getStartTime(),activity.getString(formatId)));
        // Distance is divided by 1000 before formatting, so 6000 becomes 6.0.
        holder.getTextViewTotalDistance().setText(activity.getString(R.string.fmt_his_distance, historyBean.getDistance() / 1000.0));
        // In calorie mode the lap-time field shows calories estimated from distance, total time
        // and the configured body weight, instead of the lap time.
        if (MainActivity.config.isCalorieMode()) {
            double bodyWeight = MainActivity.config.getBodyWeight();
            double calorie = CalorieUtil.calcCalorie(historyBean.getDistance(), historyBean.getTotalTime(), bodyWeight);
            holder.getTextViewLapTime().setText(String.format(activity.getString(R.string.fmt_calorie), calorie));
        } else {
            // Average time per lap is total time / (distance / lap distance); e.g. 1800000 over
            // 6000 with a lap distance of 1000 gives 300000. It is formatted in GMT so it prints
            // as an elapsed time, not as a local clock time. No distance gives 0.
            double lapTime = historyBean.getDistance() > 0 ? historyBean.getTotalTime() / (historyBean.getDistance() / MainActivity.config.getDistanceOfLap()) : 0;
            // The cast drops any fraction before the value is formatted with the configured
            // lap-time pattern.
            holder.getTextViewLapTime().setText(StrUtil.formatDateTime(
                    (long) lapTime,
                    Const.TIMEZONE_GMT,
                    MainActivity.config.getLapTimeFormat()));
        }
        // Goes through the holder's setter, which skips layouts that have no total-time view.
        holder.setTextTotalTime(StrUtil.formatDateTime(
                historyBean.getTotalTime(),
                Const.TIMEZONE_GMT,
                activity.getString(R.string.fmt_his_totaltime)));

        // Listeners are set again on every bind because rows are reused. The long click passes the
        // position this row was bound at.
        holder.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return onLongClickListItem(v, position);
            }
        });

        // The click passes the bean itself rather than its position.
        holder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickListItem(v, historyBean);
            }
        });
    }

    /**
     * 履歴選択イベント
     *
     * @param v クリック対象
     */
    private boolean onLongClick(View v, int position) {
        // ポップアップメニューを作成し表示する
        PopupMenu popupMenu = new PopupMenu(activity, v, Gravity.TOP);
        popupMenu.inflate(R.menu.list);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.menu_cancel:
                        HistoryBean bean = list.get(position);
                        break;
                    case R.id.menu_delete:
                        // 削除の場合確認メッセージを表示する
                        bean = list.get(position);
                        String contextMenuTitle = StrUtil.formatDateTime(bean.getStartTime(),
                                activity.getString(formatId)) + " " + activity.getString(
                                R.string.fmt_his_distance, bean.getDistance() / 1000.0) + " " + StrUtil.formatDateTime(
                                bean.getTotalTime(),
                                Const.TIMEZONE_GMT,
                                activity.getString(R.string.fmt_his_totaltime));
                        new AlertDialog.Builder(activity)
                                .setTitle(activity.getString(R.string.lbl_delete_confirm))
                                .setMessage(activity.getString(R.string.msg_delete_confirm, contextMenuTitle))
                                .setPositiveButton(activity.getString(R.string.lbl_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        HistoryBean bean = list.get(position);
                                        LocationDBAccess db = new LocationDBAccess(activity);
                                        db.delete(bean.getStartTime());
                                        // リスト上の項目を削除
                                        list.remove(position);
                                        notifyDataSetChanged();

                                        // 削除完了メッセージ
                                        LogUtil.showMsg(activity, activity.getString(R.string.msg_delete_complete, contextMenuTitle));
                                    }
                                }).setNegativeButton(activity.getString(R.string.lbl_cancel), null)
                                .create()
                                .show();
                        break;
                }
                return false;
            }
        });
        popupMenu.show();
        return false;
    }

    private void onClick(View v, HistoryBean bean) {
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void replaceList(List<HistoryBean> list) {
        this.list = list;
        // Replaces the reference, so clear and add no longer touch the old list, and then redraws
        // all rows.
        notifyDataSetChanged();
    }

    /**
     * Its result is returned as the long-click result, so returning true marks the event as
     * handled.
     */
    public abstract boolean onLongClickListItem(View v, int position);

    public abstract void onClickListItem(View v, HistoryBean bean);
}
