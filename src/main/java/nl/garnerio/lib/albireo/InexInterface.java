package nl.garnerio.lib.albireo;

/**
 * onInexConnected arrives on the receiver thread and onInexDead on the looper thread.
 */
public interface InexInterface {
    /**
     * Gets called when a restart is requested
     */
    public void onRestartRequested();
    
    /**
     * Informs the listener of an active connection to Inex
     */
    public void onInexConnected();
    
    /**
     * Gets called after the number of retries for KeepAlive messages 
     * has reached the maximum
     */
	public void onInexDead();
}
