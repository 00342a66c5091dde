package minetra;

/**
 * Holds a setting with its line number. The liveVarFlags array is stored by reference, not copied.
 */
public class ParseLocation
{
	private int line;
	private boolean[] liveVarFlags;
	private DebugOptions.Setting setting;

	public ParseLocation(DebugOptions.Setting setting, int line, boolean[] liveVarFlags)
	{
		this.line = line;
		this.liveVarFlags = liveVarFlags;
		this.setting = setting;
	}
	
	public int getLine()
	{
		return line;
	}
	
	public DebugOptions.Setting getSetting()
	{
		return setting;
	}
}
