/*
 * Stand-in for the Bravaro platform SDK (com.bravaro), which no registry serves: a map layer.
 */
package com.bravaro.render;

public class Layer {
}
