/*
 * Shows a device's daily indoor PM2.5 history as a line chart inside PmDatasHistoryActivity. Each
 * time the fragment is marked visible to the user it posts QUERY_PM_DELAY to mHandler 500 ms
 * later, and the handler then runs GetInsidePmStatisticTask on a new thread, handing it mHandler
 * and the device MAC. The handler's success case feeds the returned JSON to parserData, which
 * builds padded chart entries and redraws, while the failure and network cases show a toast. The
 * attached flag and activityIsAlive guard the query, the parse and the toasts, and parsing assumes
 * onCreateView has already set device and mChart.
 */
package com.pelralia.iotree.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.pelralia.iotree.R;
import com.pelralia.iotree.activity.PmDatasHistoryActivity;
import com.pelralia.iotree.application.PuremateApplication;
import com.pelralia.iotree.domain.Device;
import com.pelralia.iotree.domain.PmInsideList;
import com.pelralia.iotree.engine.GetInsidePmStatisticTask;
import com.pelralia.iotree.formatter.MyMarkerView;
import com.pelralia.iotree.formatter.MyValueFormatter;
import com.pelralia.iotree.formatter.MyYAxisValueFormatter;
import com.pelralia.iotree.utils.T;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Utils;
import com.google.gson.Gson;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PMDaysFragment extends Fragment implements OnChartGestureListener,
        OnChartValueSelectedListener {

    private View view;
    private LineChart mChart;//折线图

    private Device device;

    /**
     * Values of Message.what that mHandler handles; QUERY_PM_DELAY is the fragment's own delayed
     * trigger, the rest are result cases. Because NET_ERROR is 0, a message left with the default
     * what lands in the network-error case.
     */
    public static final int GET_PM_DAYS_SUCCESS = 0x1111;
    public static final int GET_PM_DAYS_FAILED = 0x2222;
    public static final int NET_ERROR = 0x0;

    public static final int QUERY_PM_DELAY = 0x3333;

    private MyMarkerView mMyMarkerView;//折线图点击弹出框

    private PmDatasHistoryActivity parent;

    /**
     * Scratch value overwritten for every record in parserData; after a parse it holds the last
     * record's time and nothing else in this class reads it.
     */
    private Date date;//设备端返回的时间
    /**
     * Produces the month-day X labels, for example 03-07.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("MM-dd");

    /**
     * True between onAttach and onDetach; queryDaysPmData and parserData return early while it is
     * false, so a result arriving after detach is dropped.
     */
    private boolean attached = false;

    private static final String TAG = "PMDaysFragment";

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Every call with true schedules a fresh query, so each return to this page refetches the
        // data; false does nothing.
        if (getUserVisibleHint()) {
            onVisible();
        } else {
            onInvisible();
        }
    }

    protected void onInvisible() {

    }

    protected void onVisible() {
        // The 500 ms delay goes through mHandler, so the query starts on the handler's thread
        // after this call has returned.
        mHandler.sendEmptyMessageDelayed(QUERY_PM_DELAY,500);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a PmDatasHistoryActivity or this cast throws ClassCastException;
        // onCreateView reads device from it.
        this.parent = (PmDatasHistoryActivity)activity;
        attached = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        attached = false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.pm_days_layout, null);
        device = parent.device;
        findView();
        initLineChart();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void findView() {
        mChart = (LineChart) view.findViewById(R.id.days_linechart);
    }

    private void initLineChart() {
        // The fragment receives both gestures and value selections, but only onChartGestureEnd
        // acts on them.
        mChart.setOnChartGestureListener(this);//监听手势事件
        mChart.setOnChartValueSelectedListener(this);//监听数值选择事件
        mChart.setDrawGridBackground(false);//不绘制网格的背景

        mChart.setDescription(PuremateApplication.getInstance().getResources().getString(R.string.pm_and_unit));//描述
        mChart.setDescriptionColor(PuremateApplication.getInstance().getResources().getColor(R.color.small_black));
        mChart.setNoDataTextDescription("");//无数据时显示的文字
        mChart.setNoDataText("");//无数据时显示的文字
        mChart.setDescriptionPosition(0, -mChart.getHeight());//描述的显示位置
        mChart.setDescriptionTextSize(8);//描述文字的样式

        mChart.setDrawGridBackground(false);//不绘制网格的背景
        mChart.setDrawBorders(false);//是否在折线图上添加边框


        // enable touch gestures
        mChart.setTouchEnabled(true);//触摸事件是否可用
        // enable scaling and dragging
        mChart.setDragEnabled(true);//是否可以拖动
        // General scaling is switched off and then X scaling alone is switched back on, so the
        // user can zoom along the days while the Y range stays fixed.
        mChart.setScaleEnabled(false);//是否可以缩放
        mChart.setScaleXEnabled(true);//可缩放的X轴
        mChart.setScaleYEnabled(false);//可缩放的Y轴

        mChart.setPinchZoom(true);//X  Y轴同时缩放
        mChart.setDoubleTapToZoomEnabled(true);//是否可以双击放大
        mChart.setHighlightPerDragEnabled(true);//点是否可以高亮
        mChart.setHighlightPerTapEnabled(true);//线上的数值是否可以高亮显示
        mChart.setDragDecelerationEnabled(true);
        mChart.setDragDecelerationFrictionCoef(0.0f);//改变阻尼

        // The marker later receives the same X label list as the chart, so it can show the date
        // for a tapped point.
        mMyMarkerView = new MyMarkerView(getActivity(), R.layout.line_marker_view);
        mChart.setMarkerView(mMyMarkerView);//点击显示当前数据



        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);//x数值显示的位置
        xAxis.setEnabled(true);//轴是否启用
        xAxis.setDrawAxisLine(true);//画线
        xAxis.setDrawGridLines(true);//画网格
        xAxis.setTextColor(PuremateApplication.getInstance().getResources().getColor(R.color.small_black));//文字颜色
        xAxis.setTextSize(1f);//文字大小
        xAxis.setGridColor(PuremateApplication.getInstance().getResources().getColor(R.color.small_gray));
        xAxis.setGridLineWidth(1f);
        xAxis.setAxisLineColor(PuremateApplication.getInstance().getResources().getColor(R.color.gray));//轴心线的颜色
        xAxis.setAxisLineWidth(1f);//轴心线的宽度
        // Draws one X label and then skips two, so only every third slot gets a date.
        xAxis.setLabelsToSkip(2);

        xAxis.setAvoidFirstLastClipping(true);//图表将避免第一个和最后一个标签条目被减掉在图表或屏幕的边缘


        MyYAxisValueFormatter yAxisValueFormatter = new MyYAxisValueFormatter();
        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.removeAllLimitLines(); // reset all limit lines to avoid overlapping lines
        // The axis starts at 0 while the padding entries added in parserData hold -1, so those
        // pads lie below the axis origin.
        leftAxis.setStartAtZero(true);//设置Y轴从0开始计数
        leftAxis.setLabelCount(5,false);//设置Y轴的数据个数
        leftAxis.setShowOnlyMinMax(false);//是否只显示最大值和最小值
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);//Y轴的位置
        leftAxis.setValueFormatter(yAxisValueFormatter);//数值显示自定义
        leftAxis.setDrawLimitLinesBehindData(true);//限制线绘制在折线图的背后


        mChart.getLegend().setEnabled(false);//ture显示 false隐藏  隐藏曲线下面的小三角形和字
        mChart.getAxisRight().setEnabled(false);//右边Y轴消失
        mChart.getLegend().setForm(Legend.LegendForm.LINE);
    }

    private void queryDaysPmData(){
        if(!attached){
            return;
        }
        // The task gets mHandler, whose cases receive its results, so parsing and chart work
        // happen on the handler's thread rather than on this new thread.
        GetInsidePmStatisticTask task = new GetInsidePmStatisticTask(mHandler, getActivity(),device.getMac(),2);
        new Thread(task).start();
    }

    private void parserData(String data){
        if(!attached){
            return;
        }
        try {
            Gson gson = new Gson();
            PmInsideList pmInsideList = gson.fromJson(data,PmInsideList.class);
            // An empty list returns before touching the chart, leaving any earlier data on screen.
            // A null list or malformed JSON throws here and is swallowed by the catch at the end.
            if(pmInsideList.data.size() == 0){
                return;
            }
            ArrayList<String> dates = new ArrayList<>();
            ArrayList<Float> pmDatas = new ArrayList<>();

            for (int i = 0; i < pmInsideList.data.size(); i++) {
                date = new Date(pmInsideList.data.get(i).datetime);
                String format = formatter.format(date);

                float pm25 = pmInsideList.data.get(i).pm25;
                // A reading of -1 is plotted as 0.
                if(pm25 == -1){
                    pm25 = 0;
                }
                //四舍五入设置小数点后面  PM 2.5 保留两位小数
                float roundedPm25 = new BigDecimal(pm25).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();


                // Each value is rounded half-up to two places, for example 35.678 becomes 35.68.
                // Labels and values are added under the same index i, so they stay paired.
                dates.add(format);
                pmDatas.add(roundedPm25);
            }

            ArrayList<String> xVals = new ArrayList<String>();
            //添加Entry 到一个集合
            ArrayList<Entry> yVals = new ArrayList<Entry>();


            // Three blank slots with value -1 occupy x indexes 0 to 2 before the data, and three
            // more follow it. With 2 days the pads sit at 0-2, the data at 3 and 4, and the
            // trailing pads at 5-7, giving 8 labels and 8 entries.
            xVals.add("");
            yVals.add(new Entry(-1, 0));
            xVals.add("");
            yVals.add(new Entry(-1, 1));
            xVals.add("");
            yVals.add(new Entry(-1, 2));

            // This is the next free x index; after the loop it equals 3 plus the number of days,
            // which is where the trailing pads start.
            int count = 3;//其实位置偏移量
            for (int i = 0; i < dates.size(); i++) {
                xVals.add("" + dates.get(i));
                yVals.add(new Entry(pmDatas.get(i), count));
                count++;
            }
            xVals.add("");
            yVals.add(new Entry(-1, count));
            xVals.add("");
            yVals.add(new Entry(-1, count + 1));
            xVals.add("");
            yVals.add(new Entry(-1, count + 2));


            // Handing over xVals with its blanks included keeps the marker's list aligned with the
            // entry x indexes.
            if(mMyMarkerView != null){
                mMyMarkerView.setDate(xVals);
            }

            // create a dataset and give it a type
            LineDataSet set1 = new LineDataSet(yVals, "");//每条线
            // Per-point value text is hidden, so the text size and value formatter set below
            // matter only if value drawing is turned on.
            set1.setDrawValues(false);//是否显示数值
            set1.setColor(getResources().getColor(R.color.small_blue_three));//颜色  空气质量
            set1.setDrawCircles(true);
            set1.setDrawCircleHole(true);
            set1.setCircleColor(getResources().getColor(R.color.small_blue_three));
            set1.setDrawCubic(true);//画曲线
            set1.setCubicIntensity(0.1f);//曲线（线）的阻尼
            set1.setLineWidth(1f);  //线的宽度
            set1.setCircleRadius(3f);//圆的半径
            set1.setValueTextSize(9f);//每个点的数值字体大小

            set1.setDrawFilled(true);//设置曲线填充
            set1.setValueFormatter(new MyValueFormatter());   //数值的显示自定义
            // Fill drawables need API 18 or higher; older devices get a plain blue fill instead.
            if (Utils.getSDKInt() >= 18) {
                // fill drawable only supported on api level 18 and above
                Drawable drawable = getResources().getDrawable(R.drawable.fade_blue);
                set1.setFillDrawable(drawable);//设置填充区域的图片
            }
            else {
                set1.setFillColor(Color.BLUE);
            }

            ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
            dataSets.add(set1); // add the datasets

            // create a data object with the datasets
            LineData lineData = new LineData(xVals, dataSets);
            mChart.setData(lineData);
            // Between 5 and 40 x slots are visible at once, the six pads included; longer
            // histories are reached by dragging.
            mChart.setVisibleXRangeMinimum(5f);//X轴最小可见范围
            mChart.setVisibleXRangeMaximum(40f);//X轴最大可见范围
            mChart.animateX(1700, Easing.EasingOption.EaseInOutQuart);

            mChart.invalidate();
        }catch (Exception e) {
        }
    }

    @Override
    public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

    }

    @Override
    public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
        // Only a single tap keeps its highlight and marker. A drag or any other gesture that
        // highlighted points clears them when it ends.
        if (lastPerformedGesture != ChartTouchListener.ChartGesture.SINGLE_TAP)
            mChart.highlightValues(null);//取消高亮显示
    }

    private boolean activityIsAlive() {
        // Checks the activity's own state rather than the attach flag. It is called before
        // toasting or parsing because a result can arrive after the activity is gone.
        return (getActivity() != null) && !getActivity().isDestroyed() && !getActivity().isFinishing();
    }

    /**
     * Created without a Looper, so it binds to the thread that constructs the fragment, and the
     * chart updates in parserData run there.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_PM_DAYS_SUCCESS://获取某台设备  设备的pm数据
                    if(!activityIsAlive()){
                        return;
                    }
                    // Empty or missing payloads are ignored. A failed parse is swallowed, leaving
                    // the chart as it was.
                    if (!TextUtils.isEmpty((String) msg.obj)) {
                        try {
                            parserData((String) msg.obj);
                        } catch (Exception e) {
                        }
                    }
                    break;
                case GET_PM_DAYS_FAILED://获取设备的pm数据失败
                    if(!activityIsAlive()){
                        return;
                    }
                    // The failure text itself is shown as a toast; an empty text shows nothing.
                    if (!TextUtils.isEmpty((String) msg.obj)) {
                        if(!activityIsAlive()){
                            return;
                        }
                        T.showShort(getActivity(), (String) msg.obj);//PM数据查询失败
                    }
                    break;
                case NET_ERROR:
                    if(!activityIsAlive()){
                        return;
                    }
                    T.showShort(getActivity(), getActivity().getResources().getString(R.string.net_error));//网络连接错误
                    break;
                case QUERY_PM_DELAY:
                    // This is the delayed trigger posted by onVisible; the attached check happens
                    // inside the query.
                    queryDaysPmData();
                    break;
            }
        }
    };

    @Override
    public void onChartLongPressed(MotionEvent me) {

    }

    @Override
    public void onChartDoubleTapped(MotionEvent me) {

    }

    @Override
    public void onChartSingleTapped(MotionEvent me) {

    }

    @Override
    public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {

    }

    @Override
    public void onChartScale(MotionEvent me, float scaleX, float scaleY) {

    }

    @Override
    public void onChartTranslate(MotionEvent me, float dX, float dY) {

    }

    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {

    }

    @Override
    public void onNothingSelected() {

    }
}
