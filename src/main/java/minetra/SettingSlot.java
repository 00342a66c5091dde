/*
 * Holds a debug setting together with its slot number and a boolean array given at construction;
 * getters expose the setting and the slot.
 */
package minetra;

public class SettingSlot
{
	private int slot;
	private boolean[] multi;
	private DebugOptions.Setting setting;

	public SettingSlot(DebugOptions.Setting setting, int slot, boolean[] multi)
	{
		this.slot = slot;
		this.multi = multi;
		this.setting = setting;
	}
	
	public int getSlot()
	{
		return slot;
	}
	
	public DebugOptions.Setting getSetting()
	{
		return setting;
	}
}
