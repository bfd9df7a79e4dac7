/*
 * Lists the runs of one period in a RecyclerView, loaded from LocationDBAccess.selectHistory with
 * the long read from the "startTime" argument in onCreateView. Tapping a row opens the detail
 * screen for that run's start time. A long press opens a popup menu whose delete item asks for
 * confirmation, then deletes the run in the database and removes it from the adapter's list. The
 * options menu imports a CSV or exports the same period. After an import, onCompleteImport
 * rebuilds the list. onCreateView must run first, because it sets root and yearMonth, which the
 * other methods use.
 */
package jp.garlevio.pooh3.jogrecorder2.ui.record;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import jp.garlevio.pooh3.jogrecorder2.R;
import jp.garlevio.pooh3.jogrecorder2.bean.HistoryBean;
import jp.garlevio.pooh3.jogrecorder2.db.LocationDBAccess;
import jp.garlevio.pooh3.jogrecorder2.util.Const;
import jp.garlevio.pooh3.jogrecorder2.util.LogUtil;
import jp.garlevio.pooh3.jogrecorder2.util.StrUtil;

/**
 * 日報フラグメント
 */
public class RecordDailyFragment extends CsvImportExportFragment {

    private static final int INDEX_DAILY = 1;
    private static final int INDEX_MONTHLY = 2;
    /**
     * Bundle key under which newInstance stores the section index.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Inflated layout; makeRecordList finds the RecyclerView inside it, so it must be assigned
     * first.
     */
    private transient View root;
    /**
     * Period key taken from the "startTime" argument; 0 when the key is absent. It feeds both
     * selectHistory and exportRecordCsv, so the list and the export cover the same period.
     */
    private transient long yearMonth = 0L;

    private LayoutInflater inflater;
    private ViewGroup container;
    /**
     * Replaced by each makeRecordList call; the delete handler reads its list when the menu item
     * is clicked, not when the popup is built.
     */
    private transient HistoryDataRecycleViewAdapter historyAdapter;

    /**
     * Only the section index goes into the arguments, not "startTime", so a fragment made here
     * reads yearMonth as 0 in onCreateView.
     */
    public static RecordDailyFragment newInstance(int index) {
        RecordDailyFragment fragment = new RecordDailyFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_SECTION_NUMBER, index);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.record_daily, menu);
        getActivity().getWindow().getDecorView();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Handles import and export; every item, handled or not, is then passed to super, whose
        // result is returned.
        switch (item.getItemId()) {
            case R.id.menu_import:
            {
                importRecordCsv();
                break;
            }
            case R.id.menu_export:
            {
                // Exports with the yearMonth the list was loaded with.
                exportRecordCsv(yearMonth);
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @NonNull ViewGroup container,
            Bundle savedInstanceState) {

        // Needs an arguments bundle; a missing "startTime" key gives 0.
        yearMonth = getArguments().getLong("startTime", 0);

        // Not attached to container here; the fragment framework adds the returned view itself.
        root = inflater.inflate(R.layout.record_fragment_daily, container, false);

        this.inflater = inflater;
        this.container = container;


        // Runs after root is set, because makeRecordList looks up the RecyclerView in it.
        makeRecordList();

        // Without this, onCreateOptionsMenu is never called and the import and export items don't
        // appear.
        setHasOptionsMenu(true);

        return root;
    }

    /**
     * Queries the database, wraps the result in a new adapter and binds it, replacing any earlier
     * adapter; onCompleteImport reruns it to show imported rows.
     */
    private void makeRecordList() {
        // リストビュー作成
        // アダプター作成
        List<HistoryBean> list = getHistoryDataList(yearMonth);
        // The anonymous subclass forwards row clicks and long presses to this fragment's private
        // handlers; the row layout and the start-date format are fixed here.
        historyAdapter = new HistoryDataRecycleViewAdapter(getActivity(), R.layout.record_row_history, list, R.string.fmt_his_startdate) {
            @Override
            public void onClickListItem(View view, HistoryBean historyBean) {
                RecordDailyFragment.this.onClickListItem(view, historyBean);
            }

            @Override
            public boolean onLongClickListItem(View view, int position) {
                return RecordDailyFragment.this.onLongClickListItem(view, position);
            }
        };
        // リスト設定
        RecyclerView recyclerView = root.findViewById(R.id.recyclerViewHistory);

        // LinearLayoutManager を設定
        LinearLayoutManager layoutManager = new LinearLayoutManager(root.getContext());
        // Tells the RecyclerView that item changes don't alter its own size, so it can skip
        // re-measuring.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        // アダプターを設定
        recyclerView.setAdapter(historyAdapter);
    }

    /**
     * Opens a fresh LocationDBAccess on each call.
     */
    private List<HistoryBean> getHistoryDataList(long yearMonth) {
        return new LocationDBAccess(getContext()).selectHistory(yearMonth);
    }

    /**
     * Shows a popup above the long-pressed row; position is captured here and used later as an
     * index into the adapter's list.
     */
    private boolean onLongClickListItem(View view, int position) {
        Activity act = getActivity();
        PopupMenu pop = new PopupMenu(act, view, Gravity.TOP);
        pop.inflate(R.menu.list);

        pop.setOnMenuItemClickListener(
                new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The same list object the adapter displays, so removing from it changes
                        // what is shown once the adapter is notified.
                        List<HistoryBean> historyBeanList = historyAdapter.getList();
                        switch (item.getItemId()) {
                            case R.id.menu_delete: {
                                HistoryBean data = historyBeanList.get(position);
                                // Label for the dialogs: start date, distance divided by 1000
                                // (5230 gives 5.23), and total time formatted in GMT so a duration
                                // of 3,723,000 ms reads as 1 h 2 min 3 s with no local offset
                                // added.
                                String targetName = StrUtil.formatDateTime(data.getStartTime(), act.getString(R.string.fmt_his_startdate))
                                        + " "
                                        + act.getString(R.string.fmt_his_distance, data.getDistance() / 1000.0)
                                        + " "
                                        + StrUtil.formatDateTime(data.getTotalTime(), Const.TIMEZONE_GMT, act.getString(R.string.fmt_his_totaltime));

                                // Delete happens only from the OK button; the cancel button has no
                                // listener and just closes the dialog.
                                AlertDialog confirm = new AlertDialog.Builder(act)
                                        .setTitle(act.getString(R.string.lbl_delete_confirm))
                                        .setMessage(act.getString(R.string.msg_delete_confirm, targetName))
                                        .setPositiveButton(act.getString(R.string.lbl_ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Reads the row again when OK is pressed; the start
                                                // time is the key passed to the database delete.
                                                HistoryBean data = historyBeanList.get(position);
                                                new LocationDBAccess(act).delete(data.getStartTime());
                                                // Removed only after the database delete;
                                                // notifyDataSetChanged then redraws every row.
                                                historyBeanList.remove(position);
                                                historyAdapter.notifyDataSetChanged();
                                                LogUtil.showMsg(act, act.getString(R.string.msg_delete_complete, targetName));
                                            }
                                        })
                                        .setNegativeButton(act.getString(R.string.lbl_cancel), null)
                                        .create();
                                confirm.show();
                                break;
                            }
                            case R.id.menu_cancel: {
                                HistoryBean data = historyBeanList.get(position);
                                break;
                            }
                        }

                        return false;
                    }
                });
        pop.show();
        // Returns false to the adapter's long-click callback even though the popup is shown.
        return false;
    }

    private void onClickListItem(View view, HistoryBean historyBean) {
        // 詳細画面へ遷移
        Bundle bundle = new Bundle();
        // RecordDetailFragment reads this "startTime" key to load the run's laps.
        bundle.putLong("startTime", historyBean.getStartTime());
        Navigation.findNavController(getActivity(), R.id.nav_host_fragment).navigate(R.id.action_navigation_record_daily_to_navigation_record_detail, bundle);
    }

    /**
     * Rebuilds the list so imported rows appear.
     */
    @Override
    public void onCompleteImport() {
        // 再表示
        makeRecordList();
    }

}
