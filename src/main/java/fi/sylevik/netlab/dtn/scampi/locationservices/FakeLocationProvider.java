package fi.sylevik.netlab.dtn.scampi.locationservices;

import fi.sylevik.netlab.dtn.scampi.core.Settings;
import fi.sylevik.netlab.dtn.scampi.core.SettingsException;
import fi.sylevik.netlab.net.Util;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Provides previously recorded location traces. The input file should be a
 * tab-delimited text file. Each line in the file should be formatted in columns
 * as follows:
 * <p>
 * <timestamp in seconds> <latitude> <longitude> <elevation> <accuracy (radius)>
 * </p>
 * To use FakeLocationProvider the inputSource option needs to be given a path
 * to the location trace file.
 */
public class FakeLocationProvider extends BaseLocationProvider {
    
    /**
     * setting to define input source file
     */
    public final static String LOC_SOURCE = "inputSource";
    
    /**
     * A service used for core tasks
     */
    private ScheduledExecutorService scheduler;
    
    /**
     * Initial timestamp of plugin run
     */
    private Timestamp startTime;
    
    /**
     * Previous delay as seconds from start
     */
    private long previousDelay;
    
    /**
     * File input stream reader 
     */
    private BufferedReader reader;

    public FakeLocationProvider() {
        super();
    }
    
    @Override
    public void initFromSettings(Settings settings) throws SettingsException {

       // A missing file is only logged. The reader and scheduler then stay null, and start() logs
       // a read failure instead of scheduling anything.
       String sourcePath = settings.getSetting(LOC_SOURCE);
        try {
        	reader = new BufferedReader(new FileReader(sourcePath));
        	
        	// A single thread, so trace lines are announced one at a time in file order.
        	scheduler = Executors.newScheduledThreadPool(1);
        	startTime = new Timestamp((new Date()).getTime());
        	// -1 means no line has been read yet, so the first wait is counted from startTime.
        	previousDelay = -1;
        	Util.log_debug("Starting fake location provider timestamp: " + startTime.toString(), this);
		} catch (FileNotFoundException e) {
			Util.log_error("Source file for FakeLocationProvider not found", this);
		} 
        
    }

    /**
     * Start providing locations.
     */
    @Override
    public void start() {
        super.start();
        // super.start() comes first so isRunning is true before any task fires. Only the first
        // line is scheduled here, and each task schedules the next.
        setNearestLocation();
    }
    
    @Override
    public void stop() {
    	if (scheduler != null)
    		scheduler.shutdown();
    	if (reader != null) {
    		try { reader.close(); } catch (IOException e) { }
    	}
		super.stop();
		super.invokeShutdownCallbacks();
    }
    
    /**
     * Read the next trace line and schedule its announcement.
     */
    private void setNearestLocation() {
    	Util.log_debug("setNearestLocation called begin", this);
    	try {
			if (reader != null) {
				String line = reader.readLine();
				if (line != null) {
					// Exactly five tab-separated columns are needed. Any other line stops the
					// chain, and no later lines are read.
					String temp[] = line.split("\t");
					if (temp.length == 5) {
						long delay = Long.valueOf(temp[0]);
						double lat = Double.valueOf(temp[1]);
						double lon = Double.valueOf(temp[2]);
						double elevation = Double.valueOf(temp[3]);
						double error = Double.valueOf(temp[4]);
						
						// Schedule the event that defines where this has to go
						Location loc = new Location();
				        loc.setLat(lat);
						loc.setLon(lon);
						loc.setElevation(elevation);
						loc.setError(error);
						// Column 0 is seconds from startTime. For example, startTime 1000000 ms
						// and delay 30 give timestamp 1030000.
						loc.setTimestamp(startTime.getTime() + delay * 1000);
						// Delays in the file are absolute, but the wait is relative to the
						// previous line. Lines at 10 and 25 wait 10 s, then 15 s more. A smaller
						// value than the previous line gives a negative wait, which runs at once.
						long timeShift = delay;
						if (previousDelay != -1)
							timeShift -= previousDelay;
						previousDelay = delay;
						
						scheduler.schedule(new LocationTask(loc), timeShift*1000, TimeUnit.MILLISECONDS);
						Util.log_debug("setNearestLocation called successful end", this);
						return;
					} else {
						Util.log_error("Wrong line format in file for setting fake location", this);
						return;
					}
				}
			}
			Util.log_error("Failed to read line of input for fake location provider", this);
		} catch (IOException e) {
			Util.log_error("IOException on reading fake location provider source data", this);
		}
    }
    
    /**
     * This is the task that is run to fake a location
     */
    private class LocationTask implements Runnable {
    	
    	private Location location;
    	
    	public LocationTask(Location loc) {
    		location = loc;
    	}

		@Override
		public void run() {
			// Announce first, then read the next line, so the file is read one line per
			// announcement.
			Util.log_debug("Announcing new location at: " + location.getTimestamp());
			// Announce the new location
			listeners_locationUpdate(location);
			
			// Schedule the announcement of next location
			setNearestLocation();
		}
    }
}
