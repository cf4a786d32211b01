/*
 * Shows a map screen where drivers see and post road-condition reports near their position.
 * Location fixes from the application's location service flow through LocationListener into
 * updateLocation. That moves the position marker and, on the first fix after each resume, starts a
 * five-minute poll. Each poll runs GetRoadConditionTask, and parseJson fills the shared list,
 * which update() redraws as markers. Tapping a marker opens a detail panel; picking a cell in the
 * report grid posts a new report through SetRoadConditionTask, which on success appends to the
 * same list. onPause stops the poll, cancels both tasks and detaches the location listener;
 * onResume reattaches it.
 */
package com.cyrelia.sei.lorry.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.cyrelia.sei.lorry.MyApplication;
import com.cyrelia.sei.lorry.R;
import com.cyrelia.sei.lorry.api.HttpWebService;
import com.cyrelia.sei.lorry.api.WebService;
import com.cyrelia.sei.lorry.api.WebServiceFactory;
import com.cyrelia.sei.lorry.bean.AsyncNetworkTask;
import com.cyrelia.sei.lorry.bean.AutoZoomAndLocation;
import com.cyrelia.sei.lorry.bean.IdName;
import com.cyrelia.sei.lorry.util.MapUtils;
import com.cyrelia.sei.lorry.util.NetworkUtils;
import com.cyrelia.sei.lorry.util.SpUtils;
import com.cyrelia.sei.lorry.util.TimeUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PintuActivity extends Activity implements OnClickListener {
    /**
     * Map controller, position overlay and one reused Toast, all set up in onCreate/initMapView
     * and used by every redraw and message.
     */
    private MapController mapController = null;
    private BDLocationListener locationListener;
    private MyLocationOverlay myLocationOverlay = null;
    private Toast toast = null;
    String userId;
    /**
     * Non-null exactly while the road-condition poll is scheduled; startTimerTask checks it to
     * start only one poll, and onPause cancels and clears it.
     */
    Timer timer;

    View naviBtn;
    View reportBtn;
    GridView reportGridView;
    View centerView;
    MapView mapView;
    /**
     * Marker overlay built lazily by update(); the field item is the separate highlight marker
     * that update() keeps across redraws.
     */
    BikeOverlay mo;
    BikeOverlayItem item;
    GetRoadConditionTask getRoadTask;
    SetRoadConditionTask setRoadTask;
    /**
     * Reports currently drawn; parseJson replaces its contents and a successful upload appends to
     * it, and update() draws from it.
     */
    List<RoadCondition> list;
    /**
     * Address text of the latest fix, sent with each upload; null until updateLocation has run.
     */
    String myAddr;
    String TAG = "TAG";

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Back closes the detail panel first and consumes the key; only when the panel is absent
        // or hidden does Back reach the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && centerView != null
                && centerView.getVisibility() == View.VISIBLE) {
            result = true;
            centerView.setVisibility(View.GONE);
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pintu);
        // Read here and read again in onClick, so a login finished on another screen is noticed on
        // the next report tap.
        userId = new SpUtils().getString(getApplicationContext(),
                "key_user_id", "");
        locationListener = new LocationListener();
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        naviBtn = findViewById(R.id.pintu_navi_view);
        reportBtn = findViewById(R.id.pintu_report_view);
        naviBtn.setOnClickListener(this);
        reportBtn.setOnClickListener(this);
        setBack();
        // The grid is built before the map; both need the views from setContentView above.
        initReportView();
        initMapView();
    }

    private void setBack() {
        findViewById(R.id.back).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
    }

    /**
     * Grid position p becomes condition code p + 1 in OnReportClick, so the add order here must
     * follow codes 1 to 6 in getRoadImgText.
     */
    void initReportView() {
        reportGridView = (GridView) findViewById(R.id.pintu_report_gridview);
        reportGridView.setNumColumns(3);
        List<IdName> list = new ArrayList<IdName>();
        list.add(new IdName(R.drawable.add1, getRoadImgText(1).text));
        list.add(new IdName(R.drawable.add2, getRoadImgText(2).text));
        list.add(new IdName(R.drawable.add3, getRoadImgText(3).text));
        list.add(new IdName(R.drawable.add4, getRoadImgText(4).text));
        list.add(new IdName(R.drawable.add5, getRoadImgText(5).text));
        list.add(new IdName(R.drawable.add6, getRoadImgText(6).text));
        GridViewAdapter adapter = new GridViewAdapter(list);
        reportGridView.setAdapter(adapter);
        reportGridView.setOnItemClickListener(new OnReportClick());
    }

    @Override
    protected void onStop() {
        // Closes the report grid so it is not left open when the screen comes back.
        hideDialog();
        super.onStop();
    }

    void hideDialog() {
        if (reportGridView != null && reportGridView.getVisibility() == View.VISIBLE) {
            reportGridView.setVisibility(View.GONE);
        }
    }

    /**
     * Toggles the report grid and scales it from or to its centre over 200 ms; visibility changes
     * at once and the animation plays on top.
     */
    void switchDialog() {
        if (reportGridView != null) {
            ScaleAnimation anim = null;
            if (reportGridView.getVisibility() == View.GONE) {
                reportGridView.setVisibility(View.VISIBLE);
               anim = new ScaleAnimation(0, 1, 0, 1,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                        0.5f);
            } else {
                reportGridView.setVisibility(View.GONE);
                anim = new ScaleAnimation(1, 0, 1, 0,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                        0.5f);
            }
            anim.setDuration(200);
            anim.setFillAfter(false);
            reportGridView.startAnimation(anim);
        }

    }

    private void initMapView() {
        mapView = (MapView) findViewById(R.id.map_view);
        mapView.setLongClickable(true);
        mapView.setBuiltInZoomControls(true);
        mapController = mapView.getController();
        // Starts at the deepest zoom; update() later widens the view to fit the markers.
        mapController.setZoom(mapView.getMaxZoomLevel());
        mapController.enableClick(true);
        // Depends on the child order inside MapView: child 2 is cast to ZoomControls and child 1
        // is removed, so a map library that lays out its children differently would break these
        // lines.
        ZoomControls zoomCtrlView = (ZoomControls) mapView.getChildAt(2);
        zoomCtrlView.setPadding(0, 0, 0, 150);
        mapView.removeViewAt(1);
        myLocationOverlay = new MyLocationOverlay(mapView);
        myLocationOverlay.enableCompass();
        mapView.getOverlays().add(myLocationOverlay);
        // Uses the last fix the application already holds so the map can be placed before this
        // screen's own listener reports anything.
        BDLocation location = MyApplication.getLastKnownLocation();
        if (location == null) {
            showToast("暂无法定位您的位置！");
        } else {
            LocationData ld = new LocationData();
            ld.latitude = location.getLatitude();
            ld.longitude = location.getLongitude();
            ld.accuracy = location.getRadius();
            ld.direction = location.getDerect();
            myLocationOverlay.setData(ld);
            GeoPoint gp = MapUtils.newGeoPoint(location.getLatitude(), location.getLongitude());
            mapController.setCenter(gp);
        }
        // Tapping bare map closes the report grid.
        mapView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                hideDialog();
            }
        });
        mapView.refresh();
    }

    private void showToast(String msg) {
        // Before Ice Cream Sandwich the shared toast is cancelled before new text is set; on any
        // version one Toast object is reused, so a new message replaces the one on screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            toast.cancel();
        }
        toast.setText(msg);
        toast.show();
    }

    private void updateLocation(BDLocation location) {
        if (location != null) {
            // No overlay data means this is the first fix the overlay has seen, so the map is also
            // centred on it; later fixes only move the marker.
            LocationData ld = myLocationOverlay.getMyLocation();
            if (ld == null) {
                ld = new LocationData();
                GeoPoint gp = MapUtils.newGeoPoint(location.getLatitude(), location.getLongitude());
                mapController.setCenter(gp);
            }
            ld.latitude = location.getLatitude();
            ld.longitude = location.getLongitude();
            ld.accuracy = location.getRadius();
            ld.direction = location.getDerect();
            myLocationOverlay.setData(ld);
            myAddr = location.getAddrStr();
            mapView.refresh();
            // Called on every fix but only the first one after each resume schedules the poll,
            // because startTimerTask returns while timer is set.
            startTimerTask();
        }
    }

    private void startTimerTask() {
        if (timer == null) {
            timer = new Timer();
            // Runs right away, then every 5 * 60 * 1000 ms, which is five minutes, on the Timer's
            // thread; each run reads the overlay's current position, so the query follows the
            // user.
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    getRoadTask = new GetRoadConditionTask(PintuActivity.this,
                            myLocationOverlay.getMyLocation().latitude,
                            myLocationOverlay.getMyLocation().longitude);
                    getRoadTask.showNetworkSetting(false);
                    getRoadTask.execute();
                }
            }, 0, 5 * 60 * 1000);
        }
    }

    /**
     * Expects a JSON array of objects with keys lat, long, state, time, address, touxiang and
     * nickname; a missing key throws JSONException and the catch below shows an error toast.
     */
    private void parseJson(String json) {
        try {
            JSONArray array = new JSONArray(json);
            if (list == null) {
                list = new ArrayList<RoadCondition>();
            }
            // The old reports are dropped before parsing, so the list always holds one server
            // response.
            list.clear();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                RoadCondition condition = new RoadCondition();
                condition.latitude = object.getDouble("lat");
                condition.longitude = object.getDouble("long");
                condition.condition = object.getInt("state");
                condition.time = object.getString("time");
                condition.addr = object.getString("address");
                condition.image = object.getString("touxiang");
                condition.nickName = object.getString("nickname");
                LocationData ld = myLocationOverlay.getMyLocation();
                // Distance from the user's current overlay position, later shown by
                // RoadCondition.getDis.
                condition.dis = MapUtils.getDistance(condition.latitude,
                        condition.longitude, ld.latitude, ld.longitude);
                list.add(condition);
            }
            // An empty array leaves the markers from the last redraw on the map, since update() is
            // not called.
            if (list.size() > 0) {
                update();
            }
        } catch (JSONException e) {
            Log.d(TAG, e.getMessage());
            showToast("数据异常");
            e.printStackTrace();
        }
    }

    private void update() {
        // The marker overlay is created once and reused across refreshes. addItem appends to both
        // the superclass and the local items list; the markers of the last refresh are removed
        // below before the list is added again.
        if (mo == null) {
            mo = new BikeOverlay(null, mapView);
        }
        // Because && binds tighter than ||, this goes on if a fetch task exists, is not cancelled
        // and the activity is not finishing, or if an upload task exists and is not cancelled;
        // otherwise nothing is redrawn.
        if (!(!isFinishing() && getRoadTask != null && !getRoadTask.isCancelled()
                || setRoadTask != null && !setRoadTask.isCancelled())) {
            return;
        }
        if (mapView != null && !mapView.getOverlays().isEmpty()) {
            // All overlays are removed, including the position overlay, which is added back below
            // only when it has data.
            mapView.getOverlays().clear();
        }
        LocationData ld = myLocationOverlay.getMyLocation();

        // Collects every point that must stay in view: the user's position first, then each
        // report.
        AutoZoomAndLocation.In in = new AutoZoomAndLocation.In();

        if (ld != null) {
            mapView.getOverlays().add(myLocationOverlay);
            in.points.add(MapUtils.newGeoPoint(ld.latitude, ld.longitude));
        }
        mapView.refresh();
        // Every earlier marker goes, except the highlight item of updateSelected.
        for (BikeOverlayItem old : new ArrayList<BikeOverlayItem>(mo.items)) {
            if (old != item) {
                mo.removeItem(old);
            }
        }
        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                RoadCondition pointItem = list.get(i);
                // This local item shadows the field of the same name, so the highlight marker kept
                // above is not touched.
                BikeOverlayItem item = new BikeOverlayItem(
                        MapUtils.newGeoPoint(pointItem.latitude, pointItem.longitude),
                        "item", "item");
                item.setRoadCondition(pointItem);
                item.setMarker(getResources().getDrawable(
                        getRoadImgText(pointItem.condition).smallImgId));
                mo.addItem(item);
                in.points.add(MapUtils.newGeoPoint(pointItem.latitude, pointItem.longitude));
            }
            mapView.getOverlays().add(mo);
            if (in.points.size() > 0) {
                // Turns the collected points into a centre and latitude/longitude spans, so the
                // map shows the user and all reports together.
                AutoZoomAndLocation.Out out = MapUtils.autoZoomAndLocation(in);
                mapController.setCenter(out.center);
                mapController.zoomToSpan(out.latitudeSpanE6, out.longitudeSpanE6);
                mapView.refresh();
            }


            mapView.refresh();
        }
    }

    /**
     * Needs mo to exist, so update() must have run first. The first call adds a highlight marker
     * with the pintu_center image; later calls only attach the new report to it and ask the
     * overlay to redraw it.
     */
    private void updateSelected(RoadCondition selected) {
        mapController.animateTo(selected.getGeoPoint());
        if (item == null) {
            item = new BikeOverlayItem(
                    MapUtils.newGeoPoint(selected.latitude, selected.longitude),
                    "item", "item");
            item.setRoadCondition(selected);
            item.setMarker(getResources().getDrawable(R.drawable.pintu_center));
            mo.addItem(item);
        } else {
            item.setRoadCondition(selected);
            mo.updateItem(item);
        }
        mapView.refresh();
    }

    /**
     * Shows one cell per IdName, taking its drawable id and label; a fresh view is inflated for
     * every position rather than reusing convertView.
     */
    class GridViewAdapter extends BaseAdapter {
        List<IdName> list;

        public GridViewAdapter(List<IdName> list) {
            super();
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            IdName item = list.get(position);
            View view = LayoutInflater.from(PintuActivity.this).inflate(
                    R.layout.report_item, null);
            ImageView logo = (ImageView) view.findViewById(R.id.report_img);
            TextView text = (TextView) view.findViewById(R.id.report_txt);
            logo.setImageResource(item.getId());
            text.setText(item.getName());
            return view;
        }

    }

    /**
     * Maps a condition code to its grid image, map-marker image and label. Codes 1 to 6 each have
     * their own set; any other code falls back to the images and label of code 1 while id keeps
     * the given value, e.g. 9 gives id 9 with add1 and add_s1.
     */
    private RoadImgText getRoadImgText(int condition) {
        RoadImgText item = new RoadImgText();
        Log.d(TAG, "condition=" + condition);
        item.id = condition;
        switch (condition) {
            case 1:
                item.bigImgId = R.drawable.add1;
                item.smallImgId = R.drawable.add_s1;
                item.text = "事故";
                break;
            case 2:
                item.bigImgId = R.drawable.add2;
                item.smallImgId = R.drawable.add_s2;
                item.text = "拥堵";
                break;
            case 3:
                item.bigImgId = R.drawable.add3;
                item.smallImgId = R.drawable.add_s3;
                item.text = "管制";
                break;
            case 4:
                item.bigImgId = R.drawable.add4;
                item.smallImgId = R.drawable.add_s4;
                item.text = "施工";
                break;
            case 5:
                item.bigImgId = R.drawable.add5;
                item.smallImgId = R.drawable.add_s5;
                item.text = "执法";
                break;
            case 6:
                item.bigImgId = R.drawable.add6;
                item.smallImgId = R.drawable.add_s6;
                item.text = "我在这";
                break;
            default:
                item.bigImgId = R.drawable.add1;
                item.smallImgId = R.drawable.add_s1;
                item.text = "事故";
        }
        return item;
    }

    /**
     * bigImgId is used in the grid and detail panel, smallImgId for markers on the map.
     */
    class RoadImgText {
        int bigImgId;
        int smallImgId;
        String text;
        int id;
    }

    class OnReportClick implements OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int pos,
                                long id) {
            Log.d(TAG, "position=" + pos);
            // The grid is open when a cell is tapped, so this closes it.
            switchDialog();
            // Example: tapping the third cell gives pos 2 and uploads condition 3. Coordinates
            // come from the position overlay, and myAddr from the last fix.
            setRoadTask = new SetRoadConditionTask(PintuActivity.this,
                    myLocationOverlay.getMyLocation().latitude, myLocationOverlay
                    .getMyLocation().longitude, pos + 1, myAddr);
            setRoadTask.showProgressDialog("正在上报路况");
            setRoadTask.execute();
        }

    }

    /**
     * Fills and shows the detail panel for a tapped report. Contents are written only when the
     * panel is hidden; a tap while it is showing leaves the earlier details in place.
     */
    private void setCenterView(final RoadCondition condition) {
        if (centerView == null) {
            centerView = findViewById(R.id.pintu_center);
        }
        // The close control takes the highlight marker off the map, clears the field so
        // updateSelected builds a new one, and hides the panel.
        findViewById(R.id.pintu_selected_downview).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (mapView != null && mo != null && item != null) {
                    mo.removeItem(item);
                    mapView.refresh();
                    item = null;
                }
                centerView.setVisibility(View.GONE);
            }
        });
        if (centerView.getVisibility() == View.GONE) {
            centerView.setVisibility(View.VISIBLE);
            ImageView img = (ImageView) findViewById(R.id.pintu_selected_img);
            img.setImageResource(getRoadImgText(condition.condition).bigImgId);
            TextView name = (TextView) findViewById(R.id.pintu_selected_name);
            name.setText(getRoadImgText(condition.condition).text);
            TextView dis = (TextView) findViewById(R.id.pintu_selected_dis);
            dis.setText(condition.getDis());
            TextView time = (TextView) findViewById(R.id.pintu_selected_time);
            // The report's time string is parsed and shown as time elapsed relative to now.
            time.setText(TimeUtils.getTimeDiff(TimeUtils
                    .getTimeDate(condition.time)));
            TextView addr = (TextView) findViewById(R.id.pintu_selected_addr);
            if (!TextUtils.isEmpty(condition.addr)) {
                addr.setVisibility(View.VISIBLE);
                addr.setText(condition.getAddr());
            } else {
                addr.setVisibility(View.GONE);
            }
            TextView nickName = (TextView) findViewById(R.id.pintu_selected_nick);
            if (!TextUtils.isEmpty(condition.nickName)) {
                nickName.setVisibility(View.VISIBLE);
                nickName.setText(condition.nickName);
            } else {
                nickName.setVisibility(View.GONE);
            }
            ImageView touxiang = (ImageView) findViewById(R.id.pintu_selected_touxiang);
            if (!TextUtils.isEmpty(condition.image)) {
                // The avatar view stays as it was until the download ends; GetImage shows it only
                // when a bitmap arrives.
                new GetImage(this, condition.image, touxiang).execute();
            } else {
                touxiang.setVisibility(View.GONE);
            }

        }

    }

    /**
     * One report: position, condition code 1 to 6, time text, avatar file name, address, nickname
     * and distance from the user.
     */
    class RoadCondition {
        double latitude;
        double longitude;
        String time;
        String image;
        String addr;
        String nickName;
        int condition;
        double dis;

        String getAddr() {
            return "地点：" + addr;
        }

        String getDis() {
            // Divides dis by 1000 and keeps one decimal, so a dis of 2400 is shown as 2.4 between
            // the distance prefix and unit labels.
            return String.format("%s%.1f%s", "距离：", dis / 1000, "公里");
        }

        GeoPoint getGeoPoint() {
            return MapUtils.newGeoPoint(latitude, longitude);
        }
    }

    /**
     * Marker that carries its report, so a tap can show the report's details.
     */
    class BikeOverlayItem extends OverlayItem {
        private RoadCondition roadCondition = null;

        public BikeOverlayItem(GeoPoint point, String title, String snippet) {
            super(point, title, snippet);
        }

        public RoadCondition getRoadCondition() {
            return roadCondition;
        }

        public void setRoadCondition(RoadCondition condition) {
            roadCondition = condition;
        }
    }

    /**
     * Keeps its own items list beside the superclass state; createItem and size read from that
     * list, so every change must go through addItem and removeItem below.
     */
    class BikeOverlay extends ItemizedOverlay<BikeOverlayItem> {
        private List<BikeOverlayItem> items = new ArrayList<BikeOverlayItem>();

        public BikeOverlay(Drawable arg0, MapView arg1) {
            super(arg0, arg1);
        }

        @Override
        protected boolean onTap(int index) {
            hideDialog();
            // The index from the superclass matches the local items list, because addItem always
            // appends to both in the same call and removeItem removes from both.
            RoadCondition selectedCondition = items.get(index).getRoadCondition();
            if (mapController != null) {
                Log.d(TAG, "tap==" + index);
                // Zooms back to the deepest level and centres on the tapped report before opening
                // its panel.
                mapController.setZoom(mapView.getMaxZoomLevel());
                mapController.animateTo(selectedCondition.getGeoPoint());
                setCenterView(selectedCondition);
            }
            super.onTap(index);
            // Returns false so the tap is not reported as consumed.
            return false;
        }

        @Override
        public boolean onTap(GeoPoint pt, MapView mapView) {
            // Taps away from a marker are passed to the superclass and also reported as not
            // consumed.
            super.onTap(pt, mapView);
            return false;
        }

        @Override
        protected BikeOverlayItem createItem(int i) {
            return items.get(i);
        }

        @Override
        public int size() {
            return items.size();
        }

        public void addItem(BikeOverlayItem item) {
            super.addItem(item);
            items.add(item);
        }

        public void removeItem(BikeOverlayItem item) {
            super.removeItem(item);
            items.remove(item);
        }

    }

    /**
     * Sends each location fix to updateLocation; the POI callback does nothing.
     */
    public class LocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            updateLocation(location);
        }

        public void onReceivePoi(BDLocation arg0) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        mapView.onResume();
        // The listener is registered before location starts, and onPause undoes both in the
        // reverse order.
        MyApplication.getInstance().registerLocationListener(locationListener);
        MyApplication.startLocation();
    }

    @Override
    protected void onPause() {
        // Stopping the poll and cancelling both tasks here means a resumed screen starts a fresh
        // poll on its next fix; update() also checks these tasks before drawing.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (getRoadTask != null) {
            getRoadTask.cancel(true);
            getRoadTask = null;
        }
        if (setRoadTask != null) {
            setRoadTask.cancel(true);
            setRoadTask = null;
        }
        Log.d(TAG, "onPause...");
        MyApplication.stopLocation();
        MyApplication.getInstance().unregisterLocationListener(locationListener);
        mapView.onPause();
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The map view keeps its own state, so it must get the bundle in both directions.
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mapView.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onClick(View arg0) {
        Intent intent = new Intent();
        BDLocation myLocation = MyApplication.getLastKnownLocation();
        switch (arg0.getId()) {
            case R.id.pintu_navi_view:
                // A fix counts only when latitude and longitude are both above zero; a fix at 0,0
                // or with a negative value shows the no-position toast.
                if (myLocation != null && !(myLocation.getLatitude() <= 0) && !(myLocation.getLongitude() <= 0)) {
                    intent.setClass(PintuActivity.this, NaviInputActivity.class);
                    // Passes this class name under key_activity_name to the navigation input
                    // screen.
                    intent.putExtra("key_activity_name",
                            PintuActivity.class.getName());
                    startActivity(intent);
                } else {
                    showToast("暂无法定位您的位置！");
                }
                break;
            case R.id.pintu_report_view:
                userId = new SpUtils().getString(getApplicationContext(),
                        "key_user_id", "");
                // With no stored user id the login screen opens and the grid stays closed.
                if (TextUtils.isEmpty(userId)) {
                    startActivity(new Intent(PintuActivity.this, LoginActivity.class));
                    Toast.makeText(PintuActivity.this, R.string.login_toast, Toast.LENGTH_LONG).show();
                } else {
                    if (myLocation != null && !(myLocation.getLatitude() <= 0) && !(myLocation.getLongitude() <= 0)) {
                        switchDialog();
                    } else {
                        showToast("暂无法定位您的位置！");
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fetches the reports near the given point; the reply text goes to parseJson.
     */
    class GetRoadConditionTask extends AsyncNetworkTask<String> {
        double latitide;
        double longitude;

        public GetRoadConditionTask(Activity context, double latitide,
                                    double longitude) {
            super(context);
            this.latitide = latitide;
            this.longitude = longitude;
        }

        @Override
        protected String doNetworkTask() {
            WebService ws = WebServiceFactory.getWebService();
            return ws.getRoadCondition(latitide, longitude);
        }

        @Override
        protected void handleResult(String result) {
            // An empty or null reply, or a finishing activity, shows the network-error toast and
            // skips parsing.
            if (PintuActivity.this.isFinishing() || result == null || result.equals("")) {
                Toast.makeText(PintuActivity.this, "网络异常", Toast.LENGTH_LONG)
                        .show();
                return;
            }
            Log.d(TAG, result);
            parseJson(result);
        }

    }

    class GetImage extends AsyncNetworkTask<Bitmap> {
        String url;
        ImageView iv;

        public GetImage(Activity context, String url, ImageView iv) {
            super(context);
            this.url = url;
            this.iv = iv;
        }

        @Override
        protected Bitmap doNetworkTask() {
            // The avatar is loaded from the server's images/ path followed by the file name from
            // the report.
            return NetworkUtils.getBitmap(HttpWebService.SERVER + "images/"
                    + url);
        }

        @Override
        protected void handleResult(Bitmap result) {
            if (result != null) {
                iv.setVisibility(View.VISIBLE);
                iv.setImageBitmap(result);
            } else {
                showToast("网络异常");
            }
        }

    }

    /**
     * Posts one report. The user id is read from preferences when the task is built, not when it
     * runs.
     */
    class SetRoadConditionTask extends AsyncNetworkTask<String> {
        double latitude;
        double longitude;
        int condition;
        String addr;
        String userId;

        public SetRoadConditionTask(Activity context, double latitude,
                                    double longitude, int condition, String addr) {
            super(context);
            userId = new SpUtils().getString(context,
                    "key_user_id", "");
            this.latitude = latitude;
            this.longitude = longitude;
            this.condition = condition;
            this.addr = addr;
        }

        @Override
        protected String doNetworkTask() {
            WebService ws = WebServiceFactory.getWebService();
            return ws.uploadRoadConditon(userId, latitude, longitude,
                    condition, addr);
        }

        @Override
        protected void handleResult(String result) {
            if (PintuActivity.this.isFinishing() || result == null || result.equals("")) {
                Toast.makeText(PintuActivity.this, "网络异常", Toast.LENGTH_LONG)
                        .show();
                return;
            }
            try {
                Log.d(TAG, result);
                // The reply is trimmed and read as an integer; 1 means the report was accepted.
                // Any text that is not a number throws and lands in the catch below with the
                // data-error toast.
                int flag = Integer.parseInt(result.trim());
                if (flag == 1) {
                    if (list == null) {
                        list = new ArrayList<RoadCondition>();
                    }
                    // The accepted report is drawn at once from local values, with a fixed
                    // nickname and the current time, without waiting for the next poll.
                    RoadCondition con = new RoadCondition();
                    con.latitude = latitude;
                    con.longitude = longitude;
                    con.condition = condition;
                    con.nickName = "我";
                    con.addr = addr;
                    LocationData ld = myLocationOverlay.getMyLocation();
                    con.dis = MapUtils.getDistance(latitude, longitude,
                            ld.latitude, ld.longitude);
                    con.time = TimeUtils.getCurrentTime();
                    list.add(con);
                    // update() goes ahead here because setRoadTask is this live task.
                    update();
                } else {
                    showToast("上传失败");
                }
            } catch (Exception e) {
                Toast.makeText(PintuActivity.this, "数据异常", Toast.LENGTH_LONG)
                        .show();
                Log.d(TAG, "error:" + e.getMessage());
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the map view's resources after the activity is destroyed.
        mapView.destroy();
    }
}
