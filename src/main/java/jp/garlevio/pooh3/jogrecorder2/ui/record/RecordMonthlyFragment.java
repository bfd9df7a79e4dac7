/*
 * Lists monthly summaries from LocationDBAccess.selectMonthlyReport in a RecyclerView. Tapping a
 * month opens the daily screen with that row's start time and a title built from the formatted
 * month. Long presses are ignored. The options menu imports a CSV or exports with period 0L, and
 * onCompleteImport rebuilds the list after an import. onCreateView loads the shared configuration
 * before building the view.
 */
package jp.garlevio.pooh3.jogrecorder2.ui.record;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import jp.garlevio.pooh3.jogrecorder2.MainActivity;
import jp.garlevio.pooh3.jogrecorder2.R;
import jp.garlevio.pooh3.jogrecorder2.bean.HistoryBean;
import jp.garlevio.pooh3.jogrecorder2.db.LocationDBAccess;

/**
 * 月報フラグメント
 */
public class RecordMonthlyFragment extends CsvImportExportFragment {

    private static final int INDEX_DAILY = 1;
    private static final int INDEX_MONTHLY = 2;
    /**
     * Bundle key under which newInstance stores the section index.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Inflated layout; makeRecordList finds the RecyclerView inside it.
     */
    private transient View root;
    private transient long yearMonth = 0L;

    private LayoutInflater inflater;
    private ViewGroup container;

    /**
     * Replaced each time makeRecordList runs.
     */
    private transient HistoryDataRecycleViewAdapter historyAdapter;

    public static RecordMonthlyFragment newInstance(int index) {
        RecordMonthlyFragment fragment = new RecordMonthlyFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_SECTION_NUMBER, index);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @NonNull ViewGroup container,
            Bundle savedInstanceState) {

        // Loads the shared MainActivity.config before the view is built.
        MainActivity.config.load(getActivity());

        root = inflater.inflate(R.layout.record_fragment_monthly, container, false);

        // カメラ操作禁止
        setCameraEnabled(false);

        this.inflater = inflater;
        this.container = container;

        // Runs after root is set, because makeRecordList looks up the RecyclerView in it.
        makeRecordList();

        // Without this, the import and export items are never added.
        setHasOptionsMenu(true);

        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.record_monthly, menu);
        getActivity().getWindow().getDecorView();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_import: {
                importRecordCsv();
                break;
            }
            case R.id.menu_export_all: {
                // Passes 0L as the period where the daily screen passes its own month value.
                exportRecordCsv(0L);
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Queries the monthly summaries, wraps them in a new adapter and binds it, replacing any
     * earlier adapter.
     */
    private void makeRecordList() {

        // リストビュー作成
        // アダプター作成
        List<HistoryBean> list = getMonthlyDataList();
        // Uses the monthly row layout, and rows format their date with the year-month pattern.
        historyAdapter = new HistoryDataRecycleViewAdapter(getActivity(), R.layout.record_row_history_monthly, list, R.string.fmt_his_yearmonth) {
            @Override
            public void onClickListItem(View view, HistoryBean historyBean) {
                RecordMonthlyFragment.this.onClickListItem(view, historyBean);
            }

            // Returns false and shows no popup, so monthly rows have no delete menu.
            @Override
            public boolean onLongClickListItem(View view, int position) {
                return false;
            }
        };
        // リスト設定
        RecyclerView recyclerView = root.findViewById(R.id.recyclerViewHistory);

        // LinearLayoutManager を設定
        LinearLayoutManager layoutManager = new LinearLayoutManager(root.getContext());
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        // アダプターを設定
        recyclerView.setAdapter(historyAdapter);

    }

    /**
     * Opens a fresh LocationDBAccess for each query.
     */
    private List<HistoryBean> getMonthlyDataList() {
        return new LocationDBAccess(getContext()).selectMonthlyReport();
    }

    private List<HistoryBean> getHistoryDataList(long yearMonth) {
        return new LocationDBAccess(getContext()).selectHistory(yearMonth);
    }


    /**
     * Formats the row's start time with the year-month pattern from resources, using the device's
     * default locale and time zone, to build the next screen's title.
     */
    private void onClickListItem(View view, HistoryBean historyBean) {
        // 日報画面へ遷移
        @SuppressLint("SimpleDateFormat") String yearMonth =
                new SimpleDateFormat(getString(R.string.fmt_his_yearmonth))
                        .format(new Date(historyBean.getStartTime()));
        Bundle bundle = new Bundle();
        // RecordDailyFragment reads this key as its yearMonth, so the daily list is queried with
        // this row's start time.
        bundle.putLong("startTime", historyBean.getStartTime());
        // The formatted month fills the title template; for example, a March row gives that
        // template with March's year-month text.
        bundle.putString("title", String.format(getString(R.string.title_window_record_month), yearMonth));
        Navigation.findNavController(getActivity(), R.id.nav_host_fragment).navigate(R.id.action_navigation_record_monthly_to_navigation_record_daily, bundle);
    }

    /**
     * Rebuilds the list so imported months appear.
     */
    @Override
    public void onCompleteImport() {
        // 再表示
        makeRecordList();
    }


}
