/*
 * Stand-in for the Bravaro platform SDK (com.bravaro), which no registry serves: a tracked unit.
 */
package com.bravaro.item;

public class Unit extends Item {
	public Unit(String name) {
		super(ItemType.avl_unit, name);
	}
}
