/*
 * Stand-in for the Bravaro platform SDK (com.bravaro), which no registry serves: what an item
 * search asks for.
 */
package com.bravaro.extra;

import com.bravaro.item.Item;

public class SearchSpec {
	private Item.ItemType itemsType;
	private String propName;
	private String propValueMask;
	private String sortType;

	public Item.ItemType getItemsType() {
		return itemsType;
	}

	public void setItemsType(Item.ItemType itemsType) {
		this.itemsType = itemsType;
	}

	public void setPropName(String propName) {
		this.propName = propName;
	}

	public String getPropValueMask() {
		return propValueMask;
	}

	public void setPropValueMask(String propValueMask) {
		this.propValueMask = propValueMask;
	}

	public void setSortType(String sortType) {
		this.sortType = sortType;
	}
}
