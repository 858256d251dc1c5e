final class DelayedCall implements Runnable {

	DelayedCall(GameCanvas handler, int keyCode) {
		this.handler=handler;
		this.keyCode=keyCode;
	}
	private final GameCanvas handler;
	private final int keyCode;
	/**
	 * Runs on its own thread: waits 60 ms, then reports the release of keyCode to the handler.
	 */
	public void run()
	{
		try
		{
			Thread.sleep(60);
			handler.handleKeyRelease(keyCode);
		}
		catch (Exception e)
		{
		}
	}
}
