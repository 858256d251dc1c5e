final class DelayedCall implements Runnable {

	DelayedCall(GameCanvas handler, int n) {
		handler2=handler;
		index=n;
	}
	private final GameCanvas handler2;
	private final int index;
	/**
	 * Runs on its own thread: waits 60 ms, then reports the release of key index to the handler.
	 */
	public void run()
	{
		try
		{
			Thread.sleep(60);
			handler2.handleKeyRelease(index);
		}
		catch (Exception e)
		{
		}
	}
}
