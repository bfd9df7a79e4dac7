/*
 * Camera screen that shares a capture of its SurfaceView together with the totals of the most
 * recent run. onCreateView loads the config, reads that run's laps from the database, and stores
 * its start time, goal time and summed time and distance in fields. A touch on the surface or the
 * share menu item then calls shareCapture, which passes either those totals or zeros depending on
 * how long ago the run started. The totals are computed only when the view is created; they stay 0
 * when the run has no laps.
 */
package jp.garlevio.pooh3.jogrecorder2.ui.camera;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.List;

import jp.garlevio.pooh3.jogrecorder2.MainActivity;
import jp.garlevio.pooh3.jogrecorder2.R;
import jp.garlevio.pooh3.jogrecorder2.bean.LapBean;
import jp.garlevio.pooh3.jogrecorder2.db.LocationDBAccess;
import jp.garlevio.pooh3.jogrecorder2.util.Const;
import jp.garlevio.pooh3.jogrecorder2.util.ShareUtil;

public class CameraFragment extends Fragment {
    private View root;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Loaded before anything else so that the quality and camera settings read later reflect
        // saved preferences.
        MainActivity.config.load(getActivity());
        root = inflater.inflate(R.layout.camera_fragment, container, false);
        LocationDBAccess locationDBAccess = new LocationDBAccess(getContext());
        // The newest run's start time is the key for selecting its laps.
        startTime = locationDBAccess.selectLastStartTime();
        List<LapBean> list = locationDBAccess.selectLap(startTime);
        if (list != null && list.size() > 0) {
            // Goal time is the end time of the last lap; selectLap returns them in lap order.
            goalTime = list.get(list.size() - 1).getEndTime();
            // Total time and distance are sums over all laps, not taken from the last lap alone.
            dateTimeTotal = list.stream().mapToLong(lapBean -> lapBean.getTime()).sum();
            distanceTotal = list.stream().mapToDouble(lapBean -> lapBean.getDistance()).sum();
        }
        // Needed for onCreateOptionsMenu to be called and the share item to appear.
        setHasOptionsMenu(true);

        surfaceView = root.findViewById(R.id.surfaceView);
        // Every touch event delivered to the surface triggers a share. Returning false leaves the
        // event unconsumed.
        surfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                shareCapture();
                return false;
            }
        });

        return root;
    }

    private SurfaceView surfaceView;
    protected long startTime;
    protected long goalTime;
    protected long dateTimeTotal;
    protected double distanceTotal;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.share, menu);

        getActivity().getWindow().getDecorView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.menu_share){
            this.shareCapture();
        }

        // The share item is handled above, but the result still comes from the superclass.
        return super.onOptionsItemSelected(item);
    }

    private void shareCapture() {
        // Runs started 3 h or more ago are shared with all stats zeroed.
        if (System.currentTimeMillis() - startTime < Const.DELAY_LAST_RUN_AFTER_PICTURE) {
            // The stored totals are passed only when the run started less than
            // Const.DELAY_LAST_RUN_AFTER_PICTURE ms ago.
            ShareUtil.shareCapture(getActivity(), root.findViewById(R.id.surfaceView), startTime, goalTime, dateTimeTotal, distanceTotal, MainActivity.config.getQualityOfSharedImage());
        } else {
            ShareUtil.shareCapture(getActivity(), root.findViewById(R.id.surfaceView), 0, 0, 0, 0, MainActivity.config.getQualityOfSharedImage());
        }
    }
}
