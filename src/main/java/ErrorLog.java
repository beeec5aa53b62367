import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A simple exception logging and assertion framework.
 */
public final class ErrorLog
{
	/** The first exception that occurred since the last clearError */
	private static Exception firstException;

	/** The message logged with that exception */
	private static String firstMessage;

	/**
	* Logs an exception.
	* @param e exception to log.
	* @param errorMsg reason of the error.
	*/
	public static void logError( Exception e, String errorMsg )
	{
		// Only the first error is kept for the overlay. Later ones are printed but do not replace
		// it until clearError() is called.
		if ( firstException == null )
		{
			firstException = e;
			firstMessage = errorMsg;
		}
		System.out.println( "ERROR: " + errorMsg );
		e.printStackTrace();
	}

	/** Resets an occured error. */
	public static void clearError()
	{
		firstException = null;
		firstMessage = null;
	}

	/**
	* Checks an assertion, logs an error if it fails.
	* @param assertion the condition to evaluate.
	* @param errorMsg the message to display in case of an error.
	*/
	public static void checkAssert( boolean assertion, String errorMsg )
	{
		if ( !assertion )
			System.out.println( "ASSERTION FAILED: " + errorMsg );
	}

	public static void drawErrorOverlay( Graphics g )
	{
		Font font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL );
		// The overlay is clipped to a fixed 128x149 area and draws text only once an error or
		// message has been logged.
		g.setClip(0,0,128,149);
		if (firstMessage != null || firstException != null) {
			g.setFont(font);
			g.setColor(0xffff0000);
			g.drawString("v" + GameEngine.versionString,5,5,  20);
			g.drawString(firstMessage,5,20,20);
			g.drawString("[" + firstException + "]",5,35,  20);
		}
	}
}
