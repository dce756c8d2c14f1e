package torrito;

/**
 * Starts a parser module: lists the parsers, or runs the one named with its source and destination.
 */
public class Main 
{
	/**
	 * Exits here so the usage text never prints after a run.
	 */
	public static void main(String[] args) throws Exception
	{
		Torrito[] parsers = { new BlogCzParser(), new SblogCzParser() };
		
		for (Torrito parser : parsers) 
		{
			if (args.length == 3 && parser.getName().equals(args[0])) 
			{
				if (parser.hasGui())
					parser.Gui();
				parser.Init(args[1], args[2], System.out);
				parser.Run();
				System.exit(parser.isFinished() ? 0 : 1);
			}
		}
		
		System.out.println("usage: PARSER SOURCE DESTINATION");
		for (Torrito parser : parsers) 
		{
			System.out.println("\n" + parser.getName() + "\n" + parser.getDescription());
		}
		// A plain listing without arguments ends with status 0; arguments that matched no parser
		// give 1.
		if (args.length > 0)
			System.exit(1);
	}
}
