package torrito;

import java.io.OutputStream;

/**
 * This interface must be implemented by any module that wants to
 * implement a Blog parser.
 *
 */
public interface Torrito 
{
	/**
	 * Returns whether this parsing module has graphical user interface or not
	 */
	boolean hasGui();
	/**
	 * Brings the graphical user interface (if any) to the front
	 */
	void Gui();
	/**
	 * Initializes the parser with run settings.
	 * @param source source blog name / dir path / URL depending on implementation
	 * @param destination destination WXR file path
	 * @param logstream a stream to pass informative and advisory messages to
	 */
	void Init(String source, String destination, OutputStream logstream) throws Exception;
	/**
	 * Performs the whole import and writes the WXR file. Init must be called first. Both parsers
	 * here refuse to run a second time.
	 */
	void Run() throws Exception;
	/**
	 * Returns whether the processing job finished or not.
	 */
	boolean isFinished();
	/**
	 * Returns implementing class name
	 */
	String getName();
	/**
	 * Returns parser description and how to use it
	 */
	String getDescription();	
}
