/*
 * Holds one battery reading: a raw level, charging flag, status, voltage and scale, with setters
 * that return this so calls can be chained.
 */
package wolf.turbo.maxboost.security.booster.model.holder;

public class BatteryState {
	public BatteryState(int percent, boolean charging, int status) {
		this.percent = percent;
		this.charging = charging;
		this.status = status;
	}

	public int percent;
	public int voltage;
	public int scale;
	public boolean charging = false;
	public int status = -1;

	public BatteryState setVoltage(int voltage) {
		this.voltage = voltage;
		return this;
	}
	
	/**
	 * Converts the raw level to a percentage when a scale is set: percent 150 with scale 200 gives
	 * 150 * 100 / 200 = 75. With scale 0 or below the raw value is returned unchanged.
	 */
	public int batteryPercent() {
		return scale > 0 ? percent * 100 / scale : percent;
	}
	
	public BatteryState setScale(int scale) {
		this.scale = scale;
		return this;
	}
	
	
}
