/*
 * Turns orientation-sensor readings into a rotation for a map marker. The constructor looks up the
 * default orientation sensor, and startListening and stopListening register and unregister this
 * listener for it. Each reading in onSensorChanged is corrected by getDisplayRotation and
 * normalized. A reading is applied to the marker given through setMarker only if the heading
 * changed by at least 3 degrees and at least 100 ms passed since the last applied update.
 */
package com.galdelio.shunshouzhuanqian.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

import com.amap.api.maps2d.model.Marker;

public class CompassListener implements SensorEventListener {
	private SensorManager sensorManager;
	private Sensor compassSensor;
	/**
	 * Heading last applied, kept between -180 and 180. It starts at 0, so first readings within 3
	 * degrees of north are ignored.
	 */
	private float lastAzimuth;
	private Marker marker;
	private Context context;

	private long lastUpdateTime = 0;
	/**
	 * Throttle window. Readings arriving within 100 ms of the last applied update are dropped
	 * before any other work.
	 */
	private final int minIntervalMillis = 100;

	public CompassListener(Context context) {
		this.context = context;
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		compassSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
	}

	/** 开始监听 */
	public void startListening() {
		sensorManager.registerListener(this, compassSensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	/** 停止监听 */
	public void stopListening() {
		sensorManager.unregisterListener(this, compassSensor);
	}

	public void setMarker(Marker marker) {
		this.marker = marker;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (System.currentTimeMillis() - lastUpdateTime < minIntervalMillis) {
			return;
		}

		switch (event.sensor.getType()) {
		case Sensor.TYPE_ORIENTATION:
			// 0.0-360.0, NORTH = 0.0 degrees
			float azimuth = event.values[0] + getDisplayRotation(context); // azimuth

			// Example: a reading of 300 on a screen rotated 90 gives 390, which % 360 makes 30. A
			// reading of 300 at rotation 0 stays 300 and then becomes -60.
			azimuth %= 360.0f;
			if (azimuth > 180.0f) {
				azimuth -= 360.0f;
			} else if (azimuth < -180.0f) {
				azimuth += 360.0f;
			}

			// 如果转动角度不足3度，忽略
			if (Math.abs(lastAzimuth - azimuth) < 3) {
				return;
			}

			// A NaN heading is stored as 0.
			lastAzimuth = Float.isNaN(azimuth) ? 0 : azimuth;

			if (marker != null) {
				// Marker angle is 360 minus the heading, e.g. heading -60 gives 420 and heading 30
				// gives 330.
				marker.setRotateAngle(360 - lastAzimuth);
			}

			// Set only after an applied update, so readings skipped for small turns do not restart
			// the 100 ms window.
			lastUpdateTime = System.currentTimeMillis();
			break;
		}
	}

	/**
	 * 获取当前设备的屏幕方向
	 */
	public static int getDisplayRotation(Context context) {
		int rotation = 0;
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		switch (windowManager.getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_0:
			rotation = 0;
			break;
		case Surface.ROTATION_90:
			rotation = 90;
			break;
		case Surface.ROTATION_180:
			rotation = 180;
			break;
		case Surface.ROTATION_270:
			// A 270 screen rotation is expressed as -90 degrees. Any value not listed leaves 0.
			rotation = -90;
			break;
		}
		return rotation;
	}
}
