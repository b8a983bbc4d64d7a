package zero.messaging.broker.bridge;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import zero.core.context.GlobalContext;

/**
 * Tracks the last modified times of files in the global context so that
 * callers can tell whether a file has changed since it was last checked.
 */
public class DynamicConfigFileWatcher {

	/**
	 * Global context key of the map from file path to last modified time.
	 */
	public static final String LAST_MODIFIED = "/tmp/messaging/filewatcher/lastModifiedMap";
	
	/**
	 * Checks whether the file has changed since the last call for it.
	 * 
	 * @param file the file to check
	 * @return true if the file is new to the watcher or its last modified time differs
	 * @throws FileNotFoundException if the file does not exist
	 */
	
	public static boolean hasChanged(File file) throws FileNotFoundException {
		
		// Stays false only when the file is already tracked and its last modified time matches the
		// stored one.
		boolean result = false;
		
		// Ensure the dynamic configuration file still exists.
		
		if (!file.exists()) {
			// Thrown before the map is touched, so a missing file keeps its previous entry and is
			// compared against it if it reappears.
			throw new FileNotFoundException();
		}
		
		// Retrieve the map of known files and modified dates from the global 
		// context or create and register a new one if this is the first time
		// we have been called.
		
		@SuppressWarnings("unchecked")
		Map<String, Long> lastModifiedMap; 
		if (!GlobalContext.zcontains(LAST_MODIFIED)) {
			lastModifiedMap = new HashMap<String, Long>();
			GlobalContext.zput(LAST_MODIFIED, lastModifiedMap);
		} else {
			// The only puts into this map are from this method and so 
			// type casting is safe.
			lastModifiedMap = (Map<String, Long>)GlobalContext.zget(LAST_MODIFIED);
		}
		
		// Now lookup the lastmodified date for this file and compare it with
		// the current lastModified. If they are different or we have never seen
		// this file before then it has changed.
		
		Long current = Long.valueOf(file.lastModified());
		// Keyed by getPath, so one file reached through two different path strings is tracked as
		// two entries.
		Long previous = lastModifiedMap.get(file.getPath());
		if (previous == null || !current.equals(previous)) {
			result = true;
		}
		
		// Stored on every call, so a change is reported once. A second call with no further change
		// returns false.
		lastModifiedMap.put(file.getPath(), current);
		
		// Save the changed map back into the global context.
		
		GlobalContext.zput(LAST_MODIFIED, lastModifiedMap);
		return result;
	}

}
