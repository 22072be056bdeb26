/*
 * Tracks device sensors. The constructor picks the first sensor of each of eight types,
 * enableSensor marks the types to use, start registers the listener for each marked type, and stop
 * unregisters it. Readings arrive through onSensorChanged, which keeps a copy of the latest values
 * for each type. getRotationMatrix blends the latest accelerometer and magnetic readings into
 * running means and turns them into a rotation matrix. Sensors must be enabled before start,
 * because enableSensor refuses while the monitor is running; stop clears that flag so more sensors
 * can be added.
 */
package berserker.android.corelib;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

public final class SensorMonitor
implements
		SensorEventListener
{
	/**
	 * Set by start and cleared by stop; while it is true, enableSensor rejects every request.
	 */
	private boolean running = false;
	
	/**
	 * Each sensor type has three fields. The Enabled flag is set by enableSensor, the has flag is
	 * set by the constructor when the device offers that type, and the Values array holds a copy
	 * of the latest event, staying null until the first one arrives.
	 */
	private boolean accelerometerEnabled = false;
	private boolean hasAccelerometer = false;
	private float[] accelerometerValues = null;
	
	private boolean gyroscopeEnabled = false;
	private boolean hasGyroscope = false;
	private float[] gyroscopeValues = null;
	
	private boolean lightEnabled = false;
	private boolean hasLight = false;
	private float[] lightValues = null;
	
	private boolean magnetometerEnabled = false;
	private boolean hasMagnetometer = false;
	private float[] magnetometerValues = null;
	
	private boolean orientationEnabled = false;
	private boolean hasOrientation = false;
	private float[] orientationValues = null;
	
	private boolean pressureEnabled = false;
	private boolean hasPressure = false;
	private float[] pressureValues = null;
	
	private boolean proximityEnabled = false;
	private boolean hasProximity = false;
	private float[] proximityValues = null;
	
	/**
	 * Weight of the old mean in the running average: each new reading counts 1/(9+1), so the mean
	 * moves one tenth of the way towards the reading on each update.
	 */
	private float meanFactor = 9.0f;
	/**
	 * The running means start at zero and are updated only inside getRotationMatrix, so they move
	 * at the rate that method is called, not at the sensor rate.
	 */
	private float[] meanAccelerometerValues = new float[3];
	private float[] meanMagnetometerValues = new float[3];
	
	private boolean temperatureEnabled = false;
	private boolean hasTemperature = false;
	private float[] temperatureValues = null;

	/**
	 * Sensors chosen in the constructor. Each stays null when the device lists none of that type,
	 * and start registers only those whose type was enabled.
	 */
	private SensorManager sensorManager = null;
	private Sensor accelerometerSensor = null;
	private Sensor gyroscopeSensor = null;
	private Sensor lightSensor = null;
	private Sensor magnetometerSensor = null;
	private Sensor orientationSensor = null;
	private Sensor pressureSensor = null;
	private Sensor proximitySensor = null;
	private Sensor temperatureSensor = null;
		
	public SensorMonitor(Context context)
	{
		// The sensor service is fetched once and reused for every registration.
		this.sensorManager = (SensorManager) context.getSystemService(
				Context.SENSOR_SERVICE);
		
        List<Sensor> list = null;
        
        // For each type the first listed sensor is taken and its has flag is set; an empty list
        // leaves both at their defaults.
        list = sensorManager.getSensorList(
				Sensor.TYPE_ACCELEROMETER);
	    if(list.size() > 0)
	    {
	    	this.accelerometerSensor = list.get(0);
	    	this.hasAccelerometer = true;
	    }
		
	    list = sensorManager.getSensorList(
				Sensor.TYPE_GYROSCOPE);
	    if(list.size() > 0)
	    {
	    	this.gyroscopeSensor = list.get(0);
	    	this.hasGyroscope = true;
	    }
	    
	    list = sensorManager.getSensorList(
	    		Sensor.TYPE_LIGHT);
	    if(list.size() > 0)
	    {
	    	this.lightSensor	= list.get(0);
	    	this.hasLight	= true;
	    }
	    
	    list = sensorManager.getSensorList(
				Sensor.TYPE_MAGNETIC_FIELD);
	    if(list.size() > 0)
	    {
	    	this.magnetometerSensor = list.get(0);
	    	this.hasMagnetometer = true;
	    }
		
	    list = sensorManager.getSensorList(
				Sensor.TYPE_ORIENTATION);
	    if(list.size() > 0)
	    {	
	    	this.orientationSensor = list.get(0);
	    	this.hasOrientation = true;
	    }
	    
	    list = sensorManager.getSensorList(
				Sensor.TYPE_PRESSURE);
	    if(list.size() > 0)
	    {
	    	this.pressureSensor = list.get(0);
	    	this.hasPressure = true;
	    }
	    
	    list = sensorManager.getSensorList(
				Sensor.TYPE_PROXIMITY);
	    if(list.size() > 0)
	    {
	    	this.proximitySensor = list.get(0);
	    	this.hasProximity = true;
	    }
	    
	    list = sensorManager.getSensorList(
				Sensor.TYPE_TEMPERATURE);
	    if(list.size() > 0)
	    {
	    	this.temperatureSensor = list.get(0);
	    	this.hasTemperature = true;
	    }
	}
	
	/**
	 * Registers this listener at game rate for each enabled sensor. The monitor is marked running
	 * even when no sensor was enabled.
	 */
	public final void start()
	{
		if(this.accelerometerEnabled)
		{
			this.sensorManager.registerListener(
					this, this.accelerometerSensor,
					SensorManager.SENSOR_DELAY_GAME);
		}
		if(this.gyroscopeEnabled)
		{
			this.sensorManager.registerListener(
					this, this.gyroscopeSensor,
					SensorManager.SENSOR_DELAY_GAME);
		}
		if(this.lightEnabled)
		{
			this.sensorManager.registerListener(
					this, this.lightSensor,
					SensorManager.SENSOR_DELAY_GAME);
		}
		if(this.magnetometerEnabled)
		{
			this.sensorManager.registerListener(
					this, this.magnetometerSensor,
					SensorManager.SENSOR_DELAY_GAME);
		}
		if(this.orientationEnabled)
		{
			this.sensorManager.registerListener(
					this, this.orientationSensor,
					SensorManager.SENSOR_DELAY_GAME);
		}
		if(this.pressureEnabled)
		{
			this.sensorManager.registerListener(
					this, this.pressureSensor,
					SensorManager.SENSOR_DELAY_GAME);
		}
		if(this.proximityEnabled)
		{
			this.sensorManager.registerListener(
					this, this.proximitySensor,
					SensorManager.SENSOR_DELAY_GAME);
		}
		if(this.temperatureEnabled)
		{
			this.sensorManager.registerListener(
					this, this.temperatureSensor, 
					SensorManager.SENSOR_DELAY_GAME);
		}
		this.running = true;
	}
	
	/**
	 * Marks one sensor type for the next start. A request made while running, or for a type the
	 * device lacks, becomes an exception that is caught here and only printed, so the call returns
	 * normally either way. An unknown type matches no case and changes nothing.
	 */
	public final void enableSensor(int type)
	{
		try{
			if(this.running) {
				throw new Exception("CANNOT ACTIVATE NEW SENSOR WHILE " +
						"MONITORING IS RUNNING [use stop() before]");
			}
		    switch(type)
		    {
		    case Sensor.TYPE_ACCELEROMETER:
		    	if(this.hasAccelerometer) {
		    		this.accelerometerEnabled = true;
		    	}
		    	else {
		    		throw new Exception("ACCELEROMETER SENSOR UNAVAILABLE");
		    	}
		    	break;
		    	
		    case Sensor.TYPE_GYROSCOPE:
		    	if(this.hasGyroscope) {
		    		this.gyroscopeEnabled = true;
		    	}
		    	else {
		    		throw new Exception("GYROSCOPE SENSOR UNAVAILABLE");
		    	}
		    	break;
		    	
		    case Sensor.TYPE_LIGHT:
		    	if(this.hasLight) {
		    		this.lightEnabled = true;
		    	}
		    	else {
		    		throw new Exception("LIGHT SENSOR UNAVAILABLE");
		    	}
		    	break;
		    	
		    case Sensor.TYPE_MAGNETIC_FIELD:
		    	if(this.hasMagnetometer) {
		    		this.magnetometerEnabled = true;
		    	}
		    	else {
		    		throw new Exception("MAGNETIC_FIELD SENSOR UNAVAILABLE");
		    	}
		    	break;
		    	
		    case Sensor.TYPE_ORIENTATION:
		    	if(this.hasOrientation) {
		    		this.orientationEnabled = true;
		    	}
		    	else {
		    		throw new Exception("ORIENTATION SENSOR UNAVAILABLE");
		    	}
		    	break;
		    	
		    case Sensor.TYPE_PRESSURE:
		    	if(this.hasPressure) {
		    		this.pressureEnabled = true;
		    	}
		    	else {
		    		throw new Exception("PRESSURE SENSOR UNAVAILABLE");
		    	}
		    	break;
		    
		    case Sensor.TYPE_PROXIMITY:
		    	if(this.hasProximity) {
		    		this.proximityEnabled = true;
		    	}
		    	else {
		    		throw new Exception("PROXIMITY SENSOR UNAVAILABLE");
		    	}
		    	break;
		    	
		    case Sensor.TYPE_TEMPERATURE:
		    	if(this.hasTemperature) {
		    		this.temperatureEnabled = true;
		    	}
		    	else {
		    		throw new Exception("TEMPERATURE SENSOR UNAVAILABLE");
		    	}
		    	break;
		    }
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	} 
	
	/**
	 * Returns false without touching rotationValues until both accelerometer and magnetic readings
	 * have arrived. Otherwise each mean component first becomes (9*mean + latest)/10, so a mean of
	 * 0 and a reading of 9.8 give 0.98 after one call. The platform's success flag is then
	 * returned.
	 */
	public final boolean getRotationMatrix(float[] rotationValues)
	{
		if (this.accelerometerValues != null && 
				this.magnetometerValues != null)
	    {
			this.meanAccelerometerValues[0] =
					(this.meanFactor * this.meanAccelerometerValues[0] + 
							this.accelerometerValues[0])
							/
							(this.meanFactor + 1.0f);
			this.meanAccelerometerValues[1] =
					(this.meanFactor * this.meanAccelerometerValues[1] + 
							this.accelerometerValues[1])
							/
							(this.meanFactor + 1.0f);
			this.meanAccelerometerValues[2] =
					(this.meanFactor * this.meanAccelerometerValues[2] + 
							this.accelerometerValues[2])
							/
							(this.meanFactor + 1.0f);
			this.meanMagnetometerValues[0] = 
					(this.meanFactor * this.meanMagnetometerValues[0] + 
							this.magnetometerValues[0])
							/
							(this.meanFactor + 1.0f);
			this.meanMagnetometerValues[1] = 
					(this.meanFactor * this.meanMagnetometerValues[1] + 
							this.magnetometerValues[1])
							/
							(this.meanFactor + 1.0f);
			this.meanMagnetometerValues[2] = 
					(this.meanFactor * this.meanMagnetometerValues[2] + 
							this.magnetometerValues[2])
							/
							(this.meanFactor + 1.0f);

			// Passing null skips the inclination matrix; rotationValues must have the 9 or 16
			// elements that SensorManager.getRotationMatrix accepts.
			return SensorManager.getRotationMatrix(
					rotationValues, null,
					this.meanAccelerometerValues,
					this.meanMagnetometerValues);
	    }
		return false;
	}
	
	public final void stop()
	{
		// Removes this listener from all sensors at once, whichever ones were enabled.
		this.sensorManager.unregisterListener(this);
		this.running = false;
	}
	
	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy)
	{}
	
	/**
	 * Values are cloned because the platform may reuse the event's array for later events.
	 */
	@Override
	public final void onSensorChanged(SensorEvent event)
	{
		switch(event.sensor.getType())
		{
		case Sensor.TYPE_ACCELEROMETER:
			this.accelerometerValues = event.values.clone();
			break;
		case Sensor.TYPE_ORIENTATION:
			this.orientationValues = event.values.clone();
			break;
		case Sensor.TYPE_MAGNETIC_FIELD:
			this.magnetometerValues = event.values.clone();
			break;
		case Sensor.TYPE_PRESSURE:
			this.pressureValues = event.values.clone();
			break;
		case Sensor.TYPE_LIGHT:
			this.lightValues = event.values.clone();
			break;
		case Sensor.TYPE_PROXIMITY:
			this.proximityValues = event.values.clone();
			break;
		case Sensor.TYPE_TEMPERATURE:
			this.temperatureValues = event.values.clone();
			break;
		case Sensor.TYPE_GYROSCOPE:
			this.gyroscopeValues = event.values.clone();
			break;
		}
	}
}
