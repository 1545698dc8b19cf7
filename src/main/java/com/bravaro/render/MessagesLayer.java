/*
 * A Layer subclass whose only added state is a private list of untyped units.
 */
package com.bravaro.render;

import java.util.List;

public class MessagesLayer extends Layer {
	private List<Object> units;
}
