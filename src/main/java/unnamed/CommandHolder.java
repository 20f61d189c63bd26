package unnamed;

import javax.microedition.lcdui.Command;

public abstract class CommandHolder implements Lifecycle
{
	/**
	 * Only the side effects of StringTable lookups and Command construction remain.
	 */
	static
	{
		// the commands are built here but not kept
		new Command(StringTable.getString(19) , Command.BACK, 1);
		new Command(StringTable.getString(219), Command.OK, 1);
	}
	
	public Lifecycle listener;
}
