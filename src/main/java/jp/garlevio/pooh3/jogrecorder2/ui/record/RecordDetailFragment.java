/*
 * Shows the laps of one run, chosen by the "startTime" argument, as a list sorted by lap number
 * from highest to lowest. makeRecordList also sets goalTime from the first row, sums the lap times
 * and distances, and passes the sums to the inherited refreshMainData. The share item captures the
 * window view together with those totals. The map item and any lap tap open the map screen for the
 * same start time. The root view is an inherited field that onCreateView assigns before building
 * the list.
 */
package jp.garlevio.pooh3.jogrecorder2.ui.record;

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

import java.util.Comparator;
import java.util.List;

import jp.garlevio.pooh3.jogrecorder2.MainActivity;
import jp.garlevio.pooh3.jogrecorder2.R;
import jp.garlevio.pooh3.jogrecorder2.bean.LapBean;
import jp.garlevio.pooh3.jogrecorder2.db.LocationDBAccess;
import jp.garlevio.pooh3.jogrecorder2.ui.common.CommonRecordFragment;
import jp.garlevio.pooh3.jogrecorder2.ui.jog.LapDataRecycleViewAdapter;
import jp.garlevio.pooh3.jogrecorder2.util.ShareUtil;

public class RecordDetailFragment extends CommonRecordFragment {

    /**
     * Key of the run whose laps are shown; it is also passed on to the map screen and to sharing.
     */
    private long startTime;
    /**
     * End time of the first lap after sorting, which is the lap with the highest number.
     */
    protected long goalTime;
    /**
     * Sum of all lap distances, set by makeRecordList.
     */
    private double distanceTotal;
    /**
     * Sum of all lap times, set by makeRecordList.
     */
    private long dateTimeTotal;


    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @NonNull ViewGroup container,
            Bundle savedInstanceState) {

        // Needs an arguments bundle; a missing key gives 0.
        startTime = getArguments().getLong("startTime", 0);

        root = inflater.inflate(R.layout.record_fragment_detail, container, false);
        root.refreshDrawableState();

        // Must run before the share item is used, because it fills goalTime and the totals that
        // sharing reads.
        makeRecordList();

        setHasOptionsMenu(true);

        return root;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.record_detail, menu);
        getActivity().getWindow().getDecorView();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_map: {
                navigateMap();
                break;
            }
            // Captures the view with id window and shares it with the run's totals at the
            // configured image quality.
            case R.id.menu_share: {
                // キャプチャしてシェアを実行
                ShareUtil.shareCapture(
                        getActivity(), root.findViewById(R.id.window),
                        startTime, goalTime, dateTimeTotal, distanceTotal,
                        MainActivity.config.getQualityOfSharedImage());
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void makeRecordList() {
        // リストビュー作成
        // アダプター作成
        List<LapBean> list = getRecordList(startTime);
        LapDataRecycleViewAdapter lapAdapter = new LapDataRecycleViewAdapter(getContext(), R.layout.jog_row_lap, list) {
            @Override
            public void onClickListItem(View view, LapBean lapBean) {
                RecordDetailFragment.this.onClickListItem(view, lapBean);
            }
        };

        // リスト設定
        RecyclerView recyclerView = root.findViewById(R.id.recyclerViewHistory);

        // LinearLayoutManager を設定
        LinearLayoutManager layoutManager = new LinearLayoutManager(root.getContext());
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        // アダプターを設定
        recyclerView.setAdapter(lapAdapter);

        // Needs at least one lap; an empty list throws here. Because of the descending sort, laps
        // 1, 2 and 3 come out as 3, 2, 1, so this is lap 3's end time.
        goalTime = list.get(0).getEndTime();

        // 合計時間、合計距離を表示
        dateTimeTotal = list.stream().mapToLong(lapBean -> lapBean.getTime()).sum();
        distanceTotal = list.stream().mapToDouble(lapBean -> lapBean.getDistance()).sum();

        refreshMainData(dateTimeTotal, distanceTotal);
    }

    /**
     * Sorts the list returned by selectLap in place, so that list must be modifiable.
     */
    private List<LapBean> getRecordList(long startTime) {
        LocationDBAccess dba = new LocationDBAccess(getContext());
        List<LapBean> list = dba.selectLap(startTime);
        list.sort(Comparator.comparing(LapBean::getNumber, Comparator.reverseOrder()));
        return list;
    }

    /**
     * Ignores which lap was tapped; every row opens the map for the whole run.
     */
    private void onClickListItem(View view, LapBean lapBean) {
        // 地図画面へ遷移
        navigateMap();
    }

    private void navigateMap() {
        Bundle bundle = new Bundle();
        // RecordMapFragment reads this "startTime" key to show the route.
        bundle.putLong("startTime", startTime);
        Navigation.findNavController(getActivity(), R.id.nav_host_fragment).navigate(R.id.action_navigation_record_detail_to_navigation_record_map, bundle);
    }

}
