/*
 * Lets the user pick a point on a Google map and a distance, then writes both into the search
 * filter for the filter type passed in the intent. onCreate loads a working filter, sets up the
 * views and creates the Places client. The map arrives later through onMapReady, which places a
 * fixed marker at the user's own location and a draggable pin. The pin's position is kept in
 * selectedLatLng, which changes on map taps, pin drags, the translate and clear buttons, and the
 * LocationHolder events posted after a search result or history entry is chosen. Tapping explore
 * saves selectedLatLng and the distance into the filter, posts a Stub event and closes the screen.
 * Picked places are stored locally under the key "prediction" as a history list, newest first.
 */
package com.altavel.dating.bbw.wink.presentation.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.OnPermissionCallback;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.model.AutoComplete;
import com.altavel.dating.bbw.wink.model.SearchFilter;
import com.altavel.dating.bbw.wink.data.LocationHolder;
import com.altavel.dating.bbw.wink.data.Stub;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;
import com.altavel.dating.bbw.wink.ui.adapter.AddressAdapter;
import com.altavel.dating.bbw.wink.ui.adapter.HistoryAdapter;
import com.altavel.dating.bbw.wink.tool.AnalyticsLogger;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.ClickThrottle;
import com.altavel.dating.bbw.wink.tool.KeyboardUtils;
import com.altavel.dating.bbw.wink.tool.PreferenceStore;
import com.altavel.dating.bbw.wink.tool.ToastUtils;
import com.altavel.dating.bbw.wink.tool.WindowUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 地图：选点功能
 * <p>
 * 搜索历史：保存到本地
 */
public class MapActivity extends BaseActivity implements View.OnClickListener, OnMapReadyCallback, SeekBar.OnSeekBarChangeListener {

    /**
     * Set only in onMapReady, so it stays null until the map has loaded; onLocation checks for
     * that.
     */
    private GoogleMap googleMap;
    private PlacesClient placesClient;
    /**
     * Created once in onCreate and reused for every autocomplete request made from this screen.
     */
    private AutocompleteSessionToken sessionToken;
    /**
     * Working filter, taken from getSearchFilter(filterType).clone(). Changes to distance,
     * latitude and longitude reach storage only through saveSearchFilter in the two explore
     * handlers.
     */
    private SearchFilter filter;
    // Adapter
    private final AddressAdapter addressAdapter = new AddressAdapter();

    private final HistoryAdapter historyAdapter = new HistoryAdapter();

    private EditText searchEdit;
    private TextView exploreText;
    private AppCompatSeekBar distanceSeekBar;
    private TextView distanceText;
    private TextView cancelButton;
    private TextView clearButton;
    private ImageView translateButton;
    private LinearLayout exploreVipContainer;

    private RelativeLayout exploreLayout;
    private RelativeLayout exploreVipLayout;

    private ProgressBar progressBar;
    private ImageView backButton;
    private ImageView searchIcon;
    private ImageView exploreIcon;
    private RecyclerView searchResultsList;
    private RecyclerView historyList;
    private RelativeLayout recyclerContainer;
    // 地图类传值
    private String filterType;
    /**
     * The single draggable pin. Every code path that moves it removes the old marker first, so at
     * most one pin exists. The user-location marker added in moveToMyLocation is not held here, so
     * it stays on the map.
     */
    private Marker marker = null;
    private SupportMapFragment mapFragment;
    private View viewButton;
    /**
     * Used only to delay keyboard searches; its callbacks run on the thread that created the
     * activity.
     */
    private final Handler handler = new Handler();// 发消息给主线程
    /**
     * Search history, newest first. It is replaced from PreferenceStore each time the search box
     * gains focus, and saved back after each pick.
     */
    private List<AutoComplete> predictions = new ArrayList<>();
    /**
     * The point that explore saves. moveToMyLocation and initViews read a latitude of 0 as "no
     * point chosen", and the clear button sets this field to (0,0).
     */
    private LatLng selectedLatLng;

    /**
     * @param map googleMaps
     */
    private void requestLocationPermission(GoogleMap map) {
        // The callback's b() calls moveToMyLocation only when isAllGranted is true. a() passes the
        // permissions to AppHelper.handleDeniedPermissions only when isNeverAsk is true. Any other
        // refusal leaves the map without the location markers.
        XXPermissions.with(MapActivity.this)
                .permission(Manifest.permission.ACCESS_FINE_LOCATION)
                .permission(Manifest.permission.ACCESS_COARSE_LOCATION)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onDenied(List<String> permissions, boolean isNeverAsk) {
                        if (isNeverAsk) {
                            AppHelper.showOptionsDialog(permissions, "location");
                        }
                    }

                    @Override
                    public void onGranted(List<String> permissions, boolean isAllGranted) {
                        if (isAllGranted) {
                            moveToMyLocation(map);// 权限申请成功
                        }
                    }
                });
    }

    /**
     * 显示当前位置
     *
     * @param isTranslate 是否要添加图标
     */
    private void showCurrentLocation(boolean isTranslate) {
        // If no last location is stored, or the map has not loaded yet, the camera, pin and
        // selectedLatLng are left unchanged, and only the button visibility below is updated.
        // With isTranslate true (translate button), the camera moves to the device at zoom 15 and
        // the pin is re-created there. With false (clear button), the pin is removed and
        // selectedLatLng becomes (0,0).
        Location location = BBWinkApp.getLocationService().currentLocation();
        if (location != null && googleMap != null) {
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.move_location);
            if (marker != null) {
                marker.remove();
                marker = null;
            }
            if (!isTranslate) {
                selectedLatLng = new LatLng(0, 0);
            }

            if (marker == null && isTranslate) {
                selectedLatLng = latLng;
                marker = googleMap.addMarker(new MarkerOptions().draggable(true).icon(BitmapDescriptorFactory.fromBitmap(icon)).position(latLng));
            }
        }
        // For "search_preference", the plain explore button replaces the VIP container after this
        // call. For any other filter type, only the clear button is hidden.
        if (filterType.equals("search_preference")) {
            exploreLayout.setVisibility(View.VISIBLE);
            exploreVipContainer.setVisibility(View.GONE);
        } else {
            clearButton.setVisibility(View.GONE);
        }
    }

    /**
     * 获取地址经纬度
     *
     * @param prediction Google地址
     */
    private void fetchPlace(AutocompletePrediction prediction) {
        // Only the id, name and coordinates are requested. onPlaceFetched uses just the
        // coordinates, together with the prediction's own texts.
        List<Place.Field> placeFields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG);

        FetchPlaceRequest fetchPlaceRequest = FetchPlaceRequest.newInstance(prediction.getPlaceId(), placeFields);

        // Runs asynchronously. Listeners added without an executor run on the main thread, so
        // onPlaceFetched can post events and touch state directly.
        placesClient.fetchPlace(fetchPlaceRequest)
                .addOnSuccessListener(response -> onPlaceFetched(prediction, response))
                .addOnFailureListener(exception -> {
                    if (exception instanceof ApiException) {
                        ApiException apiException = (ApiException) exception;
                        int statusCode = apiException.getStatusCode();
                    }
                });
    }

    /**
     * 按关键字搜索谷歌地址
     *
     * @param autocompletePrediction 搜索关键字
     */
    private void searchAddress(String autocompletePrediction) {
        RectangularBounds bounds = RectangularBounds.newInstance(new LatLng(-90, 180), new LatLng(90, -180));
        // Results are limited to the "geocode" type and tied to the session token. Success goes to
        // onPredictionsFound and failure to onSearchFailed; both hide the spinner and restore the
        // search icon.
        FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                .setSessionToken(sessionToken)
                .setQuery(autocompletePrediction).setTypesFilter(Arrays.asList("geocode"))
                .build();
        placesClient.findAutocompletePredictions(request)
                .addOnSuccessListener(response -> onPredictionsFound(response))
                .addOnFailureListener(exception -> onSearchFailed(exception));
    }

    /**
     * 根据经纬度 显示图标
     */
    @SuppressLint("MissingPermission")
    private void moveToMyLocation(GoogleMap map) {
//      获取经纬度，图标
        Location location = BBWinkApp.getLocationService().currentLocation();
        // With no stored location, neither the user marker nor the pin is placed.
        if (location != null) {
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            // A latitude of 0 means no point has been saved, so the device position becomes the
            // selected point. Example: a filter at (0,0) with the device at (51.5,-0.1) gives
            // selectedLatLng (51.5,-0.1), while a saved point at (40.7,-74.0) is kept.
            if (selectedLatLng.latitude == 0) {
                selectedLatLng = latLng;
            }
            // The built-in location layer and its button are switched off; the device is shown
            // instead by the fixed marker added below.
            map.setMyLocationEnabled(false);
            //设置googlemap的定位按钮是否显示在右下方
            map.getUiSettings().setMyLocationButtonEnabled(false);
            Bitmap icon = ((BitmapDrawable) getResources().getDrawable(R.mipmap.location_me)).getBitmap();
            Bitmap mutableBitmap = Bitmap.createScaledBitmap(icon, 85, 85, false);
            // The icon is scaled to 85 by 85 pixels. An anchor of 0.5, 0.65 puts the map position
            // at the horizontal centre, 65% of the way down the icon. The marker cannot be
            // dragged, and it is never removed.
            map.addMarker(new MarkerOptions().anchor(0.5f, 0.65f).draggable(false).icon(BitmapDescriptorFactory.fromBitmap(mutableBitmap)).position(latLng));
            // The camera centres on the selected point, not on the device, so a saved filter
            // location opens in view.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedLatLng, 15));
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.move_location);
            if (marker != null) {
                marker.remove();
                marker = null;
            }
            if (marker == null) {
                marker = map.addMarker(new MarkerOptions().draggable(true).icon(BitmapDescriptorFactory.fromBitmap(bitmap)).position(selectedLatLng));
            }
        }
    }

    // 设置搜索地址的适配器
    private void setupAddressList() {
        final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        searchResultsList.setLayoutManager(layoutManager);
        searchResultsList.setAdapter(addressAdapter);
        addressAdapter.setListener(new AddressAdapter.OnPredictionClickListener() {
            @Override
            public void onPredictionClick(AutocompletePrediction prediction) {
                // ClickThrottle drops rapid repeat taps, so a double tap does not send two place
                // fetches.
                if (ClickThrottle.isDebounced()) return;
                // 点击地址获取，经纬度
                fetchPlace(prediction);
            }
        });
    }

    // 设置历史记录的适配器
    private void setupHistoryList() {
        final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        historyList.setLayoutManager(layoutManager);
        historyList.setAdapter(historyAdapter);
        historyAdapter.setListener(new HistoryAdapter.OnHistoryClickListener() {
            @Override
            public void onHistoryClick(AutoComplete address) {
                // Moves the tapped entry to the front, first removing an equal entry so it is not
                // listed twice. It then saves the list and posts LocationHolder; onLocation in
                // this activity receives the event and moves the pin and camera.
                if (ClickThrottle.isDebounced()) return;
                if (predictions.contains(address)) {
                    predictions.remove(address);
                }
                predictions.add(0, address);
                PreferenceStore.saveList("prediction", predictions);// 保存到本地
                // 保存到本地 ，发个事件
                EventBus.getDefault().post(new LocationHolder(address.getLatLng()));
            }
        });
    }

    /**
     * Must run after onCreate has set filterType and filter, because the visibility branches and
     * the seek bar setup below read both.
     */
    private void initViews() {
        backButton = findViewById(R.id.back_map);
        translateButton = findViewById(R.id.translate);
        searchEdit = findViewById(R.id.search_ed);
        cancelButton = findViewById(R.id.cancel);
        searchResultsList = findViewById(R.id.recycler_view);
        historyList = findViewById(R.id.recycler_his);
        recyclerContainer = findViewById(R.id.recycler);
        viewButton = findViewById(R.id.view_btn);
        progressBar = findViewById(R.id.progressBar);
        searchIcon = findViewById(R.id.search_icon);
        clearButton = findViewById(R.id.clear);
        exploreLayout = findViewById(R.id.explore);
        exploreVipLayout = findViewById(R.id.explore_vip);
        exploreVipContainer = findViewById(R.id.exp_vip);
        exploreText = findViewById(R.id.tv_exp);
        exploreIcon = findViewById(R.id.im_exp);
        distanceText = findViewById(R.id.search_filter_distance_text);
        distanceSeekBar = findViewById(R.id.search_filter_distance_seekbar);
        // The listener is attached before setProgress is called below, so that initial call also
        // runs onProgressChanged. That call writes progress + 1 back into the filter's distance.
        distanceSeekBar.setOnSeekBarChangeListener(this);

        backButton.setOnClickListener(this);
        translateButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        exploreLayout.setOnClickListener(this);
        exploreVipLayout.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        // 拦截点击事件，防止穿透
        viewButton.setOnClickListener(v -> {
        });


        // For "search_preference", a VIP with no saved point and a distance at or outside 1 to 99
        // sees the plain explore button. Example: latitude 0 and distance 100. A VIP with a saved
        // point or a distance such as 30 gets the VIP container with clear. Non-VIP users always
        // get the plain button.
        if (filterType.equals("search_preference")) {
            if (UserProfileManager.getInstance().getUserInfo().isVip()) {
                if (filter.getLatitude() == 0 && (filter.getDistance() <= 0 || filter.getDistance() >= 100)) {
                    exploreLayout.setVisibility(View.VISIBLE);
                    exploreVipContainer.setVisibility(View.GONE);
                } else {
                    exploreLayout.setVisibility(View.GONE);
                    exploreVipContainer.setVisibility(View.VISIBLE);
                    clearButton.setVisibility(View.VISIBLE);
                    updateExploreButton();

                }
            } else {
                exploreLayout.setVisibility(View.VISIBLE);
                exploreVipContainer.setVisibility(View.GONE);
            }
        } else {
            // Other filter types always start with the VIP container. The clear button is added
            // only when a point or a distance between 1 and 99 is already saved.
            exploreLayout.setVisibility(View.GONE);
            exploreVipContainer.setVisibility(View.VISIBLE);
            updateExploreButton();
            if (filter.getLatitude() != 0 || (filter.getDistance() > 0 && filter.getDistance() < 100)) {
                exploreLayout.setVisibility(View.GONE);
                exploreVipContainer.setVisibility(View.VISIBLE);
                clearButton.setVisibility(View.VISIBLE);
                updateExploreButton();
            }
        }

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map loads asynchronously; onMapReady is called later.
        mapFragment.getMapAsync(this);
        // 获取地图经纬度
        selectedLatLng = new LatLng(filter.getLatitude(), filter.getLongitude());

        showDistance(filter.getDistance());
        // Progress is distance minus one, but never below 0. Distance 50 gives progress 49, which
        // onProgressChanged turns back into 50. Distance 100 gives 99, shown as ">100km".
        distanceSeekBar.setProgress(Math.max(filter.getDistance() - 1, 0));

        // 点击搜索框，获取本地地址保存集合，用于显示
        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // On gaining focus, the history is reloaded from storage and shown in place of the
                // search results, and the back button is swapped for cancel. Losing focus changes
                // nothing here.
                if (b) {
                    // 获取本地集合
                    predictions = PreferenceStore.loadList("prediction");
                    recyclerContainer.setVisibility(View.VISIBLE);
                    historyList.setVisibility(View.VISIBLE);
                    searchResultsList.setVisibility(View.GONE);
                    historyAdapter.setData(predictions);
                    cancelButton.setVisibility(View.VISIBLE);
                    backButton.setVisibility(View.GONE);
                }
            }
        });

        // 点击键盘搜索键，延迟搜索地址
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is handled. Returning false for other actions
                // leaves them to the default handling. An empty query only shows a toast.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String query = searchEdit.getText().toString().trim();
                    if (AppHelper.isEmptyValue(query)) {
                        ToastUtils.show(getResources().getString(R.string.search_for));
                        return true;
                    }
                    progressBar.setVisibility(View.VISIBLE);
                    searchIcon.setVisibility(View.GONE);

                    progressBar.setIndeterminate(true);
                    // 2.延迟发送请求
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(() -> runSearch(query), 300);// 延迟发送请求
                    KeyboardUtils.hide(MapActivity.this);
                    return true;
                }
                return false;
            }

            private void runSearch(String query) {
                // 2. 请求接口
                searchAddress(query);
            }
        });
    }

    /**
     * Builds a history entry from the prediction's primary and secondary text and the fetched
     * coordinates. If the list already holds ten, the last (oldest) entry is dropped first. Any
     * equal entry is then removed and the new one is put at index 0. Example: ten stored entries
     * plus a new place give the new place followed by the first nine. Finally it posts
     * LocationHolder, which onLocation handles to move the pin.
     */
    private void onPlaceFetched(AutocompletePrediction prediction, FetchPlaceResponse response) {
        Place place = response.getPlace();
        if (place == null) return;

        LatLng latLng = place.getLatLng();

        // 直接使用谷歌 映射到 AutoComplete 对象
        AutoComplete autoComplete = new AutoComplete(prediction.getPrimaryText(null).toString(), prediction.getSecondaryText(null).toString(), latLng);

        if (predictions.size() >= 10) {
            predictions.remove(predictions.size() - 1);
        }
        if (predictions.contains(autoComplete)) {
            predictions.remove(autoComplete);
        }
        predictions.add(0, autoComplete);
        PreferenceStore.saveList("prediction", predictions);
        EventBus.getDefault().post(new LocationHolder(latLng));
        Bundle bundle = new Bundle();
        bundle.putString("filterType", filterType + ",search address check");
        AnalyticsLogger.logEvent("MapFilter", bundle);
        Log.i("MapActivity", "Place found: " + place.getName() + "------" + place.getLatLng());
    }

    /**
     * Replaces the history view with the result list and stops the spinner. An empty response
     * simply shows an empty list.
     */
    private void onPredictionsFound(FindAutocompletePredictionsResponse responseList) {
        List<AutocompletePrediction> response = responseList.getAutocompletePredictions();
        historyList.setVisibility(View.GONE);
        searchResultsList.setVisibility(View.VISIBLE);
        Bundle bundle = new Bundle();
        bundle.putString("filterType", filterType + ",search address");
        AnalyticsLogger.logEvent("MapFilter", bundle);
        addressAdapter.setData(response);
        progressBar.setVisibility(View.GONE);
        searchIcon.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(false);
    }

    /**
     * Restores the search icon so another search can start. The error status is only logged.
     */
    private void onSearchFailed(Exception exception) {
        progressBar.setVisibility(View.GONE);
        searchIcon.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(false);
        if (exception instanceof ApiException) {
            ApiException apiException = (ApiException) exception;
            Log.e("MapActivity", "Place not found: " + apiException.getStatusCode());
        }
    }

    /**
     * Values of 100 or more show as ">100km", and others as the number followed by "km". Example:
     * 42 gives "42km" and 150 gives ">100km".
     */
    private void showDistance(int distance) {
        StringBuffer stringBuffer = new StringBuffer();
        if (distance >= 100) {
            stringBuffer.append(">");
            stringBuffer.append(100);
            stringBuffer.append("km");
        } else {
            stringBuffer.append(distance);
            stringBuffer.append("km");
        }
        distanceText.setText(stringBuffer.toString());
    }

    /**
     * VIP users get the green "Explore Here" style. Everyone else gets the yellow upgrade prompt,
     * and tapping that button opens the VIP page from onClick.
     */
    private void updateExploreButton() {
        boolean isVip = UserProfileManager.getInstance().getUserInfo().isVip();
        if (isVip) {
            setExploreStyle(1);
        } else {
            setExploreStyle(2);
        }
    }

    /**
     * Any value other than 1 selects the upgrade style.
     */
    private void setExploreStyle(int vipType) {
        switch (vipType) {
            case 1:
                exploreIcon.setBackgroundResource(R.drawable.green_btn);
                exploreText.setText("Explore Here");
                break;
            default:
                exploreIcon.setBackgroundResource(R.drawable.yellow_btn);
                exploreText.setText("Upgrade to Explore More");
                break;
        }
    }

    private void openVipPage() {
        AnalyticsLogger.logEvent("map_filter_vip", new Bundle());
        launchActivityWithTransition(this, VipActivity.class, 2);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_map:
                finishActivity();
                applySlideTransition();
                break;
            case R.id.translate:
                // Re-centres the pin on the device's last stored location.
                showCurrentLocation(true);
                break;
            case R.id.cancel:
                KeyboardUtils.hide(this);
                // Clearing the text and focus and hiding the list returns the screen to the plain
                // map view.
                searchEdit.setText("");
                searchEdit.clearFocus();
                recyclerContainer.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
                break;
            case R.id.clear:
                // Resets the distance to 100 (shown as ">100km", progress 99). It also removes the
                // pin and sets selectedLatLng to (0,0), so a following explore saves the "no
                // point" value.
                filter.setDistance(100);
                showDistance(100);
                distanceSeekBar.setProgress(99);
                showCurrentLocation(false);
                break;
            case R.id.explore_vip:
                Bundle bundle2 = new Bundle();
                bundle2.putString("filterType", filterType + ",explore_vip_btn");
                AnalyticsLogger.logEvent("MapFilter", bundle2);
                // Only VIP users save from this container; for everyone else it opens the VIP page
                // instead.
                if (UserProfileManager.getInstance().getUserInfo().isVip()) {
                    // Copies the selected point into the filter and saves it under filterType. It
                    // then posts Stub and closes the screen.
                    filter.setLongitude(selectedLatLng.longitude);
                    filter.setLatitude(selectedLatLng.latitude);
                    UserProfileManager.getInstance().saveSearchFilter(filterType, this.filter);
                    EventBus.getDefault().post(new Stub());
                    finishActivity();
                    applySlideTransition();
                } else {
                    openVipPage();
                }
                break;
            case R.id.explore:
                Bundle bundle = new Bundle();
                bundle.putString("filterType", filterType + ",explore_btn");
                AnalyticsLogger.logEvent("MapFilter", bundle);

                // This button saves without a VIP check. For non-VIP users, onResume has already
                // set the seek bar to 99, which sets the distance to 100 through
                // onProgressChanged.
                filter.setLongitude(selectedLatLng.longitude);
                filter.setLatitude(selectedLatLng.latitude);
                UserProfileManager.getInstance().saveSearchFilter(filterType, this.filter);
                EventBus.getDefault().post(new Stub());
                finishActivity();
                applySlideTransition();
                break;
            default:
                break;
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowUtil.setTransparentStatusBar(this);
        setContentView(R.layout.a_setting_map);

        // The guard prevents a second registration; onDestroy unregisters behind the same check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        AppHelper.markToMapShown();
        filterType = getIntent().getStringExtra("filterType");
        // Must be set before initViews, which reads both filterType and filter.
        this.filter = UserProfileManager.getInstance().getSearchFilter(filterType).clone();

        // Create a new PlacesClient instance
        placesClient = Places.createClient(this);
        // 使用会话令牌，合并自动完成请求以便计费
        sessionToken = AutocompleteSessionToken.newInstance();

        Bundle bundle = new Bundle();
        bundle.putString("filterType", filterType + ",init");
        AnalyticsLogger.logEvent("MapFilter", bundle);
        initViews();// 设置布局
        // 设置搜索地址的适配器
        setupAddressList();
        // 设置历史记录的适配器
        setupHistoryList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Runs on the main thread for each LocationHolder, including the events this activity posts
     * itself after a search or history pick. It closes the search UI and shows the VIP container
     * with clear. Once the map is loaded, it also makes the event's point the selected point and
     * moves the pin and camera there. Before the map loads, the event changes only the views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)// MAIN 主线程，POSTING 默认
    public void onLocation(LocationHolder event) {
        KeyboardUtils.hide(MapActivity.this);
        exploreVipContainer.setVisibility(View.VISIBLE);
        updateExploreButton();
        exploreLayout.setVisibility(View.GONE);
        if (clearButton.getVisibility() == View.GONE) {
            clearButton.setVisibility(View.VISIBLE);
        }
        recyclerContainer.setVisibility(View.GONE);
        searchEdit.setText("");
        searchEdit.clearFocus();
        cancelButton.setVisibility(View.GONE);
        backButton.setVisibility(View.VISIBLE);
        // 显示经纬度
        if (googleMap != null) {
            selectedLatLng = event.location;
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedLatLng, 15));
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.move_location);
            if (marker != null) {
                marker.remove();
                marker = null;
            }
            if (marker == null) {
                marker = googleMap.addMarker(new MarkerOptions().draggable(true).icon(BitmapDescriptorFactory.fromBitmap(bitmap)).position(event.location));
            }
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        // On API 23 and above, the location markers are placed at once if fine location is already
        // granted, or after the permission request succeeds. Below 23, runtime checks are not
        // used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                moveToMyLocation(map);// 权限申请成功
            } else {
                requestLocationPermission(map);
            }
        } else {// 6.0 以下
            moveToMyLocation(map);
        }
        // 移动图标
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // A tap makes the tapped point the selected point and re-creates the pin there. It
                // switches to the VIP container with clear, as onLocation does.
                exploreVipContainer.setVisibility(View.VISIBLE);
                updateExploreButton();
                exploreLayout.setVisibility(View.GONE);
                if (clearButton.getVisibility() == View.GONE) {
                    clearButton.setVisibility(View.VISIBLE);
                }
                Bundle bundle = new Bundle();
                bundle.putString("filterType", filterType + ",onMapClick");
                AnalyticsLogger.logEvent("MapFilter", bundle);
                selectedLatLng = latLng;
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
                Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.move_location);
                if (marker != null) {
                    marker.remove();
                    marker = null;
                }

                if (marker == null) {
                    marker = map.addMarker(new MarkerOptions().draggable(true).icon(BitmapDescriptorFactory.fromBitmap(icon)).position(latLng));
                }
            }
        });

        map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDrag(@NonNull Marker marker) {
            }

            @Override
            public void onMarkerDragEnd(@NonNull Marker marker) {
                Bundle bundle = new Bundle();
                bundle.putString("filterType", filterType + ",onMarkerDragEnd");
                AnalyticsLogger.logEvent("MapFilter", bundle);
                // Drag end is the only drag event used; the pin's final position becomes the
                // selected point. The marker parameter is the dragged one and shadows the field.
                selectedLatLng = new LatLng(marker.getPosition().latitude, marker.getPosition().longitude);
            }

            @Override
            public void onMarkerDragStart(@NonNull Marker marker) {
            }
        });
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // Progress i maps to distance i + 1, so progress 0 is 1 km and 99 is 100 (">100km"). This
        // also fires for setProgress calls, not only for drags. While clear is hidden, any
        // progress other than 99 or 100 switches to the VIP container and shows clear.
        filter.setDistance(i + 1);
        showDistance(i + 1);
        if (clearButton.getVisibility() == View.GONE) {
            if (i != 100 && i != 99) {
                exploreLayout.setVisibility(View.GONE);
                exploreVipContainer.setVisibility(View.VISIBLE);
                updateExploreButton();
                clearButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Non-VIP users have the distance forced back to the 100 maximum every time the screen
        // resumes, for example on return from the VIP page.
        if (!UserProfileManager.getInstance().getUserInfo().isVip()) {
            showDistance(100);
            distanceSeekBar.setProgress(99);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Runs when the user lets go of the seek bar. Non-VIP users are sent to the VIP page, and
        // onResume restores 100 when they come back.
        Bundle bundle = new Bundle();
        bundle.putString("filterType", filterType + ",distanceSeekBar");
        AnalyticsLogger.logEvent("MapFilter", bundle);
        if (!UserProfileManager.getInstance().getUserInfo().isVip()) {
            openVipPage();
        }
    }

}
