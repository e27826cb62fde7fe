package app.stats;

/**
 * Bytes of the current content handed to the player so far; SessionController reports it to the
 * session server with keepalive and disconnect.
 */
public class TransferStats {
	/**
	 * One process-wide count, not synchronised; an int tops out at 2,147,483,647 bytes.
	 */
	public static int transferredBytes = 0;
}
