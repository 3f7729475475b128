/*
 * Shows the indoor PM2.5 readings for the host activity's device as a line chart, one point per
 * returned record, with labels formatted as year-month. setUserVisibleHint calls onVisible, which
 * sends a delayed QUERY_PM_DELAY to mHandler; queryMonthsPmData then starts a
 * GetInsidePmStatisticTask on a new thread with that handler, and a success reply's JSON goes to
 * parserData to pad the series and redraw. Lifecycle order matters: onAttach stores parent,
 * onCreateView copies device and builds mChart and mMyMarkerView, and only after that can a query
 * run without failing.
 */
package com.pelralia.iotree.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

/**
 * The fragment registers itself on the chart for gestures and selections; only onChartGestureEnd
 * has a body.
 */
public class PMMonthsFragment extends Fragment implements
        OnChartGestureListener, OnChartValueSelectedListener {
    private View view;
    private static final String TAG = "PMMonthsFragment";
    /**
     * Codes that mHandler switches on; their values are the same as those in PMHoursFragment.
     */
    public static final int GET_PM_MONTHS_SUCCESS = 0x1111;
    public static final int GET_PM_MONTHS_FAILED = 0x2222;
    public static final int QUERY_PM_DELAY = 0x3333;
    public static final int NET_ERROR = 0x0000;
    /**
     * Used only in parserData, so each label is a four-digit year and two-digit month in the
     * default time zone.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM");// 格式化时间
    /**
     * Reassigned per record inside the parse loop and not read anywhere else.
     */
    private Date date;// 格式化时间
    private LineChart mChart;
    private Device device;
    /**
     * Set in onAttach and cleared in onDetach; both the query and the parse step bail out while it
     * is false.
     */
    private boolean attached; // 判断activity是否添加，在fragment中防止报空指针
    private PmDatasHistoryActivity parent;
    private MyMarkerView mMyMarkerView; // Marker在图表点击时 显示改时间点的信息

    /**
     * The task receives this handler, so its replies are processed as messages on the looper of
     * the thread that created the fragment, which is where chart and toast calls happen.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_PM_MONTHS_SUCCESS:
                    // Ignores the reply once the host activity is gone, finishing or destroyed.
                    if (!activityIsAlive())
                        return;
                    // The payload is cast to String; a null or empty string is skipped, and any
                    // other type throws ClassCastException.
                    if (!TextUtils.isEmpty((String) msg.obj)) {
                        parserData((String) msg.obj);
                    }
                    break;
                case GET_PM_MONTHS_FAILED:
                    if (!activityIsAlive())
                        return;
                    if (!TextUtils.isEmpty((String) msg.obj)) {
                        if (!activityIsAlive())
                            return;
                        T.showShort(getActivity(), (String) msg.obj);
                    }
                    break;
                // This case skips the liveness check; queryMonthsPmData guards itself with the
                // attached flag.
                case QUERY_PM_DELAY:
                    queryMonthsPmData();
                    break;
                case NET_ERROR:
                    if (!activityIsAlive())
                        return;
                    T.showShort(getActivity(), getActivity().getResources().getString(R.string.net_error));
                    break;
            }
        }
    };
    /**
     * Every transition to visible schedules one more query, even if an earlier one has not
     * finished; becoming invisible calls the empty onInvisible.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (getUserVisibleHint()) {// 判断fragment是否可见
            onVisible();// 如果可见,调用本类的懒加载方法
        } else { // 如果不可见
            onInvisible();
        }
    }
    protected void onVisible() {
        // Every visible call posts another query, so quick visibility toggles can start several
        // requests. The query reads device, which only onCreateView sets.
        mHandler.sendEmptyMessageDelayed(QUERY_PM_DELAY, 500); // 延迟查询历史数据
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity is of any other type.
        parent = (PmDatasHistoryActivity) activity;
        attached = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        attached = false;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Because the root is null, the inflated layout's root loses its layout parameters.
        view = inflater.inflate(R.layout.pm_months_layout, null);
        // The host must have device set before this view is created, since every query uses its MAC.
        device = parent.device;
        // The chart reference must be looked up before initLineChart configures it.
        findView();
        initLineChart();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void findView() {
        mChart = (LineChart) view.findViewById(R.id.months_linechart);
    }

    /**
     * Configures axes, gestures and marker once; data is attached later by parserData.
     */
    private void initLineChart() {
        mChart.setOnChartGestureListener(this);
        mChart.setOnChartValueSelectedListener(this);
        mChart.setDrawGridBackground(false);
        mChart.setDescription(PuremateApplication.getInstance().getResources().getString(R.string.pm_and_unit)); // 描述
        mChart.setDescriptionColor(PuremateApplication.getInstance().getResources().getColor(R.color.small_black));
        mChart.setNoDataTextDescription(""); // 设置没有数据的描述
        mChart.setNoDataText(""); // 设置没有数据的描述
        // Before layout getHeight() is 0, so this sets the position to (0, 0).
        mChart.setDescriptionPosition(0f, -mChart.getHeight()); //  设置表格描述位置
        mChart.setDescriptionTextSize(8f);
        mChart.setDrawGridBackground(false);
        mChart.setDrawBorders(false);
        // enable touch gestures
        mChart.setTouchEnabled(true);
        // enable scaling and dragging
        mChart.setDragEnabled(true);
        // The X and Y scale setters below override this flag, so only horizontal scaling ends up
        // enabled.
        mChart.setScaleEnabled(false); // 是否可以缩放
        // if disabled, scaling can be done on x- and y-axis separately
        mChart.setScaleXEnabled(true); // 设置x轴缩放
        mChart.setScaleYEnabled(false); // 设置y轴缩放
        mChart.setPinchZoom(true); // 可交互调节
        mChart.setDoubleTapToZoomEnabled(true); // 双击缩放
        // Tapping or dragging highlights a point and shows the marker; onChartGestureEnd removes
        // the highlight unless the gesture was a single tap.
        mChart.setHighlightPerDragEnabled(true); // 打开点时才可以显示十字线
        mChart.setHighlightPerTapEnabled(true);

        mChart.setDragDecelerationEnabled(true); //抬手后  图表能继续拖动一段时间  像惯性
        // The library reads 0 as stopping the chart immediately when the finger is lifted.
        mChart.setDragDecelerationFrictionCoef(0); // 设置拖拽减速摩擦系数

        // Starts without labels; parserData supplies them so the marker can show the selected
        // point's year-month.
        mMyMarkerView = new MyMarkerView(getActivity(), R.layout.line_marker_view);
        mChart.setMarkerView(mMyMarkerView); // 设置本图标的marker

        XAxis xAxis = mChart.getXAxis();

        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setEnabled(true); // 是否启动x坐标轴
        xAxis.setDrawAxisLine(true); // 设置坐标轴
        xAxis.setDrawGridLines(true); // 设置网状
        xAxis.setTextColor(PuremateApplication.getInstance().getResources().getColor(R.color.small_black));
        xAxis.setTextSize(1f);
        xAxis.setGridColor(PuremateApplication.getInstance().getResources().getColor(R.color.small_gray));
        xAxis.setGridLineWidth(1f);
        xAxis.setAxisLineColor(PuremateApplication.getInstance().getResources().getColor(R.color.gray));
        xAxis.setAxisLineWidth(1f);

        // One label is skipped between drawn ones, so only even x indices (0, 2, 4, and so on) are
        // labelled.
        xAxis.setLabelsToSkip(1); // 跳过范围值个数的字符 不显示x轴的label
        xAxis.setAvoidFirstLastClipping(true); // 设置首尾点完全显示

        MyYAxisValueFormatter yAxisFormatter = new MyYAxisValueFormatter();
        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.removeAllLimitLines(); // reset all limit lines to avoid overlapping lines
        leftAxis.setStartAtZero(true);
        // Requests five y-axis labels without forcing them, so the library may choose a rounder
        // spacing.
        leftAxis.setLabelCount(5, false);
        leftAxis.setShowOnlyMinMax(false);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setValueFormatter(yAxisFormatter);
        // limit lines are drawn behind data (and not on top)
        leftAxis.setDrawLimitLinesBehindData(true);

        // get the legend
        Legend l = mChart.getLegend();
        l.setEnabled(false);

        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setEnabled(false);

        l.setForm(Legend.LegendForm.LINE);

    }

    /**
     * 查询按月统计的PM数据
     */
    private void queryMonthsPmData() {
        if (!attached) return;
        // A new thread per call with no cancellation; the last argument is 3, where the hours
        // fragment passes 1.
        GetInsidePmStatisticTask getTask = new GetInsidePmStatisticTask(mHandler, getActivity(), device.getMac(), 3);
        new Thread(getTask).start();
    }

    /**
     * 数据展示
     * @param message
     */
    private void parserData(String message) {
        if (!attached) return;
        try {
            // Invalid JSON, a null message or a null data list throws, and the catch at the end
            // swallows it.
            PmInsideList pmInsideList = new Gson().fromJson(message, PmInsideList.class);
            // With no records it returns early, and whatever the chart showed before stays.
            if (pmInsideList.data.size() == 0) return;
            ArrayList<String> dates = new ArrayList<>(); // 日期的个数
            ArrayList<Float> pm25s = new ArrayList<Float>();
            for (int i=0;i<pmInsideList.data.size();i++) { // 添加具体的值
                long time = pmInsideList.data.get(i).datetime;
                date = new Date(time);// 格式化时间
                String dateString = formatter.format(date);
                float pm25 = pmInsideList.data.get(i).pm25;
                // A -1 reading is drawn as 0.
                if (pm25 == -1) pm25 = 0;
                BigDecimal bigDecimal = new BigDecimal(pm25);
                // float pm 保留2位小数
                float pmFloat = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
                dates.add(dateString);
                pm25s.add(pmFloat);
            }
            ArrayList<String> xVals = new ArrayList<String>(); // x轴的日期个数
            ArrayList<Entry> yVals = new ArrayList<Entry>(); // 曲线的Y值 必须和xVals X的个数对应
            // 首尾各补2个空白点
            int entryIndex = 0;
            xVals.add("");
            yVals.add(new Entry(-1, entryIndex));
            entryIndex++;
            xVals.add("");
            yVals.add(new Entry(-1, entryIndex));
            entryIndex++;
            for (int i=0;i<dates.size();i++) { // 添加具体的值
                xVals.add(""+dates.get(i)); // 添加日期
                yVals.add(new Entry(pm25s.get(i), entryIndex));
                entryIndex++;
            }
            xVals.add("");
            yVals.add(new Entry(-1, entryIndex));
            entryIndex++;
            xVals.add("");
            yVals.add(new Entry(-1, entryIndex));

            // The marker gets the padded labels so that an entry's index maps to its own label.
            if (mMyMarkerView != null)
                mMyMarkerView.setDate(xVals);

            // 创建数据集对象  -- 添加第一条线
            LineDataSet set1 = new LineDataSet(yVals, "");
            // 设置线条的一些属性  抗锯齿 填充圆点
            set1.setDrawValues(false); // 不设置显示点的值
            set1.setColor(getResources().getColor(R.color.small_blue_three));
            set1.setDrawCircles(true);
            set1.setDrawCircleHole(true);
            set1.setCircleColor(getResources().getColor(R.color.small_blue_three));
            // 平滑曲线
            set1.setDrawCubic(true);
            set1.setCubicIntensity(0.1f); // 线之间的弧形
            set1.setLineWidth(1f);
            set1.setCircleRadius(3f);
            set1.setValueTextSize(9f); // 设置值的文字大小
            // 开启填充可以填充颜色
            set1.setDrawFilled(true);
            // 设置值的格式
            set1.setValueFormatter(new MyValueFormatter());

            // On API levels below 18 the fill falls back to solid blue instead of the gradient
            // drawable.
            if (Utils.getSDKInt() >= 18) {
                // fill drawable only supported on api level 18 and above
                Drawable drawable = getResources().getDrawable(R.drawable.fade_blue);
                set1.setFillDrawable(drawable);
            }
            else {
                set1.setFillColor(Color.BLUE);
            }
            // 创建数据源对象
            ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
            dataSets.add(set1); // 添加第一条线
            // 创建折线图的数据
            LineData data = new LineData(xVals, dataSets);
            mChart.setData(data);
            // 设置最小最大窗口值
            mChart.setVisibleXRangeMinimum(5);
            mChart.setVisibleXRangeMaximum(40);
            // Draws the line in from left to right over 1700 ms.
            mChart.animateX(1700, Easing.EasingOption.EaseInOutQuart);
            mChart.invalidate(); // 重新绘画图表
        }catch (Exception e){
            return ;
        }
    }

    @Override
    public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

    }

    @Override
    public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
        // 手势不是单击时取消高亮
        if (lastPerformedGesture != ChartTouchListener.ChartGesture.SINGLE_TAP) {
            mChart.highlightValues(null); // 取消高亮显示
        }
    }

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
    public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX,
                             float velocityY) {
    }

    @Override
    public void onChartScale(MotionEvent me, float scaleX, float scaleY) {

    }

    @Override
    public void onChartTranslate(MotionEvent me, float dX, float dY) {
    }

    protected void onInvisible() {
    }

    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
    }

    @Override
    public void onNothingSelected() {

    }

    /**
     * 检测activity的有效性
     */
    private boolean activityIsAlive() {
        // Returns false for a missing, destroyed or finishing host; the handler uses this before
        // updating the chart or showing toasts.
        if (this.getActivity() == null || this.getActivity().isDestroyed()
                || this.getActivity().isFinishing())
            return false;
        return true;
    }
}
