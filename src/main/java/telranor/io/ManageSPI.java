package telranor.io;

/**
 * Handle the atomicity when an object class try to manage the SPI bus
 */
public class ManageSPI {

	/**
	 * True while no caller holds the bus; only the synchronized methods below change it.
	 */
	private static boolean free_spi = true;
	
	/**
	 * Get the mutual exclusion semaphore
	 * @return - locked/unlocked
	 */
	public static synchronized boolean getSpi () {
		if (!free_spi) return false;
		free_spi = false;
		return true;
	}
	
	/**
	 * Release the mutual exclusion semaphore locked by "getSpi()" method
	 */
	public static synchronized void freeSpi () {
		free_spi = true;
	}
}
