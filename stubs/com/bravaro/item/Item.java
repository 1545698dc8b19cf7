/*
 * Stand-in for the Bravaro platform SDK (com.bravaro), which no registry serves: an item of the
 * platform, with its type and name.
 */
package com.bravaro.item;

public class Item {

	public enum ItemType {
		avl_unit
	}

	/** Which parts of an item a search returns. */
	public enum dataFlag {
		base(0x1L);

		private final long value;

		dataFlag(long value) {
			this.value = value;
		}

		public long getValue() {
			return value;
		}
	}

	private final ItemType type;
	private final String name;

	public Item(ItemType type, String name) {
		this.type = type;
		this.name = name;
	}

	public ItemType getType() {
		return type;
	}

	public String getName() {
		return name;
	}
}
